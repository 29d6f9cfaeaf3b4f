/*
 * Runs the agent data-collection watchdog once per step against the test database and reads the
 * newest Event for each device's "_agent_datacollection" entity. device builds an agent-monitored
 * device with a CPU poll of a chosen age and, when asked, an agent of a chosen status, and it
 * records each name in devices. After each test, removeDevices deletes those rows and reloads the
 * global agent settings. Two tests start a background thread from answer that plays the agent by
 * fetching its queued requests, and they interrupt that thread in a finally block.
 * AgentJobsTest.home prepares the environment once before all tests.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentJobsTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.webserver.TestServer;
import com.calvodex.opmanager.agent.tracker.AgentEventSyncHandler;
import com.calvodex.opmanager.agent.utils.AgentGlobalSettingsUtil;
import com.calvodex.opmanager.agent.watchdog.AgentDCWatchdog;

/**
 * The data-collection watchdog run: stale agent data raises AGENT_DC_DOWN, fresh data clears it, a device with no
 * agent gets the not-installed alert; then the cut-off of fresh data and the queue thresholds.
 */
public class AgentDCWatchdogTest
{
    /** The alert of a stale device whose agent is down: its full text with the agent status filled in. */
    private static final String STALE_AGENT_DOWN = "AGENT_DC_DOWN:No data is collected, the agent status is AGENT_DOWN and it has not been in contact for over 6 minutes";

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time and
     * removeDevices cleans only the current test's devices.
     */
    private final List<String> devices = new ArrayList<>();

    @BeforeAll
    public static void home() throws Exception
    {
        AgentJobsTest.home();
    }

    @AfterEach
    public void removeDevices() throws Exception
    {
        for (String device : devices)
        {
            // AgentObject rows are found through the mapping joined to ManagedObject, so this
            // delete has to run before ManagedObject is deleted, or the subquery would match
            // nothing.
            value("DELETE FROM AgentObject WHERE AGENTKEY IN (SELECT AGENTID FROM AgentVsMOMappings amo JOIN ManagedObject m ON m.MOID = amo.MOID WHERE m.NAME = ?)", device);
            value("DELETE FROM OpManagerObject WHERE NAME = ?", device);
            value("DELETE FROM PolledData WHERE AGENT = ?", device);
            value("DELETE FROM ManagedObject WHERE NAME = ?", device);
        }
        // The queue-threshold test changes global settings through setValue, so the settings are
        // reloaded after every test.
        AgentGlobalSettingsUtil.getInstance().reloadSettings();
    }

    /** A device monitored by agent, with its CPU monitor polled secondsAgo; its agent has the status (none when 0). */
    String device(int agentStatus, long secondsAgo) throws Exception
    {
        // The nanoTime suffix keeps device names distinct across tests and runs that share the
        // database.
        String name = "wd-" + System.nanoTime();
        devices.add(name);
        String moid = value("INSERT INTO ManagedObject (NAME, DISPLAYNAME, STATE, STATUS, MANAGED) VALUES (?, ?, 1, 1, true) RETURNING MOID", name, name);
        value("INSERT INTO OpManagerObject (NAME, CATEGORY, TYPE, AGENTTYPE) VALUES (?, 'Server', 'Windows', 'MON-AGENT')", name);
        // LASTTIMEVALUE is in epoch milliseconds. For example, secondsAgo 7200 stores a poll two
        // hours old, far beyond the 300 s period of this poll.
        value("INSERT INTO PolledData (NAME, AGENT, OID, POLICYNAME, PERIOD, ACTIVE, LASTTIMEVALUE) VALUES ('WMI-CPUUtilization', ?, 'CPU', 'WMI-CPUUtilization', 300, true, ?)",
                name, System.currentTimeMillis() - secondsAgo * 1000);
        // With agentStatus 0 neither an AgentObject nor a mapping is inserted, which gives the
        // unmapped device that gets the not-installed alert.
        if (agentStatus > 0)
        {
            String key = value("INSERT INTO AgentObject (HOSTNAME, OS, STATUS, TYPE) VALUES (?, 'Windows 10', ?, 3) RETURNING AGENTKEY", name, agentStatus);
            // The device's MOID also serves as its DEFAULTMAPPINGID.
            value("INSERT INTO AgentVsMOMappings (AGENTID, MOID, DEFAULTMAPPINGID) VALUES (?, ?, ?)", Long.parseLong(key), Long.parseLong(moid), Long.parseLong(moid));
        }
        return name;
    }

