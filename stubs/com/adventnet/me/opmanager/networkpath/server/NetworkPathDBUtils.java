// Stand-in for the surrounding monitoring server (NetworkPathDBUtils).
package com.adventnet.me.opmanager.networkpath.server;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkPathDBUtils {

    public List getAllNetworkPath_Agent(String devName) {
        return null;
    }

    private static final NetworkPathDBUtils INSTANCE = new NetworkPathDBUtils();

    public static NetworkPathDBUtils getInstance() {
        return INSTANCE;
    }

    public static AtomicInteger networkPathCount = new AtomicInteger();
}
