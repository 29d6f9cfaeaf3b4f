// Stand-in for the agent-communication framework: reads the agent's performance data, a JSON object whose
// keys and nodes are named by ServerMetrics and ServerMetricNode; a missing key gives the default.
package com.site24x7.plus.server.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerMonitorParser {

    private final JSONObject data;

    public ServerMonitorParser(String rawData) {
        data = new JSONObject(rawData);
    }

    public JSONArray getJSONArray(String node) {
        return data.optJSONArray(node);
    }

    public JSONObject getJsonObj(String node) {
        return data.optJSONObject(node);
    }

    public String getFieldValueAsString(JSONObject obj, String key, String defaultValue) {
        return obj == null || obj.isNull(key) ? defaultValue : String.valueOf(obj.get(key));
    }

    public String getFieldValueAsString(String key, String defaultValue) {
        return getFieldValueAsString(data, key, defaultValue);
    }

    public double getFieldValueAsDouble(JSONObject obj, String key, double defaultValue) {
        return obj == null ? defaultValue : obj.optDouble(key, defaultValue);
    }

    public double getFieldValueAsDouble(String key, double defaultValue) {
        return getFieldValueAsDouble(data, key, defaultValue);
    }

    public int getFieldValueAsInt(JSONObject obj, String key, int defaultValue) {
        return obj == null ? defaultValue : obj.optInt(key, defaultValue);
    }
}
