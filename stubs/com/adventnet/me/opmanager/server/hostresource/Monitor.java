// Stand-in for the surrounding monitoring server (Monitor): the latest top processes by CPU and by memory of each
// device ("name - value%" entries joined by ";"), kept in memory and logged.
package com.adventnet.me.opmanager.server.hostresource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class Monitor {

    private static final Logger LOGGER = Logger.getLogger(Monitor.class.getName());
    private static final Monitor INSTANCE = new Monitor();
    private final Map<Object, Object> topCPUProcesses = new ConcurrentHashMap<>();
    private final Map<Object, Object> topMemoryProcesses = new ConcurrentHashMap<>();

    public static Monitor getInstance() {
        return INSTANCE;
    }

    public void setTop3ProcessMemInMemory(Object deviceName, Object top3) {
        keep(topMemoryProcesses, "memory", deviceName, top3);
    }

    public void setTop3ProcessCPUInMemory(Object deviceName, Object top3) {
        keep(topCPUProcesses, "CPU", deviceName, top3);
    }

    private void keep(Map<Object, Object> top, String resource, Object deviceName, Object top3) {
        if (deviceName == null) {
            return;
        }
        if (top3 == null || String.valueOf(top3).isEmpty()) {
            top.remove(deviceName);
            return;
        }
        top.put(deviceName, top3);
        LOGGER.info("Top processes by " + resource + " of " + deviceName + ": " + top3);
    }
}
