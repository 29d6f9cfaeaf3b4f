package com.calvodex.ads.fw.common.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class StringUtil {

    /**
     * Largest integer that JavaScript holds exactly (2^53 - 1).
     */
    private static final long MAX_SAFE_INTEGER = 9007199254740991L;

    /**
     * Replaces, in place and at every depth, each long too large for JavaScript with its text.
     */
    public static void convertLongToString(JSONObject json) {
        for (String key : json.keySet()) {
            json.put(key, convert(json.get(key)));
        }
    }

    private static Object convert(Object value) {
        if (value instanceof JSONObject) {
            convertLongToString((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                array.put(i, convert(array.get(i)));
            }
        } else if (value instanceof Long && Math.abs((Long) value) > MAX_SAFE_INTEGER) {
            return value.toString();
        }
        return value;
    }
}
