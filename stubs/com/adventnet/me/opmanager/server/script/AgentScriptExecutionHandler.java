// Stand-in for the surrounding monitoring server (AgentScriptExecutionHandler).
package com.adventnet.me.opmanager.server.script;

import java.util.Map;
import java.util.Vector;

public class AgentScriptExecutionHandler {

    private static final AgentScriptExecutionHandler INSTANCE = new AgentScriptExecutionHandler();

    public static AgentScriptExecutionHandler getInstance() {
        return INSTANCE;
    }

    public boolean parseAndStoreData(String deviceName, Map map, long collectionTime, Vector result) {
        return false;
    }
}
