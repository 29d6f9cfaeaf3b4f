/*
 * Runs the database analyser end to end against a PostgreSQL database made for this JVM, with a
 * temporary server home that holds the sample data dictionary and settings. The @BeforeAll step
 * creates that database and home, then points server.home and PureUtils.rootDir at it. Each test
 * rewrites dbataskconfig.xml through setActions and rebuilds the sample tables with brokenTables,
 * matchingTables or dropTables. It then triggers a run through runOnce, a child JVM, the restart
 * executor or the scheduler, and reads reports back from logs/ServerHealthCheck. All tests share
 * the one database and home, so each resets the tables and settings it relies on.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;

/**
 * The analyser's runs against a database of their own (itom_dba_test on the server's PostgreSQL),
 * with the sample data dictionary and settings of server/conf in a temporary product home.
 */
class DBAnalyzerTest {
    /**
     * Base URL without a database name; either the maintenance database itomdb or DB is appended
     * to it for each connection.
     */
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
    /** One database per test JVM, so runs of other checkouts on the same server do not meet it. */
    private static final String DB = "itom_dba_test_" + ProcessHandle.current().pid();
    /**
     * Temporary server home, created once in createHomeAndDatabase and shared by every test;
     * setServerPort and setActions write into its conf folder.
     */
    private static Path home;

    @BeforeAll
    static void createHomeAndDatabase() throws Exception {
        // Connects to itomdb rather than DB because PostgreSQL cannot drop the database a session
        // is connected to; WITH (FORCE) also ends leftover sessions on DB so the drop does not
        // fail.
        try (Connection con = DriverManager.getConnection(URL + "itomdb", "itom", "itom"); Statement stmt = con.createStatement()) {
            stmt.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
            stmt.execute("CREATE DATABASE " + DB);
        }
        // Only the files the analyser reads are copied: the task settings, the schema definitions,
        // the DBATest sample dictionary and the html folder.
        home = Files.createTempDirectory("dbahome");
        Path conf = Files.createDirectories(home.resolve("conf"));
        for (String file : new String[]{"dbataskconfig.xml", "dbatask.properties", "DatabaseSchema.conf", "schema.sql"}) {
            Files.copy(Paths.get("server/conf", file), conf.resolve(file));
        }
        FileUtils.copyDirectory(new File("server/conf/DBATest"), conf.resolve("DBATest").toFile());
        FileUtils.copyDirectory(new File("server/html"), home.resolve("html").toFile());
        // The analyser's connection settings, pointing at the per-JVM database with the same
        // credentials the helpers below use.
        Files.write(conf.resolve("database_params.conf"), ("driverName=org.postgresql.Driver\nurl=" + URL + DB + "\nusername=itom\npassword=itom\n").getBytes(StandardCharsets.UTF_8));
        // Writes port.properties with a closed port, so runs see no server by default; only the
        // restart test opens one.
        setServerPort(false);
        // Both settings must name the temporary home before any analyser class looks up its files.
        System.setProperty("server.home", home.toString());
        PureUtils.rootDir = home.toString();
        // MetaTable is created once here and never dropped, because dropTables lists only the
        // three sample tables.
        sql("CREATE TABLE IF NOT EXISTS MetaTable (ARCHIVETABLENAME VARCHAR(200), LOOKUPTABLENAME VARCHAR(200), ENDTIME VARCHAR(50))");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        try (Connection con = DriverManager.getConnection(URL + "itomdb", "itom", "itom"); Statement stmt = con.createStatement()) {
            stmt.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
        }
    }

    /** The broken database: a column missing, a size too small, no unique key (with duplicates), no foreign key (with orphans). */
    static void brokenTables() throws Exception {
        // Starts from no sample tables, so the CREATE statements below cannot collide with a
        // previous test's tables.
        dropTables();
        sql("CREATE TABLE DBATestHost (HOSTID BIGINT NOT NULL, HOSTNAME VARCHAR(50) NOT NULL, CONSTRAINT DBATestHost_PK PRIMARY KEY (HOSTID))");
        sql("CREATE TABLE DBATestInterface (IFID BIGINT NOT NULL, HOSTID BIGINT NOT NULL, IFNAME VARCHAR(50) NOT NULL, SPEED BIGINT, CONSTRAINT DBATestInterface_PK PRIMARY KEY (IFID))");
        sql("CREATE INDEX DBATestInterface_IDX0 ON DBATestInterface (IFNAME)");
        // Hosts 1 and 2 share the name alpha, which is the duplicate that a unique key on HOSTNAME
        // would reject.
        sql("INSERT INTO DBATestHost VALUES (1, 'alpha'), (2, 'alpha'), (3, 'beta')");
        // Interface 12 points at host 99, which does not exist, so it is an orphan; interfaces 10
        // and 11 point at hosts 1 and 3.
        sql("INSERT INTO DBATestInterface VALUES (10, 1, 'eth0', 100), (11, 3, 'eth0', 100), (12, 99, 'eth1', 10)");
        sql("CREATE TABLE DBATestEventLog (ID BIGSERIAL PRIMARY KEY, MESSAGE TEXT NOT NULL, LOGTIME BIGINT)");
    }

