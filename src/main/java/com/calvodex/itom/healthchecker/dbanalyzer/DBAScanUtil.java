package com.calvodex.itom.healthchecker.dbanalyzer;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.nms.util.FileConstants;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Compares table definitions from DD, TD and the live database and records each table's issues in
 * dbaParams.tableDiffMap.
 */
public class DBAScanUtil 
{
    private static Logger logger = Logger.getLogger("dbanalyzer");
    private DBAParams dbaParams;
    private boolean isTableDetails = true;
    private Map<DBASubTask.SubTaskType, Object> diffMap = new TreeMap<>(); 
    private Map<DBATask.TaskType, String> scanFailedMap = null;
    private static int workingMode = -1;
   
    protected DBAScanUtil(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }
    
    /**
     * Does nothing when the TABLE_ANALYSIS task has scan off. The missing and stale results are
     * reported only through subtasks that are present and have scan on.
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
        // Maps each lowercased DD name back to its original case so the issues reported later use
        // DD spelling. If two DD names differ only in case, only one of them survives here.
        Map<String, String> tableNameMapFromDD = new HashMap<>();
        for(Map.Entry<String, TableDefinition> entry: dbaParams.tableDefinitionFromDD.entrySet())
        {
            tableNameMapFromDD.put(entry.getKey().toLowerCase(), entry.getKey());
        }
        // Both sets start as every TD or DB table name, lowercased. The loop below deletes each
        // name it matches to a DD table, so whatever is left is a stale entry: a table known to TD
        // or DB with no DD definition.
        Set<String> staleTablesInTD = dbaParams.tableDefinitionFromTD.entrySet().stream()
        		.map(entry -> entry.getKey().toLowerCase())
                .collect(Collectors.toSet());
        Set<String> staleTablesInDB = dbaParams.tableDefinitionFromDB.entrySet().stream()
        		.map(entry -> entry.getKey().toLowerCase())
                .collect(Collectors.toSet());
        Set<String> tempTemplateTableSet = dbaParams.templateTablesSet.stream().map(String::toLowerCase).collect(Collectors.toSet());
        Set<String> tempDynamicTableSet = dbaParams.skipDynamicTablesSet.stream().map(String::toLowerCase).collect(Collectors.toSet());
        for(Map.Entry<String, String> entry: tableNameMapFromDD.entrySet())
        {
            String tableName = entry.getKey();
            // A template table absent from TD is reported only as missing in TD, never as missing
            // in DB. If it is present in TD, it falls into the next branch and is not reported at
            // all.
            if(tempTemplateTableSet.contains(tableName) && !staleTablesInTD.contains(tableName))
            {
                dbaParams.tablesMissingInTD.add(tableName);
                staleTablesInDB.remove(tableName);
                continue;
            }
            // A template table is cleared from both stale sets whatever DB holds, so template
            // tables are never reported as stale.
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
                    // On a PPM OPM central whose product context is 1 and that has a probe
                    // migrated from essential to enterprise, a dynamic table absent from both TD
                    // and DB is not reported.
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
        // Dynamic tables are filtered only out of the stale sets. They can still be reported as
        // missing in TD or DB.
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
            // Names are lowercased so they match the lowercased stale sets.
            List<String> completedTablesList = dbaParams.dbaAuditUtil.getCompletedTablesFromPrevScheduler();
            completedTablesList.replaceAll(String::toLowerCase);
            logger.log(Level.INFO, "TableAnalysis : Going to remove the entries that are marked as stale which was actually analyzed earlier");
            staleTablesInTD.removeAll(completedTablesList);
            staleTablesInDB.removeAll(completedTablesList);
        }
        // returns table names which are available in DB
	      String query = "select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_NAME in ('"+String.join("','", staleTablesInTD)+"');";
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
	    	  // On failure, staleTablesInTD is left unfiltered and the scan goes on.
	    	  logger.log(Level.SEVERE, "Exception occurred while trying to remove staleTablesInTD that is present in database.");
	      }
        // remove tablesMissingInTD based on opm schema tables.
        removeTableMissingInTDForDBSchemaTables();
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
        
        DBASubTask tableMissingInTDTask = tableAnalysisTask.getSubTaskDetails(DBASubTask.SubTaskType.TABLE_MISSING_IN_TD);
        DBASubTask tableMissingInDBTask = tableAnalysisTask.getSubTaskDetails(DBASubTask.SubTaskType.TABLE_MISSING_IN_DB);
        DBASubTask staleEntryInTDTask = tableAnalysisTask.getSubTaskDetails(DBASubTask.SubTaskType.TABLE_STALE_IN_TD);
        DBASubTask staleEntryInDBTask = tableAnalysisTask.getSubTaskDetails(DBASubTask.SubTaskType.TABLE_STALE_IN_DB);

        Set<String> staletableNameSet = new HashSet<>();
        if(staleEntryInTDTask != null && staleEntryInTDTask.isScan())
            staletableNameSet.addAll(staleTablesInTD);
        if(staleEntryInDBTask != null && staleEntryInDBTask.isScan())
            staletableNameSet.addAll(staleTablesInDB);
        
        // The missing sets hold lowercased DD names, so the map turns them back into DD spelling.
        // The stale sets are passed with a null map and stay lowercase.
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
        // Matches are collected first and removed afterwards, because removing while iterating
        // tablesMissingInTD would break the iterator.
        List<String> tablesToRemove = new ArrayList<>();
        if(!dbaParams.tablesMissingInTD.isEmpty()){
            for(String tableMissingInTD : dbaParams.tablesMissingInTD){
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


    private void removeTableMissingInTDForDBCstoreTables()
    {

        Set<String> cstoreTables = getOpmCstoreArchiveTables();
        for(String cstoreTable : cstoreTables)
        {
            // The comparison ignores case because tablesMissingInTD holds lowercased names.
            dbaParams.tablesMissingInTD.removeIf(t -> t.equalsIgnoreCase(cstoreTable));
        }
    }

    /**
     * Both checks must pass: a cstore_server foreign server must exist and SystemSettings
     * cstoreEnabled must equal "true" in any case. A missing row or any exception yields false.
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

    private Set<String> getOpmCstoreArchiveTables()
    {
        Set<String> cstoreTableList = new LinkedHashSet<>(); 

        // Cstore tables are collected only on PostgreSQL with cstore enabled; otherwise the set is
        // empty and nothing is removed.
        if(!dbaParams.isPgSQLDB || !isCstoreEnabledInPgsqlDB())
        {
            return cstoreTableList;
        }

        // Get cstore archive tables from properties file
        Properties cstoreTables = new Properties();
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
            String[] archiveTableList = archiveTables.split(",");
            // One "?" per comma-separated entry, so three entries give "?,?,?". Each entry is
            // trimmed when bound.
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
                        // Interface tables get two names each. Lookup "IfHCDailyX" with archive
                        // "A1" gives "IfHCDailyXSUM_A1" and "IfHCDailyXRATE_A1".
                        if(lookUpTableName.startsWith("IfHCHourly") || lookUpTableName.startsWith("IfHCDaily") || lookUpTableName.startsWith("IfHCExtHourly") || lookUpTableName.startsWith("IfHCExtDaily"))
                        {
                            cstoreTableList.add(lookUpTableName+"SUM_"+tableName);
                            cstoreTableList.add(lookUpTableName+"RATE_"+tableName);
                        }
                        else if(lookUpTableName.startsWith("ElementAvailabilityHourly") || lookUpTableName.startsWith("ElementAvailabilityDaily"))
                        {
                            // Availability tables get lookup name plus archive name; every other
                            // lookup contributes the archive name alone.
                            cstoreTableList.add(lookUpTableName+tableName);
                        }
                        else
                            cstoreTableList.add(tableName);
                    }
                }
            }
            catch (Exception e) 
            {
                // On failure, the names gathered so far are still returned after the exclusions
                // are applied.
                logger.log(Level.SEVERE, "Exception while fetching cstore archive tables from MetaTable.", e);
            }
        }

        String excludeTables = cstoreTables.getProperty("cstore.exclude.tables");
        if(excludeTables != null && !excludeTables.isEmpty())
        {
            // Exclusions match exact, case-sensitive names as split, without trimming.
            Arrays.asList(excludeTables.split(",")).forEach(cstoreTableList::remove);
        }

        logger.log(Level.INFO, "Final Cstore table list::: "+cstoreTableList);
        return cstoreTableList;        
    }
    private void addTableAnalysisIssues(DBASubTask subTask, Set<String> issueSet, Map<String, String> tableNameMapFromDD)  
    {
        
        // A null or non-scanning subtask returns before the move step, so its tables stay in
        // tableDefinitionFromDD.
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
            // The skip list is lowercased so it matches tableName.toLowerCase() below, making
            // skips case-insensitive.
            subTaskActionSkipTables = subTask.getActionSkipTables().stream().map(String::toLowerCase).collect(Collectors.toList());
        }
        while(tableNameItr.hasNext())
        {
            String tableName = tableNameItr.next();  
            if(tableNameMapFromDD != null){
    	        tableName = tableNameMapFromDD.get(tableName);
            }
            if(!subTaskActionSkipTables.contains(tableName.toLowerCase()))
            {
                logger.log(Level.FINE, "subTask ["+subTask.getSubTaskName()+"] tableName :: "+tableName);
                // OPM schema tables outside opmSchemaDDTables are not recorded in tableDiffMap,
                // but they still go through the move step below.
                if(DBAUtil.isOpmDBSchemaTable(tableName, dbaParams) && (dbaParams.opmSchemaDDTables == null || !dbaParams.opmSchemaDDTables.contains(tableName.toLowerCase()))){
                    logger.log(Level.INFO, "schemaTable :: tableName :: "+tableName+" is not in getSchemaTablesToScan / getDDTablesToScan list. hence skipping it.");
                }
                else
                {
                    // getOrDefault plus put lets one table collect every subtask type it fails.
                    // The TreeMap orders those types by enum declaration order.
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
		// This loop covers every name in issueSet, including those skipped above by the action
		// skip list or the schema filter, so skipped tables still get an entry in
		// removedTableDefinitionFromDD.
		for (String tableName : issueSet) {
			if (tableNameMapFromDD != null) {
				tableName = tableNameMapFromDD.get(tableName); // Get the original table name
			}
			// The first definition recorded for a table is kept; later subtasks do not overwrite
			// it.
			if (dbaParams.removedTableDefinitionFromDD.containsKey(tableName))
				continue;

			// For the stale sets no lowercased name is left in tableDefinitionFromDD after the
			// matching loop, so the value stored here is null.
			dbaParams.removedTableDefinitionFromDD.put(tableName, dbaParams.tableDefinitionFromDD.get(tableName));
		}
        dbaParams.tableDefinitionFromDD.keySet().removeAll(issueSet);
    }
}
