/*
 * Accepts agent posts that may name a zip file, checks the agent's session, and hands the request
 * to AgentDataHandler.persistData. Without FILENAME the session id comes from AgentUtil; with one,
 * the name must pass a path and extension check and the session id comes from the AGENTCOMKEY
 * header instead.
 */
package com.calvodex.opmanager.agent.servlets;

import com.calvodex.opmanager.agent.AgentDataHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileCollector extends HttpServlet {

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		handle(request, response);
	}

	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String fileName = request.getParameter("FILENAME");
		String agentKey = request.getParameter("AGENTKEY");
		String sessionId = null;
		AgentLogger.printLog(3, "Inside FileCollector call.. AgentKey:-"+ agentKey);
		AgentRequestHandler.incrementReqCount();
		if (fileName == null) {
			sessionId = AgentUtil.getAgentSessionId(request);
		}
		else {
			// Rejects names containing ../ or ..\ anywhere and requires a case-sensitive .zip
			// ending: data.zip passes, while a/../b.zip and data.ZIP get a 403.
			if (fileName.indexOf("..\\") == -1 && fileName.indexOf("../") == -1 && fileName.endsWith(".zip")) {
				sessionId = request.getHeader("AGENTCOMKEY");
			}
			else {
				response.sendError(403, "FILENAME is not a valid one");
				return;
			}
		}
		if (sessionId != null && !"".equals(sessionId) && agentKey != null && !"".equals(agentKey)) {
			if (AgentUtil.checkIfSessionIdExists(sessionId, agentKey)) {
					// The return keeps the unauthorized response below from being sent after
					// persistData.
					AgentDataHandler.getInstance().persistData(false, true, agentKey, fileName, request, response);
					return;
			}
		}
		AgentUtil.sendUnAuthorizedErrResponse(response);
	}
}