    /**
     * The sample tables with the columns, sizes and keys the scan test expects to find nothing
     * wrong with; no rows are inserted.
     */
    static void matchingTables() throws Exception {
        dropTables();
        sql("CREATE TABLE DBATestHost (HOSTID BIGINT NOT NULL, HOSTNAME VARCHAR(100) NOT NULL, IPADDRESS VARCHAR(50), CONSTRAINT DBATestHost_PK PRIMARY KEY (HOSTID), CONSTRAINT DBATestHost_UK0 UNIQUE (HOSTNAME))");
        sql("CREATE TABLE DBATestInterface (IFID BIGINT NOT NULL, HOSTID BIGINT NOT NULL, IFNAME VARCHAR(50) NOT NULL, SPEED BIGINT, CONSTRAINT DBATestInterface_PK PRIMARY KEY (IFID),"
                + " CONSTRAINT DBATestInterface_FK0 FOREIGN KEY (HOSTID) REFERENCES DBATestHost (HOSTID) ON DELETE CASCADE)");
        sql("CREATE INDEX DBATestInterface_IDX0 ON DBATestInterface (IFNAME)");
        sql("CREATE TABLE DBATestEventLog (ID BIGSERIAL PRIMARY KEY, MESSAGE TEXT NOT NULL, LOGTIME BIGINT)");
    }

    static void dropTables() throws Exception {
        // One statement drops all three tables, so the foreign key from DBATestInterface to
        // DBATestHost needs no CASCADE; IF EXISTS makes it harmless when some or all are absent.
        sql("DROP TABLE IF EXISTS DBATestInterface, DBATestHost, DBATestEventLog");
    }

    /**
     * Runs one statement on a new connection that is closed at once; under JDBC's default
     * autocommit, each call is committed when it returns.
     */
    static void sql(String statement) throws Exception {
        try (Connection con = DriverManager.getConnection(URL + DB, "itom", "itom"); Statement stmt = con.createStatement()) {
            stmt.execute(statement);
        }
    }

    static long count(String query) throws Exception {
        try (Connection con = DriverManager.getConnection(URL + DB, "itom", "itom"); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            // Reads only the first column of the first row; callers pass queries that return
            // exactly one row.
            rs.next();
            return rs.getLong(1);
        }
    }

