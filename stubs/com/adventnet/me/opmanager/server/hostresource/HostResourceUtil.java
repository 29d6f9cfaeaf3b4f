// Stand-in for the surrounding monitoring server (HostResourceUtil).
package com.adventnet.me.opmanager.server.hostresource;

public class HostResourceUtil {

    private static final HostResourceUtil INSTANCE = new HostResourceUtil();

    public static HostResourceUtil getInstance() {
        return INSTANCE;
    }

    public int getTopCPUProcessCount() {
        return 0;
    }

    public int getTopMemoryProcessCount() {
        return 0;
    }
}
