package com.calvodex.itom.healthchecker.dbanalyzer;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.postgresql.util.PSQLException;

/**
 * Scan helpers that compare data-dictionary table definitions with the live database and run the
 * PostgreSQL reindex pass.
 */
public class DBAScanUtil {

	private static Logger logger = Logger.getLogger("dbanalyzer");
	private DBAParams dbaParams;

	private Map<DBASubTask.SubTaskType, Object> diffMap = new TreeMap<>();

	private List<String> getPgDBSpecificIndexCol(List<String> colList, boolean isTableDetails){
		// On PostgreSQL, names are lowercased only when isTableDetails is false. Otherwise the
		// list is returned as given.
		if(dbaParams.isPgSQLDB && !isTableDetails) {
			return colList.stream()
					.map(String::toLowerCase) // Convert each string to lowercase
					.collect(Collectors.toList());
		}
		return colList;
	}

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
		 if (srcTableDefinition.getPrimaryKey().getColumnList().equals(columns)) {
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
		 List<String> keysToRemove = new ArrayList<>();
		 for (Map.Entry<String, TreeSet<String>> entry : destIndexNameVsColumnList.entrySet()) {
			 // TreeSet equality ignores insertion order, so an index matches an FK entry with the
			 // same columns in any order.
			 if (fkColumns.contains(entry.getValue()))
			 {
				 keysToRemove.add(entry.getKey());
			 }
		 }
		 // Keys are removed in a second pass because removing during iteration of entrySet would
		 // throw ConcurrentModificationException.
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
		 List<String> indexColsList = new ArrayList<>();
		 for (IndexColumnDefinition col : colDef)
		 {
			 indexColsList.add(col.getColumnName());
		 }
		 return indexColsList;
	 }


