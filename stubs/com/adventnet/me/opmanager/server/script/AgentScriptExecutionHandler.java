// Stand-in for the surrounding monitoring server (AgentScriptExecutionHandler): a test script's result handed back.
package com.adventnet.me.opmanager.server.script;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AgentScriptExecutionHandler {

    private static final AgentScriptExecutionHandler INSTANCE = new AgentScriptExecutionHandler();

    public static AgentScriptExecutionHandler getInstance() {
        return INSTANCE;
    }

    /**
     * A test run's output (OUTPUTDATA, EXIT_CODE, ERRORMSG) is handed back in result to the request that waits for it;
     * script monitors' data is not stored here.
     */
    public boolean parseAndStoreData(String deviceName, Map map, long collectionTime, Vector result) {
        if (!"SCRIPT_TESTMONITOR".equals(map.get("MONITOR_NAME"))) {
            return false;
        }
        Map output = new HashMap();
        for (String key : new String[] {"SCRIPTID", "OUTPUTDATA", "EXIT_CODE", "ERRORMSG"}) {
            if (map.get(key) != null) {
                output.put(key, map.get(key));
            }
        }
        output.put("DATACOLLECTTIME", collectionTime);
        result.add(output);
        return true;
    }
}
