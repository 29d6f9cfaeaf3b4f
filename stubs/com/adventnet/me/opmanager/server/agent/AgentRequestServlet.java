// Stand-in for the surrounding server's agent request servlet: hands each agent poll or reply to
// AgentRequestHandler.handleRequest. Whatever authenticates agents there is not in the first commit.
// Agents read the text replies as UTF-16LE (the handler declares two bytes a character), so it answers in it.
package com.adventnet.me.opmanager.server.agent;

import com.calvodex.opmanager.agent.AgentRequestHandler;
import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentRequestServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setCharacterEncoding("UTF-16LE");
        try {
            AgentRequestHandler.getInstance().handleRequest(request, response);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }
}
