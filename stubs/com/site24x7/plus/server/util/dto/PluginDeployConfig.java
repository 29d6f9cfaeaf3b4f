// Stand-in for the agent-communication framework (PluginDeployConfig): the plug-in bundle an agent downloads;
// the framework's wire names are not in this project, so the JSON keys are the setting names.
package com.site24x7.plus.server.util.dto;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginDeployConfig {

    final Map<String, Object> settings = new LinkedHashMap<>();

    public PluginDeployConfig(long agentKey, String checksum) {
        settings.put("agentKey", agentKey);
        settings.put("checksum", checksum);
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public void setDfsBlockId(String blockId) {
        settings.put("dfsBlockId", blockId);
    }

    public void setDfsFilePath(String path) {
        settings.put("dfsFilePath", path);
    }
}
