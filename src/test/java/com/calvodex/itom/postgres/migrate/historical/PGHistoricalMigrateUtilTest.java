/*
 * Runs the historical-data migration end to end: it builds a throwaway server home, starts the
 * server program as a child JVM on it, and polls the new database and the migration log until the
 * expected states appear. home() must run first in each test because it sets the home field that
 * write, log, oldServer and stopServer all use. oldServer builds a separate PostgreSQL data
 * directory inside the home, which the migration itself starts and stops. The last test differs:
 * it calls the private completion method in-process through reflection against a started
 * TestServer, and it borrows that server's home.
 */
package com.calvodex.itom.postgres.migrate.historical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.postgres.migrate.PGMigrateTestDB;
import com.calvodex.itom.upgrade.handlers.UpgradeTextsTest;
import com.calvodex.itom.webserver.TestServer;
import com.calvodex.server.pns.PNSProvider;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The server program in a JVM of its own, on a server home whose new database is one of the test's on the
 * server's PostgreSQL and whose old PostgreSQL is a data directory of its own under
 * Patch/pv/BE/PostInstall/pg_migrate/pgsql_old, started by the migration itself.
 */
public class PGHistoricalMigrateUtilTest
{
    /**
     * The PostgreSQL binaries used to start the old server. oldServer links them into the old
     * server folder as its bin.
     */
    private static final String PG_BIN = "/usr/lib/postgresql/15/bin";
    /**
     * NEW is the new database the migration fills. APM is the plug-in database that moves off the
     * old server onto the server's PostgreSQL.
     */
    private static final String NEW = "pghist_new";
    private static final String APM = "pghist_apm";
    private File home;
    private Process server;

    /**
     * Runs after every test, passed or failed. The destroy is followed by waitFor so the child JVM
     * has ended before the databases are dropped. WITH (FORCE) ends any sessions still open on
     * them. The whole home folder is then deleted.
     */
    @AfterEach
    public void stopServer() throws Exception
    {
        if (server != null)
        {
            server.destroy();
            server.waitFor();
        }
        PGMigrateTestDB.exec(PGMigrateTestDB.PRODUCT, "DROP DATABASE IF EXISTS " + NEW + " WITH (FORCE)", "DROP DATABASE IF EXISTS " + APM + " WITH (FORCE)");
        run("rm", "-rf", home.getPath());
    }

