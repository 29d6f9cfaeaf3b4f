// Stand-in for the surrounding monitoring server (ProcessMonitorDBUtil); the process monitors of a device from
// the ProcessMonitors table.
package com.adventnet.me.opmanager.server.process;

import com.adventnet.management.transaction.ConnectionPool;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads a device's process monitors from ProcessMonitors by MOID, ignoring withStatus; the count
 * and the configured check build on that list, a null id or failed read counting zero.
 */
public class ProcessMonitorDBUtil {

    private static final ProcessMonitorDBUtil INSTANCE = new ProcessMonitorDBUtil();

    public static ProcessMonitorDBUtil getInstance() {
        return INSTANCE;
    }

    public long getDeviceProcessCount(Long moId) {
        try {
            return moId == null ? 0 : getProcesses(moId, false).size();
        } catch (SQLException e) {
            return 0;
        }
    }

    public void processInfoLinAgentConversion(Long mappedDevMoid) {}

    public boolean isProcessConfigured(long moId) throws SQLException {
        return !getProcesses(moId, false).isEmpty();
    }

    /** One Properties a process monitor of the device: id, proName, cmdLineArgs, path. */
    public List getProcesses(long moId, boolean withStatus) throws SQLException {
        List processes = new ArrayList();
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT ID, PROCESSNAME, CMDLINEARGS, PATH FROM ProcessMonitors WHERE MOID = ? ORDER BY ID")) {
            ps.setLong(1, moId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Properties process = new Properties();
                    process.setProperty("id", rs.getString(1));
                    process.setProperty("proName", rs.getString(2));
                    process.setProperty("cmdLineArgs", rs.getString(3) == null ? "" : rs.getString(3));
                    process.setProperty("path", rs.getString(4) == null ? "" : rs.getString(4));
                    processes.add(process);
                }
            }
        }
        return processes;
    }
}
