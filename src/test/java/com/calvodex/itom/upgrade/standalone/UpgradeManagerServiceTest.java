/*
 * Runs the upgrade runner as separate JVMs in prepared product roots and checks what it leaves
 * behind: its status page, marker files under UpgradeManager, lines in logs/startup.txt, exit
 * codes and the status rows it writes to the database. start() builds each child from this JVM's
 * java and class path, with root/bin as working folder and all output appended to console.txt.
 * Every started process is recorded and killed with its descendants after each test. The failover
 * tests use a fresh schema from inOwnSchema, passed to the children through environment variables,
 * while the probe test uses the database of a started TestServer. args() builds the whole flag
 * list, and tests change single values by index.
 */
package com.calvodex.itom.upgrade.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;
import com.calvodex.itom.webserver.TestServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

/**
 * Runs UpgradeManagerService.main in child JVMs, each in a temporary product root holding the
 * scripts and the status page of server/. The runner waits 60 s after opening its status page and
 * polls the failover table every 10 or 15 s; those waits are fixed in its code, so the two run
 * tests take about 90 and 120 s and run side by side.
 */
public class UpgradeManagerServiceTest {

    /**
     * Holds only this test's processes, since JUnit makes a new test instance for each test method
     * by default.
     */
    private final List<Process> processes = new ArrayList<>();

