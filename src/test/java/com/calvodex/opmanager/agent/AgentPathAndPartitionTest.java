/*
 * Tests network path and partition monitoring over a server started with TestServer.forAgents,
 * posting as an agent to that server's port. agentDevice maps a fresh agent from
 * AgentRequestQueueTest.addAgent to a MON-AGENT device. queryconf queues a download, polls once
 * and returns the record sets of the first workflow in the written queryconf.txt, and upload sends
 * an encrypted zip through AgentWindowsMonitorsTest. The tests check five things: a path's
 * settings reach the queryconf; uploads are stored only for a known path; deleting the agent makes
 * its paths inactive; a scheduled partition is created from its first upload and valued from the
 * next; and a mounted partition's name is escaped inside its WQL.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.itom.agent.ITOMAgentRequestTest.valueOrNull;
import static com.calvodex.opmanager.agent.AgentJobsTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.agent.util.ITOMAgentUtil;
import com.calvodex.itom.webserver.TestServer;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

/**
 * Network paths and partitions of an agent's device through the running server: the queryconf an agent polls for,
 * and the data it uploads.
 */
public class AgentPathAndPartitionTest
{
    /**
     * Created in start and stopped in stop; every request in this class goes to its port.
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

    /** A device monitored by a new agent (session "sid", zip password "pw"); the device's name. */
    static String agentDevice(long agentKey) throws Exception
    {
        // The name comes from the agent key, so each agent gets a device of its own.
        String name = "np-" + agentKey + ".test";
        String moid = value("INSERT INTO ManagedObject (NAME, DISPLAYNAME, STATE, STATUS, MANAGED) VALUES (?, ?, 1, 1, true) RETURNING MOID", name, name);
        value("INSERT INTO OpManagerObject (NAME, CATEGORY, TYPE, AGENTTYPE) VALUES (?, 'Server', 'Windows', 'MON-AGENT')", name);
        // Maps the agent to this device by its MOID and leaves the default mapping at -1.
        value("INSERT INTO AgentVsMOMappings (AGENTID, MOID, DEFAULTMAPPINGID) VALUES (?, ?, -1)", agentKey, Long.parseLong(moid));
        return name;
    }

    static long addPath(String device, String name, String destination) throws Exception
    {
        // A path is a NETWORKPATH polled data polled every 600 seconds. Its OID is the destination
        // address, and the device serves as both AGENT and PARENTOBJ. The new POLLID is returned.
        return Long.parseLong(value("INSERT INTO PolledData (NAME, AGENT, PARENTOBJ, OID, PROTOCOL, PERIOD, ACTIVE) VALUES (?, ?, ?, ?, 'NETWORKPATH', 600, 'true') RETURNING POLLID",
                name, device, device, destination));
    }

    /** The monitors of the queryconf the agent gets on its next poll. */
    static JSONArray queryconf(long agentKey) throws Exception
    {
        // Queues a DOWNLOAD_QUERYCONF for the agent and fails if it cannot be queued. The
        // MONITORING poll that follows makes the server write queryconf.txt.
        assertTrue(AgentUtil.sendDownLoadRequestForAgentKey(String.valueOf(agentKey)));
        AgentRequestQueueTest.post(server.port, "agentKey=" + agentKey + "&operation=MONITORING", "{}");
        String text = Files.readString(new File(PureUtils.rootDir, "agent/conf/" + agentKey + "/queryconf.txt").toPath(), StandardCharsets.UTF_16LE);
        // Only the first workflow is read, so each test here gives the device a single monitor.
        return new JSONObject(text).getJSONArray("WorkFlows").getJSONObject(0).getJSONArray("recordSetName");
    }

    /** The document zipped with the agent's password as <name>.txt, sent to the path (its query ending in the zip's name). */
    static void upload(String path, String name, String document) throws Exception
    {
        AgentWindowsMonitorsTest.upload(server.port, path, name, document);
    }

    static String trace(long agentKey, String pathKey, long time) throws Exception
    {
        return new JSONObject().put("AGENTKEY", String.valueOf(agentKey)).put("MONITOR_NAME", "NTWKPATH_DC").put("PDName", pathKey).put("DATACOLLECTTIME", String.valueOf(time))
                .put("HOPS", new JSONArray().put(new JSONObject().put("HOP", 1).put("IPADDRESS", "192.0.2.1").put("RTT", 2))
                        .put(new JSONObject().put("HOP", 2).put("IPADDRESS", "198.51.100.7").put("RTT", 14))).toString();
    }

    @Test
    public void pathOfTheDeviceReachesItsQueryconf() throws Exception
    {
        long agentKey = AgentRequestQueueTest.addAgent();
        String device = agentDevice(agentKey);
        addPath(device, "To-Gateway", "198.51.100.7");
        JSONObject path = queryconf(agentKey).getJSONObject(0);
        assertEquals("NTWKPATH_DC", path.getString("Name"));
        // The PDName joins the path name, the device and the destination with tabs.
        assertEquals("To-Gateway\t" + device + "\t198.51.100.7", path.getString("PDName"));
        assertEquals("198.51.100.7", path.getString("DESTINATION"));
        // The 600-second period of addPath reaches the agent as an interval of 10, 600 divided by
        // 60.
        assertEquals(10, path.getInt("interval"));
    }

