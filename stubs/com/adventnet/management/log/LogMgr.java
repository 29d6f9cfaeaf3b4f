// Stand-in for the surrounding server's logging framework (LogMgr): the log users by name.
package com.adventnet.management.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogMgr {

    private static final Map<String, LogUser> USERS = new ConcurrentHashMap<>();

    public static LogUser getLogUser(String name) {
        return USERS.computeIfAbsent(name, n -> new DefaultLogUser(n, 3, null));
    }
}