    static String agentKey(String device) throws Exception
    {
        return value("SELECT amo.AGENTID FROM AgentVsMOMappings amo JOIN ManagedObject m ON m.MOID = amo.MOID WHERE m.NAME = ?", device);
    }

    /** The alarm code of the entity's latest event, waited for up to five seconds. */
    static String alarm(String entity, String expected) throws Exception
    {
        // The query yields "CODE:text" from the entity's event with the highest EVENTID.
        String sql = "SELECT ALARMCODE || ':' || TEXT FROM Event WHERE ENTITY = ? ORDER BY EVENTID DESC LIMIT 1";
        // Polls up to 50 times at 100 ms, about five seconds. String.valueOf turns a missing row's
        // null into "null", so startsWith cannot throw.
        for (int i = 0; i < 50 && !String.valueOf(value(sql, entity)).startsWith(expected); i++)
        {
            Thread.sleep(100);
        }
        // Reads again whether or not the prefix matched, so a timeout shows up as a mismatch in
        // the caller's assertEquals.
        return value(sql, entity);
    }

    /** Plays the agent: fetches its queued requests (a Unix agent's as on its heartbeat), which answers the dummy request, until stopped. */
    static Thread answer(String agentKey, boolean unix)
    {
        Thread agent = new Thread(() -> {
            try
            {
                while (!Thread.currentThread().isInterrupted())
                {
                    // A Unix agent's requests are fetched through the heartbeat call; every other
                    // agent's go through the MONITORING fetch.
                    if (unix)
                    {
                        AgentRequestHandler.getInstance().fetchRequestListForITOMAgent(agentKey);
                    }
                    else
                    {
                        AgentRequestHandler.getInstance().fetchRequestListForAgent(agentKey, "MONITORING");
                    }
                    // An interrupt during this sleep throws InterruptedException, which the catch
                    // turns into the end of the thread; the loop condition covers an interrupt
                    // that arrives between fetches.
                    Thread.sleep(200);
                }
            }
            catch (Exception e)
            {
                // stopped
            }
        });
        agent.start();
        return agent;
    }

    @Test
    public void staleDataRaisesTheAlertFreshDataClearsItAndAnUnmappedDeviceIsNotInstalled() throws Exception
    {
        // Status 3 with data two hours old is the stale case. The unmapped device has a current
        // poll but no agent.
        String stale = device(3, 7200);
        String unmapped = device(0, 0);
        AgentDCWatchdog.getInstance().executeTasks();
        assertEquals(STALE_AGENT_DOWN, alarm(stale + "_agent_datacollection", "AGENT_DC_DOWN"));
        assertEquals("AGENT_DC_DOWN:" + NmsUtil.GetString("opm.agent.dcm.alert.notinstalled"), alarm(unmapped + "_agent_datacollection", "AGENT_DC_DOWN"));

        // The poll becomes current and the agent status becomes 5 before the second run. alarm
        // waits for AGENT_DC_UP because the earlier AGENT_DC_DOWN stays the newest event until the
        // watchdog writes again.
        value("UPDATE PolledData SET LASTTIMEVALUE = ? WHERE AGENT = ?", System.currentTimeMillis(), stale);
        value("UPDATE AgentObject SET STATUS = 5 WHERE AGENTKEY = ?", Long.parseLong(agentKey(stale)));
        AgentDCWatchdog.getInstance().executeTasks();
        assertEquals("AGENT_DC_UP:" + NmsUtil.GetString("opm.agent.dcm.alert.datacollected"), alarm(stale + "_agent_datacollection", "AGENT_DC_UP"));
    }

    @Test
    public void dataIsFreshWithinOnePeriodAndElevenMinutes() throws Exception
    {
        // 300 s period + 660 s: polled 900 s ago is fresh, 1000 s ago stale
        String fresh = device(5, 900);
        String stale = device(3, 1000);
        // Gives the fresh device an earlier AGENT_DC_DOWN, so the AGENT_DC_UP expected from this
        // run shows that the alert is cleared.
        value("INSERT INTO Event (ENTITY, ALARMCODE, SEVERITY, TEXT) VALUES (?, 'AGENT_DC_DOWN', 1, 'down')", fresh + "_agent_datacollection");
        AgentDCWatchdog.getInstance().executeTasks();
        assertEquals("AGENT_DC_UP:" + NmsUtil.GetString("opm.agent.dcm.alert.datacollected"), alarm(fresh + "_agent_datacollection", "AGENT_DC_UP"));
        assertEquals(STALE_AGENT_DOWN, alarm(stale + "_agent_datacollection", "AGENT_DC_DOWN"));
    }

