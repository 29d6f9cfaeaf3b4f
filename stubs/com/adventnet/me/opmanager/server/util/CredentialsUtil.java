// Stand-in for the surrounding monitoring server (CredentialsUtil).
package com.adventnet.me.opmanager.server.util;

public class CredentialsUtil {

    private static final CredentialsUtil INSTANCE = new CredentialsUtil();

    public static CredentialsUtil getInstance() {
        return INSTANCE;
    }

    public void clearDeviceCredentialAlarm(String mappedDevMoName, String mappedDevDisplayName, String arg2) {}
}
