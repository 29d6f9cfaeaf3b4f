// Stand-in for the surrounding monitoring server (NetworkPathConstants).
package com.adventnet.me.opmanager.networkpath.server;

public class NetworkPathConstants {

    public static Object MAX_NP_PER_AGENT;

    public static Object REMOTE_POLL_USING;
}
