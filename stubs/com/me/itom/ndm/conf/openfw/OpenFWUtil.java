// Stand-in for the surrounding server's ITOM framework (OpenFWUtil).
package com.me.itom.ndm.conf.openfw;

public class OpenFWUtil {

    private static final OpenFWUtil INSTANCE = new OpenFWUtil();

    public static OpenFWUtil getInstance() {
        return INSTANCE;
    }

    public boolean isAgentMigrationDisabledForOpenFWDevices() {
        return false;
    }

    public boolean isOpenFWDevice(long arg0) {
        return false;
    }

    public boolean isOpenFWEnabled() {
        return false;
    }
}
