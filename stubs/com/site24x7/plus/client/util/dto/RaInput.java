// Stand-in for the agent-communication framework: the registration request of an agent (JSON body, fields named as the getters).
package com.site24x7.plus.client.util.dto;

import org.json.JSONObject;

public class RaInput {

    private final JSONObject json;

    public RaInput(JSONObject json) {
        this.json = json;
    }

    public String getMonAgentKey() {
        return json.optString("monAgentKey", null);
    }

    public String getAgentUniqueId() {
        return json.optString("agentUniqueId", null);
    }

    public String getVersion() {
        return json.optString("version", null);
    }

    public String getIpAddress() {
        return json.optString("ipAddress", null);
    }

    public String getSerialNo() {
        return json.optString("serialNo", null);
    }

    public String getDomainName() {
        return json.optString("domainName", null);
    }

    public String getHostname() {
        return json.optString("hostname", null);
    }

    public String getMacAddress() {
        return json.optString("macAddress", null);
    }

    public String getSubType() {
        return json.optString("subType", null);
    }

    public long getTimestamp() {
        return json.optLong("timestamp");
    }

    public Long getUptime() {
        return json.optLong("uptime");
    }
}
