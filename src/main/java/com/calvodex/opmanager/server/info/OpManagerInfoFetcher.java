/*
 * Keeps banner properties keyed by banner key in one shared instance reached through getInstance;
 * a later add for the same key replaces the earlier properties, and get returns null for an absent
 * key.
 */
package com.calvodex.opmanager.server.info;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpManagerInfoFetcher {

    private static final OpManagerInfoFetcher INSTANCE = new OpManagerInfoFetcher();

    /** The banners shown to the users, by banner key, until they are removed. */
    private final Map<String, Map> instantAlerts = new ConcurrentHashMap<>();

    public static OpManagerInfoFetcher getInstance() {
        return INSTANCE;
    }

    /**
     * ConcurrentHashMap rejects a null key or null properties with a NullPointerException.
     */
    public void addInstantAlert(String bannerKey, Map notifProps) {
        instantAlerts.put(bannerKey, notifProps);
    }

    public void removeInstantAlert(String bannerKey) {
        instantAlerts.remove(bannerKey);
    }

    public Map getInstantAlert(String bannerKey) {
        return instantAlerts.get(bannerKey);
    }
}
