/*
 * Acts as a Unix agent against a test server that is started once for the class. Tests put rows
 * straight into the database through the shared value() helper, queue agent requests through
 * AgentRequestHandler, then post to /plus/<servlet> and check the answer, the stored rows and the
 * handler's state. The helpers register agents whose session key is "sid-<key>", map devices and
 * CLI monitors to them, and build password-zipped data files the way an agent uploads them. Server
 * and database are shared by all tests, so each test that needs an agent or a device creates its
 * own.
 */
package com.calvodex.itom.agent;

import static com.calvodex.opmanager.agent.AgentJobsTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.FileConstants;
import com.calvodex.itom.agent.downloadHandler.UnixDownloadUtil;
import com.calvodex.itom.webserver.TestServer;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.utils.AgentUtil;

/**
 * Plays a Unix agent against the running server: each request goes through the agent-communication
 * framework's servlet to the product's handlers.
 */
public class ITOMAgentRequestTest
{
    /**
     * One server for the whole class, started before the first test and stopped after the last.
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

    /** Code and answer of a request to /plus/<path>. */
    static Object[] call(String path, byte[] body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/plus/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(body);
        }
        int code = connection.getResponseCode();
        // getInputStream throws for error codes, so for 400 and above the body is read from the
        // error stream, which may be null; null becomes an empty answer.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The code is boxed as an Integer, so assertEquals(200, answer[0]) compares it as an
        // object.
        return new Object[] {code, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }

