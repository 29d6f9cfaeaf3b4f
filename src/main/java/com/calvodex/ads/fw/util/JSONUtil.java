package com.calvodex.ads.fw.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

    /**
     * The request parameters as text values, one per name (the first when a name repeats).
     */
    public static JSONObject convertRequestToJSON(HttpServletRequest request) {
        JSONObject json = new JSONObject();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            json.put(name, request.getParameter(name));
        }
        return json;
    }

    /**
     * Merges the objects of the array, e.g. [{"a":{..}},{"b":{..}}] gives {"a":{..},"b":{..}}.
     */
    public static JSONObject convertToJSONObject(JSONArray array) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < array.length(); i++) {
            JSONObject element = array.getJSONObject(i);
            for (String key : element.keySet()) {
                json.put(key, element.get(key));
            }
        }
        return json;
    }
}