    /** A server home for the migration: the post-migration step's record and the new database with its tables. */
    private void home(String migrateProps) throws Exception
    {
        // NEW is recreated first so each test starts from an empty new database before the home is
        // built on the two database names.
        PGMigrateTestDB.recreate(NEW);
        home = PGMigrateTestDB.home("pghist_old", NEW);
        // The home must be readable and traversable by others because oldServer runs initdb as the
        // postgres user, which needs to reach the folders below it.
        Files.setPosixFilePermissions(home.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
        // Patch version pv and context BE match the Patch/pv/BE/PostInstall path that oldServer
        // uses. migrateProps is appended after them, so a test can add keys such as initial.delay
        // or pass "" to add none.
        write("conf/pgmigrate_129.properties", "patchversion=pv\ncontext=BE\n12.9.mig.bkp.dir=bkp\n" + migrateProps);
        // Each run gets its own web server port so the child server does not collide with another
        // listener.
        write("conf/port.properties", "WEBSERVER_PORT=" + freePort() + "\n");
        // The project's start and stop scripts are copied into the home's bin, where the server's
        // own scripts are looked up.
        for (String script : new String[] {"startPgSQL.sh", "stopPgSQL.sh"})
        {
            write("bin/" + script, new String(Files.readAllBytes(Paths.get("server/bin", script)), StandardCharsets.UTF_8));
        }
        // Loading the schema gives the new database the tables the assertions read, such as
        // PostgresMigrationStatus, FAMetaTable and AppManagerPGMigrationDetails.
        PGMigrateTestDB.exec(NEW, new String(Files.readAllBytes(Paths.get("server/conf/schema.sql")), StandardCharsets.UTF_8));
    }

    /**
     * The path is resolved against home. Missing parent folders are created, and an existing file
     * is overwritten.
     */
    private void write(String path, String text) throws Exception
    {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Port 0 lets the system pick a free port. The socket is closed before the port is used, so
     * the port is free at that moment but not held.
     */
    private static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * Output is discarded. A non-zero exit fails the test, with the joined command line as the
     * message.
     */
    private static void run(String... command) throws Exception
    {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }

    /**
     * Returns "" while the log file does not exist yet. A poll that runs before the migration has
     * logged anything therefore sees no match instead of an exception.
     */
    private String log() throws Exception
    {
        Path log = home.toPath().resolve("logs/pghistoricalmigrate/pghistoricalmigrate_0.txt");
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    /**
     * The child uses the same java binary as this JVM. Its classpath is the surefire test class
     * path when that property is set, else java.class.path. The process is kept in server so
     * stopServer can end it, and its output goes to console.txt in the home.
     */
    private void startServer() throws Exception
    {
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "-Dserver.home=" + home,
                "com.calvodex.itom.webserver.ITOMWebServer").redirectErrorStream(true)
                .redirectOutput(new File(home, "console.txt")).start();
    }

    /**
     * Checks the condition, then sleeps a second, until the condition holds or the deadline
     * passes. It then evaluates the condition once more, so a condition met during the last sleep
     * still counts. For example, await(60, c) makes at most about 61 checks.
     */
    private static boolean await(long seconds, BooleanSupplier condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end && !condition.getAsBoolean(); )
        {
            Thread.sleep(1000);
        }
        return condition.getAsBoolean();
    }

    /**
     * Any exception counts as false, so a query on a row or table that does not exist yet simply
     * keeps the poll going.
     */
    private static boolean check(BooleanSupplierWithException condition)
    {
        try
        {
            return condition.get();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * The same shape as BooleanSupplier, except that get may throw, which lets lambdas run SQL or
     * read files directly.
     */
    private interface BooleanSupplierWithException
    {
        boolean get() throws Exception;
    }

    /** The old PostgreSQL: a data directory of the postgres user, with the role itom and its databases. */
    private File oldServer() throws Exception
    {
        // The old server's folder is the one the migration looks for. Its bin is a link to PG_BIN.
        File pgOld = new File(home, "Patch/pv/BE/PostInstall/pg_migrate/pgsql_old");
        pgOld.mkdirs();
        Files.createSymbolicLink(new File(pgOld, "bin").toPath(), Paths.get(PG_BIN));
        // initdb will not run as root, so it runs as postgres through su. That user must own the
        // folder to create data in it.
        run("chown", "postgres", pgOld.getPath());
        // Trust authentication with superuser postgres lets connect log in with an empty password.
        run("su", "postgres", "-c", PG_BIN + "/initdb -D " + pgOld + "/data -A trust -U postgres");
        return pgOld;
    }

    /**
     * The password is empty, which works only because the old server uses trust authentication.
     */
    private static Connection connect(int port, String db, String user) throws Exception
    {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/" + db, user, "");
    }

    @Test
    public void pendingTablesAndThePluginDatabaseMoveFromTheOldServerItStartsAndStops() throws Exception
    {
        // initial.delay=300 is the wait the tables take before they move, as the comment at the
        // first await notes.
        home("initial.delay=300\nthreadpool.count=3\npbRetryCount=2\n");
        // The new database gets empty tables for fa1 and fa2 but none for pghist_bad. It gets a
        // set-aside meta table listing all three, status rows for all three inserted without a
        // STATUS, and a plug-in row with STATUS 2. The first await shows these status rows read 2
        // before anything moves.
        PGMigrateTestDB.exec(NEW, "CREATE TABLE pghist_fa1 (ID INTEGER, VAL VARCHAR(20))", "CREATE TABLE pghist_fa2 (ID INTEGER, VAL VARCHAR(20))",
                "CREATE TABLE FAMetaTable_129000 (LIKE FAMetaTable)",
                "INSERT INTO FAMetaTable_129000 VALUES ('FWA', 'pghist_fa1'), ('FWA', 'pghist_fa2'), ('FWA', 'pghist_bad')",
                "INSERT INTO PostgresMigrationStatus (TABLENAME, MODULENAME, METATABLE) VALUES ('pghist_fa1', 'FirewallAnalyzer', 'FAMetaTable'),"
                        + " ('pghist_bad', 'FirewallAnalyzer', 'FAMetaTable'), ('pghist_fa2', 'FirewallAnalyzer', 'FAMetaTable')",
                "INSERT INTO AppManagerPGMigrationDetails (ID, STATUS) VALUES (1, 2)");
        // The plug-in's database URL points at the server's PostgreSQL on 5432, where APM must end
        // up.
        write("AppManager/conf/database_params.conf", "url=jdbc:postgresql://127.0.0.1:5432/" + APM + "\n");
        File pgOld = oldServer();
        // The old server runs on a free port only while this test seeds it.
        int port = freePort();
        run("sh", "server/bin/startPgSQL.sh", pgOld.getPath(), String.valueOf(port));
        try (Connection c = connect(port, "postgres", "postgres"); Statement s = c.createStatement())
        {
            s.execute("CREATE ROLE itom LOGIN SUPERUSER");
            s.execute("CREATE DATABASE pghist_old OWNER itom");
            s.execute("CREATE DATABASE " + APM + " OWNER itom");
        }
        try (Connection c = connect(port, "pghist_old", "itom"); Statement s = c.createStatement())
        {
            // pghist_fa1 holds 500 rows whose VAL is 'a' joined to the ID, so a later count can
            // check that every pairing survived the move.
            s.execute("CREATE TABLE pghist_fa1 AS SELECT i AS ID, 'a' || i AS VAL FROM generate_series(1, 500) i");
            s.execute("CREATE TABLE pghist_fa2 AS SELECT i AS ID, 'b' || i AS VAL FROM generate_series(1, 20) i");
            // pghist_bad has no table in the new database and is the one table expected to end
            // with status 1.
            s.execute("CREATE TABLE pghist_bad AS SELECT i AS ID FROM generate_series(1, 5) i");
        }
        try (Connection c = connect(port, APM, "itom"); Statement s = c.createStatement())
        {
            s.execute("CREATE TABLE AM_Monitors (RESOURCEID BIGINT PRIMARY KEY, NAME VARCHAR(50))");
            s.execute("INSERT INTO AM_Monitors VALUES (1, 'db1'), (2, 'db2')");
        }
        // The old server is stopped again, so only the migration can start it.
        run("sh", "server/bin/stopPgSQL.sh", pgOld.getPath());

        startServer();
        // The plug-in database moves as soon as the old server is up; the tables wait the 300 s the code fixes.
        assertTrue(await(120, () -> check(() -> "2".equals(PGMigrateTestDB.query(NEW, "SELECT STATUS FROM PostgresMigrationStatus WHERE TABLENAME = 'pghist_fa1'"))
                && PGMigrateTestDB.query(NEW, "SELECT STATUS FROM AppManagerPGMigrationDetails WHERE STATUS IN (0, 1)") != null)), log());
        assertEquals("2", PGMigrateTestDB.query(APM, "SELECT COUNT(*) FROM AM_Monitors"));
        // The grants need the postgres superuser's password (DBCredentialsAudit), which this server does not hold.
        assertEquals("1", PGMigrateTestDB.query(NEW, "SELECT STATUS FROM AppManagerPGMigrationDetails WHERE ENDTIME > 0 AND COMMENTS LIKE '%superpassword cannot be null'"));
        // A postmaster.pid in the data directory means the old server is running.
        assertTrue(new File(pgOld, "data/postmaster.pid").exists(), "the old server stays up for the pending tables");

        // The 420 s covers the 300 s table delay plus the moves themselves.
        assertTrue(await(420, () -> check(() -> log().contains("PG Historical data migration is completed"))), log());
        Thread.sleep(2000);
        // Expected statuses: 0 for the two moved tables and 1 for pghist_bad.
        assertEquals("pghist_bad:1,pghist_fa1:0,pghist_fa2:0",
                PGMigrateTestDB.query(NEW, "SELECT string_agg(TABLENAME || ':' || STATUS, ',' ORDER BY TABLENAME) FROM PostgresMigrationStatus"));
        assertEquals("500", PGMigrateTestDB.query(NEW, "SELECT COUNT(*) FROM pghist_fa1 WHERE VAL = 'a' || ID"));
        assertEquals("20", PGMigrateTestDB.query(NEW, "SELECT COUNT(*) FROM pghist_fa2"));
        // Only the moved tables' rows return to FAMetaTable, although the set-aside copy listed
        // pghist_bad too.
        assertEquals("pghist_fa1,pghist_fa2", PGMigrateTestDB.query(NEW, "SELECT string_agg(LOOKUP_TABLENAME, ',' ORDER BY LOOKUP_TABLENAME) FROM FAMetaTable"));
        // split with limit -1 keeps trailing empty parts, so the number of parts minus one is the
        // number of occurrences. One completion line gives two parts.
        assertEquals(1, log().split("PG Historical data migration is completed", -1).length - 1, "the wrap-up runs once");
        assertFalse(new File(pgOld, "data/postmaster.pid").exists(), "the old server is stopped");

        // The old server is restarted to see what the migration left behind. The finally block
        // stops it even when the assertion fails.
        run("sh", "server/bin/startPgSQL.sh", pgOld.getPath(), String.valueOf(port));
        try
        {
            try (Connection c = connect(port, "pghist_old", "itom"); Statement s = c.createStatement())
            {
                var rs = s.executeQuery("SELECT string_agg(tablename, ',') FROM pg_tables WHERE tablename LIKE 'pghist%'");
                rs.next();
                assertEquals("pghist_bad", rs.getString(1), "moved tables are dropped from the old server, the failed one kept");
            }
        }
        finally
        {
            run("sh", "server/bin/stopPgSQL.sh", pgOld.getPath());
        }
    }

    @Test
    public void thePluginDatabaseStopsWaitingWhenTheOldServerIsNotStarted() throws Exception
    {
        // oldServer is never called, so no pgsql_old folder exists and the plug-in move must give
        // up instead of waiting.
        home("");
        PGMigrateTestDB.exec(NEW, "INSERT INTO PostgresMigrationStatus (TABLENAME, MODULENAME, METATABLE) VALUES ('pghist_fa1', 'FirewallAnalyzer', 'FAMetaTable')",
                "INSERT INTO AppManagerPGMigrationDetails (ID, STATUS) VALUES (1, 2)");
        write("AppManager/conf/database_params.conf", "url=jdbc:postgresql://127.0.0.1:5432/" + APM + "\n");
        startServer();
        assertTrue(await(60, () -> check(() -> log().contains("APM Plugin DB data migration is completed"))), log());
        assertTrue(log().contains("pgsql_old folder is missing"));
        // The pending table is left at 2, untouched.
        assertEquals("2", PGMigrateTestDB.query(NEW, "SELECT STATUS FROM PostgresMigrationStatus"));
    }

    @Test
    public void aStartWithNoPendingTableLeavesTheOldServerAlone() throws Exception
    {
        // No status rows are inserted, so nothing is pending. The log must show that no attempt
        // was made to start the old server.
        home("");
        startServer();
        assertTrue(await(60, () -> check(() -> log().contains("Migration has been completed already"))), log());
        assertFalse(log().contains("startDBServer()"));
    }

    /** The move's completion notice and event, with the super administrator's page and another user's page open in the started server. */
    @Test
    public void theCompletionNoticeReachesTheAdministratorsPageAlone() throws Exception
    {
        TestServer started = new TestServer();
        // Taking the TestServer's home makes log() and stopServer's cleanup work on that server's
        // folders.
        home = started.home;
        List<String> admin = new CopyOnWriteArrayList<>();
        List<String> user = new CopyOnWriteArrayList<>();
        // Two fake push sessions, one for the super administrator's user id and one for user 43.
        // Each collects the messages sent to it in a thread-safe list.
        PNSProvider.getAllSessions().put("admin-43", UpgradeTextsTest.page("admin-43", String.valueOf(ITOMAAAUtil.getSuperAdminUserId()), admin));
        PNSProvider.getAllSessions().put("user-43", UpgradeTextsTest.page("user-43", "43", user));
        try
        {
            // The completion method is private, so it is reached through reflection and made
            // accessible.
            Method completed = PGHistoricalMigrateUtil.class.getDeclaredMethod("generatePgMigCompletedEvent");
            completed.setAccessible(true);
            completed.invoke(PGHistoricalMigrateUtil.getInstance());
            // The administrator gets exactly one message and the other user gets none.
            assertEquals(1, admin.size(), log());
            assertTrue(admin.get(0).contains("The historical data is moved to PostgreSQL"), admin.get(0));
            assertEquals(List.of(), user);
            // a table of OpManager that failed to move: the event tells of the failure
            PGMigrateTestDB.exec(PGMigrateTestDB.PRODUCT, "INSERT INTO PostgresMigrationStatus (TABLENAME, MODULENAME, STATUS) VALUES ('pghist_failed', 'OpManager', 1)");
            completed.invoke(PGHistoricalMigrateUtil.getInstance());
            assertEquals(NmsUtil.GetString("webclient.notify.pgsqlmigrationstats.failed"),
                    PGMigrateTestDB.query(PGMigrateTestDB.PRODUCT, "SELECT TEXT FROM Event WHERE ENTITY = 'pgMigration_info' ORDER BY EVENTID DESC LIMIT 1"));
        }
        finally
        {
            // The inserted row and both sessions are removed even on failure, then the started
            // server is stopped.
            PGMigrateTestDB.exec(PGMigrateTestDB.PRODUCT, "DELETE FROM PostgresMigrationStatus WHERE TABLENAME = 'pghist_failed'");
            PNSProvider.getAllSessions().remove("admin-43");
            PNSProvider.getAllSessions().remove("user-43");
            started.stop();
        }
    }
}
