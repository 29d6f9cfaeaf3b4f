// Stand-in for the surrounding monitoring server (LicenseUtil).
package com.adventnet.me.opmanager.server.util;

public class LicenseUtil {

    private static final LicenseUtil INSTANCE = new LicenseUtil();

    public static LicenseUtil getInstance() {
        return INSTANCE;
    }

    public boolean isAddonEnabled(String arg0) {
        return false;
    }
}
