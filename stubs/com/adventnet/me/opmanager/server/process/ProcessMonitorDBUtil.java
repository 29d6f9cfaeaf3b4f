// Stand-in for the surrounding monitoring server (ProcessMonitorDBUtil).
package com.adventnet.me.opmanager.server.process;

public class ProcessMonitorDBUtil {

    private static final ProcessMonitorDBUtil INSTANCE = new ProcessMonitorDBUtil();

    public static ProcessMonitorDBUtil getInstance() {
        return INSTANCE;
    }

    public long getDeviceProcessCount(Long moId) {
        return 0;
    }

    public void processInfoLinAgentConversion(Long mappedDevMoid) {}
}
