// Stand-in for the surrounding monitoring server (EventLogUtil).
package com.adventnet.me.opmanager.server.wineventlog;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventLogUtil {

    private static final EventLogUtil INSTANCE = new EventLogUtil();

    public static EventLogUtil getInstance() {
        return INSTANCE;
    }

    public String getQueryConditonForRules_Agent(Map<String,Set<String>> assocatedLogsAndRules) {
        return null;
    }

    public boolean parseEventsFromAgent(String deviceName, List eventList) {
        return false;
    }
}
