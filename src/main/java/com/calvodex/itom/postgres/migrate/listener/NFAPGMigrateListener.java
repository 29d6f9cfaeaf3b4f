/*
 * Provides the migration hooks for a set of NFA meta tables, each mapped in prop to a
 * "tableNameColumn,endIndexColumn" pair. On the first call to getTableDetails, handlePostMigration
 * or getCStoreTableDetails, the class probes information_schema.foreign_tables for three optional
 * meta tables and then fills the maps; because prop is static, later calls reuse the maps.
 * getTableDetails and getCStoreTableDetails list the table names from rows whose end index is not
 * -1, and removeMetaTableEntries deletes those rows. handlePostMigration copies one table's rows
 * back from the _129000-suffixed copy. getMetaTableName returns null until the maps are loaded,
 * and errors are logged rather than thrown.
 */
package com.calvodex.itom.postgres.migrate.listener;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.itom.postgres.migrate.PGMigrateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p> Base Archive table migrate for NFA(Netflow Analyzer)</p>
 */
public class NFAPGMigrateListener extends DefaultPGMigrateListener {

    private static final Logger LOGGER = Logger.getLogger(NFAPGMigrateListener.class.getName());
    /**
     * Only loadMetatableProps sets this, from prop's keys, so its order follows HashMap iteration.
     */
    private static String [] metaTable = null;
    /**
     * These three flags are null until checkCStoreMetaTables runs, and loadMetatableProps treats
     * null the same as false.
     */
    private Boolean isDPIMetaTableExists = null;
    private Boolean isNDR_RawMetatableExists = null;
    private Boolean isNDR_Asset_MetatableExists = null;
    /**
     * Holds the subset of prop that contains only the CStore raw meta tables;
     * getCStoreTableDetails scans only this map.
     */
    private static HashMap<String, String> rawMetaTableMap = new HashMap<>();
    /**
     * Maps a meta table to "nameColumn,endIndexColumn": after splitting on ",", index 0 is the
     * column that holds the table name and index 1 is the end index column. Because the map is
     * static, the isEmpty checks load it once for all instances.
     */
    private static HashMap<String, String> prop = new HashMap<>();

