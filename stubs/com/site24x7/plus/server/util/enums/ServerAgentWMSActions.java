// Stand-in for the agent-communication framework (ServerAgentWMSActions): the actions the server sends a Linux
// agent. The framework's wire format is not in this project: an action is {"action", "agentKey", "requestId"}
// with its parameters.
package com.site24x7.plus.server.util.enums;

import com.site24x7.plus.server.util.dto.PluginDeployConfig;
import com.site24x7.plus.server.util.dto.ScriptDeployConfig;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public enum ServerAgentWMSActions {
    AGENT_RESTART, AGENT_UPGRADE, CL_DPS, DELETE_MONITORING, FETCH_FAILOVER_CONFIG, FETCH_SERVER_INVENTORY, POLL_INTERVAL,
    START_MONITORING, STOP_MONITORING, UNINSTALL_AGENT, UPDATE_CONFIG, UPDATE_METRIC_PROFILE, PLUGIN_DEPLOY, PLUGIN_UPDATE,
    PLUGIN_FILE_DELETE, SCRIPT_DEPLOY;

    public String getRequestType() {
        return name();
    }

    public JSONObject getActionJSON(String agentKey, Long requestId, Map<String, String> params) {
        JSONObject action = new JSONObject(params == null ? Map.of() : params);
        return action.put("action", name()).put("agentKey", agentKey).put("requestId", requestId);
    }

    public static JSONObject getScriptDeploymentAction(String agentKey, Long requestId, ScriptDeployConfig config) {
        return SCRIPT_DEPLOY.getActionJSON(agentKey, requestId, null).put("config", new JSONObject(config.getSettings()));
    }

    public static JSONObject getPluginDeploymentAction(String agentKey, long requestId, PluginDeployConfig config) {
        return PLUGIN_DEPLOY.getActionJSON(agentKey, requestId, null).put("config", new JSONObject(config.getSettings()));
    }

    public static JSONObject getPluginUpdateAction(String agentKey, Long requestId, String pluginName, int pollIntervalInMins, int scriptTimeout) {
        return PLUGIN_UPDATE.getActionJSON(agentKey, requestId, null).put("pluginName", pluginName)
                .put("pollIntervalInMins", pollIntervalInMins).put("scriptTimeout", scriptTimeout);
    }

    public static JSONObject getPluginFileDeleteAction(String agentKey, Long requestId, String[] fileNames) {
        return PLUGIN_FILE_DELETE.getActionJSON(agentKey, requestId, null).put("files", new JSONArray(fileNames));
    }
}
