// Stand-in for the surrounding monitoring server (WhitelistScanUtil).
package com.adventnet.me.opmanager.server.whitelist.util;

public class WhitelistScanUtil {

    private static final WhitelistScanUtil INSTANCE = new WhitelistScanUtil();

    public static WhitelistScanUtil getInstance() {
        return INSTANCE;
    }

    public String getFileChecksum(String arg0) {
        return null;
    }
}
