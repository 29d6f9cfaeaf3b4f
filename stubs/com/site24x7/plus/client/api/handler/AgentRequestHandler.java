// Stand-in for the agent-communication framework: the base of the request handlers and the hooks AgentRequestServlet calls on each.
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.AgentRequestObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class AgentRequestHandler implements ServerAgentRequestInterface {

    protected AgentRequestObject agentReqObject;

    /** The answer the type's hooks build; setResponse writes it as JSON. */
    JSONObject result = new JSONObject();

    protected boolean isDebugEnabled(AgentRequestObject agentReqObject) {
        return false;
    }

    public void setLogRequestId() {
    }

    /** Reads the type's input from the request and calls the type's hooks in order. */
    abstract void process(HttpServletRequest req) throws Exception;

    public void setResponse(HttpServletRequest req, HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(result.toString());
    }

    public void doPostProcessingActions(HttpServletRequest req, HttpServletResponse response) {
    }

    static String readBody(HttpServletRequest req) throws IOException {
        return new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
