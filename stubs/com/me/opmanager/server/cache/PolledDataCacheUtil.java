// Stand-in for the surrounding monitoring server (PolledDataCacheUtil).
package com.me.opmanager.server.cache;

public class PolledDataCacheUtil {

    public static boolean isCacheEnabled() {
        return false;
    }
}
