// Stand-in for the agent-communication framework: the identification of a plugin's result data.
package com.site24x7.plus.client.util.dto;

public class PluginServletInput {

    private final String pluginName;

    public PluginServletInput(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getPluginName() {
        return pluginName;
    }
}
