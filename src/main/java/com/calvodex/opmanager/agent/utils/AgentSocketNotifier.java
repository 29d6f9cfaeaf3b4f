package com.calvodex.opmanager.agent.utils;

import java.util.Properties;
import java.util.TimerTask;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.server.websocket.NSProvider;

/**
 * Sends one kind of message ("ping" for the health check) to every agent with a session, each run;
 * agents without an open websocket are left out by NSProvider.
 */
public class AgentSocketNotifier extends TimerTask
{
	/** Minutes between runs: the server parameter AGENT_SOCKET_PING_INTERVAL, else 5. */
	public int pingInterval;
	private final String content;

	private AgentSocketNotifier(String content)
	{
		this.content = content;
		String interval = NmsUtil.getParameter("AGENT_SOCKET_PING_INTERVAL");
		pingInterval = interval == null ? 5 : Integer.parseInt(interval.trim());
	}

	public static AgentSocketNotifier getInstance(String content)
	{
		return new AgentSocketNotifier(content);
	}

	@Override
	public void run()
	{
		for (Object agentKey : AgentConstants.agentKeyVsSessionId.keySet())
		{
			Properties prop = new Properties();
			prop.setProperty("content", content);
			prop.setProperty("clientID", agentKey.toString());
			NSProvider.getInstance().sendMessage(prop);
		}
	}
}
