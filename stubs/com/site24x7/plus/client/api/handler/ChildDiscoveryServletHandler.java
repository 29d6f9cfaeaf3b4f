// Stand-in for the agent-communication framework: the active-process list the agent sends (JSON body).
package com.site24x7.plus.client.api.handler;

import javax.servlet.http.HttpServletRequest;

public abstract class ChildDiscoveryServletHandler extends AgentRequestHandler {

    public abstract void addProcessAndServices(String discoveryJson);

    @Override
    void process(HttpServletRequest req) throws Exception {
        addProcessAndServices(readBody(req));
    }
}
