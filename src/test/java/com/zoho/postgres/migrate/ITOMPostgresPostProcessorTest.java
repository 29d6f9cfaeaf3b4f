/*
 * Tests ITOMPostgresPostProcessor against two scratch PostgreSQL databases that PGMigrateTestDB
 * recreates before each test, the old one seeded with a two-row MetaTable and a ten-row IfRaw_a_1.
 * Each test sets up a home for a pair of databases, calls install (and revert in one test) with
 * the same install properties, and checks the return code, the migrated data, MigrationStatus and
 * the system properties the processor leaves. server.home and the failure flag are JVM-wide
 * properties, so they are restored or cleared around each test.
 */
package com.zoho.postgres.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.itom.postgres.migrate.ITOMSanityTester;
import com.calvodex.itom.postgres.migrate.NewDBHandler;
import com.calvodex.itom.postgres.migrate.PGMigrateTestDB;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ITOMPostgresPostProcessorTest
{
    /**
     * Read when the instance is built; JUnit Jupiter builds one instance per test method by
     * default, so this is the value from before that test ran.
     */
    private final String serverHome = System.getProperty("server.home");

    @BeforeEach
    public void databases() throws Exception
    {
        // Fresh databases for every test, so rows or tables left by an earlier install cannot
        // change the counts checked here.
        PGMigrateTestDB.recreate(PGMigrateTestDB.OLD, PGMigrateTestDB.NEW);
        // Only IfRaw_a_1 gets a table, holding ids 1 to 10; the DownTime row names no table.
        PGMigrateTestDB.exec(PGMigrateTestDB.OLD, "CREATE TABLE MetaTable (ARCHIVETABLENAME VARCHAR(100), LOOKUPTABLENAME VARCHAR(100), FROMTIME BIGINT, ENDTIME BIGINT)",
                "INSERT INTO MetaTable VALUES ('a_1', 'IfRaw', 1, 2), ('a_2', 'DownTime', 2, -1)",
                "CREATE TABLE IfRaw_a_1 AS SELECT i AS ID FROM generate_series(1, 10) i");
        // Otherwise a flag set by the failing-install test would make the assertNull in the first
        // test fail.
        System.clearProperty("pg.migration.install.failure");
    }

    @AfterEach
    public void restore()
    {
        // System.setProperty throws NullPointerException on a null value, so an unset home is
        // cleared instead.
        if (serverHome != null)
        {
            System.setProperty("server.home", serverHome);
        }
        else
        {
            System.clearProperty("server.home");
        }
    }

    /**
     * A new object on each call, so install and revert never share one instance.
     */
    private static Properties installProps()
    {
        Properties props = new Properties();
        props.setProperty("patchversion", "pv");
        props.setProperty("context", "BE");
        props.setProperty("db.handler", NewDBHandler.class.getName());
        props.setProperty("sanity.tester", ITOMSanityTester.class.getName());
        return props;
    }

    @Test
    public void installMigratesAndRevertUndoesIt() throws Exception
    {
        PGMigrateTestDB.home(PGMigrateTestDB.OLD, PGMigrateTestDB.NEW);
        ITOMPostgresPostProcessor processor = new ITOMPostgresPostProcessor();
        // 1 is the success code, as opposed to the 9 of a failed install.
        assertEquals(1, processor.install(installProps()));
        assertEquals("2", PGMigrateTestDB.query(PGMigrateTestDB.NEW, "SELECT COUNT(*) FROM MetaTable"));
        // The table whose data the listeners defer comes without it, named as skipped.
        assertEquals("0", PGMigrateTestDB.query(PGMigrateTestDB.NEW, "SELECT COUNT(*) FROM IfRaw_a_1"));
        // Lower case because PostgreSQL folds the unquoted name IfRaw_a_1 to ifraw_a_1.
        assertEquals(List.of("ifraw_a_1"), MigrationStatus.getStatus().getSkipTables());
        // 10:05:30 minus 10:00:00 is 5 min 30 s, that is 330 s, so the install must have created
        // timediff_sec in the new database.
        assertEquals("330", PGMigrateTestDB.query(PGMigrateTestDB.NEW, "SELECT timediff_sec('2026-01-01 10:05:30', '2026-01-01 10:00:00')"));
        assertNull(System.getProperty("pg.migration.install.failure"));

        assertEquals(1, processor.revert(installProps()));
        // to_regclass gives NULL for a relation that does not exist, so revert has dropped
        // metatable from the new database while the old one keeps its two rows.
        assertNull(PGMigrateTestDB.query(PGMigrateTestDB.NEW, "SELECT to_regclass('metatable')"));
        assertEquals("2", PGMigrateTestDB.query(PGMigrateTestDB.OLD, "SELECT COUNT(*) FROM MetaTable"));
    }

    @Test
    public void failedMigrationGivesNineAndSetsTheFailureFlag() throws Exception
    {
        // The setup created only the OLD and NEW databases, so the old side names a database the
        // migration cannot read.
        PGMigrateTestDB.home("pgmig_missing", PGMigrateTestDB.NEW);
        assertEquals(9, new ITOMPostgresPostProcessor().install(installProps()));
        assertEquals("true", System.getProperty("pg.migration.install.failure"));
    }

    /**
     * An installed database (not the one the server starts) that the tool finds not compatible: the retry reads
     * the running server's version and that of the home's binaries.
     */
    @Test
    public void installedDatabaseRetryReadsBothVersions() throws Exception
    {
        File home = PGMigrateTestDB.home("pgmig_missing", PGMigrateTestDB.NEW);
        Files.write(new File(home, "conf/Persistence/persistence-configurations.xml").toPath(), ("<persistence-configurations><configuration name=\"DBName\" value=\"postgres\"/>"
                + "<configuration name=\"StartDBServer\" value=\"false\"/></persistence-configurations>").getBytes(StandardCharsets.UTF_8));
        // Cleared in finally so a failed assertion cannot leave the property set for other tests.
        System.setProperty("installed.db.pg.migrate.not.compatible", "true");
        try
        {
            assertEquals(1, new ITOMPostgresPostProcessor().install(installProps()));
        }
        finally
        {
            System.clearProperty("installed.db.pg.migrate.not.compatible");
        }
        // Keeps only the part before the first space, dropping any build details the server
        // appends after the version number.
        String running = PGMigrateTestDB.query(PGMigrateTestDB.NEW, "SHOW server_version").split(" ")[0];
        assertEquals(running, MigrationStatus.getStatus().getOldVersion().version());
        assertEquals(running, MigrationStatus.getStatus().getNewVersion().version());
    }
}
