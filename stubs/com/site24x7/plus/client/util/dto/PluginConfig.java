// Stand-in for the agent-communication framework: a script plugin the agent runs (file name, poll interval, timeout).
package com.site24x7.plus.client.util.dto;

import org.json.JSONObject;

public class PluginConfig {

    private String id;

    private String pluginName;

    private long monitorId;

    private int pollIntervalInMins;

    private int scriptTimeout;

    public void loadParams(String id, String pluginName, long monitorId) {
        this.id = id;
        this.pluginName = pluginName;
        this.monitorId = monitorId;
    }

    public String getPluginName() {
        return pluginName;
    }

    public int getPollIntervalInMins() {
        return pollIntervalInMins;
    }

    public void setPollIntervalInMins(int pollIntervalInMins) {
        this.pollIntervalInMins = pollIntervalInMins;
    }

    public int getScriptTimeout() {
        return scriptTimeout;
    }

    public void setScriptTimeout(int scriptTimeout) {
        this.scriptTimeout = scriptTimeout;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("id", id).put("plugin_name", pluginName).put("mid", monitorId).put("poll_interval", pollIntervalInMins).put("timeout", scriptTimeout);
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
