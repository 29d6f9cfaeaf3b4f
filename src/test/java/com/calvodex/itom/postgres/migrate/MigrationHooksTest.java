/*
 * Tests two migration hooks against the scratch databases pgmig_old and pgmig_new.
 * NewDBHandler.postHandle installs SQL functions in the new database and copies figures from the
 * shared MigrationStatus into system properties. ITOMSanityTester.testSanity compares the two
 * databases table by table. Before each test both databases are recreated empty and the status's
 * table and skip lists are reset, because MigrationStatus.getStatus returns state that outlives a
 * test.
 */
package com.calvodex.itom.postgres.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.postgres.migrate.MigrationStatus;
import com.zoho.postgres.migrate.PGVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

public class MigrationHooksTest
{
    @BeforeEach
    public void databases() throws Exception
    {
        PGMigrateTestDB.recreate(PGMigrateTestDB.OLD, PGMigrateTestDB.NEW);
        MigrationStatus status = MigrationStatus.getStatus();
        status.setTables(new ArrayList<>());
        status.setSkipTables(new ArrayList<>());
    }

    private static Properties props(String db)
    {
        Properties props = PGMigrateTestDB.props(db);
        // Port is put as an Integer, not a string, alongside the url, username and password from
        // PGMigrateTestDB.
        props.put("Port", 5432);
        return props;
    }

    @Test
    public void postHandleCreatesTheFunctionsAndRecordsTheFigures() throws Exception
    {
        MigrationStatus status = MigrationStatus.getStatus();
        status.setOldVersion(new PGVersion("14.1"));
        status.setNewVersion(new PGVersion("15.4"));
        status.setTables(List.of("a", "b", "c"));
        status.setSkipTables(List.of("d"));
        // Start and end times are 200 000 ms apart, which is the source of the dump time checked
        // at the end.
        status.setStartTime(1_000_000L);
        status.setEndTime(1_200_000L);
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(PGMigrateTestDB.url(PGMigrateTestDB.NEW));
        Properties db = PGMigrateTestDB.props(PGMigrateTestDB.NEW);
        dataSource.setUser(db.getProperty("username"));
        dataSource.setPassword(db.getProperty("password"));

        // The first argument is null; only the data source on the new database is supplied.
        new NewDBHandler().postHandle(null, dataSource);

        // The created function gives the seconds between two timestamps: 10:05:30 minus 10:00:00
        // is 330.
        assertEquals("330", PGMigrateTestDB.query(PGMigrateTestDB.NEW, "SELECT timediff_sec('2026-01-01 10:05:30', '2026-01-01 10:00:00')"));
        assertEquals("2026-01-01 10:30:00", PGMigrateTestDB.query(PGMigrateTestDB.NEW, "SELECT ceiling_minutes('2026-01-01 10:37:20', 15)"));
        assertEquals("14.1", System.getProperty("metrack_oldpgversion"));
        assertEquals("15.4", System.getProperty("metrack_newpgversion"));
        // These are the sizes of the table list (a, b, c) and the skip list (d).
        assertEquals("3", System.getProperty("metrack_tablesmigrated"));
        assertEquals("1", System.getProperty("metrack_tablesskipped"));
        // 200 000 ms is 200 s, written as 3 minutes and 20 seconds.
        assertEquals("3 mins 20 secs", System.getProperty("metrack_ppmpgdumptime"));
    }

    @Test
    public void sanityPassesWhenEveryCountMatches() throws Exception
    {
        for (String db : new String[]{PGMigrateTestDB.OLD, PGMigrateTestDB.NEW})
        {
            // The same table t1, with the same two rows, exists on both sides.
            PGMigrateTestDB.exec(db, "CREATE TABLE t1 (id INT)", "INSERT INTO t1 VALUES (1), (2)");
        }
        assertTrue(new ITOMSanityTester().testSanity(props(PGMigrateTestDB.OLD), props(PGMigrateTestDB.NEW)));
        // A passing check leaves the failed list empty.
        assertEquals(List.of(), MigrationStatus.getStatus().getSanityFailedTables());
    }

    /**
     * A mixed-case table that differs is reindexed in the old database by its quoted name (the index gets a
     * new file), then named as failed; so is a skipped table that holds rows in the new database.
     */
    @Test
    public void sanityNamesTheTablesThatDiffer() throws Exception
    {
        for (String db : new String[]{PGMigrateTestDB.OLD, PGMigrateTestDB.NEW})
        {
            PGMigrateTestDB.exec(db, "CREATE TABLE \"Mixed\" (id INT PRIMARY KEY)", "INSERT INTO \"Mixed\" VALUES (1)",
                    "CREATE TABLE same (id INT)", "CREATE TABLE skipped (id INT)");
        }
        // Mixed now holds 2 rows in the old database against 1 in the new one.
        PGMigrateTestDB.exec(PGMigrateTestDB.OLD, "INSERT INTO \"Mixed\" VALUES (2)");
        // skipped is empty in the old database but holds a row in the new one.
        PGMigrateTestDB.exec(PGMigrateTestDB.NEW, "INSERT INTO skipped VALUES (1)");
        // Mixed and same are compared, while skipped is only on the skip list; same has no rows on
        // either side and must not be named.
        MigrationStatus.getStatus().setTables(List.of("Mixed", "same"));
        MigrationStatus.getStatus().setSkipTables(List.of("skipped"));
        // Mixed_pkey is PostgreSQL's default name for the primary-key index of "Mixed"; its
        // relfilenode changes when REINDEX rebuilds the index into a new file.
        String indexFile = "SELECT relfilenode FROM pg_class WHERE relname = 'Mixed_pkey'";
        String before = PGMigrateTestDB.query(PGMigrateTestDB.OLD, indexFile);

        assertFalse(new ITOMSanityTester().testSanity(props(PGMigrateTestDB.OLD), props(PGMigrateTestDB.NEW)));
        // The failed list must equal exactly these two names, in this order.
        assertEquals(List.of("Mixed", "skipped"), MigrationStatus.getStatus().getSanityFailedTables());
        // A different file number shows the index of the quoted mixed-case table was rebuilt in
        // the old database.
        assertNotEquals(before, PGMigrateTestDB.query(PGMigrateTestDB.OLD, indexFile));
    }
}
