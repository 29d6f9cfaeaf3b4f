// Stand-in for the agent-communication framework: the agent's acknowledgement of an action (JSON body with requestId).
package com.site24x7.plus.client.api.handler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public abstract class WMSResponseServletHandler extends AgentRequestHandler {

    protected abstract void processWMSAcknowledgement(Integer requestId, JSONObject wms);

    @Override
    void process(HttpServletRequest req) throws Exception {
        JSONObject wms = new JSONObject(readBody(req));
        processWMSAcknowledgement(wms.optInt("requestId"), wms);
    }
}
