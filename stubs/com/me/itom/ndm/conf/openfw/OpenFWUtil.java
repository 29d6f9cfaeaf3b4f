// Stand-in for the surrounding server's open-framework devices (OpenFWUtil), plain: the feature is off here, so no device is one.
package com.me.itom.ndm.conf.openfw;

public class OpenFWUtil {

    private static final OpenFWUtil INSTANCE = new OpenFWUtil();

    public static OpenFWUtil getInstance() {
        return INSTANCE;
    }

    public boolean isAgentMigrationDisabledForOpenFWDevices() {
        return false;
    }

    public boolean isOpenFWDevice(long moid) {
        return false;
    }

    public boolean isOpenFWEnabled() {
        return false;
    }
}
