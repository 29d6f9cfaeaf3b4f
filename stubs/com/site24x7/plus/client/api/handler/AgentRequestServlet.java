// Stand-in for the agent-communication framework's servlet that serves the Unix agents' requests.
// The framework's paths and wire format are not in the first commit: this stand-in uses the plainest
// form the handlers' code implies. A request goes to /plus/<Name>, served by the factory's
// get<Name>Impl (RegisterAgent, StatusUpdate, FileCollector, ...); the agent's keys are request
// parameters (agentkey, sessionkey, apikey, bno, timeStamp); a type's input is the request body, as
// JSON with the field names the handlers read, or the zip itself for uploads; the answer is JSON.
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.api.impl.AgentRequestFactoryCommonImpl;
import com.site24x7.plus.client.util.AgentRequestObject;
import com.site24x7.plus.client.util.RequestServiceFactory;
import com.site24x7.plus.server.util.S247Exception;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AgentRequestServlet extends HttpServlet {

    private AgentRequestFactoryCommonImpl factory;

    @Override
    public void init() throws ServletException {
        try {
            factory = (AgentRequestFactoryCommonImpl) Class.forName(RequestServiceFactory.getSetting("AGENT_REQUEST_FACTORY")).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ServletException("Unable to load the agent request factory", e);
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        AgentRequestHandler handler;
        try {
            handler = (AgentRequestHandler) factory.getClass().getMethod("get" + name + "Impl").invoke(factory);
        } catch (Exception e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        AgentRequestObject reqObj = new AgentRequestObject(req);
        try {
            boolean valid = handler instanceof RegisterAgentHandler ? factory.getValidatorImpl().isValidUser(reqObj) : factory.getValidatorImpl().isValidSessionKey(reqObj);
            if (!valid) {
                refuse(resp, "INVALID_USER", null);
                return;
            }
            handler.agentReqObject = reqObj;
            handler.setLogRequestId();
            handler.process(req);
        } catch (S247Exception e) {
            factory.getLogger().log(Level.INFO, "Agent request " + name + " refused for agent " + reqObj.getAgentKey() + ": " + e.getErrorCode() + " " + e.getMessage());
            refuse(resp, e.getErrorCode().name(), e.getMessage());
            return;
        } catch (SecurityException e) {
            refuse(resp, "INVALID_FILE_REQUEST", e.getMessage());
            return;
        } catch (Exception e) {
            factory.getLogger().log(Level.SEVERE, "Agent request " + name + " failed for agent " + reqObj.getAgentKey(), e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        handler.setResponse(req, resp);
        handler.doPostProcessingActions(req, resp);
    }

    private static void refuse(HttpServletResponse resp, String code, String message) throws IOException {
        resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
        resp.setContentType("application/json");
        resp.getWriter().write(new JSONObject().put("error", code).put("message", message == null ? JSONObject.NULL : message).toString());
    }
}
