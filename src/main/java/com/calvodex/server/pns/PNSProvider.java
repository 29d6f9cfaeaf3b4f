/*
 * Sends text messages to web-socket sessions held in a shared map keyed by session id, either to
 * the one session with a given id or to every session in the map. Every send goes through
 * sendToSession, which skips a null or closed session and logs an IOException instead of throwing
 * it, so one failing session does not stop a broadcast.
 */
package com.calvodex.server.pns;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.Session;

/**
 * Push notifications to the web client's open web-socket sessions, kept by session id.
 */
public class PNSProvider {
	private static final Logger LOGGER = Logger.getLogger(PNSProvider.class.getName());
	/**
	 * getAllSessions returns this map itself, not a copy.
	 */
	private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
	
	public static Map<String, Session> getAllSessions() {
		return SESSIONS;
	}
	
	/** A closed session is left out; a failed send is logged. */
	public static void sendToSession(Session session, String message) {
		if (session == null || !session.isOpen()) {
			return;
		}
		try {
			session.getBasicRemote().sendText(message);
		}
		catch (IOException e) {
			LOGGER.log(Level.WARNING, "PNSProvider.sendToSession() :: Cannot notify the session " + session.getId(), e);
		}
	}
	
	public static void sendToSessionByModule(String message, String module, String sessionId) {
		LOGGER.log(Level.FINE, "PNSProvider.sendToSessionByModule() :: module :: {0}, session :: {1}", new Object[]{module, sessionId});
		// An unknown id gives null, which sendToSession ignores.
		sendToSession(SESSIONS.get(sessionId), message);
	}
	
	public static void sendToAllConnectedSessions(String message) {
		for (Session session : SESSIONS.values()) {
			sendToSession(session, message);
		}
	}
}
