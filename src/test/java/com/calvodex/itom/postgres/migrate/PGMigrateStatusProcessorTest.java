/*
 * Checks PGMigrateStatusProcessor.install against the product database named in server/conf.
 * Before each test, PGMigrateTestDB.home makes a fresh temporary home and major migration is
 * flagged through pg.migrate.major. MetaTable, FAMetaTable and RawMetaTable are then refilled with
 * rows that either stay or move later. install records the moving tables in
 * PostgresMigrationStatus, which deferred reads back, and the tests check both what was recorded
 * and which meta rows remain.
 */
package com.calvodex.itom.postgres.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class PGMigrateStatusProcessorTest
{
    /**
     * The home made for the current test; the listener test writes its config into it.
     */
    private File home;

    /**
     * Meta rows of tables still written to (ENDTIME / END_INDEX -1, equal FAMetaTable names) and of tables
     * whose data moves later.
     */
    @BeforeEach
    public void metaTables() throws Exception
    {
        home = PGMigrateTestDB.home();
        System.setProperty("pg.migrate.major", "true");
        RelationalAPI.getInstance().getConnection().close();
        // In MetaTable, a2 has -1 and stays while a1 and a3 move. In FAMetaTable, fa1 has equal
        // names and stays while the FWA row moves as fa2. In RawMetaTable, raw2 has -1 and stays
        // while raw1 moves.
        PGMigrateTestDB.exec(PGMigrateTestDB.PRODUCT,
                "DELETE FROM MetaTable", "INSERT INTO MetaTable VALUES ('a1', 'IfHourly', 1, 100), ('a2', 'DownTime', 1, -1), ('a3', 'Other', 1, 50)",
                "DELETE FROM FAMetaTable", "INSERT INTO FAMetaTable VALUES ('fa1', 'fa1'), ('FWA', 'fa2')",
                "DELETE FROM RawMetaTable", "INSERT INTO RawMetaTable VALUES ('raw1', 5), ('raw2', -1)");
    }

    private static Properties installProps()
    {
        Properties props = new Properties();
        props.setProperty("patchversion", "pv");
        props.setProperty("context", "BE");
        return props;
    }

    private static String deferred() throws Exception
    {
        // Joins all recorded rows as TABLENAME:MODULENAME:METATABLE:STATUS with commas, sorted
        // case-insensitively; with no rows, string_agg gives NULL and query returns null.
        return PGMigrateTestDB.query(PGMigrateTestDB.PRODUCT, "SELECT string_agg(TABLENAME || ':' || MODULENAME || ':' || METATABLE || ':' || STATUS, ',' ORDER BY lower(TABLENAME)) FROM PostgresMigrationStatus");
    }

    @Test
    public void installRecordsTheDeferredTablesAndKeepsTheMetaRowsAside() throws Exception
    {
        assertEquals(1, new PGMigrateStatusProcessor().install(installProps()));

        // a1, whose module is IfHourly, is recorded as IFHOURLYRATE_a1 and IFHOURLYSUM_a1 rather
        // than under its own name; the case-insensitive sort places them between fa2 and raw1.
        assertEquals("a3:OpManager:MetaTable:2,fa2:FirewallAnalyzer:FAMetaTable:2,IFHOURLYRATE_a1:OpManager:MetaTable:2,"
                + "IFHOURLYSUM_a1:OpManager:MetaTable:2,raw1:NetFlow:RawMetaTable:2", deferred());
        // All three original MetaTable rows are kept in MetaTable_129000, while MetaTable itself
        // keeps only a2.
        assertEquals("3", PGMigrateTestDB.query(PGMigrateTestDB.PRODUCT, "SELECT COUNT(*) FROM MetaTable_129000"));
        assertEquals("a2", PGMigrateTestDB.query(PGMigrateTestDB.PRODUCT, "SELECT string_agg(ARCHIVETABLENAME, ',') FROM MetaTable"));
        assertEquals("fa1", PGMigrateTestDB.query(PGMigrateTestDB.PRODUCT, "SELECT string_agg(LOOKUP_TABLENAME, ',') FROM FAMetaTable"));
        assertEquals("raw2", PGMigrateTestDB.query(PGMigrateTestDB.PRODUCT, "SELECT string_agg(LOOKUP_TABLENAME, ',') FROM RawMetaTable"));
        // 12.9.mig.bkp.dir must match the system property set by PGMigrateTestDB.home, and
        // patchversion must match the value passed in installProps.
        Properties migrateProps = new Properties();
        try (FileInputStream in = new FileInputStream(new File(home, "conf/pgmigrate_129.properties")))
        {
            migrateProps.load(in);
        }
        assertEquals("bkp", migrateProps.getProperty("12.9.mig.bkp.dir"));
        assertEquals("pv", migrateProps.getProperty("patchversion"));
    }

    @Test
    public void aListenerConfigThatCannotBeLoadedFailsTheStep() throws Exception
    {
        // Replaces the copied listener config in this test's home with one naming
        // OpMPGMigrateListenr.
        Files.write(new File(home, "conf/pgmigratelistener-config.xml").toPath(),
                "<pgmigratelisteners><listener modulename=\"OpManager\" classname=\"com.calvodex.itom.postgres.migrate.listener.OpMPGMigrateListenr\"/></pgmigratelisteners>".getBytes(StandardCharsets.UTF_8));
        // install returns 9 instead of 1, records nothing and leaves all three MetaTable rows in
        // place.
        assertEquals(9, new PGMigrateStatusProcessor().install(installProps()));
        assertEquals(null, deferred());
        assertEquals("3", PGMigrateTestDB.query(PGMigrateTestDB.PRODUCT, "SELECT COUNT(*) FROM MetaTable"));
    }
}
