// Stand-in for the surrounding monitoring server's network discovery engine (NetworkDiscovery), plain: it is
// not run here, so it discovers no device.
package com.adventnet.me.opmanager.server.discovery;

import java.util.Map;
import java.util.Properties;

public class NetworkDiscovery {

    private static final NetworkDiscovery INSTANCE = new NetworkDiscovery();

    public static NetworkDiscovery getInstance() {
        return INSTANCE;
    }

    public Map invokeNetworkDiscovery(Properties discProp) {
        return new java.util.HashMap();
    }
}
