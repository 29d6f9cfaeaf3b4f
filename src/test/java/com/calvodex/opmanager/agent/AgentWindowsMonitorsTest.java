/*
 * Tests a Windows agent's service, process and CPU monitors end to end against one shared test
 * server. Each test first inserts its own agent, device and polled rows with addAgent, so keys
 * never collide between tests. The service and CPU tests then make the server write the agent's
 * queryconf and check what it asks for. Every test uploads a data zip through upload, then waits
 * for the stored rows or log lines with awaitValue or TestServer.await.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentJobsTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.server.hostresource.Monitor;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.agent.ITOMAgentRequestTest;
import com.calvodex.itom.webserver.TestServer;
import com.calvodex.opmanager.agent.utils.AgentUtil;

/**
 * A Windows agent's service, process and top-process monitors through the running server: the
 * queryconf from its poll, its data zips through FileCollector.
 */
public class AgentWindowsMonitorsTest
{
    /**
     * One server shared by every test; it is started once before them and stopped once after them.
     */
    private static TestServer server;

    @BeforeAll
    public static void start() throws Exception
    {
        server = TestServer.forAgents();
    }

    @AfterAll
    public static void stop()
    {
        server.stop();
    }

    /** A Windows agent of the server's version monitoring a device of its own with a status poll; its key. */
    static String addAgent() throws Exception
    {
        // The agent's session id 'sid' and password 'pw' are the same values upload sends as
        // AGENTCOMKEY and uses as the zip password.
        String key = value("INSERT INTO AgentObject (HOSTNAME, OS, STATUS, AGENTSESSIONID, AGENTPASSWORD, AGENT_VERSION) VALUES ('win-test', 'Windows Server 2019', 5, 'sid', 'pw', '12.8.537') RETURNING AGENTKEY");
        // Every other table links to the agent's device by this name, so it is rebuilt from the
        // key wherever a test needs it.
        String device = "win-" + key;
        String moid = value("INSERT INTO ManagedObject (NAME, DISPLAYNAME, STATE, STATUS, MANAGED) VALUES (?, ?, 1, 1, true) RETURNING MOID", device, device);
        value("INSERT INTO OpManagerObject (NAME, CATEGORY, TYPE, AGENTTYPE) VALUES (?, 'Server', 'Windows', 'MON-AGENT')", device);
        value("INSERT INTO AgentVsMOMappings (AGENTID, MOID) VALUES (?, ?)", Long.parseLong(key), Long.parseLong(moid));
        value("INSERT INTO PolledData (NAME, AGENT, PARENTOBJ, OID, PROTOCOL, PERIOD, ACTIVE) VALUES ('stat', ?, ?, '2.2.1.16', 'SPOLL', 300, 'true')", device, device);
        return key;
    }

    /** The document uploaded as the agent's data zip. */
    static void upload(String agentKey, String json) throws Exception
    {
        // The nanoTime suffix gives each upload its own file name, even when one agent uploads
        // several times.
        String name = "DC_" + agentKey + "_" + System.nanoTime();
        upload(server.port, "/servlet/FileCollector?AGENTKEY=" + agentKey + "&FILENAME=" + name + ".zip", name, json);
    }

    /** The document, as name.txt in an encrypted zip named by the path's last parameter, posted to the path. */
    static void upload(int port, String path, String name, String document) throws Exception
    {
        // The document is written as UTF-16LE, the same encoding the tests use to read the
        // queryconf.
        File txt = new File(Files.createTempDirectory("agentdc").toFile(), name + ".txt");
        Files.write(txt.toPath(), document.getBytes(StandardCharsets.UTF_16LE));
        // The zip is named after whatever follows the path's last '=', here the FILENAME value
        // such as DC_<key>_<nanos>.zip, and is encrypted with the agent's password.
        File zip = ITOMAgentRequestTest.zip(txt, path.substring(path.lastIndexOf('=') + 1), "pw");
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("AGENTCOMKEY", "sid");
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(Files.readAllBytes(zip.toPath()));
        }
        // A status other than 200 fails the test at once, before anything waits for rows that
        // would never come.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /** The first column of the first row, once there is one (waits a bounded time), else null. */
    static String awaitValue(String sql, Object... params) throws Exception
    {
        // A one-element array lets the lambda hand its last read back to this method.
        String[] found = new String[1];
        TestServer.await(() -> {
            try
            {
                // A query that throws counts as not yet, so the wait continues instead of failing
                // on a row that is only half written.
                return (found[0] = value(sql, params)) != null;
            }
            catch (Exception e)
            {
                return false;
            }
        });
        return found[0];
    }

