package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.TableDefinition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Compares source and destination table definitions column by column and keeps the differences
 * found in diffMap.
 */
public class DBAScanUtil {

    private static Logger logger = Logger.getLogger("dbanalyzer");

    //stores the table/column level differences found during the scan
    private Map<DBASubTask.SubTaskType, Object> diffMap = new TreeMap<>();

    /**
     * Compares the column definitions of the source and destination table definitions. The column level differences are
     * stored in diffMap, keyed by the matching sub task type (missing, excess, not null mismatch, max size mismatch,
     * data type mismatch and null rows).
     */
    private void doColumnAnalysis(TableDefinition srcTableDefinition, TableDefinition destTableDefinition, boolean isTableDetails, String tdordb) {
        try {
            // Collects the destination names of matched columns for the excess check.
            List<String> tempList = new ArrayList<String>();
            // Analysis is skipped only when all three hold: the table is an OPM schema table, the
            // schema skip or scan list excludes it, and the DD skip list or ddCompleteTablesToScan
            // excludes it. A null list never excludes anything. List lookups use the lower-cased
            // table name.
            if (!(DBAUtil.isOpmDBSchemaTable(srcTableDefinition.getTableName(), dbaParams)
                    && ((dbaParams.analyzerConfig.getSchemaTablesToSkip() != null
                    && dbaParams.analyzerConfig.getSchemaTablesToSkip().contains(srcTableDefinition.getTableName().toLowerCase()))
                    || (dbaParams.analyzerConfig.getSchemaTablesToScan() != null
                    && !dbaParams.analyzerConfig.getSchemaTablesToScan().contains(srcTableDefinition.getTableName().toLowerCase()))) && ((dbaParams.analyzerConfig.getDDTablesToSkip() != null
                    && dbaParams.analyzerConfig.getDDTablesToSkip().contains(srcTableDefinition.getTableName().toLowerCase()))
                    || (dbaParams.ddCompleteTablesToScan != null && !dbaParams.ddCompleteTablesToScan.contains(srcTableDefinition.getTableName().toLowerCase()))))) {

                DBATask columnAnalyzeTask = dbaParams.analyzerConfig.getDBATaskDetails(DBATask.TaskType.COLUMN_ANALYSIS);
                if (columnAnalyzeTask != null && columnAnalyzeTask.isScan()) {
                    // Each sub task is chosen for the side being compared. A null task, or one
                    // with scan off, disables that check; for missing columns it leads to the skip
                    // log instead.
                    DBASubTask columnMissingTask = columnAnalyzeTask.getSubTaskDetails(isTableDetails ? DBASubTask.SubTaskType.COLUMN_MISSING_IN_TD : DBASubTask.SubTaskType.COLUMN_MISSING_IN_DB);
                    DBASubTask lengthMismatchTask = columnAnalyzeTask.getSubTaskDetails(isTableDetails ? DBASubTask.SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_TD : DBASubTask.SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_DB);
                    DBASubTask dataTypeMismatchTask = columnAnalyzeTask.getSubTaskDetails(isTableDetails ? DBASubTask.SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_TD : DBASubTask.SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB);
                    DBASubTask excessColumnTask = columnAnalyzeTask.getSubTaskDetails(isTableDetails ? DBASubTask.SubTaskType.COLUMN_EXCESS_IN_TD : DBASubTask.SubTaskType.COLUMN_EXCESS_IN_DB);
                    DBASubTask notNullMismatchTask = columnAnalyzeTask.getSubTaskDetails(isTableDetails ? DBASubTask.SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_TD : DBASubTask.SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_DB);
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
                        // On PgSQL the DB side column is looked up in lower case, so "UserName"
                        // becomes "username". Names containing a space and the words USER, ORDER,
                        // GROUP, CREATE, FROM and TO keep their source spelling. The TD side
                        // always uses the source name.
                        if (!isTableDetails && dbaParams.isPgSQLDB && !colNameDest.equalsIgnoreCase("USER") && !colNameDest.equalsIgnoreCase("ORDER") && !colNameDest.equalsIgnoreCase("GROUP")  && !colNameDest.equalsIgnoreCase("CREATE") && !colNameDest.equalsIgnoreCase("FROM") && !colNameDest.equalsIgnoreCase("TO") && !colNameDest.contains(" ")) {
                            colNameDest = colNameDest.toLowerCase();
                        }

                        if (destTableDefinition.getColumnDefinitionByName(colNameDest) != null) {
                            if (dataTypeMismatchTask != null && dataTypeMismatchTask.isScan() && !isTableDetails && DBAUtil.isOpmDBSchemaTable(srcTableDefinition.getTableName().toLowerCase(), dbaParams)) {

                                // Both maps must hold the table. A missing table throws, and the
                                // catch below then marks column analysis as failed. On PgSQL the
                                // DB map is keyed by lower-case table and column names.
                                String srcDBSchemaColDataType = dbaParams.dbSchemaTablevsColumnType.get(srcTableDefinition.getTableName()).get(colName);
                                String destDBSchemaColDataType = dbaParams.dbSchemaTableInDBvsColumnType.get(dbaParams.isPgSQLDB ? srcTableDefinition.getTableName().toLowerCase() : srcTableDefinition.getTableName()).get(dbaParams.isPgSQLDB ? colName.toLowerCase() : colName);

                                if (!srcDBSchemaColDataType.equalsIgnoreCase(destDBSchemaColDataType)) {
                                    // These pairs differ only in how DatabaseSchema.conf and the
                                    // database spell the type, for example INT in the conf against
                                    // integer in the DB. They are logged as expected and not
                                    // recorded.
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
                                        // The conf data type is stored here. The generic check
                                        // below may replace it for the same column with the
                                        // destination type.
                                        colDataTypeMismatch.put(colName, srcDBSchemaColDataType);
                                    }
                                }
                            }

                            // The type, length, nullability and null row checks run only when the
                            // two column definitions are not equal.
                            if (!srcTableDefinition.getColumnDefinitionByName(colName).equals(destTableDefinition.getColumnDefinitionByName(colNameDest))) {
                                String srcColDataType = srcTableDefinition.getColumnDefinitionByName(colName).getDataType();
                                String destColDataType = destTableDefinition.getColumnDefinitionByName(colNameDest).getDataType();
                                boolean isDataTypeMisMatch = false;
                                if (dataTypeMismatchTask != null && dataTypeMismatchTask.isScan()) {
                                    // The generic type comparison runs for TD comparisons, or for
                                    // DB tables that are neither OPM nor FWA schema tables. OPM
                                    // schema tables on the DB side are checked against
                                    // DatabaseSchema.conf above instead. FWA schema tables on the
                                    // DB side are never flagged here.
                                    if (isTableDetails || (!DBAUtil.isOpmDBSchemaTable(srcTableDefinition.getTableName().toLowerCase(), dbaParams) && !DBAUtil.isFWADBSchemaTable(srcTableDefinition.getTableName().toLowerCase(), dbaParams))) {
                                        // Off PgSQL the equivalent pairs below apply only to the
                                        // DB side. On the TD side any difference in type name is a
                                        // mismatch.
                                        if (dbaParams.isPgSQLDB) {
                                            // Each branch lists source types that PgSQL holds as
                                            // the destination type, for example NCHAR read back as
                                            // CHAR or BLOB as SCHAR. Any other pair is a mismatch
                                            // only if the names differ ignoring case.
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
                                                isDataTypeMisMatch = true;
                                            }
                                        }
                                    }
                                    // Only flagged columns are recorded, with the destination data
                                    // type as the value.
                                    if (isDataTypeMisMatch) {
                                        logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " ColumnAnalysis :: DATA TYPE MISMATCH found :: TableName : " + destTableDefinition.getTableName() + " :: isTableDetails :: " + isTableDetails + " :: colName  :: " + colName
                                                + " :: srcColDataType ::  " + srcColDataType + "  :: destColDataType :: " + destColDataType);
                                        colDataTypeMismatch.put(colName, destTableDefinition.getColumnDefinitionByName(colNameDest).getDataType());
                                    }
                                } else {
                                    logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table [" + destTableDefinition.getTableName() + "] Column [" + colName + "] :: DATA TYPE MISMATCH....." + tdordb);
                                }

                                if (lengthMismatchTask != null && lengthMismatchTask.isScan()) {
                                    // Length is compared only for CHAR and NCHAR source columns
                                    // with a bounded length (not -1). It is also compared only
                                    // when no type mismatch was flagged for the column. With the
                                    // type task off, isDataTypeMisMatch stays false, so the length
                                    // check still runs.
                                    if (!isDataTypeMisMatch && (srcColDataType.equalsIgnoreCase("CHAR") || srcColDataType.equalsIgnoreCase("NCHAR")) && srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() != -1 && (srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() != destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength())) {
                                        // This applies only off PgSQL on the DB side. A source
                                        // length above 4000 against an unbounded destination (-1)
                                        // is taken as a text column and not reported. Looking up
                                        // the destination by colName is equivalent here, since
                                        // colNameDest differs from colName only on PgSQL.
                                        if ((!dbaParams.isPgSQLDB && !isTableDetails) && (srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() > 4000 && destTableDefinition.getColumnDefinitionByName(colName).getMaxLength() == -1)) {
                                            logger.log(Level.INFO, tdordb + " ColumnAnalysis :: LENGTH MISMATCH [IGNORING TEXT DataType] For TableName : " + destTableDefinition.getTableName() + " :: isTableDetails :: "
                                                    + isTableDetails + " :: colName  :: " + colName + " :: srcColLength ::  " + srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength()
                                                    + "  :: destColLength :: " + destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength());
                                            logger.log(Level.INFO, "MSSQL Database skipping for table " + srcTableDefinition.getTableName() + " column " + colName);
                                        } else {
                                            List<String> textColumns = dbaParams.dbSchemaReader.getTextColumns(srcTableDefinition.getTableName());
                                            logger.log(Level.FINER, "TableName :: " + srcTableDefinition.getTableName() + " textColumns :: " + textColumns);
                                            List<String> textMaxLenColumns = dbaParams.textDataTypeColumn.get(srcTableDefinition.getTableName().toLowerCase());
                                            // Columns listed as text with a maximum length are
                                            // logged but not recorded. That map is keyed by the
                                            // lower-cased table name and holds lower-cased column
                                            // names. Columns found in textColumns, matched with
                                            // the source spelling, are neither logged nor
                                            // recorded.
                                            if (textMaxLenColumns != null && textMaxLenColumns.contains(colName.toLowerCase())) {
                                                logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " ColumnAnalysis :: LENGTH MISMATCH found :: TableName : " + destTableDefinition.getTableName() + " :: isTableDetails :: "
                                                        + isTableDetails + " :: colName  :: " + colName + " :: srcColLength ::  " + srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength()
                                                        + "  :: destColLength :: " + destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength() + " Entry is found in Columns with type as text and Maximum Length defined. Hence skipping...");
                                            } else if (textColumns == null || !textColumns.contains(colName)) {
                                                logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " ColumnAnalysis :: LENGTH MISMATCH found :: TableName : " + destTableDefinition.getTableName() + " :: isTableDetails :: "
                                                        + isTableDetails + " :: colName  :: " + colName + " :: srcColLength ::  " + srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength()
                                                        + "  :: destColLength :: " + destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength());
                                                // The value recorded is the destination maximum
                                                // length.
                                                colSizeMismatch.put(colName, destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength());
                                            }
                                        }
                                    }
                                } else {
                                    logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table [" + srcTableDefinition.getTableName() + "] Column [" + colName + "] :: LENGTH MISMATCH....." + tdordb);
                                }

                                if (notNullMismatchTask != null && notNullMismatchTask.isScan()) {
                                    if (srcTableDefinition.getColumnDefinitionByName(colName).isNullable() != destTableDefinition.getColumnDefinitionByName(colNameDest).isNullable()) {
                                        // On the DB side a nullability difference on a primary key
                                        // column is ignored. With no primary key, or on the TD
                                        // side, every difference is recorded.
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

                                // Null rows are checked only on the DB side, and only for columns
                                // the source declares NOT NULL. The skip message is logged only
                                // when the task exists with scan turned off.
                                if (!isTableDetails && (columnNullRowsTask != null && columnNullRowsTask.isScan()) && !srcTableDefinition.getColumnDefinitionByName(colName).isNullable()) {
                                    checkForNullRows(srcTableDefinition, colName, columnNullRowsMap);
                                } else if (columnNullRowsTask != null && !columnNullRowsTask.isScan()) {
                                    logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table [" + srcTableDefinition.getTableName() + "] Column [" + colName + "] :: COLUMN NULL ROWS....." + tdordb);
                                }
                            }
                            // The destination spelling is stored, including the lower-cased PgSQL
                            // form, so the excess check below compares like with like. Every
                            // matched column is added, whether or not its definition differs.
                            tempList.add(colNameDest);
                        } else if (columnMissingTask != null && columnMissingTask.isScan()) {
                            colMissing.add(colName);
                        } else {
                            logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table [" + srcTableDefinition.getTableName() + "] Column [" + colName + " :: COLUMN MISSING....." + tdordb);
                        }
                    }

                    if (excessColumnTask != null && excessColumnTask.isScan()) {
                        // Excess columns are destination columns that no source column matched.
                        for (Iterator columnName1 = destTableDefinition.getColumnNames().iterator(); columnName1.hasNext(); ) {
                            String colName = (String) columnName1.next();
                            if (!tempList.contains(colName)) {
                                colInExcess.add(colName);
                            }
                        }
                    } else {
                        logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table [" + srcTableDefinition.getTableName() + "] :: EXCESS COLUMN....." + tdordb);
                    }

                    // Each key is written only when something was found. Otherwise any value left
                    // under that key by an earlier call stays in place.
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
            scanFailedMap.put(DBATask.TaskType.COLUMN_ANALYSIS, "");
        }
    }
    private DBAParams dbaParams;
    /**
     * Starts null and must be assigned before a failing column scan reaches the catch in
     * doColumnAnalysis.
     */
    private Map<DBATask.TaskType, String> scanFailedMap = null;
}
