/*
 * Integration tests that run the upgrade manager inside a started test server against the real
 * database, covering status rows, the framed file protocol of the central servlet, service pack
 * storage and validation, health checks and a probe running as a separate JVM. The @BeforeAll hook
 * seeds failover, probe and upgrade rows for one probe id, and @AfterAll deletes them again.
 * Several tests drive the probe side through RegionalUpgradeManagerUtil, which probeClient
 * re-initialises before each request. Status changes are read back through getCurrentUMDetails or
 * getUMDetailsForID, and are polled where the work runs asynchronously.
 */
package com.calvodex.itom.upgrade.handlers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckConstants;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.calvodex.itom.webserver.TestServer;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The upgrade manager inside the running central server, against the real database. */
public class UpgradeManagerJobsTest {

    /**
     * The one probe id used everywhere: the setup inserts rows under it, the tests read and change
     * them, and the teardown deletes them by the same id.
     */
    private static final long PROBE_ID = 917001L;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // Set before any row or server exists, so all later upgrade manager calls in this JVM run
        // in central mode; stop() sets it back to false.
        NmsUtil.isCentral = true;
        // the servers the failover table knows: this central (-1) and the probe
        sql("DELETE FROM FailOverDetails WHERE ID IN (-1, " + PROBE_ID + ")",
            "INSERT INTO FailOverDetails VALUES (-1, 'localhost', 'http', 8060, 'ACTIVE', 'PRIMARY'), (" + PROBE_ID + ", 'host-a', 'http', 8060, 'ACTIVE', 'PRIMARY')");
        // Clears the central's PRIMARY upgrade row and registers the probe with auth key key-a,
        // the key the probe clients below send by default.
        sql("DELETE FROM EEUpgradeDetails WHERE PROBEID = -1 AND SERVERMODE = 'PRIMARY'", "DELETE FROM ProbeDetails WHERE PROBEID = " + PROBE_ID,
            "INSERT INTO ProbeDetails (PROBEID, PROBENAME, AUTHKEY, STATUS) VALUES (" + PROBE_ID + ", 'probe-a', 'key-a', 'UP')");
        server = new TestServer();
        // The probe's upgrade row is inserted only after the server is up, starting at status 500
        // with the name probe-a and host-a.
        sql("DELETE FROM EEUpgradeDetails WHERE PROBEID = " + PROBE_ID,
            "INSERT INTO EEUpgradeDetails VALUES (" + PROBE_ID + ", 'PRIMARY', 500, '', '-', 'probe-a', 'PRIMARY', 'host-a', 'http://host-a:8060', '', '130000', '13.0', 'postgres', '2026-01-01 00:00:00', 'NOT INSTALLED', 'NOT INSTALLED', true, false, null, '', '')");
    }

    @AfterAll
    static void stop() throws Exception {
        // Child rows are deleted before the failover rows, mirroring the setup order in reverse.
        sql("DELETE FROM EEUpgradeDetails WHERE PROBEID = " + PROBE_ID, "DELETE FROM ProbeDetails WHERE PROBEID = " + PROBE_ID,
            "DELETE FROM FailOverDetails WHERE ID IN (-1, " + PROBE_ID + ")");
        server.stop();
        NmsUtil.isCentral = false;
    }

    private static void sql(String... statements) throws Exception {
        // All statements share one connection and one Statement, and the first one that throws
        // aborts the rest.
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    /**
     * Returns the current upgrade row of the given id, or null when there is none, so a caller's
     * get on a missing row fails with a NullPointerException.
     */
    private static Properties row(long id) {
        for (Properties p : UpgradeManagerUtil.getInstance().getCurrentUMDetails()) {
            // Both sides are compared as strings, so the match holds whatever numeric type the
            // PROBEID value comes back as.
            if (String.valueOf(id).equals(String.valueOf(p.get("PROBEID")))) {
                return p;
            }
        }
        return null;
    }

    @Test
    void statusIsWrittenReadBackAndExported() throws Exception {
        // The central row is set to 500 and the probe to 1300, so the master status below reflects
        // the probe's state alone.
        UpgradeManagerUtil.getInstance().updateUMDetails(-1, "PRIMARY", 500, "", "");
        UpgradeManagerUtil.getInstance().updateUMDetails(PROBE_ID, "PRIMARY", 1300, "", "");
        assertEquals("1300", String.valueOf(row(PROBE_ID).get("STATUS")));
        List<String> master = UpgradeManagerUtil.getInstance().getMasterStatus();
        // Exactly this one entry is expected for a probe at 1300 while the central is at 500.
        assertEquals(List.of("any_probe_upload_started"), master);
        // The export writes under the temp folder of AIM_ROOT, so that folder is made first.
        new File(NmsUtil.AIM_ROOT, "temp").mkdirs();
        String pdf = UpgradeManagerUtil.getInstance().exportUMDetailsAsPDF();
        // A PDF file begins with the bytes %PDF; the path is the failure message, so a failing run
        // shows which file was read.
        assertTrue(new String(Files.readAllBytes(new File(pdf).toPath())).startsWith("%PDF"), pdf);
    }

    /** The probe's client of the central servlet, with the probe's key or another. */
    private static void probeClient(String authKey) {
        // Always the seeded probe against this test's server, with only the key varying.
        probeClient(server.port, "probe-a", PROBE_ID, authKey);
    }

    /** A probe's client of the central servlet of the server on the port. */
    public static void probeClient(int port, String probeName, long probeId, String authKey) {
        Properties init = new Properties();
        init.put("centralHost", "127.0.0.1");
        init.put("centralPort", port);
        init.put("centralProtocol", "http");
        init.put("probeName", probeName);
        init.put("probeID", String.valueOf(probeId));
        init.put("authKey", authKey);
        // Re-initialising replaces the singleton's central address and identity, so every later
        // request goes to the given port as this probe.
        RegionalUpgradeManagerUtil.getInstance().init(init);
    }

    /**
     * Re-initialises the probe client on every call, with the headers' authKey or key-a when the
     * headers have none, then opens the servlet connection and writes the body.
     */
    private HttpURLConnection post(Properties headers, byte[] body) throws Exception {
        probeClient(headers.getProperty("authKey", "key-a"));
        HttpURLConnection connection = RegionalUpgradeManagerUtil.getInstance().getConnection("/servlet/UpgradeManagerServlet", headers);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection;
    }

    /**
     * Sends one request as type 1: a 4-byte big-endian length written by DataOutputStream, then
     * the serialized object. The reply is deserialized straight from the response stream, so
     * deSerializeObject reads that same length-prefixed form.
     */
    private PPMObject frame(PPMObject request) throws Exception {
        Properties headers = new Properties();
        headers.setProperty("requestType", "1");
        byte[] body = PPMObject.serializeObject(request);
        java.io.ByteArrayOutputStream framed = new java.io.ByteArrayOutputStream();
        new java.io.DataOutputStream(framed).writeInt(body.length);
        framed.write(body);
        HttpURLConnection connection = post(headers, framed.toByteArray());
        assertEquals(200, connection.getResponseCode());
        return PPMObject.deSerializeObject(connection.getInputStream());
    }

    @Test
    void probeFetchesServicePackInFrames() throws Exception {
        // 120000 bytes with values wrapping every 256, enough for more than two frames of 51200
        // bytes.
        byte[] pack = new byte[120000];
        for (int i = 0; i < pack.length; i++) {
            pack[i] = (byte) i;
        }
        File um = new File(com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants.UM_DIR);
        um.mkdirs();
        Files.write(new File(um, "test.ppm").toPath(), pack);
        PPMObject open = new PPMObject();
        open.setId(100);
        // Opening the session (id 100) must be answered with id 200 before file details are asked
        // for.
        assertEquals(200, frame(open).getId());
        PPMObject details = new PPMObject();
        details.setId(600);
        Properties p = new Properties();
        p.setProperty("frameSize", "51200");
        p.setProperty("fileToDowload", "test.ppm");
        details.setBytes(p);
        PPMObject answer = frame(details);
        Properties fileDetails = (Properties) answer.getObject();
        assertEquals(700, answer.getId());
        // 120000 / 51200 is about 2.34, which rounds up to 3 frames: two of 51200 bytes and a last
        // one of 17600.
        assertEquals("3", fileDetails.getProperty("numOfFrames"));
        java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            PPMObject next = new PPMObject();
            next.setId(800);
            // The position asked for is the count of bytes received so far, so with full frames
            // the requests go 0, 51200, 102400.
            next.setFilePosition(received.size());
            PPMObject data = frame(next);
            assertEquals(900, data.getId());
            received.write(data.getData());
        }
        // The concatenated frames must equal the file byte for byte.
        assertTrue(java.util.Arrays.equals(pack, received.toByteArray()));
        PPMObject close = new PPMObject();
        close.setId(1000);
        // Closing (id 1000) is answered with 400, and only then is the test file removed.
        assertEquals(400, frame(close).getId());
        Files.delete(new File(um, "test.ppm").toPath());
    }

    /** A service pack: a zip holding html/About.properties with the build and an inf.xml with the failover exclude lists. */
    private static File servicePack(String name, String build) throws Exception {
        // Written into the upgrade manager folder, where the store and validate calls look up
        // packs by name.
        File pack = new File(UpgradeManagerConstants.UM_DIR, name);
        pack.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(pack.toPath()))) {
            zip.putNextEntry(new ZipEntry("html/About.properties"));
            zip.write(("BUILD_NUMBER=" + build + "\nBUILD_VERSION=13.1\n").getBytes());
            zip.putNextEntry(new ZipEntry("inf.xml"));
            // The PostInstall toExclude and toExcludeFiles values are what storePPMProps later
            // exposes as fosSyncExcludeFolders and fosSyncExcludeFiles.
            zip.write(("<Patch PatchVersion=\"" + build + "\"><Context Name=\"CENTRAL\"><PreInstall Class=\"com/me/opmanager/migration/UpgradeBackupHandler.class\">"
                    + "<Property Name=\"build.type\" Value=\"Hotfix\"/></PreInstall><PostInstall Class=\"com/adventnet/me/opmanager/operations/server/ITOMHAPpmPostProcessor.class\">"
                    + "<Property Name=\"toExclude\" Value=\"logs\"/><Property Name=\"toExcludeFiles\" Value=\"conf/a.conf\"/></PostInstall></Context></Patch>").getBytes());
        }
        return pack;
    }

    /** The health checker under a product home: the script, the classes and the libraries it runs on, from the project folder. */
    static void installHealthChecker(File home, File project) throws Exception {
        new File(home, "bin").mkdirs();
        // REPLACE_EXISTING lets each test call this again without failing on the script copied
        // earlier.
        Files.copy(new File(project, "server/bin/serverhealthchecker.sh").toPath(), new File(home, "bin/serverhealthchecker.sh").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        File lib = new File(home, "lib");
        lib.mkdirs();
        // Uses the test class path from the surefire property and falls back to java.class.path
        // when that property is unset.
        for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            File file = new File(entry);
            File link = new File(lib, file.getName());
            // Only jars are linked, and an existing link is skipped, since createSymbolicLink
            // throws when the target path already exists.
            if (file.getName().endsWith(".jar") && !link.exists()) {
                Files.createSymbolicLink(link.toPath(), file.toPath());
            }
        }
        File classes = new File(home, "classes");
        if (!classes.exists()) {
            // The link targets the absolute path, so it resolves wherever the home folder lives.
            Files.createSymbolicLink(classes.toPath(), new File(project, "target/classes").getAbsoluteFile().toPath());
        }
    }

    /**
     * Polls the central's PRIMARY row up to 100 times, 300 ms apart (about 30 seconds), and
     * returns the last status read even when none of the awaited values appeared, so the caller's
     * assertion shows where it stopped.
     */
    private static String awaitServerStatus(String... ends) throws Exception {
        String status = null;
        for (int i = 0; i < 100; i++) {
            status = String.valueOf(UpgradeManagerUtil.getInstance().getUMDetailsForID(-1, "PRIMARY").get("STATUS"));
            if (List.of(ends).contains(status)) {
                break;
            }
            Thread.sleep(300);
        }
        return status;
    }

    /** The pack's properties are stored, an older build or a changed file is refused, the upload starts the health check. */
    @Test
    void servicePackIsStoredValidatedAndHealthChecked() throws Exception {
        installHealthChecker(new File(HealthCheckConstants.SERVER_HOME), new File("."));
        String rootDir = PureUtils.rootDir;
        // The pack calls resolve files under PureUtils.rootDir, so it points at the upgrade
        // manager's root for the test and the finally block restores the old value.
        PureUtils.rootDir = UpgradeManagerConstants.rootDir;
        try {
            servicePack("old.ppm", "0");
            UpgradeManagerUtil.getInstance().storePPMProps(null, "old.ppm", true);
            // Build 0 is older than the server, and the refusal names 13.1, the BUILD_VERSION that
            // servicePack writes.
            assertEquals("This server is at version 13.0, the service pack for version 13.1 cannot be applied to it", UpgradeManagerUtil.getInstance().validatePPM());

            File pack = servicePack("new.ppm", "130100");
            UpgradeManagerUtil.getInstance().storePPMProps(null, "new.ppm", true);
            Properties stored = UpgradeManagerUtil.getInstance().getStoredPPMProps();
            assertEquals("130100", stored.getProperty("BUILD_NUMBER"));
            assertEquals("conf/a.conf", stored.getProperty("fosSyncExcludeFiles"));
            assertEquals("logs", stored.getProperty("fosSyncExcludeFolders"));
            // An empty string means the stored pack is accepted.
            assertEquals("", UpgradeManagerUtil.getInstance().validatePPM());
            // Appending one byte after storePPMProps makes the file differ from the checksum
            // recorded when it was stored.
            Files.write(pack.toPath(), new byte[] {1}, java.nio.file.StandardOpenOption.APPEND);
            assertEquals("The checksum of the service pack new.ppm does not match, the file is changed or incomplete", UpgradeManagerUtil.getInstance().validatePPM());

            // The pack is written and stored again so its checksum matches before the upload.
            servicePack("new.ppm", "130100");
            UpgradeManagerUtil.getInstance().storePPMProps(null, "new.ppm", true);
            // the server reads the checker's texts under the home this JVM's FileConstants first saw: the checker's folders go there
            java.nio.file.Path made = new File(HealthCheckConstants.SERVER_HOME, "Patch/ServerHealthCheck").toPath();
            java.nio.file.Path read = new File(com.adventnet.nms.util.FileConstants.PATCH_DIR, "ServerHealthCheck").toPath();
            // When the two paths differ, the folder the checker writes to is replaced by a
            // symbolic link to the one the server reads. Any existing folder is deleted first and
            // its parent created, because the link cannot be made over an existing path.
            if (!made.toAbsolutePath().normalize().equals(read.toAbsolutePath().normalize())) {
                org.apache.commons.io.FileUtils.deleteDirectory(made.toFile());
                Files.createDirectories(read);
                Files.createDirectories(made.getParent());
                Files.createSymbolicLink(made, read.toAbsolutePath());
            }
            // A copy-on-write list, since pushes may be appended while the test later iterates
            // over it.
            List<String> pushed = new java.util.concurrent.CopyOnWriteArrayList<>();
            // Registers a page session under page-43 whose pushed messages land in the list; the
            // finally block removes it.
            com.calvodex.server.pns.PNSProvider.getAllSessions().put("page-43", UpgradeTextsTest.page("page-43", "user-43", pushed));
            UpgradeManagerUtil.getInstance().postUploadPPMProcess();
            // Waiting on all four end statuses stops the poll early on failure too, and the
            // assertion then shows which one was reached.
            assertEquals("3050", awaitServerStatus("3050", "700", "750", "600"));
            // the page shows the health check's progress in English with its percentage
            List<String> progress = new ArrayList<>();
            for (String push : pushed) {
                // optJSONObject yields null for pushes with no row for the central (-1), and those
                // are skipped.
                org.json.JSONObject row = new org.json.JSONObject(push).getJSONObject("opm_ShowEnterpriseUpgradeStatus").optJSONObject("-1");
                if (row != null && row.getInt("STATUS") == 2000) {
                    progress.add(row.getString("DESCRIPTION"));
                }
            }
            assertTrue(progress.containsAll(List.of("Health check started 10%", "Checking the archive 50%", "Health check completed 100%")), progress.toString());
            // The texts must be fully resolved, with no webclient. keys or :::: sequences left in
            // them.
            assertTrue(progress.stream().noneMatch(text -> text.contains("webclient.") || text.contains("::::")), progress.toString());
        } finally {
            com.calvodex.server.pns.PNSProvider.getAllSessions().remove("page-43");
            PureUtils.rootDir = rootDir;
        }
    }

    /** A failing check ends in 700 with the failure list the health checker recorded. */
    @Test
    void failedHealthCheckIsRecordedWithItsFailures() throws Exception {
        installHealthChecker(new File(HealthCheckConstants.SERVER_HOME), new File("."));
        // A file that is not a zip, under the name the check is started with directly.
        Files.write(new File(UpgradeManagerConstants.UM_DIR, "broken.ppm").toPath(), "not a zip".getBytes());
        HealthCheckService.getInstance().startHealthCheckService("broken.ppm");
        assertEquals("700", awaitServerStatus("3050", "700", "750", "600"));
        List<Properties> failures = HealthCheckService.getInstance().getSHCFailureDetails(-1, "PRIMARY", "en_US");
        // The first recorded failure carries error code SHC_1001 for this pack.
        assertEquals("SHC_1001", failures.get(0).getProperty("ErrorCode"));
    }

    /** A probe's status and its failure-log zip are taken; a GET, missing headers or a wrong key get 401. */
    @Test
    void probeStatusAndLogsAreTakenAndStrangersRefused() throws Exception {
        Properties status = new Properties();
        status.setProperty("STATUS", "3700");
        status.setProperty("SERVERMODE", "PRIMARY");
        status.setProperty("DESCRIPTION", "webclient.upgrade.manager.upgrade.success");
        status.setProperty("REMARKS", "-");
        probeClient("key-a");
        // The status goes through the servlet as the probe with key key-a, and it is read back
        // from the probe's row.
        RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(status);
        assertEquals("3700", String.valueOf(row(PROBE_ID).get("STATUS")));

        File logs = Files.createTempDirectory("probelogs").toFile();
        // Only the four zip signature bytes: the test checks that the file is stored, not that it
        // can be unpacked.
        Files.write(new File(logs, "probe-a_PRIMARY_failed.zip").toPath(), new byte[] {'P', 'K', 3, 4});
        RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(null, true, logs.getPath(), "probe-a_PRIMARY_failed.zip");
        String build = UpgradeManagerUtil.getInstance().getPPMBuildNo().getProperty("BUILD_NUMBER", "");
        // Logs are filed by the current pack's build number, or by an empty string when none is
        // stored, and then by probe name.
        assertTrue(new File(UpgradeManagerConstants.PROBE_UMLOG_DIR + build + "/probe-a/probe-a_PRIMARY_failed.zip").isFile());

        // A plain GET is refused outright.
        assertEquals("401", server.get("/servlet/UpgradeManagerServlet"));
        HttpURLConnection bare = (HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.port + "/servlet/UpgradeManagerServlet").openConnection();
        bare.setRequestMethod("POST");
        // A POST with no probe headers at all is refused as well.
        assertEquals(401, bare.getResponseCode());
        Properties wrongKey = new Properties();
        wrongKey.setProperty("requestType", "2");
        wrongKey.setProperty("authKey", "not-the-key");
        // The key is sent in the headers passed to post, so the client is set up with the wrong
        // key too.
        assertEquals(401, post(wrongKey, new byte[0]).getResponseCode());
    }

    /**
     * Asks for a retry as type 3 with id 1100 and returns 0 when the reply's leading length is 0,
     * otherwise the reply's id. The whole reply is buffered first so it can be read twice: once
     * for the length, then deserialized from the start, length prefix included.
     */
    private int retryAnswer() throws Exception {
        Properties headers = new Properties();
        headers.setProperty("requestType", "3");
        PPMObject ask = new PPMObject();
        ask.setId(1100);
        byte[] body = PPMObject.serializeObject(ask);
        java.io.ByteArrayOutputStream framed = new java.io.ByteArrayOutputStream();
        new java.io.DataOutputStream(framed).writeInt(body.length);
        framed.write(body);
        HttpURLConnection connection = post(headers, framed.toByteArray());
        byte[] answer = connection.getInputStream().readAllBytes();
        return new DataInputStream(new java.io.ByteArrayInputStream(answer)).readInt() == 0 ? 0 : PPMObject.deSerializeObject(new java.io.ByteArrayInputStream(answer)).getId();
    }

    /** A probe failed at pre-check is queued for retry and picks it up once through type 3; a reset sets every row to 500. */
    @Test
    void failedProbeRetriesOnceAndResetClearsEveryRow() throws Exception {
        // The probe's status is set to 3110 first so that a retry is due.
        UpgradeManagerUtil.getInstance().updateUMDetails(PROBE_ID, "PRIMARY", 3110, "", "");
        assertTrue(UpgradeManagerUtil.getInstance().isSpecificProbeUpgradeRetryReq(String.valueOf(PROBE_ID), "PRIMARY"));
        // The retry check also moves the probe's row to 3400.
        assertEquals("3400", String.valueOf(row(PROBE_ID).get("STATUS")));
        assertEquals(1200, retryAnswer());
        // The second ask returns 0, so the retry is handed out once.
        assertEquals(0, retryAnswer());

        UpgradeManagerUtil.getInstance().resetUpgradeStatus();
        // Every row in the table is checked, the central row included.
        for (Properties p : UpgradeManagerUtil.getInstance().getCurrentUMDetails()) {
            assertEquals("500", String.valueOf(p.get("STATUS")), String.valueOf(p));
        }
    }

    /**
     * Builds the same file-details request (id 600, frame size 51200) that
     * probeFetchesServicePackInFrames sends over HTTP.
     */
    private static PPMObject fileDetails(String name) {
        PPMObject details = new PPMObject();
        details.setId(600);
        Properties p = new Properties();
        p.setProperty("frameSize", "51200");
        p.setProperty("fileToDowload", name);
        details.setBytes(p);
        return details;
    }

    /** Frame protocol: a file outside UpgradeManager is refused and leaves no file to send frames of; a missing file is named so. */
    @Test
    void framesAreServedOnlyFromTheServicePackFolder() throws Exception {
        // The provider is driven directly, without the servlet, and closed in the finally block.
        PPMProvider provider = new PPMProvider("127.0.0.1", "probe-a", PROBE_ID);
        try {
            assertEquals(null, provider.process(fileDetails("../pom.xml")));
            PPMObject next = new PPMObject();
            next.setId(800);
            next.setFilePosition(0);
            // A frame request (id 800) after the refused name must also return null, so no file
            // was opened.
            assertEquals(null, provider.process(next));
            // process returns the serialized reply without its length prefix, so the test adds one
            // before deserializing.
            byte[] raw = provider.process(fileDetails("missing.ppm"));
            java.io.ByteArrayOutputStream framed = new java.io.ByteArrayOutputStream();
            new java.io.DataOutputStream(framed).writeInt(raw.length);
            framed.write(raw);
            PPMObject answer = PPMObject.deSerializeObject(new java.io.ByteArrayInputStream(framed.toByteArray()));
            assertEquals(700, answer.getId());
            // The missing file still gets a details reply (id 700) whose fileStatus names the
            // failure.
            assertEquals("FILE NOT FOUND", ((Properties) answer.getObject()).getProperty("fileStatus"));
        } finally {
            provider.close();
        }
    }

    /** The probe's handler of central's download request (notification 230): the list central sent, here its stored ppm.properties. */
    public static class Probe {
        /**
         * Reads the properties file named by the first argument and hands a one-element mutable
         * list to the probe's download manager.
         */
        public static void main(String[] args) throws Exception {
            Properties ppm = new Properties();
            try (InputStream in = new FileInputStream(args[0])) {
                ppm.load(in);
            }
            RegionalPPMDownloadManager.getInstance().initialize(new ArrayList<>(List.of(ppm)));
        }
    }

    private static void run(String... command) throws Exception {
        // inheritIO shows the tool's output in the test log, and a non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** A probe (a JVM of its own) fetches the signed pack from the central servlet in frames, verifies it and reports the outcome of its health check. */
    @Test
    void probeDownloadsServicePackAndReportsToCentral() throws Exception {
        installHealthChecker(new File(HealthCheckConstants.SERVER_HOME), new File("."));
        // A copy of the product home serves as the probe's home, with its own health checker
        // installed.
        File probe = TestServer.copyHome();
        installHealthChecker(probe, new File("."));
        // the probe's own database: a schema of the same database
        String schema = "probedl_" + ProcessHandle.current().pid();
        sql("DROP SCHEMA IF EXISTS " + schema + " CASCADE", "CREATE SCHEMA " + schema);
        Properties db = new Properties();
        try (InputStream in = new FileInputStream(new File(probe, "conf/database_params.conf"))) {
            db.load(in);
        }
        // The probe's database URL selects the new schema through the currentSchema parameter, so
        // its tables stay apart from the central's.
        db.setProperty("url", db.getProperty("url") + "?currentSchema=" + schema);
        try (java.io.OutputStream out = Files.newOutputStream(new File(probe, "conf/database_params.conf").toPath())) {
            db.store(out, null);
        }
        // Points the probe at this test's server as probe-a with key key-a and the seeded id.
        Files.write(new File(probe, "conf/nms_params.conf").toPath(), ("isProbe=true\nNOC_SERVER=127.0.0.1\nNOC_PORT=" + server.port
                + "\nNOC_PROTOCOL=http\nNOC_REGION_ID=probe-a\nNOC_AUTH_KEY=key-a\nNOC_PROBE_ID=" + PROBE_ID + "\n").getBytes());
        String keyStore = new File(probe, "conf/um_keystore.p12").getPath();
        String jdk = System.getProperty("java.home") + "/bin/";
        // A new RSA key pair under alias um in a PKCS12 keystore in the probe's conf folder.
        run(jdk + "keytool", "-genkeypair", "-keystore", keyStore, "-storepass", "changeit", "-alias", "um", "-dname", "CN=um", "-keyalg", "RSA");
        File pack = servicePack("probe.ppm", "130100");
        // jarsigner signs the zip in place, so the pack is stored afterwards and its checksum
        // covers the signed file.
        run(jdk + "jarsigner", "-keystore", keyStore, "-storepass", "changeit", pack.getPath(), "um");
        String rootDir = PureUtils.rootDir;
        PureUtils.rootDir = UpgradeManagerConstants.rootDir;
        try {
            UpgradeManagerUtil.getInstance().storePPMProps(null, "probe.ppm", true);
            // the upload: central's health check starts and the probe is sent the download request
            UpgradeManagerUtil.getInstance().postUploadPPMProcess();
        } finally {
            PureUtils.rootDir = rootDir;
        }
        // The child runs Probe.main on the same class path, with server.home set to the probe's
        // home, inside its bin folder. Its console output goes to console.txt and it is given the
        // stored properties file.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Dserver.home=" + probe, Probe.class.getName(), UpgradeManagerConstants.PPM_PROPERTIES)
                .directory(new File(probe, "bin")).redirectErrorStream(true).redirectOutput(new File(probe, "console.txt")).start();
        try {
            // the probe's own health check ends it: 3050 when the pack passes
            String status = "";
            // Up to 400 polls of 300 ms, about two minutes, stopping at the first end status.
            for (int i = 0; i < 400 && !List.of("3050", "700", "750", "600").contains(status); i++) {
                Thread.sleep(300);
                status = String.valueOf(row(PROBE_ID).get("STATUS"));
            }
            assertEquals("3050", status);
            // The probe's downloaded copy must equal the signed pack byte for byte.
            assertArrayEquals(Files.readAllBytes(pack.toPath()), Files.readAllBytes(new File(probe, "UpgradeManager/probe.ppm").toPath()));
        } finally {
            // Child processes are killed first and the JVM itself after, then the schema is
            // dropped once the process has exited.
            child.descendants().forEach(ProcessHandle::destroyForcibly);
            child.destroyForcibly();
            child.waitFor();
            sql("DROP SCHEMA " + schema + " CASCADE");
        }
    }
}
