package com.calvodex.opmanager;

/** The server's start state: set by the server start once every part has started. */
public class OpManagerService {

    public static volatile boolean serverStartedCompletely = false;

    public static boolean isServerStartedCompletely() {
        return serverStartedCompletely;
    }
}
