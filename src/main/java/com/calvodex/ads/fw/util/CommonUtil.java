/*
 * Thin static helpers over shared services. Product parameters are read by delegating to the
 * common CommonUtil with a default, and the boolean flags are parsed from that text. JSON and text
 * answers go through one path that sets the content type, then forces UTF-8 before writing. The
 * persistence handle is taken from DBHandler.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The product parameters of ${server.home}/conf/product_params.conf (the store of
 * com.calvodex.ads.fw.common.util.CommonUtil), and JSON or text answers to a request.
 */
public class CommonUtil {

    public static String getProductParamValue(String key) {
        return getProductParamValue(key, null);
    }

    public static String getProductParamValue(String key, String defaultValue) {
        return com.calvodex.ads.fw.common.util.CommonUtil.getProductParamValue(key, defaultValue);
    }

    /**
     * Boolean.parseBoolean ignores case and returns false for null, so a missing parameter, or any
     * text other than "true", reads as disabled.
     */
    public static boolean getProductParamBooleanValue(String key) {
        return Boolean.parseBoolean(getProductParamValue(key));
    }

    public static boolean isFIPSModeEnabled() {
        return getProductParamBooleanValue("IS_FIPS_MODE_ENABLED");
    }

    public static String getProductDisplayName() {
        return getProductParamValue("PRODUCT_DISPLAY_NAME");
    }

    public static void setResponseJSON(HttpServletResponse response, JSONObject json) throws IOException {
        setResponseText(response, "application/json", json.toString());
    }

    /**
     * Writes the text with the content type already set on the response.
     */
    public static void setResponseText(HttpServletResponse response, String text) throws IOException {
        // The encoding is set before getWriter because, under the servlet API, the character
        // encoding can no longer change once the writer has been obtained.
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(text);
    }

    public static void setResponseText(HttpServletResponse response, String contentType, String text) throws IOException {
        response.setContentType(contentType);
        setResponseText(response, text);
    }

    public static Persistence getPersistence() {
        return DBHandler.getPersistence();
    }
}
