// Stand-in for the agent-communication framework: the result of a deployed script as the agent sends it (JSON body, fields named as the getters).
package com.site24x7.plus.client.util.dto;

import com.site24x7.plus.server.util.dto.ScriptDeployConfig;

import org.json.JSONObject;

public class DeployResultDto {

    private final JSONObject json;

    public DeployResultDto(JSONObject json) {
        this.json = json;
    }

    public boolean isAck() {
        return json.optBoolean("ack");
    }

    public Long getScriptId() {
        return json.optLong("scriptId");
    }

    public Long getInitTime() {
        return json.optLong("initTime");
    }

    public Long getStartTime() {
        return json.optLong("startTime");
    }

    public Long getEndTime() {
        return json.optLong("endTime");
    }

    public Long getDuration() {
        return json.optLong("duration");
    }

    public ScriptDeployConfig.DeployType getDeployType() {
        return json.has("deployType") ? ScriptDeployConfig.DeployType.valueOf(json.getString("deployType")) : null;
    }

    public String getActionName() {
        return json.optString("actionName", null);
    }

    public String getDeployResult() {
        return json.optString("deployResult", null);
    }

    public String getErrorMsg() {
        return json.optString("errorMsg", null);
    }

    public int getStatus() {
        return json.optInt("status");
    }

    /** The id of the request the script was deployed for. */
    public String getMonitorId() {
        return json.optString("monitorId", null);
    }
}
