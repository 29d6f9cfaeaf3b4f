// Stand-in for the surrounding monitoring server (WhitelistHandler).
package com.adventnet.me.opmanager.server.whitelist.handler;

public class WhitelistHandler {

    public String getFileChecksumFromDB(String arg0, String arg1) {
        return null;
    }

    private static final WhitelistHandler INSTANCE = new WhitelistHandler();

    public static WhitelistHandler getInstance() {
        return INSTANCE;
    }
}
