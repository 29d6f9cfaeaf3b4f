// Stand-in for the surrounding monitoring server (UserContactInfoUtil): the contact details of the server's login
// users, read from conf/user_contacts.conf under the server home (<user id>.<detail>=<value>; eId is the mail address).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.PureUtils;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class UserContactInfoUtil {

    private static final UserContactInfoUtil INSTANCE = new UserContactInfoUtil();

    public static UserContactInfoUtil getInstance() {
        return INSTANCE;
    }

    /** The user's details, or null when the settings name none for the user. */
    public Properties getLoginContactDetails(long superAdminUserId) {
        Properties contacts = new Properties();
        try (InputStream in = new FileInputStream(PureUtils.rootDir + "conf/user_contacts.conf")) {
            contacts.load(in);
        } catch (IOException e) {
            return null;
        }
        Properties details = new Properties();
        String prefix = superAdminUserId + ".";
        for (String key : contacts.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                details.setProperty(key.substring(prefix.length()), contacts.getProperty(key));
            }
        }
        return details.isEmpty() ? null : details;
    }
}
