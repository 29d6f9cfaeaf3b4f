// Stand-in for the surrounding monitoring server (UserUtil).
package com.adventnet.me.opmanager.server.util;

import java.util.Collection;

public class UserUtil {

    private static final UserUtil INSTANCE = new UserUtil();

    public static UserUtil getInstance() {
        return INSTANCE;
    }

    public Collection<? extends String> getOPMAllAdminUsersEmail() {
        return null;
    }

    public String getValidDeviceNames(long userId, String agentMappedDevice) {
        return null;
    }

    public boolean isOPMScopedUser(long userId) {
        return false;
    }

    /** The server's users and roles are not held here, so no user may see administrative notices. */
    public boolean isUserAuthorized(long userId) {
        return false;
    }
}
