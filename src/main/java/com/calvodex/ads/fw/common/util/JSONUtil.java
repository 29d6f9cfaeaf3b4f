package com.calvodex.ads.fw.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    private static final Logger LOGGER = Logger.getLogger(JSONUtil.class.getName());

    /**
     * Puts the value, logging instead of throwing when the key or value is not accepted.
     */
    public static void safePut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException | NullPointerException e) {
            LOGGER.log(Level.SEVERE, "Exception while putting " + key, e);
        }
    }
}
