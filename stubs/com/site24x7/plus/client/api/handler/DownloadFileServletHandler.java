// Stand-in for the agent-communication framework: downloads; a deployment file by blockID/dfsId/filePath after its check, else an agent file by url and type.
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.AgentRequestObject;
import com.site24x7.plus.client.util.dto.FileConfig;
import com.site24x7.plus.server.util.S247Exception;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class DownloadFileServletHandler extends AgentRequestHandler {

    public enum ActionType {
        AGENT_FILE, DEPLOYMENT
    }

    private ActionType actionType;

    private FileConfig fileConfig;

    public ActionType getActionType() {
        return actionType;
    }

    protected abstract FileConfig fetchAgentFile(String url, String type);

    protected abstract FileConfig fetchDeploymentFile(AgentRequestObject agentReqObject, String blockID, String dfsIdParam, String pathParam);

    protected abstract void validateDeploymentRequest(AgentRequestObject agentReqObject, String blockID, String dfsIdParam, String pathParam) throws S247Exception;

    @Override
    void process(HttpServletRequest req) throws Exception {
        String blockID = req.getParameter("blockID");
        if (blockID != null) {
            actionType = ActionType.DEPLOYMENT;
            validateDeploymentRequest(agentReqObject, blockID, req.getParameter("dfsId"), req.getParameter("filePath"));
            fileConfig = fetchDeploymentFile(agentReqObject, blockID, req.getParameter("dfsId"), req.getParameter("filePath"));
        } else {
            actionType = ActionType.AGENT_FILE;
            fileConfig = fetchAgentFile(req.getParameter("url"), req.getParameter("type"));
        }
    }

    @Override
    public void setResponse(HttpServletRequest req, HttpServletResponse response) throws IOException {
        if (fileConfig == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType(fileConfig.getContentType());
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileConfig.getFileName() + "\"");
        try (InputStream in = fileConfig.getInputStream()) {
            in.transferTo(response.getOutputStream());
        }
    }
}
