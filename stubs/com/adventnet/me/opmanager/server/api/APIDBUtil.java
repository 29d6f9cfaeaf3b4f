// Stand-in for the surrounding monitoring server (APIDBUtil): feature usage tracking, kept in memory.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.persistence.DataObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class APIDBUtil {

    private static final APIDBUtil INSTANCE = new APIDBUtil();

    public static APIDBUtil getInstance() {
        return INSTANCE;
    }

    /** The number of uses of each tracked feature. */
    private final Map<String, Long> featureUseCount = new ConcurrentHashMap<>();

    public void updateMETrackFeatureDetails(String featureName) {
        featureUseCount.merge(featureName, 1L, Long::sum);
    }

    public void deleteCredMapTable(String tableName, Long mappedDevMoid) {}

    public DataObject getDeviceSNMPCredentialsDO(Long mappedDevMoid) {
        return null;
    }
}
