// Stand-in for the surrounding monitoring server (FailedPDCacheHandler): the polled data whose collection
// failed, was suspended or disabled, by poll id (none are recorded here).
package com.adventnet.me.opmanager.watchdog.dc;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FailedPDCacheHandler {

    private static final Map<Long, Object> FAILED = new ConcurrentHashMap<>();
    private static final Map<Long, Object> SUSPENDED = new ConcurrentHashMap<>();
    private static final Set<Long> DISABLED = ConcurrentHashMap.newKeySet();

    /** A diagnostic setting; none is saved here, so every one is blank. */
    public static String getDiagnosticSettingsProp(String key) {
        return "";
    }

    public static Map<Long, Object> getFailedPDs() {
        return FAILED;
    }

    public static Map<Long, Object> getSuspendedPds() {
        return SUSPENDED;
    }

    public static boolean isdisabledPDsContains(long pollID) {
        return DISABLED.contains(pollID);
    }
}
