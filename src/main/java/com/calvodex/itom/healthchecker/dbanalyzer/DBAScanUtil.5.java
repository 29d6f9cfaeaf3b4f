package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBATask.TaskType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Compares table definitions from two sources (TD or DB) and runs per-table index, duplicate-row,
 * orphan-row and corruption scans. Index findings go into diffMap keyed by sub-task type; a failed
 * index scan is recorded in scanFailedMap.
 */
public class DBAScanUtil {
	
	private static Logger logger = Logger.getLogger("dbanalyzer");

	private DBAParams dbaParams;
	/**
	 * TreeMap keeps entries in the enum's declaration order. A later put for the same sub-task
	 * type replaces the earlier value, so results from one table overwrite those from the previous
	 * table.
	 */
	private Map<SubTaskType, Object> diffMap = new TreeMap<>(); // add all the data in the seperate maps and put in diff map 
	private Map<TaskType, String> scanFailedMap = null;
	
	/**
	 * Pairs each source index with a destination index, first by name and then by identical column
	 * set. Whatever is left unpaired in the destination is reported as excess. The isTableDetails
	 * flag chooses the _IN_TD or _IN_DB sub-tasks.
	 */
	private void doIDXScan(TableDefinition srcTableDefinition, TableDefinition destTableDefinition, boolean isTableDetails, String tdordb) {
		
		try {
			DBATask idxAnalyzeTask = this.dbaParams.analyzerConfig.getDBATaskDetails(TaskType.INDEX_ANALYSIS);
			
			if(idxAnalyzeTask != null && idxAnalyzeTask.isScan())
			{
				// Tables in dynamicTablesMap get no index checks at all.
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

					// Column sets are TreeSets, so column order and repeated columns do not affect
					// equality. If the destination has two indexes with the same name, the later
					// one replaces the earlier.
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

							// The source name and columns go through getPgDBSpecificIndexCol
							// before the lookup. Reported entries still use the raw source name.
							String srcIndexName = getPgDBSpecificIndexCol(srcIndex.getName(), isTableDetails);

							TreeSet<String> srcIndexCols = new TreeSet<String>(getPgDBSpecificIndexCol(getIdxColsFromColdef(srcIndex.getColumnDefnitions()), isTableDetails));
							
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

								// The entry is removed even when the mismatch sub-task is off.
								// Otherwise a matched index would later be reported as excess.
								destIndexNameVsColumnList.remove(srcIndexName);
							}
							// check if same columns exists for different name of index
							else if(destIndexNameVsColumnList.containsValue(srcIndexCols))
							{	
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

									// Each entry has the form "srcName,destName", for example
									// "IDX_A,IDX_B".
									indexNameMisMatchList.add(srcIndex.getName() + "," + indexMismatchName);
								}
								else
								{
									logger.log(Level.INFO, "Skipping IndexAnalysis :: INDEX_MISMATCH_{0} task since \"scan\" is \"false\"", (isTableDetails ? "IN_TD" : "IN_DB"));
								}

								// Removing the paired entry stops a second source index with the
								// same columns from pairing with it again. It also keeps that
								// index out of the excess list.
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

									// Tables for which isFWADBSchemaTable returns true are never
									// reported as missing an index.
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

					// This check must follow the source loop, because only the destination indexes
					// left unpaired there remain in the map.
					if((indexExcessTask != null) && indexExcessTask.isScan())
					{
						List<TreeSet<String>> fkColumns = new ArrayList<>();

						// Foreign-key columns are gathered only for DB scans. TD scans skip
						// foreign-key handling entirely.
						if(srcTableDefinition.getForeignKeyList() != null && !isTableDetails){

							for(Iterator<ForeignKeyDefinition> foreignKeyDefinition = srcTableDefinition.getForeignKeyList().iterator(); foreignKeyDefinition.hasNext(); )
							{
								ForeignKeyDefinition fkDefSrc = foreignKeyDefinition.next();
								fkDefSrc.getName();

								fkColumns.add(new TreeSet<String>(getPgDBSpecificIndexCol(fkDefSrc.getFkColumns(), isTableDetails)));
							}

							if(isTableDetails || !DBAUtil.isOpmDBSchemaTable(srcTableDefinition.getTableName(), this.dbaParams))
							{
								// This runs before the excess check below, so any entries it
								// removes are not reported.
								removeFKcolsFromIndexExcessList(fkColumns, destIndexNameVsColumnList);
							}
						}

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

					// A result list is stored only when it is non-empty. An empty result leaves
					// whatever an earlier table put under the same key.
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

					if( !indexNameMisMatchList.isEmpty() || !indexColumnMisMatchList.isEmpty() )
					{
						// Name and column mismatches share one map value. A key is present only
						// when its list has entries.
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
			// The failure is recorded under INDEX_ANALYSIS with an empty value.
			this.scanFailedMap.put(TaskType.INDEX_ANALYSIS, "");
		}
		
	}
	
	/**
	 * Duplicate-row check. Exceptions are only logged and are not added to scanFailedMap.
	 */
	private void doDuplicateAnalysis(TableDefinition srcTableDefinition, boolean isTableDetails) {
		
		try {
			DBATask duplicateRowAnalyzeTask = this.dbaParams.analyzerConfig.getDBATaskDetails(TaskType.DUPLICATE_ROW_ANALYSIS);

			// A TD scan always runs. A DB scan runs only for tables missing from
			// tableDefinitionFromDD but present in tableDefinitionFromDBSchemaConf.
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
	
	private void doOrphanRowScan(TableDefinition srcTableDefinition, boolean isTableDetails) {
		
		try {
			DBATask orphanRowAnalyzeTask = this.dbaParams.analyzerConfig.getDBATaskDetails(TaskType.ORPHANED_ROW_ANALYSIS);

			// Uses the same table filter as the duplicate-row check.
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
	 * Checks every non-template table from both definition sources. On PostgreSQL, with action
	 * enabled, it tries to handle the corruption found and records the outcome.
	 */
	protected void doTableCorruptionScan() {
		logger.log(Level.FINE,"Entering into doTableCorruptionScan");
        // TreeMap means corrupted tables are handled in sorted name order.
        Map<String, Map<SubTaskType, Object>> corruptionTableDiffMap = new TreeMap<>();

		try {
            DBATask tableCorruptionTask = this.dbaParams.analyzerConfig.getDBATaskDetails(TaskType.TABLE_CORRUPTION);

			if (tableCorruptionTask != null && tableCorruptionTask.isScan()) {
				DBASubTask findTableCorruptionTask = tableCorruptionTask.getSubTaskDetails(SubTaskType.FIND_TABLE_CORRUPTION);
				if (findTableCorruptionTask != null && findTableCorruptionTask.isScan()) {
					for(Entry<String, TableDefinition> entry : this.dbaParams.tableDefinitionFromDD.entrySet()) {

						String tableName = entry.getKey();

						if (!this.dbaParams.templateTablesSet.contains(tableName)) {
                            Map<SubTaskType, Object> corruptionMap = new TreeMap<>();
                            checkTableCorruption(tableName, corruptionMap);

                            if(!corruptionMap.isEmpty()) {
                                corruptionTableDiffMap.put(entry.getKey(), corruptionMap);
                            }
                        }
					}

					// A table present in both sources is checked twice. The second non-empty
					// result replaces the first.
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
							// The map is put back after the update, so a table without an earlier
							// entry also gets one.
							Map<SubTaskType, Object> diffMap = this.dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());

							// The action failure message is reset before each table's action.
							DBAUtil.initializeActionFailureMessage();
							// The whole per-table corruption map is nested under
							// FIND_TABLE_CORRUPTION. The details themselves sit one level deeper
							// under the same key.
							diffMap.put(SubTaskType.FIND_TABLE_CORRUPTION, corruptionMap);
							this.dbaParams.tableDiffMap.put(tableName, diffMap);
							if (dbaParams.isPgSQLDB && findTableCorruptionTask.isAction()) {
								// This cast requires checkTableCorruption to have stored a HashMap
								// under FIND_TABLE_CORRUPTION. Any other type throws, and the
								// catch below then ends the remaining tables.
								Map<String, Object> pgsqlCorruptionDetails = (HashMap<String, Object>) corruptionMap.get(SubTaskType.FIND_TABLE_CORRUPTION);
								boolean action = DBAActionUtil.handleCorruptions(this.dbaParams.connection, tableName, pgsqlCorruptionDetails, logger);
								if (!action) {
									logger.log(Level.SEVERE, "Corruption handling FAILED for [{0}]", tableName);
									// A failed action is audited with a count of 1. Only a
									// successful action marks the issue fixed.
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
	
	
}
