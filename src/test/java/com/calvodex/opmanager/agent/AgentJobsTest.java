/*
 * Calls agent handlers directly against the database, without an HTTP server, and provides the
 * value helper that the other agent tests use for SQL. Each test creates its own agent or device
 * with a clock-based name, so rows from earlier runs do not interfere. One test checks status
 * changes and the contact time written when the availability handler shuts down. Another checks
 * that a tracked registration event is written when the event sync handler shuts down. A third
 * checks WMI data storage, including an empty result and an add-on monitor whose data is refused.
 */
package com.calvodex.opmanager.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.itom.webserver.TestServer;
import com.calvodex.opmanager.agent.tracker.AgentEventSyncHandler;
import com.calvodex.opmanager.agent.tracker.AgentRegistrationEventUtil;

/**
 * Agent state, event tracking and WMI data storage against the database.
 */
public class AgentJobsTest
{
    @BeforeAll
    public static void home() throws Exception
    {
        // The copied home is used only if no earlier class in the same JVM has set server.home, so
        // all classes keep one home.
        if (System.getProperty("server.home") == null)
        {
            System.setProperty("server.home", TestServer.copyHome().getAbsolutePath());
        }
    }

    /** The first column of the first row the statement gives, or null. */
    public static String value(String sql, Object... params) throws Exception
    {
        // Binds each parameter by position with setObject, so the caller's Java type decides the
        // SQL type; AGENTKEY, for example, is passed as a Long.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                ps.setObject(i + 1, params[i]);
            }
            // execute returns false when the statement gives an update count, so a plain INSERT or
            // UPDATE yields null. An INSERT ... RETURNING yields the generated key as a string.
            if (!ps.execute())
            {
                return null;
            }
            try (ResultSet rs = ps.getResultSet())
            {
                // Only the first column of the first row is read and any further rows are ignored.
                // For that reason, callers order by EVENTID DESC to get the latest event.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Inserts a managed Windows server under the given name into ManagedObject and
     * OpManagerObject, then returns the name for chaining.
     */
    static String addDevice(String name) throws Exception
    {
        value("INSERT INTO ManagedObject (NAME, DISPLAYNAME, STATE, STATUS, MANAGED) VALUES (?, ?, 1, 1, true)", name, name);
        value("INSERT INTO OpManagerObject (NAME, CATEGORY, TYPE) VALUES (?, 'Server', 'Windows')", name);
        return name;
    }

    @Test
    public void statusChangeIsRecordedWithItsEventAndContactTimeIsWritten() throws Exception
    {
        String agentKey = AgentRequestQueueTest.addAgent() + "";
        String device = addDevice("state-" + System.nanoTime());
        // Marking the agent down sets STATUS to 3 and raises an event on the device's
        // _AGENT_STATUS entity with alarm code AGENT_DOWN. The assertion reads the newest event.
        AgentStatusHandler.updateAgentStatus(agentKey, "AGENT_DOWN", device);
        assertEquals("3", value("SELECT STATUS FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(agentKey)));
        assertEquals("AGENT_DOWN", value("SELECT ALARMCODE FROM Event WHERE ENTITY = ? ORDER BY EVENTID DESC", device + "_AGENT_STATUS"));
        AgentStatusHandler.updateAgentStatus(agentKey, "AGENT_UP", device);
        assertEquals("5", value("SELECT STATUS FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(agentKey)));
        assertEquals("AGENT_UP", value("SELECT ALARMCODE FROM Event WHERE ENTITY = ? ORDER BY EVENTID DESC", device + "_AGENT_STATUS"));

        // The handler's map holds a contact time per agent key. Shutdown writes it to
        // LASTUPDATEDTIME, so this exact string must appear there.
        AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, "1700000000000");
        AgentAvailabilityHandler.getInstance().shutdown();
        assertEquals("1700000000000", value("SELECT LASTUPDATEDTIME FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(agentKey)));
    }

    @Test
    public void trackedEventsAreFlushedAtShutdown() throws Exception
    {
        String agentKey = AgentRequestQueueTest.addAgent() + "";
        Properties props = new Properties();
        props.setProperty("IpAddress", "127.0.0.9");
        // Tracking only records the event in memory; it reaches AgentEventTrack when the sync
        // handler's shutdown flushes it.
        AgentRegistrationEventUtil.track(agentKey, AgentRegistrationEventUtil.EVT_FAIL_INVALID_SESSION, props);
        AgentEventSyncHandler.getInstance().shutdown();
        assertEquals(AgentRegistrationEventUtil.EVT_FAIL_INVALID_SESSION, value("SELECT EVENTKEY FROM AgentEventTrack WHERE AGENTKEY = ?", Long.parseLong(agentKey)));
    }

    @Test
    public void wmiValuesAreStoredUnderTheirMonitorAndEmptyDataStoresAnError() throws Exception
    {
        String device = addDevice("wmi-" + System.nanoTime());
        // Adds the Memory Utilization expression only once; the NOT EXISTS guard stops a re-run
        // from adding a second row.
        value("INSERT INTO WMIPolledData (COLLECTDATANAME, EXPRESSION) SELECT 'Memory Utilization', '(TotalMemory-FreeMemory)*100/TotalMemory'"
                + " WHERE NOT EXISTS (SELECT 1 FROM WMIPolledData WHERE COLLECTDATANAME = 'Memory Utilization')");
        String pollId = value("INSERT INTO PolledData (NAME, AGENT, OID, POLICYNAME, PERIOD, NUMERICTYPE, ACTIVE, THRESHOLD, LASTTIMEVALUE, ISMULTIPLEPOLLEDDATA)"
                + " VALUES ('WMI-MemoryUtilization', ?, 'Memory Utilization', 'WMI-MemoryUtilization', 300, 3, true, false, 0, false) RETURNING POLLID", device);
        // A data key joins the polled data name, the device and the OID with tabs, and the
        // provider finds the monitor by this key.
        String key = "WMI-MemoryUtilization\t" + device + "\tMemory Utilization";

        Map<String, Object> data = new HashMap<>();
        List<Map<String, String>> rows = new ArrayList<>();
        HashMap<String, String> row = new HashMap<>();
        // The expression (TotalMemory-FreeMemory)*100/TotalMemory turns 200 and 50 into
        // (200-50)*100/200 = 75.0.
        row.put("TotalMemory", "200");
        row.put("FreeMemory", "50");
        rows.add(row);
        data.put(key, rows);
        Vector result = new Vector();
        // Stores at time 1000 and returns true. The value lands under instance
        // PhysicalMemUtilization of the new poll id.
        assertTrue(AgentWMIProvider.getInstance().storeDataForWMIImproved(device, data, 1000L, result));
        assertEquals("75.0", value("SELECT VAL FROM CollectedData WHERE POLLID = ? AND INSTANCE = 'PhysicalMemUtilization'", Long.parseLong(pollId)));

        // No rows for the monitor: its error is stored, not skipped (S3)
        data.put(key, new ArrayList<>());
        result.clear();
        // An empty row list makes the call return false and puts a message beginning with
        // ERRORCODE: first in result. An error row is still written at TTIME 2000.
        assertFalse(AgentWMIProvider.getInstance().storeDataForWMIImproved(device, data, 2000L, result));
        assertTrue(result.get(0).toString().startsWith("ERRORCODE:"));
        assertEquals("Problem in collecting/processing data from the device", value("SELECT ERRORMESSAGE FROM CollectedData WHERE POLLID = ? AND TTIME = 2000", Long.parseLong(pollId)));

        // a monitor of an add-on (MSSQL) that the licence leaves out: its data is refused and it stops polling
        String addOn = value("INSERT INTO PolledData (NAME, AGENT, OID, POLICYNAME, PERIOD, NUMERICTYPE, ACTIVE, THRESHOLD, LASTTIMEVALUE, ISMULTIPLEPOLLEDDATA)"
                + " VALUES ('MSSQL-BufferCacheHitRatio', ?, 'Memory Utilization', 'MSSQL-BufferCacheHitRatio', 300, 3, true, false, 0, false) RETURNING POLLID", device);
        // The add-on polled data shares the OID and the rows of the memory monitor, so only its
        // MSSQL- name sets it apart.
        Map<String, Object> addOnData = new HashMap<>();
        addOnData.put("MSSQL-BufferCacheHitRatio\t" + device + "\tMemory Utilization", rows);
        result.clear();
        assertFalse(AgentWMIProvider.getInstance().storeDataForWMIImproved(device, addOnData, 3000L, result));
        // No CollectedData row exists at all for the add-on's poll id, so value returns null.
        assertEquals(null, value("SELECT VAL FROM CollectedData WHERE POLLID = ?", Long.parseLong(addOn)));
        assertEquals("false", value("SELECT ACTIVE FROM PolledData WHERE POLLID = ?", Long.parseLong(addOn)));
    }
}
