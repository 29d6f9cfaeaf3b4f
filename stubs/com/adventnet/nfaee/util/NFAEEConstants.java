// Stand-in for the flow-analysis edition's collector state sets.
package com.adventnet.nfaee.util;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NFAEEConstants {

    public static Set<String> inValidCollectors = ConcurrentHashMap.newKeySet();
    public static Set<String> inCompatibleCollectors = ConcurrentHashMap.newKeySet();
    public static Set<String> downCollectors = ConcurrentHashMap.newKeySet();
    public static Map<String, Object> oneMinuteHash = new ConcurrentHashMap<>();
}
