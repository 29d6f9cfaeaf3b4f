// Stand-in for the agent-communication framework: the agent's configuration (plugins, intervals, processes).
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.ConfigurationData;

import javax.servlet.http.HttpServletRequest;

public abstract class ConfigurationServletHandler extends AgentRequestHandler {

    public abstract ConfigurationData getConfigurationInfo();

    @Override
    void process(HttpServletRequest req) throws Exception {
        result = getConfigurationInfo().toJSON();
    }
}
