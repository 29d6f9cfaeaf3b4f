package com.calvodex.ads.fw.common.user;

import com.calvodex.ads.fw.common.util.ObjectFactory;

public class UserHandler {

    /**
     * The implementation that the product names under USER_IMPL_CLASS, or null.
     */
    public static UserAdapter getUserAdapter() throws Exception {
        return (UserAdapter) ObjectFactory.getInstance().getImpl("USER_IMPL_CLASS");
    }
}
