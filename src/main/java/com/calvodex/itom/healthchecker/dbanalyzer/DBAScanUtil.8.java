package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBATask.TaskType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scan helper whose findings accumulate in diffMap, keyed by sub-task type and sorted by
 * SubTaskType's natural ordering. A later put for the same type replaces the earlier value.
 */
public class DBAScanUtil {

	private static Logger logger = Logger.getLogger("dbanalyzer");
	
	private DBAParams dbaParams;
	private boolean isTableDetails = true;
	private Map<SubTaskType, Object> diffMap = new TreeMap<>();
	private Map<TaskType, String> scanFailedMap = null;
	
	// UK Analysis
	private void doUKAnalysis(TableDefinition srcTableDefinition, TableDefinition destTableDefinition) {
		// Compares the unique keys of one table across three definitions: the source (DD), the
		// destination (TD) and the one read from the database (DB). One-column UKs are matched by
		// column and multi-column UKs by name, and the results go to diffMap under UK_* sub-task
		// types.
		try {
			if (isTableDetails) {
				DBATask ukAnalyzeTask = dbaParams.analyzerConfig.getDBATaskDetails(TaskType.UK_ANALYSIS);
				// A sub-task is looked up only when the task exists; a null sub-task turns off its
				// part of the report.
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
				// Runs only when UK_ANALYSIS is configured and scanning and the table was read
				// from DB. The else branch logs which of these stopped it.
				if (ukAnalyzeTask != null && ukAnalyzeTask.isScan() && dbTD != null) {
					// Tables for which DBAUtil.isOpmDBSchemaTable holds are skipped entirely.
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
						// Every multi-column UK that contains any DD UK column is recorded. Those
						// columns all come from ddUkColumns, so in effect this collects every
						// multi-column UK, and repeated puts store the same list again. The rest
						// of the method calls these multi-column keys named UKs.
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
						// Only tables with at least one named UK are published to
						// dbaParams.tableVsNamedUniqueKeys.
						if (!namedUniqueKeysVsCols.isEmpty()) {
							logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] namedUniqueKeysVsCols :: "+namedUniqueKeysVsCols);
							dbaParams.tableVsNamedUniqueKeys.put(srcTableDefinition.getTableName(), namedUniqueKeysVsCols);
						}
						// Decides which PK columns are left out of the column comparisons. A
						// single-column PK is excluded unless it belongs to a named UK, even if it
						// is also declared as a one-column UK. A column of a composite PK is
						// excluded only when it is neither a one-column UK nor in a named UK.
						// Example: PK (A) with UKs u1 (A) and u2 (B,C) gives [A], so ddUkColumns
						// [A,B,C] becomes [B,C]. The source table must have a primary key, or the
						// exception ends in the catch below.
						for(String pkCol : srcTableDefinition.getPrimaryKey().getColumnList()) {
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
							// List.remove(Object) drops only the first matching entry, unlike
							// removeAll above, so a PK column listed in two DB UKs keeps one
							// entry. On PostgreSQL the name is lower-cased before matching.
							for (String pkUniqueCol : pkNonUniqueCols) {
								dbUkColumns.remove(dbaParams.isPgSQLDB?pkUniqueCol.toLowerCase():pkUniqueCol);
							}
						}
						getAllNamedUKDetails(srcTableDefinition, dbTD, pkNonUniqueCols, allDBUniqueKeysVsCols);
						logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] DD UK columns :: "+ddUkColumns);
						logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] TD UK columns :: "+tdUkColumns);
						logger.log(Level.INFO,"UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] DB UK columns :: "+dbUkColumns);
						// One-column DD UKs keyed by UK name in declaration order. Columns
						// excluded above and columns the source table does not define are skipped.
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
											// Columns match case-insensitively and the first
											// one-column TD UK on the column wins. Its name goes
											// into "uk-name-td", while "uk-name" keeps the DD name
											// set above.
											if (tdNonNamedUkColumns.get(0).equalsIgnoreCase(ddUkColumn)) {
												ukColExistInTD = true;
												ukName = uniqueKeyDefinition.getName();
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
											// Same matching as for TD; the first one-column DB UK
											// on the column supplies "uk-name-db".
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
								// These casts rely on every branch above storing both flags with
								// put as Boolean objects. Properties.getProperty returns null for
								// non-String values, so the flags can only be read back with get.
								boolean existsInTD = (boolean) ukDetailsProps.get("exists-in-td");
								boolean existsInDB = (boolean) ukDetailsProps.get("exists-in-db");
								// A UK found in neither TD nor DB goes into both missing lists as
								// the same Properties object. One found in both goes into neither.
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
									// Names are compared only when the column matched a one-column
									// UK on both sides. The empty-string defaults above keep
									// equalsIgnoreCase from seeing null, and a difference in case
									// alone is not a mismatch.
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
						// Excess columns are TD or DB UK columns absent from the DD UK columns,
						// each listed once. Both sides have already had the excluded PK columns
						// removed.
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
						// On PostgreSQL, membership is checked with DBAUtil.existsInList against a
						// list copy of the DD names, instead of the exact Set.contains used for
						// other databases.
						for (String dBNamedUkName : allDBNamedUkNames) {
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
								UniqueKeyDefinition tdUKDef = destTableDefinition.getUniqueKeyDefinitionByName(ukName);
								if (tdUKDef != null) {
									List<String> tdUKCols = tdUKDef.getColumns();
									logger.log(Level.INFO,"Named UK Analysis :: table : ["+srcTableDefinition.getTableName()+
											"] [TD] ukName :: "+ukName+" :: tdUKCols :: "+tdUKCols);
									// A size difference adds the UK name once. Otherwise the name
									// is added once per DD column absent from the TD UK, so it can
									// appear several times in misMatchinTD.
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
									// Named-UK missing entries are built only when the matching
									// sub-task scans. One-column entries are collected regardless
									// and filtered only when published below.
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
								// The DB lookup lower-cases the name on PostgreSQL, while the TD
								// lookup above uses the DD name as is.
								UniqueKeyDefinition dbUKDef = dbTD.getUniqueKeyDefinitionByName(dbaParams.isPgSQLDB?ukName.toLowerCase():ukName);
								if (dbUKDef != null) {
									List<String> dbUKCols = dbUKDef.getColumns();
									logger.log(Level.INFO,"Named UK Analysis :: table : ["+srcTableDefinition.getTableName()+
											"] [DB] ukName :: "+ukName+" :: dbUKCols :: "+dbUKCols);
									// A size difference adds the UK name once. Otherwise the name
									// is added once per DD column absent from the DB UK, so it can
									// repeat in misMatchinDB.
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
							// Mismatch lists are published whatever the sub-task scan flags say,
							// unlike the missing and excess results below.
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
								// This put replaces the column list stored under UK_EXCESS_IN_DB
								// just above, so when both kinds of excess exist only the named
								// ones are reported.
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
								// This put replaces the column list stored under UK_EXCESS_IN_TD
								// just above, so when both kinds of excess exist only the named
								// ones are reported.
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
			// Any exception is logged and marked in scanFailedMap with an empty value rather than
			// rethrown. Findings already put into diffMap remain.
			logger.log(Level.SEVERE, "Exception while UK Analysis ", ex);
			scanFailedMap.put(TaskType.UK_ANALYSIS, "");
		}
	}
	
}
