// Stand-in for the surrounding monitoring server (UserContactInfoUtil).
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class UserContactInfoUtil {

    private static final UserContactInfoUtil INSTANCE = new UserContactInfoUtil();

    public static UserContactInfoUtil getInstance() {
        return INSTANCE;
    }

    public Properties getLoginContactDetails(long superAdminUserId) {
        return null;
    }
}
