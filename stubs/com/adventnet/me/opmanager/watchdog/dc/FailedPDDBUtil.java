// Stand-in for the surrounding monitoring server (FailedPDDBUtil): the admin users' mail addresses, as UserUtil gives them.
package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.me.opmanager.server.util.UserUtil;

public class FailedPDDBUtil {

    private static final FailedPDDBUtil INSTANCE = new FailedPDDBUtil();

    public static FailedPDDBUtil getInstance() {
        return INSTANCE;
    }

    /** The admin users' mail addresses, comma separated; empty when there are none. */
    public String getAdminUserMailIDs() {
        return String.join(",", UserUtil.getInstance().getOPMAllAdminUsersEmail());
    }
}