    static Object[] call(String path, String body) throws Exception
    {
        return call(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Turns any failure of value() into null, for use inside await() loops where the row may not
     * exist yet.
     */
    public static String valueOrNull(String sql, Object... params)
    {
        try
        {
            return value(sql, params);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** A registered agent's key, with session key "sid-<key>". */
    static String addAgent() throws Exception
    {
        // The key comes back as text; the update below binds it as a long.
        String key = value("INSERT INTO AgentObject (HOSTNAME, OS, STATUS, AGENT_VERSION) VALUES ('unix-test', 'Linux', 5, '1.0') RETURNING AGENTKEY");
        value("UPDATE AgentObject SET AGENTSESSIONID = ? WHERE AGENTKEY = ?", "sid-" + key, Long.parseLong(key));
        return key;
    }

    /** A managed device mapped to the agent, polled every five minutes by CLI. */
    static String addDevice(String agent) throws Exception
    {
        String name = "unix-" + agent;
        // POLLINTERVAL 300 seconds is the five minutes that the configuration reports as
        // poll_interval 5.
        String moid = value("INSERT INTO ManagedObject (NAME, DISPLAYNAME, STATE, STATUS, MANAGED, POLLINTERVAL) VALUES (?, ?, 1, 1, true, 300) RETURNING MOID", name, name);
        value("INSERT INTO AgentVsMOMappings (AGENTID, MOID) VALUES (?, ?)", Long.parseLong(agent), Long.parseLong(moid));
        // The CPU monitor is parented to the device name, which is also its AGENT; the metrics
        // test finds its poll id by that name.
        value("INSERT INTO PolledData (NAME, AGENT, OID, POLICYNAME, PERIOD, NUMERICTYPE, ACTIVE, THRESHOLD, PARENTOBJ, PROTOCOL) VALUES ('Telnet-CPUUtilization', ?, 'cpu', 'Telnet-CPUUtilization', 300, 3, true, false, ?, 'CLI')", name, name);
        return moid;
    }

    /** A CLI monitor of the device; its poll id. */
    static String addMonitor(String moid, String name, String policy) throws Exception
    {
        String device = value("SELECT NAME FROM ManagedObject WHERE MOID = ?", Long.parseLong(moid));
        // The monitor's name doubles as its OID, so a partition monitor such as "/home" is matched
        // to the agent's disk entry of that name.
        return value("INSERT INTO PolledData (NAME, AGENT, OID, POLICYNAME, PERIOD, NUMERICTYPE, ACTIVE, THRESHOLD, PARENTOBJ, PROTOCOL) VALUES (?, ?, ?, ?, 300, 3, true, false, ?, 'CLI') RETURNING POLLID", name, device, name, policy, device);
    }

    /** Value (or error) stored for the monitor. */
    static String stored(String pollId) throws Exception
    {
        // Gives the value, or the error message when no value was stored; rows are ordered newest
        // first.
        return value("SELECT COALESCE(VAL, ERRORMESSAGE) FROM CollectedData WHERE POLLID = ? ORDER BY TTIME DESC", Long.parseLong(pollId));
    }

    /** The file zipped beside it under this name with the agent's zip password. */
    public static File zip(File txt, String name, String password) throws Exception
    {
        File zip = new File(txt.getParentFile(), name);
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        // Standard zip encryption with the password; the server opens the upload with the agent's
        // stored AGENTPASSWORD.
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        try (ZipFile zipFile = new ZipFile(zip, password.toCharArray()))
        {
            zipFile.addFile(txt, parameters);
        }
        return zip;
    }

    /** A request of this type for the agent, to be queued. */
    static Properties request(String agent, String type)
    {
        Properties request = new Properties();
        request.setProperty("agentKey", agent);
        request.setProperty("REQUEST_TYPE", type);
        return request;
    }

    static JSONObject ok(Object[] answer)
    {
        // On failure the message shows the body the server sent.
        assertEquals(200, answer[0], String.valueOf(answer[1]));
        return new JSONObject((String) answer[1]);
    }

    static String agentQuery(String agent)
    {
        return "?agentkey=" + agent + "&sessionkey=sid-" + agent;
    }

    static String error(Object[] answer)
    {
        // Refusals come as 403 with the reason in the "error" field.
        assertEquals(403, answer[0]);
        return new JSONObject((String) answer[1]).getString("error");
    }

    @Test
    public void wrongKeysAreRefusedRightOnesGoThrough() throws Exception
    {
        // the key exists once the server has started, so an empty one is refused
        assertEquals("INVALID_USER", error(call("RegisterAgent?agentkey=MEAGENT&apikey=", "{}")));
        // Read only after the request with the empty key, which is expected to fail even though a
        // key exists by then.
        String apiKey = AgentUtil.getMonAgentAuthKey();
        assertEquals("INVALID_USER", error(call("RegisterAgent?agentkey=MEAGENT&apikey=wrong", "{}")));
        String agent = addAgent();
        assertEquals("INVALID_SESSIONKEY", error(call("StatusUpdate?agentkey=" + agent + "&sessionkey=wrong", "")));
        // The MEAGENT key with the api key as session key is refused as INVALID_MONITOR, not
        // accepted as a registration.
        assertEquals("INVALID_MONITOR", error(call("StatusUpdate?agentkey=MEAGENT&sessionkey=" + apiKey, "")));
        assertEquals(200, call("StatusUpdate?agentkey=" + agent + "&sessionkey=sid-" + agent, "")[0]);
    }

    @Test
    public void heartbeatRecordsContactAndHandsBackPendingActions() throws Exception
    {
        String agent = addAgent();
        Properties request = request(agent, "START_MONITORING");
        // The queued request's id, which the heartbeat must return with the action.
        String id = AgentRequestHandler.getInstance().sendRequest(request);
        JSONObject answer = ok(call("StatusUpdate" + agentQuery(agent), ""));
        JSONObject action = answer.getJSONArray("actions").getJSONObject(0);
        assertEquals("START_MONITORING", action.getString("action"));
        // requestId may come back as a number, so both sides are compared as text.
        assertEquals(id, String.valueOf(action.get("requestId")));
        // The heartbeat also records when the agent was last heard from.
        assertNotNull(AgentAvailabilityHandler.agentVsTimeMap.get(agent));
        // handed out once
        assertFalse(ok(call("StatusUpdate" + agentQuery(agent), "")).has("actions"));
    }

    @Test
    public void configurationGivesIntervalsProcessesAndFailoverHosts() throws Exception
    {
        String agent = addAgent();
        String moid = addDevice(agent);
        value("INSERT INTO ProcessMonitors (MOID, PROCESSNAME, CMDLINEARGS, PATH) VALUES (?, 'sshd', '-D', '/usr/sbin/sshd')", Long.parseLong(moid));
        JSONObject conf = ok(call("ConfigurationServlet" + agentQuery(agent), ""));
        // The push interval comes as the text "300", while poll_interval is the device's 300
        // seconds in minutes.
        assertEquals("300", conf.getString("agent_push_interval"));
        assertEquals(5, conf.getInt("poll_interval"));
        JSONObject process = conf.getJSONArray("process_info").getJSONObject(0);
        assertEquals("sshd", process.getString("pn"));
        assertEquals("/usr/sbin/sshd", process.getString("pth"));


        // a monitor configuration of an unknown type leaves the agent's pending requests alone
        Properties request = request(agent, "DOWNLOAD_QUERYCONF");
        request.setProperty("DOWNLOAD_URL", "agent/conf/queryconf.zip");
        String id = AgentRequestHandler.getInstance().sendRequest(request);
        // Type OTHER must leave the queued DOWNLOAD_QUERYCONF request in place; METRIC_PROFILE
        // below clears it.
        ok(call("AgentConfigurationServlet" + agentQuery(agent) + "&type=OTHER", ""));
        assertTrue(AgentRequestHandler.getInstance().getRequestIdforAgentReqTypes(new String[] {"DOWNLOAD_QUERYCONF"}, agent).toString().contains(id));
        ok(call("AgentConfigurationServlet" + agentQuery(agent) + "&type=METRIC_PROFILE", ""));
        assertTrue(AgentRequestHandler.getInstance().getRequestIdforAgentReqTypes(new String[] {"DOWNLOAD_QUERYCONF"}, agent).isEmpty());
    }

    @Test
    public void downloadsAreServedOnlyWhenTheirChecksumsMatch() throws Exception
    {
        String agent = addAgent();
        File bundle = new File(FileConstants.MONAGENT_CONF_DIR + File.separator + agent, "unixCustomScript.zip");
        bundle.getParentFile().mkdirs();
        Files.write(bundle.toPath(), "scripts".getBytes(StandardCharsets.UTF_8));
        // The hash is cached under the agent key, which the request passes as blockID.
        AgentMsiHandler.getInstance().fetchAndUpdateFileHashInCache(bundle.getPath(), agent);
        Object[] got = call("DownloadFileServlet" + agentQuery(agent) + "&blockID=" + agent, "");
        assertEquals(200, got[0]);
        assertEquals("scripts", got[1]);
        // once served, the agent's configuration folder is removed
        assertTrue(TestServer.await(() -> !bundle.exists()));
        // The same file with other content no longer matches the cached hash, so it is refused
        // with 403.
        bundle.getParentFile().mkdirs();
        Files.write(bundle.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        assertEquals("INVALID_FILE_REQUEST", error(call("DownloadFileServlet" + agentQuery(agent) + "&blockID=" + agent, "")));

        File tarball = new File(AgentConstants.AGENT_UNIX_UPGRADER_PATH, "OpManager_Linux_64bit_Upgrade.tar.gz");
        tarball.getParentFile().mkdirs();
        Files.write(tarball.toPath(), "agent".getBytes(StandardCharsets.UTF_8));
        // Upgrader files are cached under their file name and asked for by url instead of blockID.
        AgentMsiHandler.getInstance().fetchAndUpdateFileHashInCache(tarball.getPath(), tarball.getName());
        String url = "&url=/agent/resources/unix/upgrader/" + tarball.getName();
        got = call("DownloadFileServlet" + agentQuery(agent) + url, "");
        assertEquals(200, got[0]);
        assertEquals("agent", got[1]);
        Files.write(tarball.toPath(), "other".getBytes(StandardCharsets.UTF_8));
        // A changed upgrader file is not served either, but the answer here is 404 rather than
        // 403.
        assertEquals(404, call("DownloadFileServlet" + agentQuery(agent) + url, "")[0]);
    }

    @Test
    public void bundleEntriesCannotEscapeIntoTheOldFolder() throws Exception
    {
        File zip = File.createTempFile("unix", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            // The entry's path climbs out of the target folder into the unix_old folder beside it.
            out.putNextEntry(new ZipEntry("../unix_old/escaped.txt"));
            out.write(1);
        }
        // unzip must report failure and must not write the entry outside AGENT_UNIX_PATH.
        assertFalse(UnixDownloadUtil.unzip(zip.getPath(), AgentConstants.AGENT_UNIX_PATH));
        assertFalse(new File(AgentConstants.AGENT_UNIX_OLD_PATH, "escaped.txt").exists());
    }

    @Test
    public void metricsAreReadFromTheirNodesAndConverted() throws Exception
    {
        String agent = addAgent();
        String moid = addDevice(agent);
        String cpu = value("SELECT POLLID FROM PolledData WHERE PARENTOBJ = ?", "unix-" + agent);
        String uptime = addMonitor(moid, "Linux-SystemReboot", "Linux-SystemReboot");
        String memory = addMonitor(moid, "Linux-Memory_Utilization-GB", "Linux-Memory_Utilization-GB");
        String partition = addMonitor(moid, "/home", "CLI-PartitionDetails");
        String offline = addMonitor(moid, "/mnt", "CLI-PartitionDetails");
        String process = value("INSERT INTO ProcessMonitors (MOID, PROCESSNAME) VALUES (?, 'sshd') RETURNING ID", Long.parseLong(moid));
        String data = "{\"cpu_used\":42.5,\"uptime\":7200,\"memory\":{\"used_mb\":4096},\"disk\":[{\"name\":\"/home\",\"status\":\"1\",\"used_percent\":70},"
                + "{\"name\":\"/mnt\",\"status\":\"0\",\"used_percent\":10}],\"process\":[{\"id\":" + process + ",\"pn\":\"sshd\",\"cpu\":1.5}]}";
        ITOMAgentDCProcessor processor = new ITOMAgentDCProcessor();
        // The name carries the agent key in the form DC_<agent>_1_millis_<time>.txt;
        // initializeData must accept it before processData stores the values.
        assertTrue(processor.initializeData("DC_" + agent + "_1_millis_1700000000000.txt", data));
        processor.processData();
        assertEquals("42.5", stored(cpu));
        // uptime seconds to minutes, GB monitors from MB
        assertEquals("120.0", stored(uptime));
        // 4096 MB divided by 1024 is 4.0 GB.
        assertEquals("4.0", stored(memory));
        // a partition's value is its own instance's, and only while the partition is up
        assertEquals("70.0", stored(partition));
        // The /mnt entry has status "0", so its monitor gets the error text instead of its 10
        // percent.
        assertEquals("Received Invalid data from the End Server", stored(offline));
        // the process monitor's values
        assertEquals("1.5", value("SELECT VAL FROM ProcessMonitorData WHERE ID = ? AND NAME = 'cpu'", Long.parseLong(process)));
    }

    @Test
    public void activeProcessListAnswersTheWaitingRequest() throws Exception
    {
        String agent = addAgent();
        Properties request = request(agent, "ACTIVE_PROCESS");
        String id = AgentRequestHandler.getInstance().sendRequest(request);
        ok(call("ChildDiscoveryServlet" + agentQuery(agent), "{\"Process Details\":[{\"pn\":\"sshd\",\"pid\":\"812\"}]}"));
        // The agent's answer is kept in resultMap under the id of the request that waited for it.
        Map answer = (Map) AgentRequestHandler.resultMap.get(id);
        assertEquals("sshd", ((JSONArray) answer.get("processData")).getJSONObject(0).getString("pn"));
        assertTrue(AgentRequestHandler.getInstance().getRequestIdforAgentReqTypes(new String[] {"ACTIVE_PROCESS"}, agent).isEmpty());
    }

    static String registration(String agentKey, long uniqueId, String host, String ip)
    {
        // The body an agent posts to RegisterAgent; agentUniqueId becomes the new agent key in the
        // tests below.
        return new JSONObject().put("monAgentKey", agentKey).put("agentUniqueId", String.valueOf(uniqueId)).put("version", "22.10.0").put("hostname", host)
                .put("domainName", "lan").put("ipAddress", ip).put("subType", "Linux").put("uptime", 3600L).put("timestamp", System.currentTimeMillis()).toString();
    }

    @Test
    public void freshInstallRegistersReinstallReplacesKnownAgentKeepsItsKeyCloneGetsNewOne() throws Exception
    {
        String apiKey = AgentUtil.getMonAgentAuthKey();
        // A clock-based id that is unlikely to match an existing key; the server takes it as the
        // agent key.
        long first = System.currentTimeMillis() * 1000;
        String host = "reg-" + first;
        // Each octet is masked to 0–255, so the address is valid and changes from run to run.
        String ip = "10." + (first >> 16 & 255) + "." + (first >> 8 & 255) + "." + (first >> 2 & 255);
        String device = "SELECT m.NAME FROM ManagedObject m JOIN AgentVsMOMappings a ON a.MOID = m.MOID WHERE a.AGENTID = ?";
        JSONObject fresh = ok(call("RegisterAgent?agentkey=MEAGENT&apikey=" + apiKey, registration("MEAGENT", first, host, ip)));
        String agent = fresh.getString("agentKey");
        assertEquals(String.valueOf(first), agent);
        assertEquals(fresh.getString("sessionKey"), value("SELECT AGENTSESSIONID FROM AgentObject WHERE AGENTKEY = ?", first));
        assertEquals(200, call("StatusUpdate?agentkey=" + agent + "&sessionkey=" + fresh.getString("sessionKey"), "")[0]);
        // The device is named host plus domain, "reg-<id>.lan", and is mapped to the agent some
        // time after the answer, hence the wait.
        assertTrue(TestServer.await(() -> (host + ".lan").equals(valueOrNull(device, first))));

        // Same host and address with a new unique id: the old agent row is removed and its device
        // is mapped to the new key.
        JSONObject again = ok(call("RegisterAgent?agentkey=MEAGENT&apikey=" + apiKey, registration("MEAGENT", first + 1, host, ip)));
        assertEquals(String.valueOf(first + 1), again.getString("agentKey"));
        assertNull(value("SELECT AGENTKEY FROM AgentObject WHERE AGENTKEY = ?", first));
        assertTrue(TestServer.await(() -> (host + ".lan").equals(valueOrNull(device, first + 1))));

        // An agent that registers under a key the server knows keeps that key.
        JSONObject known = ok(call("RegisterAgent?agentkey=" + (first + 1) + "&apikey=" + apiKey, registration(String.valueOf(first + 1), first + 1, host, ip)));
        assertEquals(String.valueOf(first + 1), known.getString("agentKey"));

        // as ENABLE_VM_CLONED_AGENT_DETECTION=true in nms_params.conf sets it
        AgentConstants.isVMClonedAgentDetectionEnabled = true;
        JSONObject clone;
        try
        {
            // Same key, but a different host name and address (only the first "10" becomes "11"),
            // so the server treats it as a clone.
            clone = ok(call("RegisterAgent?agentkey=" + (first + 1) + "&apikey=" + apiKey, registration(String.valueOf(first + 1), first + 1, host + "-copy", ip.replaceFirst("10", "11"))));
        }
        finally
        {
            AgentConstants.isVMClonedAgentDetectionEnabled = false;
        }
        String cloneKey = clone.getString("agentKey");
        assertNotEquals(String.valueOf(first + 1), cloneKey);
        assertEquals(host + "-copy", value("SELECT HOSTNAME FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(cloneKey)));
        // The clone gets a row of its own, and the original row keeps its host name.
        assertEquals(host, value("SELECT HOSTNAME FROM AgentObject WHERE AGENTKEY = ?", first + 1));
    }

    @Test
    public void performanceDataZipIsStoredAndTurnedIntoMonitorValues() throws Exception
    {
        String agent = addAgent();
        addDevice(agent);
        String cpu = value("SELECT POLLID FROM PolledData WHERE PARENTOBJ = ?", "unix-" + agent);
        // the agent zips its data with the password it was given at registration
        value("UPDATE AgentObject SET AGENTPASSWORD = ? WHERE AGENTKEY = ?", "zip-" + agent, Long.parseLong(agent));
        File dir = Files.createTempDirectory("unixdc").toFile();
        File txt = new File(dir, "DC_" + agent + "_1_millis_" + System.currentTimeMillis() + ".txt");
        // The agent's text is written as UTF-16LE, so the server reads that encoding.
        Files.write(txt.toPath(), "{\"cpu_used\":17}".getBytes(StandardCharsets.UTF_16LE));
        File zip = zip(txt, "DC_" + agent + "_1.zip", "zip-" + agent);
        ok(call("FileCollector" + agentQuery(agent) + "&FILENAME=" + zip.getName(), Files.readAllBytes(zip.toPath())));
        // The upload is processed after the answer, so the test waits for the stored value; the
        // message reads it again to show what was stored.
        assertTrue(TestServer.await(() -> {
            try
            {
                return "17.0".equals(stored(cpu));
            }
            catch (Exception e)
            {
                return false;
            }
        }), "stored: " + stored(cpu));
    }

    static String inventory(String agent)
    {
        // The trailing dot of "lan." is not kept: the full name is stored as "inv-<agent>.lan".
        return new JSONObject().put("hostName", "inv-" + agent).put("domainName", "lan.").put("primaryIp", "192.0.2.99").put("serialNo", "SN-" + agent)
                .put("ramsizeMb", 2048.5).put("diskTotalSizeMB", 10240).put("collectionTime", System.currentTimeMillis()).toString();
    }

    /** The actions handed out on the agent's heartbeats until one names the text. */
    static JSONArray actionsUntil(String agent, String text) throws Exception
    {
        JSONArray actions = new JSONArray();
        assertTrue(TestServer.await(() -> {
            try
            {
                // Each action is handed out only once, so the actions are gathered across
                // heartbeats until one names the text.
                actions.putAll(ok(call("StatusUpdate" + agentQuery(agent), "")).optJSONArray("actions", new JSONArray()));
                return actions.toString().contains(text);
            }
            catch (Exception e)
            {
                return false;
            }
        }), actions.toString());
        return actions;
    }

    @Test
    public void rediscoveryIsHandedOutOnTheHeartbeatAndAnsweredByTheInventory() throws Exception
    {
        String agent = addAgent();
        value("UPDATE AgentObject SET TYPE = 3 WHERE AGENTKEY = ?", Long.parseLong(agent));
        addDevice(agent);
        // rediscoverAgentDevice waits for the agent's inventory, so it runs on its own thread
        // while the test answers as the agent.
        java.util.concurrent.FutureTask<Map> result = new java.util.concurrent.FutureTask<>(() -> AgentUtil.rediscoverAgentDevice("unix-" + agent));
        new Thread(result).start();
        actionsUntil(agent, "FETCH_SERVER_INVENTORY");
        // the agent's own device name, so the rediscovery finds the device it has
        ok(call("InventoryReceiver" + agentQuery(agent), new JSONObject(inventory(agent)).put("hostName", "unix-" + agent).put("domainName", "-").toString()));
        // The inventory that answers the request ends the rediscovery within ten seconds with the
        // map checked here.
        assertEquals(Map.of("REDISCOVER_DEVICE", "SUCCESS"), result.get(10, java.util.concurrent.TimeUnit.SECONDS));
        assertTrue(AgentRequestHandler.getInstance().getRequestIdforAgentReqTypes(new String[] {"REDISCOVER_DEVICE"}, agent).isEmpty());
    }

    @Test
    public void inventoryIsStoredForTheAgentsDevice() throws Exception
    {
        String agent = addAgent();
        value("UPDATE AgentObject SET TYPE = 3 WHERE AGENTKEY = ?", Long.parseLong(agent));
        addDevice(agent);
        String device = "unix-" + agent;
        // The rows the inventory updates must exist beforehand; the inventory replaces the seeded
        // address with its primaryIp.
        value("INSERT INTO TopoObject (NAME, IPADDRESS) VALUES (?, '192.0.2.1')", device);
        value("INSERT INTO OpManagerObject (NAME, CATEGORY, TYPE) VALUES (?, 'Server', 'Linux')", device);
        ok(call("InventoryReceiver" + agentQuery(agent), inventory(agent)));
        assertEquals("192.0.2.99", value("SELECT IPADDRESS FROM TopoObject WHERE NAME = ?", device));
        assertEquals("SN-" + agent, value("SELECT SERIALNUMBER FROM OpManagerObject WHERE NAME = ?", device));
        assertEquals("inv-" + agent + ".lan", value("SELECT FULLNAME FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(agent)));
        // a host without a domain reports an empty one and is stored under its host name
        ok(call("InventoryReceiver" + agentQuery(agent), new JSONObject(inventory(agent)).put("domainName", "").toString()));
        assertEquals("inv-" + agent, value("SELECT FULLNAME FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(agent)));
    }

    @Test
    public void scriptMonitorsOfTheDeviceAreGivenAsPlugins() throws Exception
    {
        String agent = addAgent();
        String moid = addDevice(agent);
        value("INSERT INTO Node (NAME, DNSNAME, ISNODE) VALUES (?, ?, true)", "unix-" + agent, "unix-" + agent + ".lan");
        value("INSERT INTO TopoObject (NAME, IPADDRESS) VALUES (?, '192.0.2.5')", "unix-" + agent);
        String script = value("INSERT INTO ScriptDetails (COMMANDLINE, SCRIPTBODY, TIMEOUT, EXECUTEFROM) VALUES ('sh ${FileName}.sh', 'echo 1', 30, 1) RETURNING SCRIPTID");
        value("INSERT INTO PolledData (NAME, AGENT, OID, POLICYNAME, PERIOD, NUMERICTYPE, ACTIVE, THRESHOLD, PARENTOBJ, PROTOCOL) VALUES ('Script', ?, ?, 'Script', 600, 3, true, false, ?, 'SCRIPT')",
                "unix-" + agent, script, "unix-" + agent);
        // Only the device's active SCRIPT monitors are listed as plugins.
        JSONArray plugins = ok(call("ConfigurationServlet" + agentQuery(agent), "")).getJSONArray("plugins");
        assertEquals(1, plugins.length(), plugins.toString());
        assertEquals(script, plugins.getJSONObject(0).getString("id"));
        assertEquals(Long.parseLong(moid), plugins.getJSONObject(0).getLong("mid"));
        // The monitor's PERIOD of 600 seconds is given as 10 minutes; the timeout comes from
        // ScriptDetails.
        assertEquals(10, plugins.getJSONObject(0).getInt("poll_interval"));
        assertEquals(30, plugins.getJSONObject(0).getInt("timeout"));

        // a configuration download builds the agent's script bundle and offers it on the next heartbeat
        Properties request = request(agent, "DOWNLOAD_QUERYCONF");
        request.setProperty("DOWNLOAD_URL", "agent/conf/queryconf.zip");
        AgentRequestHandler.getInstance().sendRequest(request);
        // The queued download makes the heartbeat build the bundle and name it among the actions.
        String actions = (String) call("StatusUpdate" + agentQuery(agent), "")[1];
        File bundle = new File(FileConstants.MONAGENT_CONF_DIR + File.separator + agent, "unixCustomScript.zip");
        assertTrue(bundle.exists(), actions);
        assertTrue(actions.contains("unixCustomScript.zip"), actions);
        String folder = "OpManager_Script_" + script;
        // Each script sits in a folder of its own, as
        // OpManager_Script_<id>/OpManager_Script_<id>.sh.
        assertTrue(new ZipFile(bundle).getFileHeaders().stream().anyMatch(entry -> entry.getFileName().endsWith(folder + "/" + folder + ".sh")));
        // the scripts it was built from are removed
        assertFalse(new File(bundle.getParentFile(), "scripts").exists());

        // with the device's last script monitor gone, the next download removes the bundle
        value("UPDATE PolledData SET ACTIVE = false WHERE AGENT = ? AND OID = ?", "unix-" + agent, script);
        AgentRequestHandler.getInstance().sendRequest(request);
        actions = (String) call("StatusUpdate" + agentQuery(agent), "")[1];
        assertFalse(bundle.getParentFile().exists(), actions);
    }

    @Test
    public void scriptMonitorDataIsStoredFromPluginDataAndPluginDataZips() throws Exception
    {
        String agent = addAgent();
        addDevice(agent);
        String script = value("INSERT INTO ScriptDetails (COMMANDLINE, SCRIPTBODY, TIMEOUT, EXECUTEFROM) VALUES ('sh ${FileName}.sh', 'echo 5', 30, 1) RETURNING SCRIPTID");
        String poll = value("INSERT INTO PolledData (NAME, AGENT, OID, POLICYNAME, PERIOD, NUMERICTYPE, ACTIVE, THRESHOLD, PARENTOBJ, PROTOCOL) VALUES ('Script', ?, ?, 'Script', 600, 3, true, false, ?, 'SCRIPT') RETURNING POLLID",
                "unix-" + agent, script, "unix-" + agent);
        String plugin = "PluginServlet" + agentQuery(agent) + "&pluginName=OpManager_Script_";
        // No script monitor has id 0, so its data is refused.
        assertEquals("INVALID_PARAM", error(call(plugin + "0.sh", "{\"data\":\"5\",\"timedout\":false}")));
        // The output "5\n" is stored as "5", with its trailing newline dropped.
        ok(call(plugin + script + ".sh", "{\"data\":\"5\\n\",\"ct\":1765950000000,\"exit_code\":0,\"timedout\":false}"));
        assertEquals("5", stored(poll));
        ok(call(plugin + script + ".sh", "{\"data\":\"\",\"ct\":1765950060000,\"result\":false,\"error\":\"\",\"timedout\":true}"));
        // A run marked timedout stores an error naming the script's 30-second timeout instead of a
        // value.
        assertEquals("The script did not finish within 30 seconds", stored(poll));

        // the agent zips the plugin's data with the password it was given at registration
        value("UPDATE AgentObject SET AGENTPASSWORD = ? WHERE AGENTKEY = ?", "zip-" + agent, Long.parseLong(agent));
        File dir = Files.createTempDirectory("unixplugin").toFile();
        // The name follows OpManager_Plugin_<script>_1_<ct>_<agent>.txt; the ct in the data
        // becomes the row's TTIME, checked below.
        File txt = new File(dir, "OpManager_Plugin_" + script + "_1_1765950120000_" + agent + ".txt");
        Files.write(txt.toPath(), "{\"data\":\"7\",\"ct\":1765950120000,\"exit_code\":0,\"timedout\":false}".getBytes(StandardCharsets.UTF_16LE));
        File zip = zip(txt, "Plugin_" + agent + "_1.zip", "zip-" + agent);
        ok(call("PluginDataCollector" + agentQuery(agent) + "&zipname=" + zip.getName(), Files.readAllBytes(zip.toPath())));
        assertTrue(TestServer.await(() -> "7".equals(valueOrNull("SELECT VAL FROM CollectedData WHERE POLLID = ? AND TTIME = 1765950120000", Long.parseLong(poll)))));
    }

    @Test
    public void testScriptIsOfferedAndItsResultReachesTheWaitingRequest() throws Exception
    {
        String agent = addAgent();
        addDevice(agent);
        value("INSERT INTO Node (NAME, DNSNAME, ISNODE) VALUES (?, ?, true)", "unix-" + agent, "unix-" + agent + ".lan");
        value("INSERT INTO TopoObject (NAME, IPADDRESS) VALUES (?, '192.0.2.5')", "unix-" + agent);
        String script = value("INSERT INTO ScriptDetails (COMMANDLINE, SCRIPTBODY, TIMEOUT, EXECUTEFROM) VALUES ('sh ${FileName}.sh', 'echo 42', 30, 1) RETURNING SCRIPTID");
        Properties request = request(agent, "EXECUTE_SCRIPT");
        request.setProperty("FILENAME", "SCRIPT_TESTMONITOR");
        request.setProperty("ARGUMENTS", script);
        // The call blocks until the agent answers, so it runs on its own thread.
        java.util.concurrent.FutureTask<Object> result = new java.util.concurrent.FutureTask<>(() -> AgentRequestHandler.getInstance().sendRequestAndFetchResponseFromAgent(request));
        new Thread(result).start();
        JSONArray actions = actionsUntil(agent, "OpManager_Script_Test_" + script);
        // The test action is the last one gathered; its requestId goes back as monitorId so the
        // result reaches the waiting request.
        String requestId = String.valueOf(actions.getJSONObject(actions.length() - 1).get("requestId"));
        ok(call("ScriptResultHandler" + agentQuery(agent), new JSONObject().put("deployType", "ScriptDeploy").put("scriptId", Long.parseLong(script)).put("monitorId", requestId)
                .put("status", 1).put("deployResult", "42").put("endTime", System.currentTimeMillis()).toString()));
        Map<?, ?> output = (Map<?, ?>) result.get(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("42", output.get("OUTPUTDATA"));
        // A deployment status of 1 comes back to the caller as exit code 0, with deployResult as
        // the output.
        assertEquals(0, output.get("EXIT_CODE"));
    }
}