    @Test
    public void serviceMonitorsGoToTheQueryconfAndAnUploadStoresWhetherEachRuns() throws Exception
    {
        String agentKey = addAgent();
        String device = "win-" + agentKey;
        // Each NTSERVICE row's OID holds the Windows service name, and the generated query matches
        // on that name.
        String insert = "INSERT INTO PolledData (NAME, AGENT, PARENTOBJ, OID, PROTOCOL, PERIOD, ACTIVE) VALUES (?, ?, ?, ?, 'NTSERVICE', 300, 'true') RETURNING POLLID";
        String spooler = value(insert, "Service-Spooler", device, device, "Spooler");
        String web = value(insert, "Service-W3SVC", device, device, "W3SVC");
        // The download request comes before the MONITORING poll, and the queryconf file is read
        // only after that poll has been posted.
        assertTrue(AgentUtil.sendDownLoadRequestForAgentKey(agentKey));
        AgentRequestQueueTest.post(server.port, "agentKey=" + agentKey + "&operation=MONITORING", "{}");
        String queryconf = Files.readString(new File(PureUtils.rootDir, "agent/conf/" + agentKey + "/queryconf.txt").toPath(), StandardCharsets.UTF_16LE);
        assertTrue(queryconf.contains("windows_services") && queryconf.contains("Name='Spooler'") && queryconf.contains("Name='W3SVC'"), queryconf);

        // Only Spooler appears in the upload, so Spooler counts as running and W3SVC, which is
        // absent, as stopped.
        upload(agentKey, "{\"AGENTKEY\":\"" + agentKey + "\",\"DATACOLLECTTIME\":\"1700000000\",\"windows_services\":[{\"Name\":\"Spooler\",\"DisplayName\":\"Print Spooler\"}]}");
        // DATACOLLECTTIME is in seconds and TTIME in milliseconds: 1700000000 becomes
        // 1700000000000.
        String sql = "SELECT VAL FROM CollectedData WHERE POLLID = ? AND TTIME = 1700000000000";
        assertEquals("1", awaitValue(sql, Long.parseLong(spooler)));
        // This is read without waiting, once Spooler's row from the same upload has appeared.
        assertEquals("0", value(sql, Long.parseLong(web)));
    }

    @Test
    public void processInfoUploadStoresTheValuesOfTheDevicesProcessMonitor() throws Exception
    {
        String agentKey = addAgent();
        // The monitor is keyed by the device's MOID and a process name, and its data rows are
        // stored under the returned ID.
        String process = value("INSERT INTO ProcessMonitors (MOID, PROCESSNAME) SELECT MOID, 'sqlservr.exe' FROM ManagedObject WHERE NAME = ? RETURNING ID", "win-" + agentKey);
        // Only the second entry matches sqlservr.exe. The Java literal C:\\\\MSSQL is C:\\MSSQL in
        // JSON and C:\MSSQL as a value.
        upload(agentKey, "{\"AGENTKEY\":\"" + agentKey + "\",\"Process.Info\":[{\"ProcessId\":\"4\",\"Name\":\"System\",\"WorkingSetSize\":\"8192\"},"
                + "{\"ProcessId\":\"812\",\"Name\":\"sqlservr.exe\",\"ExecutablePath\":\"C:\\\\MSSQL\\\\sqlservr.exe\",\"WorkingSetSize\":\"1048576\"}]}");
        // the matching row's columns, once all are stored
        assertEquals("ExecutablePath=C:\\MSSQL\\sqlservr.exe,Name=sqlservr.exe,ProcessId=812,WorkingSetSize=1048576",
                awaitValue("SELECT string_agg(NAME || '=' || VAL, ',' ORDER BY NAME) FROM ProcessMonitorData WHERE ID = ? HAVING COUNT(*) >= 4", Long.parseLong(process)));
    }

