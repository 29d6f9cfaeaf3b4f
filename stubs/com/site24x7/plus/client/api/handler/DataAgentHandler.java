// Stand-in for the agent-communication framework: the agent's plugin inventory (JSON array body).
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.PluginInventoryConfig;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public abstract class DataAgentHandler extends AgentRequestHandler {

    protected abstract void updatePluginInventory(List<PluginInventoryConfig> pluginInventoryInput) throws Exception;

    @Override
    void process(HttpServletRequest req) throws Exception {
        JSONArray arr = new JSONArray(readBody(req));
        List<PluginInventoryConfig> inventory = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            inventory.add(new PluginInventoryConfig(arr.getJSONObject(i)));
        }
        updatePluginInventory(inventory);
    }
}
