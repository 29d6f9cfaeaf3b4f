/*
 * Tracks the web-socket session of each client id taken from the endpoint path; a new open for the
 * same id replaces the earlier session.
 */
package com.calvodex.server.websocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

/**
 * The websocket that agents keep open to the server, one session a client (agent key).
 */
@ServerEndpoint("/ncendpoint/{clientID}")
public class NCEndPoint
{
	static final Map<String, Session> clientSessions = new ConcurrentHashMap<>();

	@OnOpen
	public void onOpen(Session session, @PathParam("clientID") String clientID)
	{
		clientSessions.put(clientID, session);
	}

	@OnClose
	public void onClose(Session session, @PathParam("clientID") String clientID)
	{
		// The two-argument remove drops the entry only while it still maps to this session, so a
		// late close of a replaced session keeps the newer one.
		clientSessions.remove(clientID, session);
	}

	public static boolean isClientSessionAlive(String agentKey)
	{
		Session session = clientSessions.get(agentKey);
		return session != null && session.isOpen();
	}
}
