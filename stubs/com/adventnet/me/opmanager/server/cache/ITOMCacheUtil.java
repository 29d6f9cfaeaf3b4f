// Stand-in for the surrounding monitoring server (ITOMCacheUtil).
package com.adventnet.me.opmanager.server.cache;

import java.util.concurrent.ConcurrentHashMap;

public class ITOMCacheUtil {

    private static final ITOMCacheUtil INSTANCE = new ITOMCacheUtil();

    public static ITOMCacheUtil getInstance() {
        return INSTANCE;
    }

    public String get(String arg0, String arg1) {
        return null;
    }

    public void put(String arg0, String arg1, String agentUid) {}

    public void putAll(String arg0, ConcurrentHashMap<String,String> agentKeyVsZipPassword) {}

    public void remove(String arg0, String agentKey) {}
}
