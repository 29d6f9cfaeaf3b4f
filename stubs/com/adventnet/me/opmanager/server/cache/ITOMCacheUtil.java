// Stand-in for the surrounding monitoring server's named caches (ITOMCacheUtil): string values by key, per cache name, in memory.
package com.adventnet.me.opmanager.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ITOMCacheUtil {

    private static final ITOMCacheUtil INSTANCE = new ITOMCacheUtil();

    private final Map<String, Map<String, String>> caches = new ConcurrentHashMap<>();

    public static ITOMCacheUtil getInstance() {
        return INSTANCE;
    }

    private Map<String, String> cache(String cacheName) {
        return caches.computeIfAbsent(cacheName, name -> new ConcurrentHashMap<>());
    }

    /** The value under the key in the named cache; null when there is none. */
    public String get(String cacheName, String key) {
        return cache(cacheName).get(key);
    }

    public void put(String cacheName, String key, String value) {
        cache(cacheName).put(key, value);
    }

    public void putAll(String cacheName, ConcurrentHashMap<String, String> values) {
        cache(cacheName).putAll(values);
    }

    public void remove(String cacheName, String key) {
        cache(cacheName).remove(key);
    }
}
