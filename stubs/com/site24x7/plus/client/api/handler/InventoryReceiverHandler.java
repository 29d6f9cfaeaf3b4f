// Stand-in for the agent-communication framework: the server inventory the agent sends (JSON body).
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.InventoryInput;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public abstract class InventoryReceiverHandler extends AgentRequestHandler {

    protected InventoryInput inventoryInput;

    public abstract void logJSONDataForDebugging(JSONObject data);

    public abstract void processInventoryData();

    @Override
    void process(HttpServletRequest req) throws Exception {
        JSONObject data = new JSONObject(readBody(req));
        logJSONDataForDebugging(data);
        inventoryInput = new InventoryInput(data);
        processInventoryData();
    }
}
