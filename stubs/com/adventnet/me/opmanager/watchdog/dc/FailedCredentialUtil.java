// Stand-in for the surrounding monitoring server (FailedCredentialUtil).
package com.adventnet.me.opmanager.watchdog.dc;

public class FailedCredentialUtil {

    private static final FailedCredentialUtil INSTANCE = new FailedCredentialUtil();

    public static FailedCredentialUtil getInstance() {
        return INSTANCE;
    }

    public static boolean isAlreadyCredentilalFailed(String mappedDevMoName, String arg1) {
        return false;
    }

    public void checkAndUpdateFailedCredentialDBandCache(String mappedDevMoName, String arg1, String arg2, String arg3) {}
}
