// Stand-in for the surrounding monitoring server (DiscoveryUtil).
package com.adventnet.me.opmanager.server.discovery;

import java.util.Map;
import java.util.Properties;

public class DiscoveryUtil {

    private static final DiscoveryUtil INSTANCE = new DiscoveryUtil();

    public static DiscoveryUtil getInstance() {
        return INSTANCE;
    }

    public static boolean uniqueSysName;

    public Map getDefIntfFilterMap() {
        return null;
    }

    public Properties getDeviceNameAndDisplayNameVIAAgent(String displayName, String deviceName) {
        return null;
    }
}
