// Stand-in for the agent-communication framework: the keys of the settings answered at registration.
package com.site24x7.plus.server.util.enums;

public enum ServerSettings {
    IT_AUTOMATION_MODULE("it_automation"), PLUGIN_MODULE("plugins"), DATA_COLLECTION("data_collection");

    private final String keyName;

    ServerSettings(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyName() {
        return keyName;
    }
}
