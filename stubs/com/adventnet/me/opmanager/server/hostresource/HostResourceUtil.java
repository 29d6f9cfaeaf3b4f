// Stand-in for the surrounding monitoring server (HostResourceUtil): the number of top processes kept for a CPU or
// memory monitor with its threshold on (3, the top three; -1 would turn them off).
package com.adventnet.me.opmanager.server.hostresource;

public class HostResourceUtil {

    private static final HostResourceUtil INSTANCE = new HostResourceUtil();

    public static HostResourceUtil getInstance() {
        return INSTANCE;
    }

    public int getTopCPUProcessCount() {
        return 3;
    }

    public int getTopMemoryProcessCount() {
        return 3;
    }
}
