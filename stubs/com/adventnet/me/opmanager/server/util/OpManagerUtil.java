// Stand-in for the surrounding monitoring server (OpManagerUtil).
package com.adventnet.me.opmanager.server.util;

public class OpManagerUtil {

    private static final OpManagerUtil INSTANCE = new OpManagerUtil();

    public static OpManagerUtil getInstance() {
        return INSTANCE;
    }

    public static String getVendorName(String moName) {
        return null;
    }

    public void deleteDirectory(String fileName) {}
}
