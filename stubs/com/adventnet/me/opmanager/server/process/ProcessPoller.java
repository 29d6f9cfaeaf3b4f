// Stand-in for the surrounding monitoring server (ProcessPoller): the process values a Unix agent sends (procRawData)
// are stored for the device's process monitors (ProcessMonitors), one ProcessMonitorData row a value. The agent's
// process entries are not in the first commit: each is taken to carry, as id, the id of the monitor it was sent in
// the configuration's process_info, beside its values.
package com.adventnet.me.opmanager.server.process;

import com.adventnet.management.transaction.ConnectionPool;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessPoller {

    private static final ProcessPoller INSTANCE = new ProcessPoller();

    public static ProcessPoller getInstance() {
        return INSTANCE;
    }

    public boolean storeProcessDC_AgentProtocol(Map processData) {
        if (!(processData.get("procRawData") instanceof JSONArray)) {
            return false;
        }
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO ProcessMonitorData (ID, TTIME, NAME, VAL)"
                + " SELECT p.ID, ?, ?, ? FROM ProcessMonitors p JOIN ManagedObject m ON m.MOID = p.MOID WHERE m.NAME = ? AND p.ID = ?")) {
            for (Object entry : (JSONArray) processData.get("procRawData")) {
                JSONObject process = (JSONObject) entry;
                for (String name : process.keySet()) {
                    if ("id".equals(name)) {
                        continue;
                    }
                    ps.setLong(1, ((Number) processData.get("dataCollectionTime")).longValue());
                    ps.setString(2, name);
                    ps.setString(3, String.valueOf(process.get(name)));
                    ps.setString(4, (String) processData.get("deviceName"));
                    ps.setLong(5, process.optLong("id"));
                    ps.executeUpdate();
                }
            }
            return true;
        } catch (SQLException | RuntimeException e) {
            return false;
        }
    }
}
