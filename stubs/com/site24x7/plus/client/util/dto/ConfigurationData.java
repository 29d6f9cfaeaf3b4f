// Stand-in for the agent-communication framework: the configuration answered to an agent.
package com.site24x7.plus.client.util.dto;

import com.site24x7.plus.server.util.JSONArrayWrapper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationData {

    private final JSONObject json = new JSONObject();

    public void setPlugins(List<PluginConfig> plugins) {
        JSONArray arr = new JSONArray();
        plugins.forEach(plugin -> arr.put(plugin.toJSON()));
        json.put("plugins", arr);
    }

    public void setAgentPushInterval(String agentPushInterval) {
        json.put("agent_push_interval", agentPushInterval);
    }

    public void setPollInterval(int pollInterval) {
        json.put("poll_interval", pollInterval);
    }

    public void setProcessInfo(JSONArrayWrapper processInfo) {
        json.put("process_info", processInfo);
    }

    public JSONObject toJSON() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