    @Test
    public void cpuMonitorWithItsThresholdOnLogsItsTopProcesses() throws Exception
    {
        String agentKey = addAgent();
        String device = "win-" + agentKey;
        String classId = value("INSERT INTO WMIClass (NAMESPACE, CLASSNAME) VALUES ('ROOT\\CIMV2', 'Win32_Processor') RETURNING CLASSID");
        // The insert is skipped when a 'CPU Utilization' definition already exists, because the
        // database is shared across tests and runs.
        value("INSERT INTO WMIPolledData (COLLECTDATANAME, CLASSID, EXPRESSION) SELECT 'CPU Utilization', ?, 'LoadPercentage' WHERE NOT EXISTS"
                + " (SELECT 1 FROM WMIPolledData JOIN WMIClass ON WMIPolledData.CLASSID = WMIClass.CLASSID WHERE COLLECTDATANAME = 'CPU Utilization')", Long.parseLong(classId));
        // THRESHOLD true on this CPU row is what the queryconf check below expects to show up as
        // topProcessNeeded.
        value("INSERT INTO PolledData (NAME, AGENT, PARENTOBJ, OID, POLICYNAME, PERIOD, NUMERICTYPE, ACTIVE, THRESHOLD, LASTTIMEVALUE, ISMULTIPLEPOLLEDDATA, PROTOCOL)"
                + " VALUES ('WMI-CPUUtilization', ?, ?, 'CPU Utilization', 'WMI-CPUUtilization', 300, 3, 'true', true, 0, false, 'WMI')", device, device);
        assertTrue(AgentUtil.sendDownLoadRequestForAgentKey(agentKey));
        AgentRequestQueueTest.post(server.port, "agentKey=" + agentKey + "&operation=MONITORING", "{}");
        String queryconf = Files.readString(new File(PureUtils.rootDir, "agent/conf/" + agentKey + "/queryconf.txt").toPath(), StandardCharsets.UTF_16LE);
        assertTrue(queryconf.contains("\"topProcessNeeded\":true"), queryconf);
        // The handler may publish on server threads while the test thread reads, so the list is
        // copy-on-write.
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler handler = new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                logged.add(record.getMessage());
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        };
        // Attached before the upload so that the line logged while the upload is handled is
        // caught.
        Logger.getLogger(Monitor.class.getName()).addHandler(handler);
        // two samples one second apart on two processors: 120%, 50%, 10% and 2% of one processor
        String first = "[{\"IDProcess\":\"0\",\"Name\":\"Idle\",\"PercentProcessorTime\":\"0\",\"Timestamp_Sys100NS\":\"0\"},"
                + "{\"IDProcess\":\"812\",\"Name\":\"sqlservr\",\"PercentProcessorTime\":\"0\",\"Timestamp_Sys100NS\":\"0\"},"
                + "{\"IDProcess\":\"900\",\"Name\":\"chrome\",\"PercentProcessorTime\":\"0\",\"Timestamp_Sys100NS\":\"0\"},"
                + "{\"IDProcess\":\"901\",\"Name\":\"chrome\",\"PercentProcessorTime\":\"0\",\"Timestamp_Sys100NS\":\"0\"},"
                + "{\"IDProcess\":\"77\",\"Name\":\"explorer\",\"PercentProcessorTime\":\"0\",\"Timestamp_Sys100NS\":\"0\"},"
                + "{\"IDProcess\":\"78\",\"Name\":\"svchost\",\"PercentProcessorTime\":\"0\",\"Timestamp_Sys100NS\":\"0\"}]";
        // The expected figures match the counter delta divided by the timestamp delta, halved for
        // two logical processors. For sqlservr, 12000000 / 10000000 is 120%, which becomes 60.0%.
        // Idle is not listed, the 1% chrome does not raise chrome's 25.0%, and svchost's 1% falls
        // outside the three listed.
        String second = first.replace("\"Idle\",\"PercentProcessorTime\":\"0\"", "\"Idle\",\"PercentProcessorTime\":\"18000000\"")
                .replace("\"sqlservr\",\"PercentProcessorTime\":\"0\"", "\"sqlservr\",\"PercentProcessorTime\":\"12000000\"")
                .replace("\"900\",\"Name\":\"chrome\",\"PercentProcessorTime\":\"0\"", "\"900\",\"Name\":\"chrome\",\"PercentProcessorTime\":\"5000000\"")
                .replace("\"901\",\"Name\":\"chrome\",\"PercentProcessorTime\":\"0\"", "\"901\",\"Name\":\"chrome\",\"PercentProcessorTime\":\"100000\"")
                .replace("\"explorer\",\"PercentProcessorTime\":\"0\"", "\"explorer\",\"PercentProcessorTime\":\"1000000\"")
                .replace("\"svchost\",\"PercentProcessorTime\":\"0\"", "\"svchost\",\"PercentProcessorTime\":\"200000\"")
                .replace("\"Timestamp_Sys100NS\":\"0\"", "\"Timestamp_Sys100NS\":\"10000000\"");
        try
        {
            // The key joins the policy name, the device and the data name with tabs, and proc_TVMS
            // supplies the processor count.
            upload(agentKey, "{\"AGENTKEY\":\"" + agentKey + "\",\"DATACOLLECTTIME\":\"" + System.currentTimeMillis() + "\",\"WMI-CPUUtilization\\t" + device
                    + "\\tCPU Utilization\":[{\"LoadPercentage\":\"40\"}],\"proc_CPU\":" + first + ",\"proc_Key5\":" + second
                    + ",\"proc_TVMS\":[{\"NumberOfLogicalProcessors\":\"2\"}]}");
            // The list runs from highest to lowest, separated by semicolons, with one decimal
            // place.
            String expected = "Top processes by CPU of " + device + ": sqlservr - 60.0%;chrome - 25.0%;explorer - 5.0%";
            assertTrue(TestServer.await(() -> logged.contains(expected)), logged.toString());
        }
        finally
        {
            // Removed in finally so the handler does not outlive this test, even when the wait
            // fails.
            Logger.getLogger(Monitor.class.getName()).removeHandler(handler);
        }
    }
}
