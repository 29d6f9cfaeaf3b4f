/*
 * Provides the migration hooks for the single FAMetaTable. getTableDetails lists the lookup tables
 * named in rows whose TABLE_NAME differs from LOOKUP_TABLENAME, and removeMetaTableEntries deletes
 * those same rows. handlePostMigration copies one table's rows back from the _129000-suffixed copy
 * of the meta table. The first two methods use the caller's connection and leave it open, while
 * handlePostMigration opens and closes its own connection from RelationalAPI. Every method logs
 * failures and does not rethrow them.
 */
package com.calvodex.itom.postgres.migrate.listener;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.itom.postgres.migrate.PGMigrateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FWAPGMigrateListener  extends DefaultPGMigrateListener {

    private static final Logger LOGGER = Logger.getLogger(FWAPGMigrateListener.class.getName());
    /**
     * getMetaTableName returns this array itself, so callers share it; its single entry matches
     * the key that getTableDetails puts into its map.
     */
    private static final String[] METATABLE = {"FAMetaTable"};

    /**
     * <p> Get the meta table archive table details</p>
     *
     * @return Map
     */
    @Override
    public Map<String, List<String>> getTableDetails(Connection con) {
        Map<String, List<String>> tableDetails = new HashMap<>();
        List<String> tableList = new ArrayList<>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Rows where TABLE_NAME equals LOOKUP_TABLENAME are not collected.
            String tableQuery = "Select * from FAMetaTable where TABLE_NAME!=LOOKUP_TABLENAME";
            stmt = con.prepareStatement(tableQuery);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String tableName = rs.getString("LOOKUP_TABLENAME");
                tableList.add(tableName);
            }
            // This put runs only after every row has been read, so a failure at any earlier point
            // returns an empty map with no FAMetaTable key.
            tableDetails.put("FAMetaTable", tableList);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching skip table list ", e);
        } finally {
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs,stmt);
        }
        return tableDetails;
    }

    /**
     * <p> Post table migration handling here </p>
     */
    @Override public void handlePostMigration(String tableName, String metaTable){

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        try {
            // The metaTable name is concatenated into the SQL and only the lookup name is bound;
            // for example, metaTable FAMetaTable reads from FAMetaTable_129000 and appends the
            // matching rows into FAMetaTable.
            String tableQuery = "INSERT INTO "+ metaTable +" SELECT * FROM "+ metaTable +"_129000 where LOOKUP_TABLENAME=? ";
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.prepareStatement(tableQuery);
            stmt.setString(1, tableName);
            int rowsCount = stmt.executeUpdate();
            LOGGER.log(Level.INFO, "Inserted {0} rows in FAMetaTable", rowsCount);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while migrating skip table list ", e);
        } finally {
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs,stmt);
            PGMigrateUtil.getInstance().closeConnection(con);
        }
    }

    /**
     * <p> get metatable names </p>
     *
     * @return metatable names
     */
    @Override public String [] getMetaTableName(){
        return METATABLE;
    }

    /**
     * <p> Remove metatable entries whose table name differs from the lookup table name </p>
     */
    @Override public void removeMetaTableEntries(Connection con){
        PreparedStatement stmt = null;
        try {
            //Delete rows where TABLE_NAME differs from LOOKUP_TABLENAME
            String tableQuery = "delete from FAMetaTable where TABLE_NAME!=LOOKUP_TABLENAME";
            // This uses the same predicate as getTableDetails, so it removes exactly the rows
            // whose lookup tables that method listed.
            stmt = con.prepareStatement(tableQuery);
            int rowsCount = stmt.executeUpdate();
            LOGGER.log(Level.INFO, "Deleted the {0} from FAMetaTable", rowsCount);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while removing FAMetaTable entries statement ", e);
        } finally {
            PGMigrateUtil.getInstance().closePreparedStatement(stmt);
        }
    }
}
