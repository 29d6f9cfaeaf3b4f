// Stand-in for the surrounding monitoring server's network path monitors (NetworkPathConstants): how many
// paths one agent polls, and the tool agents trace with ("" for their default).
package com.adventnet.me.opmanager.networkpath.server;

public class NetworkPathConstants {

    public static int MAX_NP_PER_AGENT = 10;

    public static String REMOTE_POLL_USING = "";
}
