// Stand-in for the surrounding monitoring server (EventLogDBUtil).
package com.adventnet.me.opmanager.server.wineventlog;

import java.util.Map;
import java.util.Set;

public class EventLogDBUtil {

    private static final EventLogDBUtil INSTANCE = new EventLogDBUtil();

    public static EventLogDBUtil getInstance() {
        return INSTANCE;
    }

    public boolean canBeScheduled(String devName) {
        return false;
    }

    public Map<String, Set<String>> getMonitoredLogFilesAndEventIDForDevice(String devName) {
        return null;
    }

    public void updateLastPolledTime(String devName, long arg1) {}
}