    /**
     * <p> Load the metatable properties</p>
     * <p> Here we are segregating the CStore and Traditional tables along with their partition column names.</p>
     */
    private void loadMetatableProps(){

        // Adding Raw tables meta table of CStore
        rawMetaTableMap.put("RawMetaTable","LOOKUP_TABLENAME,END_INDEX");
        rawMetaTableMap.put("MEDIANET_MetaTable","LOOKUP_TABLENAME,END_INDEX");
        rawMetaTableMap.put("APPFLOW_MetaTable","LOOKUP_TABLENAME,END_INDEX");
        rawMetaTableMap.put("ArtFlow_MetaTable","LOOKUP_TABLENAME,END_INDEX");
        rawMetaTableMap.put("QoSFlow_MetaTable","LOOKUP_TABLENAME,END_INDEX");
        rawMetaTableMap.put("QoSDrop_MetaTable","LOOKUP_TABLENAME,END_INDEX");
        rawMetaTableMap.put("UrlFlow_MetaTable","LOOKUP_TABLENAME,END_INDEX");

        // Adding Raw tables META TABLE OF WLC
        rawMetaTableMap.put("WLCFlow_MetaTable","LOOKUP_TABLENAME,END_INDEX");

        //DPI meta table is added only if it exists
        if (isDPIMetaTableExists != null && isDPIMetaTableExists) {
            rawMetaTableMap.put("DPI_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
        }

        //NDR raw meta table is added only if it exists
        if (isNDR_RawMetatableExists != null && isNDR_RawMetatableExists) {
            rawMetaTableMap.put("NDR_RawMetatable", "LOOKUP_TABLENAME,END_INDEX");
        }
        //NDR asset meta table uses RAW_TABLENAME as its table name column
        if (isNDR_Asset_MetatableExists != null && isNDR_Asset_MetatableExists) {
            rawMetaTableMap.put("NDR_Asset_Metatable", "RAW_TABLENAME,END_INDEX");
        }

        //we are adding raw table map to-be use in this class
        prop.putAll(rawMetaTableMap);
        // The entries added from here on go into prop only, so getCStoreTableDetails never scans
        // them.
        prop.put("NFA_MetaTable","LOOKUP_TABLENAME,END_INDEX");
        prop.put("NBAR_MetaTable","LOOKUP_TABLENAME,END_INDEX");
        prop.put("QOS_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
        prop.put("MATCH_QOS_MetaTable","LOOKUP_TABLENAME,END_INDEX");
        prop.put("TopStatsMetaTable", "LOOKUP_TABLENAME,END_INDEX");
        prop.put("AvcAppMetaTable","LOOKUP_TABLENAME,END_INDEX");
        prop.put("WlcMetaTable","LOOKUP_TABLENAME,END_INDEX");
        prop.put("WLCTopStatsMetaTable","LOOKUP_TABLENAME,END_INDEX");
        prop.put("TopDboardMetaTable","LOOKUP_TABLENAME,END_INDEX"); // Meta table for Top dashboard
        prop.put("TopDboard6HourMetaTable","LOOKUP_TABLENAME,END_INDEX");
        prop.put("TopDboard24HourMetaTable","LOOKUP_TABLENAME,END_INDEX");


        // This runs after every put, so the array includes whichever optional tables were added
        // above.
        metaTable= prop.keySet().toArray(new String[0]);
    }

    /**
     * <p> Get the meta table archive table details</p>
     *
     * @param con Connection
     *
     * @return Map
     */
    @Override
    public Map<String, List<String>> getTableDetails(Connection con) {
        Map<String, List<String>> tableDetails = new HashMap<>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The probe has to come before loading, because loadMetatableProps reads the three
            // flags it sets.
            if(prop.isEmpty()) {
                checkCStoreMetaTables(con);
                loadMetatableProps();
            }

            Iterator<String> itr = prop.keySet().iterator();
            while (itr.hasNext()) {
                List<String> tableList = new ArrayList<>();
                String metatable = itr.next();
                String[] values = prop.get(metatable).split(",");
                // For the value "LOOKUP_TABLENAME,END_INDEX" this becomes "Select * from
                // <metatable> where END_INDEX!=?", with -1 bound below.
                String tableQuery = "Select * from " + metatable + " where " + values[1] + "!=?";
                // This closes the previous iteration's result set and statement before the
                // variables are reused; on the first pass both are still null.
                PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs,stmt);
                stmt = con.prepareStatement(tableQuery);
                stmt.setLong(1, -1);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    String archiveTable = rs.getString(values[0]); //LOOKUP_TABLENAME /  RAW_TABLENAME
                    tableList.add(archiveTable);
                }
                // A failing query jumps to the catch and ends the whole loop, so any later meta
                // tables are missing from the map instead of being mapped to empty lists.
                tableDetails.put(metatable, tableList);
            }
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
            con = RelationalAPI.getInstance().getConnection();
            if(prop.isEmpty()) {
                checkCStoreMetaTables(con);
                loadMetatableProps();
            }

            // For a metaTable that is not a key of prop, get returns null and split throws; the
            // catch below only logs this, so nothing is inserted.
            String [] values = prop.get(metaTable).split(",");
            // values[0] chooses the match column: NDR_Asset_Metatable matches on RAW_TABLENAME and
            // every other entry matches on LOOKUP_TABLENAME.
            String tableQuery = "INSERT INTO "+ metaTable +" SELECT * FROM "+ metaTable +"_129000 where "+values[0] +"=? ";

            stmt = con.prepareStatement(tableQuery);
            stmt.setString(1, tableName);
            int rowsCount = stmt.executeUpdate();
            LOGGER.log(Level.INFO, "Inserted {0} rows in MetaTable for tableName :: {1}, metaTable :: {2}", new Object[]{rowsCount,tableName,metaTable});

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while migrating skip table list ", e);
        } finally {
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
            PGMigrateUtil.getInstance().closeConnection(con);
        }
    }

    /**
     * <p> get metatable names </p>
     *
     * @return metatable names
     */
    @Override public String [] getMetaTableName(){
        return metaTable;
    }

    /**
     * <p> Remove metatable entries whose end index is not -1 </p>
     */
    @Override public void removeMetaTableEntries(Connection con){
        PreparedStatement stmt = null;
        try {
            // This path loads without probing first, so if loading happens here the three flags
            // are still null and the optional tables are left out of prop.
            if(prop.isEmpty())
                loadMetatableProps();

            Iterator<String> itr = prop.keySet().iterator();
            while(itr.hasNext()) {
                String metatable = itr.next();
                String[] values = prop.get(metatable).split(",");

                //Delete rows whose end index is not -1
                String tableQuery = "delete from " + metatable + " where " + values[1] + "!=?";
                // This closes the previous iteration's statement before a new one is prepared for
                // the next meta table.
                PGMigrateUtil.getInstance().closePreparedStatement(stmt);
                stmt = con.prepareStatement(tableQuery);
                stmt.setLong(1, -1);
                int rowsCount = stmt.executeUpdate();
                LOGGER.log(Level.INFO, "Deleted the {0} from MetaTable", rowsCount);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while removing metatable entries statement ", e);
        } finally {
            PGMigrateUtil.getInstance().closePreparedStatement(stmt);
        }
    }


    /**
     * Runs the same scan as getTableDetails but over rawMetaTableMap only, and prefixes each name
     * with "public."; for example, a LOOKUP_TABLENAME of X yields public.X.
     */
    public Map<String, List<String>> getCStoreTableDetails(Connection con) {
        Map<String, List<String>> tableDetails = new HashMap<>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // On the first call rawMetaTableMap is empty, so the meta tables are checked and loaded here.
            if(prop.isEmpty()) {
                checkCStoreMetaTables(con);
                loadMetatableProps();
            }
            Iterator<String> itr = rawMetaTableMap.keySet().iterator();
            while (itr.hasNext()) {
                List<String> tableList = new ArrayList<>();
                String metatable = itr.next();
                String[] values = rawMetaTableMap.get(metatable).split(",");
                String tableQuery = "Select * from " + metatable + " where " + values[1] + "!=?";
                PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs,stmt);
                stmt = con.prepareStatement(tableQuery);
                stmt.setLong(1, -1);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    String archiveTable = rs.getString(values[0]); //LOOKUP_TABLENAME /  RAW_TABLENAME
                    tableList.add("public."+archiveTable);
                }
                tableDetails.put(metatable, tableList);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching skip table list ", e);
        } finally {
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs,stmt);
        }
        return tableDetails;
    }

    /**
     * Stores each probe's result in its flag; it must run before loadMetatableProps for the
     * optional tables to be included.
     */
    private void checkCStoreMetaTables(Connection con)
    {
        isDPIMetaTableExists = isCStoreMetaTableExists(con,"dpi_metatable");
        isNDR_RawMetatableExists = isCStoreMetaTableExists(con,"NDR_RawMetatable");
        isNDR_Asset_MetatableExists = isCStoreMetaTableExists(con,"NDR_Asset_Metatable");
    }
    private Boolean isCStoreMetaTableExists(Connection con,String tableName)
    {
        // The query looks only at foreign tables, so an ordinary table with the same name counts
        // as absent; both sides of the comparison are in lower case, so "dpi_metatable" matches
        // DPI_MetaTable.
        String query = "SELECT foreign_table_name FROM information_schema.foreign_tables WHERE lower(foreign_table_name) = ?";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Boolean isExists = false;
        try {
            LOGGER.log(Level.INFO, "Executing : {0} for {1}", new Object[]{query,tableName.toLowerCase()});
            stmt = con.prepareStatement(query);
            stmt.setString(1, tableName.toLowerCase());
            rs = stmt.executeQuery();
            if(rs.next()){
                isExists = true;
            }
            LOGGER.log(Level.INFO, "does {0} exist : {1}", new Object[]{tableName,isExists});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in isCStoreMetaTableExists.", e);
            // Any failure reports the table as absent, which keeps the optional meta table out of
            // the maps.
            isExists = false;
        } finally {
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs,stmt);
        }
        return isExists;
    }
}
