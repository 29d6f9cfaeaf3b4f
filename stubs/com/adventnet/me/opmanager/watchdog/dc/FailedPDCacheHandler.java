// Stand-in for the surrounding monitoring server (FailedPDCacheHandler): the polled data whose collection
// failed, was suspended or disabled, by poll id (none are recorded here), and the diagnostic settings
// (conf/diagnostic_settings.conf under the server home).
package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.nms.util.PureUtils;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FailedPDCacheHandler {

    private static final Map<Long, Object> FAILED = new ConcurrentHashMap<>();
    private static final Map<Long, Object> SUSPENDED = new ConcurrentHashMap<>();
    private static final Set<Long> DISABLED = ConcurrentHashMap.newKeySet();

    /** A diagnostic setting, such as toEmailIDs; blank when it is not saved. */
    public static String getDiagnosticSettingsProp(String key) {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(PureUtils.rootDir + "conf/diagnostic_settings.conf")) {
            settings.load(in);
        } catch (IOException e) {
            // no settings saved
        }
        return settings.getProperty(key, "");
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
