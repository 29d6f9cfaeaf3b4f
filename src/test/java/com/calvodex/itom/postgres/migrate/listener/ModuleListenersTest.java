/*
 * Checks each module's migration listener against fixed meta-table rows in the product database.
 * getTableDetails lists the tables a module would move. removeMetaTableEntries then deletes their
 * rows once a copy is set aside as the meta table's _129000 table, and handlePostMigration puts
 * one moved table's rows back from that copy. metaTables resets MetaTable, FAMetaTable and
 * RawMetaTable before each test, so the expected lists depend on those rows alone.
 */
package com.calvodex.itom.postgres.migrate.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.itom.postgres.migrate.PGMigrateTestDB;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ModuleListenersTest
{
    @BeforeEach
    public void metaTables() throws Exception
    {
        PGMigrateTestDB.home();
        RelationalAPI.getInstance().getConnection().close();
        // The rows cover each case: a2 appears twice under the same name, a6 and raw2 have -1 as
        // their end, FAMetaTable has one FWA row and one other, and raw1 ends at 5.
        PGMigrateTestDB.exec(PGMigrateTestDB.PRODUCT,
                "DELETE FROM MetaTable", "INSERT INTO MetaTable VALUES ('a1', 'IfHourly', 1, 100), ('a2', 'DownTime', 1, 100), ('a2', 'DownTime', 100, 200),"
                        + " ('a4', 'IfRaw', 1, 100), ('a5', 'Other', 1, 100), ('a6', 'IfRaw', 1, -1)",
                "DELETE FROM FAMetaTable", "INSERT INTO FAMetaTable VALUES ('fa1', 'fa1'), ('FWA', 'fa2')",
                "DELETE FROM RawMetaTable", "INSERT INTO RawMetaTable VALUES ('raw1', 5), ('raw2', -1)");
    }

    /**
     * What the status processor does before the data moves: keeps a copy of each meta table, then lets the
     * listener remove the moved tables' rows.
     */
    private static void setAside(PGMigrateListener listener, String metaTable) throws Exception
    {
        // The copy is dropped and rebuilt on every call, so rows from an earlier test never add to
        // it.
        PGMigrateTestDB.exec(PGMigrateTestDB.PRODUCT, "DROP TABLE IF EXISTS " + metaTable + "_129000",
                "CREATE TABLE " + metaTable + "_129000 (like " + metaTable + ")", "INSERT INTO " + metaTable + "_129000 SELECT * FROM " + metaTable);
        try (Connection con = RelationalAPI.getInstance().getConnection())
        {
            listener.removeMetaTableEntries(con);
        }
    }

    /**
     * Maps each meta table name to the list of table names the listener would move for it.
     */
    private static Map tableDetails(PGMigrateListener listener) throws Exception
    {
        try (Connection con = RelationalAPI.getInstance().getConnection())
        {
            return listener.getTableDetails(con);
        }
    }

    private static String rows(String sql) throws Exception
    {
        return PGMigrateTestDB.query(PGMigrateTestDB.PRODUCT, sql);
    }

    /**
     * Availability lookups join their name to the archive's, raw interface lookups add "_", the others give a
     * SUM and a RATE table; open rows, repeated names, report tables and today's raw tables are left out.
     */
    @Test
    public void opmSkipList() throws Exception
    {
        Calendar now = Calendar.getInstance();
        // Today's raw table name, built without zero padding. For example, 5 March 2024 gives
        // StatsData3_5_2024.
        String today = "StatsData" + (now.get(Calendar.MONTH) + 1) + "_" + now.get(Calendar.DAY_OF_MONTH) + "_" + now.get(Calendar.YEAR);
        PGMigrateTestDB.exec(PGMigrateTestDB.PRODUCT, "CREATE TABLE IF NOT EXISTS StatsData1_1_2020 (id INT)", "CREATE TABLE IF NOT EXISTS " + today + " (id INT)",
                "CREATE TABLE IF NOT EXISTS StatsDataForReports (id INT)");
        try
        {
            Map details = tableDetails(new OpMPGMigrateListener());
            // Traced from the rows: a1 IfHourly gives a SUM and a RATE table, a2's two DownTime
            // rows give DownTimea2 once, a4 IfRaw gives IFRAW_a4, and a5 stays as it is. a6, whose
            // end is -1, is left out.
            assertEquals(List.of("IFHOURLYSUM_a1", "IFHOURLYRATE_a1", "DownTimea2", "IFRAW_a4", "a5"), details.get("MetaTable"));
            // Only the past dated table appears, lowercased. Today's table and StatsDataForReports
            // are not listed.
            assertEquals(List.of("statsdata1_1_2020"), details.get("OpMRawTable"));
        }
        finally
        {
            PGMigrateTestDB.exec(PGMigrateTestDB.PRODUCT, "DROP TABLE StatsData1_1_2020", "DROP TABLE " + today, "DROP TABLE StatsDataForReports");
        }
    }

    @Test
    public void opmRestoresEachTablesRowsOnce() throws Exception
    {
        OpMPGMigrateListener listener = new OpMPGMigrateListener();
        setAside(listener, "MetaTable");
        // After the removal only a6's open row is left in MetaTable.
        assertEquals("1", rows("SELECT COUNT(*) FROM MetaTable"));
        for (String table : new String[]{"IFHOURLYSUM_a1", "IFHOURLYRATE_a1", "DownTimea2", "IFRAW_a4", "a5"})
        {
            listener.handlePostMigration(table, "MetaTable");
        }
        listener.handlePostMigration("statsdata1_1_2020", "OpMRawTable");
        // All six original rows are back, a2's two rows once each and no duplicates.
        assertEquals("a1:IfHourly,a2:DownTime,a2:DownTime,a4:IfRaw,a5:Other,a6:IfRaw",
                rows("SELECT string_agg(ARCHIVETABLENAME || ':' || LOOKUPTABLENAME, ',' ORDER BY ARCHIVETABLENAME, FROMTIME) FROM MetaTable"));
    }

    @Test
    public void fwaListsAndRestoresItsLookupTables() throws Exception
    {
        FWAPGMigrateListener listener = new FWAPGMigrateListener();
        // Only the row under FWA is listed. The fa1 row under another module is skipped.
        assertEquals(Map.of("FAMetaTable", List.of("fa2")), tableDetails(listener));
        setAside(listener, "FAMetaTable");
        assertEquals("fa1", rows("SELECT string_agg(LOOKUP_TABLENAME, ',') FROM FAMetaTable"));
        listener.handlePostMigration("fa2", "FAMetaTable");
        assertEquals("fa1,fa2", rows("SELECT string_agg(LOOKUP_TABLENAME, ',' ORDER BY LOOKUP_TABLENAME) FROM FAMetaTable"));
    }

    @Test
    public void nfaListsAndRestoresItsClosedTables() throws Exception
    {
        NFAPGMigrateListener listener = new NFAPGMigrateListener();
        Map details = tableDetails(listener);
        // NFA lists 19 meta tables. In RawMetaTable only raw1, which has an end, is listed, and
        // NFA_MetaTable has nothing to move.
        assertEquals(19, details.size());
        assertEquals(List.of("raw1"), details.get("RawMetaTable"));
        assertEquals(List.of(), details.get("NFA_MetaTable"));
        setAside(listener, "RawMetaTable");
        assertEquals("raw2", rows("SELECT string_agg(LOOKUP_TABLENAME, ',') FROM RawMetaTable"));
        listener.handlePostMigration("raw1", "RawMetaTable");
        assertEquals("raw1,raw2", rows("SELECT string_agg(LOOKUP_TABLENAME, ',' ORDER BY LOOKUP_TABLENAME) FROM RawMetaTable"));
    }
}