	protected boolean checkForTableMissing(String tableName) {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		String tableExistsQuery = "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?";

		try {

			String schemaName = DBAUtil.getCurrentSchema(dbaParams.connection);
			// The schema filter is added only for non-PostgreSQL databases. On PostgreSQL a table
			// of that name in any schema counts.
			if (!dbaParams.isPgSQLDB && schemaName != null && !schemaName.isEmpty()) {
				tableExistsQuery += " AND TABLE_SCHEMA = ?";
			}

			stmt = dbaParams.connection.prepareStatement(tableExistsQuery);
			stmt.setString(1, tableName);

			// Must test the same condition as the clause above, or parameter 2 is bound without a
			// placeholder.
			if (!dbaParams.isPgSQLDB && schemaName != null && !schemaName.isEmpty()) {
				stmt.setString(2, schemaName);
			}
			rs = stmt.executeQuery();

			// Returns true when the table exists. Any exception ends in false, the same as a
			// missing table.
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

		// Only PPM and STANDALONE analyzer types reindex. All others return before any database
		// work.
		if(dbaParams.analyzerConfig.getDBAType() != DBAConstants.DBAType.PPM && dbaParams.analyzerConfig.getDBAType() != DBAConstants.DBAType.STANDALONE) {
			logger.log(Level.INFO, "Reindexing is not supported for DBA Type : {0}", dbaParams.analyzerConfig.getDBAType());
			return;
		}

		if((dbaParams.analyzerConfig.isDoMilestoneCheck()) && dbaParams.isPgSQLDB) {

			DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Reindexing tables", 35);

			PreparedStatement stmt = null;

			String tablesToSkipReindex = System.getProperty("skip.reindex.tables", "");
			logger.log(Level.INFO, "Tables to skip Reindex :: {0}", tablesToSkipReindex);

			// "ALL", in any case, skips the whole reindex pass.
			if("ALL".equalsIgnoreCase(tablesToSkipReindex)) {
				logger.log(Level.WARNING, "TDDiffFetcher.reindexForTables() :: Not going to perform reindex for the tables.");
				return;
			}

			// Names are split on commas with surrounding spaces dropped and compared in lowercase.
			// For example, " Foo , Bar" gives ["foo", "bar"].
			List<String> tablesToSkipReindexList = Arrays.asList(tablesToSkipReindex.trim().toLowerCase().split("\\s*,\\s*"));
			logger.log(Level.INFO, "Tables list to skip Reindex :: {0}", tablesToSkipReindexList);

			logger.log(Level.INFO, "Going to reindex tables fetched from data-dictionary");

			try {
				int LOG_FREQUENCY = 100;
				int count = 0;
				// count is the 1-based position in the data dictionary and is shown as "[count /
				// total]" in each log line.
				int totalTablesInDD = dbaParams.tableDefinitionFromDD.size();
				String messageToShow = "";
				long startTime = System.currentTimeMillis();
				for(Map.Entry<String, TableDefinition> entry : dbaParams.tableDefinitionFromDD.entrySet()) {
					String tableName = entry.getKey();
					TableDefinition ddTD = entry.getValue();
					count++;

					// Dynamic tables are matched by the definition's own table name, not by the
					// map key.
					if(dbaParams.dynamicTablesMap.containsKey(ddTD.getTableName())) {
						logger.log(Level.INFO, "[{0} / {1}] -> Going to skip reindex for the current dynamic table :: {2}", new Object[]{count, totalTablesInDD, tableName});
						continue;
					}

					if(tablesToSkipReindexList.contains(tableName.toLowerCase())) {
						logger.log(Level.WARNING, "[{0} / {1}] -> Going to skip reindex for the table mentioned in skip list :: {2}", new Object[]{count, totalTablesInDD, tableName});
						continue;
					}

					// Template tables are skipped without a log line.
					if(!dbaParams.templateTablesSet.contains(tableName)) {
						try {
							logger.log(Level.INFO, "[{0} / {1}] -> Going to reindex for the table :: {2}", new Object[]{count, totalTablesInDD, tableName});
							// count includes skipped tables, so progress shows only when every
							// 100th position falls on a table that is reindexed.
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

							stmt = dbaParams.connection.prepareStatement(query);
							stmt.execute();
						}
						catch (PSQLException ex) {
							logger.log(Level.SEVERE, "Exception while trying to reindex the table ", ex);
							try {
								String errorMessage = ex.getMessage().toLowerCase();

								// If reindex table fails due to duplicate rows, then we check if the duplicate rows can be handled.
								try {
									// 23505 is the PostgreSQL SQLSTATE for a unique violation. The
									// message test catches the same failure when it is reported as
									// a failed index build ("could not create ... is
									// duplicated.").
									if (ex.getSQLState().equals("23505") || (errorMessage.startsWith("error: could not create") && errorMessage.endsWith("is duplicated."))) {
										logger.log(Level.INFO, "Reindex failure is due to duplicates rows. Going to check if this can be handled..");
										// Check if the duplicate rows can be handled
										Map<String, List<String>> errorIndexes = getErrorIndexes(ddTD);
										// Proceed only when a single troublesome index is found
										if(errorIndexes.isEmpty()) {
											logger.log(Level.SEVERE, "Unable to get the troublesome index, returned list is empty. PPM might be blocked after general corruption handling..");
										}
										else if(!(errorIndexes.size() > 1 || (errorIndexes.get("uk") != null && errorIndexes.get("uk").size() > 1))) {
											String key = errorIndexes.keySet().iterator().next();
											String errorIndex = errorIndexes.get(key).get(0);
											List<String> indexColumnsList = new ArrayList<>();
											boolean isPkIndex = false;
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

												// The backup result is passed on so the later
												// deletions know whether a copy of the rows already
												// exists.
												boolean isBackupTaken = dbaActionUtil.takeBackupAndRemoveHiddenRows(ddTD, dbaParams.isPgSQLDB);

												// Here, we try to reindex again after vacuuming and hidden rows removal.
												if(reindexTable(tableName)) {
													continue;
												}
												boolean isHandled = false;
												// If the problem persists, try removing the duplicate rows found for the index
												Map<String, Object> duplicateRowMap = new HashMap<>();
												populateDuplicateRows(ddTD, indexColumnsList, tableName, duplicateRowMap, errorIndex);
												// populateDuplicateRows adds an entry only for
												// tables it handles. An absent key means this step
												// does nothing.
												if(!duplicateRowMap.isEmpty() && duplicateRowMap.get(errorIndex) != null) {
													// This local map shadows the diffMap field and holds
													// only the rows for the one troublesome index.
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

								// Every PSQL failure that no retry above resolved with continue
								// reaches this point, including duplicate cases that were handled
								// but still failed to reindex.
								Map<String, Object> pgsqlCorruptionDetails = new HashMap<>();
								pgsqlCorruptionDetails.put("ErrorMessage", ex.getMessage());
								logger.log(Level.SEVERE, "Going to proceed with PgSQL corruption handler..");


								boolean isCorruptionHandled = DBAActionUtil.handleCorruptions(dbaParams.connection, tableName, pgsqlCorruptionDetails, logger);

								if (isCorruptionHandled) {
									try {
										logger.log(Level.INFO, "Going to reindex again to verify if exception is handled.");
										String query = "REINDEX TABLE "+tableName;

										stmt = dbaParams.connection.prepareStatement(query);
										stmt.execute();
									}
									catch (Exception exo) {
										logger.log(Level.SEVERE, "Exception while trying to reindex the table after corruption handling ", exo);
										// Setting isExit blocks the post-DBAnalyzer upgrade. The
										// loop still goes on with the remaining tables.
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

}
