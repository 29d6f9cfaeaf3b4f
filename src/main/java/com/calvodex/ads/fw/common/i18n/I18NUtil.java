package com.calvodex.ads.fw.common.i18n;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Locales of the server and of requests, and the custom bundles that the product parameters
 * name per property type (SERVER_RESOURCE_BUNDLE_NAME, CLIENT_..., SYSTEM_...).
 */
public class I18NUtil {

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    public static Locale getLocalizedSystemLocale() {
        return Locale.getDefault();
    }

    public static Locale getLocale(HttpServletRequest request) {
        return request.getLocale();
    }

    public static boolean hasCustomBundle(String propType) {
        return CommonUtil.getProductParamValue(propType + "_RESOURCE_BUNDLE_NAME", null) != null;
    }

    /**
     * The custom bundle of the property type (or the given base name), or null when none is named.
     */
    public static ADSResourceBundle getCustomBundle(String baseName, String propType, Locale locale) {
        String name = baseName != null ? baseName : CommonUtil.getProductParamValue(propType + "_RESOURCE_BUNDLE_NAME", null);
        return name == null ? null : new ADSResourceBundle(name, locale, getDefaultLocale());
    }
}