    @Test
    public void aUnixAgentThatFetchesItsRequestsIsAliveASilentOneStopsCommunicating() throws Exception
    {
        // Both devices have status 5 and data two hours old. Only the live one has a thread
        // answering its requests.
        String live = device(5, 7200);
        String silent = device(5, 7200);
        Thread agent = answer(agentKey(live), true);
        try
        {
            AgentDCWatchdog.getInstance().executeTasks();
        }
        finally
        {
            // Interrupting in finally stops the agent thread even when executeTasks throws.
            agent.interrupt();
        }
        // The answering agent gets the no-files-received text and keeps status 5. The silent one
        // is expected at status 4, with AGENT_NOT_COMMUNICATED in its text.
        assertEquals("AGENT_DC_DOWN:" + NmsUtil.GetString("opm.agent.dcm.alert.nofilesreceived"), alarm(live + "_agent_datacollection", "AGENT_DC_DOWN"));
        assertEquals("5", value("SELECT STATUS FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(agentKey(live))));
        assertEquals(STALE_AGENT_DOWN.replace("AGENT_DOWN and", "AGENT_NOT_COMMUNICATED and"), alarm(silent + "_agent_datacollection", "AGENT_DC_DOWN"));
        assertEquals("4", value("SELECT STATUS FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(agentKey(silent))));
    }

    @Test
    public void queueOverItsThresholdRaisesTheGlobalAlertOrTheDevicesAsConfigured() throws Exception
    {
        String device = device(5, 7200);
        String agentKey = agentKey(device);
        // Puts one zip in this agent's queue count, which the thresholds below are compared with.
        AgentDataProcessor.incrementAgentZipFilesInQueue(agentKey);
        AgentGlobalSettingsUtil settings = AgentGlobalSettingsUtil.getInstance();
        Thread agent = answer(agentKey, false);
        try
        {
            // A threshold of 2 with one queued zip is expected to give the device alert, not the
            // queue alert.
            settings.setValue("Agent_WatchDog_DC_Device_ZipQueueThreshold", "2", false);
            AgentDCWatchdog.getInstance().executeTasks();
            // one zip under a threshold of two: no files received, the device alert
            assertEquals("AGENT_DC_DOWN:" + NmsUtil.GetString("opm.agent.dcm.alert.nofilesreceived"), alarm(device + "_agent_datacollection", "AGENT_DC_DOWN"));

            // At a threshold of 1 the single zip raises the queue alert on the Global entity. Only
            // the code before the first ':' is compared.
            settings.setValue("Agent_WatchDog_DC_Device_ZipQueueThreshold", "1", false);
            AgentDCWatchdog.getInstance().executeTasks();
            assertEquals("AGENT_DC_QUEUE_THRESHOLD_DOWN", alarm("Global_agent_datacollection", "AGENT_DC_QUEUE_THRESHOLD_DOWN").split(":")[0]);
            // tracked as an event of a Windows agent
            AgentEventSyncHandler.getInstance().shutdown();
            assertEquals("1", value("SELECT AGENTTYPE FROM AgentEventTrack WHERE AGENTKEY = ? AND EVENTKEY = 'AGENT_DATACOLLECTION_fail_zipqueue_threshold'", Long.parseLong(agentKey)));

            // With the global alarm setting off, the same over-threshold queue is expected to
            // alert the device itself, with the processing-delay text.
            settings.setValue("Agent_WatchDog_DC_FP_GlobalAlarm", "false", false);
            AgentDCWatchdog.getInstance().executeTasks();
            String delayed = "AGENT_DC_DOWN:" + NmsUtil.GetString("opm.agent.dcm.alert.dataprocessed.delay");
            // alarm waits for the full delayed text because the device's newest event already
            // carries the AGENT_DC_DOWN code.
            assertEquals(delayed, alarm(device + "_agent_datacollection", delayed));
        }
        finally
        {
            agent.interrupt();
            // Clears the counters for this agent key, including the zip count added at the start,
            // so they do not carry into later tests.
            AgentDataProcessor.removeAgentCounters(agentKey);
        }
    }
}
