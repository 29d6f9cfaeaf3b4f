/*
 * Exercises the servlets an agent talks to (registration, polling, actions and file upload) and
 * its websocket, against one TestServer shared by every test here and by AgentInterfaceTest. The
 * post helpers send a request the way an agent does: query parameters in the URL, a UTF-16LE JSON
 * body holding the session unless raw bytes are given, and an optional AGENTCOMKEY header. Each
 * returns a Reply with the status, headers and body. newAgent registers through RegisterAgent with
 * the communication key and returns the agent key from the reply headers. session reads the stored
 * session id for later posts, and addDevice repoints the agent's mapping to a new device. Tests
 * check results in the database with AgentJobsTest.value, retrying with TestServer.await where the
 * server stores data after replying.
 */
package com.calvodex.opmanager.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.webserver.TestServer;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.server.websocket.NCEndPoint;

/**
 * The agent-facing servlets through the running server, with a client that plays the agent: query
 * parameters, a UTF-16LE JSON body with the session, replies in headers.
 */
public class AgentServletsTest
{
    /**
     * Set in start and read by every post, including the posts that AgentInterfaceTest makes
     * through this class.
     */
    private static TestServer server;

    @BeforeAll
    public static void start() throws Exception
    {
        // The server is created first; the root dir given to server.home below is read from
        // PureUtils after that.
        server = new TestServer();
        // The agent paths are fixed when first read in this JVM; uploads are checked against server.home.
        System.setProperty("server.home", new File(PureUtils.rootDir).getPath());
        // The agent installs from the download zip, which also makes the communication key it presents.
        AgentUtil.getMonAgentAuthKey();
    }

    @AfterAll
    public static void stop()
    {
        server.stop();
    }