    /** Points port.properties at a port that is listened on (the server runs) or closed. */
    static ServerSocket setServerPort(boolean running) throws IOException {
        // Port 0 lets the operating system pick a free port, so the file never names a port that
        // another process holds at that moment.
        ServerSocket socket = new ServerSocket(0);
        Files.write(home.resolve("conf/port.properties"), ("WEBSERVER_PORT=" + socket.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
        // Closing the socket leaves the port written but unlistened. When running, the open socket
        // is returned and the caller must close it.
        if (!running) {
            socket.close();
        }
        return socket;
    }

    /** Writes the shipped settings with the scheduler on (after 30 s) and, if asked, every repair on. */
    static void setActions(boolean on) throws IOException {
        // Always starts again from the shipped server/conf copy, so a previous test's changes to
        // the home copy never carry over.
        String config = new String(Files.readAllBytes(Paths.get("server/conf/dbataskconfig.xml")), StandardCharsets.UTF_8);
        if (on) {
            // Turns on every repair by replacing each exact action="false" text; an attribute
            // written any other way is left unchanged.
            config = config.replace("action=\"false\"", "action=\"true\"");
        }
        // Enables the scheduler and cuts its start delay from 1800 to 30 by exact text
        // replacement; if the shipped file spells these differently, nothing changes and no error
        // is raised.
        config = config.replace("name=\"SCHEDULER\" enabled=\"false\"", "name=\"SCHEDULER\" enabled=\"true\"").replace("name=\"start.delay\" value=\"1800\"", "name=\"start.delay\" value=\"30\"");
        Files.write(home.resolve("conf/dbataskconfig.xml"), config.getBytes(StandardCharsets.UTF_8));
    }

    /** One standalone run, answering the backup question with 1. Returns the report it wrote, or null. */
    static String runOnce() throws Exception {
        Path logs = home.resolve("logs/ServerHealthCheck");
        // Clears earlier reports so that any report found afterwards can only come from this run.
        FileUtils.deleteDirectory(logs.toFile());
        // The run reads its backup question from System.in, so a stream holding 1 and a newline
        // answers it.
        System.setIn(new ByteArrayInputStream("1\n".getBytes(StandardCharsets.UTF_8)));
        Properties props = new Properties();
        props.put("DBAType", DBAType.STANDALONE);
        // The run itself must report success; in the broken case, finding differences still counts
        // as a successful run.
        assertTrue(new DBAStarter(DBAType.STANDALONE).doDBHealthCheck(props));
        try (Stream<Path> all = reports(logs)) {
            // Takes the first report file in walk order; a run that found nothing writes none, and
            // null tells callers so.
            Path report = all.findFirst().orElse(null);
            return report == null ? null : new String(Files.readAllBytes(report), StandardCharsets.UTF_8);
        }
    }

    static Stream<Path> reports(Path logs) throws IOException {
        // Files.walk throws on a missing folder, so an absent logs folder is treated as holding no
        // reports.
        if (!Files.exists(logs)) {
            return Stream.empty();
        }
        return Files.walk(logs).filter(p -> p.getFileName().toString().startsWith("DBAnalyzer_Report_"));
    }

    @Test
    void scanReportsEachDifferenceAndNoneOnAMatchingDatabase() throws Exception {
        setActions(false);
        brokenTables();
        String report = runOnce();
        for (String issue : new String[]{"COLUMN_MISSING_IN_DB", "COLUMN_MAX_SIZE_MISMATCH_IN_DB", "UK_MISSING_IN_DB", "FIND_DUPLICATE_ROWS", "FK_MISSING_IN_DB", "FIND_ORPHANED_ROWS"}) {
            assertTrue(report.contains("SubTaskType :: " + issue), issue + " in " + report);
        }
        // With repairs off, the duplicate host stays and all three rows remain.
        assertEquals(3, count("SELECT COUNT(*) FROM DBATestHost"));

        matchingTables();
        // The same run over matching tables writes no report at all.
        assertEquals(null, runOnce());
    }

    @Test
    void actionsRepairEachDifferenceAndASecondRunFindsNothing() throws Exception {
        setActions(true);
        brokenTables();
        String report = runOnce();
        assertTrue(report.contains("Fixed Issues"), report);
        // One of the two alpha hosts was deleted, leaving 2 of 3.
        assertEquals(2, count("SELECT COUNT(*) FROM DBATestHost"));
        // The orphan of the deleted duplicate host goes too.
        assertEquals(1, count("SELECT COUNT(*) FROM DBATestInterface"));
        // HOSTNAME was widened from 50 to the dictionary's 100, and the missing IPADDRESS column
        // was added.
        assertEquals(100, count("SELECT character_maximum_length FROM information_schema.columns WHERE table_name = 'dbatesthost' AND column_name = 'hostname'"));
        assertEquals(1, count("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'dbatesthost' AND column_name = 'ipaddress'"));
        // A second run after the repairs finds nothing and writes no report.
        assertEquals(null, runOnce());
    }

    /** The README command on a fresh database: the start readies the tables, then the missing sample tables are only reported. */
    @Test
    void commandOnAFreshDatabaseReportsTheMissingTablesAndPasses() throws Exception {
        setActions(false);
        // Drops every table of the database, MetaTable included, to stand for a fresh install.
        sql("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        Path logs = home.resolve("logs/ServerHealthCheck");
        FileUtils.deleteDirectory(logs.toFile());
        // A child JVM runs the dbhealthcheck command with the test class path and the temporary
        // home; its merged output is discarded, so the child can never block on a full, unread
        // pipe.
        Process run = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "-Dserver.home=" + home,
                "com.calvodex.itom.webserver.ITOMWebServer", "dbhealthcheck").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Writes the answer to the backup question, then closes the child's stdin so that any
        // further read sees end of input.
        try (OutputStream in = run.getOutputStream()) {
            in.write("1\n".getBytes(StandardCharsets.UTF_8));
        }
        // Waits with no time limit; exit code 0 is the passing result.
        assertEquals(0, run.waitFor());
        try (Stream<Path> all = reports(logs)) {
            String report = new String(Files.readAllBytes(all.findFirst().get()), StandardCharsets.UTF_8);
            // The three sample tables must appear in the report's table list, and the report must
            // have no failures section.
            assertTrue(report.contains("Table List           \t:: [DBATestEventLog, DBATestHost, DBATestInterface]"), report);
            assertFalse(report.contains("Failures"), report);
        }
    }

    /** A table of DatabaseSchema.conf is repaired from its definition there: created when missing, a column's type set back. */
    @Test
    void actionsRepairATableOfDatabaseSchemaConf() throws Exception {
        setActions(true);
        dropTables();
        // The first run with repairs on creates all three sample tables from DatabaseSchema.conf;
        // its report is not needed.
        runOnce();
        assertEquals(3, count("SELECT COUNT(*) FROM information_schema.tables WHERE table_name IN ('dbatesthost', 'dbatestinterface', 'dbatesteventlog')"));
        // Narrowing LOGTIME to INTEGER creates a type difference that the second run must set back
        // to bigint.
        sql("ALTER TABLE DBATestEventLog ALTER COLUMN LOGTIME TYPE INTEGER");
        runOnce();
        assertEquals(1, count("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'dbatesteventlog' AND column_name = 'logtime' AND data_type = 'bigint'"));
    }

    @Test
    void restartActionAppliesTheRepairsDeferredWhileTheServerRan() throws Exception {
        setActions(true);
        brokenTables();
        // While this socket listens on the written port, the repairs are saved to
        // restartDBAAction.properties instead of applied; the socket closes when the block ends.
        try (ServerSocket server = setServerPort(true)) {
            runOnce();
        }
        // Writes a new, closed port before the restart executor runs.
        setServerPort(false);
        assertTrue(new File(home.toFile(), "conf/restartDBAAction.properties").exists());
        // IPADDRESS is still missing, which shows the repair was deferred, not done.
        assertEquals(0, count("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'dbatesthost' AND column_name = 'ipaddress'"));

        // Applies the saved repairs and deletes the file that held them.
        DBARestartExecutor.getInstance().checkAndPerformRestartAction();
        assertFalse(new File(home.toFile(), "conf/restartDBAAction.properties").exists());
        assertEquals(1, count("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'dbatesthost' AND column_name = 'ipaddress'"));
        assertEquals(100, count("SELECT character_maximum_length FROM information_schema.columns WHERE table_name = 'dbatesthost' AND column_name = 'hostname'"));
        // Repairs are off for the final check, so a clean result cannot come from repairs made
        // during that run.
        setActions(false);
        assertEquals(null, runOnce());
    }

    @Test
    void schedulerResumesTheInterruptedRunAfterItsStartDelay() throws Exception {
        matchingTables();
        // The one dropped column gives the run a single difference, in DBATestHost.
        sql("ALTER TABLE DBATestHost DROP COLUMN IPADDRESS");
        try (Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); Statement stmt = con.createStatement()) {
            // Inserts, through RelationalAPI's connection rather than the sql helper, a run named
            // DBAnalyzer_resumed with status 2 and no end time. It also inserts an audit row tying
            // DBATestHost to the highest SHCID in SHCDetails; together they stand for a run
            // stopped after that table.
            stmt.execute("INSERT INTO SHCDetails (SHCNAME, ORIGIN, STARTTIME, STATUS) VALUES ('DBAnalyzer_resumed', 1, now(), 2)");
            stmt.execute("INSERT INTO DBATableAudit (SHCID, TABLENAME, AUDITTIME) SELECT MAX(SHCID), 'DBATestHost', 0 FROM SHCDetails");
        }
        setActions(false);
        Properties props = new Properties();
        props.put("DBAType", DBAType.SCHEDULER);
        DBAStarter starter = new DBAStarter(DBAType.SCHEDULER);
        // setActions always enables the scheduler with a 30 s start delay, even with repairs off.
        starter.invokeScheduler(props);
        try (Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); Statement stmt = con.createStatement()) {
            // Polls once a second, for up to 60 s, until the resumed run records an end time.
            long end = System.currentTimeMillis() + 60000;
            boolean ended = false;
            while (!ended && System.currentTimeMillis() < end) {
                Thread.sleep(1000);
                try (ResultSet rs = stmt.executeQuery("SELECT ENDTIME FROM SHCDetails WHERE SHCNAME = 'DBAnalyzer_resumed'")) {
                    ended = rs.next() && rs.getTimestamp(1) != null;
                }
            }
            assertTrue(ended);
        } finally {
            // Stops the scheduler even when the wait times out, so it cannot keep running into
            // later tests.
            starter.stopScheduler();
        }
        // The resumed run skipped the table its first part had finished.
        assertTrue(Files.exists(home.resolve("logs/ServerHealthCheck/DBAnalyzer_resumed")));
        // reports walks only this run's folder; no DBAnalyzer_Report_ file there means the run
        // left nothing to report.
        assertFalse(reports(home.resolve("logs/ServerHealthCheck/DBAnalyzer_resumed")).findAny().isPresent());
    }
}
