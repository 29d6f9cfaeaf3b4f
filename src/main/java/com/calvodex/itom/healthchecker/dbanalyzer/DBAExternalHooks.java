/*
 * Runs the database analyzer's pre-analysis steps and its per-table fallback hooks.
 * preAnalyzerUtil is the entry point and has two jobs. For PPM on a local PgSQL database, it
 * probes FWA tables for read errors, tries to repair each failing one, and raises system
 * properties that flag the milestone and block upgrade if any table stays corrupted or missing.
 * For PPM builds below 129200 on other databases, it rebuilds the _UK0 and _UK1 unique keys of two
 * tables, both in the database and in the table definitions. Each do...Externally hook switches on
 * the table name, has only a default branch that logs a warning, and appends any exception to the
 * caller's failure message.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.persistence.DataAccess;
import com.calvodex.itom.healthchecker.dbanalyzer.ppm.FWAMilestoneCorruptionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

/**
 * Holds no instance state: every method works only on its arguments, the shared static logger and
 * JVM system properties.
 */
public class DBAExternalHooks {

    
    /**
     * Shared by all instances and also passed to DBAActionUtil.handleCorruptions, so corruption
     * handling logs to the same "dbanalyzer" logger.
     */
    private static Logger logger = Logger.getLogger("dbanalyzer");
    
    
    protected DBAExternalHooks(){
        
        //protected constructor to restrict instantiation to the package and subclasses
        
    }
    
