// Stand-in for the surrounding monitoring server (NetworkPathAPIUtil).
package com.adventnet.me.opmanager.networkpath.api;

public class NetworkPathAPIUtil {

    private static final NetworkPathAPIUtil INSTANCE = new NetworkPathAPIUtil();

    public static NetworkPathAPIUtil getInstance() {
        return INSTANCE;
    }

    public void UnManageNetworkPathForAgent(String agentDevName) {}
}
