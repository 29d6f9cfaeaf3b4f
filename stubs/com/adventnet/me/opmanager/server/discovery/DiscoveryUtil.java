// Stand-in for the surrounding monitoring server (DiscoveryUtil): its default interface filter, which discovers
// interfaces unless INTERFACE_DISCOVERY=false among the server's parameters.
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.nms.util.NmsUtil;
import java.util.Map;
import java.util.Properties;

public class DiscoveryUtil {

    private static final DiscoveryUtil INSTANCE = new DiscoveryUtil();

    public static DiscoveryUtil getInstance() {
        return INSTANCE;
    }

    public static boolean uniqueSysName;

    public Map getDefIntfFilterMap() {
        return Map.of("discovery", String.valueOf(!"false".equals(NmsUtil.getParameter("INTERFACE_DISCOVERY"))));
    }

    /** The device and display names an agent's device is discovered under; no naming rule changes them here. */
    public Properties getDeviceNameAndDisplayNameVIAAgent(String displayName, String deviceName) {
        Properties names = new Properties();
        names.setProperty("DeviceName", deviceName);
        if (displayName != null) {
            names.setProperty("DisplayName", displayName);
        }
        return names;
    }
}
