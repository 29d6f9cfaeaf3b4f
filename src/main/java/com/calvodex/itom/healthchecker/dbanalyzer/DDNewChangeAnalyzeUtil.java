/*
 * Checks whether rows already stored in the database fit column changes that a new data dictionary
 * brings in: NOT NULL, unique and primary-key constraints, reduced maximum sizes, changed data
 * types and newly added NOT NULL columns. doDDNewChangeAnalysis runs each enabled subtask of the
 * new-change task, and doAnalysis sends it to a per-type analysis method. Each analysis method
 * reads its map of changed columns from the analyzer config, applies the global and per-subtask
 * skip lists, and runs a COUNT or GROUP BY query over dbaParams.connection. A failing table is
 * recorded in dbaParams.tableDiffMap and the subtask's action hook is tried. If that action does
 * not resolve the issue and the subtask blocks, the failure is audited and dbaParams.isExit is
 * set.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.me.opmanager.dbmanager.ITOMKingbaseDBAdapter;
import com.adventnet.me.opmanager.dbmanager.ITOMMssqlDBAdapter;
import com.adventnet.me.opmanager.dbmanager.ITOMPostgresDBAdapter;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state of its own beyond dbaParams, so all results go into the maps and flags carried by
 * that shared parameter object.
 */
public class DDNewChangeAnalyzeUtil {

	private static Logger logger = Logger.getLogger("dbanalyzer");
	private StringBuilder actionFailureMessage;
	/**
	 * Shared run context: the JDBC connection, database flags, the old table definitions, and the
	 * maps and exit flag that this class fills in.
	 */
	private DBAParams dbaParams;
	
	/**
	 * Keeps the caller's DBAParams reference, so anything the analysis writes into it is visible
	 * to the caller after doDDNewChangeAnalysis returns.
	 */
	protected DDNewChangeAnalyzeUtil(DBAParams dbaParams) {
		this.dbaParams = dbaParams;
		this.actionFailureMessage = new StringBuilder();
	}
	
	/**
	 * Entry point: reports progress, then runs each configured subtask of the new-change task in
	 * the order its subtask map gives; it does nothing but log a warning when the task is missing
	 * or has scanning turned off.
	 */
	protected void doDDNewChangeAnalysis() {
		
		// Progress is reported at the fixed value 90 before any check runs, whether or not the
		// task turns out to be enabled.
		DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Performing new change analysis", 90);

		// Both a missing task entry and a task whose scan flag is false lead to the warning branch
		// below, so no subtask runs in either case.
		if (dbaParams.analyzerConfig.getDBATaskDetails(DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS) != null && 
			dbaParams.analyzerConfig.getDBATaskDetails(DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS).isScan())
		{
			logger.log(Level.INFO, "{0} is enabled for DBAType :: {1}", new Object[] { DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS.toString(), dbaParams.analyzerConfig.getDBAType().toString() });		
			Map<SubTaskType, DBASubTask> subTasks = dbaParams.analyzerConfig.getDBATaskDetails(DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS).getSubTasks();
			for (Map.Entry<SubTaskType, DBASubTask> entry : subTasks.entrySet()) {
				// The shared failure message in DBAUtil is reset before every subtask, so text
				// from one subtask does not carry into the next.
				DBAUtil.initializeActionFailureMessage();
				doAnalysis(entry.getKey(), entry.getValue());
			}
		}
		else {
			logger.log(Level.WARNING, "{0} is disabled or not configured for DBAType :: {1}", new Object[] { DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS.toString(), dbaParams.analyzerConfig.getDBAType().toString() });		
		}

	}

	/**
	 * Dispatches one subtask to its analysis method; a null subtask or one with scanning off
	 * returns at once, so none of the per-type methods needs to check the scan flag itself.
	 */
	private void doAnalysis(SubTaskType subTaskType, DBASubTask subTask) {
			
		if (subTask == null || subTask.isScan() == false) {
			logger.log(Level.WARNING, "{0} is disabled or not configured for scanning. Hence returning without scanning", subTaskType.toString());		
			return;
		}
			
		// Seven subtask types have a scan here; any other type reaching this switch is only logged
		// at SEVERE and records no issue.
		switch (subTaskType) {
			case NOT_NULL_MODIFIED_COLUMN:	
				doNotNullColAnalysis(subTask);
				break;
			case UK_ADDED_COLUMN:
				doUniqueColAnalysis(subTask);
				break;
			case MAX_SIZE_REDUCED_COLUMN:
				doMaxSizeRedColAnalysis(subTask);
				break;
			case DATA_TYPE_MODIFIED_COLUMN:
				doDataTypeCompColAnalysis(subTask);
				break;
			case PK_CONSTRAINT_MODIFIED_COLUMN:
				doPKConsModColAnalysis(subTask);
				break;
			case UK_CONSTRAINT_MODIFIED_COLUMN:
				doUKConsModColAnalysis(subTask);
				break;
			case NOT_NULL_ADDED_COLUMN:
				doNotNullAddedColAnalysis(subTask);
				break;			
			default:
				logger.log(Level.SEVERE, "{0}Scan is not specified for subTaskType [ {1} ]", new Object[] { " [DB_SCAN] ", subTaskType.toString() });
				break;
		}
	}

	/**
	 * NOT NULL check for columns that the new dictionary makes NOT NULL: a table fails if any
	 * listed column has a null in any row. Config map shape is table name to the list of changed
	 * column names.
	 */
	private void doNotNullColAnalysis(DBASubTask subTask) {
		
		// structure - <table_name, <null_col_list>>
			
		Map<String, List<String>> notNullModCol = (Map) dbaParams.analyzerConfig.getDDNewChangeProps().get("DDNotNullModifiedCol");
	
		logger.log(Level.INFO, "notNullModCol :: [ {0} ]", notNullModCol);
		
		// A missing or empty change map means there is nothing to scan for this subtask, so no
		// table is recorded as failing.
		if (notNullModCol == null || notNullModCol.isEmpty()) {
			logger.log(Level.INFO, "{0} is empty, hence returning without scanning", "DDNotNullModifiedCol");
			return;
		}

		for (Map.Entry<String, List<String>> entry : notNullModCol.entrySet()) {
			
			String tableName = entry.getKey();

			// Skip lists are matched against the lower-cased table name, so they must hold
			// lower-case names to take effect; the global list is checked before the subtask's own
			// list.
			if (dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase())) {
				logger.log(Level.WARNING, "{0} is configured for global skip tables. Hence ignoring doNotNullColAnalysis", tableName);		
				continue;
			}
			if (subTask.getSkipTables() != null && subTask.getSkipTables().contains(tableName.toLowerCase())) {
				logger.log(Level.WARNING, "{0} is configured for skip tables in [ {1} ] subtask. Hence ignoring doNotNullColAnalysis", new Object[] { tableName, subTask.getSubTaskName() });		
				continue;
			}
			
			List<String> columnList = entry.getValue();

			// One query covers all listed columns of the table at once, so the result says only
			// that some column has nulls, not which one.
			boolean isColHasNullValue = doNotNullColScan(tableName, columnList);
			
			logger.log(Level.INFO, "{0}tableName :: {1} - isColHasNullValue [ {2} ]", new Object[] { " [DB_SCAN] ", tableName, isColHasNullValue });

			// issue exists
			if (isColHasNullValue) {
				// adding fail issue to table Diff map 

				logger.log(Level.SEVERE, " [DB_ERROR]  doNotNullColAnalysis :: [" + subTask.getSubTaskName() + "] tableName :: " + tableName );
				// getOrDefault creates a fresh TreeMap for a table seen for the first time, and
				// the put stores it; issues from several subtasks pile up in one per-table map
				// ordered by SubTaskType.
				Map<SubTaskType, Object> diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());
				diffMap.put(subTask.getSubTaskType(), subTask.getSubTaskName());
				dbaParams.tableDiffMap.put(tableName,  diffMap);

				// triggering action for the issue in table
				boolean isAction = subTask.isAction();

				logger.log(Level.INFO, "{0} action status :: {1}", new Object[] { subTask.getSubTaskName(), isAction });
				boolean isResolved = false;

				// The action hook runs only when the subtask allows actions; a successful action
				// is also recorded in fixedIssuesMap, while the table stays in tableDiffMap either
				// way.
				if (isAction) {
					isResolved = doNullColAction(tableName, columnList);
					if (isResolved) {
						logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + subTask.getSubTaskName() + "]" );
						setIssueFixed(tableName, subTask.getSubTaskType());
					}
				}