    /** The reply: status, headers (lower-case names) and body. */
    record Reply(int status, Map<String, java.util.List<String>> headers, byte[] body)
    {
        /**
         * Matches header names without regard to case and returns the first value, or null if the
         * header is absent. The status line's null key never matches, because
         * equalsIgnoreCase(null) is false.
         */
        String header(String name)
        {
            for (Map.Entry<String, java.util.List<String>> e : headers.entrySet())
            {
                if (name.equalsIgnoreCase(e.getKey()))
                {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        String text()
        {
            // Decodes the body as UTF-16LE, the encoding of the agent servlets' replies. Callers
            // decode replies in another encoding themselves, as the file monitor test does with
            // UTF-8.
            return new String(body, StandardCharsets.UTF_16LE);
        }
    }

    static Reply post(String servlet, String query, String session, byte[] body, String sessionHeader) throws Exception
    {
        // A servlet name that starts with / is taken as a full path, and any other name is placed
        // under /servlet/.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + (servlet.startsWith("/") ? "" : "/servlet/") + servlet + "?" + query).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The header is sent only when given; registration passes the communication key here, and
        // later posts pass the agent's session.
        if (sessionHeader != null)
        {
            connection.setRequestProperty("AGENTCOMKEY", sessionHeader);
        }
        try (OutputStream out = connection.getOutputStream())
        {
            // Raw bytes, when given, are sent as they are and the session argument is ignored;
            // otherwise the session travels as AGENTCOMKEY in a small JSON body.
            out.write(body != null ? body : ("{\"AGENTCOMKEY\":\"" + session + "\"}").getBytes(StandardCharsets.UTF_16LE));
        }
        int status = connection.getResponseCode();
        // Statuses of 400 and above are read from the error stream, so refused requests still
        // return a Reply instead of throwing.
        byte[] reply = (status < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
        Reply r = new Reply(status, connection.getHeaderFields(), reply);
        connection.disconnect();
        return r;
    }

    static Reply post(String servlet, String query, String session) throws Exception
    {
        return post(servlet, query, session, null, null);
    }

    static String register(String agentKey, String session, String version, String uid, String dns) throws Exception
    {
        return "monagentKey=" + agentKey + "&agentVersion=" + version + "&agentUniqueID=" + uid + "&monagentDNS=" + dns
                + "&monagentID=" + dns + "&IpAddress=192.0.2.61&osName=Windows%20Server%202019&isMasterAgent=NO&timeStamp=" + System.currentTimeMillis() / 1000;
    }

    /** A new agent registered with the communication key; its key. */
    static String newAgent(String dns) throws Exception
    {
        // A unique id below 10^9 taken from the clock; the registration test shows that it becomes
        // the agent key.
        String uid = String.valueOf(System.nanoTime() % 1000000000L);
        // Registration authenticates with the communication key in the AGENTCOMKEY header and must
        // answer with the status header success.
        Reply reply = post("RegisterAgent", register("OPMAGENT", null, "12.8.537", uid, dns), communicationKey());
        assertEquals("success", reply.header("status"));
        return reply.header("agentKey");
    }

    static String communicationKey()
    {
        // The key the plugin framework holds for AGENT, which a new agent presents at
        // registration.
        return PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT");
    }

    static String session(String agentKey) throws Exception
    {
        // The session id the server gave the agent at registration, which later posts present as
        // AGENTCOMKEY.
        return AgentJobsTest.value("SELECT AGENTSESSIONID FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(agentKey));
    }

    /** Maps the agent to a managed device of its own name. */
    static String addDevice(String agentKey, String name) throws Exception
    {
        String moid = AgentJobsTest.value("INSERT INTO ManagedObject (NAME, DISPLAYNAME, STATE, STATUS, MANAGED) VALUES (?, ?, 1, 1, true) RETURNING MOID", name, name);
        AgentJobsTest.value("INSERT INTO OpManagerObject (NAME, CATEGORY, TYPE) VALUES (?, 'Server', 'Windows')", name);
        // Repoints the agent's existing mapping row to the new device rather than inserting one,
        // so the agent must have registered first.
        AgentJobsTest.value("UPDATE AgentVsMOMappings SET MOID = ? WHERE AGENTID = ?", Long.parseLong(moid), Long.parseLong(agentKey));
        return moid;
    }

    @Test
    public void agentWebsocketIsAliveWhileOpenAndToldOfNewJobs() throws Exception
    {
        // A fresh agent row; the websocket path ends in its key.
        String agentKey = String.valueOf(AgentRequestQueueTest.addAgent());
        CompletableFuture<String> pushed = new CompletableFuture<>();
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + server.port + "/ncendpoint/" + agentKey), new WebSocket.Listener()
                {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
                    {
                        // The first text frame completes the future, which is all the test waits
                        // for.
                        pushed.complete(data.toString());
                        return null;
                    }
                }).get();
        // The server reports the session alive only once the connection is open on its side, so
        // the check is awaited.
        assertTrue(TestServer.await(() -> NCEndPoint.isClientSessionAlive(agentKey)));
        Properties request = AgentRequestQueueTest.request(Long.parseLong(agentKey), "DISCOVER_SERVICES");
        request.setProperty("WMIQUERY", "select * from Win32_Service");
        request.setProperty("MONITOR_NAME", "List_WindowsServices");
        AgentRequestHandler.getInstance().sendRequest(request);
        // Queuing a request pushes a text containing Monitoring to the open socket, and it must
        // arrive within ten seconds.
        assertTrue(pushed.get(10, TimeUnit.SECONDS).contains("Monitoring"));
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get();
        // After a normal close, the server must stop reporting the session as alive.
        assertTrue(TestServer.await(() -> !NCEndPoint.isClientSessionAlive(agentKey)));
    }

    @Test
    public void newAgentRegistersWithItsKeySessionAndChecksums() throws Exception
    {
        String uid = String.valueOf(System.nanoTime() % 1000000000L);
        String query = register("OPMAGENT", null, "12.8.537", uid, "reg-" + uid + ".test");
        Reply reply = post("RegisterAgent", query, communicationKey());
        assertEquals("success", reply.header("status"));
        // The agent key given back is the same unique id that was sent.
        assertEquals(uid, reply.header("agentKey"));
        String sessionId = session(uid);
        // The session id returns AES-encrypted in AGENT_SESSIONID and must equal the one stored
        // for the agent.
        assertEquals(sessionId, AgentUtil.getAESDecryptStr(reply.header("AGENT_SESSIONID")));
        // FILEOPM_CHECKSUM is the hex SHA-256 of FileOPM.vbs under the root dir, sent
        // AES-encrypted.
        String vbsChecksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(PureUtils.rootDir, "FileOPM.vbs").toPath())));
        assertEquals(vbsChecksum, AgentUtil.getAESDecryptStr(reply.header("FILEOPM_CHECKSUM")));
        assertNotNull(reply.header("FileID"));
        assertEquals("reg-" + uid + ".test", AgentJobsTest.value("SELECT FULLNAME FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(uid)));
        // the default mapping is a known device with the agent's address, or none
        String mapped = AgentJobsTest.value("SELECT DEFAULTMAPPINGID FROM AgentVsMOMappings WHERE AGENTID = ?", Long.parseLong(uid));
        assertEquals("-1".equals(mapped) ? null : "192.0.2.61",
                AgentJobsTest.value("SELECT t.IPADDRESS FROM ManagedObject m JOIN TopoObject t ON t.NAME = m.NAME WHERE m.MOID = ?", Long.parseLong(mapped)));

        // Another version of a known agent is told to upgrade; a missing or wrong session is refused
        reply = post("RegisterAgent", register("OPMAGENT", null, "12.8.1", uid, "reg-" + uid + ".test"), communicationKey());
        // Version 12.8.1 with the same unique id re-registers the known agent and gets
        // AGENT_UPGRADE TRUE instead of a new key.
        assertEquals("TRUE", reply.header("AGENT_UPGRADE"));
        // An empty communication key is refused with errorCode Parameters are Invalid.
        reply = post("RegisterAgent", query, "");
        assertEquals("Parameters are Invalid", reply.header("errorCode"));
        // Re-registering under the agent's own key with a header that is not its session is
        // refused as UnAuthorised User.
        reply = post("RegisterAgent", register(uid, null, "12.8.537", uid, "reg-" + uid + ".test"), "not-" + sessionId);
        assertEquals("UnAuthorised User", reply.header("errorCode"));
        // A new agent of another version is stopped
        reply = post("RegisterAgent", register("OPMAGENT", null, "12.8.1", "1" + uid, "other.test"), communicationKey());
        assertEquals("TERMINATE_AGENT", reply.header("errorCode"));
    }

    @Test
    public void fileMonitorAlertRaisesAndClearsItsEvent() throws Exception
    {
        String agentKey = newAgent("fm.test");
        String device = "fm-" + agentKey + ".test";
        addDevice(agentKey, device);
        // The agent key doubles as the file monitor id, so ids differ from run to run.
        long monitorId = Long.parseLong(agentKey);
        AgentJobsTest.value("INSERT INTO filemonitors VALUES (?, 'AppLog', 'C:/logs/app.log', 5)", monitorId);
        AgentJobsTest.value("INSERT INTO FILECONTAINSASSOCIATION VALUES (?, ?)", monitorId, monitorId);
        // The template's placeholders are filled from the monitor and the alert: $MONITOR becomes
        // AppLog, $STRINGCOUNT the count passed in message, $CURRENTVALUE the quoted string
        // 'ERROR', and $THRESHOLDVALUE the 2 set here.
        AgentJobsTest.value("INSERT INTO FILECONTAINSVALUES VALUES (?, 'ERROR', '$MONITOR: $STRINGCOUNT x $CURRENTVALUE (over $THRESHOLDVALUE) at $MODIFIEDTIME', 2, false, false, 2)", monitorId);
        // The count goes last in the query, so each call appends its own value after message=.
        String query = "agentKey=" + agentKey + "&operation=triggerFileMonitoringAlert&monitorId=" + monitorId + "&fileName=app.log&alarmSeverity=2&message=";
        // A count of 3 raises a severity 2 event on FileMonitor_FileContains_<id>, and the reply
        // body is SUCCESS in UTF-8.
        Reply reply = post("AgentActionServlet", query + "3", session(agentKey));
        assertEquals("SUCCESS", new String(reply.body(), StandardCharsets.UTF_8).trim());
        String text = AgentJobsTest.value("SELECT TEXT FROM Event WHERE ENTITY = ? AND SEVERITY = 2", "FileMonitor_FileContains_" + monitorId);
        assertTrue(text.startsWith("AppLog: 3 x 'ERROR' (over 2) at "), text);
        // $MODIFIEDTIME must be filled with a time, so the text must not end with just at 2.
        assertFalse(text.endsWith(" at 2"), text);
        assertEquals("2", AgentJobsTest.value("SELECT STATUS FROM FILEMONITORSTATUS WHERE MONITORID = ?", monitorId));

        // A message of -2 clears the alert: the newest event carries the _UP_ alarm code and the
        // monitor's status becomes 5.
        post("AgentActionServlet", query + "-2", session(agentKey));
        assertEquals("FileMonitor_FileContains_UP_" + monitorId, AgentJobsTest.value("SELECT ALARMCODE FROM Event WHERE ENTITY = ? ORDER BY EVENTID DESC", "FileMonitor_FileContains_" + monitorId));
        assertEquals("5", AgentJobsTest.value("SELECT STATUS FROM FILEMONITORSTATUS WHERE MONITORID = ?", monitorId));
        // A suppressed monitor raises nothing
        AgentJobsTest.value("INSERT INTO ALARMSUPPRESSION (DEVICENAME, MONITORTYPEID, MONITORID) VALUES (?, 27, ?)", device, String.valueOf(monitorId));
        reply = post("AgentActionServlet", query + "4", session(agentKey));
        // With a suppression row holding the device, monitor type id 27 and this monitor id, the
        // alert gets an empty reply body.
        assertEquals(0, reply.body().length);
    }

    @Test
    public void uploadedZipIsStoredExtractedAndItsWmiValuesReachThePolledData() throws Exception
    {
        String agentKey = newAgent("dc.test");
        String device = "dc-" + agentKey + ".test";
        addDevice(agentKey, device);
        // Adds the expression only once across runs; the NOT EXISTS guard skips it when a row
        // already exists.
        AgentJobsTest.value("INSERT INTO WMIPolledData (COLLECTDATANAME, EXPRESSION) SELECT 'Memory Utilization', '(TotalMemory-FreeMemory)*100/TotalMemory'"
                + " WHERE NOT EXISTS (SELECT 1 FROM WMIPolledData WHERE COLLECTDATANAME = 'Memory Utilization')");
        String pollId = AgentJobsTest.value("INSERT INTO PolledData (NAME, AGENT, OID, POLICYNAME, PERIOD, NUMERICTYPE, ACTIVE, THRESHOLD, LASTTIMEVALUE, ISMULTIPLEPOLLEDDATA)"
                + " VALUES ('WMI-MemoryUtilization', ?, 'Memory Utilization', 'WMI-MemoryUtilization', 300, 3, true, false, 0, false) RETURNING POLLID", device);
        File dir = Files.createTempDirectory("agentdc").toFile();
        File txt = new File(dir, "DC_" + agentKey + "_1.txt");
        // The document key joins the polled data name, device and OID with escaped tabs. Its
        // single row of 400 and 100 makes (400-100)*100/400 = 75.0.
        Files.write(txt.toPath(), ("{\"AGENTKEY\":\"" + agentKey + "\",\"DATACOLLECTTIME\":\"" + System.currentTimeMillis() + "\",\"WMI-MemoryUtilization\\t"
                + device + "\\tMemory Utilization\":[{\"TotalMemory\":\"400\",\"FreeMemory\":\"100\"}]}").getBytes(StandardCharsets.UTF_16LE));
        File zip = new File(dir, "DC_" + agentKey + "_1.zip");
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        // The zip is encrypted with ZIP standard under this AGENTPASSWORD, which the FileID check
        // below also expects back.
        String password = AgentJobsTest.value("SELECT AGENTPASSWORD FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(agentKey));
        try (ZipFile zipFile = new ZipFile(zip, password.toCharArray()))
        {
            zipFile.addFile(txt, parameters);
        }
        // The zip bytes go as the raw body and the session goes in the header; the file is named
        // DC_<agentKey>_1.zip.
        Reply reply = post("FileCollector", "AGENTKEY=" + agentKey + "&FILENAME=" + zip.getName(), null, Files.readAllBytes(zip.toPath()), session(agentKey));
        assertEquals(200, reply.status());
        // The reply comes before the value is stored, so storage is awaited. A query error counts
        // as not yet stored.
        assertTrue(TestServer.await(() -> {
            try
            {
                return "75.0".equals(AgentJobsTest.value("SELECT VAL FROM CollectedData WHERE POLLID = ?", Long.parseLong(pollId)));
            }
            catch (Exception e)
            {
                return false;
            }
        }));

        reply = post("FileCollector", "AGENTKEY=" + agentKey + "&action=FileID", session(agentKey));
        // The FileID action returns the zip password encrypted twice with AES, so it is decrypted
        // twice.
        assertEquals(password, AgentUtil.getAESDecryptStr(AgentUtil.getAESDecryptStr(reply.header("FileID"))));
    }

    @Test
    public void wmiTestMonitorReachesTheAgentWithItsColumnsAndItsAnswerTheCaller() throws Exception
    {
        String agentKey = newAgent("wmitest.test");
        String device = "wmitest-" + agentKey + ".test";
        addDevice(agentKey, device);
        // Each agent gets its own OID, which keeps its WMIPolledData row apart from those of other
        // runs.
        String oid = "Test Memory " + agentKey;
        String classId = AgentJobsTest.value("INSERT INTO WMIClass (NAMESPACE, CLASSNAME) VALUES ('ROOT\\CIMV2', 'Win32_OperatingSystem') RETURNING CLASSID");
        AgentJobsTest.value("INSERT INTO WMIPolledData (COLLECTDATANAME, CLASSID, EXPRESSION) VALUES (?, ?, '(TotalMemory-FreeMemory)*100/TotalMemory')", oid, Long.parseLong(classId));
        AgentJobsTest.value("INSERT INTO PolledData (NAME, AGENT, PARENTOBJ, OID, POLICYNAME, PERIOD, NUMERICTYPE, ACTIVE, THRESHOLD, LASTTIMEVALUE, ISMULTIPLEPOLLEDDATA)"
                + " VALUES ('WMI-MemoryUtilization', ?, ?, ?, 'WMI-MemoryUtilization', 300, 3, true, false, 0, false)", device, device, oid);
        Properties request = AgentRequestQueueTest.request(Long.parseLong(agentKey), "TEST_MONITOR");
        request.setProperty("agentDevMoName", device);
        // The graph key joins the OID and the polled data name with _PDNAME_.
        request.setProperty("graphKey", oid + "_PDNAME_WMI-MemoryUtilization");
        String id = AgentRequestHandler.getInstance().sendRequest(request);

        String jobs = AgentRequestQueueTest.post(server.port, "agentKey=" + agentKey + "&operation=MONITORING", "{}");
        // The job carries a WQL query that selects the two columns used by the expression from the
        // monitor's class.
        assertTrue(jobs.contains("SELECT TotalMemory,FreeMemory FROM Win32_OperatingSystem"), jobs);
        AgentRequestQueueTest.post(server.port, "agentKey=" + agentKey + "&action=TEST_MONITOR&requestId=" + id, "{\"AGENT_REQUEST_ID\":\"" + id + "\",\"AGENTKEY\":\"" + agentKey
                + "\",\"WMI-MemoryUtilization\\t" + device + "\\t" + oid + "\":[{\"TotalMemory\":\"400\",\"FreeMemory\":\"100\"}]}");
        // The answer is turned into a result containing 75, from (400-100)*100/400, kept under the
        // request id.
        assertTrue(String.valueOf(AgentRequestHandler.resultMap.get(id)).contains("75"), String.valueOf(AgentRequestHandler.resultMap.get(id)));
    }

    @Test
    public void uploadNamesOutsideReceivedOrNotZipAreRefused() throws Exception
    {
        String agentKey = newAgent("names.test");
        // Each name is refused with 403: one climbing up with ../, one doing the same with an
        // encoded backslash, and one not ending in .zip.
        for (String name : new String[] {"../x.zip", "..%5Cx.zip", "x.txt"})
        {
            Reply reply = post("FileCollector", "AGENTKEY=" + agentKey + "&FILENAME=" + name, null, new byte[] {1}, session(agentKey));
            assertEquals(403, reply.status(), name);
        }
        // Nothing was written one level above received, under agent/data.
        assertFalse(new File(PureUtils.rootDir, "agent/data/x.zip").exists());
        // A well-formed name with a wrong session header is refused as UnAuthorised User.
        Reply reply = post("FileCollector", "AGENTKEY=" + agentKey + "&FILENAME=a_" + agentKey + "_1.zip", null, new byte[] {1}, "wrong");
        assertEquals("UnAuthorised User", reply.header("errorCode"));
    }

    @Test
    public void pollServesTheAgentZipItsChecksumAndTheOtherOperations() throws Exception
    {
        String agentKey = newAgent("poll.test");
        // DOWNLOAD_FILE with an empty session string returns the agent zip, whose first two
        // entries must be the MSI and the server info JSON, in that order.
        Reply zip = post("AgentRequestServlet", "agentKey=" + agentKey + "&operation=DOWNLOAD_FILE&fileName=OpManagerAgent.zip", "");
        assertEquals(200, zip.status());
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip.body())))
        {
            assertEquals("OpManagerAgent.msi", in.getNextEntry().getName());
            assertEquals("OPMAgentServerInfo.json", in.getNextEntry().getName());
        }
        String checksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zip.body()));
        Reply reply = post("AgentRequestServlet", "agentKey=" + agentKey + "&operation=CHECKSUM&fileName=OpManagerAgent.zip", "");
        // The checksum reply holds the zip's hex SHA-256 with a space on each side inside the
        // quotes, and its Content-Length matches the bytes received.
        assertTrue(reply.text().contains("\"Checksum\":\" " + checksum + " \""), reply.text());
        assertEquals(Integer.parseInt(reply.header("Content-Length")), reply.body().length);
        // the upgrader and its checksum
        Reply upgrader = post("AgentRequestServlet", "agentKey=" + agentKey + "&operation=DOWNLOAD_FILE&fileName=OpManagerAgentUpgrade.exe", "");
        assertArrayEquals(Files.readAllBytes(new File(PureUtils.rootDir, "OpManagerAgentUpgrade.exe").toPath()), upgrader.body());
        String upgraderChecksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(upgrader.body()));
        reply = post("AgentRequestServlet", "agentKey=" + agentKey + "&operation=CHECKSUM&fileName=OpManagerAgentUpgrade_SHA256", "");
        assertTrue(reply.text().contains(upgraderChecksum), reply.text());
        // an agent of a build older than 91262, told to upgrade, gets the older-signed upgrader
        reply = post("RegisterAgent", register("OPMAGENT", null, "1.0.1", agentKey, "poll.test"), communicationKey());
        assertEquals("TRUE", reply.header("AGENT_UPGRADE"));
        upgrader = post("AgentRequestServlet", "agentKey=" + agentKey + "&operation=DOWNLOAD_FILE&fileName=OpManagerAgentUpgrade.exe", "");
        assertArrayEquals(Files.readAllBytes(new File(PureUtils.rootDir, "OpManagerAgentUpgrade_125583.exe").toPath()), upgrader.body());
        assertTrue(upgrader.body().length > 0);
        upgraderChecksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(upgrader.body()));
        reply = post("AgentRequestServlet", "agentKey=" + agentKey + "&operation=CHECKSUM&fileName=OpManagerAgentUpgrade_SHA256", "");
        assertTrue(reply.text().contains(upgraderChecksum), reply.text());

        // VALIDATE_UID answers with exactly this JSON.
        assertEquals("{\"VALIDATION\":\"SUCCESS\"}", post("AgentRequestServlet", "agentKey=" + agentKey + "&operation=VALIDATE_UID", "").text());
        // TroubleShoot with agentStatus AGENT_DOWN sets the agent's STATUS to 3.
        post("AgentRequestServlet", "agentKey=" + agentKey + "&operation=TroubleShoot&agentStatus=AGENT_DOWN", "");
        assertEquals("3", AgentJobsTest.value("SELECT STATUS FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(agentKey)));

        Properties workflow = new Properties();
        workflow.setProperty("agentKey", agentKey);
        workflow.setProperty("REQUEST_TYPE", "EXECUTE_ITWORKFLOW");
        workflow.setProperty("JSON_DATA", "{\"wf\":\"restart\"}");
        // A hand-built EXECUTE_ITWORKFLOW request with its JSON_DATA; sendRequest must return an
        // id for it.
        String id = AgentRequestHandler.getInstance().sendRequest(workflow);
        assertNotNull(id);
        // The WORKFLOW reply is AES-encrypted text, and once decrypted it must list the queued id.
        String list = AgentUtil.getAESDecryptStr(post("AgentRequestServlet", "agentKey=" + agentKey + "&operation=WORKFLOW", "").text());
        assertTrue(list.contains(id), list);
    }

    @Test
    public void agentDueForUpgradeIsToldOnUploadAndPoll() throws Exception
    {
        String agentKey = newAgent("upgrade.test");
        // The stored version is set below the server's 12.8.537, so the agent is due once
        // mandatory upgrade is enabled.
        AgentJobsTest.value("UPDATE AgentObject SET AGENT_VERSION = '12.8.1' WHERE AGENTKEY = ?", Long.parseLong(agentKey));
        AgentUpgradeHandler.getInstance().enableMandatoryUpgrade();
        // Admitted only once the download zip is built
        assertTrue(AgentMsiHandler.getInstance().checkAndDownloadAgent());
        // A FileCollector post with no FILENAME, and an upload of one byte, both carry the target
        // version in AGENT_UPGRADE.
        Reply reply = post("FileCollector", "AGENTKEY=" + agentKey, session(agentKey));
        assertEquals("12.8.537", reply.header("AGENT_UPGRADE"));
        reply = post("FileCollector", "AGENTKEY=" + agentKey + "&FILENAME=u_" + agentKey + "_1.zip", null, new byte[] {1}, session(agentKey));
        assertEquals("12.8.537", reply.header("AGENT_UPGRADE"));
        String upToDate = newAgent("latest.test");
        // An agent registered at the current version gets no AGENT_UPGRADE header at all.
        assertNull(post("FileCollector", "AGENTKEY=" + upToDate, session(upToDate)).header("AGENT_UPGRADE"));
    }

    @Test
    public void queryconfIsBuiltOnThePollAndItsChecksumServedOnce() throws Exception
    {
        String agentKey = newAgent("qc.test");
        addDevice(agentKey, "qc-" + agentKey + ".test");
        // Queues the download first, so the next poll lists DOWNLOAD_QUERYCONF and leaves
        // queryconf.zip under agent/conf/<agentKey>.
        assertTrue(AgentUtil.sendDownLoadRequestForAgentKey(agentKey));
        Reply jobs = post("AgentRequestServlet", "agentKey=" + agentKey + "&operation=MONITORING", "");
        assertTrue(jobs.text().contains("DOWNLOAD_QUERYCONF"), jobs.text());
        File queryconf = new File(PureUtils.rootDir, "agent/conf/" + agentKey + "/queryconf.zip");
        assertTrue(queryconf.isFile());
        String checksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(queryconf.toPath())));
        String query = "agentKey=" + agentKey + "&operation=CHECKSUM&fileName=queryconf.zip";
        // The first CHECKSUM request for queryconf.zip returns its SHA-256; an identical second
        // request no longer contains it.
        assertTrue(post("AgentRequestServlet", query, "").text().contains(checksum));
        assertFalse(post("AgentRequestServlet", query, "").text().contains(checksum));
    }

    @Test
    public void registeredAgentIsDiscoveredAsMonitoringAgentAndItsMonitorsGoToItsQueryconf() throws Exception
    {
        long uid = System.nanoTime() % 1000000000L;
        String dns = "mon-" + uid + ".test";
        // an address of its own: a known address is not discovered again
        String ip = "10." + (uid >> 16 & 255) + "." + (uid >> 8 & 255) + "." + (uid & 255);
        // Registers with an address of its own and keeps the agentKey header of the reply.
        String agentKey = post("RegisterAgent", register("OPMAGENT", null, "12.8.537", String.valueOf(uid), dns).replace("192.0.2.61", ip), communicationKey()).header("agentKey");
        assertTrue(AgentDiscoveryHandlerTest.requests(agentKey).contains("DOWNLOAD_QUERYCONF"));
        // Once discovered as a monitoring agent, the agent's TYPE is 3.
        assertEquals("3", AgentJobsTest.value("SELECT TYPE FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(agentKey)));
        // Adds a process monitor for the device found by its DNS name; the queryconf must then
        // query Win32_Process.
        AgentJobsTest.value("INSERT INTO ProcessMonitors (MOID, PROCESSNAME) SELECT MOID, 'sqlservr.exe' FROM ManagedObject WHERE NAME = ?", dns);
        // a script monitor run by the agent
        String scriptId = AgentJobsTest.value("INSERT INTO ScriptDetails (COMMANDLINE, SCRIPTBODY, TIMEOUT, EXECUTEFROM) VALUES ('cscript ${FileName}.vbs ${DeviceName}', 'WScript.Echo 7', 30, 1) RETURNING SCRIPTID");
        AgentJobsTest.value("INSERT INTO PolledData (NAME, AGENT, PARENTOBJ, OID, PROTOCOL, PERIOD, ACTIVE) VALUES ('Script-Check', ?, ?, ?, 'SCRIPT', 300, 'true')", dns, dns, scriptId);
        post("AgentRequestServlet", "agentKey=" + agentKey + "&operation=MONITORING", "");
        String queryconf = Files.readString(new File(PureUtils.rootDir, "agent/conf/" + agentKey + "/queryconf.txt").toPath(), StandardCharsets.UTF_16LE);
        assertTrue(queryconf.contains("from Win32_Process"), queryconf);
        // ${FileName} becomes OpManager_Script_<scriptId> and ${DeviceName} the device name, and
        // the poll also writes the workflow SCRIPTMONITOR_DC.
        assertTrue(queryconf.contains("SCRIPTMONITOR_DC") && queryconf.contains("cscript OpManager_Script_" + scriptId + ".vbs " + dns), queryconf);
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(new File(PureUtils.rootDir, "agent/conf/" + agentKey + "/queryconf.zip"))))
        {
            java.util.Set<String> names = new java.util.HashSet<>();
            for (java.util.zip.ZipEntry entry; (entry = in.getNextEntry()) != null; )
            {
                names.add(entry.getName());
            }
            // The script body is packed into queryconf.zip under the same expanded name with .vbs.
            assertTrue(names.contains("OpManager_Script_" + scriptId + ".vbs"), names.toString());
        }

        // the script's test run goes to the agent with its body and command line
        Properties test = AgentRequestQueueTest.request(Long.parseLong(agentKey), "EXECUTE_SCRIPT");
        test.setProperty("FILENAME", "SCRIPT_TESTMONITOR");
        // The test run names SCRIPT_TESTMONITOR and passes the script id as its arguments. The job
        // then holds the body WScript.Echo 7 and the expanded command line.
        test.setProperty("ARGUMENTS", scriptId);
        AgentRequestHandler.getInstance().sendRequest(test);
        String jobs = post("AgentRequestServlet", "agentKey=" + agentKey + "&operation=MONITORING", "").text();
        assertTrue(jobs.contains("SCRIPT_TESTMONITOR") && jobs.contains("WScript.Echo 7") && jobs.contains(".vbs " + dns), jobs);
    }

    @Test
    public void versionIsComparedWithTheServersAgentVersion() throws Exception
    {
        String agentKey = newAgent("version.test");
        Properties props = new Properties();
        props.setProperty("monagentKey", agentKey);
        props.setProperty("agentVersion", "12.8.537");
        // Compared with the server's agent version, the same version gives 2, an older one gives
        // 1, and an unknown unique id under OPMAGENT gives 4.
        assertEquals(2, RegisterAgentImpl.getInstance().checkAgentUpgrade(props));
        props.setProperty("agentVersion", "12.8.536");
        assertEquals(1, RegisterAgentImpl.getInstance().checkAgentUpgrade(props));
        props.setProperty("monagentKey", "OPMAGENT");
        props.setProperty("agentUniqueID", "999999999999");
        assertEquals(4, RegisterAgentImpl.getInstance().checkAgentUpgrade(props));
    }

    @Test
    public void fileChecksumMismatchAndMissingFileFailTheIntegrityCheck() throws Exception
    {
        AgentMsiHandler msiHandler = AgentMsiHandler.getInstance();
        String home = new File(PureUtils.rootDir).getPath();
        // The MSI gives 1 against its recorded checksum, and 2 when the checksum passed has its
        // first character replaced by 0.
        assertEquals(1, msiHandler.checkFileIntegrityHash(AgentConstants.AGENT_MSI, home));
        assertEquals(2, msiHandler.checkFileIntegrityHash(AgentConstants.AGENT_MSI, home, "0" + msiHandler.getExactFileChecksum(AgentConstants.AGENT_MSI).substring(1)));
        // FileOPM.vbs gives 2 against its recorded checksum, and the Linux installer under its own
        // installer path gives 3.
        assertEquals(2, msiHandler.checkFileIntegrityHash("FileOPM.vbs", home));
        assertEquals(3, msiHandler.checkFileIntegrityHash("OpManagerFullStackAgent_x64Linux.install", AgentConstants.AGENT_UNIX_INSTALLER_PATH));
        // no file and no recorded checksum: nothing was verified
        assertFalse(msiHandler.validateChecksumForFile("ITOMRemoteExecutor.exe"));
    }

    @Test
    public void uploadCutOffMidwayFailsAndLeavesNoFile() throws Exception
    {
        String name = "cut_" + System.nanoTime() + ".zip";
        // A stream that yields 100 bytes of value 1 and then throws EOFException, as a closed
        // connection would. It never reports itself finished.
        ServletInputStream cut = new ServletInputStream()
        {
            int sent;

            @Override
            public int read() throws IOException
            {
                // sent counts the calls, so calls 1 to 100 return a byte and the 101st throws.
                if (sent++ < 100)
                {
                    return 1;
                }
                throw new EOFException("connection closed");
            }

            @Override
            public boolean isFinished()
            {
                return false;
            }

            @Override
            public boolean isReady()
            {
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener)
            {
            }
        };
        // A proxy request whose getInputStream gives the cut stream; every other method returns
        // null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getInputStream".equals(method.getName()) ? cut : null);
        String agentKey = String.valueOf(AgentRequestQueueTest.addAgent());
        // persistData throws a RuntimeException once the stream fails, and no partial file is left
        // under agent/data/received.
        assertThrows(RuntimeException.class, () -> AgentDataHandler.getInstance().persistData(agentKey, name, request));
        assertFalse(new File(PureUtils.rootDir, "agent/data/received/" + name).exists());
    }
}
