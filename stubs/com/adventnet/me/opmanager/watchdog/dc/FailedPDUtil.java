// Stand-in for the surrounding monitoring server (FailedPDUtil).
package com.adventnet.me.opmanager.watchdog.dc;

public class FailedPDUtil {

    private static final FailedPDUtil INSTANCE = new FailedPDUtil();

    public static FailedPDUtil getInstance() {
        return INSTANCE;
    }

    public static boolean isWatchDogEnabled() {
        return false;
    }

    public void enableDisableFailedPD(long pollID, boolean arg1, boolean arg2, String arg3) {}
}
