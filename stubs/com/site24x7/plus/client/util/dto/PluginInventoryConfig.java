// Stand-in for the agent-communication framework: one plugin of the agent's plugin inventory.
package com.site24x7.plus.client.util.dto;

import org.json.JSONObject;

public class PluginInventoryConfig {

    private final JSONObject json;

    public PluginInventoryConfig(JSONObject json) {
        this.json = json;
    }

    public String getPluginName() {
        return json.optString("pluginName", null);
    }

    public String getInstanceName() {
        return json.optString("instanceName", null);
    }

    public String getStatus() {
        return json.optString("status", null);
    }

    public String getErrormsg() {
        return json.optString("errormsg", null);
    }

    public Object getAdditionalInfo() {
        return json.opt("additionalInfo");
    }
}