    /**
     * Runs the FWA milestone corruption check for local PgSQL PPM setups and restores the
     * scheduler issue UKs for older non-PgSQL PPM builds.
     */
    protected void preAnalyzerUtil(final Connection con, int baseBuildNumber, boolean isPgSQLDB, DBAConstants.DBAType dbaType, boolean doMilestoneCheck){
        
        logger.log(Level.INFO, "Entered into preAnalyzerUtil");
        logger.log(Level.INFO, "baseBuildNumber :: {0} isPgSQLDB :: {1} :: dbaType :: {2}", new Object[]{baseBuildNumber, isPgSQLDB, dbaType});
            
        // All four conditions must hold. The configuration parser is only consulted once
        // doMilestoneCheck and isPgSQLDB are both true, because && short-circuits. Remote PgSQL
        // setups are excluded, so the probing queries only run against a local database.
        if(doMilestoneCheck && isPgSQLDB && !(ITOMDBParamUtil.getInstanceWithConfigurationParser().isRemotePgSQL()) && dbaType == DBAConstants.DBAType.PPM) {
            performFWAMilestoneCorruptionCheck(con, isPgSQLDB);
        }
        
        // For example, baseBuildNumber 129100 with PPM on a non-PgSQL database restores both
        // tables, while 129200 or any PgSQL setup skips this block. restoreDBASchedulerIssueUKs
        // catches its own exceptions, so a failure on the first table does not stop the second.
        if(baseBuildNumber < 129200 && dbaType == DBAConstants.DBAType.PPM && !isPgSQLDB){
            for(String tableName : Arrays.asList("MerakiControllerDetails", "WLCObject")){
                restoreDBASchedulerIssueUKs(con, tableName);
            }
            
        }
    }
    
    
    /**
     * Hook for table specific null column actions; no table specific flow is defined, so only a warning is logged.
     */
    protected void doNullColActionExternally(final Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage){
        
        try{
            
            // A table-specific flow would be added as a case above default. Anything it throws is
            // appended to actionFailureMessage instead of propagating to the caller.
            switch(tableName){
                default:
                    logger.log(Level.WARNING, "{0}NullColAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        }
        catch(Exception e){
            
            // Appends the exception's string form, so one builder can collect failures from
            // several hooks. The builder must be non-null, or the catch block itself throws.
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doNullColActionExternally ", e);
        }
    }
    
    
    /**
     * Hook for table specific unique column actions; no table specific flow is defined, so only a warning is logged.
     */
    protected void doUniqueColActionExternally(final Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage){
        
        try{
            
            switch(tableName){
                default:
                    logger.log(Level.WARNING, "{0}UniqueColAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        }
        catch(Exception e){
            
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doUniqueColActionExternally ", e);
        }
    }
    
    
    
    /**
     * Hook for table specific size reduction actions; no table specific flow is defined, so only a warning is logged.
     */
    protected void doSizeRedActionExternally(final Connection con, String tableName,Map<String,Integer> columnMaxSizeMap, StringBuilder actionFailureMessage){
        
        try{
            
            // The default branch never reads columnMaxSizeMap, so the map reaches no
            // table-specific code until a case is added.
            switch(tableName){
                default:
                    logger.log(Level.WARNING, "{0}SizeRedAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        }
        catch(Exception e){
            
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doSizeRedActionExternally ", e);
        }
    }
    
    
    
    /**
     * Hook for table specific data type compatibility actions; no table specific flow is defined, so only a warning is logged.
     */
    protected void doDataTypeCompActionExternally(final Connection con, String tableName,Map<String,String> columnDataTypeMap, StringBuilder actionFailureMessage){
        
        try{
            
            switch(tableName){
                default:
                    logger.log(Level.WARNING, "{0}DataTypeCompAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        }
        catch(Exception e){
            
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doDataTypeCompActionExternally ", e);
        }
    }
    
    
    
    /**
     * Hook for table specific PK constraint modification actions; no table specific flow is defined, so only a warning is logged.
     */
    protected void doPKConsModActionExternally(final Connection con, String tableName, List<String> columnList, List<String> filterColList, StringBuilder actionFailureMessage){
        
        try{
            
            // Neither columnList nor filterColList is read by the default branch.
            switch(tableName){
                default:
                    logger.log(Level.WARNING, "{0}PKConsModAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        }
        catch(Exception e){
            
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doPKConsModActionExternally ", e);
        }
    }
    
    
    
    /**
     * Hook for table specific UK constraint modification actions; no table specific flow is defined, so only a warning is logged.
     */
    protected void doUKConsModActionExternally(final Connection con, String tableName, Map<String,List<String>> columnDetMap, StringBuilder actionFailureMessage){
        
        try{
            
            // columnDetMap is passed through unread in the default branch.
            switch(tableName){
                default:
                    logger.log(Level.WARNING, "{0}UKConsModAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        }
        catch(Exception e){
            
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doUKConsModActionExternally ", e);
        }
    }
    
    
    
    /**
     * Hook for table specific column null rows actions; no table specific flow is defined, so only a warning is logged.
     */
    protected void doColumnNullRowsActionExternally(final Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage){
        
        try{
            
            switch(tableName){
                default:
                    logger.log(Level.WARNING, "{0}ColumnNullRowsAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        }
        catch(Exception e){
            
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doColumnNullRowsActionExternally ", e);
        }
    }
    
    
    
    /**
     * Hook for table specific duplicate rows actions; no table specific flow is defined, so only a warning is logged.
     */
    protected void doDuplicateRowsActionExternally(final Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage){
        
        try{
            
            switch(tableName){
                default:
                    logger.log(Level.WARNING, "{0}DuplicateRowsAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        }
        catch(Exception e){
            
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doDuplicateRowsActionExternally ", e);
        }
    }
    
    
    
    /**
     * Hook for table specific orphaned rows actions; no table specific flow is defined, so only a warning is logged.
     */
    protected void doOrphanedRowsActionExternally(final Connection con, String tableName, StringBuilder actionFailureMessage){
        
        try{
            
            // Takes no column argument, unlike most other hooks, so any case added here can only
            // act on the table as a whole.
            switch(tableName){
                default:
                    logger.log(Level.WARNING, "{0}OrphanedRowsAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        }
        catch(Exception e){
            
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doOrphanedRowsActionExternally ", e);
        }
    }
    
    
    /**
     * Hook for table specific not null added column actions; no table specific flow is defined, so only a warning is logged.
     */
    protected void doNotNullAddedColActionExternally(final Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage){
        
        try{
            
            switch(tableName){
                default:
                    logger.log(Level.WARNING, "{0}NotNullAddedColumnAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        }
        catch(Exception e){
            
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doNotNullAddedColActionExternally ", e);
        }
    }
    
    
    /**
     * Hook for table specific missing table actions; no table specific flow is defined, so only a warning is logged.
     */
    public void doMissingTableActionExternally(final Connection connection, String tableName, StringBuilder actionFailureMessage){
        
        try{
            
            // Public unlike the other hooks, but it follows the same pattern: log a warning by
            // default, and append any exception to actionFailureMessage.
            switch(tableName){
                default:
                    logger.log(Level.WARNING, "{0}doMissingTableActionExternally flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        }
        catch(Exception e){
            
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in checkAndRemoveStaleADSEntries ", e);
        }
    }


    private void performFWAMilestoneCorruptionCheck(Connection con, boolean isPgSqlDB) {
        // These tables are probed with a full COUNT(*) read. The names are already quoted and
        // comma-separated so the string can be inlined into an SQL IN list.
        String tables = "'live_report_year_tablet','live_report_year_tmp','evt_count_tablet','evt_trend_hour','evt_trend_day','evt_vs_pri_hr_trend_tmp','evt_vs_pri_hr_trend','evt_vs_pri_dow_trend_tmp','evt_vs_pri_dow_trend','protocol_bandwidth_tablet','bw_trend_hour','bw_trend_day','bw_pro_hr_trend_tmp','bw_pro_hr_trend','bw_pro_dow_trend_tmp','bw_pro_dow_trend','reportsummary_temp','reportsummary','vpn_trend_tablet','vpn_trend_hour','vpn_hr_trend','vpn_hr_trend_tmp','user_vs_bandwidth_tablet','dest_vs_bandwidth_tablet','evt_vs_cli_tablet','virus_vs_cli_tablet','attack_vs_cli_tablet','req_vs_cli_tablet','vpn_evt_vs_pro_tablet','user_vs_protocol_tablet','rules_vs_pro_tablet','absoluterules_tablet','cache_vs_cli_tablet','mgmt_tablet','spam_vs_cli_tablet','live_report_mo_tmp','live_report_dy_tmp','live_report_tablet_inter_tmp','live_report_tablet_tmp2','live_report_tablet_tmp','live_report_hr_tmp'";
        // These tables are probed with a one-row SELECT ... LIMIT 1, which reads far less than a
        // full count.
        String limitTables = "'absoluterules_hr','attack_vs_cli_hr','cache_vs_cli_hr','http_vs_url_hr','peer_vs_url_hr','dest_vs_bandwidth_hr','evt_count_hr','evt_vs_cli_hr','live_report_hr','live_report_dy','live_report_mo','live_report_year','protocol_bandwidth_hr','req_vs_cli_hr','rules_vs_pro_hr','spam_vs_cli_hr','user_vs_bandwidth_hr','user_vs_protocol_hr','virus_vs_cli_hr','vpn_evt_vs_pro_hr','mgmtrecords','security_overview_hr','reportbuildingblockgroup','ruledetails','objecttochildonetonmapping'";
        // Names in FWACorruptedTables are appended verbatim to the full-scan list, so they must
        // use the same quoted, comma-separated form, for example 'abc','def'.
        String newCorruptedTables = System.getProperty("FWACorruptedTables", null);
        if (newCorruptedTables != null) {
            tables = tables + "," + newCorruptedTables;
        }
        logger.log(Level.INFO, "Limit Tables List  :: {0}", limitTables);
        List<String> corruptedTableList = new ArrayList<>();
        // Both probes append to the same list, so a table failing in either one counts toward
        // blocking the upgrade.
        checkTableCorrupted(con, tables, false, corruptedTableList);
        checkTableCorrupted(con, limitTables, true, corruptedTableList);
        List<String> missingTableList = new ArrayList<>();
        // Boolean.getBoolean is true only when the system property isSkipFWADBCheck equals "true".
        // In that case the missing-table check is skipped and the list stays empty.
        if (!Boolean.getBoolean("isSkipFWADBCheck")) {
            missingTableList = FWAMilestoneCorruptionHandler.getInstance().CheckFWAMissingTables();
        }
        // The flags are only ever set to "true" here. A clean run leaves any value already in
        // these properties unchanged.
        if (corruptedTableList.size() > 0 || missingTableList.size() > 0) {
            System.setProperty("dba.milestone.check.fwa.corrupted", "true");
            System.setProperty("dba.milestone.block.upgrade", "true");
        }
    }

    /**
     * Looks up which of the named tables exist in INFORMATION_SCHEMA.TABLES, so names with no
     * table simply drop out. It then reads each existing table. A PSQLException on that read
     * counts as corruption, and the table is added to corruptedTableList only if handleCorruption
     * fails and the table is not on the skip list.
     */
    private void checkTableCorrupted(Connection con, String tables, boolean isLimit, List<String> corruptedTableList) {
        logger.log(Level.INFO, "isLimit :: {0}", isLimit);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> tableList = new ArrayList<>();
        // Compared against the lower-cased table name. Corruption in these tables is logged and
        // repair is still attempted, but they are never added to the corrupted list. The list also
        // covers live_report_year from the LIMIT 1 set.
        String[] skipFWAtables = {"live_report_year_tablet", "live_report_year_tmp", "live_report_year", "evt_count_tablet", "evt_trend_hour", "evt_trend_day", "evt_vs_pri_hr_trend_tmp", "evt_vs_pri_hr_trend", "evt_vs_pri_dow_trend_tmp", "evt_vs_pri_dow_trend", "protocol_bandwidth_tablet", "bw_trend_hour", "bw_trend_day", "bw_pro_hr_trend_tmp", "bw_pro_hr_trend", "bw_pro_dow_trend_tmp", "bw_pro_dow_trend", "reportsummary_temp", "reportsummary", "vpn_trend_tablet", "vpn_trend_hour", "vpn_hr_trend", "vpn_hr_trend_tmp", "rules_vs_pro_tablet"};
        List<String> skipFWATableList = new ArrayList<>(Arrays.asList(skipFWAtables));

        try {
            // The table list is inlined into the IN clause, so the statement has no bound
            // parameters.
            String query = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN (" + tables + ");";
            stmt = con.prepareStatement(query);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Names are kept as the catalog returns them and are only lower-cased for the
                // skip-list check.
                tableList.add(rs.getString("table_name"));
            }
            logger.log(Level.INFO, "tableList :: {0}", tableList);
            for (String tableName : tableList) {
                try {
                    logger.log(Level.INFO, "tableName :: {0}", tableName);
                    // Closes the previous result set and statement before preparing the next one,
                    // so at most one statement is open at a time. The first pass closes the
                    // catalog query's result set, which the loop has already read in full. Because
                    // the variables are reused, the finally block closes whichever statement was
                    // opened last.
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (!isLimit) {
                        // COUNT(*) has to read every row, so it reaches damage anywhere in the
                        // table. The limit form only reads enough to return one row.
                        stmt = con.prepareStatement("SELECT COUNT(*) FROM " + tableName);
                    } else {
                        stmt = con.prepareStatement("SELECT * FROM " + tableName + " LIMIT 1");
                    }
                    rs = stmt.executeQuery();
                } catch (PSQLException e) {
                    logger.log(Level.SEVERE, "CORRUPTED TABLE :: {0}", tableName);
                    logger.log(Level.SEVERE, "Exception in corrupted table :: ", e);
                    // For example, if repair succeeds nothing is recorded. If repair fails for
                    // evt_trend_day, the table is excluded by the skip list. If repair fails for
                    // mgmtrecords, the table is added to corruptedTableList.
                    if (!handleCorruption(con, tableName, e.getMessage())) {
                        if (!skipFWATableList.contains(tableName.toLowerCase())) {
                            corruptedTableList.add(tableName);
                        } else {
                            logger.log(Level.INFO, "FWA corrupted historic table - {0} excluded in corrupted table list", tableName);
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception occurred while verifying corruption for table :: {0} ", tableName);
                    logger.log(Level.SEVERE, "Exception :: ", ex);
                }
            }
        } catch (Exception ex) {
            // If the catalog lookup fails, the loop never runs, so no table from this call is
            // flagged.
            logger.log(Level.SEVERE, "Exception occurred while verifying if table exists to veriy for corruption ", ex);
        } finally {
            // The two closes are in separate try blocks, so a failure closing the result set still
            // lets the statement be closed.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurred while closing result set ", ex);
            }

            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurred while closing statement ", ex);
            }
        }
    }

    /**
     * Passes the PgSQL error text under the key "ErrorMessage" to DBAActionUtil.handleCorruptions.
     * If that returns false, it falls back to the FWA handler. It returns true when either handler
     * reports success, and the caller then leaves the table unrecorded.
     */
    private boolean handleCorruption(Connection connection, String tableName, String errorMessage) {
        Map<String,Object> pgsqlCorruptionDetails = new HashMap <String,Object>();
        pgsqlCorruptionDetails.put("ErrorMessage",errorMessage);
    
        boolean corruptionStatus;
        corruptionStatus = DBAActionUtil.handleCorruptions(connection, tableName, pgsqlCorruptionDetails, logger);
        if(corruptionStatus==false)
        {
           //Fall back to the FWA specific corruption handler
            corruptionStatus = FWAMilestoneCorruptionHandler.getInstance().handleCorruptedTable(connection,tableName);
            // Logged only on the fallback path, with the FWA handler's result.
            logger.log(Level.INFO, "corruption of table handling : {0} status : {1} ",new Object[]{tableName,corruptionStatus});
        } 
        return corruptionStatus;
    }
    
    /**
     * Reads the columns of the database index tableName_UK0. If that index covers only NAME, it
     * drops it and re-creates it on (MOID, NAME) using SQL from the DB adapter. It then applies
     * the same check to UK0 in the table definition and adds a UK1 on NAME there if one is absent.
     * Every exception is caught and logged, so the work can stop partway, for example after the
     * database change but before the definition change.
     */
    private void restoreDBASchedulerIssueUKs(Connection con, String tableName){
        
        try{
            
            logger.log(Level.INFO, "DBAExternalHooks.restoreDBASchedulerIssueUKs :: Restoring DBA scheduler issue UKs for table :: {0}", tableName);
            
            String uk0Name = tableName + "_UK0";
            String uk1Name = tableName + "_UK1";
            
            List<String> dbUK0Columns = new ArrayList<>();
            
            // Both the table name and the index name are bound as parameters. If no index has that
            // name, no rows come back and the column list stays empty.
            String query = "SELECT Col.name AS ColumnName FROM sys.indexes Ind INNER JOIN sys.index_columns IC ON Ind.object_id = IC.object_id AND Ind.index_id = IC.index_id " +
                           "INNER JOIN sys.all_columns Col ON IC.object_id = Col.object_id AND IC.column_id = Col.column_id WHERE Ind.object_id = OBJECT_ID(?) AND Ind.name = ?";
            try(PreparedStatement stmt = con.prepareStatement(query)){
                
                stmt.setString(1,tableName);
                stmt.setString(2,uk0Name);
                try(ResultSet rs = stmt.executeQuery()){
                    
                    while(rs.next()){
                        
                        // Names are trimmed before the exact comparison with "NAME" below.
                        dbUK0Columns.add(rs.getString("ColumnName").trim());
                    }
                }
            }
            
            logger.log(Level.INFO, "DBAExternalHooks.restoreDBASchedulerIssueUKs :: Table :: {0} :: DB UK0 columns :: {1}", new Object[]{tableName, dbUK0Columns});
            
            // For example, columns [NAME] trigger the rebuild, while [MOID, NAME] or an empty list
            // leave the database untouched. The comparison is case-sensitive, so "name" would not
            // match.
            if(dbUK0Columns.size() == 1 && "NAME".equals(dbUK0Columns.get(0))){
                
                UniqueKeyDefinition uk0Def = new UniqueKeyDefinition();
                uk0Def.setName(uk0Name);
                uk0Def.addColumn("MOID");
                uk0Def.addColumn("NAME");
                
                
                // The drop and the add are separate queries, so they become two statements. The
                // drop must run first because the new key reuses the name uk0Name.
                AlterTableQuery dropATQ = new AlterTableQueryImpl(tableName);
                dropATQ.removeUniqueKey(uk0Name);
                
                AlterTableQuery addATQ = new AlterTableQueryImpl(tableName);
                addATQ.addUniqueKey(uk0Def);
                
                SQLGenerator sqlGenerator = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
                
                String dropQuery = sqlGenerator.getSQLForAlterTable(dropATQ);
                String addQuery = sqlGenerator.getSQLForAlterTable(addATQ);
                
                logger.log(Level.INFO, "DBAExternalHooks.restoreDBASchedulerIssueUKs :: dropQuery :: {0} :: addQuery :: {1}", new Object[]{dropQuery, addQuery});
                
                // Both statements are prepared before either runs, and they execute in
                // drop-then-add order. No commit is issued here, so the result depends on the
                // connection's commit mode.
                try(PreparedStatement dropStmt = con.prepareStatement(dropQuery);
                    PreparedStatement addStmt = con.prepareStatement(addQuery)){
                    
                    dropStmt.executeUpdate();
                    addStmt.executeUpdate();
                }
                
                logger.log(Level.INFO, "DBAExternalHooks.restoreDBASchedulerIssueUKs :: Re-added {0} with columns [MOID, NAME] in DB", uk0Name);
            }
            
            // If no definition is found, the method returns here, even though the database-side
            // rebuild above may already have run.
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            
            if(tableDefinition == null){
                
                logger.log(Level.SEVERE, "DBAExternalHooks.restoreDBASchedulerIssueUKs :: Table definition not found for the table :: {0}", tableName);
                return;
            }
            
            UniqueKeyDefinition tdUK0 = tableDefinition.getUniqueKeyDefinitionByName(uk0Name);
            
            logger.log(Level.INFO, "DBAExternalHooks.restoreDBASchedulerIssueUKs :: Table :: {0} :: TD UK0 :: {1}", new Object[]{tableName, tdUK0});
            
            // Re-adding UK0 in TD if the UK is wrong in the TD
            if(tdUK0 != null && tdUK0.getColumns().size() == 1 && "NAME".equals(tdUK0.getColumns().get(0))){
                
                AlterTableQuery deleteATQ = new AlterTableQueryImpl(tableName);
                deleteATQ.removeUniqueKey(uk0Name);
                deleteATQ.setIsExecutable(false);
                // The removal and the later re-add are separate alterTable calls. If the add
                // throws, UK0 is left out of the definition and the outer catch logs the error.
                DataAccess.alterTable(deleteATQ);
                
                addUKInTD(tableName, uk0Name, Arrays.asList("MOID", "NAME"));
            }
            
            // Checked on the definition fetched before the UK0 change. Only the definition gains
            // UK1 here, and no SQL is run against the database for it.
            if(tableDefinition.getUniqueKeyDefinitionByName(uk1Name) == null){
                
                addUKInTD(tableName, uk1Name, Arrays.asList("NAME"));
            }
            
        }
        catch(Exception e){
            
            logger.log(Level.SEVERE, "DBAExternalHooks.restoreDBASchedulerIssueUKs :: Exception occurred while restoring the UKs of the table :: {0}", tableName);
            logger.log(Level.SEVERE, "DBAExternalHooks.restoreDBASchedulerIssueUKs :: Exception occurred :: ", e);
        }
    }
    
    /**
     * Columns are added in list order, so (MOID, NAME) keeps MOID first. Exceptions propagate to
     * restoreDBASchedulerIssueUKs, which logs them.
     */
    private void addUKInTD(String tableName, String ukName, List<String> ukColumns) throws Exception{
        
        UniqueKeyDefinition ukDef = new UniqueKeyDefinition();
        ukDef.setName(ukName);
        
        for(String ukColumn : ukColumns){
            
            ukDef.addColumn(ukColumn);
        }
        
        AlterTableQuery addATQ = new AlterTableQueryImpl(tableName);
        addATQ.addUniqueKey(ukDef);
        // Set the same way as the UK0 removal, so adding and removing keys in the definition go
        // through the same kind of query.
        addATQ.setIsExecutable(false);
        
        DataAccess.alterTable(addATQ);
        logger.log(Level.INFO, "DBAExternalHooks.addUKInTD :: Added {0} with columns {1} in TD", new Object[]{ukName, ukColumns});
    }
    
}
