// Stand-in for the agent-communication framework: a plugin's result data (plugin name in pluginName, data as the body).
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.PluginConfig;
import com.site24x7.plus.client.util.dto.PluginServletInput;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.enums.S247ErrorCodes;

import javax.servlet.http.HttpServletRequest;

public abstract class PluginServletHandler extends AgentRequestHandler {

    protected PluginServletInput psInput;

    protected PluginConfig pluginConfig;

    public abstract Boolean checkMandatoryParams(PluginServletInput psInput) throws Exception;

    public abstract Boolean isValidPluginVersion(PluginServletInput psInput) throws Exception;

    public abstract void validateInputData(String pluginData) throws Exception;

    public abstract void checkAndUpdateAvailabilityInData(String pluginData) throws Exception;

    public abstract void checkAddorUpdateMonitor(String pluginData, PluginConfig pluginConfig) throws Exception;

    @Override
    void process(HttpServletRequest req) throws Exception {
        psInput = new PluginServletInput(req.getParameter("pluginName"));
        String pluginData = readBody(req);
        checkMandatoryParams(psInput);
        if (Boolean.FALSE.equals(isValidPluginVersion(psInput))) {
            throw new S247Exception(S247ErrorCodes.INVALID_PARAM, "Invalid plugin version");
        }
        validateInputData(pluginData);
        checkAndUpdateAvailabilityInData(pluginData);
        checkAddorUpdateMonitor(pluginData, pluginConfig);
    }
}
