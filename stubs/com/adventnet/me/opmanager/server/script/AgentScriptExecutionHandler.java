// Stand-in for the surrounding monitoring server (AgentScriptExecutionHandler): a test script's result handed back,
// a script monitor's run stored as the value (or error) of the device's script monitor.
package com.adventnet.me.opmanager.server.script;

import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.util.NmsUtil;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class AgentScriptExecutionHandler {

    private static final AgentScriptExecutionHandler INSTANCE = new AgentScriptExecutionHandler();

    public static AgentScriptExecutionHandler getInstance() {
        return INSTANCE;
    }

    /**
     * A test run's output (OUTPUTDATA, EXIT_CODE, ERRORMSG) is handed back in result to the request that waits for it.
     * A script monitor's run (SCRIPTMONITOR_DC) is stored for the device's SCRIPT monitor whose oid is SCRIPTID: its
     * output when it exited with 0, else its error (or output).
     */
    public boolean parseAndStoreData(String deviceName, Map map, long collectionTime, Vector result) {
        if (!"SCRIPT_TESTMONITOR".equals(map.get("MONITOR_NAME"))) {
            return storeScriptMonitorData(deviceName, map, collectionTime);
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

    private boolean storeScriptMonitorData(String deviceName, Map map, long collectionTime) {
        try {
            Properties match = new Properties();
            match.setProperty("parentObj", deviceName);
            match.setProperty("protocol", "SCRIPT");
            match.setProperty("oid", String.valueOf(map.get("SCRIPTID")));
            Vector monitors = ((PollAPI) NmsUtil.getAPI("PollAPI")).getObjects("PolledData", match);
            if (monitors.isEmpty()) {
                return false;
            }
            PolledData pd = (PolledData) monitors.get(0);
            String output = (String) map.get("OUTPUTDATA");
            String error = (String) map.get("ERRORMSG");
            CollectedInfo info = new CollectedInfo();
            info.setAgent(deviceName);
            info.setTime(collectionTime);
            if (Integer.valueOf(0).equals(map.get("EXIT_CODE"))) {
                info.setValue(pd, output == null ? null : output.trim(), null);
            } else {
                info.setErrorMessage(pd, error == null || error.isEmpty() ? output : error);
            }
            new StoreData(info);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
