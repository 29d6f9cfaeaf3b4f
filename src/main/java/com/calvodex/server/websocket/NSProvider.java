package com.calvodex.server.websocket;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.Session;

import org.json.JSONObject;

/**
 * Sends a message to a client over its open websocket: "content" is the message, "clientID" the client.
 */
public class NSProvider
{
	private static final Logger LOGGER = Logger.getLogger(NSProvider.class.getName());
	private static final NSProvider INSTANCE = new NSProvider();

	public static NSProvider getInstance()
	{
		return INSTANCE;
	}

	/** A client without an open session is left out. */
	public void sendMessage(Properties prop)
	{
		String clientID = prop.getProperty("clientID");
		Session session = NCEndPoint.clientSessions.get(clientID);
		if (session == null || !session.isOpen())
		{
			return;
		}
		try
		{
			session.getBasicRemote().sendText(new JSONObject().put("content", prop.getProperty("content")).toString());
		}
		catch (IOException e)
		{
			LOGGER.log(Level.WARNING, "Cannot notify the client " + clientID, e);
		}
	}
}
