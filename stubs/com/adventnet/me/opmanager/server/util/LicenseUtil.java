// Stand-in for the surrounding monitoring server's licence check (LicenseUtil): no add-on is licensed here, as a licence server stand-in always refuses.
package com.adventnet.me.opmanager.server.util;

public class LicenseUtil {

    private static final LicenseUtil INSTANCE = new LicenseUtil();

    public static LicenseUtil getInstance() {
        return INSTANCE;
    }

    public boolean isAddonEnabled(String addonName) {
        return false;
    }
}
