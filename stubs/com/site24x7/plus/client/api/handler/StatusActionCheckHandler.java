// Stand-in for the agent-communication framework: the agent asks whether to start monitoring; answers the action, if any.
package com.site24x7.plus.client.api.handler;

import javax.servlet.http.HttpServletRequest;

public abstract class StatusActionCheckHandler extends AgentRequestHandler {

    public abstract String getActionType();

    @Override
    void process(HttpServletRequest req) throws Exception {
        result.putOpt("action", getActionType());
    }
}
