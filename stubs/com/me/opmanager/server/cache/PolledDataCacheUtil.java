// Stand-in for the surrounding monitoring server (PolledDataCacheUtil): the monitor cache is always on, read from
// the PolledData table by PolledDataCacheHandler.
package com.me.opmanager.server.cache;

public class PolledDataCacheUtil {

    public static boolean isCacheEnabled() {
        return true;
    }
}
