package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.util.PSQLException;

public class DBAScanUtil {

    private static Logger logger = Logger.getLogger("dbanalyzer");
    private DBAParams dbaParams;
    /**
     * The TreeMap orders entries by the enum's declaration order.
     */
    private Map<DBASubTask.SubTaskType, Object> diffMap = new TreeMap<>();
    private Map<DBATask.TaskType, String> scanFailedMap = null;


    /**
     * Finds value groups that occur more than once in columnList and records them in diffMap under
     * objName. On PostgreSQL it also stores a delete query and updates duplicateCountMap.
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
            // An empty column list gives an empty string, and then no query is run.
            if (columns.length() != 0) {
                String query = "SELECT " + columns + " FROM " + tableName;
                String criteria = "";
                // GROUP BY puts NULLs together while a unique key accepts repeated NULLs, so rows
                // with NULL in a nullable key column are filtered out. The filter only applies
                // when the table has a primary key and objName is not that key.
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
                // Each result row is one group of equal values, so duplicateRowCount counts
                // groups, not surplus rows. For example, value A on 3 rows and value B on 2 rows
                // gives 2.
                query += criteria + " GROUP BY " + columns + " HAVING COUNT(*) > 1";
                stmt = dbaParams.connection.prepareStatement(query);
                long timeTaken = System.currentTimeMillis();
                rs = stmt.executeQuery();
                timeTaken = System.currentTimeMillis() - timeTaken;
                logger.log(Level.INFO, "[{0}] Duplicate rows scan query :: {1} :: column name"
                        + " :: time taken for query execution :: {2} milliseconds", new Object[]{tableName, query, timeTaken});

                int duplicateRowCount = 0;
                while (rs.next()) {
                    duplicateRowCount++;
                }
                if (duplicateRowCount > 0) {
                    Map<String, String> duplicateColumnVsQuery = new HashMap<>();
                    if (dbaParams.isPgSQLDB) {
                        logger.log(Level.SEVERE, "[{0}] Duplicate rows found for columns :: {1} ::"
                                + " Duplicate rows count :: {2} :: Constraint name :: {3}",
                                new Object[]{tableName, columns, duplicateRowCount, objName});
                        // Each duplicate group is numbered by ctid, newest first, and every row
                        // after the first is deleted, so one row per group survives: the one with
                        // the highest ctid. Appending the same criteria keeps rows with NULL key
                        // columns out of the delete, as they were kept out of the scan.
                        String delQuery = "DELETE FROM " + tableName + " WHERE ctid IN ( SELECT ctid FROM ( SELECT ctid, ROW_NUMBER() OVER (PARTITION BY "
                                + columns + " ORDER BY ctid DESC) AS ROWNUM FROM " + tableName + criteria + ") AS S1 WHERE ROWNUM > 1);";
                        duplicateColumnVsQuery.put(columns, delQuery);
                        diffMap.put(objName, duplicateColumnVsQuery);

                        // The per-table map is created on first use and stored back. Every column
                        // of the key gets the same group count, replacing any count an earlier key
                        // stored for a shared column.
                        Map<String, Integer> duplicateRowMap = dbaParams.duplicateCountMap.getOrDefault(tableName, new HashMap<>());
                        for (String col : columnList) {
                            duplicateRowMap.put(col, duplicateRowCount);
                        }
                        dbaParams.duplicateCountMap.put(tableName, duplicateRowMap);

                    } else { // list is of columns
                        // Non-PostgreSQL databases get no delete query, only the constraint name
                        // and its columns. Each call replaces whatever was stored under "false".
                        duplicateColumnVsQuery.put(objName, columns); // containing child ukName and cols(c1,c2,c3..)
                        diffMap.put("false", duplicateColumnVsQuery); // false represents null value and tablename is not stored as key.
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "[" + tableName + "] Exception in duplicate analysis ", e);
            // The exception is not rethrown, so the failure is visible only through scanFailedMap.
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
                    // For a key (a, b) referencing (x, y), this builds ON t1.a = t2.x AND t1.b =
                    // t2.y WHERE t1.a IS NOT NULL AND t2.x IS NULL AND t1.b IS NOT NULL AND t2.y
                    // IS NULL. Slave rows with a NULL key column are never reported.
                    for (int i = 0; i < fkColumns.size(); i++) {
                        String slaveColumn = "t1." + DBAUtil.getDBSpecificColumnName(fkColumns.get(i), dbaParams.isPgSQLDB);
                        String masterColumn = "t2." + DBAUtil.getDBSpecificColumnName(fkRefColumns.get(i), dbaParams.isPgSQLDB);
                        if(!dbaParams.isPgSQLDB){
                            sqlSlaveColumn = (DBAUtil.getDBSpecificColumnName(fkColumns.get(i), false));
                        }
                        selectColumns += (i == 0) ? "" : ", ";
                        selectColumns += slaveColumn;
                        joinQuery += (i == 0) ? " ON " : " AND ";
                        joinQuery += slaveColumn + " = " + masterColumn;
                        criteria += (i == 0) ? " WHERE " : " AND ";
                        criteria += slaveColumn + " IS NOT NULL AND " + masterColumn + " IS NULL";
                    }
                    String query = "SELECT DISTINCT " + selectColumns + " FROM " + slaveTable + " AS t1 LEFT JOIN " + masterTable + " AS t2" + joinQuery + criteria;
                    stmt = dbaParams.connection.prepareStatement(query);
                    long timeTaken = System.currentTimeMillis();
                    rs = stmt.executeQuery();
                    timeTaken = System.currentTimeMillis()-timeTaken;
                    logger.log(Level.INFO, "[{0}] Orphaned rows scan query :: {1} :: Time taken for query execution {2} milliseconds", new Object[]{tableName, query, timeTaken});

                    int orphanCount = 0;
                    while (rs.next()) {
                        orphanCount++;
                    }
                    if (orphanCount > 0) {
                        boolean isBackupNotRequired = false, canDeleteOrphanRows = true;
                        // Whitelisted tables are matched by lower-cased name. They skip the
                        // row-count guard and are never added to orphanCountMap.
                        if (orphanedRowSubTask != null && orphanedRowSubTask.getActionWhiteListTables().contains(slaveTable.toLowerCase()))  {
                            orphanedRowMap.put("isBackupNotRequired", "true");
                            isBackupNotRequired = true;
                        } else {
                            orphanedRowMap.put("isBackupNotRequired", "false");
                            String countQuery = "select count(*) from "+tableName;
                            long tableRowCount = 0;
                            stmt = dbaParams.connection.prepareStatement(countQuery);
                            rs = stmt.executeQuery();
                            while(rs.next()) {
                                tableRowCount = rs.getLong(1);
                            }
                            logger.log(Level.INFO, "Table Name :: {0} :: No. of rows in table :: {1} :: No. of orphaned rows :: {2}", new Object[]{tableName, tableRowCount, orphanCount});

                            // If every row is orphaned and there are more than 5, no delete query
                            // is built, but the counts below are still recorded. For example, 10
                            // of 10 rows orphaned is skipped, while 5 of 5 are still deleted.
                            // orphanCount counts distinct key values and tableRowCount counts
                            // rows.
                            if(tableRowCount == orphanCount && orphanCount > 5){
                                logger.log(Level.SEVERE, "Table Name :: {0} :: No. of rows in table is equal to No. of orphaned rows and greater than 5, hence skipping deletion of orphaned rows", new Object[]{tableName});
                                canDeleteOrphanRows = false;
                            }
                        }

                        for (String col : fkColumns) {
                            orphanedRowMap.put(col, orphanCount);
                        }
                        if(canDeleteOrphanRows){
                            String delSlaveQuery = "";
                            if(dbaParams.isPgSQLDB){
                                delSlaveQuery = "delete from " + slaveTable + " AS t1 where (" + selectColumns + ") in (" + query + ")";
                            }else{
                                delSlaveQuery = "delete from " + slaveTable + " where (" + sqlSlaveColumn + ") in (" + query + ")";
                            }
                            Map<String, String> delQueries = null;

                            // Delete queries from all foreign keys of the table build up in one
                            // map keyed by foreign key name.
                            if (orphanedRowMap.containsKey("deleteOrphanRow")) {
                                delQueries = (Map<String, String>) orphanedRowMap.get("deleteOrphanRow");
                            } else {
                                delQueries = new HashMap<>();
                            }
                            delQueries.put(srcFKDef.getName(), delSlaveQuery);

                            if (!delQueries.isEmpty()) {
                                orphanedRowMap.put("deleteOrphanRow", delQueries);
                            }
                            // Counts are kept only for tables that are not whitelisted and only
                            // when deletion is allowed.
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
                // Once any foreign key has orphans, the isBackupNotRequired flag makes this map
                // non-empty. A table with no orphans leaves diffMap untouched.
                if (!orphanedRowMap.isEmpty()) {
                    logger.log(Level.SEVERE, "{0} OrphanedRowsAnalysis :: Orphaned rows found"
                            + " for the table : [{1}] :: orphanedRowMap :: {2}", new Object[]{" [DB_ERROR] ", tableName, orphanedRowMap});
                    diffMap.put(DBASubTask.SubTaskType.FIND_ORPHANED_ROWS, orphanedRowMap);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "[" + tableName + "] Exception occurred while checking"
                    + " for orphaned rows in DB ", e);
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
            // The count result is never read. A table counts as corrupted only when this full scan
            // throws an SQL error, and any other exception marks the scan as failed instead.
            String query = "SELECT COUNT(*) FROM " + tablename;
            stmt = dbaParams.connection.prepareStatement(query);
            long timeTaken = System.currentTimeMillis();
            rs = stmt.executeQuery();
            timeTaken = System.currentTimeMillis() - timeTaken;
            logger.log(Level.INFO, "Scanning for table corruption in table :: {0}"
                    + " :: Query :: {1} :: Time taken for query execution is {2} milliseconds",
                    new Object[]{tablename, query, timeTaken});
        } catch (PSQLException e) {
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
        // An empty map means no named unique key exists, so the answer is false.
        if (namedUniqueKeysVsCols.isEmpty()) {
            return false;
        }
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
        // A null unique key list adds nothing. Single-column keys are logged but not collected,
        // and a key with several qualifying columns is logged once per column.
        List<UniqueKeyDefinition> destUniqueKeys = destTableDefinition.getUniqueKeys();
        if (destUniqueKeys != null) {
            for (UniqueKeyDefinition uniqueKeyDefinition : destUniqueKeys) {
                List<String> columns = uniqueKeyDefinition.getColumns();
                for (String column : columns) {
                    if (!DBAUtil.existsInList(pkNonUniqueCols, column)) {
                        logger.log(Level.INFO, "getAllNamedUKDetails() UK Analysis :: table : ["
                                + srcTableDefinition.getTableName() + "] UK Name :: " + uniqueKeyDefinition.getName() + " :: UK columns :: " + columns);
                        if (columns.size() > 1) {
                            allUniqueKeysVsCols.put(uniqueKeyDefinition.getName(), columns);
                        }
                    }
                }
            }
        }
    }
}
