package com.calvodex.ads.fw.common.user;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

public class UserHandler {

    /**
     * The implementation that the product names under USER_IMPL_CLASS, or null.
     */
    public static UserAdapter getUserAdapter() throws Exception {
        return (UserAdapter) ObjectFactory.getInstance().getImpl("USER_IMPL_CLASS");
    }

    /**
     * The signed-in user of this thread, or -1 when no user is signed in.
     */
    public static long getUserId() {
        Credential credential = AuthUtil.getUserCredential();
        return credential != null ? credential.getUserId() : -1L;
    }
}
