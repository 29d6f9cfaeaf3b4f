/*
 * Checks a database against its expected table definitions: the data dictionary (DD), TableDetails
 * (TD) and DatabaseSchema.conf are compared with the live database definitions held in dbaParams,
 * and SQL probes look for NULLs in NOT NULL columns, duplicate key values, orphaned foreign-key
 * rows and unreadable tables. Per-table findings land in dbaParams.tableDiffMap as maps keyed by
 * sub-task type, and failed scans in dbaParams.tableScanFailureMap. startAnalysis runs the
 * comparisons in two passes and flips the isTableDetails flag so each scan picks TD or DB sub-task
 * types. The diffMap and scanFailedMap fields always point at the current table's maps.
 * doTableAnalysis, doTableCorruptionScan and reindexForTables are separate entry points; the last
 * reindexes PostgreSQL tables and tries to repair duplicate-row failures.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.nms.util.FileConstants;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBATask.TaskType;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.postgresql.util.PSQLException;

/**
 * Compares table definitions from DD, TD and the live database and records each table's issues in
 * dbaParams.tableDiffMap.
 * <p>
 * Compares table definitions from the data dictionary against TableDetails, the live database and
 * DatabaseSchema.conf, and collects the differences in dbaParams.tableDiffMap.
 * <p>
 * Compares source and destination table definitions column by column and keeps the differences
 * found in diffMap.
 * <p>
 * Compares table definitions from two sources (TD or DB) and runs per-table index, duplicate-row,
 * orphan-row and corruption scans. Index findings go into diffMap keyed by sub-task type; a failed
 * index scan is recorded in scanFailedMap.
 * <p>
 * Compares source and destination key definitions and scans table data for null and duplicate
 * rows. Any scan that throws records its task type in scanFailedMap with an empty value instead of
 * propagating the exception.
 * <p>
 * Scan helper whose findings accumulate in diffMap, keyed by sub-task type and sorted by
 * SubTaskType's natural ordering. A later put for the same type replaces the earlier value.
 * <p>
 * Scan helpers that compare data-dictionary table definitions with the live database and run the
 * PostgreSQL reindex pass.
 */
public class DBAScanUtil 
{
    private static Logger logger = Logger.getLogger("dbanalyzer");
    /**
     * Holds every input definition map, the JDBC connection and the output maps such as
     * tableDiffMap and tableScanFailureMap; every method reads and writes through it.
     */
    private DBAParams dbaParams;
    /**
     * True during the DD vs TD pass and false during the database passes. Scan methods read it to
     * choose the _IN_TD or _IN_DB sub-task types, to lower-case PostgreSQL names only in the DB
     * pass, and to decide which pass runs the duplicate and orphan scans. startAnalysis sets it
     * before each pass.
     */
    private boolean isTableDetails = true;
    //stores the table/column level differences found during the scan
    // add all the data in the seperate maps and put in diff map
    /**
     * TreeMap keeps entries in the enum's declaration order. A later put for the same sub-task
     * type replaces the earlier value, so results from one table overwrite those from the previous
     * table.
     * <p>
     * The TreeMap orders entries by the enum's declaration order.
     */
    private Map<DBASubTask.SubTaskType, Object> diffMap = new TreeMap<>(); 
    /**
     * Failures of the scans for the table currently inside doTableAnalyze, keyed by task type. It
     * is replaced by a fresh map at the start of each doTableAnalyze call and merged into
     * dbaParams.tableScanFailureMap at the end of that call.
     */
    private Map<DBATask.TaskType, String> scanFailedMap = null;
    private static int workingMode = -1;
   
    /**
     * The instance keeps only per-table working state (diffMap, scanFailedMap and the pass flag);
     * all inputs and results go through dbaParams.
     */
    protected DBAScanUtil(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }
    
    /**
     * Sorts every DD table into missing-in-TD, missing-in-DB or matched, and every TD or DB table
     * without a DD counterpart into the stale sets, then records each group through
     * addTableAnalysisIssues. All name comparisons are made on lower-cased names, and
     * tableNameMapFromDD restores the DD spelling when findings are recorded. The method returns
     * at once when the TABLE_ANALYSIS task is not set to scan.
     */
    protected void doTableAnalysis()
    {
        logger.log(Level.FINE, "Entering into doTableAnalysis");
        
        DBATask tableAnalysisTask = dbaParams.analyzerConfig.getDBATaskDetails(DBATask.TaskType.TABLE_ANALYSIS);
        logger.log(Level.FINEST, "TABLE_ANALYSIS taskDetails :: "+tableAnalysisTask);
        logger.log(Level.INFO, "TABLE_ANALYSIS isScan enabled :: "+tableAnalysisTask.isScan());

        if(!tableAnalysisTask.isScan())
        {
            logger.log(Level.INFO, "=============== Skippping TABLE_ANALYSIS Task ==================");
            return;
        }
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Analyzing tables", 30);
        
        logger.log(Level.INFO, "-----------------------------------------------------");        
        logger.log(Level.INFO, "tableDefinitionFromDD Tables :: count :: [" + dbaParams.tableDefinitionFromDD.size() + "], :: " + dbaParams.tableDefinitionFromDD.keySet());
        logger.log(Level.INFO, "-----------------------------------------------------");
        logger.log(Level.INFO, "tableDefinitionFromTD Tables :: count :: [" + dbaParams.tableDefinitionFromTD.size() + "], :: " + dbaParams.tableDefinitionFromTD.keySet());
        logger.log(Level.INFO, "-----------------------------------------------------");
        // Maps each lower-cased name to its DD key, e.g. "devicetable" -> "DeviceTable", so that
        // matches made in lower case can be reported under the DD spelling.
        Map<String, String> tableNameMapFromDD = new HashMap<>();
        for(Map.Entry<String, TableDefinition> entry: dbaParams.tableDefinitionFromDD.entrySet())
        {
            tableNameMapFromDD.put(entry.getKey().toLowerCase(), entry.getKey());
        }
        // Both stale sets start with every TD or DB table name, lower-cased. Each DD table found
        // below is removed from them, so what remains has no DD counterpart.
        Set<String> staleTablesInTD = dbaParams.tableDefinitionFromTD.entrySet().stream()
        		.map(entry -> entry.getKey().toLowerCase())
                .collect(Collectors.toSet());
        Set<String> staleTablesInDB = dbaParams.tableDefinitionFromDB.entrySet().stream()
        		.map(entry -> entry.getKey().toLowerCase())
                .collect(Collectors.toSet());
        // Lower-cased copies make the contains checks below case-insensitive. The original sets in
        // dbaParams are not changed.
        Set<String> tempTemplateTableSet = dbaParams.templateTablesSet.stream().map(String::toLowerCase).collect(Collectors.toSet());
        Set<String> tempDynamicTableSet = dbaParams.skipDynamicTablesSet.stream().map(String::toLowerCase).collect(Collectors.toSet());
        for(Map.Entry<String, String> entry: tableNameMapFromDD.entrySet())
        {
            String tableName = entry.getKey();
            // A template table counts as present only through TD. Without a TD entry it is
            // reported missing in TD and its DB entry, if any, is only cleared from the stale DB
            // set; the DB check is not made for it.
            if(tempTemplateTableSet.contains(tableName) && !staleTablesInTD.contains(tableName))
            {
                dbaParams.tablesMissingInTD.add(tableName);
                staleTablesInDB.remove(tableName);
                continue;
            }
            // Remaining cases: a template table or one in both TD and DB is matched; TD only is
            // missing in DB; DB only is missing in TD; neither is missing in both. Example: a DD
            // table present only in the database goes into tablesMissingInTD and leaves
            // staleTablesInDB.
            if(tempTemplateTableSet.contains(tableName) || (staleTablesInTD.contains(tableName) && staleTablesInDB.contains(tableName)))
            {
                staleTablesInTD.remove(tableName);
                staleTablesInDB.remove(tableName);
            }
            else if(staleTablesInTD.contains(tableName) && !staleTablesInDB.contains(tableName))
            {
                dbaParams.tablesMissingInDB.add(tableName);
                staleTablesInTD.remove(tableName);
            }
            else if(!staleTablesInTD.contains(tableName) && staleTablesInDB.contains(tableName))
            {
                dbaParams.tablesMissingInTD.add(tableName);
                staleTablesInDB.remove(tableName);
            }
            else if(!staleTablesInTD.contains(tableName) && !staleTablesInDB.contains(tableName))
            {
                    // In the PPM context, under the FrameworkUtil and migrated-probe conditions
                    // shown, a dynamic table that is absent from both TD and DB is not reported.
                    // Its lower-cased name is removed from tableDefinitionFromDD and the loop
                    // moves on.
                    if(dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.PPM && FrameworkUtil.isOPM && FrameworkUtil.getProductContext() == 1 && DBAUtil.isCentralHasEssToEEMigratedProbe(dbaParams) && DBAUtil.isDynamicTable(tableName, dbaParams))
                    {
                        logger.log(Level.INFO, "tablesMissingInTD & tablesMissingInDB Ignoring [{0}] as the central has an essential to enterprise migrated probe", tableName);
                        dbaParams.tableDefinitionFromDD.remove(tableName); 
                        logger.log(Level.SEVERE, "removing missing dynamic table {0} from tableDefinitionFromDD", tableName); 
                        continue;
                    }
                dbaParams.tablesMissingInTD.add(tableName);
                dbaParams.tablesMissingInDB.add(tableName);
            }
        }
        // Dynamic tables are never reported as stale, whatever their TD or DB entries hold.
        staleTablesInTD.removeAll(tempDynamicTableSet);
        staleTablesInDB.removeAll(tempDynamicTableSet);
        if (!tempTemplateTableSet.isEmpty()) 
        {
            tempTemplateTableSet.clear();
        }
        if (!tempDynamicTableSet.isEmpty()) 
        {
            tempDynamicTableSet.clear();
        }
        tempTemplateTableSet = null;
        tempDynamicTableSet = null;
        //If last interrupted scheduler scan is resumed, remove the entries that are marked as stale which was actually analyzed earlier
        if(dbaParams.isLastInterruptedSchedulerScanResumed == true)
        {
            // The list is lower-cased in place so that removeAll matches the lower-case stale
            // sets.
            List<String> completedTablesList = dbaParams.dbaAuditUtil.getCompletedTablesFromPrevScheduler();
            completedTablesList.replaceAll(String::toLowerCase);
            logger.log(Level.INFO, "TableAnalysis : Going to remove the entries that are marked as stale which was actually analyzed earlier");
            staleTablesInTD.removeAll(completedTablesList);
            staleTablesInDB.removeAll(completedTablesList);
        }
        // returns table names which are available in DB
	      String query = "select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_NAME in ('"+String.join("','", staleTablesInTD)+"');";
	      // A stale TD name that INFORMATION_SCHEMA still lists as a table is dropped from
	      // staleTablesInTD. Example: staleTablesInTD {a, b} gives IN ('a','b'); if only 'a' comes
	      // back, b stays stale. Returned names are lower-cased before the check. If the query
	      // fails, the error is logged and the set is used unchanged.
	      logger.log(Level.INFO, "Query to be executed :: "+query);
	      try(Statement stmt = dbaParams.connection.createStatement()) 
	      {
	    	  try(ResultSet rs = stmt.executeQuery(query))
	    	  {
	    		  while(rs.next()) 
	    		  {	
	    			  if(staleTablesInTD.contains(rs.getString(1).toLowerCase()))
	    			  {
	        				staleTablesInTD.remove(rs.getString(1).toLowerCase());
	        				logger.log(Level.INFO, "Table Removed from staleTablesInTD "+rs.getString(1)+" since it is present in database.");
	    			  }
	        	  }
	    	  }
	      }
	      catch (Exception e)
	      {
	    	  logger.log(Level.SEVERE, "Exception occurred while trying to remove staleTablesInTD that is present in database.");
	      }
        // remove tablesMissingInTD based on opm schema tables.
        removeTableMissingInTDForDBSchemaTables();
        // Cstore archive tables are also dropped from tablesMissingInTD. On databases other than
        // PostgreSQL, or when cstore is off, the derived list is empty and nothing changes.
        removeTableMissingInTDForDBCstoreTables();

        logger.log(Level.INFO, "----------------------------------------------------------------");
        logger.log(Level.INFO, "TableAnalysis :: tableMissing in TD :: {0}", dbaParams.tablesMissingInTD);
        logger.log(Level.INFO, "----------------------------------------------------------------");
        logger.log(Level.INFO, "TableAnalysis :: tableMissing in DB :: {0}", dbaParams.tablesMissingInDB);
        logger.log(Level.INFO, "----------------------------------------------------------------");
        logger.log(Level.INFO, "TableAnalysis :: StaleTableEntries in TD :: {0}", staleTablesInTD);
        logger.log(Level.INFO, "----------------------------------------------------------------");
        logger.log(Level.INFO, "TableAnalysis :: StaleTableEntries in DB :: {0}", staleTablesInDB);
        logger.log(Level.INFO, "----------------------------------------------------------------");
        
        // Any of these sub-tasks may be null; addTableAnalysisIssues skips a null sub-task without
        // recording or removing anything.
        DBASubTask tableMissingInTDTask = tableAnalysisTask.getSubTaskDetails(DBASubTask.SubTaskType.TABLE_MISSING_IN_TD);
        DBASubTask tableMissingInDBTask = tableAnalysisTask.getSubTaskDetails(DBASubTask.SubTaskType.TABLE_MISSING_IN_DB);
        DBASubTask staleEntryInTDTask = tableAnalysisTask.getSubTaskDetails(DBASubTask.SubTaskType.TABLE_STALE_IN_TD);
        DBASubTask staleEntryInDBTask = tableAnalysisTask.getSubTaskDetails(DBASubTask.SubTaskType.TABLE_STALE_IN_DB);

        Set<String> staletableNameSet = new HashSet<>();
        if(staleEntryInTDTask != null && staleEntryInTDTask.isScan())
            staletableNameSet.addAll(staleTablesInTD);
        if(staleEntryInDBTask != null && staleEntryInDBTask.isScan())
            staletableNameSet.addAll(staleTablesInDB);
        
        // The missing sets hold lower-case names, so the DD map is passed to report them under the
        // DD spelling. The stale sets are passed without a map, because their names have no DD key
        // to restore.
        addTableAnalysisIssues(tableMissingInTDTask, dbaParams.tablesMissingInTD, tableNameMapFromDD);
        addTableAnalysisIssues(tableMissingInDBTask, dbaParams.tablesMissingInDB,tableNameMapFromDD);
        addTableAnalysisIssues(staleEntryInTDTask, staleTablesInTD, null);
        addTableAnalysisIssues(staleEntryInDBTask, staleTablesInDB, null);
        
        logger.log(Level.FINE, "Returning from tableAnalysis()");
    }
    /**
     * This method to remove tablesMissingInTD for schemaTable which is not in DD.
     */
    private void removeTableMissingInTDForDBSchemaTables()
    {
        logger.log(Level.INFO, "opmSchemaDDTables :: {0}", dbaParams.opmSchemaDDTables); 
        // Matches are collected first and removed afterwards; with the standard collections,
        // removing from tablesMissingInTD while the for-each loop walks it would throw
        // ConcurrentModificationException.
        List<String> tablesToRemove = new ArrayList<>();
        if(!dbaParams.tablesMissingInTD.isEmpty()){
            for(String tableMissingInTD : dbaParams.tablesMissingInTD){
               // A null opmSchemaDDTables means no schema table is listed in DD, so every OPM
               // schema table in the set is removed. Example: with opmSchemaDDTables {"x"}, schema
               // table "X" stays and schema table "Y" is removed.
               if(DBAUtil.isOpmDBSchemaTable(tableMissingInTD, dbaParams) && (dbaParams.opmSchemaDDTables == null || !dbaParams.opmSchemaDDTables.contains(tableMissingInTD.toLowerCase()))){
                   tablesToRemove.add(tableMissingInTD);
               }
            }
        }
        logger.log(Level.INFO, "tablesToRemove from tablesMissingInTD :: {0}", tablesToRemove);                
        for(String tableToRemove : tablesToRemove){
            dbaParams.tablesMissingInTD.remove(tableToRemove);
        }
    }


    /**
     * Drops each cstore archive table name from tablesMissingInTD, comparing case-insensitively.
     * Names in that set are lower-case, while the derived cstore names keep their mixed case.
     */
    private void removeTableMissingInTDForDBCstoreTables()
    {

        Set<String> cstoreTables = getOpmCstoreArchiveTables();
        for(String cstoreTable : cstoreTables)
        {
            dbaParams.tablesMissingInTD.removeIf(t -> t.equalsIgnoreCase(cstoreTable));
        }
    }

    /**
     * Reports cstore as enabled only when both checks pass: a foreign server named cstore_server
     * exists, and SystemSettings has cstoreEnabled set to true in any letter case. A query error
     * or a missing row in either check yields false.
     */
    private boolean isCstoreEnabledInPgsqlDB()
    {
        boolean isCstoreEnabled = false;

        // Check if cstore_server is present in foreign server in DB
        try(PreparedStatement stmt = dbaParams.connection.prepareStatement("SELECT 1 FROM pg_foreign_server WHERE srvname = 'cstore_server'"))
        {
            try(ResultSet rs = stmt.executeQuery())
            {
                if(rs.next())
                {
                    isCstoreEnabled = true;
                }
                else
                {
                    return isCstoreEnabled;
                }
            }
        }
        catch (Exception e) 
        {
            logger.log(Level.SEVERE, "Exception while checking cstore_server in DB.", e);
            return isCstoreEnabled;
        } 

        // Check if cstoreEnabled is true in SystemSettings table
        try(PreparedStatement stmt = dbaParams.connection.prepareStatement("SELECT PROPVAL FROM SystemSettings WHERE PROPNAME = 'cstoreEnabled'"))
        {
            try(ResultSet rs = stmt.executeQuery())
            {
                // Only the first row is read. A PROPVAL such as "TRUE" counts as enabled; any
                // other value, including null, does not.
                if(rs.next())
                    isCstoreEnabled = "true".equalsIgnoreCase(rs.getString(1));
                else
                    isCstoreEnabled = false;
            }
        }
        catch (Exception e) 
        {
            logger.log(Level.SEVERE, "Exception while checking cstoreEnabled in SystemSettings.", e);
            isCstoreEnabled = false;
        } 

        return isCstoreEnabled;
    }

