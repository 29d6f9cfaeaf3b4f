package com.calvodex.ads.fw.common.user;

import java.util.Locale;

/**
 * The product's users, as UserHandler hands them out.
 */
public interface UserAdapter {
    Locale getLocale(Long userId) throws Exception;
}
