// Stand-in for the surrounding monitoring server (DiscoverySettingsApi).
package com.adventnet.me.opmanager.server.util;

public class DiscoverySettingsApi {

    public static int deleteObject(String userId, String agentMappedDevice) {
        return 0;
    }

    public static void getHandle() {}
}
