// Stand-in for the surrounding monitoring server (EventLogDBUtil): a device's event-log rules (EventLogRules: a log
// file, an event id and the severity of the alarm it raises). A device with rules is scheduled each time its agent's
// monitors are sent.
package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.management.transaction.ConnectionPool;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventLogDBUtil {

    private static final Logger LOGGER = Logger.getLogger(EventLogDBUtil.class.getName());
    private static final EventLogDBUtil INSTANCE = new EventLogDBUtil();

    public static EventLogDBUtil getInstance() {
        return INSTANCE;
    }

    /** The device's rules, each as its log file, event id (text) and severity, with the device's display name; empty when they cannot be read. */
    List<String[]> getRules(String devName) {
        List<String[]> rules = new ArrayList<>();
        String sql = "SELECT r.LOGFILE, r.EVENTID, r.SEVERITY, m.DISPLAYNAME FROM EventLogRules r JOIN ManagedObject m ON m.MOID = r.MOID WHERE m.NAME = ? ORDER BY r.RULEID";
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql)) {
            ps.setString(1, devName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rules.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)});
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot read the event log rules of " + devName, e);
        }
        return rules;
    }

    public boolean canBeScheduled(String devName) {
        return !getRules(devName).isEmpty();
    }

    /** The device's monitored log files, each with the event ids of its rules. */
    public Map<String, Set<String>> getMonitoredLogFilesAndEventIDForDevice(String devName) {
        Map<String, Set<String>> logFiles = new LinkedHashMap<>();
        for (String[] rule : getRules(devName)) {
            logFiles.computeIfAbsent(rule[0], logFile -> new LinkedHashSet<>()).add(rule[1]);
        }
        return logFiles;
    }

    public void updateLastPolledTime(String devName, long arg1) {}
}
