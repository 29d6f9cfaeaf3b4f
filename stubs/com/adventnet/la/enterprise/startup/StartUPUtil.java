// Stand-in for the log-analytics start-up of the surrounding server: whether this is its admin server (system property la.admin.server).
package com.adventnet.la.enterprise.startup;

public class StartUPUtil {

    private static final StartUPUtil INSTANCE = new StartUPUtil();

    public static StartUPUtil getInstance() {
        return INSTANCE;
    }

    public boolean isAdminServer() {
        return Boolean.getBoolean("la.admin.server");
    }
}
