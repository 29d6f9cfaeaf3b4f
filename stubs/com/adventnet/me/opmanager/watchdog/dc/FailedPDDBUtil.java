// Stand-in for the surrounding monitoring server (FailedPDDBUtil), plain: there are no user accounts here.
package com.adventnet.me.opmanager.watchdog.dc;

public class FailedPDDBUtil {

    private static final FailedPDDBUtil INSTANCE = new FailedPDDBUtil();

    public static FailedPDDBUtil getInstance() {
        return INSTANCE;
    }

    /** The admin users' mail addresses, comma separated; none here. */
    public String getAdminUserMailIDs() {
        return null;
    }
}
