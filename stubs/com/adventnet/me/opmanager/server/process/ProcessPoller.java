// Stand-in for the surrounding monitoring server (ProcessPoller): the process values an agent sends are stored for the
// device's process monitors (ProcessMonitors), one ProcessMonitorData row a value. The agent's process rows are not
// in the first commit. A Unix agent's entries (procRawData) are taken to carry, as id, the id of the monitor they
// were sent in the configuration's process_info, beside their values. A Windows agent's "Process.Info" holds the rows
// of its queryconf's Win32_Process query (ProcessId, Name, ExecutablePath, WorkingSetSize, Handle, CommandLine): a row
// is a monitor's when its Name is the monitor's process name and, where the monitor has them, its ExecutablePath is
// the monitor's path and its CommandLine holds the monitor's arguments; each of its columns is stored as a value.
package com.adventnet.me.opmanager.server.process;

import com.adventnet.management.transaction.ConnectionPool;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessPoller {

    private static final ProcessPoller INSTANCE = new ProcessPoller();

    public static ProcessPoller getInstance() {
        return INSTANCE;
    }

    public boolean storeProcessDC_AgentProtocol(Map processData) {
        String deviceName = (String) processData.get("deviceName");
        try {
            List<Object[]> values = new ArrayList<>();
            if (processData.get("procRawData") instanceof JSONArray) {
                for (Object entry : (JSONArray) processData.get("procRawData")) {
                    JSONObject process = (JSONObject) entry;
                    for (String name : process.keySet()) {
                        if (!"id".equals(name)) {
                            values.add(new Object[] {process.optLong("id"), name, process.get(name)});
                        }
                    }
                }
            } else if (processData.get("Process.Info") instanceof List) {
                addWindowsValues(deviceName, (List) processData.get("Process.Info"), values);
            } else {
                return false;
            }
            try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO ProcessMonitorData (ID, TTIME, NAME, VAL)"
                    + " SELECT p.ID, ?, ?, ? FROM ProcessMonitors p JOIN ManagedObject m ON m.MOID = p.MOID WHERE m.NAME = ? AND p.ID = ?")) {
                for (Object[] value : values) {
                    ps.setLong(1, collectionTime(processData));
                    ps.setString(2, (String) value[1]);
                    ps.setString(3, String.valueOf(value[2]));
                    ps.setString(4, deviceName);
                    ps.setLong(5, (Long) value[0]);
                    ps.executeUpdate();
                }
            }
            return true;
        } catch (SQLException | RuntimeException e) {
            return false;
        }
    }

    /** Each column of the Win32_Process rows of each process monitor of the device, as {monitor id, column, value}. */
    private void addWindowsValues(String deviceName, List rows, List<Object[]> values) throws SQLException {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT p.ID, p.PROCESSNAME, p.PATH, p.CMDLINEARGS"
                + " FROM ProcessMonitors p JOIN ManagedObject m ON m.MOID = p.MOID WHERE m.NAME = ? ORDER BY p.ID")) {
            ps.setString(1, deviceName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    for (Object entry : rows) {
                        Map row = (Map) entry;
                        String path = rs.getString(3);
                        String args = rs.getString(4);
                        if (rs.getString(2).equalsIgnoreCase(String.valueOf(row.get("Name")))
                                && (path == null || path.isEmpty() || path.equalsIgnoreCase(String.valueOf(row.get("ExecutablePath"))))
                                && (args == null || args.isEmpty() || String.valueOf(row.get("CommandLine")).contains(args))) {
                            for (Object column : row.keySet()) {
                                values.add(new Object[] {rs.getLong(1), column, row.get(column)});
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The time of an agent's data: a Unix agent's dataCollectionTime, else a Windows agent's DATACOLLECTTIME (seconds
     * below 10^12, else milliseconds), else now.
     */
    public static long collectionTime(Map data) {
        if (data.get("dataCollectionTime") instanceof Number) {
            return ((Number) data.get("dataCollectionTime")).longValue();
        }
        if (data.get("DATACOLLECTTIME") == null) {
            return System.currentTimeMillis();
        }
        long time = Long.parseLong(String.valueOf(data.get("DATACOLLECTTIME")));
        return time < 1000000000000L ? time * 1000L : time;
    }
}
