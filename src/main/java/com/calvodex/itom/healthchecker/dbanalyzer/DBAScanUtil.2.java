package com.calvodex.itom.healthchecker.dbanalyzer;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBATask.TaskType;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Compares table definitions from the data dictionary against TableDetails, the live database and
 * DatabaseSchema.conf, and collects the differences in dbaParams.tableDiffMap.
 */
public class DBAScanUtil {

    private static Logger logger = Logger.getLogger("dbanalyzer");
    private DBAParams dbaParams;
    private boolean isTableDetails = true;
    private Map<SubTaskType, Object> diffMap = new TreeMap<>();
    private Map<TaskType, String> scanFailedMap = null;

    public void startAnalysis() {

        // This is a field, so it is set again for each run.
        isTableDetails = true;

        logger.log(Level.CONFIG, " [DBA_STARTUP_UI] Going to compare data-dictionary and table details");
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Comparing data-dictionary with TableDetails", 40);

        Set<String> ddVsTDSet = new HashSet<>();
        for (Entry<String, TableDefinition> entry : dbaParams.tableDefinitionFromDD.entrySet()) {
            String tableName = entry.getKey();
            TableDefinition ddTD = entry.getValue();
            TableDefinition tdTD = dbaParams.tableDefinitionFromTD.get(tableName);

            // diffMap is a shared field that the analysis methods write into, so it must point at
            // this table's map before they run. Reusing the stored map keeps results from the TD
            // pass and the DB pass together for one table.
            diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());

            if (!dbaParams.templateTablesSet.contains(tableName)) {
                if (dbaParams.analyzerConfig.isDoMilestoneCheck()) {
                    if (dbaParams.modifiedTableList.contains(tableName.toLowerCase())) {
                        doTableAnalyze(ddTD, tdTD);
                    } else if (dbaParams.isPgSQLDB && !dbaParams.dynamicTablesMap.containsKey(ddTD.getTableName())) {
                        // Unmodified tables on PostgreSQL still get the duplicate and orphan row scans
                        doDuplicateAnalysis(ddTD, isTableDetails);
                        doOrphanRowScan(ddTD, isTableDetails);
                    }
                } else {
                    doTableAnalyze(ddTD, tdTD);
                }
            }

            // This check runs before the dynamic-table "skipped" markers are added, so those
            // markers alone never put a table in the set.
            if (!diffMap.isEmpty()) {
                ddVsTDSet.add(tableName);
            }

            if (dbaParams.dynamicTablesMap.containsKey(ddTD.getTableName())) {
                diffMap.put((isTableDetails) ? SubTaskType.PK_MISMATCH_IN_TD : SubTaskType.PK_MISMATCH_IN_DB, "skipped");
                diffMap.put((isTableDetails) ? SubTaskType.PK_EXCESS_IN_TD : SubTaskType.PK_EXCESS_IN_DB, "skipped");
                diffMap.put((isTableDetails) ? SubTaskType.PK_MISSING_IN_TD : SubTaskType.PK_MISSING_IN_DB, "skipped");
                diffMap.put((isTableDetails) ? SubTaskType.INDEX_MISSING_IN_TD : SubTaskType.INDEX_MISSING_IN_DB, "skipped");
            }

            dbaParams.tableDiffMap.put(tableName, diffMap);
        }

        // The flag must be cleared before the database scans because it selects the "_IN_DB"
        // subtask types and the "[DB]" log tag.
        isTableDetails = false;

