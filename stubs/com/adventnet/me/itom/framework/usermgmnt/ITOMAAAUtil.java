// Stand-in for the surrounding server's ITOM framework (ITOMAAAUtil).
package com.adventnet.me.itom.framework.usermgmnt;

public class ITOMAAAUtil {

    public static long getSuperAdminUserId() {
        return 0;
    }
}
