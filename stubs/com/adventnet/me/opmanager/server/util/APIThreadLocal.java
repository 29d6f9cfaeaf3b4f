// Stand-in for the surrounding monitoring server (APIThreadLocal).
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class APIThreadLocal {

    public static Properties get() {
        return null;
    }
}