				// either if the action failed or if the action was not triggered and the block flag set to true
				logger.log(Level.INFO, "{0}SubTaskType :: {1} - Issue resolved status [ {2} ] and block status for [ {3} ] for tableName :: {4}, columnList :: {5}", new Object[] { " [DB_ACTION] ", subTask.getSubTaskName(), isResolved, subTask.isBlock(), tableName, columnList});
				// An unresolved issue blocks the upgrade only when the subtask is marked as
				// blocking; a non-blocking one is left as a recorded difference.
				if (isResolved == false && subTask.isBlock()) {

					// giving abort message in case of db error
					logger.log(Level.SEVERE, "{0}NULL VALUES PRESENT FOR NEWLY NOT NULL MODIFIED COLUMN. TABLENAME :: {1}, COLUMNNAME :: {2}", new Object[] { " [DB_ERROR] ", tableName, columnList });

					// Setting isExit does not stop the loop: the remaining tables are still
					// scanned and recorded, and the flag is left for the caller to act on.
					dbaParams.dbaAuditUtil.auditActionFailure(tableName, subTask.getSubTaskID(), 1);
					dbaParams.isExit = true;
				}
			}
		}
	
	}
		
	/**
	 * Returns true when the table has at least one row where any listed column is null. Any
	 * failure to get a count of exactly zero, including an exception, is reported as true.
	 */
	private boolean doNotNullColScan(String tableName, List<String> columnList) {
		
		// Starts as true and is cleared only on a confirmed count of zero, so a failed query or a
		// missing result row counts as an issue.
		boolean isColHasNullValue = true;
		
		// For columns a and b this builds "a IS NULL OR b IS NULL", with each name written as
		// DBAUtil.getDBSpecificColumnName returns it for the current database.
		StringJoiner notNullCol = new StringJoiner(" OR ");
		for (String columnName : columnList) {
			notNullCol.add(DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB) + " IS NULL");
		}				
		
		// An empty column list leaves the joiner as an empty string; the table is then reported as
		// having nulls without any query being run.
		if (notNullCol.toString() == null || notNullCol.toString().isEmpty()) {
			logger.log(Level.INFO, "{0}columnList :: [ {1} ] is emtpy for tableName :: [ {2} ], hence skipping doNotNullColScan", new Object[] {" [DB_SCAN] ", columnList, tableName});
			return true;
		}
				
		StringJoiner stringJoiner = new StringJoiner(" ");
		// Gives a query of the form "SELECT COUNT(*) FROM T WHERE a IS NULL OR b IS NULL"; the
		// table name goes into the SQL unchanged.
		stringJoiner.add("SELECT").add("COUNT(*)").add("FROM").add(tableName).add("WHERE").add(notNullCol.toString());
		String qry = stringJoiner.toString();

		logger.log(Level.INFO, "{0}Query to be executed for the tableName :: {1}, columnList :: {2} :: {3}", new Object[] {" [DB_SCAN] ", tableName, columnList, qry});

		try (PreparedStatement stmt = dbaParams.connection.prepareStatement(qry); ResultSet rs = stmt.executeQuery()) {
			// -1 stays if no row comes back, and since only 0 clears the flag, that case is
			// reported as having nulls.
			long nullRowsCount = -1;
			if (rs.next()) {
				nullRowsCount = rs.getLong(1);
			}
			
			logger.log(Level.INFO, "{0}nullRowsCount for the tableName :: {1} :: {2}", new Object[] {" [DB_SCAN] ", tableName, nullRowsCount});
			
			if (nullRowsCount == 0) {
				isColHasNullValue = false;
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while trying to doNotNullColScan ", e);
		} 
		
		logger.log(Level.INFO, "{0}NullValue status for tableName :: [ {1} ], columnList :: [ {2} ] is :: {3}", new Object[] {" [DB_SCAN] ", tableName, columnList, isColHasNullValue});

		return isColHasNullValue;
	}
	
	/**
	 * Logs the table and columns and returns false, so the caller treats the issue as unresolved
	 * and goes on to its block check.
	 */
	private boolean doNullColAction(String tableName, List<String> columnList) {
	
		logger.log(Level.INFO, "{0}TableName :: [ {1} ], columnList :: [ {2} ]", new Object[] {" [DB_ACTION] ", tableName, columnList});

		boolean isResolved = false;

		return isResolved;
	}

	/**
	 * Unique check for columns that gain a unique key: each column is checked on its own for
	 * repeated non-null values. Config map shape is table name to the list of newly unique
	 * columns.
	 */
	private void doUniqueColAnalysis(DBASubTask subTask) {
		
		// structure - <Table_name, <UK_col_list>>

		Map<String, List<String>> uniqueAddedCol = (Map) dbaParams.analyzerConfig.getDDNewChangeProps().get("DDUKAddedCol");
	
		logger.log(Level.INFO, "uniqueAddedCol :: [ {0} ]", uniqueAddedCol);
		
		if (uniqueAddedCol == null || uniqueAddedCol.isEmpty()) {
			logger.log(Level.INFO, "{0} is empty, hence returning without scanning", "DDUKAddedCol");
			return;
		}

		for (Map.Entry<String, List<String>> entry : uniqueAddedCol.entrySet()) {
			
			String tableName = entry.getKey();
			if (dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase())) {
				logger.log(Level.WARNING, "{0} is configured for global skip tables. Hence ignoring doUniqueColAnalysis", tableName);		
				continue;
			}
			if (subTask.getSkipTables() != null && subTask.getSkipTables().contains(tableName.toLowerCase())) {
				logger.log(Level.WARNING, "{0} is configured for skip tables in [ {1} ] subtask. Hence ignoring doUniqueColAnalysis", new Object[] { tableName, subTask.getSubTaskName() });		
				continue;
			}
			
			List<String> columnList = entry.getValue();

			boolean isColHasDupValue = false;
			// added newly so, performing check for each unique column. 
			for (String column : columnList) {
				// Each column is wrapped in a one-element list and scanned on its own; the loop
				// keeps going after a hit, so every column is queried and logged, and nulls in
				// nullable columns are ignored.
				if (doColHasDupValueScan(tableName, new ArrayList<>(Arrays.asList(column)), true)) {
					isColHasDupValue = true;
				}
			}
			
			logger.log(Level.INFO, "{0}tableName :: {1} - isColHasDupValue [ {2} ]", new Object[] { " [DB_SCAN] ", tableName, isColHasDupValue });

			// issue exists
			if (isColHasDupValue) {
				// adding fail issue to table Diff map 

				logger.log(Level.SEVERE, " [DB_ERROR]  doUniqueColAnalysis :: [" + subTask.getSubTaskName() + "] tableName :: " + tableName );
				Map<SubTaskType, Object> diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());
				diffMap.put(subTask.getSubTaskType(), subTask.getSubTaskName());
				dbaParams.tableDiffMap.put(tableName,  diffMap);

				// triggering action for the issue in table
				boolean isAction = subTask.isAction();

				logger.log(Level.INFO, "{0} action status :: {1}", new Object[] { subTask.getSubTaskName(), isAction });
				boolean isResolved = false;

				if (isAction) {
					// The action receives the whole column list, not only the columns that showed
					// duplicates.
					isResolved = doUniqueColAction(tableName, columnList);
					if (isResolved) {
						logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + subTask.getSubTaskName() + "]" );
						setIssueFixed(tableName, subTask.getSubTaskType());
					}
				}

				// either if the action failed or if the action was not triggered and the block flag set to true
				logger.log(Level.INFO, "{0}SubTaskType :: {1} - Issue resolved status [ {2} ] and block status for [ {3} ] for tableName :: {4}, columnList :: {5}", new Object[] { " [DB_ACTION] ", subTask.getSubTaskName(), isResolved, subTask.isBlock(), tableName, columnList});
				if (isResolved == false && subTask.isBlock()) {

					// giving abort message in case of db error
					logger.log(Level.SEVERE, "{0}DUPLICATE VALUES PRESENT FOR NEWLY UNIQUE MODIFIED COLUMN. TABLENAME :: {1}, COLUMNNAME :: {2}", new Object[] { " [DB_ERROR] ", tableName, columnList });

					dbaParams.dbaAuditUtil.auditActionFailure(tableName, subTask.getSubTaskID(), 1);
					dbaParams.isExit = true;
				}
			}

		}
		

	}
	
	
	/**
	 * Returns true when some combination of the given columns' values appears in more than one
	 * row. With skipNullInNullableCol set, rows where a nullable column is null are left out,
	 * using nullability from the new table definitions.
	 */
	private boolean doColHasDupValueScan(String tableName, List<String> columnList, boolean skipNullInNullableCol) {
		
		// Starts as true and is cleared only when the grouping query succeeds and returns no
		// groups, so any exception is reported as duplicates.
		boolean isColHasDupValue = true;

		StringJoiner stringJoiner = new StringJoiner(" ");
		stringJoiner.add("SELECT").add("COUNT(*)").add("FROM").add(tableName);

		StringJoiner nullableColumn = new StringJoiner(" AND ");
		if (skipNullInNullableCol) {
			// Nullability comes from the new definitions under "DDTableNewTDDetails", not from the
			// old ones, and the lookup expects the table and each column to be present there.
			Map<String, TableDefinition> newTDDetails = (Map<String, TableDefinition>) dbaParams.analyzerConfig.getDDNewChangeProps().get("DDTableNewTDDetails");

			for (String columnName : columnList) {
				// Only columns that are nullable in the new definition get an IS NOT NULL filter;
				// for nullable columns a and b this gives "a IS NOT NULL AND b IS NOT NULL".
				if (newTDDetails.get(tableName).getColumnDefinitionByName(columnName).isNullable())
					nullableColumn.add(DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB) + " IS NOT NULL");
			}
		}

		// if the column list does not contain any nullable column. skipping where clause 
		if (nullableColumn.toString() != null && !nullableColumn.toString().isEmpty()) {
			// With no nullable column, or with null skipping off, the joiner stays empty and the
			// query has no WHERE clause.
			stringJoiner.add("WHERE").add(nullableColumn.toString());
		}
			

        // The same column list is used for GROUP BY, so several columns are checked as one
        // combined key, as a composite constraint sees them.
        StringJoiner uniqueCol = new StringJoiner(", ");
        for (String columnName : columnList) {
			uniqueCol.add(DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB));
		}

		stringJoiner.add("GROUP BY").add(uniqueCol.toString())
				.add("HAVING").add("COUNT(*) > 1");
		
		String qry = stringJoiner.toString();
		logger.log(Level.INFO, "{0}Query to be executed for the tableName :: {1}, columnList :: {2} :: {3}", new Object[] {" [DB_SCAN] ", tableName, columnList, qry});

		try (PreparedStatement stmt = dbaParams.connection.prepareStatement(qry); ResultSet rs = stmt.executeQuery()) {
			int duplicatedRows = 0;
			// Each returned row is one duplicated value group, not one duplicated row: values x,
			// x, y, y, y give two groups and so duplicatedRows is 2.
			while (rs.next()) {
				duplicatedRows++;
			}

			logger.log(Level.INFO, "{0}duplicatedRows for the tableName :: {1} :: {2}", new Object[] {" [DB_SCAN] ", tableName, duplicatedRows});

			if (duplicatedRows == 0) {
				isColHasDupValue = false;
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while trying to doColHasDupValueScan ", e);
		} 
		
		logger.log(Level.INFO, "{0}ColHasDupValue status for tableName :: [ {1} ], columnList :: [ {2} ] is :: {3}", new Object[] {" [DB_SCAN] ", tableName, columnList, isColHasDupValue});

		return isColHasDupValue;

	}

	/**
	 * Logs the table and columns and returns false, leaving the caller's block check to decide
	 * what happens.
	 */
	private boolean doUniqueColAction(String tableName, List<String> columnList) {
		
		logger.log(Level.INFO, "{0}TableName :: [ {1} ], columnList :: [ {2} ]", new Object[] {" [DB_ACTION] ", tableName, columnList});
		
		boolean isResolved = false;

		return isResolved;
	}
	
	/**
	 * Size check for columns whose maximum size is reduced: a table fails if any listed column
	 * holds data longer than its new size. Config map shape is table name to a column-to-new-size
	 * map.
	 */
	private void doMaxSizeRedColAnalysis(DBASubTask subTask) {
		
		// structure - <Table_name, <Col_name, new_max_size>>

		Map<String, Map<String, Integer>> maxSizeRedCol = (Map<String, Map<String, Integer>>) dbaParams.analyzerConfig.getDDNewChangeProps().get("DDMaxSizeReducedCol");
	
		logger.log(Level.INFO, "maxSizeRedCol :: [ {0} ]", maxSizeRedCol);
		
		if (maxSizeRedCol == null || maxSizeRedCol.isEmpty()) {
			logger.log(Level.INFO, "{0} is empty, hence returning without scanning", "DDMaxSizeReducedCol");
			return;
		}

		for (Map.Entry<String, Map<String, Integer>> entry : maxSizeRedCol.entrySet()) {
			
			String tableName = entry.getKey();
			if (dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase())) {
				logger.log(Level.WARNING, "{0} is configured for global skip tables. Hence ignoring doMaxSizeRedColAnalysis", tableName);		
				continue;
			}
			if (subTask.getSkipTables() != null && subTask.getSkipTables().contains(tableName.toLowerCase())) {
				logger.log(Level.WARNING, "{0} is configured for skip tables in [ {1} ] subtask. Hence ignoring doMaxSizeRedColAnalysis", new Object[] { tableName, subTask.getSubTaskName() });		
				continue;
			}

			// The inner map pairs each column with its new maximum size, and each pair is checked
			// with its own query.
			Map<String, Integer> columnMaxSizeMap = entry.getValue();
			
			boolean isColSizeExceed = false;
			for (Map.Entry<String, Integer> colEntry : columnMaxSizeMap.entrySet()) {
				// Every column of the table is scanned even after one exceeds, and one exceeding
				// column is enough to fail the whole table.
				if (doColSizeExceedScan(tableName, colEntry.getKey(), colEntry.getValue())) {
					isColSizeExceed = true;
				} 
			}

			logger.log(Level.INFO, "{0}tableName :: {1} - isColSizeExceed [ {2} ]", new Object[] { " [DB_SCAN] ", tableName, isColSizeExceed });

			// issue exists
			if (isColSizeExceed) {
				// adding fail issue to table Diff map 

				logger.log(Level.SEVERE, " [DB_ERROR]  doMaxSizeRedColAnalysis :: [" + subTask.getSubTaskName() + "] tableName :: " + tableName );
				Map<SubTaskType, Object> diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());
				diffMap.put(subTask.getSubTaskType(), subTask.getSubTaskName());
				dbaParams.tableDiffMap.put(tableName,  diffMap);

				// triggering action for the issue in table
				boolean isAction = subTask.isAction();

				logger.log(Level.INFO, "{0} action status :: {1}", new Object[] { subTask.getSubTaskName(), isAction });
				boolean isResolved = false;

				if (isAction) {
					// The action is given the whole column-to-size map of the table.
					isResolved = doSizeRedAction(tableName, columnMaxSizeMap);
					if (isResolved) {
						logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + subTask.getSubTaskName() + "]" );
						setIssueFixed(tableName, subTask.getSubTaskType());
					}
				}

				// either if the action failed or if the action was not triggered and the block flag set to true
				logger.log(Level.INFO, "{0}SubTaskType :: {1} - Issue resolved status [ {2} ] and block status for [ {3} ] for tableName :: {4}, columnMaxSizeMap :: {5}", new Object[] { " [DB_ACTION] ", subTask.getSubTaskName(), isResolved, subTask.isBlock(), tableName, columnMaxSizeMap});
				if (isResolved == false && subTask.isBlock()) {

					// giving abort message in case of db error
					logger.log(Level.SEVERE, "{0}VALUES PRESENT ARE NOT COMPATIBLE MAX_SIZE REDUCED COLUMN. TABLENAME :: {1}, COLUMNNAME :: {2}", new Object[] { " [DB_ERROR] ", tableName, columnMaxSizeMap });

					dbaParams.dbaAuditUtil.auditActionFailure(tableName, subTask.getSubTaskID(), 1);
					dbaParams.isExit = true;
				}
			} 

		}

	}
	
	/**
	 * Returns true when the column may hold values longer than newMaxSize. Only CHAR columns are
	 * measured; any other data type is reported as exceeding without a query.
	 */
	private boolean doColSizeExceedScan(String tableName, String columnName, int newMaxSize) {
		
		boolean isColSizeExceed = true;

		// The old definition is looked up first among current tables and then among removed ones;
		// the column must exist in whichever one is found.
		TableDefinition td = dbaParams.tableDefinitionFromDD.get(tableName) != null ? 
			dbaParams.tableDefinitionFromDD.get(tableName) : dbaParams.removedTableDefinitionFromDD.get(tableName);
		String colDataType = td.getColumnDefinitionByName(columnName).getDataType();

		// The data type is compared to "CHAR" ignoring case, so the check is on the old
		// definition's type, not on the new one.
		boolean isCharDataType = colDataType.equalsIgnoreCase("CHAR");
		logger.log(Level.INFO, "{0}Column datatype the tableName :: {1}, columnName :: {2}, newMaxSize :: {3} :: {4}, isCharDataType :: {5}", 
			new Object[] {" [DB_SCAN] ", tableName, columnName, newMaxSize, colDataType, isCharDataType});

		if (isCharDataType) {
			StringJoiner stringJoiner = new StringJoiner(" ");
			// The length function depends on the database: LENGTH when isPgSQLDB is set, LEN
			// otherwise, each wrapped in MAX over the whole table.
			if (dbaParams.isPgSQLDB) { 
				stringJoiner.add("SELECT").add("MAX(LENGTH(" + DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB) + "))")
						.add("FROM").add(tableName);
			}
			else { 
				stringJoiner.add("SELECT").add("MAX(LEN(" + DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB) + "))")
						.add("FROM").add(tableName);
			}
				
			String qry = stringJoiner.toString();
			logger.log(Level.INFO, "{0}Query to be executed for the tableName :: {1}, columnList :: {2} :: {3}", new Object[] {" [DB_SCAN] ", tableName, columnName, qry});

			try (PreparedStatement stmt = dbaParams.connection.prepareStatement(qry); ResultSet rs = stmt.executeQuery()) {
				// On an empty table or an all-null column MAX gives SQL NULL, getLong reads that
				// as 0, and the column then counts as fitting.
				long maxLen = 0;
				if (rs.next()) {
					maxLen = rs.getLong(1);
				}

				logger.log(Level.INFO, "{0}maxLen for the tableName :: {1} :: {2}", new Object[] {" [DB_SCAN] ", tableName, maxLen});

				// The new size is a limit that may be reached: with newMaxSize 50 a longest value
				// of 50 passes and one of 51 exceeds. An exception leaves the flag true.
				if (maxLen <= newMaxSize) {
					isColSizeExceed = false;
				}

			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred while trying to doColSizeExceedScan ", e);
			}
		}
		else {
			// The flag keeps its true default here, so every non-CHAR column with a reduced size
			// fails its table, as the comment below explains.
			logger.log(Level.SEVERE, "{0}ColSizeExceed status is marked as exceeded by default for tableName :: [ {1} ], column :: [ {2} ] is :: {3}", new Object[] {" [DB_ERROR] ", tableName, columnName, colDataType});
			// setting true, if the data type is not char but size is reduced. Because in this case there may be scenario 
			// where column may have values with any other non char data type (ex: text data type) and may be actually empty
		}
	
		logger.log(Level.INFO, "{0}ColSizeExceed status for tableName :: [ {1} ], column :: [ {2} ] is :: {3}", new Object[] {" [DB_SCAN] ", tableName, columnName, isColSizeExceed});

		return isColSizeExceed;
	}

	/**
	 * Logs the table and its size map and returns false, so the caller goes on to its block check.
	 */
	private boolean doSizeRedAction(String tableName, Map<String, Integer> columnMaxSizeMap) {

		logger.log(Level.INFO, "{0}TableName :: [ {1} ], columnMaxSizeMap :: [ {2} ]", new Object[] {" [DB_ACTION] ", tableName, columnMaxSizeMap});

		boolean isResolved = false;

		return isResolved;
	}

	/**
	 * Data type check for columns whose type changes: a table fails if any column's old-to-new
	 * conversion is judged not possible for its data. Config map shape is table name to a
	 * column-to-new-type map.
	 */
	private void doDataTypeCompColAnalysis(DBASubTask subTask) {
		
		// structure - <Table_name, <Col_name, new_dataType>>

		Map<String, Map<String, String>> dataTypeModifiedCol = (Map<String, Map<String, String>>) dbaParams.analyzerConfig.getDDNewChangeProps().get("DDDTModifiedCol");
	
		logger.log(Level.INFO, "dataTypeModifiedCol :: [ {0} ]", dataTypeModifiedCol);
		
		if (dataTypeModifiedCol == null || dataTypeModifiedCol.isEmpty()) {
			logger.log(Level.INFO, "{0} is empty, hence returning without scanning", "DDDTModifiedCol");
			return;
		}

		for (Map.Entry<String, Map<String, String>> entry : dataTypeModifiedCol.entrySet()) {
			
			String tableName = entry.getKey();
			if (dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase())) {
				logger.log(Level.WARNING, "{0} is configured for global skip tables. Hence ignoring doDataTypeCompColAnalysis", tableName);		
				continue;
			}
			if (subTask.getSkipTables() != null && subTask.getSkipTables().contains(tableName.toLowerCase())) {
				logger.log(Level.WARNING, "{0} is configured for skip tables in [ {1} ] subtask. Hence ignoring doDataTypeCompColAnalysis", new Object[] { tableName, subTask.getSubTaskName() });		
				continue;
			}

			Map<String, String> columnDataTypeMap = entry.getValue();

			boolean isColDataTypeNotCompatible = false;
			for (Map.Entry<String, String> colEntry : columnDataTypeMap.entrySet()) {
				// One column with a conversion that is not allowed is enough to fail the table,
				// and the remaining columns are still checked.
				if (doDataTypeCompColScan(tableName, colEntry.getKey(), colEntry.getValue())) {
					isColDataTypeNotCompatible = true;
				}
			}
			
			logger.log(Level.INFO, "{0}tableName :: {1} - isColDataTypeNotCompatible [ {2} ]", new Object[] { " [DB_SCAN] ", tableName, isColDataTypeNotCompatible });

			// issue exists
			if (isColDataTypeNotCompatible) {
				// adding fail issue to table Diff map 

				logger.log(Level.SEVERE, " [DB_ERROR]  doDataTypeCompColAnalysis :: [" + subTask.getSubTaskName() + "] tableName :: " + tableName );
				Map<SubTaskType, Object> diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());
				diffMap.put(subTask.getSubTaskType(), subTask.getSubTaskName());
				dbaParams.tableDiffMap.put(tableName,  diffMap);

				// triggering action for the issue in table
				boolean isAction = subTask.isAction();

				logger.log(Level.INFO, "{0} action status :: {1}", new Object[] { subTask.getSubTaskName(), isAction });
				boolean isResolved = false;

				if (isAction) {
					// The action receives the full column-to-type map of the table.
					isResolved = doDataTypeCompAction(tableName, columnDataTypeMap);
					if (isResolved) {
						logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + subTask.getSubTaskName() + "]" );
						setIssueFixed(tableName, subTask.getSubTaskType());
					}
				}

				// either if the action failed or if the action was not triggered and the block flag set to true
				logger.log(Level.INFO, "{0}SubTaskType :: {1} - Issue resolved status [ {2} ] and block status for [ {3} ] for tableName :: {4}, columnDataTypeMap :: {5}", new Object[] { " [DB_ACTION] ", subTask.getSubTaskName(), isResolved, subTask.isBlock(), tableName, columnDataTypeMap});
				if (isResolved == false && subTask.isBlock()) {

					// giving abort message in case of db error
					logger.log(Level.SEVERE, "{0}COLUMN IS NOT COVERTIBLE FOR THE MODIFIED DATA TYPE. TABLENAME :: {1}, COLUMNNAME :: {2}", new Object[] { " [DB_ERROR] ", tableName, columnDataTypeMap });

					dbaParams.dbaAuditUtil.auditActionFailure(tableName, subTask.getSubTaskID(), 1);
					dbaParams.isExit = true;
				}
			} 

		}

	}
	
	/**
	 * Returns true when a change from the column's old type to newDataType is not listed as
	 * convertible and the table data cannot show it to be harmless. Pairs whose old type has no
	 * entry in the table, or whose new type is listed, count as compatible.
	 */
	private boolean doDataTypeCompColScan(String tableName, String columnName, String newDataType) {
		
		boolean isColDataTypeNotCompatible = true;

		TableDefinition td = dbaParams.tableDefinitionFromDD.get(tableName) != null ? 
			dbaParams.tableDefinitionFromDD.get(tableName) : dbaParams.removedTableDefinitionFromDD.get(tableName);
		String oldDataType = td.getColumnDefinitionByName(columnName).getDataType();

		// The convertible-type table comes from the active database adapter, cast by the database
		// flags: Kingbase when both isPgSQLDB and isKingbaseDB are set, Postgres for PgSQL alone,
		// MSSQL otherwise; the cast fails if the adapter is of another class.
		Map<String, HashSet<String>> convertibleDataTypes = new HashMap<>();
		if (dbaParams.isPgSQLDB) {
			if (dbaParams.isKingbaseDB) {
				ITOMKingbaseDBAdapter adapter = (ITOMKingbaseDBAdapter) RelationalAPI.getInstance().getDBAdapter();
				convertibleDataTypes = adapter.getConvertibleDataTypes();
			}
			else {
				ITOMPostgresDBAdapter adapter = (ITOMPostgresDBAdapter) RelationalAPI.getInstance().getDBAdapter();
				convertibleDataTypes = adapter.getConvertibleDataTypes();
			}
		}
		else {
			ITOMMssqlDBAdapter adapter = (ITOMMssqlDBAdapter) RelationalAPI.getInstance().getDBAdapter();
			convertibleDataTypes = adapter.getConvertibleDataTypes();
		}
		
		// Example: if the table maps old type A to {B, C}, a change from A to D enters this
		// branch, A to B goes to the compatible branch, and an old type with no entry is always
		// compatible.
		if (convertibleDataTypes.get(oldDataType) != null && !convertibleDataTypes.get(oldDataType).contains(newDataType)) {

			// Not verifying table contents if db type is pgsql
			if (!dbaParams.isPgSQLDB) {
				// Outside PgSQL a conversion that is not allowed still passes when the column has
				// no non-null values, since there is then no data to convert.
				logger.log(Level.INFO, "{0}Column datatype is part of not compatible conversion, hence going to check rows count for the tableName :: {1}, columnName :: {2}, newDataType :: {3}, oldDataType :: {4}", new Object[] {" [DB_SCAN] ", tableName, columnName, newDataType, oldDataType});

				StringJoiner stringJoiner = new StringJoiner(" ");
				stringJoiner.add("SELECT").add("COUNT(*)").add("FROM").add(tableName)
						.add("WHERE").add(DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB)).add("IS").add("NOT").add("NULL");

				String qry = stringJoiner.toString();
				logger.log(Level.INFO, "{0}Query to be executed for the tableName :: {1}, columnName :: {2} :: {3}", new Object[] {" [DB_SCAN] ", tableName, columnName, qry});
				
				try (PreparedStatement stmt = dbaParams.connection.prepareStatement(qry); ResultSet rs = stmt.executeQuery()) {
					long notNullRowsCount = -1;
					if (rs.next()) {
						notNullRowsCount = rs.getLong(1);
					}

					logger.log(Level.INFO, "{0}notNullRowsCount for the tableName :: {1} :: {2}", new Object[] {" [DB_SCAN] ", tableName, notNullRowsCount});

					// Only a confirmed count of zero clears the flag; a missing result row (-1) or
					// an exception leaves the column incompatible.
					if (notNullRowsCount == 0) {
						isColDataTypeNotCompatible = false;
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception occurred while trying to doDataTypeCompColScan ", e);
				}
			}
			else {
				// On PgSQL no rows are counted, so the flag keeps its true default and the table
				// fails whenever the conversion is not listed.
				logger.log(Level.SEVERE, "Not verifying table contents for convertible type as the database is PgSQL.");
			}
		}
		else {
			logger.log(Level.INFO, "{0}Column datatype is part of compatible conversion for the tableName :: {1}, columnName :: {2}, newDataType :: {3}, oldDataType :: {4}", new Object[] {" [DB_SCAN] ", tableName, columnName, newDataType, oldDataType});
			// A listed conversion, or an old type the adapter does not list, is accepted without
			// looking at the table data.
			isColDataTypeNotCompatible = false;
		}

		logger.log(Level.INFO, "{0}ColDataTypeNotCompatible status for tableName :: [ {1} ], column :: [ {2} ] is :: {3}", new Object[] {" [DB_SCAN] ", tableName, columnName, isColDataTypeNotCompatible});

		return isColDataTypeNotCompatible;
	}

	/**
	 * Logs the table and its type map and returns false, leaving the outcome to the caller's block
	 * check.
	 */
	private boolean doDataTypeCompAction(String tableName, Map<String, String> columnDataTypeMap) {

		logger.log(Level.INFO, "{0}TableName :: [ {1} ], columnDataTypeMap :: [ {2} ]", new Object[] {" [DB_ACTION] ", tableName, columnDataTypeMap});
		
		boolean isResolved = false;

		return isResolved;
	}

	/**
	 * Primary key check for changed PK columns: the table fails unless all key columns already
	 * exist in the old definition and their combined values show no duplicates. Config map shape
	 * is table name to the new PK column list.
	 */
	private void doPKConsModColAnalysis(DBASubTask subTask) {
		
		// structure - <table_name, <PK_col_list>> -- modified pk col list in dd

		Map<String, List<String>> pkModifiedCol = (Map) dbaParams.analyzerConfig.getDDNewChangeProps().get("DDPKConsModifiedCol");
	
		logger.log(Level.INFO, "pkModifiedCol :: [ {0} ]", pkModifiedCol);
		
		if (pkModifiedCol == null || pkModifiedCol.isEmpty()) {
			logger.log(Level.INFO, "{0} is empty, hence returning without scanning", "DDPKConsModifiedCol");
			return;
		}

		for (Map.Entry<String, List<String>> entry : pkModifiedCol.entrySet()) {

			String tableName = entry.getKey();

			if (dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase())) {
				logger.log(Level.WARNING, "{0} is configured for global skip tables. Hence ignoring doPKConsModColAnalysis", tableName);		
				continue;
			}
			if (subTask.getSkipTables() != null && subTask.getSkipTables().contains(tableName.toLowerCase())) {
				logger.log(Level.WARNING, "{0} is configured for skip tables in [ {1} ] subtask. Hence ignoring doPKConsModColAnalysis", new Object[] { tableName, subTask.getSubTaskName() });		
				continue;
			}

			List<String> columnList = entry.getValue();

			boolean isColHasDupValue = false;

			// col list in dd, scanning the table has any duplicates for all cols
			List<String> filterColList = filterColListFromBase(tableName, columnList);

			// The scan runs only when every new key column is already in the old table; with even
			// one column missing the table is marked failing without a query.
			if (filterColList.containsAll(columnList)) {
				// Null skipping is off here, so rows with nulls in the key columns are grouped as
				// well and can count as duplicates.
				isColHasDupValue = doColHasDupValueScan(tableName, columnList, false);
			}
			else {
				logger.log(Level.SEVERE, "{0}ColHasDupValue status is marked as true by default for tableName :: [ {1} ], column :: [ {2} ]", new Object[] {" [DB_ERROR] ", tableName, columnList});
				isColHasDupValue = true;
			}

			logger.log(Level.INFO, "{0}tableName :: {1} - isColHasDupValue [ {2} ]", new Object[] { " [DB_SCAN] ", tableName, isColHasDupValue });

			// issue exists
			if (isColHasDupValue) {
				// adding fail issue to table Diff map 

				logger.log(Level.SEVERE, " [DB_ERROR]  doPKConsModColAnalysis :: [" + subTask.getSubTaskName() + "] tableName :: " + tableName );
				Map<SubTaskType, Object> diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());
				diffMap.put(subTask.getSubTaskType(), subTask.getSubTaskName());
				dbaParams.tableDiffMap.put(tableName,  diffMap);

				// triggering action for the issue in table
				boolean isAction = subTask.isAction();

				logger.log(Level.INFO, "{0} action status :: {1}", new Object[] { subTask.getSubTaskName(), isAction });
				boolean isResolved = false;

				if (isAction) {
					// The action also gets the filtered list, so it can tell which key columns
					// already exist in the old table.
					isResolved = doPKConsModAction(tableName, columnList, filterColList);
					if (isResolved) {
						logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + subTask.getSubTaskName() + "]" );
						setIssueFixed(tableName, subTask.getSubTaskType());
					}
				}

				// either if the action failed or if the action was not triggered and the block flag set to true
				logger.log(Level.INFO, "{0}SubTaskType :: {1} - Issue resolved status [ {2} ] and block status for [ {3} ] for tableName :: {4}, columnDataTypeMap :: {5}", new Object[] { " [DB_ACTION] ", subTask.getSubTaskName(), isResolved, subTask.isBlock(), tableName, columnList});
				if (isResolved == false && subTask.isBlock()) {

					// giving abort message in case of db error
					logger.log(Level.SEVERE, "{0}DUPLICATE VALUES PRESENT FOR NEWLY PK CONSTRAINT MODIFIED COLUMN. TABLENAME :: {1}, COLUMNNAME :: {2}", new Object[] { " [DB_ERROR] ", tableName, columnList });

					dbaParams.dbaAuditUtil.auditActionFailure(tableName, subTask.getSubTaskID(), 1);
					dbaParams.isExit = true;
				}
			}

		}

	}
	
	/**
	 * Logs the full and filtered column lists and returns false, so the caller's block check
	 * decides the outcome.
	 */
	private boolean doPKConsModAction(String tableName, List<String> columnList, List<String> filterColList) {
	
		logger.log(Level.INFO, "{0}TableName :: [ {1} ], columnList :: [ {2} ], filterColList :: [ {3} ]", new Object[] {" [DB_ACTION] ", tableName, columnList, filterColList});

		boolean isResolved = false;

		return isResolved;
	}
	
	/**
	 * Returns the columns of columnList that also appear in the old table's column list, keeping
	 * columnList's order and any repeats; the table must be found in one of the two old definition
	 * maps.
	 */
	private List<String> filterColListFromBase(String tableName, List<String> columnList) {

		TableDefinition td = dbaParams.tableDefinitionFromDD.get(tableName) != null ? 
			dbaParams.tableDefinitionFromDD.get(tableName) : dbaParams.removedTableDefinitionFromDD.get(tableName);

		List<String> baseColList = td.getColumnNames(); // returns only base columns

		logger.log(Level.INFO, "{0}TableName :: [ {1} ], BaseColumnList :: [ {2} ], NewDDColumnList :: [ {3} ]", new Object[] {" [DB_SCAN] ", tableName, baseColList, columnList});

		List<String> filterColList = new ArrayList<>(); // copying columnList to filterColList
		filterColList.addAll(columnList);
		// Example: with columnList [a, b, c] and base columns [b, a, x], retainAll leaves [a, b],
		// so containsAll fails for c in the callers.
		filterColList.retainAll(baseColList);

		logger.log(Level.INFO, "{0}TableName :: [ {1} ], FilterColumnList :: [ {2} ]", new Object[] {" [DB_SCAN] ", tableName, filterColList});
		return filterColList;
	}

	/**
	 * Unique constraint check for changed unique keys of tables that already exist: each key's
	 * columns are checked together for duplicated non-null value combinations. Config map shape is
	 * table name to a key-name-to-column-list map.
	 */
	private void doUKConsModColAnalysis(DBASubTask subTask) {
		
		// structure - <table_name, <Key_name, Col_list>>

		Map<String, Map<String, List<String>>> ukModifiedCol = (Map) dbaParams.analyzerConfig.getDDNewChangeProps().get("DDUKConsModifiedCol");
	
		logger.log(Level.INFO, "ukModifiedCol :: [ {0} ]", ukModifiedCol);
		
		if (ukModifiedCol == null || ukModifiedCol.isEmpty()) {
			logger.log(Level.INFO, "{0} is empty, hence returning without scanning", "DDUKConsModifiedCol");
			return;
		}

		for (Map.Entry<String, Map<String, List<String>>> entry : ukModifiedCol.entrySet()) {
			
			String tableName = entry.getKey();

			if (dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase())) {
				logger.log(Level.WARNING, "{0} is configured for global skip tables. Hence ignoring doUKConsModColAnalysis", tableName);		
				continue;
			}
			if (subTask.getSkipTables() != null && subTask.getSkipTables().contains(tableName.toLowerCase())) {
				logger.log(Level.WARNING, "{0} is configured for skip tables in [ {1} ] subtask. Hence ignoring doUKConsModColAnalysis", new Object[] { tableName, subTask.getSubTaskName() });		
				continue;
			}

			// if the table does not exist in base, ignoring it

			boolean isTableExistInBase = isTableExistInBase(tableName);
			// A table not found in the current or removed old definitions has no existing rows to
			// conflict with, so it is passed over without being recorded.
			if (isTableExistInBase == false) {
				logger.log(Level.WARNING, "{0} does not exist in base for [ {1} ] subtask. Hence ignoring doUKConsModColAnalysis", new Object[] { tableName, subTask.getSubTaskName() });		
				continue;
			}

			Map<String, List<String>> columnDetMap = entry.getValue();

			boolean isColHasDupValue = false;
			// Each key is judged on its own and one failing key fails the table; the key names
			// serve only as map keys here.
			for (Map.Entry<String, List<String>> colEntry : columnDetMap.entrySet()) {
				
				List<String> columnList = colEntry.getValue();

				List<String> filterColList = filterColListFromBase(tableName, columnList);

				// When all columns of a key already exist, the key is scanned with nulls skipped
				// for nullable columns; for example key [a, b] with base columns [a, b, c] is
				// scanned.
				if (filterColList.containsAll(columnList)) {
					if (doColHasDupValueScan(tableName, columnList, true)) {
						isColHasDupValue = true;
					}
				}
				else if (filterColList.isEmpty()) {
					// all the columns are new, so not marking as duplicate
					logger.log(Level.WARNING, "{0}ColHasDupValue is set as false by default as all the columns are new for the tableName :: {1}", new Object[] {" [DB_SCAN] ", tableName});
				}
				else {
					// A key that mixes existing and new columns, such as [a, z] with z new, fails
					// without a query, unlike a key made only of new columns, which passes.
					logger.log(Level.SEVERE, "{0}ColHasDupValue status is marked as true by default for tableName :: [ {1} ], column :: [ {2} ]", new Object[] {" [DB_ERROR] ", tableName, columnList});
					isColHasDupValue = true;
				}
			}

			logger.log(Level.INFO, "{0}tableName :: {1} - isColHasDupValue [ {2} ]", new Object[] { " [DB_SCAN] ", tableName, isColHasDupValue });

			// issue exists
			if (isColHasDupValue) {
				// adding fail issue to table Diff map 

				logger.log(Level.SEVERE, " [DB_ERROR]  doUKConsModColAnalysis :: [" + subTask.getSubTaskName() + "] tableName :: " + tableName );
				Map<SubTaskType, Object> diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());
				diffMap.put(subTask.getSubTaskType(), subTask.getSubTaskName());
				dbaParams.tableDiffMap.put(tableName,  diffMap);

				// triggering action for the issue in table
				boolean isAction = subTask.isAction();

				logger.log(Level.INFO, "{0} action status :: {1}", new Object[] { subTask.getSubTaskName(), isAction });
				boolean isResolved = false;

				if (isAction) {
					// The action receives all keys of the table, not only the ones that failed.
					isResolved = doUKConsModAction(tableName, columnDetMap);
					if (isResolved) {
						logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + subTask.getSubTaskName() + "]" );
						setIssueFixed(tableName, subTask.getSubTaskType());
					}
				}

				// either if the action failed or if the action was not triggered and the block flag set to true
				logger.log(Level.INFO, "{0}SubTaskType :: {1} - Issue resolved status [ {2} ] and block status for [ {3} ] for tableName :: {4}, columnDetMap :: {5}", new Object[] { " [DB_ACTION] ", subTask.getSubTaskName(), isResolved, subTask.isBlock(), tableName, columnDetMap});
				if (isResolved == false && subTask.isBlock()) {

					// giving abort message in case of db error
					logger.log(Level.SEVERE, "{0}DUPLICATE VALUES PRESENT FOR NEWLY UK CONSTRAINT COLUMN. TABLENAME :: {1}, COLUMNNAME :: {2}", new Object[] { " [DB_ERROR] ", tableName, columnDetMap });

					dbaParams.dbaAuditUtil.auditActionFailure(tableName, subTask.getSubTaskID(), 1);
					dbaParams.isExit = true;
				}
			}

		}

	}
	
	/**
	 * Logs the table and its key map and returns false, so the caller goes on to its block check.
	 */
	private boolean doUKConsModAction(String tableName, Map<String, List<String>> columnDetMap) {
	
		logger.log(Level.INFO, "{0}TableName :: [ {1} ], columnDetMap :: [ {2} ]", new Object[] {" [DB_ACTION] ", tableName, columnDetMap});

		boolean isResolved = false;

		return isResolved;
	}
	
	/**
	 * A table counts as existing when it has a definition in either the current or the removed old
	 * definition map.
	 */
	private boolean isTableExistInBase(String tableName) {
		return dbaParams.tableDefinitionFromDD.get(tableName) != null || dbaParams.removedTableDefinitionFromDD.get(tableName) != null;
	}

	/**
	 * Records that an action resolved a subtask's issue for a table; the map is created on first
	 * use, so callers never need to set it up.
	 */
	private void setIssueFixed(String tableName, SubTaskType subTaskType) {
		if (dbaParams.fixedIssuesMap == null)
			dbaParams.fixedIssuesMap = new HashMap<>();
		
		// getOrDefault with a put stores a new list for a first-time table; adding the same
		// subtask type twice leaves two entries in the list.
		List<SubTaskType> fixedIssues = dbaParams.fixedIssuesMap.getOrDefault(tableName, new ArrayList<>());
		fixedIssues.add(subTaskType);
		dbaParams.fixedIssuesMap.put(tableName, fixedIssues);
		logger.log(Level.INFO, "fixedIssuesMap :: " + dbaParams.fixedIssuesMap);
	}

	/**
	 * Newly added NOT NULL columns are reported without any scan: every table in the map that is
	 * not skipped is recorded as failing. Config map shape is table name to the list of added
	 * columns.
	 */
	private void doNotNullAddedColAnalysis(DBASubTask subTask) {
		
		// structure - <table_name, <not null col list>>

		Map<String, List<String>> notNullAddedCol = (Map) dbaParams.analyzerConfig.getDDNewChangeProps().get("DDNotNullAddedCol");
	
		logger.log(Level.INFO, "notNullAddedCol :: [ {0} ]", notNullAddedCol);
		
		if (notNullAddedCol == null || notNullAddedCol.isEmpty()) {
			logger.log(Level.INFO, "{0} is empty, hence returning without scanning", "DDNotNullAddedCol");
			return;
		}

		for (Map.Entry<String, List<String>> entry : notNullAddedCol.entrySet()) {
			
			String tableName = entry.getKey();

			if (dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase())) {
				logger.log(Level.WARNING, "{0} is configured for global skip tables. Hence ignoring doNotNullAddedColAnalysis", tableName);		
				continue;
			}
			if (subTask.getSkipTables() != null && subTask.getSkipTables().contains(tableName.toLowerCase())) {
				logger.log(Level.WARNING, "{0} is configured for skip tables in [ {1} ] subtask. Hence ignoring doNotNullAddedColAnalysis", new Object[] { tableName, subTask.getSubTaskName() });		
				continue;
			}
			
			// including the table as failure without scanning
			List<String> columnList = entry.getValue();

			// No query runs here, so an empty table is recorded as failing just like a populated
			// one.
			logger.log(Level.SEVERE, " [DB_ERROR]  doNotNullAddedColAnalysis :: [" + subTask.getSubTaskName() + "] tableName :: " + tableName );
			Map<SubTaskType, Object> diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());
			diffMap.put(subTask.getSubTaskType(), subTask.getSubTaskName());
			dbaParams.tableDiffMap.put(tableName,  diffMap);

			// triggering action for the issue in table
			boolean isAction = subTask.isAction();

			logger.log(Level.INFO, "{0} action status :: {1}", new Object[] { subTask.getSubTaskName(), isAction });
			boolean isResolved = false;

			if (isAction) {
				// Since no scan takes place, the action hook is the only path that can clear this
				// issue before the block check.
				isResolved = doNotNullAddedColAction(tableName, columnList);
				if (isResolved) {
					logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + subTask.getSubTaskName() + "]" );
					setIssueFixed(tableName, subTask.getSubTaskType());
				}
			}

			// either if the action failed or if the action was not triggered and the block flag set to true
			logger.log(Level.INFO, "{0}SubTaskType :: {1} - Issue resolved status [ {2} ] and block status for [ {3} ] for tableName :: {4}, columnList :: {5}", new Object[] { " [DB_ACTION] ", subTask.getSubTaskName(), isResolved, subTask.isBlock(), tableName, columnList});
			if (isResolved == false && subTask.isBlock()) {

				// giving abort message in case of db error
				logger.log(Level.SEVERE, "{0}ROWS PRESENT FOR NEWLY ADDED NOT NULL COLUMN WITHOUT DEFAULT VALUE. TABLENAME :: {1}, COLUMNNAME :: {2}", new Object[] { " [DB_ERROR] ", tableName, columnList });

				dbaParams.dbaAuditUtil.auditActionFailure(tableName, subTask.getSubTaskID(), 1);
				dbaParams.isExit = true;
			}

		}
	
	}

	/**
	 * Logs the table and its columns and returns false, so a blocking subtask here always ends in
	 * an audit and the exit flag.
	 */
	private boolean doNotNullAddedColAction(String tableName, List<String> columnList) {
	
		logger.log(Level.INFO, "{0}TableName :: [ {1} ], columnList :: [ {2} ]", new Object[] {" [DB_ACTION] ", tableName, columnList});

		boolean isResolved = false;

		return isResolved;
	}

}
