// Stand-in for the surrounding monitoring server (OpmCommonUtil).
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class OpmCommonUtil {

    private static final OpmCommonUtil INSTANCE = new OpmCommonUtil();

    public static OpmCommonUtil getInstance() {
        return INSTANCE;
    }

    public Properties readTheConfFile() {
        return null;
    }

    public static boolean isFIPSModeEnabled() {
        return Boolean.getBoolean("fips.mode");
    }
}
