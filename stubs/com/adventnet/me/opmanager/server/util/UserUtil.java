// Stand-in for the surrounding monitoring server (UserUtil): the administrators are the super administrator,
// whose mail address is read from conf/user_contacts.conf through UserContactInfoUtil.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

public class UserUtil {

    private static final UserUtil INSTANCE = new UserUtil();

    public static UserUtil getInstance() {
        return INSTANCE;
    }

    /** The administrators' mail addresses; empty when none is set. */
    public Collection<? extends String> getOPMAllAdminUsersEmail() {
        Set<String> mails = new LinkedHashSet<>();
        Properties contact = UserContactInfoUtil.getInstance().getLoginContactDetails(ITOMAAAUtil.getSuperAdminUserId());
        String mail = contact == null ? null : contact.getProperty("eId");
        if (mail != null && !"".equals(mail.trim())) {
            mails.add(mail.trim());
        }
        return mails;
    }

    public String getValidDeviceNames(long userId, String agentMappedDevice) {
        return null;
    }

    public boolean isOPMScopedUser(long userId) {
        return false;
    }

    /** Whether the user is an administrator: here the super administrator alone. */
    public boolean isUserAuthorized(long userId) {
        return userId == ITOMAAAUtil.getSuperAdminUserId();
    }
}
