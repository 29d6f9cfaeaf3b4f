// Stand-in for the surrounding monitoring server (NetworkDiscovery).
package com.adventnet.me.opmanager.server.discovery;

import java.util.Map;
import java.util.Properties;

public class NetworkDiscovery {

    private static final NetworkDiscovery INSTANCE = new NetworkDiscovery();

    public static NetworkDiscovery getInstance() {
        return INSTANCE;
    }

    public Map invokeNetworkDiscovery(Properties discProp) {
        return null;
    }
}