    @AfterEach
    public void stopChildren() {
        for (Process process : processes) {
            // Kills the process tree, descendants first, so processes started by a runner do not
            // outlive the test.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
    }

    @Test
    @Execution(ExecutionMode.CONCURRENT)
    public void plainRunServesProgressRunsTheScriptsAndStartsTheProduct(@TempDir Path root) throws Exception {
        // A port free at this moment, on which the child serves its status page.
        int port = freePort();
        Process runner = start(root(root), Map.of(), args(port, false, true, false));
        String progress = null;
        // Polls until a page shows progress or the runner ends; a page that cannot be read counts
        // as empty.
        while (runner.isAlive() && progress == null) {
            String page = page(port);
            // Group 1 is the status text ending in "% Completed", group 2 the number in the
            // percentage span.
            Matcher matcher = Pattern.compile("<p id=\"status\">([^<]*% Completed)</p>\\s*<p id=\"progress\" style=\"display:inline\">Completed: <span id=\"percentage\">(\\d+)<").matcher(page);
            // For status "Copying files 45% Completed" and percentage 45 this gives "45 Copying
            // files 45% Completed".
            progress = matcher.find() ? matcher.group(2) + " " + matcher.group(1) : null;
            Thread.sleep(500);
        }
        // The backreference \1 requires the percentage span to equal the percent shown in the
        // status text.
        assertTrue(progress != null && progress.matches("(\\d+) .* \\1% Completed"), String.valueOf(progress));
        // Up to 120 s, since the runner waits 60 s after opening its page before it finishes.
        assertTrue(runner.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, runner.exitValue());
        assertTrue(Files.exists(root.resolve("UpgradeManager/upgrade_success.txt")));
        assertTrue(Files.notExists(root.resolve("UpgradeManager/upgrade_failed.txt")));
        // The product start is checked through the line it leaves in logs/startup.txt.
        assertTrue(Files.readString(root.resolve("logs/startup.txt")).contains("product start requested"));
    }

    @Test
    @Execution(ExecutionMode.CONCURRENT)
    public void failoverHandshakeOverTheDatabase(@TempDir Path temp) throws Exception {
        inOwnSchema((statement, dbEnv) -> {
            // The failover tracker starts at -1.
            statement.execute("INSERT INTO FOUpgradeTrackerDetails VALUES (-1)");
            // Two statements in one call: the UPDATE sets 3500 on any row of probe -1 the schema
            // already holds, and the INSERT adds the STANDBY row with 3500.
            statement.execute("UPDATE EEUpgradeDetails SET STATUS = 3500 WHERE PROBEID = -1; INSERT INTO EEUpgradeDetails (PROBEID, SERVERMODE, STATUS) VALUES (-1, 'STANDBY', 3500)");
            Map<String, String> env = new HashMap<>(dbEnv);
            env.put("UPD_EXIT_CODE", "1");

            Path primaryRoot = root(temp.resolve("primary"));
            Path secondaryRoot = root(temp.resolve("secondary"));
            Properties error = new Properties();
            error.setProperty("errorCode", "DISK_SPACE");
            Properties remarksFile = new Properties();
            // The remarks file is a serialized Properties holding ErrorDetailsList; the runner is
            // expected to pass that list on as preCheckFailureList in the REMARKS column.
            remarksFile.put("ErrorDetailsList", new ArrayList<>(List.of(error)));
            Files.createDirectories(secondaryRoot.resolve("Patch"));
            try (OutputStream out = Files.newOutputStream(secondaryRoot.resolve("Patch/UpgradeFailureRemarks.err"));
                    ObjectOutputStream oos = new ObjectOutputStream(out)) {
                oos.writeObject(remarksFile);
            }
            // The primary's wrapper succeeds, the secondary's fails (UPD_EXIT_CODE).
            Process primary = start(primaryRoot, dbEnv, args(freePort(), true, true, false));
            // Only the secondary gets UPD_EXIT_CODE, and it runs as STANDBY (isPrimary false).
            Process secondary = start(secondaryRoot, env, args(freePort(), true, false, false));

            // The secondary upgrades only after the primary's 500, and records its failure
            // with the remarks.
            assertTrue(secondary.waitFor(170, TimeUnit.SECONDS));
            assertEquals(0, secondary.exitValue());
            // The tracker holds 500 once the primary has upgraded.
            assertEquals(500, value(statement, "SELECT CURRENT_STATUS FROM FOUpgradeTrackerDetails"));
            assertTrue(Files.exists(primaryRoot.resolve("UpgradeManager/upgrade_success.txt")));
            assertEquals(3700, value(statement, "SELECT STATUS FROM EEUpgradeDetails WHERE SERVERMODE = 'PRIMARY'"));
            assertEquals(3110, value(statement, "SELECT STATUS FROM EEUpgradeDetails WHERE SERVERMODE = 'STANDBY'"));
            try (ResultSet rs = statement.executeQuery("SELECT REMARKS FROM EEUpgradeDetails WHERE SERVERMODE = 'STANDBY'")) {
                rs.next();
                // REMARKS is Base64 with '+' written as '.', so the replacement is undone before
                // decoding.
                byte[] remarks = Base64.getDecoder().decode(rs.getString(1).replace('.', '+'));
                try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(remarks))) {
                    assertEquals(List.of(error), ((Properties) ois.readObject()).get("preCheckFailureList"));
                }
            }
            assertTrue(primary.isAlive(), "the primary waits for the secondary's 700");

            // The secondary's product has started again: its startup run writes 700, which
            // releases the primary, and waits for the primary's startup (800).
            Process startup = start(secondaryRoot, env, args(freePort(), true, false, true));
            assertTrue(primary.waitFor(40, TimeUnit.SECONDS));
            assertEquals(0, primary.exitValue());
            assertEquals(700, value(statement, "SELECT CURRENT_STATUS FROM FOUpgradeTrackerDetails"));
            assertTrue(startup.isAlive());
            // The test writes 800 itself, standing in for the primary's product start.
            statement.execute("UPDATE FOUpgradeTrackerDetails SET CURRENT_STATUS = 800");
            assertTrue(startup.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, startup.exitValue());
            // One startup line per run that ended in a product start in that root: one for the
            // primary, two for the secondary's two runs.
            assertEquals(1, Files.readAllLines(primaryRoot.resolve("logs/startup.txt")).size());
            assertEquals(2, Files.readAllLines(secondaryRoot.resolve("logs/startup.txt")).size());
        });
    }

    /** A DR secondary whose mirror of the primary's home fails reports the failure, not 3700. */
    @Test
    @Execution(ExecutionMode.CONCURRENT)
    public void failedDRMirrorIsReportedAsFailed(@TempDir Path temp) throws Exception {
        inOwnSchema((statement, dbEnv) -> {
            // the primary has upgraded (500)
            statement.execute("INSERT INTO FOUpgradeTrackerDetails VALUES (500)");
            statement.execute("INSERT INTO EEUpgradeDetails (PROBEID, SERVERMODE, STATUS) VALUES (-1, 'STANDBY', 3500)");
            Path root = root(temp.resolve("dr"));
            String[] args = args(freePort(), true, false, false);
            // Index 25 is the value after -isMultiNodeFOS in the list built by args().
            args[25] = "true"; // -isMultiNodeFOS
            Map<String, String> env = new HashMap<>(dbEnv);
            // masterInstallationDir names a folder that is never created, so the mirror has
            // nothing to copy from.
            env.putAll(Map.of("isRunningAsDR", "true", "masterInstallationDir", temp.resolve("missing").toString(),
                    "fosSyncExcludeFiles", "", "fosSyncExcludeFolders", "", "masterIP", "127.0.0.1"));
            Process dr = start(root, env, args);
            // its own upgrade succeeds (3700)
            while (dr.isAlive() && value(statement, "SELECT STATUS FROM EEUpgradeDetails WHERE SERVERMODE = 'STANDBY'") != 3700) {
                Thread.sleep(500);
            }
            // the primary has started (800): the DR node mirrors its home, which is missing
            statement.execute("UPDATE FOUpgradeTrackerDetails SET CURRENT_STATUS = 800");
            assertTrue(dr.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, dr.exitValue());
            // The final status is 3100 where a good mirror would leave 3700.
            assertEquals(3100, value(statement, "SELECT STATUS FROM EEUpgradeDetails WHERE SERVERMODE = 'STANDBY'"));
        });
    }

    /**
     * A probe's run reports to its central, here the started server: 3400 when the upgrade starts,
     * then, the wrapper failing, the zip of its logs and 3100.
     */
    @Test
    @Execution(ExecutionMode.CONCURRENT)
    public void probeRunReportsToTheRunningCentral(@TempDir Path root) throws Exception {
        TestServer central = new TestServer();
        // The probe rows go into the started server's own database, not into a separate schema.
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM ProbeDetails WHERE PROBEID = 917002");
            statement.execute("INSERT INTO ProbeDetails (PROBEID, PROBENAME, AUTHKEY, STATUS) VALUES (917002, 'probe-b', 'key-b', 'UP')");
            statement.execute("DELETE FROM EEUpgradeDetails WHERE PROBEID = 917002");
            statement.execute("INSERT INTO EEUpgradeDetails (PROBEID, SERVERMODE, STATUS) VALUES (917002, 'PRIMARY', 3300)");
            try {
                String[] args = args(freePort(), false, true, false);
                // Index 7 is the value after -isProbe.
                args[7] = "true";
                // The environment points the probe run at the started central and gives the name,
                // key and id of the seeded ProbeDetails row.
                Process runner = start(root(root), Map.of("nocServer", "127.0.0.1", "nocPort", String.valueOf(central.port), "nocProtocol", "http",
                        "regionID", "probe-b", "authKey", "key-b", "probeID", "917002", "UPD_EXIT_CODE", "1"), args);
                // statuses are read as they come: the central's own background tasks may later write the row
                assertEquals(3400, awaitStatus(runner, statement, 3400));
                assertEquals(3100, awaitStatus(runner, statement, 3100));
                assertTrue(runner.waitFor(120, TimeUnit.SECONDS));
                assertEquals(0, runner.exitValue());
                String build = UpgradeManagerUtil.getInstance().getPPMBuildNo().getProperty("BUILD_NUMBER", "");
                // The zip path is built from PROBE_UMLOG_DIR, the build number, the probe name and
                // the server mode.
                assertTrue(new File(UpgradeManagerConstants.PROBE_UMLOG_DIR + build + "/probe-b/probe-b_PRIMARY_failed.zip").isFile());
            } finally {
                statement.execute("DELETE FROM EEUpgradeDetails WHERE PROBEID = 917002");
                statement.execute("DELETE FROM ProbeDetails WHERE PROBEID = 917002");
                central.stop();
            }
        }
    }

    @Test
    @Execution(ExecutionMode.CONCURRENT)
    public void wrongUseExitsWithItsCode(@TempDir Path root) throws Exception {
        Process fewArgs = start(root(root), Map.of(), new String[]{"-localPort", "8060"});
        assertTrue(fewArgs.waitFor(60, TimeUnit.SECONDS));
        // Too few arguments end the runner with code 2.
        assertEquals(2, fewArgs.exitValue());

        String[] badPort = args(freePort(), false, true, false);
        // Index 3 is the port value; a non-numeric port ends the runner with code 100.
        badPort[3] = "80a";
        // The root prepared above is used as it is, since root() would fail copying files that
        // already exist.
        Process badPortRun = start(root, Map.of(), badPort);
        assertTrue(badPortRun.waitFor(60, TimeUnit.SECONDS));
        assertEquals(100, badPortRun.exitValue());
    }

    private static String[] args(int port, boolean isFailover, boolean isPrimary, boolean isSecondaryStartup) {
        return new String[]{"-isSecondaryUpgradeStartup", String.valueOf(isSecondaryStartup), "-localPort", String.valueOf(port),
            "-isSSLEnabled", "false", "-isProbe", "false", "-isFailover", String.valueOf(isFailover), "-isMickeyFO", "false",
            "-isAPMUpgrade", "false", "-isPrimaryUpgrade", String.valueOf(isPrimary), "-peerUrl", "localhost",
            "-dcStandbyURL", "localhost", "-isQPPMUpgrade", "false", "-isSecondaryUpgradeStartup", String.valueOf(isSecondaryStartup),
            "-isMultiNodeFOS", "false", "-serverMode", isPrimary ? "PRIMARY" : "STANDBY", "-isStandaloneProbeUpgrade", "false",
            "-UpdClassPath", "../lib"};
    }

    interface SchemaRun {
        void run(Statement statement, Map<String, String> dbEnv) throws Exception;
    }

    /**
     * Runs the given steps in a schema of their own, made from server/conf/schema.sql and dropped
     * after; dbEnv holds the runner's settings for it.
     */
    private static void inOwnSchema(SchemaRun steps) throws Exception {
        Properties db = new Properties();
        try (FileInputStream in = new FileInputStream("server/conf/database_params.conf")) {
            db.load(in);
        }
        // The pid and nanoTime make the name unique across the concurrent tests and across JVMs.
        String schema = "um_test_" + ProcessHandle.current().pid() + "_" + System.nanoTime();
        try (Connection connection = DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"));
                Statement statement = connection.createStatement()) {
            statement.execute("CREATE SCHEMA " + schema);
            try {
                // schema.sql then creates its tables in the new schema.
                statement.execute("SET search_path TO " + schema);
                statement.execute(Files.readString(Paths.get("server/conf/schema.sql")));
                // The children reach the same schema through currentSchema in the URL.
                steps.run(statement, Map.of("driverName", db.getProperty("driverName"), "url", db.getProperty("url") + "?currentSchema=" + schema,
                        "userName", db.getProperty("username"), "password", db.getProperty("password")));
            } finally {
                // CASCADE drops every table in the schema with it, even after a failed step.
                statement.execute("DROP SCHEMA " + schema + " CASCADE");
            }
        }
    }

    /**
     * A product root with the runner's scripts and status page from server/.
     */
    private static Path root(Path root) throws Exception {
        Path server = Paths.get("server");
        Files.createDirectories(root.resolve("bin"));
        Files.createDirectories(root.resolve("UpgradeManager"));
        Files.createDirectories(root.resolve("apiclient/fluidicv2"));
        for (String file : Arrays.asList("bin/UpdPreCleanup.sh", "bin/UpdateManagerWrapper.sh", "bin/run.sh", "apiclient/fluidicv2/updPage.html")) {
            // Files.copy throws if the target exists, so each call needs a new root.
            Files.copy(server.resolve(file), root.resolve(file));
        }
        return root;
    }

    private Process start(Path root, Map<String, String> env, String[] args) throws Exception {
        // Under Maven Surefire the test class path is in surefire.test.class.path; otherwise this
        // JVM's own class path is used.
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), UpgradeManagerService.class.getName()));
        command.addAll(Arrays.asList(args));
        // The child runs from root/bin, and its output and errors go to one console.txt file per
        // root.
        ProcessBuilder builder = new ProcessBuilder(command).directory(root.resolve("bin").toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(root.resolve("console.txt").toFile()));
        builder.environment().putAll(env);
        Process process = builder.start();
        processes.add(process);
        return process;
    }

    private static String page(int port) {
        // Any failure, such as the page not being up yet, gives an empty string, so the callers
        // keep polling.
        try (java.io.InputStream in = new URL("http://127.0.0.1:" + port + "/").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Reads the integer in the first column of the first row of the query.
     */
    private static int value(Statement statement, String query) throws Exception {
        try (ResultSet rs = statement.executeQuery(query)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static int awaitStatus(Process runner, Statement statement, int expected) throws Exception {
        // Read once before the loop, so a status already reached returns at once; if the runner
        // ends first, the last value read is returned for the caller's assertion.
        int status = value(statement, "SELECT STATUS FROM EEUpgradeDetails WHERE PROBEID = 917002");
        while (runner.isAlive() && status != expected) {
            Thread.sleep(300);
            status = value(statement, "SELECT STATUS FROM EEUpgradeDetails WHERE PROBEID = 917002");
        }
        return status;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed on return so a child can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