        logger.log(Level.CONFIG, " [DBA_STARTUP_UI] Going to compare data-dictionary and database");
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Comparing data-dictionary and database", 60);
        doDBScan(false);/*Compare the details from the DD vs Database*/
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Comparing database schema and database", 65);
        // The data-dictionary scan runs first, and the schema-conf scan then skips every table
        // that the data dictionary also holds.
        doDBScan(true);/*Compare the details from the databaseSchema.conf vs Database*/
    }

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

            if (dbaParams.analyzerConfig.isDoMilestoneCheck() && !dbaParams.modifiedTableList.contains(tableName)) {
                continue;
            }

            if (isDBSchemaAnalysis && dbaParams.tableDefinitionFromDD.containsKey(tableName)) {
                /* This is to avoid scanning the particular table twice */
                logger.log(Level.INFO, "Skipping scan for the table [{0}] as it is already analyzed. ", tableName);
                continue;
            }
            if (isDBSchemaAnalysis && dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.PPM && !dbaParams.analyzerConfig.getSchemaTablesToScan().stream().anyMatch(tableName::equalsIgnoreCase)) {
                // [Applicable only for PPM-context]
                // Schema tables not listed in getSchemaTablesToScan are treated as unmodified and are not compared.
                logger.log(Level.INFO, "Skipping scan for the table [{0}] as the schema table is not modified in PPM. ", tableName);
                continue;
            }

            // For OPM schema tables the DatabaseSchema.conf definition is used even when the table
            // is reached through the data dictionary.
            TableDefinition ddTD = (DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) ? dbaParams.tableDefinitionFromDBSchemaConf.get(tableName) : entry.getValue();
            TableDefinition dbTD = dbaParams.tableDefinitionFromDB.get(tableName);

            diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());

            if (!dbaParams.templateTablesSet.contains(tableName)) {
                doTableAnalyze(ddTD, dbTD);
            }

            dbaParams.tableDiffMap.put(tableName, diffMap);

            // The empty check also covers differences recorded for this table during the TD pass.
            DBAUtil.checkAndConstructAuditObject(tableName, diffMap.isEmpty(), dbaParams); //Table vs DB

        }
    }

    private void doTableAnalyze(TableDefinition srcTableDefinition, TableDefinition destTableDefinition) {
        String tdordb = (isTableDetails) ? "[TD]" : "[DB]";
        try {
            logger.log(Level.FINER, "-----------------------------------------------------------------------");
            logger.log(Level.FINE, "tableName ::[" + srcTableDefinition.getTableName() + "] :: isTableDetails :: [" + isTableDetails + "]");
            if (dbaParams.analyzerConfig == null) {
                logger.log(Level.SEVERE, "Skipping doTableAnalyze() since analyzerConfig is null...!");
                return;
            }

            if (destTableDefinition == null) {
                // A table that appears only in DatabaseSchema.conf is reported as missing in the
                // database, if table analysis is set to scan. Any other missing destination is
                // skipped without a diff.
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

            // This is reset for each analyzed table so that failures are reported for the table
            // that caused them.
            scanFailedMap = new TreeMap<>();
            doColumnAnalysis(srcTableDefinition, destTableDefinition, isTableDetails, tdordb);

            // Dynamic tables get only the column comparison; their PK and index results are marked
            // "skipped" in the TD pass.
            if (!dbaParams.dynamicTablesMap.containsKey(srcTableDefinition.getTableName())) {
                doForeignKeyAnalysis(srcTableDefinition, destTableDefinition, isTableDetails, tdordb);
                doUKAnalysis(srcTableDefinition, destTableDefinition);
                doPKAnalysis(srcTableDefinition, destTableDefinition, isTableDetails, tdordb);
                doIDXScan(srcTableDefinition, destTableDefinition, isTableDetails, tdordb);
                doDuplicateAnalysis(srcTableDefinition, isTableDetails);
                doOrphanRowScan(srcTableDefinition, isTableDetails);
            }

            if (!scanFailedMap.isEmpty()) {
                logger.log(Level.SEVERE, "Scan Failures encountered for {0} :: {1}", new Object[]{srcTableDefinition.getTableName(), scanFailedMap});
                // Failures from an earlier pass on the same table are kept, and a later pass
                // replaces any entry with the same TaskType.
                Map<TaskType, String> scanFailedPrevMap = dbaParams.tableScanFailureMap.getOrDefault(srcTableDefinition.getTableName(), new TreeMap<>());
                scanFailedPrevMap.putAll(scanFailedMap);
                dbaParams.tableScanFailureMap.put(srcTableDefinition.getTableName(), scanFailedPrevMap);

                for (Entry<TaskType, String> entry : scanFailedMap.entrySet()) {
                    // Any failure value other than "SKIPPED" (case-insensitive) sets isExit, and
                    // nothing here clears it again.
                    if (!("SKIPPED").equalsIgnoreCase(entry.getValue())) {
                        logger.log(Level.INFO, "================== [{0}] Post DBAnalyzer this process will be blocked. setExit is made true (3) ==================", entry.getKey());
                        dbaParams.isExit = true;
                    }
                }
            }
        } catch (Exception ex) {
            // The exception is logged and swallowed, so the remaining checks for this table are
            // lost while the caller's loop continues.
            logger.log(Level.SEVERE, "Exception while performing scan ", ex);
        }
    }


}