    /**
     * Builds the set of cstore archive table names. Lookup table names listed under
     * cstore.archive.tables in CstoreTables.properties are resolved through MetaTable to archive
     * names, and names under cstore.exclude.tables are then removed. Returns an empty set on any
     * database other than PostgreSQL, when cstore is disabled, or when the properties file cannot
     * be read. The LinkedHashSet keeps query order and drops repeats.
     */
    private Set<String> getOpmCstoreArchiveTables()
    {
        Set<String> cstoreTableList = new LinkedHashSet<>(); 

        if(!dbaParams.isPgSQLDB || !isCstoreEnabledInPgsqlDB())
        {
            return cstoreTableList;
        }

        // Get cstore archive tables from properties file
        Properties cstoreTables = new Properties();
        // The path is CONF_DIR and the file name concatenated as strings, so the separator must
        // already be part of CONF_DIR.
        try (InputStream inputStream = Files.newInputStream(Paths.get(FileConstants.CONF_DIR+"CstoreTables.properties")))
        {
            cstoreTables.load(inputStream);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while loading CstoreTables.properties.", e);
            return cstoreTableList;
        }
        
        String archiveTables = cstoreTables.getProperty("cstore.archive.tables");
        if(archiveTables != null && !archiveTables.isEmpty())
        {
            // One ? placeholder is made for each comma-separated entry, and each entry is bound
            // after trimming. Example: "IfHCDaily, Other" gives IN (?,?) bound to "IfHCDaily" and
            // "Other".
            String[] archiveTableList = archiveTables.split(",");
            StringJoiner placeholders = new StringJoiner(",");
            for(int i = 0; i < archiveTableList.length; i++)
            {
                placeholders.add("?");
            }

            // Get cstore archive tables from database
            String metaTableQuery = "SELECT archivetablename, lookuptablename FROM MetaTable WHERE lookuptablename IN ("+placeholders+")";
            try(PreparedStatement stmt = dbaParams.connection.prepareStatement(metaTableQuery))
            {
                for(int i = 0; i < archiveTableList.length; i++)
                {
                    stmt.setString(i+1, archiveTableList[i].trim());
                }

                try(ResultSet rs = stmt.executeQuery())
                {
                    while(rs.next())
                    {
                        String lookUpTableName = rs.getString("lookuptablename");
                        String tableName = rs.getString("archivetablename");
                        // Names depend on the lookup table prefix. Example with archivetablename
                        // "A": lookup "IfHCDailyX" gives "IfHCDailyXSUM_A" and "IfHCDailyXRATE_A";
                        // lookup "ElementAvailabilityHourly" gives "ElementAvailabilityHourlyA";
                        // any other lookup gives "A" alone.
                        if(lookUpTableName.startsWith("IfHCHourly") || lookUpTableName.startsWith("IfHCDaily") || lookUpTableName.startsWith("IfHCExtHourly") || lookUpTableName.startsWith("IfHCExtDaily"))
                        {
                            cstoreTableList.add(lookUpTableName+"SUM_"+tableName);
                            cstoreTableList.add(lookUpTableName+"RATE_"+tableName);
                        }
                        else if(lookUpTableName.startsWith("ElementAvailabilityHourly") || lookUpTableName.startsWith("ElementAvailabilityDaily"))
                        {
                            cstoreTableList.add(lookUpTableName+tableName);
                        }
                        else
                            cstoreTableList.add(tableName);
                    }
                }
            }
            catch (Exception e) 
            {
                // A failure here keeps whatever names were added before it, and the exclude step
                // below still runs.
                logger.log(Level.SEVERE, "Exception while fetching cstore archive tables from MetaTable.", e);
            }
        }

        String excludeTables = cstoreTables.getProperty("cstore.exclude.tables");
        if(excludeTables != null && !excludeTables.isEmpty())
        {
            // Exclusions are matched exactly as written, with no trimming or case folding, so "A,
            // B" excludes "A" and " B".
            Arrays.asList(excludeTables.split(",")).forEach(cstoreTableList::remove);
        }

        logger.log(Level.INFO, "Final Cstore table list::: "+cstoreTableList);
        return cstoreTableList;        
    }
    /**
     * Records one finding per table of issueSet under the sub-task's type in
     * dbaParams.tableDiffMap. Tables in the sub-task's action-skip list, and OPM schema tables not
     * in opmSchemaDDTables, are skipped. Afterwards every table of issueSet, recorded or not, is
     * copied into removedTableDefinitionFromDD and removed from tableDefinitionFromDD. A null or
     * non-scanning sub-task returns before either step, so nothing is removed.
     */
    private void addTableAnalysisIssues(DBASubTask subTask, Set<String> issueSet, Map<String, String> tableNameMapFromDD)  
    {
        
        if(subTask == null)
        {
            logger.log(Level.INFO, " Skipping TableAnalysis sub task since subTask is null");
            return;
        }
        if(!subTask.isScan())
        {
            logger.log(Level.INFO, " Skipping TableAnalysis ["+subTask.getSubTaskName()+"] sub task since \"scan\" is \"false\"");
            return;
        }
        
        Iterator<String> tableNameItr = issueSet.iterator();
        List<String> subTaskActionSkipTables = new ArrayList<String>();
        if(subTask.getActionSkipTables() != null)
        {
            // Skip-list names are lower-cased so that the membership check below ignores case.
            subTaskActionSkipTables = subTask.getActionSkipTables().stream().map(String::toLowerCase).collect(Collectors.toList());
        }
        while(tableNameItr.hasNext())
        {
            String tableName = tableNameItr.next();  
            if(tableNameMapFromDD != null){
    	        // Lower-case names from the missing sets are turned back into DD keys, so findings
    	        // and removals use the DD spelling.
    	        tableName = tableNameMapFromDD.get(tableName);
            }
            if(!subTaskActionSkipTables.contains(tableName.toLowerCase()))
            {
                logger.log(Level.FINE, "subTask ["+subTask.getSubTaskName()+"] tableName :: "+tableName);
                if(DBAUtil.isOpmDBSchemaTable(tableName, dbaParams) && (dbaParams.opmSchemaDDTables == null || !dbaParams.opmSchemaDDTables.contains(tableName.toLowerCase()))){
                    logger.log(Level.INFO, "schemaTable :: tableName :: "+tableName+" is not in getSchemaTablesToScan / getDDTablesToScan list. hence skipping it.");
                }
                else
                {
                    // The table's existing finding map is reused, so this adds to findings already
                    // stored for the table. The value stored is the sub-task name.
                    Map<DBASubTask.SubTaskType, Object> diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());
                    diffMap.put(subTask.getSubTaskType(), subTask.getSubTaskName());
                    logger.log(Level.SEVERE, " [DB_ERROR]  addTableAnalysisIssues() :: ["+subTask.getSubTaskName()+"] tableName :: "+tableName);
                    dbaParams.tableDiffMap.put(tableName, diffMap);
                }                
            }
            else
            {
                logger.log(Level.INFO, "skipping as mentioned ignore for tableName :: {0} task [ {1} ]", new Object[]{tableName, subTask.getSubTaskName()});
            }
        }
		for (String tableName : issueSet) {
			if (tableNameMapFromDD != null) {
				tableName = tableNameMapFromDD.get(tableName); // Get the original table name
			}
			// The first sub-task that reports a table keeps its DD definition; a table that is
			// missing in both TD and DB is copied only once.
			if (dbaParams.removedTableDefinitionFromDD.containsKey(tableName))
				continue;

			dbaParams.removedTableDefinitionFromDD.put(tableName, dbaParams.tableDefinitionFromDD.get(tableName));
		}
        // Removal uses the names exactly as they appear in issueSet, not the DD spelling used in
        // the loops above.
        issueSet.forEach(dbaParams.tableDefinitionFromDD::remove);
    }

    /**
     * Runs the definition comparisons in a fixed order: DD vs TD with isTableDetails true, then DD
     * vs the database and DatabaseSchema.conf vs the database with isTableDetails false. The flag
     * must be set before each pass, because doTableAnalyze and its scans read it to choose
     * sub-task types. Each table's finding map is written back into dbaParams.tableDiffMap after
     * the table is done.
     */
    public void startAnalysis() {

        isTableDetails = true;

        logger.log(Level.CONFIG, " [DBA_STARTUP_UI] Going to compare data-dictionary and table details");
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Comparing data-dictionary with TableDetails", 40);

        Set<String> ddVsTDSet = new HashSet<>();
        for (Entry<String, TableDefinition> entry : dbaParams.tableDefinitionFromDD.entrySet()) {
            String tableName = entry.getKey();
            TableDefinition ddTD = entry.getValue();
            TableDefinition tdTD = dbaParams.tableDefinitionFromTD.get(tableName);

            // diffMap is a field. Pointing it at this table's stored map lets every scan method
            // add findings without taking a parameter, and reusing the stored map keeps findings
            // from earlier steps.
            diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());

            // Template tables are not compared, but their map is still stored below.
            if (!dbaParams.templateTablesSet.contains(tableName)) {
                if (dbaParams.analyzerConfig.isDoMilestoneCheck()) {
                    // With the milestone check on, only tables in modifiedTableList (lower-case
                    // names) are fully compared.
                    if (dbaParams.modifiedTableList.contains(tableName.toLowerCase())) {
                        doTableAnalyze(ddTD, tdTD);
                    } else if (dbaParams.isPgSQLDB && !dbaParams.dynamicTablesMap.containsKey(ddTD.getTableName())) {
                        // Unmodified tables on PostgreSQL still get the duplicate and orphan row scans
                        doDuplicateAnalysis(ddTD, isTableDetails);
                        doOrphanRowScan(ddTD, isTableDetails);
                    }
                } else {
                    // Without the milestone check, every non-template table is compared.
                    doTableAnalyze(ddTD, tdTD);
                }
            }

            if (!diffMap.isEmpty()) {
                ddVsTDSet.add(tableName);
            }

            // doTableAnalyze skips the PK and index scans for dynamic tables, so those sub-tasks
            // are marked "skipped" here instead. isTableDetails is true at this point, so the
            // _IN_TD keys are the ones written.
            if (dbaParams.dynamicTablesMap.containsKey(ddTD.getTableName())) {
                diffMap.put((isTableDetails) ? SubTaskType.PK_MISMATCH_IN_TD : SubTaskType.PK_MISMATCH_IN_DB, "skipped");
                diffMap.put((isTableDetails) ? SubTaskType.PK_EXCESS_IN_TD : SubTaskType.PK_EXCESS_IN_DB, "skipped");
                diffMap.put((isTableDetails) ? SubTaskType.PK_MISSING_IN_TD : SubTaskType.PK_MISSING_IN_DB, "skipped");
                diffMap.put((isTableDetails) ? SubTaskType.INDEX_MISSING_IN_TD : SubTaskType.INDEX_MISSING_IN_DB, "skipped");
            }

            dbaParams.tableDiffMap.put(tableName, diffMap);
        }

        // Must be cleared before doDBScan; its doTableAnalyze calls use this flag to pick the
        // _IN_DB types and the DB-only checks.
        isTableDetails = false;

        logger.log(Level.CONFIG, " [DBA_STARTUP_UI] Going to compare data-dictionary and database");
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Comparing data-dictionary and database", 60);
        doDBScan(false);/*Compare the details from the DD vs Database*/
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Comparing database schema and database", 65);
        doDBScan(true);/*Compare the details from the databaseSchema.conf vs Database*/
    }

    /**
     * Compares each source definition with the database definition from tableDefinitionFromDB.
     * With isDBSchemaAnalysis false the source is the DD map; with true it is the
     * DatabaseSchema.conf map, minus tables already in DD. After each table, its finding map is
     * stored and whether it is empty is passed to DBAUtil.checkAndConstructAuditObject.
     */
    private void doDBScan(boolean isDBSchemaAnalysis) {
        logger.log(Level.INFO, "Going to perform DB scan. isDBSchemaAnalysis :: {0}", isDBSchemaAnalysis);

        Map<String, TableDefinition> tableDefinitionForDBScan = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (!isDBSchemaAnalysis) {
            tableDefinitionForDBScan = dbaParams.tableDefinitionFromDD;
        } else {
            tableDefinitionForDBScan = dbaParams.tableDefinitionFromDBSchemaConf;
        }

        for (Map.Entry<String, TableDefinition> entry : tableDefinitionForDBScan.entrySet()) {
            String tableName = entry.getKey();

            // modifiedTableList holds lower-case names, so the DD-cased name is lower-cased too.
            if (dbaParams.analyzerConfig.isDoMilestoneCheck() && !dbaParams.modifiedTableList.contains(tableName.toLowerCase())) {
                continue;
            }

            if (isDBSchemaAnalysis && dbaParams.tableDefinitionFromDD.containsKey(tableName)) {
                /* This is to avoid scanning the particular table twice */
                logger.log(Level.INFO, "Skipping scan for the table [{0}] as it is already analyzed. ", tableName);
                continue;
            }
            if (isDBSchemaAnalysis && dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.PPM && (dbaParams.analyzerConfig.getSchemaTablesToScan() == null || !dbaParams.analyzerConfig.getSchemaTablesToScan().stream().anyMatch(tableName::equalsIgnoreCase))) {
                // Without a scan.schema.tables list no schema table counts as modified.
                // [Applicable only for PPM-context]
                // Schema tables not listed in getSchemaTablesToScan are treated as unmodified and are not compared.
                logger.log(Level.INFO, "Skipping scan for the table [{0}] as the schema table is not modified in PPM. ", tableName);
                continue;
            }

            // OPM schema tables take their source definition from DatabaseSchema.conf even in the
            // DD pass, so they are always compared against the schema-conf definition.
            TableDefinition ddTD = (DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) ? dbaParams.tableDefinitionFromDBSchemaConf.get(tableName) : entry.getValue();
            // A null result, for a table absent from the database, is handled inside
            // doTableAnalyze.
            TableDefinition dbTD = dbaParams.tableDefinitionFromDB.get(tableName);

            diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());

            if (!dbaParams.templateTablesSet.contains(tableName)) {
                doTableAnalyze(ddTD, dbTD);
            }

            dbaParams.tableDiffMap.put(tableName, diffMap);

            // diffMap.isEmpty() is true only when no pass has recorded anything for this table,
            // because the map carries the TD-pass findings too.
            DBAUtil.checkAndConstructAuditObject(tableName, diffMap.isEmpty(), dbaParams); //Table vs DB

        }
    }

    /**
     * Runs the comparison scans for one table against destTableDefinition. Column analysis runs
     * for every table. The FK, UK, PK, index, duplicate-row and orphan-row scans run only for
     * tables not in dynamicTablesMap, in that order. Each scan catches its own errors and records
     * its task in scanFailedMap; afterwards the failures are merged into
     * dbaParams.tableScanFailureMap and can set dbaParams.isExit.
     */
    private void doTableAnalyze(TableDefinition srcTableDefinition, TableDefinition destTableDefinition) {
        // This tag is used only in log lines, to tell the TD pass from the DB pass.
        String tdordb = (isTableDetails) ? "[TD]" : "[DB]";
        try {
            logger.log(Level.FINER, "-----------------------------------------------------------------------");
            logger.log(Level.FINE, "tableName ::[" + srcTableDefinition.getTableName() + "] :: isTableDetails :: [" + isTableDetails + "]");
            if (dbaParams.analyzerConfig == null) {
                logger.log(Level.SEVERE, "Skipping doTableAnalyze() since analyzerConfig is null...!");
                return;
            }

            // A table known only to DatabaseSchema.conf and missing from the database is reported
            // as TABLE_MISSING_IN_DB when TABLE_ANALYSIS scans. Any other table with no
            // destination is skipped; DD tables missing from TD or the database are reported by
            // doTableAnalysis instead.
            if (destTableDefinition == null) {
                if (dbaParams.tableDefinitionFromDBSchemaConf.containsKey(srcTableDefinition.getTableName()) && !dbaParams.tableDefinitionFromDD.containsKey(srcTableDefinition.getTableName())) {
                    // is an additional table --present in DBSchema.conf based on schema statements, but does not exists in the dd
                    DBATask tableAnalysisTask = dbaParams.analyzerConfig.getDBATaskDetails(TaskType.TABLE_ANALYSIS);
                    if (tableAnalysisTask.isScan()) {
                        diffMap.put(SubTaskType.TABLE_MISSING_IN_DB, SubTaskType.TABLE_MISSING_IN_DB);
                    }
                    logger.log(Level.INFO, "Table [{0}] exists in DatabaseSchema.conf but not in data-dictionary.xml and is Missing in DB.", srcTableDefinition.getTableName());
                    return;
                }
                logger.log(Level.INFO, "Skipping doTableAnalyze() for table [" + srcTableDefinition.getTableName() + "] as destTableDefinition is null, The table might not exists in [data-dictionary.xml or getSchemaTablesToScan / getDDTablesToScan list");
                return;
            }

            // A fresh map for each table, so failures of one table are never merged into another
            // table's entry.
            scanFailedMap = new TreeMap<>();
            doColumnAnalysis(srcTableDefinition, destTableDefinition, isTableDetails, tdordb);

            if (!dbaParams.dynamicTablesMap.containsKey(srcTableDefinition.getTableName())) {
                doForeignKeyAnalysis(srcTableDefinition, destTableDefinition, isTableDetails, tdordb);
                doUKAnalysis(srcTableDefinition, destTableDefinition);
                doPKAnalysis(srcTableDefinition, destTableDefinition, isTableDetails, tdordb);
                doIDXScan(srcTableDefinition, destTableDefinition, isTableDetails, tdordb);
                doDuplicateAnalysis(srcTableDefinition, isTableDetails);
                doOrphanRowScan(srcTableDefinition, isTableDetails);
            }

            // Earlier failures of the same table, such as those from the TD pass, are kept; putAll
            // overwrites only the task types that failed again.
            if (!scanFailedMap.isEmpty()) {
                logger.log(Level.SEVERE, "Scan Failures encountered for {0} :: {1}", new Object[]{srcTableDefinition.getTableName(), scanFailedMap});
                Map<TaskType, String> scanFailedPrevMap = dbaParams.tableScanFailureMap.getOrDefault(srcTableDefinition.getTableName(), new TreeMap<>());
                scanFailedPrevMap.putAll(scanFailedMap);
                dbaParams.tableScanFailureMap.put(srcTableDefinition.getTableName(), scanFailedPrevMap);

                for (Entry<TaskType, String> entry : scanFailedMap.entrySet()) {
                    // Every failure recorded in this class carries a value other than SKIPPED, so
                    // any failed scan marks the run to exit.
                    if (!("SKIPPED").equalsIgnoreCase(entry.getValue())) {
                        logger.log(Level.INFO, "================== [{0}] Post DBAnalyzer this process will be blocked. setExit is made true (3) ==================", entry.getKey());
                        dbaParams.isExit = true;
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while performing scan ", ex);
        }
    }

    /**
     * Compares the column definitions of the source and destination table definitions. The column level differences are
     * stored in diffMap, keyed by the matching sub task type (missing, excess, not null mismatch, max size mismatch,
     * data type mismatch and null rows).
     */
    private void doColumnAnalysis(TableDefinition srcTableDefinition, TableDefinition destTableDefinition, boolean isTableDetails, String tdordb) {
        try {
            // tempList collects the destination names of matched columns; any destination column
            // not in it afterwards is reported as excess.
            List<String> tempList = new ArrayList<String>();
            // Analysis is skipped only when all three conditions hold: the table is an OPM schema
            // table; it is in the schema skip list or left out of the schema scan list; and it is
            // in the DD skip list or left out of ddCompleteTablesToScan. Example: a schema table
            // absent from both scan lists is skipped, but adding it to ddCompleteTablesToScan,
            // while keeping it out of the DD skip list, makes it analyzed.
            if (!(DBAUtil.isOpmDBSchemaTable(srcTableDefinition.getTableName(), dbaParams)
                    && ((dbaParams.analyzerConfig.getSchemaTablesToSkip() != null
                    && dbaParams.analyzerConfig.getSchemaTablesToSkip().contains(srcTableDefinition.getTableName().toLowerCase()))
                    || (dbaParams.analyzerConfig.getSchemaTablesToScan() != null
                    && !dbaParams.analyzerConfig.getSchemaTablesToScan().contains(srcTableDefinition.getTableName().toLowerCase()))) && ((dbaParams.analyzerConfig.getDDTablesToSkip() != null
                    && dbaParams.analyzerConfig.getDDTablesToSkip().contains(srcTableDefinition.getTableName().toLowerCase()))
                    || (dbaParams.ddCompleteTablesToScan != null && !dbaParams.ddCompleteTablesToScan.contains(srcTableDefinition.getTableName().toLowerCase()))))) {

                DBATask columnAnalyzeTask = dbaParams.analyzerConfig.getDBATaskDetails(DBATask.TaskType.COLUMN_ANALYSIS);
                if (columnAnalyzeTask != null && columnAnalyzeTask.isScan()) {
                    DBASubTask columnMissingTask = columnAnalyzeTask.getSubTaskDetails(isTableDetails ? DBASubTask.SubTaskType.COLUMN_MISSING_IN_TD : DBASubTask.SubTaskType.COLUMN_MISSING_IN_DB);
                    DBASubTask lengthMismatchTask = columnAnalyzeTask.getSubTaskDetails(isTableDetails ? DBASubTask.SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_TD : DBASubTask.SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_DB);
                    DBASubTask dataTypeMismatchTask = columnAnalyzeTask.getSubTaskDetails(isTableDetails ? DBASubTask.SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_TD : DBASubTask.SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB);
                    DBASubTask excessColumnTask = columnAnalyzeTask.getSubTaskDetails(isTableDetails ? DBASubTask.SubTaskType.COLUMN_EXCESS_IN_TD : DBASubTask.SubTaskType.COLUMN_EXCESS_IN_DB);
                    DBASubTask notNullMismatchTask = columnAnalyzeTask.getSubTaskDetails(isTableDetails ? DBASubTask.SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_TD : DBASubTask.SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_DB);
                    // COLUMN_NULL_ROWS exists only as a DB sub-task. The guards before
                    // checkForNullRows and before columnNullRowsMap is stored also require the DB
                    // pass.
                    DBASubTask columnNullRowsTask = columnAnalyzeTask.getSubTaskDetails(isTableDetails ? null : DBASubTask.SubTaskType.COLUMN_NULL_ROWS_IN_DB);

                    Map<String, Boolean> notNullMismatch = new HashMap<>();
                    Map<String, String> columnNullRowsMap = new HashMap<>();
                    Map<String, String> colDataTypeMismatch = new HashMap<String, String>();
                    Map<String, Integer> colSizeMismatch = new HashMap<String, Integer>();
                    List<String> colInExcess = new ArrayList<String>();
                    List<String> colMissing = new ArrayList<String>();
                    for (Iterator columnName = srcTableDefinition.getColumnNames().iterator(); columnName.hasNext(); ) {
                        String colName = (String) columnName.next();

                        String colNameDest = colName;
                        // In the PostgreSQL DB pass, the DD column name is lower-cased before
                        // lookup. USER, ORDER, GROUP, CREATE, FROM, TO and names containing a
                        // space keep their DD spelling. Example: "DeviceName" is looked up as
                        // "devicename", while "ORDER" is looked up as "ORDER".
                        if (!isTableDetails && dbaParams.isPgSQLDB && !colNameDest.equalsIgnoreCase("USER") && !colNameDest.equalsIgnoreCase("ORDER") && !colNameDest.equalsIgnoreCase("GROUP")  && !colNameDest.equalsIgnoreCase("CREATE") && !colNameDest.equalsIgnoreCase("FROM") && !colNameDest.equalsIgnoreCase("TO") && !colNameDest.contains(" ")) {
                            colNameDest = colNameDest.toLowerCase();
                        }

                        if (destTableDefinition.getColumnDefinitionByName(colNameDest) != null) {
                            // In the DB pass, OPM schema tables are type-checked from the
                            // column-type maps of DatabaseSchema.conf and of the database. This
                            // applies to every column found, whether or not the two
                            // ColumnDefinitions are equal. On PostgreSQL the database-side map is
                            // keyed by lower-case table and column names.
                            if (dataTypeMismatchTask != null && dataTypeMismatchTask.isScan() && !isTableDetails && DBAUtil.isOpmDBSchemaTable(srcTableDefinition.getTableName().toLowerCase(), dbaParams)) {

                                String srcDBSchemaColDataType = dbaParams.dbSchemaTablevsColumnType.get(srcTableDefinition.getTableName()).get(colName);
                                String destDBSchemaColDataType = dbaParams.dbSchemaTableInDBvsColumnType.get(dbaParams.isPgSQLDB ? srcTableDefinition.getTableName().toLowerCase() : srcTableDefinition.getTableName()).get(dbaParams.isPgSQLDB ? colName.toLowerCase() : colName);

                                if (!srcDBSchemaColDataType.equalsIgnoreCase(destDBSchemaColDataType)) {
                                    // Spellings accepted as equal are: on PostgreSQL, INT or
                                    // SERIAL vs integer, BIGSERIAL vs bigint, and CITEXT vs
                                    // USER-DEFINED; elsewhere, INT vs integer. Any other
                                    // difference is recorded with the DatabaseSchema.conf type as
                                    // the value.
                                    if ((dbaParams.isPgSQLDB && (("INT".equalsIgnoreCase(srcDBSchemaColDataType)||"SERIAL".equalsIgnoreCase(srcDBSchemaColDataType)) && "integer".equalsIgnoreCase(destDBSchemaColDataType)) || ("BIGSERIAL".equalsIgnoreCase(srcDBSchemaColDataType) && "bigint".equalsIgnoreCase(destDBSchemaColDataType)) || ("CITEXT".equalsIgnoreCase(srcDBSchemaColDataType) && "USER-DEFINED".equalsIgnoreCase(destDBSchemaColDataType)))
                                            || (!dbaParams.isPgSQLDB && ("INT".equalsIgnoreCase(srcDBSchemaColDataType)) && "integer".equalsIgnoreCase(destDBSchemaColDataType))) {
                                        logger.log(Level.INFO, "{0}.{1} datatype in DatabaseSchema.conf :: {2} dataype in DB :: {3} is expected.", new Object[]{srcTableDefinition.getTableName(), colName, srcDBSchemaColDataType, destDBSchemaColDataType});
                                    } else {
                                        logger.log(Level.INFO, "::::::::::::::::::::::::DatabaseSchema.conf Datatype Mismatch:::::::::::::::::::::::::");
                                        logger.log(Level.INFO, "Table Name :: {0}", srcTableDefinition.getTableName());
                                        logger.log(Level.INFO, "Column Name :: {0}", colName);
                                        logger.log(Level.INFO, "srcDBSchemaColDataType :: {0} ", srcDBSchemaColDataType);
                                        logger.log(Level.INFO, "destDBSchemaColDataType :: {0}", destDBSchemaColDataType);
                                        logger.log(Level.INFO, "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");
                                        colDataTypeMismatch.put(colName, srcDBSchemaColDataType);
                                    }
                                }
                            }

                            // The remaining checks run only for columns whose ColumnDefinitions
                            // differ; identical columns are just marked as matched.
                            if (!srcTableDefinition.getColumnDefinitionByName(colName).equals(destTableDefinition.getColumnDefinitionByName(colNameDest))) {
                                String srcColDataType = srcTableDefinition.getColumnDefinitionByName(colName).getDataType();
                                String destColDataType = destTableDefinition.getColumnDefinitionByName(colNameDest).getDataType();
                                boolean isDataTypeMisMatch = false;
                                if (dataTypeMismatchTask != null && dataTypeMismatchTask.isScan()) {
                                    // The general type check covers the TD pass, and in the DB
                                    // pass only tables that are neither OPM nor FWA schema tables.
                                    // OPM schema tables were type-checked above; FWA schema tables
                                    // get no type check in the DB pass.
                                    if (isTableDetails || (!DBAUtil.isOpmDBSchemaTable(srcTableDefinition.getTableName().toLowerCase(), dbaParams) && !DBAUtil.isFWADBSchemaTable(srcTableDefinition.getTableName().toLowerCase(), dbaParams))) {
                                        // On PostgreSQL each branch lists DD types accepted
                                        // against a single destination type, and these pairs apply
                                        // in both passes. Example: DD REAL vs FLOAT is not a
                                        // mismatch, but DD REAL vs DOUBLE is.
                                        if (dbaParams.isPgSQLDB) {
                                            if (((srcColDataType.equalsIgnoreCase("CHAR") || srcColDataType.equalsIgnoreCase("NCHAR")) && destColDataType.equalsIgnoreCase("CHAR"))) {
                                                isDataTypeMisMatch = false;
                                            } else if ((srcColDataType.equalsIgnoreCase("SCHAR") || (srcColDataType.equalsIgnoreCase("BYTEA") || srcColDataType.equalsIgnoreCase("BLOB") || srcColDataType.equalsIgnoreCase("SBLOB"))) && destColDataType.equalsIgnoreCase("SCHAR")) {
                                                isDataTypeMisMatch = false;
                                            } else if ((srcColDataType.equalsIgnoreCase("TINYINT") || srcColDataType.equalsIgnoreCase("SMALLINT")) && destColDataType.equalsIgnoreCase("TINYINT")) {
                                                isDataTypeMisMatch = false;
                                            } else if (srcColDataType.equalsIgnoreCase("DOUBLE") && destColDataType.equalsIgnoreCase("DOUBLE")) {
                                                isDataTypeMisMatch = false;
                                            } else if ((srcColDataType.equalsIgnoreCase("FLOAT") || srcColDataType.equalsIgnoreCase("REAL")) && destColDataType.equalsIgnoreCase("FLOAT")) {
                                                isDataTypeMisMatch = false;
                                            } else if ((srcColDataType.equalsIgnoreCase("TIMESTAMP") || srcColDataType.equalsIgnoreCase("DATETIME")) && destColDataType.equalsIgnoreCase("TIMESTAMP")) {
                                                isDataTypeMisMatch = false;
                                            } else if (!srcColDataType.equalsIgnoreCase(destColDataType)) {
                                                isDataTypeMisMatch = true;
                                            }
                                        } else {
                                            // other databases: datatype pairs accepted as equivalent
                                            if (!isTableDetails && srcColDataType.equalsIgnoreCase("SBLOB") && destColDataType.equalsIgnoreCase("SCHAR")) {
                                                isDataTypeMisMatch = false;
                                            } else if (!isTableDetails && srcColDataType.equalsIgnoreCase("BLOB") && destColDataType.equalsIgnoreCase("SCHAR")) {
                                                isDataTypeMisMatch = false;
                                            } else if (!isTableDetails && srcColDataType.equalsIgnoreCase("TIMESTAMP") && destColDataType.equalsIgnoreCase("DATETIME")) {
                                                isDataTypeMisMatch = false;
                                            } else if (!isTableDetails && srcColDataType.equalsIgnoreCase("DATE") && destColDataType.equalsIgnoreCase("DATETIME")) {
                                                isDataTypeMisMatch = false;
                                            } else if (!isTableDetails && destColDataType.equalsIgnoreCase("DOUBLE") && srcColDataType.equalsIgnoreCase("FLOAT")) {
                                                isDataTypeMisMatch = false;
                                            } else if (!srcColDataType.equalsIgnoreCase(destColDataType)) {
                                                // Reached when no accepted pair applies. On other
                                                // databases, SBLOB or BLOB vs SCHAR, TIMESTAMP or
                                                // DATE vs DATETIME, and FLOAT vs DOUBLE are accepted
                                                // only in the DB pass; in the TD pass any
                                                // case-insensitive difference is a mismatch.
                                                isDataTypeMisMatch = true;
                                            }
                                        }
                                    }
                                    if (isDataTypeMisMatch) {
                                        logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " ColumnAnalysis :: DATA TYPE MISMATCH found :: TableName : " + destTableDefinition.getTableName() + " :: isTableDetails :: " + isTableDetails + " :: colName  :: " + colName
                                                + " :: srcColDataType ::  " + srcColDataType + "  :: destColDataType :: " + destColDataType);
                                        // The stored value is the destination's type, so the
                                        // finding shows what TD or the database holds.
                                        colDataTypeMismatch.put(colName, destTableDefinition.getColumnDefinitionByName(colNameDest).getDataType());
                                    }
                                } else {
                                    logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table [" + destTableDefinition.getTableName() + "] Column [" + colName + "] :: DATA TYPE MISMATCH....." + tdordb);
                                }

                                if (lengthMismatchTask != null && lengthMismatchTask.isScan()) {
                                    // Length is compared only for CHAR or NCHAR columns with no
                                    // type mismatch, a DD length other than -1, and a different
                                    // destination length. Example: DD CHAR 100 vs destination 255
                                    // goes on to the checks below; DD 100 vs 100 does not.
                                    if (!isDataTypeMisMatch && (srcColDataType.equalsIgnoreCase("CHAR") || srcColDataType.equalsIgnoreCase("NCHAR")) && srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() != -1 && (srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() != destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength())) {
                                        // On other databases in the DB pass, a DD length above
                                        // 4000 against a destination length of -1 is only logged,
                                        // not recorded. Example: DD 5000 vs -1 is ignored, while
                                        // DD 5000 vs 8000 goes on to the text-column checks.
                                        if ((!dbaParams.isPgSQLDB && !isTableDetails) && (srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() > 4000 && destTableDefinition.getColumnDefinitionByName(colName).getMaxLength() == -1)) {
                                            logger.log(Level.INFO, tdordb + " ColumnAnalysis :: LENGTH MISMATCH [IGNORING TEXT DataType] For TableName : " + destTableDefinition.getTableName() + " :: isTableDetails :: "
                                                    + isTableDetails + " :: colName  :: " + colName + " :: srcColLength ::  " + srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength()
                                                    + "  :: destColLength :: " + destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength());
                                            logger.log(Level.INFO, "MSSQL Database skipping for table " + srcTableDefinition.getTableName() + " column " + colName);
                                        } else {
                                            // A column listed in textDataTypeColumn (lower-case
                                            // table and column names) is logged but not recorded.
                                            // Otherwise, a column not among the schema reader's
                                            // text columns is recorded with the destination
                                            // length. A text column outside textDataTypeColumn is
                                            // neither logged nor recorded.
                                            List<String> textColumns = dbaParams.dbSchemaReader.getTextColumns(srcTableDefinition.getTableName());
                                            logger.log(Level.FINER, "TableName :: " + srcTableDefinition.getTableName() + " textColumns :: " + textColumns);
                                            List<String> textMaxLenColumns = dbaParams.textDataTypeColumn.get(srcTableDefinition.getTableName().toLowerCase());
                                            if (textMaxLenColumns != null && textMaxLenColumns.contains(colName.toLowerCase())) {
                                                logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " ColumnAnalysis :: LENGTH MISMATCH found :: TableName : " + destTableDefinition.getTableName() + " :: isTableDetails :: "
                                                        + isTableDetails + " :: colName  :: " + colName + " :: srcColLength ::  " + srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength()
                                                        + "  :: destColLength :: " + destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength() + " Entry is found in Columns with type as text and Maximum Length defined. Hence skipping...");
                                            } else if (textColumns == null || !textColumns.contains(colName)) {
                                                logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " ColumnAnalysis :: LENGTH MISMATCH found :: TableName : " + destTableDefinition.getTableName() + " :: isTableDetails :: "
                                                        + isTableDetails + " :: colName  :: " + colName + " :: srcColLength ::  " + srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength()
                                                        + "  :: destColLength :: " + destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength());
                                                colSizeMismatch.put(colName, destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength());
                                            }
                                        }
                                    }
                                } else {
                                    logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table [" + srcTableDefinition.getTableName() + "] Column [" + colName + "] :: LENGTH MISMATCH....." + tdordb);
                                }

                                if (notNullMismatchTask != null && notNullMismatchTask.isScan()) {
                                    if (srcTableDefinition.getColumnDefinitionByName(colName).isNullable() != destTableDefinition.getColumnDefinitionByName(colNameDest).isNullable()) {
                                        // In the DB pass, a nullability difference on a
                                        // primary-key column is not reported; in the TD pass every
                                        // difference is. The recorded value is the destination's
                                        // isNullable().
                                        if(isTableDetails || srcTableDefinition.getPrimaryKey() == null || !srcTableDefinition.getPrimaryKey().getColumnList().contains(colName)){
                                            logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " ColumnAnalysis :: COLUMN NOT NULL MISMATCH found :: TableName : " + destTableDefinition.getTableName() + " :: isTableDetails :: "
                                                    + isTableDetails + " :: Column Name  :: " + colName + " :: srcIsNullable ::  " + srcTableDefinition.getColumnDefinitionByName(colName).isNullable()
                                                    + "  :: destIsNullable :: " + destTableDefinition.getColumnDefinitionByName(colNameDest).isNullable());
                                            notNullMismatch.put(colName, destTableDefinition.getColumnDefinitionByName(colNameDest).isNullable());
                                        }
                                    }
                                } else {
                                    logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table [" + srcTableDefinition.getTableName() + "] Column [" + colName + "] :: COLUMN NOT NULL MISMATCH....." + tdordb);
                                }

                                // Null rows are counted only in the DB pass and only for columns
                                // the DD declares NOT NULL. Because this sits inside the
                                // inequality check, it also runs only when the column definitions
                                // differ.
                                if (!isTableDetails && (columnNullRowsTask != null && columnNullRowsTask.isScan()) && !srcTableDefinition.getColumnDefinitionByName(colName).isNullable()) {
                                    checkForNullRows(srcTableDefinition, colName, columnNullRowsMap);
                                } else if (columnNullRowsTask != null && !columnNullRowsTask.isScan()) {
                                    logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table [" + srcTableDefinition.getTableName() + "] Column [" + colName + "] :: COLUMN NULL ROWS....." + tdordb);
                                }
                            }
                            // Matched columns are recorded under the destination spelling, so the
                            // excess check below compares like with like. Example in the
                            // PostgreSQL DB pass: DD [Id, Name] vs database [id, name, extra]
                            // gives tempList [id, name] and excess [extra].
                            tempList.add(colNameDest);
                        } else if (columnMissingTask != null && columnMissingTask.isScan()) {
                            // Missing columns are recorded under the DD spelling.
                            colMissing.add(colName);
                        } else {
                            logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table [" + srcTableDefinition.getTableName() + "] Column [" + colName + " :: COLUMN MISSING....." + tdordb);
                        }
                    }

                    if (excessColumnTask != null && excessColumnTask.isScan()) {
                        for (Iterator columnName1 = destTableDefinition.getColumnNames().iterator(); columnName1.hasNext(); ) {
                            String colName = (String) columnName1.next();
                            if (!tempList.contains(colName)) {
                                colInExcess.add(colName);
                            }
                        }
                    } else {
                        logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table [" + srcTableDefinition.getTableName() + "] :: EXCESS COLUMN....." + tdordb);
                    }

                    // Each finding is stored only when non-empty, so an absent key means nothing
                    // was found or the sub-task did not scan. The keys differ between passes, so
                    // DB findings never replace TD findings.
                    if (!colDataTypeMismatch.isEmpty()) {
                        diffMap.put(isTableDetails ? DBASubTask.SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_TD : DBASubTask.SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB, colDataTypeMismatch);
                    }

                    if (!colSizeMismatch.isEmpty()) {
                        diffMap.put(isTableDetails ? DBASubTask.SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_TD : DBASubTask.SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_DB, colSizeMismatch);
                    }

                    if (!colInExcess.isEmpty()) {
                        logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " ColumnAnalysis :: EXCESS COLUMN found for the table : " + destTableDefinition.getTableName() + " :: colInExcess ::" + colInExcess);
                        diffMap.put(isTableDetails ? DBASubTask.SubTaskType.COLUMN_EXCESS_IN_TD : DBASubTask.SubTaskType.COLUMN_EXCESS_IN_DB, colInExcess);
                    }

                    if (!notNullMismatch.isEmpty()) {
                        diffMap.put(isTableDetails ? DBASubTask.SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_TD : DBASubTask.SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_DB, notNullMismatch);
                    }

                    if (!isTableDetails && !columnNullRowsMap.isEmpty()) {
                        diffMap.put(DBASubTask.SubTaskType.COLUMN_NULL_ROWS_IN_DB, columnNullRowsMap);
                    }

                    if (!colMissing.isEmpty()) {
                        logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " ColumnAnalysis :: COLUMN MISSING found for the table : " + destTableDefinition.getTableName() + " :: colMissing ::" + colMissing);
                        diffMap.put(isTableDetails ? DBASubTask.SubTaskType.COLUMN_MISSING_IN_TD : DBASubTask.SubTaskType.COLUMN_MISSING_IN_DB, colMissing);
                    }
                    tempList.clear();
                } else {
                    logger.log(Level.FINE, ".....Skipping ColumnAnalysis tasks since \"scan\" is \"false\".....");
                }
            } else {
                logger.log(Level.INFO, "doTableAnalyze() schema table :: [" + srcTableDefinition.getTableName() + "] is not in getSchemaTablesToScan / getDDTablesToScan list. hence skipping analysis. is TD ? " + isTableDetails);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while performing column scan ", ex);
            // The maps are stored only at the end, so an exception leaves no partial column
            // findings from this call; the task is only marked as failed.
            scanFailedMap.put(DBATask.TaskType.COLUMN_ANALYSIS, "");
        }
    }

    /**
     * Matches foreign keys by name between source and destination. Keys with the same name but
     * unequal definitions go through compareForeignKey into fkModifiedDiffMap. Source names with
     * no destination match are missing, and destination names never matched are excess. Each
     * result is stored in diffMap under the pass's FK sub-task type only when non-empty.
     */
    private void doForeignKeyAnalysis(TableDefinition srcTableDefinition, TableDefinition destTableDefinition, boolean isTableDetails, String tdordb)
    {
        try
        {
            List<String> tempList = new ArrayList();
            final DBATask fkAnalyzeTask = dbaParams.analyzerConfig.getDBATaskDetails(TaskType.FK_ANALYSIS);
            if (fkAnalyzeTask != null && fkAnalyzeTask.isScan())
            {
                final Map<String, Object> fkModifiedDiffMap = new HashMap();
                final List<String> fkExcessList = new ArrayList();
                final List<String> fkMissingList = new ArrayList();
                final DBASubTask fkMissingTask = fkAnalyzeTask.getSubTaskDetails((isTableDetails ? SubTaskType.FK_MISSING_IN_TD : SubTaskType.FK_MISSING_IN_DB));
                final DBASubTask fkMismatchTask = fkAnalyzeTask.getSubTaskDetails((isTableDetails ? SubTaskType.FK_MISMATCH_IN_TD : SubTaskType.FK_MISMATCH_IN_DB));
                final DBASubTask excessFkTask = fkAnalyzeTask.getSubTaskDetails((isTableDetails ? SubTaskType.FK_EXCESS_IN_TD : SubTaskType.FK_EXCESS_IN_DB));
                
                if(srcTableDefinition.getForeignKeyList() != null) {
                	
                	Iterator<ForeignKeyDefinition> foreignKeyDefinition = srcTableDefinition.getForeignKeyList().iterator();
                	while (foreignKeyDefinition.hasNext()) {
                		ForeignKeyDefinition fkDefSrc = foreignKeyDefinition.next();
                		String fkName = fkDefSrc.getName();
                		// In the PostgreSQL DB pass the name is lower-cased before lookup, and the
                		// lower-cased name is the one added to the matched and missing lists.
                		if(!isTableDetails && dbaParams.isPgSQLDB) fkName = fkName.toLowerCase();
                		if(destTableDefinition.getForeignKeyDefinitionByName(fkName) != null) {
                			if (fkMismatchTask != null && fkMismatchTask.isScan() && !fkDefSrc.equals(destTableDefinition.getForeignKeyDefinitionByName(fkName))) {
                				compareForeignKey(fkDefSrc, destTableDefinition.getForeignKeyDefinitionByName(fkName), fkModifiedDiffMap);
                			} else {
                				logger.log(Level.FINE,".....Skipping FKAnalysis For "+ srcTableDefinition.getTableName() +" :: FK MISMATCH....."+tdordb);
                			}
                			// A key counts as matched even when it is unequal or unchecked, so it
                			// is never also reported as excess.
                			tempList.add(fkName);
                		} else {
                			if (fkMissingTask != null && fkMissingTask.isScan()) {
                				fkMissingList.add(fkName);
                			} else {
                				logger.log(Level.FINE,".....Skipping FKAnalysis For "+ srcTableDefinition.getTableName() +" :: FK MISSING....."+tdordb);                                		
                			}
                		}
                	}
                	
                } 
                // With no source FK list, tempList stays empty and every destination FK is
                // reported as excess.
                if (excessFkTask != null && excessFkTask.isScan() && destTableDefinition.getForeignKeyList()!=null) 
                {
                    final Iterator<ForeignKeyDefinition> foreignKeyDefinition = destTableDefinition.getForeignKeyList().iterator();
                    while (foreignKeyDefinition.hasNext()) 
                    {
                        final String foreignKey = foreignKeyDefinition.next().getName();
                        if (!tempList.contains(foreignKey)) {
                            fkExcessList.add(foreignKey);
                        }
                    }
                }
                else 
                {
                    if(destTableDefinition.getForeignKeyList()==null) {
                        logger.log(Level.FINE,".....Skipping FKAnalysis :: EXCESS FK....."+tdordb+" since the FK list is null for table ["+srcTableDefinition.getTableName()+"]");
                    } else {
                        logger.log(Level.FINE,".....Skipping FKAnalysis For "+ srcTableDefinition.getTableName() +" :: EXCESS FK....."+tdordb);
                    }
                }
                if (!fkModifiedDiffMap.isEmpty()) 
                {
                    logger.log(Level.SEVERE," [DB_ERROR] "+tdordb+" FKAnalysis :: FK MISMATCH found for the table : ["+srcTableDefinition.getTableName() +"] :: fkModifiedDiffMap :: " + fkModifiedDiffMap);
                    diffMap.put((isTableDetails ? SubTaskType.FK_MISMATCH_IN_TD : SubTaskType.FK_MISMATCH_IN_DB), (Object)fkModifiedDiffMap);
                }
                if (!fkExcessList.isEmpty()) 
                {
                    logger.log(Level.SEVERE," [DB_ERROR] "+tdordb+" FKAnalysis :: EXCESS FK found for the table : ["+srcTableDefinition.getTableName() +"] :: fkExcessList :: " + fkExcessList);
                    diffMap.put((isTableDetails ? SubTaskType.FK_EXCESS_IN_TD :  SubTaskType.FK_EXCESS_IN_DB), (Object)fkExcessList);
                }
                if (!fkMissingList.isEmpty()) 
                {
                    logger.log(Level.SEVERE," [DB_ERROR] "+tdordb+" FKAnalysis :: FK MISSING found for the table : ["+srcTableDefinition.getTableName() +"] :: fkMissingList :: " + fkMissingList);
                    diffMap.put((isTableDetails ? SubTaskType.FK_MISSING_IN_TD :  SubTaskType.FK_MISSING_IN_DB), (Object)fkMissingList);
                }
                tempList.clear();
            }
            else 
            {
                logger.log(Level.FINE, ".....Skipping FKAnalysis tasks since \"scan\" is \"false\".....");
            }
        }
        catch (Exception ex) 
        {
            logger.log(Level.SEVERE, "Exception while performing FK scan ", ex);
            scanFailedMap.put(TaskType.FK_ANALYSIS, "");
        }
    }
    
    /**
     * Compares the primary key of each side. If both are present and unequal, comparePrimaryKeyDef
     * fills pkModifieddiffMap. A source-only key is missing and is recorded with the source PK
     * name; a destination-only key is excess and is recorded with the destination PK name. Each
     * list holds at most one name, and nothing is recorded when neither side has a primary key.
     */
    private void doPKAnalysis(final TableDefinition srcTableDefinition, final TableDefinition destTableDefinition, final boolean isTableDetails, final String tdordb) {
        try {
            final DBATask pkAnalyzeTask = this.dbaParams.analyzerConfig.getDBATaskDetails(TaskType.PK_ANALYSIS);
            if (pkAnalyzeTask != null && pkAnalyzeTask.isScan()) {
	            if(!dbaParams.dynamicTablesMap.containsKey(srcTableDefinition.getTableName())) {
	                final Map<String, Object> pkModifieddiffMap = new HashMap<String, Object>();
	                final List<String> pkExcessList = new ArrayList<String>();
	                final List<String> pkMissingList = new ArrayList<String>();
	                final DBASubTask pkMissingTask = pkAnalyzeTask.getSubTaskDetails((isTableDetails ? SubTaskType.PK_MISSING_IN_TD : SubTaskType.PK_MISSING_IN_DB));
	                final DBASubTask pkMismatchTask = pkAnalyzeTask.getSubTaskDetails((isTableDetails ? SubTaskType.PK_MISMATCH_IN_TD : SubTaskType.PK_MISMATCH_IN_DB));
	                final DBASubTask excessPkTask = pkAnalyzeTask.getSubTaskDetails((isTableDetails ? SubTaskType.PK_EXCESS_IN_TD : SubTaskType.PK_EXCESS_IN_DB));
	                if (srcTableDefinition.getPrimaryKey() != null) {
	                	if (destTableDefinition.getPrimaryKey() != null) {
	                		if (pkMismatchTask != null && pkMismatchTask.isScan() && !srcTableDefinition.getPrimaryKey().equals(destTableDefinition.getPrimaryKey())) {
	                			this.comparePrimaryKeyDef(srcTableDefinition.getPrimaryKey(), destTableDefinition.getPrimaryKey(), pkModifieddiffMap);
	                		} else {
	                			logger.log(Level.FINE,".....Skipping PKAnalysis For "+ srcTableDefinition.getTableName() +" :: PK MISMATCH....."+tdordb);
	                		}
	                	} else {
	                		if (pkMissingTask != null && pkMissingTask.isScan()) {
	                			pkMissingList.add(srcTableDefinition.getPrimaryKey().getName());
	                		} else {
	                			logger.log(Level.FINE,".....Skipping PKAnalysis For "+ srcTableDefinition.getTableName() +" :: PK MISSING....."+tdordb);
	                		}
	                	}
	                } else if (excessPkTask != null && excessPkTask.isScan() && destTableDefinition.getPrimaryKey() != null) {
	                    pkExcessList.add(destTableDefinition.getPrimaryKey().getName());
	                } else if (destTableDefinition.getPrimaryKey() == null) {
	                    logger.log(Level.FINE,".....Skipping PKAnalysis :: EXCESS PK....."+tdordb+" since the PK list is null for table ["+srcTableDefinition.getTableName()+"]");
	                } else {
	                    logger.log(Level.FINE,".....Skipping PKAnalysis For "+ srcTableDefinition.getTableName() +" :: EXCESS PK....."+tdordb);
	                }
	                if (!pkModifieddiffMap.isEmpty()) {
	                    logger.log(Level.SEVERE," [DB_ERROR] "+tdordb+" PKAnalysis :: PK MISMATCH found for the table : ["+srcTableDefinition.getTableName() +"] :: pkModifieddiffMap :: " + pkModifieddiffMap);
	                    this.diffMap.put((isTableDetails ? SubTaskType.PK_MISMATCH_IN_TD :  SubTaskType.PK_MISMATCH_IN_DB), (Object)pkModifieddiffMap);
	                }
	                if (!pkExcessList.isEmpty()) {
	                    logger.log(Level.SEVERE," [DB_ERROR] "+tdordb+" PKAnalysis :: EXCESS PK found for the table : ["+srcTableDefinition.getTableName() +"] :: pkExcessList :: " + pkExcessList);
	                    this.diffMap.put((isTableDetails ? SubTaskType.PK_EXCESS_IN_TD :  SubTaskType.PK_EXCESS_IN_DB), (Object)pkExcessList);
	                }
	                if (!pkMissingList.isEmpty()) {
	                    logger.log(Level.SEVERE," [DB_ERROR] "+tdordb+" PKAnalysis :: PK MISSING found for the table : ["+srcTableDefinition.getTableName() +"] :: pkMissingList :: " + pkMissingList);
	                    this.diffMap.put((isTableDetails ? SubTaskType.PK_MISSING_IN_TD :  SubTaskType.PK_MISSING_IN_DB), (Object)pkMissingList);
	                }
                } else {
                	if(!isTableDetails) {
                		this.diffMap.put((isTableDetails ? SubTaskType.PK_MISMATCH_IN_TD :  SubTaskType.PK_MISMATCH_IN_DB), (Object)"skipped");
                		this.diffMap.put((isTableDetails ? SubTaskType.PK_EXCESS_IN_TD :  SubTaskType.PK_EXCESS_IN_DB), (Object)"skipped");
                		this.diffMap.put((isTableDetails ? SubTaskType.PK_MISSING_IN_TD :  SubTaskType.PK_MISSING_IN_DB), (Object)"skipped");
                	}
                }
            }
            else {
                logger.log(Level.FINE, ".....Skipping PKAnalysis tasks since \"scan\" is \"false\".....");
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while performing PK scan ", ex);
            this.scanFailedMap.put(TaskType.PK_ANALYSIS, "");
        }
    }
	
	/**
	 * Matches source indexes to destination indexes first by name, then by column set, and treats
	 * the rest as missing or excess. Column sets are TreeSets, so column order is ignored. Each
	 * destination index that is paired is removed from destIndexNameVsColumnList, so what is left
	 * at the end is excess. Findings go into diffMap under the pass's index sub-task types.
	 */
	private void doIDXScan(TableDefinition srcTableDefinition, TableDefinition destTableDefinition, boolean isTableDetails, String tdordb) {
		
		try {
			DBATask idxAnalyzeTask = this.dbaParams.analyzerConfig.getDBATaskDetails(TaskType.INDEX_ANALYSIS);
			
			if(idxAnalyzeTask != null && idxAnalyzeTask.isScan())
			{
				if(!dbaParams.dynamicTablesMap.containsKey(srcTableDefinition.getTableName()))
				{
					// IndexMissing
					DBASubTask indexMissingTask = idxAnalyzeTask.getSubTaskDetails( (isTableDetails) ? SubTaskType.INDEX_MISSING_IN_TD : SubTaskType.INDEX_MISSING_IN_DB );

					// IndexMisMatch
					DBASubTask indexMisMatchTask = idxAnalyzeTask.getSubTaskDetails( (isTableDetails) ? SubTaskType.INDEX_MISMATCH_IN_TD : SubTaskType.INDEX_MISMATCH_IN_DB );

					// IndexExcess
					DBASubTask indexExcessTask = idxAnalyzeTask.getSubTaskDetails( (isTableDetails) ? SubTaskType.INDEX_EXCESS_IN_TD : SubTaskType.INDEX_EXCESS_IN_DB );


					List<String> indexMissingList = new ArrayList<>();
					List<String> indexNameMisMatchList = new ArrayList<>();
					List<String> indexColumnMisMatchList = new ArrayList<>();
					List<String> indexExcessList = new ArrayList<>();

					// Maps each destination index name to its sorted column names.
					Map<String, TreeSet<String>> destIndexNameVsColumnList = new HashMap<>();

					if(destTableDefinition.getIndexes() != null)
					{
						for(Iterator<IndexDefinition> indexDefinition = destTableDefinition.getIndexes().iterator(); indexDefinition.hasNext(); )
						{
							IndexDefinition destIndex = indexDefinition.next();

							destIndexNameVsColumnList.put(destIndex.getName(), new TreeSet<String>(getIdxColsFromColdef(destIndex.getColumnDefnitions())));
						}
					}

					if(srcTableDefinition.getIndexes() != null)
					{
						for(Iterator<IndexDefinition> indexDefinition = srcTableDefinition.getIndexes().iterator(); indexDefinition.hasNext(); )
						{
							IndexDefinition srcIndex = indexDefinition.next();

							// In the PostgreSQL DB pass, both the source index name and its
							// columns are lower-cased before matching.
							String srcIndexName = getPgDBSpecificIndexCol(srcIndex.getName(), isTableDetails);

							TreeSet<String> srcIndexCols = new TreeSet<String>(getPgDBSpecificIndexCol(getIdxColsFromColdef(srcIndex.getColumnDefnitions()), isTableDetails));
							
							// Example, PostgreSQL DB pass: destination {ix_a:[a], ix_b:[b, c]} and
							// source IDX_B on (C, B). "idx_b" is not a destination name, but {b,
							// c} equals ix_b's set, so "IDX_B,ix_b" is recorded as a name mismatch
							// and ix_b is removed. ix_a is left for the excess check.
							if(destIndexNameVsColumnList.containsKey(srcIndexName))
							{
								if((indexMisMatchTask != null) && indexMisMatchTask.isScan())
								{
									if(!destIndexNameVsColumnList.get(srcIndexName).equals(srcIndexCols))
									{
										logger.log(Level.INFO, "IndexColumnMisMatch found for table :: {0} :: srcIndexColumn :: {1} :: destIndexColumn :: {2} :: isTableDetails :: {3}", new Object[]{srcTableDefinition.getTableName(), srcIndexCols, destIndexNameVsColumnList.get(srcIndexName), isTableDetails});

										indexColumnMisMatchList.add(srcIndex.getName());
									}
								}
								else
								{
									logger.log(Level.INFO, "Skipping IndexAnalysis :: INDEX_MISMATCH_{0} task since \"scan\" is \"false\"", (isTableDetails ? "IN_TD" : "IN_DB"));
								}

								// The entry is removed whether or not the columns matched, so a
								// same-name index with other columns is a column mismatch and
								// never also excess.
								destIndexNameVsColumnList.remove(srcIndexName);
							}
							// check if same columns exists for different name of index
							else if(destIndexNameVsColumnList.containsValue(srcIndexCols))
							{	
								// Only the first destination index with the same column set is
								// paired. A second source index on the same columns finds it
								// already removed and falls to the missing branch.
								String indexMismatchName = "";
								
								for(Entry<String, TreeSet<String>> entry : destIndexNameVsColumnList.entrySet())
								{
									if(entry.getValue().equals(srcIndexCols))
									{
										indexMismatchName = entry.getKey();
										
										break;
									}
								}

								if((indexMisMatchTask != null) && indexMisMatchTask.isScan())
								{
									logger.log(Level.INFO, "IndexNameMisMatch found for table :: {0} :: srcIndexName :: {1} :: destIndexName :: {2} :: isTableDetails :: {3}", new Object[]{srcTableDefinition.getTableName(), srcIndex.getName(), indexMismatchName, isTableDetails});

									// Stored as "sourceName,destinationName", using the source's
									// original spelling.
									indexNameMisMatchList.add(srcIndex.getName() + "," + indexMismatchName);
								}
								else
								{
									logger.log(Level.INFO, "Skipping IndexAnalysis :: INDEX_MISMATCH_{0} task since \"scan\" is \"false\"", (isTableDetails ? "IN_TD" : "IN_DB"));
								}

								destIndexNameVsColumnList.remove(indexMismatchName);
							}
							else
							{
								if((indexMissingTask != null) && indexMissingTask.isScan())
								{
									// indexes on constraint columns are not reported as missing
									if(isConstraintCols(srcTableDefinition, getIdxColsFromColdef(srcIndex.getColumnDefnitions())))
									{
										logger.log(Level.INFO, "Skipping IndexAnalysis :: INDEX_MISSING_{0} task since \"scan\" is \"false\"", (isTableDetails ? "IN_TD" : "IN_DB"));
										continue;
									}

									// Indexes on FWA schema tables are never reported as missing.
									if(!DBAUtil.isFWADBSchemaTable(srcTableDefinition.getTableName(), this.dbaParams))
									{
										logger.log(Level.INFO, "IndexMissing found for table :: {0} :: srcIndexName :: {1} :: destIndexNameVsColumnList :: {2} :: isTableDetails :: {3}", new Object[]{srcTableDefinition.getTableName(), srcIndexName, destIndexNameVsColumnList, isTableDetails});

										indexMissingList.add(srcIndex.getName());	
									}
									else
									{
										logger.log(Level.INFO, "Skipping IndexAnalysis :: INDEX_MISSING_{0} task since table is a dynamic table", (isTableDetails ? "IN_TD" : "IN_DB"));	
									}
								}
								else
								{
									logger.log(Level.INFO, "Skipping IndexAnalysis :: INDEX_MISSING_{0} task since \"scan\" is \"false\"", (isTableDetails ? "IN_TD" : "IN_DB"));
								}
							}
						} 
					}

					if((indexExcessTask != null) && indexExcessTask.isScan())
					{
						List<TreeSet<String>> fkColumns = new ArrayList<>();

						// Foreign-key column sets are collected only in the DB pass. A remaining
						// destination index whose column set equals one of them is taken off the
						// excess list, unless the table is an OPM schema table.
						if(srcTableDefinition.getForeignKeyList() != null && !isTableDetails){

							for(Iterator<ForeignKeyDefinition> foreignKeyDefinition = srcTableDefinition.getForeignKeyList().iterator(); foreignKeyDefinition.hasNext(); )
							{
								ForeignKeyDefinition fkDefSrc = foreignKeyDefinition.next();
								fkDefSrc.getName();

								fkColumns.add(new TreeSet<String>(getPgDBSpecificIndexCol(fkDefSrc.getFkColumns(), isTableDetails)));
							}

							if(isTableDetails || !DBAUtil.isOpmDBSchemaTable(srcTableDefinition.getTableName(), this.dbaParams))
							{
								removeFKcolsFromIndexExcessList(fkColumns, destIndexNameVsColumnList);
							}
						}

						// Any destination index not paired by name or by columns is reported as
						// excess.
						if(!destIndexNameVsColumnList.keySet().isEmpty())
						{
							logger.log(Level.INFO, "Index Excess found for table :: {0} :: destIndexNameVsColumnList :: {1} :: isTableDetails :: {2}", new Object[]{srcTableDefinition.getTableName(), destIndexNameVsColumnList, isTableDetails});

							indexExcessList.addAll(destIndexNameVsColumnList.keySet());
						}

					}
					else
					{
						logger.log(Level.INFO, "Skipping IndexAnalysis :: INDEX_EXCESS_{0} task since \"scan\" is \"false\"", (isTableDetails ? "IN_TD" : "IN_DB"));
					}

					if( !indexMissingList.isEmpty() )
					{
						logger.log(Level.SEVERE, "{0}IndexAnalysis :: Index Missing found for the table :: {1} :: isTableDetails :: {2} :: indexMissingList :: {3}", new Object[]{" [DB_ERROR] ", srcTableDefinition.getTableName(), isTableDetails, indexMissingList});

						this.diffMap.put( (isTableDetails ? SubTaskType.INDEX_MISSING_IN_TD : SubTaskType.INDEX_MISSING_IN_DB), indexMissingList );
					}

					if( !indexExcessList.isEmpty() )
					{
						logger.log(Level.SEVERE, "{0}IndexAnalysis :: Index Excess found for the table :: {1} :: isTableDetails :: {2} :: indexExcessList :: {3}", new Object[]{" [DB_ERROR] ", srcTableDefinition.getTableName(), isTableDetails, indexExcessList});

						this.diffMap.put( ( isTableDetails ? DBASubTask.SubTaskType.INDEX_EXCESS_IN_TD : DBASubTask.SubTaskType.INDEX_EXCESS_IN_DB ), indexExcessList);
					}

					// Both kinds of mismatch share one map under the INDEX_MISMATCH key.
					// "IndexNameMisMatch" and "IndexColumnMisMatch" appear only for non-empty
					// lists.
					if( !indexNameMisMatchList.isEmpty() || !indexColumnMisMatchList.isEmpty() )
					{
						HashMap<String, List<String>> indexMisMatchMap = new HashMap<>();

						if( !indexNameMisMatchList.isEmpty() )
						{
							indexMisMatchMap.put("IndexNameMisMatch", indexNameMisMatchList);
						}

						if( !indexColumnMisMatchList.isEmpty() )
						{
							indexMisMatchMap.put("IndexColumnMisMatch", indexColumnMisMatchList);
						}

						logger.log(Level.SEVERE, "{0}IndexAnalysis :: Index MisMatch found for the table :: {1} :: isTableDetails :: {2} :: indexMisMatchMap :: {3}", new Object[]{" [DB_ERROR] ", srcTableDefinition.getTableName(), isTableDetails, indexMisMatchMap});

						this.diffMap.put( ( isTableDetails ? DBASubTask.SubTaskType.INDEX_MISMATCH_IN_TD: DBASubTask.SubTaskType.INDEX_MISMATCH_IN_DB ), indexMisMatchMap);
					}

				}
				else
				{
					logger.log(Level.INFO, "Skipping IndexAnalysis task for dynamic table {0} :: isTableDetails :: {1}", new Object[]{srcTableDefinition.getTableName(), isTableDetails});
				}
			}
			else
			{
				logger.log(Level.INFO, "Skipping IndexAnalysis tasks since \"scan\" is \"false\".....");
			}
		}

		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while performing index scan ",ex);
			this.scanFailedMap.put(TaskType.INDEX_ANALYSIS, "");
		}
		
	}
	
	/**
	 * Runs the duplicate-row scan for any table in the TD pass, and in the DB pass only for tables
	 * that DatabaseSchema.conf knows but DD does not. Each table is therefore scanned once: DD
	 * tables during the TD pass, schema-conf-only tables during the DB pass. Findings go into the
	 * diffMap field.
	 */
	private void doDuplicateAnalysis(TableDefinition srcTableDefinition, boolean isTableDetails) {
		
		try {
			DBATask duplicateRowAnalyzeTask = this.dbaParams.analyzerConfig.getDBATaskDetails(TaskType.DUPLICATE_ROW_ANALYSIS);

			if( isTableDetails || (!isTableDetails && !this.dbaParams.tableDefinitionFromDD.containsKey(srcTableDefinition.getTableName()) && this.dbaParams.tableDefinitionFromDBSchemaConf.containsKey(srcTableDefinition.getTableName())) )
			{
				logger.log(Level.INFO, "Going to check duplicate rows for table :: " + srcTableDefinition.getTableName());

				if((duplicateRowAnalyzeTask != null) && duplicateRowAnalyzeTask.isScan())
				{
					DBASubTask findDuplicateRowsTask = duplicateRowAnalyzeTask.getSubTaskDetails(SubTaskType.FIND_DUPLICATE_ROWS);

					if((findDuplicateRowsTask != null) && findDuplicateRowsTask.isScan())
					{
						checkforDuplicateRows(srcTableDefinition, srcTableDefinition.getTableName(), this.diffMap);
					}
					else
					{
						logger.log(Level.FINE, ".....Skipping DuplicateRowAnalysis For " + srcTableDefinition.getTableName() + " :: DUPLICATE ROWS.....");
					}
				}
				else if(!duplicateRowAnalyzeTask.isScan())
				{
					logger.log(Level.FINE, ".....Skipping DuplicateRowAnalysis tasks since \"scan\" is \"false\".....");
				}
			}
		}

		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while performing duplicate scan ",ex);
		}
		
	}
	
	/**
	 * Uses the same pass rule as doDuplicateAnalysis. && binds tighter than ||, so the condition
	 * reads as isTableDetails || (DB pass and not in DD and in schema conf). The
	 * FIND_ORPHANED_ROWS sub-task is passed on so that checkForOrphanedRows can read its action
	 * white-list.
	 */
	private void doOrphanRowScan(TableDefinition srcTableDefinition, boolean isTableDetails) {
		
		try {
			DBATask orphanRowAnalyzeTask = this.dbaParams.analyzerConfig.getDBATaskDetails(TaskType.ORPHANED_ROW_ANALYSIS);

			if( isTableDetails || (!isTableDetails) && (!this.dbaParams.tableDefinitionFromDD.containsKey(srcTableDefinition.getTableName())) && (this.dbaParams.tableDefinitionFromDBSchemaConf.containsKey(srcTableDefinition.getTableName())) )
			{
				if((orphanRowAnalyzeTask != null) && orphanRowAnalyzeTask.isScan())
				{
					DBASubTask findOrphanedRowsTask = orphanRowAnalyzeTask.getSubTaskDetails(SubTaskType.FIND_ORPHANED_ROWS);

					if((findOrphanedRowsTask != null) && findOrphanedRowsTask.isScan())
					{
						checkForOrphanedRows(srcTableDefinition, srcTableDefinition.getTableName(), this.diffMap, findOrphanedRowsTask);
					}
					else
					{
						logger.log(Level.FINE, ".....Skipping OrphanedRowsAnalysis For " + srcTableDefinition.getTableName() + " :: ORPHANED ROWS.....");
					}
				}
				else if(!orphanRowAnalyzeTask.isScan())
				{
					logger.log(Level.FINE, ".....Skipping OrphanedRowsAnalysis tasks since \"scan\" is \"false\".....");
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while performing orphan row scan ",ex);
		}
		
	}

	/**
	 * Probes every non-template table of DD and of DatabaseSchema.conf with checkTableCorruption
	 * and collects the tables whose probe failed. For each such table, the details go into
	 * tableDiffMap under FIND_TABLE_CORRUPTION. On PostgreSQL with the sub-task's action enabled,
	 * DBAActionUtil.handleCorruptions runs, and the outcome is audited as a failure or marked
	 * fixed. Any exception ends the whole scan and is logged.
	 */
	protected void doTableCorruptionScan() {
		logger.log(Level.FINE,"Entering into doTableCorruptionScan");
        Map<String, Map<SubTaskType, Object>> corruptionTableDiffMap = new TreeMap<>();

		try {
            DBATask tableCorruptionTask = this.dbaParams.analyzerConfig.getDBATaskDetails(TaskType.TABLE_CORRUPTION);

			if (tableCorruptionTask != null && tableCorruptionTask.isScan()) {
				DBASubTask findTableCorruptionTask = tableCorruptionTask.getSubTaskDetails(SubTaskType.FIND_TABLE_CORRUPTION);
				if (findTableCorruptionTask != null && findTableCorruptionTask.isScan()) {
					for(Entry<String, TableDefinition> entry : this.dbaParams.tableDefinitionFromDD.entrySet()) {

						String tableName = entry.getKey();

						if (!this.dbaParams.templateTablesSet.contains(tableName)) {
                            // Each probe gets a fresh map, so only tables with a failed probe are
                            // kept.
                            Map<SubTaskType, Object> corruptionMap = new TreeMap<>();
                            checkTableCorruption(tableName, corruptionMap);

                            if(!corruptionMap.isEmpty()) {
                                corruptionTableDiffMap.put(entry.getKey(), corruptionMap);
                            }
                        }
					}

					// A table present in both maps keeps the schema-conf result, because the later
					// put replaces the DD entry in corruptionTableDiffMap.
					for (Entry<String, TableDefinition> entry : this.dbaParams.tableDefinitionFromDBSchemaConf.entrySet()) {
						String tableName = entry.getKey();

						if (!dbaParams.templateTablesSet.contains(tableName)) {
                            Map<SubTaskType, Object> corruptionMap = new TreeMap<>();
                            checkTableCorruption(tableName, corruptionMap);

                            if(!corruptionMap.isEmpty()) {
                                corruptionTableDiffMap.put(entry.getKey(), corruptionMap);
                            }
                        }
					}
					logger.log(Level.INFO, "corruptionTableDiffMap after scan :: {0}", corruptionTableDiffMap);

					if(!corruptionTableDiffMap.isEmpty()) {
						DBAActionUtil dbaActionUtil = new DBAActionUtil(dbaParams);
						for (Entry<String, Map<SubTaskType, Object>> entry : corruptionTableDiffMap.entrySet()) {
							String tableName = entry.getKey();
							Map<SubTaskType, Object> corruptionMap = entry.getValue();
							Map<SubTaskType, Object> diffMap = this.dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());

							DBAUtil.initializeActionFailureMessage();
							// The stored value is the probe's own map, which is itself keyed by
							// FIND_TABLE_CORRUPTION, so the details sit one level deeper:
							// tableDiffMap[table][FIND_TABLE_CORRUPTION][FIND_TABLE_CORRUPTION].
							diffMap.put(SubTaskType.FIND_TABLE_CORRUPTION, corruptionMap);
							this.dbaParams.tableDiffMap.put(tableName, diffMap);
							// The repair action runs only on PostgreSQL with the sub-task's action
							// flag set; otherwise the finding is only recorded.
							if (dbaParams.isPgSQLDB && findTableCorruptionTask.isAction()) {
								// The inner value is the ErrorCode/ErrorMessage map that
								// checkTableCorruption builds when the probe throws PSQLException.
								Map<String, Object> pgsqlCorruptionDetails = (HashMap<String, Object>) corruptionMap.get(SubTaskType.FIND_TABLE_CORRUPTION);
								boolean action = DBAActionUtil.handleCorruptions(this.dbaParams.connection, tableName, pgsqlCorruptionDetails, logger);
								if (!action) {
									logger.log(Level.SEVERE, "Corruption handling FAILED for [{0}]", tableName);
									this.dbaParams.dbaAuditUtil.auditActionFailure(tableName, SubTaskType.FIND_TABLE_CORRUPTION.getSubTaskTypeID(), 1);
								}else {
									dbaActionUtil.setIssueFixed(tableName, SubTaskType.FIND_TABLE_CORRUPTION);
									logger.log(Level.INFO, "Corruption handled successfully for [{0}]", tableName);
								}
							}
							else {
								logger.log(Level.INFO, "checkAndHandleTableCorruption() :: Action disabled for table corruption {0}.", tableName);
							}
						}
					}
				}
				else {
					logger.log(Level.FINE,".....Skipping TableCorruption scan since \"FIND_TABLE_CORRUPTION\" is false.");
				}
			}
			else if(!tableCorruptionTask.isScan())
			{
				logger.log(Level.FINE,".....Skipping TableCorruption tasks since \"scan\" is \"false\".....");
			}
		}
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while performing corruption scan ", e);
        }
	}

	/**
	 * Compares the name, table name and column list of two primary keys. Each difference goes into
	 * pkDiffMap under "primary-key-name", "table-name" or "primary-key-columns", with the
	 * destination's value, or "Missing" when the destination has none. A non-empty result is
	 * stored in diffMap under the source PK name and true is returned; otherwise false is
	 * returned. An exception marks PK_ANALYSIS as failed.
	 */
	private boolean comparePrimaryKeyDef( PrimaryKeyDefinition pkDefSrc, PrimaryKeyDefinition pkDefDestination, Map<String,Object> diffMap )
	{
		try
		{
			Map<String,Object> pkDiffMap = new HashMap();
			
			logger.info( "Compare PK :: sourcePK name :: " + pkDefSrc.getName() + " :: destination PK name :: " + pkDefDestination.getName() );
			
			// PK names of OPM and FWA schema tables are not compared
			if( !DBAUtil.isOpmDBSchemaTable( pkDefSrc.getTableName(), dbaParams) && !DBAUtil.isFWADBSchemaTable( pkDefSrc.getTableName(), dbaParams) && !StringUtils.equalsIgnoreCase( pkDefSrc.getName(), pkDefDestination.getName() ) )
			{
				if( pkDefDestination.getName() == null )
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Name Missing found :: TableName : " + pkDefDestination.getTableName() + " :: isTableDetails :: " + isTableDetails );
					pkDiffMap.put( "primary-key-name", "Missing" );
				}
				else
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Name MisMatch found :: TableName : " + pkDefDestination.getTableName() + " :: isTableDetails :: " + isTableDetails + " :: srcPKName :: " + pkDefSrc.getName() + " :: destPKName :: " + pkDefDestination.getName() );
					pkDiffMap.put( "primary-key-name", pkDefDestination.getName() );
				}
			}

			logger.info( "Compare PK :: sourcePK table name :: " + pkDefSrc.getTableName() + " :: destination PK table name :: " + pkDefDestination.getTableName() );
			
			// Table names are compared ignoring case, so "Device" and "device" are equal.
			if( !StringUtils.equalsIgnoreCase( pkDefSrc.getTableName(), pkDefDestination.getTableName() ))
			{
				if( pkDefDestination.getTableName() == null )
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Table Missing found :: TableName : " + pkDefDestination.getTableName() + " :: isTableDetails :: " + isTableDetails );
					pkDiffMap.put( "table-name", "Missing" );
				}
				else
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Table MisMatch found :: PKName : " + pkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: srcPKTableName :: " + pkDefSrc.getTableName() + " :: destPKTableName :: " + pkDefDestination.getTableName() );
					pkDiffMap.put( "table-name", pkDefDestination.getTableName() );
				}
			}
			
			logger.info( "Compare PK :: sourcePK columns :: " + pkDefSrc.getColumnList() + " :: destination PK columns :: " + pkDefDestination.getColumnList() );
			
			// With equal sizes, each source column must be in the destination list; it is
			// lower-cased first in the PostgreSQL DB pass, except USER, ORDER and GROUP. The first
			// miss records the whole destination list and stops. Example: source [ID, Name] vs
			// destination [id, type] finds "id", misses "name", and records [id, type]. With
			// different sizes, the destination list is recorded directly.
			if(pkDefSrc.getColumnList().size() == pkDefDestination.getColumnList().size())
			{
				for (Object col : pkDefSrc.getColumnList()) {
					String colName = col.toString();
					if(!isTableDetails && dbaParams.isPgSQLDB )
					{
						if(!colName.equalsIgnoreCase("USER") && !colName.equalsIgnoreCase("ORDER") && !colName.equalsIgnoreCase("GROUP") )
						{
							colName = colName.toLowerCase();
						}
					}
				    
					if(!pkDefDestination.getColumnList().contains(colName))
					{
						logger.log( Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Column MisMatch found :: PKName : " + pkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: srcPKColumnList :: " + pkDefSrc.getColumnList() + " :: destPKColumnList :: " + pkDefDestination.getColumnList() );
						pkDiffMap.put( "primary-key-columns", pkDefDestination.getColumnList() );
						
						break;
					}
				}
			}
			else
			{
				logger.log( Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Column(s) count MisMatch found :: PKName : " + pkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: srcPKColumnList :: " + pkDefSrc.getColumnList() + " :: destPKColumnList :: " + pkDefDestination.getColumnList() );
				pkDiffMap.put( "primary-key-columns", pkDefDestination.getColumnList() );
			}

			if( !pkDiffMap.isEmpty() || diffMap == null )
			{
				diffMap.put( pkDefSrc.getName(), pkDiffMap );
				return true;
			}
		}
		catch ( Exception e )
		{
			logger.log( Level.SEVERE, "Error occurred :: ", e );
			scanFailedMap.put( DBATask.TaskType.PK_ANALYSIS, "" );
		}
		return false;
	}

	/**
	 * Compares two foreign keys field by field: name, constraint string (PostgreSQL only), master
	 * table, slave table, then columns. Every string check ignores case. Each difference is stored
	 * under its key with the destination's value or "Missing". The result goes into diffMap under
	 * the source name, or the destination name when the source has none, and true is returned. An
	 * exception marks FK_ANALYSIS as failed and returns false.
	 */
	private boolean compareForeignKey( ForeignKeyDefinition fkDefSrc, ForeignKeyDefinition fkDefDestination, Map<String,Object> diffMap )
	{
		try
		{
			Map<String,Object> fkDiffMap = new HashMap();

			if( !StringUtils.equalsIgnoreCase( fkDefSrc.getName(), fkDefDestination.getName() ) )
			{
				if( fkDefDestination.getName() == null )
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Name Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcSlaveColumns :: " + fkDefSrc.getFkColumns() + " :: fkSrcMasterColumn :: " + fkDefSrc.getFkRefColumns() );
					fkDiffMap.put( "name", "Missing" );
				}
				else
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Name Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcSlaveColumns :: " + fkDefSrc.getFkColumns() + " :: fkSrcMasterColumn :: " + fkDefSrc.getFkRefColumns() );
					fkDiffMap.put( "name", fkDefDestination.getName() );
				}
			}
			
			if((dbaParams.isPgSQLDB) && !StringUtils.equalsIgnoreCase( fkDefSrc.getConstraintsAsString(), fkDefDestination.getConstraintsAsString() ) )
			{
				if( fkDefDestination.getConstraintsAsString() == null )
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Constraint Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcConstraint :: " + fkDefSrc.getConstraintsAsString());
					fkDiffMap.put( "foreign-key-constraint", "Missing" );
				}
				else
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Constraint Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcConstraint :: " + fkDefSrc.getConstraintsAsString()+ " :: fkDestConstraint :: " + fkDefDestination.getConstraintsAsString());
					fkDiffMap.put( "foreign-key-constraint", fkDefDestination.getConstraintsAsString() );
				}
			}

			if( !StringUtils.equalsIgnoreCase( fkDefSrc.getMasterTableName(), fkDefDestination.getMasterTableName() ) )
			{
				if( fkDefDestination.getMasterTableName() == null )
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcMasterTable :: " + fkDefSrc.getMasterTableName() );
					fkDiffMap.put( "master-table-name", "Missing" );
				}
				else
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcMasterTable :: " + fkDefSrc.getMasterTableName() + " :: fkDefMasterTable :: " + fkDefDestination.getMasterTableName() );
					fkDiffMap.put( "master-table-name", fkDefDestination.getMasterTableName() );
				}
			}

			if( !StringUtils.equalsIgnoreCase( fkDefSrc.getSlaveTableName(), fkDefDestination.getSlaveTableName() ) )
			{
				if( fkDefDestination.getSlaveTableName() == null )
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcSlaveTable :: " + fkDefSrc.getSlaveTableName() );
					fkDiffMap.put( "slave-table-name", "Missing" );
				}
				else
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcSlaveTable :: " + fkDefSrc.getSlaveTableName() + " :: fkDestinationSlaveTable :: " + fkDefDestination.getSlaveTableName() );
					fkDiffMap.put( "slave-table-name", fkDefDestination.getSlaveTableName() );
				}
			}
			// Sizes are compared through getForeignKeyColumns and membership through getFkColumns.
			// With equal sizes, each local column must appear on the destination; it is
			// lower-cased first in the PostgreSQL DB pass, except USER, ORDER and GROUP.
			// Referenced columns are checked the same way only if all local columns matched.
			// Either kind of miss records the destination's getForeignKeyColumns().
			if(fkDefSrc.getForeignKeyColumns().size() == fkDefDestination.getForeignKeyColumns().size())
			{
				for(Object fkDD : fkDefSrc.getFkColumns())
				{
					String fkDDColName = fkDD.toString();
					if(!isTableDetails && dbaParams.isPgSQLDB )
					{
						if(!fkDDColName.equalsIgnoreCase("USER") && !fkDDColName.equalsIgnoreCase("ORDER") && !fkDDColName.equalsIgnoreCase("GROUP") )
						{
							fkDDColName = fkDDColName.toLowerCase();
						}
					}
					if(!fkDefDestination.getFkColumns().contains(fkDDColName))
					{						
						logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Columns Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: "+ isTableDetails + " :: fkSrcColumns :: " + fkDefSrc.getFkColumns() + " :: fkDestinationColumns :: " + fkDefDestination.getFkColumns());
						fkDiffMap.put( "foreign-key-columns", fkDefDestination.getForeignKeyColumns() );
						break;
					}
				}
				if(fkDiffMap.get("foreign-key-columns") == null)
				{
					for(Object fkDD : fkDefSrc.getFkRefColumns())
					{
						String fkDDColName = fkDD.toString();
						if(!isTableDetails && dbaParams.isPgSQLDB )
						{
							if(!fkDDColName.equalsIgnoreCase("USER") && !fkDDColName.equalsIgnoreCase("ORDER") && !fkDDColName.equalsIgnoreCase("GROUP") )
							{
								fkDDColName = fkDDColName.toLowerCase();
							}
						}
						if(!fkDefDestination.getFkRefColumns().contains(fkDDColName))
						{			
							logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Columns Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: "+ isTableDetails + " :: fkSrcColumns :: " + fkDefSrc.getFkColumns());
							fkDiffMap.put( "foreign-key-columns", fkDefDestination.getForeignKeyColumns() );
							break;
						}
					}
				}
			}
			else
			{
				logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Columns Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: "+ isTableDetails + " :: fkSrcColumns :: " + fkDefSrc.getFkColumns() + " :: fkDestinationColumns :: " + fkDefDestination.getFkColumns());
				fkDiffMap.put( "foreign-key-columns", fkDefDestination.getForeignKeyColumns() );
			}
			
			if( !fkDiffMap.isEmpty() )
			{				
				if(fkDefSrc.getName() != null)
				{
					diffMap.put( fkDefSrc.getName(), fkDiffMap );
				}
				else
				{
					diffMap.put( fkDefDestination.getName(), fkDiffMap );
				}
				
				return true;
			}
		}
		catch ( Exception e )
		{
			logger.log( Level.FINE, "Exception occured ", e );
			scanFailedMap.put( DBATask.TaskType.FK_ANALYSIS, "" );
		}
		return false;
	}

	/**
	 * Counts rows whose column is NULL although the DD declares it NOT NULL. When the count is
	 * positive, columnNullRowsMap gets either an UPDATE that sets the default value as a quoted
	 * literal, or "no-default-values" when the column has no default. The count is also stored in
	 * dbaParams.nullRowCountMap[table][column]. Example: 3 null rows in column C with default 0
	 * store UPDATE T SET C = '0' WHERE C IS NULL, with C spelled by getDBSpecificColumnName.
	 */
	protected void checkForNullRows( TableDefinition tableDefSrc, String columnName, Map<String, String> columnNullRowsMap ) 
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String query = "SELECT COUNT(*) FROM " + tableDefSrc.getTableName() + " WHERE "+ DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB) + " IS NULL";
			stmt = dbaParams.connection.prepareStatement(query);
			long timeTaken = System.currentTimeMillis();
			rs = stmt.executeQuery();
			timeTaken = System.currentTimeMillis() - timeTaken;
			logger.log(Level.INFO, "[{0}] Time taken for scanning null rows in column {1} is {2} milliseconds :: Query executed :: {3}", new Object[]
					{ tableDefSrc.getTableName(), columnName, timeTaken, query });
			int nullRowsCount = 0;
			// The guard keeps nullRowsCount at 0 if the query returns no row.
			if (rs.next())
			{
				nullRowsCount = rs.getInt(1);
			}
			if (nullRowsCount > 0)
			{
				logger.log(Level.SEVERE, "{0}ColumnAnalysis :: Null rows found in NotNull column :: Table name : {1} :: isTableDetails :: {2} :: column name  :: {3} :: IsNullable :: {4} :: null rows count :: {5}",
						new Object[]
						{ " [DB_ERROR] ", tableDefSrc.getTableName(), isTableDetails, columnName, tableDefSrc.getColumnDefinitionByName(columnName).isNullable(),
								nullRowsCount });
				if (tableDefSrc.getColumnDefinitionByName(columnName).getDefaultValue() != null)
				{
					String updateQuery = "UPDATE " + tableDefSrc.getTableName() + " SET " + DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB) + " = '"
							+ tableDefSrc.getColumnDefinitionByName(columnName).getDefaultValue() + "'" + " WHERE " + DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB) + " IS NULL";
					columnNullRowsMap.put(columnName, updateQuery);
				}
				else
				{
					columnNullRowsMap.put( columnName, "no-default-values" );
				}
				Map<String, Integer> nullRowMap = dbaParams.nullRowCountMap.getOrDefault(tableDefSrc.getTableName(), new HashMap<>());
				nullRowMap.put(columnName, nullRowsCount);
				dbaParams.nullRowCountMap.put(tableDefSrc.getTableName(), nullRowMap);
			}
		}
		catch (Exception e)
		{
			// Only the column task is marked as failed; the caller's loop still checks the table's
			// other columns.
			scanFailedMap.put(DBATask.TaskType.COLUMN_ANALYSIS, "");
			logger.log(Level.SEVERE, "[" + tableDefSrc.getTableName() + "] Exception occurred while checking for null rows in DB ", e);
		}
		finally
		{
			// The ResultSet and the statement are closed separately, so a failure closing one
			// still closes the other.
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (Exception ex)
			{
				logger.log(Level.SEVERE, "[" + tableDefSrc.getTableName() + "] Exception occurred while closing the ResultSet", ex);
			}
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception ex)
			{
				logger.log(Level.SEVERE, "[" + tableDefSrc.getTableName() + "] Exception occurred while closing the PreparedStatement", ex);
			}
		}
	}
	
	/**
	 * Scans the primary key first and then each unique key for groups of duplicate values,
	 * collecting all results in one duplicateRowMap. The map is stored in diffMap under
	 * FIND_DUPLICATE_ROWS only when something was found. On PostgreSQL, entries are keyed by
	 * constraint name; elsewhere populateDuplicateRows writes every constraint under the same key,
	 * so a later constraint replaces an earlier one.
	 */
	protected void checkforDuplicateRows( TableDefinition tableDefSrc, String tableName, Map<DBASubTask.SubTaskType,Object> diffMap ) 
	{
		try
		{
			Map<String, Object> duplicateRowMap = new HashMap<>();
			PrimaryKeyDefinition pkDef = tableDefSrc.getPrimaryKey();
			List<String> columnList = new ArrayList<>();
			if(pkDef != null)
			{
				columnList = pkDef.getColumnList();
				populateDuplicateRows(tableDefSrc, columnList, tableName, duplicateRowMap, pkDef.getName());
			}
			List<UniqueKeyDefinition> ukList = tableDefSrc.getUniqueKeys();
			if( ukList != null)
			{
				for (UniqueKeyDefinition UKDef : ukList)
				{
					columnList = UKDef.getColumns();
					populateDuplicateRows( tableDefSrc, columnList, tableName, duplicateRowMap, UKDef.getName());
				}
			}
			if (!duplicateRowMap.isEmpty())
			{
				diffMap.put(DBASubTask.SubTaskType.FIND_DUPLICATE_ROWS, duplicateRowMap);
			}
		}
		catch ( Exception e)
		{
			logger.log( Level.SEVERE, "[" + tableName + "] Exception occurred while checking for duplicate rows in DB ", e );
		}
	}


    /**
     * Finds groups of rows that share values in columnList, using GROUP BY ... HAVING COUNT(*) >
     * 1, and records them under objName in diffMap. For a constraint other than the primary key,
     * rows with NULL in any nullable key column are excluded. Errors are caught here:
     * DUPLICATE_ROW_ANALYSIS is marked as failed and nothing is rethrown.
     */
    protected void populateDuplicateRows(TableDefinition tableDefSrc,
            List<String> columnList, String tableName,
            Map<String, Object> diffMap, String objName) throws Exception {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String columns = StringUtils.join(DBAUtil.getDBSpecificColumnName(columnList, dbaParams.isPgSQLDB).toArray(new String[columnList.size()]), ",");
            String pkColumns = columns;
            PrimaryKeyDefinition pkDef = tableDefSrc.getPrimaryKey();
            if ((pkDef != null) && !pkDef.getName().equals(objName)) {
                pkColumns = StringUtils.join(DBAUtil.getDBSpecificColumnName(pkDef.getColumnList(),dbaParams.isPgSQLDB).toArray(new String[pkDef.getColumnList().size()]), ",");
            }
            if (columns.length() != 0) {
                String query = "SELECT " + columns + " FROM " + tableName;
                String criteria = "";
                // Example: a UK (A, B) with only B nullable gets " WHERE B IS NOT NULL"; with both
                // nullable it gets " WHERE A IS NOT NULL AND B IS NOT NULL". The primary key gets
                // no criteria. Names are spelled by getDBSpecificColumnName.
                if ((pkDef != null) && !pkDef.getName().equals(objName)) {
                    int count = 0;
                    for (String ukcol : columnList) {
                        if(tableDefSrc.getColumnDefinitionByName(ukcol).isNullable())
                        {
                            criteria += (count == 0) ? " WHERE " : " AND ";
                            criteria += DBAUtil.getDBSpecificColumnName(ukcol, dbaParams.isPgSQLDB) + " IS NOT NULL";
                            count++;
                        }
                    }
                }
                query += criteria + " GROUP BY " + columns + " HAVING COUNT(*) > 1";
                stmt = dbaParams.connection.prepareStatement(query);
                long timeTaken = System.currentTimeMillis();
                rs = stmt.executeQuery();
                timeTaken = System.currentTimeMillis() - timeTaken;
                logger.log(Level.INFO, "[{0}] Duplicate rows scan query :: {1} :: column name"
                        + " :: time taken for query execution :: {2} milliseconds", new Object[]{tableName, query, timeTaken});

                int duplicateRowCount = 0;
                // Counts groups, not rows: values 1,1,1,2,2,3 give two groups, so
                // duplicateRowCount is 2.
                while (rs.next()) {
                    duplicateRowCount++;
                }
                if (duplicateRowCount > 0) {
                    Map<String, String> duplicateColumnVsQuery = new HashMap<>();
                    if (dbaParams.isPgSQLDB) {
                        logger.log(Level.SEVERE, "[{0}] Duplicate rows found for columns :: {1} ::"
                                + " Duplicate rows count :: {2} :: Constraint name :: {3}",
                                new Object[]{tableName, columns, duplicateRowCount, objName});
                        // The delete numbers the rows of each group by ctid, descending, and
                        // deletes all but the first, so the row with the highest ctid in each
                        // group survives. criteria is reused, so rows left out of the scan are
                        // also left alone by the delete.
                        String delQuery = "DELETE FROM " + tableName + " WHERE ctid IN ( SELECT ctid FROM ( SELECT ctid, ROW_NUMBER() OVER (PARTITION BY "
                                + columns + " ORDER BY ctid DESC) AS ROWNUM FROM " + tableName + criteria + ") AS S1 WHERE ROWNUM > 1);";
                        duplicateColumnVsQuery.put(columns, delQuery);
                        diffMap.put(objName, duplicateColumnVsQuery);

                        // The group count is stored against each key column in
                        // dbaParams.duplicateCountMap[table].
                        Map<String, Integer> duplicateRowMap = dbaParams.duplicateCountMap.getOrDefault(tableName, new HashMap<>());
                        for (String col : columnList) {
                            duplicateRowMap.put(col, duplicateRowCount);
                        }
                        dbaParams.duplicateCountMap.put(tableName, duplicateRowMap);

                    } else { // list is of columns
                        duplicateColumnVsQuery.put(objName, columns); // containing child ukName and cols(c1,c2,c3..)
                        diffMap.put("false", duplicateColumnVsQuery); // false represents null value and tablename is not stored as key.
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "[" + tableName + "] Exception in duplicate analysis ", e);
            scanFailedMap.put(DBATask.TaskType.DUPLICATE_ROW_ANALYSIS, "");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "[" + tableName + "] Exception occurred while closing the ResultSet", ex);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "[" + tableName + "] Exception occurred while closing the PreparedStatement", ex);
            }
        }
    }

    /* This method is used to identify the orphaned rows of each foreign key in a table and records them in diffMap */
    protected void checkForOrphanedRows(TableDefinition srcDB, String tableName, Map<DBASubTask.SubTaskType, Object> diffMap, DBASubTask orphanedRowSubTask) throws Exception {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // For each foreign key, a LEFT JOIN from this table (t1) to the master table (t2)
            // finds distinct key values with no master row. One orphanedRowMap is shared by all
            // keys of the table and is stored in diffMap under FIND_ORPHANED_ROWS if non-empty.
            List<ForeignKeyDefinition> srcFKList = srcDB.getForeignKeyList();

            Map<String, Object> orphanedRowMap = new HashMap<>();
            if (srcFKList.size() > 0) {
                for (ForeignKeyDefinition srcFKDef : srcFKList) {
                    List<String> fkColumns = srcFKDef.getFkColumns();
                    List<String> fkRefColumns = srcFKDef.getFkRefColumns();
                    String slaveTable = tableName;
                    String masterTable = srcFKDef.getMasterTableName();

                    String selectColumns = "";
                    String joinQuery = "";
                    String criteria = "";
                    String sqlSlaveColumn = "";
                    for (int i = 0; i < fkColumns.size(); i++) {
                        String slaveColumn = "t1." + DBAUtil.getDBSpecificColumnName(fkColumns.get(i), dbaParams.isPgSQLDB);
                        String masterColumn = "t2." + DBAUtil.getDBSpecificColumnName(fkRefColumns.get(i), dbaParams.isPgSQLDB);
                        if(!dbaParams.isPgSQLDB){
                            // Every column of a multi-column key goes into the delete's column list.
                            sqlSlaveColumn += ((i == 0) ? "" : ", ") + DBAUtil.getDBSpecificColumnName(fkColumns.get(i), false);
                        }
                        selectColumns += (i == 0) ? "" : ", ";
                        selectColumns += slaveColumn;
                        joinQuery += (i == 0) ? " ON " : " AND ";
                        joinQuery += slaveColumn + " = " + masterColumn;
                        criteria += (i == 0) ? " WHERE " : " AND ";
                        criteria += slaveColumn + " IS NOT NULL AND " + masterColumn + " IS NULL";
                    }
                    // Example for FK (A, B) referencing (X, Y): SELECT DISTINCT t1.A, t1.B FROM S
                    // AS t1 LEFT JOIN M AS t2 ON t1.A = t2.X AND t1.B = t2.Y WHERE t1.A IS NOT
                    // NULL AND t2.X IS NULL AND t1.B IS NOT NULL AND t2.Y IS NULL, with names
                    // spelled by getDBSpecificColumnName.
                    String query = "SELECT DISTINCT " + selectColumns + " FROM " + slaveTable + " AS t1 LEFT JOIN " + masterTable + " AS t2" + joinQuery + criteria;
                    // Closes the previous key's statement and result set before the next one is
                    // prepared; the last ones are closed in finally.
                    closeResources(rs, stmt);
                    stmt = dbaParams.connection.prepareStatement(query);
                    long timeTaken = System.currentTimeMillis();
                    rs = stmt.executeQuery();
                    timeTaken = System.currentTimeMillis()-timeTaken;
                    logger.log(Level.INFO, "[{0}] Orphaned rows scan query :: {1} :: Time taken for query execution {2} milliseconds", new Object[]{tableName, query, timeTaken});

                    // orphanCount counts distinct orphaned key values, not rows.
                    int orphanCount = 0;
                    while (rs.next()) {
                        orphanCount++;
                    }
                    if (orphanCount > 0) {
                        boolean isBackupNotRequired = false, canDeleteOrphanRows = true;
                        // Tables in the sub-task's action white-list are marked as needing no
                        // backup and skip the row-count guard below.
                        if (orphanedRowSubTask != null && orphanedRowSubTask.getActionWhiteListTables() != null && orphanedRowSubTask.getActionWhiteListTables().contains(slaveTable.toLowerCase()))  {
                            orphanedRowMap.put("isBackupNotRequired", "true");
                            isBackupNotRequired = true;
                        } else {
                            orphanedRowMap.put("isBackupNotRequired", "false");
                            String countQuery = "select count(*) from "+tableName;
                            long tableRowCount = 0;
                            closeResources(rs, stmt);
                            stmt = dbaParams.connection.prepareStatement(countQuery);
                            rs = stmt.executeQuery();
                            while(rs.next()) {
                                tableRowCount = rs.getLong(1);
                            }
                            logger.log(Level.INFO, "Table Name :: {0} :: No. of rows in table :: {1} :: No. of orphaned rows :: {2}", new Object[]{tableName, tableRowCount, orphanCount});

                            // When every row is orphaned and there are more than 5, no delete
                            // statement is built. Example: 10 rows with 10 distinct orphaned
                            // values gives no delete; 5 rows with 5 allows the delete; 10 rows
                            // with 3 allows it too. The counts are recorded in either case.
                            if(tableRowCount == orphanCount && orphanCount > 5){
                                logger.log(Level.SEVERE, "Table Name :: {0} :: No. of rows in table is equal to No. of orphaned rows and greater than 5, hence skipping deletion of orphaned rows", new Object[]{tableName});
                                canDeleteOrphanRows = false;
                            }
                        }

                        // Counts are stored under each FK column name in the map shared by all
                        // keys of the table.
                        for (String col : fkColumns) {
                            orphanedRowMap.put(col, orphanCount);
                        }
                        if(canDeleteOrphanRows){
                            String delSlaveQuery = "";
                            // The delete reuses the scan query as a subquery on the key columns:
                            // on PostgreSQL with the t1-qualified columns and alias, elsewhere
                            // with the bare column list built in sqlSlaveColumn.
                            if(dbaParams.isPgSQLDB){
                                delSlaveQuery = "delete from " + slaveTable + " AS t1 where (" + selectColumns + ") in (" + query + ")";
                            }else{
                                delSlaveQuery = "delete from " + slaveTable + " where (" + sqlSlaveColumn + ") in (" + query + ")";
                            }
                            Map<String, String> delQueries = null;

                            if (orphanedRowMap.containsKey("deleteOrphanRow")) {
                                delQueries = (Map<String, String>) orphanedRowMap.get("deleteOrphanRow");
                            } else {
                                delQueries = new HashMap<>();
                            }
                            // Delete statements are collected per FK name under "deleteOrphanRow".
                            delQueries.put(srcFKDef.getName(), delSlaveQuery);

                            if (!delQueries.isEmpty()) {
                                orphanedRowMap.put("deleteOrphanRow", delQueries);
                            }
                            // Only tables that need a backup get their orphan counts in
                            // dbaParams.orphanCountMap.
                            if(!isBackupNotRequired){
                                Map<String, Integer> rowCountMap = dbaParams.orphanCountMap.getOrDefault(tableName, new HashMap<>());

                                for (String col : fkColumns) {
                                    rowCountMap.put(col, orphanCount);
                                }
                                dbaParams.orphanCountMap.put(tableName, rowCountMap);
                            }
                        }
                    }
                }
                if (!orphanedRowMap.isEmpty()) {
                    logger.log(Level.SEVERE, "{0} OrphanedRowsAnalysis :: Orphaned rows found"
                            + " for the table : [{1}] :: orphanedRowMap :: {2}", new Object[]{" [DB_ERROR] ", tableName, orphanedRowMap});
                    diffMap.put(DBASubTask.SubTaskType.FIND_ORPHANED_ROWS, orphanedRowMap);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "[" + tableName + "] Exception occurred while checking"
                    + " for orphaned rows in DB ", e);
            // A failure on any key ends the scan for the whole table. Nothing is stored for keys
            // already processed, because the map is put into diffMap only at the end.
            scanFailedMap.put(DBATask.TaskType.ORPHANED_ROW_ANALYSIS, "");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "[" + tableName + "] Exception occurred while closing the ResultSet", ex);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "[" + tableName + "] Exception occurred while closing the PreparedStatement", ex);
            }
        }
    }

    /* This method is used to identify the table corruption */
    private void checkTableCorruption(String tablename, Map<DBASubTask.SubTaskType, Object> diffMap) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A full COUNT(*) reads the table, and nothing is recorded if it succeeds. A
            // PSQLException stores a map with ErrorCode and ErrorMessage; any other SQLException
            // stores only the error code; any other exception marks TABLE_CORRUPTION as failed
            // without a finding.
            String query = "SELECT COUNT(*) FROM " + tablename;
            stmt = dbaParams.connection.prepareStatement(query);
            long timeTaken = System.currentTimeMillis();
            rs = stmt.executeQuery();
            timeTaken = System.currentTimeMillis() - timeTaken;
            logger.log(Level.INFO, "Scanning for table corruption in table :: {0}"
                    + " :: Query :: {1} :: Time taken for query execution is {2} milliseconds",
                    new Object[]{tablename, query, timeTaken});
        } catch (PSQLException e) {
            // PSQLException must be caught before SQLException, which it extends.
            Map<String, Object> pgsqlCorruptionDetails = new HashMap<>();
            pgsqlCorruptionDetails.put("ErrorCode", e.getErrorCode());
            pgsqlCorruptionDetails.put("ErrorMessage", e.getMessage());
            diffMap.put(DBASubTask.SubTaskType.FIND_TABLE_CORRUPTION, pgsqlCorruptionDetails);
            logger.log(Level.SEVERE, "{0}TABLE CORRUPTION found for the table {1}",
                    new Object[]{" [DB_ERROR] ", tablename});
            logger.log(Level.SEVERE, "Table corrupted exception ", e);
        } catch (SQLException e) {
            diffMap.put(DBASubTask.SubTaskType.FIND_TABLE_CORRUPTION, e.getErrorCode());
            logger.log(Level.SEVERE, "{0}TABLE CORRUPTION found for the table {1}",
                    new Object[]{" [DB_ERROR] ", tablename});
            logger.log(Level.SEVERE, "Table corrupted exception ", e);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "[" + tablename + "] Exception occurred while checking"
                    + " for Table corruption ", ex);
            scanFailedMap.put(DBATask.TaskType.TABLE_CORRUPTION, "");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "[" + tablename + "] Exception occurred while closing the ResultSet", ex);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "[" + tablename + "] Exception occurred while closing the PreparedStatement",ex);
            }
        }
    }

    // Returns true if a primary key column is existing in Named uniqueKey
    private boolean isPkColExistsInNamedUK(Map<String, List<String>> namedUniqueKeysVsCols, String pkColName) {
        if (namedUniqueKeysVsCols.isEmpty()) {
            return false;
        }
        // Returns true when any named unique key lists the column; the comparison is done by
        // DBAUtil.existsInList.
        Set<String> namedUkNames = namedUniqueKeysVsCols.keySet();
        for (String namedUkName : namedUkNames) {
            List<String> namedUkCols = namedUniqueKeysVsCols.get(namedUkName);
            if (DBAUtil.existsInList(namedUkCols, pkColName)) {
                return true;
            }
        }
        return false;
    }

    // Collects the multi-column unique keys of the destination table that have a column outside pkNonUniqueCols
    private void getAllNamedUKDetails(TableDefinition srcTableDefinition, TableDefinition destTableDefinition, List<String> pkNonUniqueCols, Map<String, List<String>> allUniqueKeysVsCols) {
        List<UniqueKeyDefinition> destUniqueKeys = destTableDefinition.getUniqueKeys();
        if (destUniqueKeys != null) {
            for (UniqueKeyDefinition uniqueKeyDefinition : destUniqueKeys) {
                List<String> columns = uniqueKeyDefinition.getColumns();
                for (String column : columns) {
                    if (!DBAUtil.existsInList(pkNonUniqueCols, column)) {
                        logger.log(Level.INFO, "getAllNamedUKDetails() UK Analysis :: table : ["
                                + srcTableDefinition.getTableName() + "] UK Name :: " + uniqueKeyDefinition.getName() + " :: UK columns :: " + columns);
                        // Single-column keys are never collected. A multi-column key is collected
                        // once any of its columns is outside pkNonUniqueCols; later columns only
                        // put it again. Example: with pkNonUniqueCols [ID], key k(ID, CODE) is
                        // collected through CODE, while key k2(ID) is not.
                        if (columns.size() > 1) {
                            allUniqueKeysVsCols.put(uniqueKeyDefinition.getName(), columns);
                        }
                    }
                }
            }
        }
    }
	
	// UK Analysis
	private void doUKAnalysis(TableDefinition srcTableDefinition, TableDefinition destTableDefinition) {
		try {
			// UK analysis runs only in the TD pass and compares three sides at once: DD (source),
			// TD (destination) and the database definition from tableDefinitionFromDB. Both _IN_TD
			// and _IN_DB findings are therefore written during the TD pass. OPM schema tables are
			// skipped, and so are tables with no database definition.
			if (isTableDetails) {
				DBATask ukAnalyzeTask = dbaParams.analyzerConfig.getDBATaskDetails(TaskType.UK_ANALYSIS);
				DBASubTask ukMissingInTDTask = ukAnalyzeTask != null ? ukAnalyzeTask.getSubTaskDetails(SubTaskType.UK_MISSING_IN_TD) : null;
				DBASubTask ukMissingInDBTask = ukAnalyzeTask != null ? ukAnalyzeTask.getSubTaskDetails(SubTaskType.UK_MISSING_IN_DB) : null;
				DBASubTask excessUkInTdTask = ukAnalyzeTask != null ? ukAnalyzeTask.getSubTaskDetails(SubTaskType.UK_EXCESS_IN_TD) : null;
				DBASubTask excessUkInDbTask = ukAnalyzeTask != null ? ukAnalyzeTask.getSubTaskDetails(SubTaskType.UK_EXCESS_IN_DB) : null;
				DBASubTask mismatchedUKNameTask = ukAnalyzeTask != null ? ukAnalyzeTask.getSubTaskDetails(SubTaskType.UK_NAME_MISMATCH) : null;
				Map<String, List<String>> namedUniqueKeysVsCols = new HashMap<>();
				Map<String, List<String>> allTDUniqueKeysVsCols = new HashMap<>();
				Map<String, List<String>> allDBUniqueKeysVsCols = new HashMap<>();
				List<Properties> ukMissingInTDDiffProps = new ArrayList<>();
				List<Properties> ukMissingInDBDiffProps = new ArrayList<>();
				List<Properties> mismatchedUKNameProps = new ArrayList<>();
				TableDefinition dbTD = dbaParams.tableDefinitionFromDB.get(srcTableDefinition.getTableName());
				if (ukAnalyzeTask != null && ukAnalyzeTask.isScan() && dbTD != null) {
					if (!DBAUtil.isOpmDBSchemaTable(srcTableDefinition.getTableName(), dbaParams)) {
						List<String> pkNonUniqueCols = new ArrayList<>();
						List<String> ddUkColumns = new ArrayList<>();
						List<String> tdUkColumns = new ArrayList<>();
						List<String> dbUkColumns = new ArrayList<>();
						List<UniqueKeyDefinition> ddUniqueKeys = srcTableDefinition.getUniqueKeys();
						if (ddUniqueKeys != null) {
							for (UniqueKeyDefinition uniqueKeyDefinition : ddUniqueKeys) {
								List<String> columns = uniqueKeyDefinition.getColumns();
								logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] DD UK Name :: "+
								uniqueKeyDefinition.getName()+" :: UK columns :: "+columns);
								ddUkColumns.addAll(columns);
							}
						}
						// Every DD unique-key column belongs to some DD key, so this loop collects
						// each DD key with more than one column as a named key. Single-column keys
						// are handled separately below.
						for(String ddUkColumn : ddUkColumns) {
							List<UniqueKeyDefinition> uniqueKeys = srcTableDefinition.getUniqueKeys();
							for (UniqueKeyDefinition uniqueKeyDefinition : uniqueKeys) {
								if (uniqueKeyDefinition.getColumns().size() > 1) {
									if (uniqueKeyDefinition.getColumns().contains(ddUkColumn)) {
										namedUniqueKeysVsCols.put(uniqueKeyDefinition.getName(), uniqueKeyDefinition.getColumns());
									}
								}
							}
						}
						if (!namedUniqueKeysVsCols.isEmpty()) {
							logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] namedUniqueKeysVsCols :: "+namedUniqueKeysVsCols);
							// Stored in dbaParams under the DD table name.
							dbaParams.tableVsNamedUniqueKeys.put(srcTableDefinition.getTableName(), namedUniqueKeysVsCols);
						}
						// Decides which PK columns are left out of the column comparisons. A
						// single-column PK is excluded unless it belongs to a named UK, even if it
						// is also declared as a one-column UK. A column of a composite PK is
						// excluded only when it is neither a one-column UK nor in a named UK.
						// Example: PK (A) with UKs u1 (A) and u2 (B,C) gives [A], so ddUkColumns
						// [A,B,C] becomes [B,C]. A table without a primary key has no such columns.
						for(String pkCol : srcTableDefinition.getPrimaryKey() == null ? new ArrayList<String>() : srcTableDefinition.getPrimaryKey().getColumnList()) {
							boolean isPkUnique = false;
							List<UniqueKeyDefinition> uniqueKeys = srcTableDefinition.getUniqueKeys();
							if (uniqueKeys != null && !uniqueKeys.isEmpty()) {
								for (UniqueKeyDefinition uniqueKeyDefinition : uniqueKeys) {
									if (uniqueKeyDefinition.getColumns().size() == 1) {
										if (DBAUtil.existsInList(uniqueKeyDefinition.getColumns(), pkCol)) {
											isPkUnique = true;
											break;
										}
									}
								}
							}
							logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+
									"] pkCol :: "+pkCol+" :: is Unique ::"+isPkUnique);
							if (srcTableDefinition.getPrimaryKey().getColumnList().size() == 1
									&& !isPkColExistsInNamedUK(namedUniqueKeysVsCols, pkCol)) {
								pkNonUniqueCols.add(pkCol);
							} else if (srcTableDefinition.getPrimaryKey().getColumnList().size() > 1 && !isPkUnique) {
								if (!isPkColExistsInNamedUK(namedUniqueKeysVsCols, pkCol)) {
									pkNonUniqueCols.add(pkCol);
								}
							}
						}
						logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+
								"] pkCol(s) to be removed from UK list :: "+pkNonUniqueCols);
						List<UniqueKeyDefinition> tdUniqueKeys = destTableDefinition.getUniqueKeys();
						if (tdUniqueKeys != null) {
							for (UniqueKeyDefinition uniqueKeyDefinition : tdUniqueKeys) {
								List<String> columns = uniqueKeyDefinition.getColumns();
								logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] TD UK Name :: "+
										uniqueKeyDefinition.getName()+" :: UK columns :: "+columns);
								tdUkColumns.addAll(columns);
							}
						}
						getAllNamedUKDetails(srcTableDefinition, destTableDefinition, pkNonUniqueCols, allTDUniqueKeysVsCols);
						// Every occurrence of the excluded PK columns leaves the DD and TD lists.
						ddUkColumns.removeAll(pkNonUniqueCols);
						tdUkColumns.removeAll(pkNonUniqueCols);
						List<UniqueKeyDefinition> dbUniqueKeys = dbTD.getUniqueKeys();
						if (dbUniqueKeys != null) {
							for (UniqueKeyDefinition uniqueKeyDefinition : dbUniqueKeys) {
								List<String> columns = uniqueKeyDefinition.getColumns();
								logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] DB UK Name :: "+
										uniqueKeyDefinition.getName()+" :: UK columns :: "+columns);
								dbUkColumns.addAll(columns);
							}
							// On PostgreSQL each excluded PK column is lower-cased before removal.
							// List.remove drops only the first occurrence of each.
							for (String pkUniqueCol : pkNonUniqueCols) {
								dbUkColumns.remove(dbaParams.isPgSQLDB?pkUniqueCol.toLowerCase():pkUniqueCol);
							}
						}
						getAllNamedUKDetails(srcTableDefinition, dbTD, pkNonUniqueCols, allDBUniqueKeysVsCols);
						logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] DD UK columns :: "+ddUkColumns);
						logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] TD UK columns :: "+tdUkColumns);
						logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] DB UK columns :: "+dbUkColumns);
						// Holds single-column DD keys whose column exists in DD and is not an
						// excluded PK column, in DD order. Example: u1 (EMAIL) goes in; u2 (ID)
						// stays out when ID is in pkNonUniqueCols.
						Map<String, String> nonNamedDdUkMap = new LinkedHashMap<>();
						if (ddUniqueKeys != null) {
							for (UniqueKeyDefinition uniqueKeyDefinition : ddUniqueKeys) {
								List<String> columns = uniqueKeyDefinition.getColumns();
								if (columns.size() == 1 && !pkNonUniqueCols.contains(columns.get(0))) { // Single-column UKs, excluding the PK columns.
									ColumnDefinition ukColDefn = srcTableDefinition.getColumnDefinitionByName(columns.get(0));
									if (ukColDefn != null) {
										nonNamedDdUkMap.put(uniqueKeyDefinition.getName(), columns.get(0));
									}
								}
							}
						}
						logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] nonNamedDdUkMap  :: "+nonNamedDdUkMap);
						if (!nonNamedDdUkMap.isEmpty()) {
							Set<Entry<String, String>> entrySet = nonNamedDdUkMap.entrySet();
							// For each such key, the single-column TD and database keys on the
							// same column, ignoring case, are looked up, and their presence and
							// names are recorded in ukDetailsProps.
							for (Entry<String, String> entry : entrySet) {
								String ukName = entry.getKey();
								String ddUkColumn = entry.getValue();
								boolean ukColExistInTD = false;
								boolean ukColExistInDB = false;
								Properties ukDetailsProps = new Properties();
								ukDetailsProps.setProperty("col-name", ddUkColumn);
								ukDetailsProps.setProperty("uk-name", ukName);
								if (tdUniqueKeys != null) {
									for (UniqueKeyDefinition uniqueKeyDefinition : tdUniqueKeys) {
										List<String> tdNonNamedUkColumns = uniqueKeyDefinition.getColumns();
										if (tdNonNamedUkColumns.size() == 1) {
											logger.log(Level.INFO,"Compare UK : TD UK name :: "+uniqueKeyDefinition.getName()
													+" :: tdNonNamedUkColumns :: "+tdNonNamedUkColumns
													+" :: ddUkColumn :: "+ddUkColumn);
											if (tdNonNamedUkColumns.get(0).equalsIgnoreCase(ddUkColumn)) {
												ukColExistInTD = true;
												ukName = uniqueKeyDefinition.getName();
												// Booleans are stored with put, not setProperty, so
												// getProperty would return null for them; they are
												// read back below with get and a cast.
												ukDetailsProps.put("exists-in-td", true);
												ukDetailsProps.setProperty("uk-name-td", ukName);
												break;
											}
										}
									}
									if (!ukColExistInTD) {
										ukDetailsProps.put("exists-in-td", false);
									}
								} else {
									ukDetailsProps.put("exists-in-td", false);
								}
								if (dbUniqueKeys != null) {
									for (UniqueKeyDefinition uniqueKeyDefinition : dbUniqueKeys) {
										List<String> dbNonNamedUkColumns = uniqueKeyDefinition.getColumns();
										if (dbNonNamedUkColumns.size() == 1) {
											logger.log(Level.INFO,"Compare UK : DB UK name :: "+uniqueKeyDefinition.getName()
													+" :: dbNonNamedUkColumns :: "+dbNonNamedUkColumns
													+" :: ddUkColumn :: "+ddUkColumn);
											if (dbNonNamedUkColumns.get(0).equalsIgnoreCase(ddUkColumn)) {
												ukColExistInDB = true;
												ukName = uniqueKeyDefinition.getName();
												ukDetailsProps.put("exists-in-db", true);
												ukDetailsProps.setProperty("uk-name-db", ukName);
												break;
											}
										}
									}
									if (!ukColExistInDB) {
										ukDetailsProps.put("exists-in-db", false);
									}
								} else {
									ukDetailsProps.put("exists-in-db", false);
								}
								logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] ukDetailsProps :: "+ukDetailsProps);
								boolean existsInTD = (boolean) ukDetailsProps.get("exists-in-td");
								boolean existsInDB = (boolean) ukDetailsProps.get("exists-in-db");
								// TD only means missing in DB; database only means missing in TD;
								// neither puts the same Properties object into both lists; both
								// goes on to the name check below.
								if (existsInTD && !existsInDB) {
									ukMissingInDBDiffProps.add(ukDetailsProps);
								} else if (existsInDB && !existsInTD) {
									ukMissingInTDDiffProps.add(ukDetailsProps);
								} else if (!existsInDB && !existsInTD) {
									ukMissingInTDDiffProps.add(ukDetailsProps);
									ukMissingInDBDiffProps.add(ukDetailsProps);
								}
								// If the UK names differ between DB & TD, record the mismatch.
								String ukNameInTD = ukDetailsProps.getProperty("uk-name-td", ""); 
								String ukNameInDB = ukDetailsProps.getProperty("uk-name-db", "");
								if (mismatchedUKNameTask != null && mismatchedUKNameTask.isScan()) {
									logger.log(Level.INFO,"UK Analysis :: table : [{0}] UK column :: {1} :: ukNameInTD :: {2} :: ukNameInDB :: {3}",
											new Object[]{srcTableDefinition.getTableName(), ddUkColumn, ukNameInTD, ukNameInDB});
									// Names are compared ignoring case. Example: "UK_EMAIL" in TD
									// and "uk_email" in the database match, while "UK_EMAIL" and
									// "uk_email_2" are recorded as a mismatch.
									if (existsInDB && existsInTD) {
										if (!ukNameInTD.equalsIgnoreCase(ukNameInDB)) {
											mismatchedUKNameProps.add(ukDetailsProps);
											logger.log(Level.INFO,"UK Analysis :: table : [{0}] mismatchedUKNameProps :: {1}",
													new Object[]{srcTableDefinition.getTableName(), mismatchedUKNameProps});
										}
									}
								}
							}
						}
						if (!mismatchedUKNameProps.isEmpty()) {
							logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: <unique> tag UK name mismatch between TD and DB found for the table : [{0}] :: ukMissingDiffProps :: {1}",
									new Object[]{srcTableDefinition.getTableName(), mismatchedUKNameProps});
							diffMap.put(SubTaskType.UK_NAME_MISMATCH, mismatchedUKNameProps);
						}
						/*
						 * Excess UK Cols 
						 */
						List<String> excessUkColInTD = new ArrayList<>();
						List<String> excessUkColInDB = new ArrayList<>();
						// Excess columns are TD or database unique-key columns, after PK removal,
						// that appear in no DD key; each name is listed once.
						if (!tdUkColumns.isEmpty()) {
							for (String tdUkColumn : tdUkColumns) {
								boolean ukColExistInDD = DBAUtil.existsInList(ddUkColumns, tdUkColumn);
								if (!ukColExistInDD) {
									if (!excessUkColInTD.contains(tdUkColumn)) {
										excessUkColInTD.add(tdUkColumn);
									}
								}
							}
						}
						if (!dbUkColumns.isEmpty()) {
							for (String dbUkColumn : dbUkColumns) {
								boolean ukColExistInDD = DBAUtil.existsInList(ddUkColumns, dbUkColumn);
								if (!ukColExistInDD) {
									if (!excessUkColInDB.contains(dbUkColumn)) {
										excessUkColInDB.add(dbUkColumn);
									}
								}
							}
						}
						/*
						 * Named Excess UKs
						 */
						Set<String> allDdNamedUkNames = namedUniqueKeysVsCols.keySet();
						Set<String> allTdNamedUkNames = allTDUniqueKeysVsCols.keySet();
						Set<String> allDDNamedUkNames = namedUniqueKeysVsCols.keySet();
						List<String> excessNamedUkInTD = new ArrayList<>();
						List<String> excessNamedUkInDB = new ArrayList<>();
						List<String> misMatchinTD = new ArrayList<>();
						List<String> misMatchinDB = new ArrayList<>();
						
						// A TD named key is excess when its exact name is not among the DD named
						// keys.
						for (String tdNamedUkName : allTdNamedUkNames) {
							if (!allDDNamedUkNames.contains(tdNamedUkName)) {
								excessNamedUkInTD.add(tdNamedUkName);
							}
						}
						Set<String> allDBNamedUkNames = allDBUniqueKeysVsCols.keySet();
						List<String> allDBNamedUkNameList = new ArrayList<>();
						for(String ddNamedUkName : allDdNamedUkNames) {
							allDBNamedUkNameList.add(ddNamedUkName);
						}
						for (String dBNamedUkName : allDBNamedUkNames) {
							// On PostgreSQL the database check goes through DBAUtil.existsInList
							// over the DD named keys instead of an exact set lookup.
							if (dbaParams.isPgSQLDB) {
								if (!DBAUtil.existsInList(allDBNamedUkNameList, dBNamedUkName)) {
									excessNamedUkInDB.add(dBNamedUkName);
								}
							} else {
								if (!allDDNamedUkNames.contains(dBNamedUkName)) {
									excessNamedUkInDB.add(dBNamedUkName);
								}
							}
						}
						logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] DD namedUniqueKeysVsCols :: "+namedUniqueKeysVsCols);
						logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] TD allTDUniqueKeysVsCols :: "+allTDUniqueKeysVsCols);
						logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] DB allDBUniqueKeysVsCols :: "+allDBUniqueKeysVsCols);
						logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] excessNamedUkInTD :: "+excessNamedUkInTD);
						logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] excessNamedUkInDB :: "+excessNamedUkInDB);
						
						if (!namedUniqueKeysVsCols.isEmpty()) {
							Set<Entry<String, List<String>>> entrySet = namedUniqueKeysVsCols.entrySet();
							for (Entry<String, List<String>> entry : entrySet) {
								String ukName = entry.getKey();
								List<String> ukDDColumns = entry.getValue();
								logger.log(Level.INFO,"Named UK Analysis :: table : ["+srcTableDefinition.getTableName()+
										"] [DD] ukName :: "+ukName+" :: ddUKColumns :: "+ukDDColumns);
								// TD keys are looked up by the DD name as it stands; database
								// keys, below, by the lower-cased name on PostgreSQL.
								UniqueKeyDefinition tdUKDef = destTableDefinition.getUniqueKeyDefinitionByName(ukName);
								if (tdUKDef != null) {
									List<String> tdUKCols = tdUKDef.getColumns();
									logger.log(Level.INFO,"Named UK Analysis :: table : ["+srcTableDefinition.getTableName()+
											"] [TD] ukName :: "+ukName+" :: tdUKCols :: "+tdUKCols);
									// A size difference adds one mismatch entry. With equal sizes,
									// each DD column absent from the key adds the key name again,
									// so a name can appear more than once.
									if (ukDDColumns.size() != tdUKCols.size()) {
										logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: UK Column mistmatch found in TD for the table : [" +
												srcTableDefinition.getTableName()+"] :: ukName :: " + ukName);
										misMatchinTD.add(ukName);
									} else {
										for (String ukDDColumn : ukDDColumns) {
											boolean existsInList = DBAUtil.existsInList(tdUKCols, ukDDColumn);
											if (!existsInList) {
												logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :::: UK Column mistmatch found in TD for the table : [" +
														srcTableDefinition.getTableName()+"] :: ukName :: " + ukName);
												misMatchinTD.add(ukName);
											}
										}
									}
								} else {
									logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: UK Column missing found in TD for the table : [" +
											srcTableDefinition.getTableName()+"] :: ukName :: " + ukName);
									// The missing entry also records whether the database has a
									// key of that name.
									if (ukMissingInTDTask != null && ukMissingInTDTask.isScan()) {
										Properties namedUkMissingInTDProps = new Properties();
										namedUkMissingInTDProps.setProperty("uk-name", ukName);
										namedUkMissingInTDProps.put("exists-in-td", false);
										UniqueKeyDefinition dbUKDefForTDMissing = dbTD.getUniqueKeyDefinitionByName(dbaParams.isPgSQLDB?ukName.toLowerCase():ukName);
										if (dbUKDefForTDMissing != null) {
											namedUkMissingInTDProps.setProperty("uk-name-db", dbUKDefForTDMissing.getName());
											namedUkMissingInTDProps.put("exists-in-db", true);
										} else {
											namedUkMissingInTDProps.put("exists-in-db", false);
										}
										ukMissingInTDDiffProps.add(namedUkMissingInTDProps);
									}
								}
								UniqueKeyDefinition dbUKDef = dbTD.getUniqueKeyDefinitionByName(dbaParams.isPgSQLDB?ukName.toLowerCase():ukName);
								if (dbUKDef != null) {
									List<String> dbUKCols = dbUKDef.getColumns();
									logger.log(Level.INFO,"Named UK Analysis :: table : ["+srcTableDefinition.getTableName()+
											"] [DB] ukName :: "+ukName+" :: dbUKCols :: "+dbUKCols);
									if (ukDDColumns.size() != dbUKCols.size()) {
										logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: UK Column mistmatch found in DB for the table : [" +
												srcTableDefinition.getTableName()+"] :: ukName :: " + ukName);
										misMatchinDB.add(ukName);
									} else {
										for (String ukDDColumn : ukDDColumns) {
											boolean existsInList = DBAUtil.existsInList(dbUKCols, ukDDColumn);
											if (!existsInList) {
												logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :::: UK Column mistmatch found in DB for the table : [" +
														srcTableDefinition.getTableName()+"] :: ukName :: " + ukName);
												misMatchinDB.add(ukName);
											}
										}
									}
								} else {
									logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: UK Column missing found in DB for the table : [" +
											srcTableDefinition.getTableName()+"] :: ukName :: " + ukName);
									if (ukMissingInDBTask != null && ukMissingInDBTask.isScan()) {
										Properties namedUkMissingInDBProps = new Properties();
										namedUkMissingInDBProps.setProperty("uk-name", ukName);
										namedUkMissingInDBProps.put("exists-in-db", false);
										UniqueKeyDefinition tdUKDefForDBMissing = destTableDefinition.getUniqueKeyDefinitionByName(ukName);
										if (tdUKDefForDBMissing != null) {
											namedUkMissingInDBProps.setProperty("uk-name-td", tdUKDefForDBMissing.getName());
											namedUkMissingInDBProps.put("exists-in-td", true);
										} else {
											namedUkMissingInDBProps.put("exists-in-td", false);
										}
										ukMissingInDBDiffProps.add(namedUkMissingInDBProps);
									}
								}
							}
							if (!misMatchinDB.isEmpty()) {
								diffMap.put(SubTaskType.UK_MISMATCH_IN_DB, misMatchinDB);
							}
							if (!misMatchinTD.isEmpty()) {
								diffMap.put(SubTaskType.UK_MISMATCH_IN_TD, misMatchinTD);
							}
						}
						if (ukMissingInTDTask != null && ukMissingInTDTask.isScan()) {
							if (!ukMissingInTDDiffProps.isEmpty()) {
								diffMap.put(SubTaskType.UK_MISSING_IN_TD, ukMissingInTDDiffProps);
							}
						}
						if (ukMissingInDBTask != null && ukMissingInDBTask.isScan()) {
							if (!ukMissingInDBDiffProps.isEmpty()) {
								diffMap.put(SubTaskType.UK_MISSING_IN_DB, ukMissingInDBDiffProps);
							}
						}
						if (excessUkInDbTask != null && excessUkInDbTask.isScan()) {
							logger.log(Level.INFO, " UKAnalysis :: excessUkColInDB : "+excessUkColInDB);
							if (!excessUkColInDB.isEmpty()) {
								logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: Excess UK Column found in DB for the table : [" +
										srcTableDefinition.getTableName()+"] :: excessUkColInDB :: "+excessUkColInDB);
								diffMap.put(SubTaskType.UK_EXCESS_IN_DB, excessUkColInDB);
							}
							if (!excessNamedUkInDB.isEmpty()) {
								logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: Excess NAMED UK Column found in DB for the table : [" +
										srcTableDefinition.getTableName()+"] :: excessNamedUkInDB :: "+excessNamedUkInDB);
								Properties excessNamedUKPropsDB = new Properties();
								excessNamedUKPropsDB.setProperty("isNamed", "true");
								excessNamedUKPropsDB.put("excessUK", excessNamedUkInDB);
								diffMap.put(SubTaskType.UK_EXCESS_IN_DB, excessNamedUKPropsDB);
							}
						}
						if (excessUkInTdTask != null && excessUkInTdTask.isScan()) {
							if (!excessUkColInTD.isEmpty()) {
								logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: Excess UK Column found in TD for the table : [" +
										srcTableDefinition.getTableName()+"] :: excessUkColInTD :: "+excessUkColInTD);
								diffMap.put(SubTaskType.UK_EXCESS_IN_TD, excessUkColInTD);
							}
							if (!excessNamedUkInTD.isEmpty()) {
								logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: Excess NAMED UK Column found in TD for the table : [" +
										srcTableDefinition.getTableName()+"] :: excessNamedUkInTD :: "+excessNamedUkInTD);
								Properties excessNamedUKPropsTD = new Properties();
								excessNamedUKPropsTD.setProperty("isNamed", "true");
								excessNamedUKPropsTD.put("excessUK", excessNamedUkInTD);
								diffMap.put(SubTaskType.UK_EXCESS_IN_TD, excessNamedUKPropsTD);
							}
						}
					} else {
						logger.log(Level.FINE, ".....Skipping UKAnalysis for the table ["+srcTableDefinition.getTableName()+"] since it is in DatabaseSchema.conf.....");
					}
				} else {
					if (dbTD == null) {
						logger.log(Level.FINE, ".....Skipping UKAnalysis for the table ["+srcTableDefinition.getTableName()+"]"
								+ ", Please check if the table exists in Database.....");
					} else {
						logger.log(Level.FINE, ".....Skipping UKAnalysis tasks since \"scan\" is \"false\".....");
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while UK Analysis ", ex);
			scanFailedMap.put(TaskType.UK_ANALYSIS, "");
		}
	}

	/**
	 * Lower-cases every name in the PostgreSQL DB pass; otherwise returns the given list itself.
	 */
	private List<String> getPgDBSpecificIndexCol(List<String> colList, boolean isTableDetails){
		if(dbaParams.isPgSQLDB && !isTableDetails) {
			return colList.stream()
					.map(String::toLowerCase) // Convert each string to lowercase
					.collect(Collectors.toList());
		}
		return colList;
	}

	/**
	 * Single-name form of the same rule, used for index names.
	 */
	private String getPgDBSpecificIndexCol(String column, boolean isTableDetails){
		if(dbaParams.isPgSQLDB && !isTableDetails) {
			return column.toLowerCase();
		}
		return column;
	}
	
	 /**
	  * Check if the given columns are part of PK or UK constraints of the table definition(TD) taken from source.
	  * 
	  * @param srcTableDefinition TD taken from the software DB
	  * @param columns Columns to check for constraints
	  * @return boolean True if the given columns are part of PK or UK constraints, false otherwise
	  */
	 private boolean isConstraintCols(TableDefinition srcTableDefinition, List<String> columns) {

		 // List equality is order-sensitive, so the same columns in a different order do not count
		 // as the key.
		 // A table without a primary key can only match a unique key.
		 if (srcTableDefinition.getPrimaryKey() != null && srcTableDefinition.getPrimaryKey().getColumnList().equals(columns)) {
			 return true;
		 }
		 List<UniqueKeyDefinition> ukList = srcTableDefinition.getUniqueKeys();
		 if (ukList != null) {
			 for(UniqueKeyDefinition UKDef:ukList) {
				 if (UKDef.getColumns().equals(columns)) {
					 return true;
				 }
			 }
		 }
		 return false;
	 }
	 
	 /**
	  * Removes foreignKey indexes from the given list of columns. <br> 
	  * The foreignKey indexes in the given list is identified from the given fkColumns list. <br>
	  * 
	  * @param fkColumns			List which contains foreignKey index columns.
	  * @param destIndexNameVsColumnList		Stores indexes which are required to remove and the column list.
	  */
	 private void removeFKcolsFromIndexExcessList(List<TreeSet<String>> fkColumns, Map<String, TreeSet<String>> destIndexNameVsColumnList)
	 {
		 logger.log(Level.INFO, "Going to remove foreignKey indexes from excess list :: fkColumns :: {0} :: destIndexNameVsColumnList :: {1}",new Object[]{fkColumns,destIndexNameVsColumnList});
		 // Keys are collected first and removed after the walk, so the map is not changed while it
		 // is being iterated. Column sets are TreeSets, so an index on (b, a) matches an FK on (a,
		 // b).
		 List<String> keysToRemove = new ArrayList<>();
		 for (Map.Entry<String, TreeSet<String>> entry : destIndexNameVsColumnList.entrySet()) {
			 if (fkColumns.contains(entry.getValue()))
			 {
				 keysToRemove.add(entry.getKey());
			 }
		 }
		 for (String key : keysToRemove) {
			 destIndexNameVsColumnList.remove(key);
		 }
	 }
	
	 /**
	  * Forms list of column names from the column definition passed as an argument. <br> 
	  * Iterates the column definition and add each column in the list to return it at the end.<br>
	  * 
	  * @param colDef		Colum definition of a table which contains columns. Eg,columns of an index.
	  * @return indexColsList    It represents list of columns from a column definition.
	  */
	 private List<String> getIdxColsFromColdef(List<IndexColumnDefinition> colDef)
	 {
		 // Keeps the index's column order; callers wrap the result in a TreeSet wherever order
		 // must not count.
		 List<String> indexColsList = new ArrayList<>();
		 for (IndexColumnDefinition col : colDef)
		 {
			 indexColsList.add(col.getColumnName());
		 }
		 return indexColsList;
	 }


	/**
	 * Returns true when INFORMATION_SCHEMA.TABLES lists the table name, which is bound as a
	 * parameter. On databases other than PostgreSQL, the current schema is added as a second
	 * filter when it is known. An error is logged and treated as not found.
	 */
	protected boolean checkForTableMissing(String tableName) {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		String tableExistsQuery = "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?";

		try {

			String schemaName = DBAUtil.getCurrentSchema(dbaParams.connection);
			if (!dbaParams.isPgSQLDB && schemaName != null && !schemaName.isEmpty()) {
				tableExistsQuery += " AND TABLE_SCHEMA = ?";
			}

			stmt = dbaParams.connection.prepareStatement(tableExistsQuery);
			stmt.setString(1, tableName);

			if (!dbaParams.isPgSQLDB && schemaName != null && !schemaName.isEmpty()) {
				stmt.setString(2, schemaName);
			}
			rs = stmt.executeQuery();

			if (rs.next()) {
				logger.log(Level.INFO, "Table {0} exists in the database", tableName);
				return true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while checking for table existence. ", e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred while closing result set. ", e);
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred while closing prepared statement. ", e);
			}
		}
		logger.log(Level.INFO, "Table {0} does NOT exist in the database", tableName);
		return false;
	}

	
	/**
	 * Reindex all the tables present in upgraded DD.
	 * Only for PostgreSQL database(re-indexing is not supported for other DBs).
	 * 
	 */
	protected void reindexForTables() {

		// Only the PPM and STANDALONE analyzer types reindex; any other type returns at once.
		if(dbaParams.analyzerConfig.getDBAType() != DBAConstants.DBAType.PPM && dbaParams.analyzerConfig.getDBAType() != DBAConstants.DBAType.STANDALONE) {
			logger.log(Level.INFO, "Reindexing is not supported for DBA Type : {0}", dbaParams.analyzerConfig.getDBAType());
			return;
		}

		// Reindexing needs both the milestone check and PostgreSQL.
		if((dbaParams.analyzerConfig.isDoMilestoneCheck()) && dbaParams.isPgSQLDB) {

			DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Reindexing tables", 35);

			PreparedStatement stmt = null;

			// If skip.reindex.tables is ALL, everything is skipped. Otherwise it is a
			// comma-separated list, lower-cased, with spaces around commas removed. Example: "Foo
			// , Bar" gives [foo, bar].
			String tablesToSkipReindex = System.getProperty("skip.reindex.tables", "");
			logger.log(Level.INFO, "Tables to skip Reindex :: {0}", tablesToSkipReindex);

			if("ALL".equalsIgnoreCase(tablesToSkipReindex)) {
				logger.log(Level.WARNING, "TDDiffFetcher.reindexForTables() :: Not going to perform reindex for the tables.");
				return;
			}

			List<String> tablesToSkipReindexList = Arrays.asList(tablesToSkipReindex.trim().toLowerCase().split("\\s*,\\s*"));
			logger.log(Level.INFO, "Tables list to skip Reindex :: {0}", tablesToSkipReindexList);

			logger.log(Level.INFO, "Going to reindex tables fetched from data-dictionary");

			try {
				int LOG_FREQUENCY = 100;
				int count = 0;
				int totalTablesInDD = dbaParams.tableDefinitionFromDD.size();
				String messageToShow = "";
				long startTime = System.currentTimeMillis();
				for(Map.Entry<String, TableDefinition> entry : dbaParams.tableDefinitionFromDD.entrySet()) {
					String tableName = entry.getKey();
					TableDefinition ddTD = entry.getValue();
					count++;

					// Dynamic, skip-listed and template tables are not reindexed, but count still
					// advances for them, so progress numbers cover every DD table.
					if(dbaParams.dynamicTablesMap.containsKey(ddTD.getTableName())) {
						logger.log(Level.INFO, "[{0} / {1}] -> Going to skip reindex for the current dynamic table :: {2}", new Object[]{count, totalTablesInDD, tableName});
						continue;
					}

					if(tablesToSkipReindexList.contains(tableName.toLowerCase())) {
						logger.log(Level.WARNING, "[{0} / {1}] -> Going to skip reindex for the table mentioned in skip list :: {2}", new Object[]{count, totalTablesInDD, tableName});
						continue;
					}

					if(!dbaParams.templateTablesSet.contains(tableName)) {
						try {
							logger.log(Level.INFO, "[{0} / {1}] -> Going to reindex for the table :: {2}", new Object[]{count, totalTablesInDD, tableName});
							// Progress is pushed on every 100th table by count, e.g. at 100 and
							// 200 of 350.
							if(count % LOG_FREQUENCY == 0) {
								messageToShow = "Reindexing tables"+" ("+count+" / "+totalTablesInDD+")"; // NO I18N
								DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), messageToShow, 35);
							}
						}
						catch(Exception ex) {
							logger.log(Level.SEVERE, "Exception while trying to update DBAnalyzer progress ", ex);
						}

						try {
							String query = "REINDEX TABLE "+tableName;

							// The previous table's statement is closed before the next one is
							// prepared.
							closeResources(null, stmt);
							stmt = dbaParams.connection.prepareStatement(query);
							stmt.execute();
						}
						catch (PSQLException ex) {
							logger.log(Level.SEVERE, "Exception while trying to reindex the table ", ex);
							try {
								String errorMessage = ex.getMessage().toLowerCase();

								// If reindex table fails due to duplicate rows, then we check if the duplicate rows can be handled.
								try {
									// Only a failure recognised as duplicate rows, by its SQLState
									// or by the "could not create ... is duplicated." message,
									// enters the repair path. Any other PSQLException goes
									// straight to the corruption handler below.
									if (ex.getSQLState().equals("23505") || (errorMessage.startsWith("error: could not create") && errorMessage.endsWith("is duplicated."))) {
										logger.log(Level.INFO, "Reindex failure is due to duplicates rows. Going to check if this can be handled..");
										// Check if the duplicate rows can be handled
										Map<String, List<String>> errorIndexes = getErrorIndexes(ddTD);
										// Proceed only when a single troublesome index is found
										if(errorIndexes.isEmpty()) {
											logger.log(Level.SEVERE, "Unable to get the troublesome index, returned list is empty. PPM might be blocked after general corruption handling..");
										}
										else if(!(errorIndexes.size() > 1 || (errorIndexes.get("uk") != null && errorIndexes.get("uk").size() > 1))) {
											// Repair needs exactly one failing index: {pk:[p]} or
											// {uk:[u1]} qualify, while {uk:[u1, u2]} and {pk:[p],
											// uk:[u1]} do not.
											String key = errorIndexes.keySet().iterator().next();
											String errorIndex = errorIndexes.get(key).get(0);
											List<String> indexColumnsList = new ArrayList<>();
											boolean isPkIndex = false;
											// The failing index's columns come from the DD primary
											// key, or from the DD unique key with that name.
											if("pk".equals(key)){
												isPkIndex = true;
												indexColumnsList = ddTD.getPrimaryKey().getColumnList();
											}
											else if("uk".equals(key)) {
												indexColumnsList = ddTD.getUniqueKeyDefinitionByName(errorIndex).getColumns(); // No I18N
											}
											DBAActionUtil dbaActionUtil = new DBAActionUtil(dbaParams);
											if (errorIndex != null && !indexColumnsList.isEmpty()) {
												logger.log(Level.INFO, "Troublesome index: {0}", errorIndex);
												logger.log(Level.INFO, "Columns associated with the index: {0}", indexColumnsList);

												logger.log(Level.INFO, "Handling exception :: Preparing to initiate complete vacuuming for table {0}, followed by the removal of any hidden rows if found", tableName);

												// Repair steps run in this order, each followed by a
												// fresh REINDEX: backup and hidden-row removal;
												// deletion through the duplicate-row statement from
												// populateDuplicateRows; then
												// deleteDuplicatesForReindex, either when the
												// duplicates agree on all other columns or when the
												// index is the primary key and no table refers to
												// this one. The first successful reindex moves on to
												// the next table and skips the corruption handler.
												boolean isBackupTaken = dbaActionUtil.takeBackupAndRemoveHiddenRows(ddTD, dbaParams.isPgSQLDB);

												// Here, we try to reindex again after vacuuming and hidden rows removal.
												if(reindexTable(tableName)) {
													continue;
												}
												boolean isHandled = false;
												// If the problem persists, try removing the duplicate rows found for the index
												Map<String, Object> duplicateRowMap = new HashMap<>();
												// On PostgreSQL populateDuplicateRows keys its entry
												// by the constraint name, so the map is read under
												// errorIndex.
												populateDuplicateRows(ddTD, indexColumnsList, tableName, duplicateRowMap, errorIndex);
												if(!duplicateRowMap.isEmpty() && duplicateRowMap.get(errorIndex) != null) {
													Map<String, Map<String, String>> diffMap = new HashMap<>();
													diffMap.put(errorIndex, (Map<String, String>) duplicateRowMap.get(errorIndex));
													isHandled = dbaActionUtil.deleteDuplicateRows(tableName, diffMap, DBASubTask.SubTaskType.FIND_DUPLICATE_ROWS);
													logger.log(Level.INFO, "deleteDuplicateRows () :: isHandled : {0}", isHandled);
													if(isHandled) {
														// If handled, Let's reindex again
														if(reindexTable(tableName)) {
															continue;
														}
													}
												}
												else {
													logger.log(Level.INFO, "Table : {0} is either not whitelisted for duplicate rows removal/renaming or it doesn't meet the specified criteria for processing.", tableName);
												}
												// When all other columns of the duplicate rows have the same value, the duplicates are deleted
												if(isAllOtherColumnsHaveSameValue(ddTD, tableName, indexColumnsList, dbaParams.isPgSQLDB)) {
													isHandled = dbaActionUtil.deleteDuplicatesForReindex(ddTD, indexColumnsList, tableName, errorIndex, dbaParams.isPgSQLDB, isBackupTaken);
													logger.log(Level.INFO, "deleteDuplicatesForReindex () :: isHandled : {0}", isHandled);
													if(isHandled) {
														// If handled, again reindex
														if(reindexTable(tableName)) {
															continue;
														}
													}
												}
												// Otherwise handled only when the problematic index is from pk constraint and table doesn't have child table
												else if(isPkIndex && !hasChildTable(tableName)) {
													isHandled = dbaActionUtil.deleteDuplicatesForReindex(ddTD, indexColumnsList, tableName, errorIndex, dbaParams.isPgSQLDB, isBackupTaken);
													logger.log(Level.INFO, "deleteDuplicatesForReindex () :: isHandled : {0}", isHandled);
													if(isHandled) {
														// If handled, again reindex
														if(reindexTable(tableName)) {
															continue;
														}
													}
												}
												else {
													logger.log(Level.SEVERE, "Problematic index is not from a PK constraint or the table has child, can't handle this case.");
												}
											}
											else {
												logger.log(Level.SEVERE, "Could not get the troublesome index and it's associated columns. PPM might be blocked after general corruption handling..");
											}
										}
										else {
											logger.log(Level.SEVERE, "Problem with more than one indexes. PPM might be blocked after general corruption handling..");
										}
									}
								}
								catch(Exception exi) {
									logger.log(Level.SEVERE, "Exception while trying to handle reindex failure due to duplicate rows.", exi);
								}

								// Reached when the repair path is not taken or does not end in a
								// successful reindex; only the error message is passed to the
								// corruption handler.
								Map<String, Object> pgsqlCorruptionDetails = new HashMap<>();
								pgsqlCorruptionDetails.put("ErrorMessage", ex.getMessage());
								logger.log(Level.SEVERE, "Going to proceed with PgSQL corruption handler..");


								boolean isCorruptionHandled = DBAActionUtil.handleCorruptions(dbaParams.connection, tableName, pgsqlCorruptionDetails, logger);

								// After handling, one more REINDEX decides the outcome. A failure
								// there, or a handler that reports failure, sets isExit.
								if (isCorruptionHandled) {
									try {
										logger.log(Level.INFO, "Going to reindex again to verify if exception is handled.");
										String query = "REINDEX TABLE "+tableName;
										closeResources(null, stmt);

										stmt = dbaParams.connection.prepareStatement(query);
										stmt.execute();
									}
									catch (Exception exo) {
										logger.log(Level.SEVERE, "Exception while trying to reindex the table after corruption handling ", exo);
										dbaParams.isExit = true;
										logger.log(Level.SEVERE, "================== Post DBAnalyzer upgrade will be blocked. setExit is made true as PgSQL corruption not handled for the table ==================");
									}
								}
								else {
									dbaParams.isExit = true;
									logger.log(Level.SEVERE, "================== Post DBAnalyzer upgrade will be blocked. setExit is made true as PgSQL corruption cannot be handled for the table ==================");
									continue;
								}
							}
							catch (Exception exc) {
								logger.log(Level.WARNING, "Exception while trying to handle reindex failure. ", exc);
							}
						}
						catch (Exception e) {
							// Any exception other than PSQLException from REINDEX is not handled
							// further and sets isExit at once.
							logger.log(Level.SEVERE, "Exception while trying to reindex the table ", e);
							dbaParams.isExit = true;
							logger.log(Level.SEVERE, "================== Post DBAnalyzer upgrade will be blocked. setExit is made true as reindex failed for the table ==================");
						}
					}
				}
				long endTime = System.currentTimeMillis();
				logger.log(Level.INFO, "TDDiffFetcher :: Time taken(in milliseconds) to reindex all tables : {0}", (endTime - startTime));
			}
			catch(Exception e) {
				logger.log(Level.SEVERE, "Exception occured while trying to reindex the table", e);
			}
			finally {
				try {
					if(stmt != null)
					{
						stmt.close();
					}
				}
				catch(Exception ex) {
					logger.log(Level.SEVERE, "Exception occured ", ex);
				}
			}
		}
		else {
			logger.log(Level.INFO,"TDDiffFetcher.reindexForTables() :: Not going to reindex tables as the milestone check is not set or the database is MSSQL");
			return;

		}

	}
            
    /**
     * Finds which constraint indexes fail to build by running REINDEX INDEX on the primary key's
     * name and then on each unique key's name; PostgreSQL by default names a constraint's index
     * after the constraint. Failures come back as {"pk": [name]} and {"uk": [names]}, and a key is
     * present only when something under it failed. An unexpected error returns what was found so
     * far.
     */
    private Map<String, List<String>> getErrorIndexes(TableDefinition tableDef) {
        logger.log(Level.INFO, "Going to fetch the troublesome indexes for the table {0}", tableDef.getTableName());
        Map<String, List<String>> errorConstraints = new HashMap();
        String query = null;
        PreparedStatement stmt = null;
        String constraintName = null;
        try {
        try {
            constraintName = tableDef.getPrimaryKey().getName();
            query = "REINDEX INDEX " + constraintName;
            stmt = dbaParams.connection.prepareStatement(query);
            stmt.execute();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occured while trying to build the index {0}. Adding it to the error indexes", constraintName);
            errorConstraints.put("pk", Arrays.asList(constraintName));
        }
        List<String> ukConstraints = new ArrayList();
        List<UniqueKeyDefinition> uniqueKeyDefinitions = tableDef.getUniqueKeys();
        if (uniqueKeyDefinitions != null) {
            for (UniqueKeyDefinition ukDef : uniqueKeyDefinitions) {
                constraintName = ukDef.getName();
                try {
                    query = "REINDEX INDEX " + constraintName;
                    // The previous statement is closed before each new one is prepared; the last
                    // one is closed in finally.
                    closeResources(null, stmt);
                    stmt = dbaParams.connection.prepareStatement(query);
                    stmt.execute();
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception occured while trying to build the index {0}. Adding it to the error indexes", constraintName);
                    ukConstraints.add(constraintName);
                }
            }
            if (!ukConstraints.isEmpty()) {
                errorConstraints.put("uk", ukConstraints);
            }
        }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while getting troublesome indexes", ex);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception occured while closing statement ", ex);
            }
        }
        logger.log(Level.INFO, "Error PKIndex -> {0}", String.valueOf(errorConstraints.get("pk")));
        logger.log(Level.INFO, "Error UKIndexes -> {0}", String.valueOf(errorConstraints.get("uk")));
        return errorConstraints;
    }

    /**
     * Retries REINDEX TABLE on its own statement and reports whether it succeeded. A failure is
     * logged at INFO and returns false, so the caller can try its next repair step.
     */
    private boolean reindexTable(String tableName) {
        logger.log(Level.INFO, "Going to reindex table {0} again to verify if exception is handled.", tableName);
        String query = null;
        PreparedStatement stmt = null;
        try {
            query = "REINDEX TABLE " + tableName;
            stmt = dbaParams.connection.prepareStatement(query);
            stmt.execute();
            logger.log(Level.INFO, "Reindex is success for the table {0}. Exception is handled.", tableName);
            return true;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception is still not handled. Proceeding with next steps..");
            return false;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception occured while closing statement ", ex);
            }
        }
    }

    /**
     * Returns true when, in every group of rows that share the index columns, each other column
     * holds a single value. The query groups by the index columns with HAVING COUNT(*)>1 AND some
     * other column whose MIN and MAX as text differ, LIMIT 1, so any returned row means some group
     * differs. Errors return false.
     */
    private boolean isAllOtherColumnsHaveSameValue(TableDefinition tableDef, String tableName, List<String> indexColumnsList, boolean isPostgresDB) {
        boolean toRet = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String columns = StringUtils.join(DBAUtil.getDBSpecificColumnName(indexColumnsList, isPostgresDB).toArray(new String[indexColumnsList.size()]), ",");
            List<String> allOtherColumns = tableDef.getColumnNames();
            allOtherColumns.removeAll(indexColumnsList);
            String query = "SELECT 1 AS DIFF_DUPS FROM "+tableName+" GROUP BY "+columns+" HAVING COUNT(*)>1";
            StringBuilder criteria = new StringBuilder();
            int count = 0;
            // Example with index (id) and one other column, name: rows (1,'a'),(1,'a') return no
            // row, giving true; rows (1,'a'),(1,'b') give MIN 'a' <> MAX 'b', so a row comes back
            // and the result is false. The ::text cast is PostgreSQL syntax.
            for (String col : allOtherColumns) {
                if( count == 0) {
                    criteria.append("COALESCE(MIN("+col+"::text),'')<>COALESCE(MAX("+col+"::text),'')");
                } else {
                    criteria.append(" OR");
                    criteria.append(" COALESCE(MIN("+col+"::text),'')<>COALESCE(MAX("+col+"::text),'')");
                }
                count++;
            }
            if(!criteria.toString().isEmpty()) {
                query = query+" AND ("+criteria.toString()+")";
            }
            query = query + " LIMIT 1";
            logger.log(Level.INFO, "Query to be executed to check if all values in the remaining columns match for each set of duplicates : {0};", query);
            stmt = dbaParams.connection.prepareStatement(query);
            rs = stmt.executeQuery();
            if(rs.next()) {
                logger.log(Level.INFO, "Differences observed in the values of several other columns for some duplicate entries.");
            } else {
                logger.log(Level.INFO, "All values in the remaining columns match for each set of duplicates. Returning true");
                toRet = true;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while checking if all other columns have the same value for each duplicates.", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception occurred while closing resultset ", ex);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception occurred while closing statement ", ex);
            }
        }
        return toRet;
    }

    /**
     * Defaults to true, so a lookup failure counts as having child tables and keeps
     * reindexForTables off its primary-key deletion path. If no foreign keys refer to the table,
     * the result is false.
     */
    private boolean hasChildTable(String tableName) {
        boolean hasChild = true;
        try {
            if(MetaDataUtil.getReferringForeignKeyDefinitions(tableName)!=null) {
                hasChild = !DBAUtil.getAllChildTables(MetaDataUtil.getReferringForeignKeyDefinitions(tableName)).isEmpty();
            } else {
                hasChild = false;
            }
        } catch (Exception ex) {
            logger .log(Level.SEVERE, "Exception occured while fetching the child tables of table {0}", tableName);
        }
        logger .log(Level.INFO, "Table {0} hasChild : {1}", new Object[] {tableName, hasChild});
        return hasChild;
    }

    /**
     * Each resource is closed in its own try, so a failing ResultSet close still closes the
     * statement. Nulls are ignored and errors are only logged.
     */
    private void closeResources(ResultSet rs, Statement stmt) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while closing the ResultSet", ex);
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while closing the Statement", ex);
        }
    }
}
