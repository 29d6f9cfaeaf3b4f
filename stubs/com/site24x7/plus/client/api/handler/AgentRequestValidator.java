// Stand-in for the agent-communication framework: the check of the agent's keys before a request is served.
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.AgentRequestObject;
import com.site24x7.plus.server.util.S247Exception;

public interface AgentRequestValidator {

    boolean isValidSessionKey(AgentRequestObject reqObj) throws S247Exception;

    boolean isValidUser(AgentRequestObject reqObj) throws S247Exception;

    boolean isValidMonitor(AgentRequestObject reqObj) throws S247Exception;
}
