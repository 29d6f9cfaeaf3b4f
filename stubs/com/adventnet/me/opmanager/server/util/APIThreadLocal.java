// Stand-in for the surrounding monitoring server (APIThreadLocal): the signed-in user's properties of the API
// call on this thread (isUserAuthorized, USERNAME, USERID, clientAddress), which the server's API layer sets
// before it calls an action.
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class APIThreadLocal {

    private static final ThreadLocal<Properties> USER = new ThreadLocal<>();

    public static Properties get() {
        return USER.get();
    }

    public static void set(Properties userProps) {
        USER.set(userProps);
    }
}
