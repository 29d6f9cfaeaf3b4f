package com.calvodex.itom.healthchecker.dbanalyzer;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class DBAScanUtil {

    private static Logger logger = Logger.getLogger("dbanalyzer");
    private DBAParams dbaParams = null;
            
    /**
     * Rebuilds the primary-key index and then each unique-key index one by one, so a failure on
     * one index does not stop the rest. Returns "pk" with the one failing index name and "uk" with
     * every failing unique index; a key is absent when nothing under it failed.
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
        // A null unique-key list is skipped, so only the primary key is checked.
        List<UniqueKeyDefinition> uniqueKeyDefinitions = tableDef.getUniqueKeys();
        if (uniqueKeyDefinitions != null) {
            for (UniqueKeyDefinition ukDef : uniqueKeyDefinitions) {
                constraintName = ukDef.getName();
                try {
                    query = "REINDEX INDEX " + constraintName;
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
     * Returns true only if the whole table reindexes without an exception. Any failure, including
     * a prepare failure, gives false.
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
     * True when no duplicate group of the index columns differs in any other column. This includes
     * the case where there are no duplicates at all. Any exception gives false.
     */
    private boolean isAllOtherColumnsHaveSameValue(TableDefinition tableDef, String tableName, List<String> indexColumnsList, boolean isPostgresDB) {
        boolean toRet = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String columns = StringUtils.join(DBAUtil.getDBSpecificColumnName(indexColumnsList, isPostgresDB).toArray(new String[indexColumnsList.size()]), ",");
            List<String> allOtherColumns = tableDef.getColumnNames();
            // The column names that remain are the ones compared within each duplicate group.
            allOtherColumns.removeAll(indexColumnsList);
            // If there are no other columns, no criteria are added, so any duplicate group makes
            // the method return false.
            String query = "SELECT 1 AS DIFF_DUPS FROM "+tableName+" GROUP BY "+columns+" HAVING COUNT(*)>1";
            StringBuilder criteria = new StringBuilder();
            int count = 0;
            for (String col : allOtherColumns) {
                if( count == 0) {
                    // A group differs when MIN and MAX of a column, cast to text, are unequal. For
                    // example, values 'x','x' pass and 'x','y' fail. COALESCE maps NULL to '', so
                    // NULL and '' count as equal. The ::text cast is PostgreSQL syntax.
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
            // One row is enough to decide, so the scan stops at the first differing group.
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

    private boolean hasChildTable(String tableName) {
        // Starts as true, so a lookup exception reports the table as having children.
        boolean hasChild = true;
        try {
            // No referring foreign keys at all means no child tables.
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
}
