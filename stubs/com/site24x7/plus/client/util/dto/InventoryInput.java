// Stand-in for the agent-communication framework: the server inventory an agent sends (JSON body, fields named as the getters; "-" for a value not found).
package com.site24x7.plus.client.util.dto;

import org.json.JSONObject;

public class InventoryInput {

    private final JSONObject json;

    public InventoryInput(JSONObject json) {
        this.json = json;
    }

    public String getDomainName() {
        return json.optString("domainName", "-");
    }

    public String getHostName() {
        return json.optString("hostName", null);
    }

    public String getPrimaryIp() {
        return json.optString("primaryIp", null);
    }

    public String getSerialNo() {
        return json.optString("serialNo", "-");
    }

    public String getIpaddress() {
        return json.optString("ipaddress", "-");
    }

    public long getCollectionTime() {
        return json.optLong("collectionTime");
    }

    public double getRamsizeMb() {
        return json.optDouble("ramsizeMb", 0);
    }

    public Double getDiskTotalSizeMB() {
        return json.optDouble("diskTotalSizeMB", 0);
    }
}