    @Test
    public void pathUploadIsStoredForItsPathAndAnUnknownPathsIsNot() throws Exception
    {
        long agentKey = AgentRequestQueueTest.addAgent();
        String device = agentDevice(agentKey);
        long pollId = addPath(device, "To-Gateway", "198.51.100.7");
        // Upload names follow DC_<agentKey>_<n>.zip, and each call appends the sequence number and
        // extension.
        String collector = "/servlet/FileCollector?AGENTKEY=" + agentKey + "&FILENAME=DC_" + agentKey;
        // the agent's files are handled in the order they come
        upload(collector + "_1.zip", "DC_" + agentKey + "_1", trace(agentKey, "To-Gateway\t" + device + "\t203.0.113.9", 1765950000000L));
        upload(collector + "_2.zip", "DC_" + agentKey + "_2", trace(agentKey, "To-Gateway\t" + device + "\t198.51.100.7", 1765950060000L));
        assertTrue(TestServer.await(() -> "14".equals(valueOrNull("SELECT VAL FROM CollectedData WHERE POLLID = ? AND INSTANCE = '2:198.51.100.7'", pollId))));
        assertEquals("2", value("SELECT VAL FROM CollectedData WHERE POLLID = ? AND INSTANCE = '1:192.0.2.1'", pollId));
        // Only the two hops of the known path were stored, and the unknown destination created no
        // polled data of its own.
        assertEquals("2", value("SELECT COUNT(*) FROM CollectedData WHERE POLLID = ?", pollId));
        assertNull(value("SELECT POLLID FROM PolledData WHERE OID = '203.0.113.9'"));
    }

    @Test
    public void agentDeletionUnmanagesTheDevicesPaths() throws Exception
    {
        long agentKey = AgentRequestQueueTest.addAgent();
        String device = agentDevice(agentKey);
        long pollId = addPath(device, "To-Gateway", "198.51.100.7");
        // Deletes the agent by its device name and MOID. The path's polled data remains, but with
        // ACTIVE set to false.
        AgentDetailsUtil.handleAgentDeletion(device, value("SELECT MOID FROM ManagedObject WHERE NAME = ?", device));
        assertEquals("false", value("SELECT ACTIVE FROM PolledData WHERE POLLID = ?", pollId));
    }

    @Test
    public void scheduledPartitionGetsItsPolledDataAndItsNextUploadAValue() throws Exception
    {
        long agentKey = AgentRequestQueueTest.addAgent();
        String device = agentDevice(agentKey);
        // Schedules CLI-PartitionDetails for the device, so the next partition upload creates
        // polled data for the partitions it reports.
        ITOMAgentUtil.getInstance().scheduleForPartitionAddition("CLI-PartitionDetails", device);
        // This collector path is under /plus/ and takes a lower-case agentkey and the session key
        // sid set by addAgent.
        String collector = "/plus/FileCollector?agentkey=" + agentKey + "&sessionkey=sid&FILENAME=DC_" + agentKey;
        // The disk template holds one partition, /data, and each upload fills in its used_percent.
        String disk = "{\"disk\":[{\"name\":\"/data\",\"status\":\"1\",\"used_percent\":%d}]}";
        long time = System.currentTimeMillis();
        // The file name carries the collect time after _millis_, and the second upload's value is
        // later looked up by the time written there.
        upload(collector + "_1.zip", "DC_" + agentKey + "_1_millis_" + time, String.format(disk, 55));
        // The partition becomes CLI polled data under the device, named after its mount point and
        // polled every 900 seconds.
        String partition = "SELECT POLLID FROM PolledData WHERE PARENTOBJ = ? AND NAME = '/data' AND POLICYNAME = 'CLI-PartitionDetails' AND PROTOCOL = 'CLI' AND PERIOD = 900";
        assertTrue(TestServer.await(() -> valueOrNull(partition, device) != null));
        long pollId = Long.parseLong(value(partition, device));
        // a poll period later
        long next = time + 900000;
        // next lies 900000 ms, one 900-second period, after time. The value 61 from this upload
        // must be stored at exactly that TTIME.
        upload(collector + "_2.zip", "DC_" + agentKey + "_2_millis_" + next, String.format(disk, 61));
        assertTrue(TestServer.await(() -> "61".equals(valueOrNull("SELECT VAL FROM CollectedData WHERE POLLID = ? AND TTIME = ?", pollId, next))));
    }

    @Test
    public void mountedPartitionsQueryNamesItAsAWqlString() throws Exception
    {
        long agentKey = AgentRequestQueueTest.addAgent();
        String device = agentDevice(agentKey);
        // A Win32_Volume class with a free-space expression divided by 1073741824 and the criteria
        // DriveType=3. The polled data name D:\Mnt\ is the mount point.
        String classId = value("INSERT INTO WMIClass (NAMESPACE, CLASSNAME) VALUES ('ROOT\\CIMV2', 'Win32_Volume') RETURNING CLASSID");
        String oid = "MountFree-" + agentKey;
        value("INSERT INTO WMIPolledData (COLLECTDATANAME, CLASSID, EXPRESSION, CRITERIA) VALUES (?, ?, 'FreeSpace/1073741824', 'DriveType=3')", oid, Long.parseLong(classId));
        value("INSERT INTO PolledData (NAME, AGENT, PARENTOBJ, OID, POLICYNAME, PROTOCOL, PERIOD, NUMERICTYPE, ACTIVE, THRESHOLD) VALUES ('D:\\Mnt\\', ?, ?, ?, 'WMI-FreeMountedPartitionSpaceInGB', 'WMI', 900, 3, 'true', false)",
                device, device, oid);
        String query = queryconf(agentKey).getJSONObject(0).getString("WMIQUERY");
        // Each backslash of the name is doubled inside the quoted WQL string, so D:\Mnt\ ends the
        // query as Name='D:\\Mnt\\'.
        assertTrue(query.endsWith("Name='D:\\\\Mnt\\\\'"), query);
    }
}
