// Stand-in for the surrounding monitoring server (RediscoverInterfaces).
package com.adventnet.me.opmanager.server.wan;

import java.util.Map;
import java.util.TreeMap;

public class RediscoverInterfaces {

    private static final RediscoverInterfaces INSTANCE = new RediscoverInterfaces();

    public static RediscoverInterfaces getInstance() {
        return INSTANCE;
    }

    public TreeMap processInterfaceDiscoveryForAgent(Map map, String deviceMOName, String monitorName) {
        return null;
    }
}
