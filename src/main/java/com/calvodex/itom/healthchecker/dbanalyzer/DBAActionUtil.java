/*
 * Each repair wraps its body in attempt, which turns an exception into a logged false plus a line
 * in DBAParams.actionFailureMessage. Target definitions come from ddTable, and current shapes come
 * from dbaParams.tableDefinitionFromDB or MetaDataUtil. Structure changes are collected in an
 * AlterTableQuery and passed to alter. alter either applies them to TD only or, unless
 * deferToRestart stores them, runs the generated SQL one statement at a time on
 * dbaParams.connection. canDoAction, setIssueFixed and isBlock let the caller decide whether to
 * act and record fixed or blocking issues.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The repairs of the analyzer: each method fixes one issue in the database (through the
 * analyzer's connection) or in the table definitions (TD, through DataAccess.alterTable with a
 * non-executable query) and returns whether it did. A structure change in the database is deferred
 * to the next start while the server is running: it is stored with DBAAuditUtil and the restart
 * properties are written after the actions.
 */
public class DBAActionUtil {
    /**
     * The static logger is shared by all instances. handleCorruptions takes its own logger
     * parameter, which shadows this one inside that method.
     */
    private static Logger logger = Logger.getLogger("dbanalyzer");

    /**
     * Shared run state, read and updated by every method: the connection, the definitions from
     * each source, the diffs, the flags and the fixed-issues map.
     */
    private DBAParams dbaParams;

    protected DBAActionUtil(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }

    /**
     * A PostgreSQL table whose files are missing ("No such file or directory") is recreated
     * empty with TRUNCATE when the broken relation is the table or its toast table, and rebuilt
     * with REINDEX when it is an index; at most MAX_CORRUPTION_HANDLE_COUNT tries.
     */
    protected static boolean handleCorruptions(Connection connection, String tableName, Map<String, Object> corruptionDetails, Logger logger) {
        // String.valueOf turns a missing ErrorMessage into "null", which then simply fails the
        // missing-file check.
        String message = String.valueOf(corruptionDetails.get("ErrorMessage"));
        if (!message.contains(DBAConstants.PgSQLCorruption.PGSQL_CORRUPTION_1.getType())) {
            logger.log(Level.INFO, "Corruption of {0} is not a missing-file corruption :: {1}", new Object[]{tableName, message});
            return false;
        }
        // Tries from 1 up to the maximum inclusive; a maximum below 1 means no attempt and a
        // result of false.
        for (int attempt = 1; attempt <= DBAConstants.MAX_CORRUPTION_HANDLE_COUNT; attempt++) {
            try (Statement stmt = connection.createStatement()) {
                String relKind = null;
                try (PreparedStatement ps = connection.prepareStatement("SELECT c.relkind FROM pg_class c WHERE ? LIKE '%' || pg_relation_filepath(c.oid) || '%'")) {
                    ps.setString(1, message);
                    try (ResultSet rs = ps.executeQuery()) {
                        relKind = rs.next() ? rs.getString(1) : DBAConstants.PgSQLCorruption.ORGINAL_TABLE.getType();
                    }
                }
                if (DBAConstants.PgSQLCorruption.getPgSQLCorruptionType(relKind) == DBAConstants.PgSQLCorruption.INDEX) {
                    // REINDEX rebuilds the index files from the table data and keeps every row.
                    // TRUNCATE ... CASCADE empties the table and also every table that references
                    // it by foreign key.
                    stmt.execute("REINDEX TABLE " + tableName);
                } else {
                    stmt.execute("TRUNCATE TABLE " + tableName + " CASCADE");
                }
                // Reading the table confirms it is usable again. If this still throws, the catch
                // logs it and the next attempt repeats the whole sequence.
                stmt.executeQuery("SELECT COUNT(*) FROM " + tableName).close();
                logger.log(Level.INFO, " [DB_ACTION] Corruption of {0} handled in attempt {1}", new Object[]{tableName, attempt});
                return true;
            } catch (Exception e) {
                logger.log(Level.SEVERE, " [DB_ACTION] Attempt " + attempt + " to handle the corruption of " + tableName + " failed", e);
            }
        }
        return false;
    }

    /**
     * Acts only when the configured sub task exists, is marked as an action, and the diff holds a
     * value for it.
     */
    protected boolean canDoAction(SubTaskType subTaskType, String tableName, Map.Entry<SubTaskType, Object> diffEntry) {
        DBATask task = dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType));
        DBASubTask subTask = task == null ? null : task.getSubTaskDetails(subTaskType);
        return subTask != null && subTask.isAction() && diffEntry.getValue() != null;
    }

    protected void setIssueFixed(String tableName, SubTaskType subTaskType) {
        if (dbaParams.fixedIssuesMap == null) {
            dbaParams.fixedIssuesMap = new HashMap<>();
        }
        // A table seen for the first time gets a new list, which the put then stores. A sub task
        // recorded twice appears twice.
        List<SubTaskType> fixedIssues = dbaParams.fixedIssuesMap.getOrDefault(tableName, new ArrayList<>());
        fixedIssues.add(subTaskType);
        dbaParams.fixedIssuesMap.put(tableName, fixedIssues);
    }

    /**
     * An unfixed issue whose sub task blocks ends the run with exit.
     */
    protected void isBlock(String tableName, SubTaskType subTaskType, String message) {
        DBATask task = dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType));
        DBASubTask subTask = task == null ? null : task.getSubTaskDetails(subTaskType);
        // A missing task or sub task configuration means the issue does not block.
        if (subTask != null && subTask.isBlock()) {
            logger.log(Level.SEVERE, " [DB_ACTION] [{0}] {1} is unfixed and blocks. Hence setting exit. {2} {3}", new Object[]{tableName, subTaskType, message, DBAParams.actionFailureMessage});
            dbaParams.isExit = true;
        }
    }

    // ---------------------------------------------------------------- tables

    protected boolean addMissingTableinTD(TableDefinition tableDefinition, String tableName, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            // Uses the definition passed in when there is one, otherwise ddTable.
            TableDefinition td = tableDefinition != null ? tableDefinition : ddTable(tableName);
            if (td == null) {
                return fail(tableName, "no data-dictionary definition");
            }
            // Registers the definition in the in-memory metadata only; no SQL runs.
            MetaDataUtil.setTableDefinition(td.getTableName(), td, null);
            return true;
        });
    }

    protected boolean addMissingTableinDB(String tableName, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            TableDefinition td = ddTable(tableName);
            if (td == null) {
                return fail(tableName, "no data-dictionary definition");
            }
            // Deferral is checked after the definition lookup, so a table with no definition fails
            // instead of being deferred.
            if (deferToRestart(tableName, subTaskType)) {
                return false;
            }
            List<String> columns = new ArrayList<>();
            SQLGenerator sqlGenerator = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
            for (String column : td.getColumnNames()) {
                ColumnDefinition cd = td.getColumnDefinitionByName(column);
                // Builds one clause per column. A non-nullable NAME with the default O'Neil gives
                // "NAME <type> DEFAULT 'O''Neil' NOT NULL": quotes are doubled and every default
                // is written as a quoted literal.
                columns.add(column + " " + sqlGenerator.getSQLType(cd) + (cd.getDefaultValue() != null ? " DEFAULT '" + cd.getDefaultValue().toString().replace("'", "''") + "'" : "") + (cd.isNullable() ? "" : " NOT NULL"));
            }
            if (td.getPrimaryKey() != null) {
                columns.add("CONSTRAINT " + td.getPrimaryKey().getName() + " PRIMARY KEY (" + String.join(", ", td.getPrimaryKey().getColumnList()) + ")");
            }
            // Unique keys, foreign keys and indexes follow in one alter through executeAlter,
            // which skips the deferral check because it already ran. With none of them, the result
            // is true.
            execute(tableName, "CREATE TABLE " + td.getTableName() + " (" + String.join(", ", columns) + ")");
            AlterTableQuery atq = new AlterTableQueryImpl(td.getTableName());
            td.getUniqueKeys().forEach(atq::addUniqueKey);
            td.getForeignKeyList().forEach(atq::addForeignKey);
            td.getIndexes().forEach(atq::addIndex);
            return atq.getOperations().isEmpty() || executeAlter(atq);
        });
    }

    protected boolean removeStaleTablesinTD(String tableName, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            // A null definition removes the table from the metadata.
            MetaDataUtil.setTableDefinition(tableName, null, null);
            return true;
        });
    }

    // ---------------------------------------------------------------- columns

    protected boolean addMissingColumn(String tableName, Set<String> columns, boolean inDB, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            TableDefinition td = ddTable(tableName);
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            for (String column : columns) {
                // Names are trimmed before lookup. If the table has no data-dictionary definition,
                // td is null, and the resulting exception makes attempt return false.
                atq.addColumn(td.getColumnDefinitionByName(column.trim()));
            }
            return alter(atq, inDB, subTaskType);
        });
    }

    /**
     * Sets type, size and nullability of each column to its data-dictionary definition.
     */
    protected boolean modifyColumnMisMatch(String tableName, Set<String> columns, boolean inDB, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            TableDefinition td = ddTable(tableName);
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            for (String column : columns) {
                atq.modifyColumn(td.getColumnDefinitionByName(column.trim()));
            }
            return alter(atq, inDB, subTaskType);
        });
    }

    protected boolean modifyColumnNotNullMisMatch(String tableName, Set<String> columns, boolean inDB, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            // Delegates to modifyColumnMisMatch, since applying the full column definition also
            // sets nullability.
            return modifyColumnMisMatch(tableName, columns, inDB, subTaskType);
        });
    }

    protected boolean deleteExcessColumns(String tableName, String[] columns, boolean inDB, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            for (String column : columns) {
                atq.removeColumn(column.trim());
            }
            return alter(atq, inDB, subTaskType);
        });
    }

    /**
     * Sets each column's null rows to the value of the scan's statement ("column = value").
     */
    protected boolean updateNullRows(String tableName, Map<String, String> columnVsUpdate, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            for (Map.Entry<String, String> entry : columnVsUpdate.entrySet()) {
                // Only the WHERE column is converted to the database's own naming; the SET text is
                // used exactly as the scan supplied it.
                String column = DBAUtil.getDBSpecificColumnName(entry.getKey().trim(), dbaParams.isPgSQLDB);
                execute(tableName, "UPDATE " + tableName + " SET " + entry.getValue() + " WHERE " + column + " IS NULL");
            }
            return true;
        });
    }

    // ---------------------------------------------------------------- primary keys

    protected boolean addMissingPKinDB(String tableName, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            // Takes the data-dictionary primary key and applies it to the database only.
            atq.addPrimaryKey(ddTable(tableName).getPrimaryKey());
            return alter(atq, true, subTaskType);
        });
    }

    protected boolean addMissingPKinTD(Map<String, TableDefinition> ddDefinitions, String tableName, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            // Uses the map passed in rather than ddTable, and changes TD only.
            atq.addPrimaryKey(ddDefinitions.get(tableName).getPrimaryKey());
            return alter(atq, false, subTaskType);
        });
    }

    protected boolean deleteExcessPK(String tableName, String[] pkNames, boolean inDB, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            for (String pkName : pkNames) {
                atq.removePrimaryKey(pkName.trim());
            }
            return alter(atq, inDB, subTaskType);
        });
    }

    protected boolean renamePKMisMatchinTD(Map<String, TableDefinition> ddDefinitions, String tableName, String newName, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            return replacePK(tableName, ddDefinitions.get(tableName).getPrimaryKey(), false, subTaskType);
        });
    }

    protected boolean renamePKMisMatchinDB(String tableName, String newName, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            // The current key is read before the deferral check, so a table missing from
            // tableDefinitionFromDB fails through attempt even when the change would have been
            // deferred.
            PrimaryKeyDefinition current = dbaParams.tableDefinitionFromDB.get(tableName).getPrimaryKey();
            if (deferToRestart(tableName, subTaskType)) {
                return false;
            }
            // RENAME CONSTRAINT keeps the key itself and changes only its name to the
            // data-dictionary one.
            execute(tableName, "ALTER TABLE " + tableName + " RENAME CONSTRAINT " + current.getName() + " TO " + ddTable(tableName).getPrimaryKey().getName());
            return true;
        });
    }

    protected boolean alterPKColumnMisMatchinDBTD(String tableName, String pkName, boolean inDB, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            return replacePK(tableName, ddTable(tableName).getPrimaryKey(), inDB, subTaskType);
        });
    }

    private boolean replacePK(String tableName, PrimaryKeyDefinition ddPK, boolean inDB, SubTaskType subTaskType) throws Exception {
        // The current key comes from the database snapshot when the target is the database, and
        // from the in-memory metadata otherwise.
        TableDefinition current = inDB ? dbaParams.tableDefinitionFromDB.get(tableName) : MetaDataUtil.getTableDefinitionByName(tableName);
        AlterTableQuery atq = new AlterTableQueryImpl(tableName);
        // The drop is queued before the add, so both run in one alter. When there is no current
        // key, only the add is queued.
        if (current != null && current.getPrimaryKey() != null) {
            atq.removePrimaryKey(current.getPrimaryKey().getName());
        }
        atq.addPrimaryKey(ddPK);
        return alter(atq, inDB, subTaskType);
    }

    // ---------------------------------------------------------------- foreign keys

    protected boolean addMissingFKinDBTD(String tableName, String[] fkNames, boolean inDB, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            for (String fkName : fkNames) {
                // Each name, once trimmed, is looked up in the data-dictionary definition of the
                // table.
                atq.addForeignKey(ddTable(tableName).getForeignKeyDefinitionByName(fkName.trim()));
            }
            return alter(atq, inDB, subTaskType);
        });
    }

    protected boolean removeExcessFKUKinTD(String tableName, String[] names, boolean isFK, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            return dropKeys(tableName, names, isFK, false, subTaskType);
        });
    }

    protected boolean removeExcessFKUKinDB(String tableName, String[] names, boolean isFK, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            return dropKeys(tableName, names, isFK, true, subTaskType);
        });
    }

    private boolean dropKeys(String tableName, String[] names, boolean isFK, boolean inDB, SubTaskType subTaskType) throws Exception {
        AlterTableQuery atq = new AlterTableQueryImpl(tableName);
        for (String name : names) {
            if (isFK) {
                atq.removeForeignKey(name.trim());
            } else {
                atq.removeUniqueKey(name.trim());
            }
        }
        return alter(atq, inDB, subTaskType);
    }

    /**
     * Drops and re-adds every data-dictionary foreign key of the table that differs.
     */
    protected boolean alterFKColumnMisMatchinDBTD(String tableName, boolean inDB, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            TableDefinition current = inDB ? dbaParams.tableDefinitionFromDB.get(tableName) : MetaDataUtil.getTableDefinitionByName(tableName);
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            for (ForeignKeyDefinition fk : ddTable(tableName).getForeignKeyList()) {
                // Every data-dictionary foreign key is re-added. It is dropped first only when the
                // current definition already has a key of that name; keys that exist only in the
                // current definition are left alone.
                if (current.getForeignKeyDefinitionByName(fk.getName()) != null) {
                    atq.removeForeignKey(fk.getName());
                }
                atq.addForeignKey(fk);
            }
            return alter(atq, inDB, subTaskType);
        });
    }

    // ---------------------------------------------------------------- unique keys

    protected boolean handleExcessNamedUKinTD(String tableName, List<String> ukNames, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            return dropKeys(tableName, ukNames.toArray(new String[0]), false, false, subTaskType);
        });
    }

    protected boolean handleExcessNamedUKinDB(String tableName, List<String> ukNames, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            return dropKeys(tableName, ukNames.toArray(new String[0]), false, true, subTaskType);
        });
    }

    /**
     * Drops the unique keys of the source whose column lists (given as "[A, B]") the data
     * dictionary does not define.
     */
    protected boolean handleExcessUK(Map<String, TableDefinition> srcDefinitions, Map<String, TableDefinition> ddDefinitions, String tableName, List<String> ukColumns, boolean isTD, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            List<String> names = new ArrayList<>();
            for (UniqueKeyDefinition uk : srcDefinitions.get(tableName).getUniqueKeys()) {
                for (String columns : ukColumns) {
                    // The key's columns are joined with commas and compared, ignoring case, with
                    // the given list after its spaces are removed.
                    if (String.join(",", uk.getColumns()).equalsIgnoreCase(columns.replace(" ", ""))) {
                        names.add(uk.getName());
                    }
                }
            }
            // No match leaves everything untouched and returns false. The drop goes to the
            // database only when the source is not TD.
            return !names.isEmpty() && dropKeys(tableName, names.toArray(new String[0]), false, !isTD, subTaskType);
        });
    }

    protected boolean alterDropAddUKConstraintInTD(UniqueKeyDefinition ukDefinition, String tableName, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            return dropAddUK(ukDefinition, tableName, false, subTaskType);
        });
    }

    protected boolean alterDropAddUKConstraintInDB(UniqueKeyDefinition ukDefinition, String tableName, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            return dropAddUK(ukDefinition, tableName, true, subTaskType);
        });
    }

    private boolean dropAddUK(UniqueKeyDefinition ukDefinition, String tableName, boolean inDB, SubTaskType subTaskType) throws Exception {
        if (ukDefinition == null) {
            return fail(tableName, "no unique key definition");
        }
        TableDefinition current = inDB ? dbaParams.tableDefinitionFromDB.get(tableName) : MetaDataUtil.getTableDefinitionByName(tableName);
        AlterTableQuery atq = new AlterTableQueryImpl(tableName);
        // Drops the key only when the current definition already has one of that name; otherwise
        // it is only added.
        if (current != null && current.getUniqueKeyDefinitionByName(ukDefinition.getName()) != null) {
            atq.removeUniqueKey(ukDefinition.getName());
        }
        atq.addUniqueKey(ukDefinition);
        boolean done = alter(atq, inDB, subTaskType);
        if (done) {
            // Records the changed constraint only after a successful alter; the flag is true for a
            // TD change.
            DBAUtil.setAlteredUkConstraint(ukDefinition.getName(), !inDB, dbaParams);
        }
        return done;
    }

    /**
     * Renames each database unique key ("uk-name-db") to its data-dictionary name ("uk-name").
     */
    protected boolean handleUKNameMismatch(List<Properties> mismatches, String tableName, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            if (deferToRestart(tableName, subTaskType)) {
                return false;
            }
            for (Properties mismatch : mismatches) {
                // uk-name-db gives the current database name and uk-name gives the target name.
                execute(tableName, "ALTER TABLE " + tableName + " RENAME CONSTRAINT " + mismatch.getProperty("uk-name-db") + " TO " + mismatch.getProperty("uk-name"));
            }
            return true;
        });
    }

    // ---------------------------------------------------------------- indexes

    protected boolean addMissingIndex(String tableName, List<String> indexNames, boolean inDB, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            for (String indexName : indexNames) {
                atq.addIndex(ddIndex(tableName, indexName.trim()));
            }
            return alter(atq, inDB, subTaskType);
        });
    }

    /**
     * Rebuilds each index of IndexColumnMisMatch with its data-dictionary columns, and gives each
     * index of IndexNameMisMatch ("data-dictionary name,current name") its data-dictionary name.
     */
    protected boolean alterIndexMisMatch(String tableName, Map<String, List<String>> indexMap, boolean inDB, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            for (String indexName : indexMap.getOrDefault("IndexColumnMisMatch", new ArrayList<>())) {
                // Removing and then adding the same name queues a rebuild of the index with its
                // data-dictionary columns.
                atq.removeIndex(indexName.trim());
                atq.addIndex(ddIndex(tableName, indexName.trim()));
            }
            for (String names : indexMap.getOrDefault("IndexNameMisMatch", new ArrayList<>())) {
                // An entry "DD_IDX,OLD_IDX" drops OLD_IDX and adds DD_IDX as the data dictionary
                // defines it.
                atq.removeIndex(names.split(",")[1].trim());
                atq.addIndex(ddIndex(tableName, names.split(",")[0].trim()));
            }
            // When both lists are empty, nothing is queued and the result is false, with neither
            // the database nor TD touched.
            return !atq.getOperations().isEmpty() && alter(atq, inDB, subTaskType);
        });
    }

    protected boolean deleteExcessIndex(String tableName, List<String> indexNames, boolean inDB, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            for (String indexName : indexNames) {
                atq.removeIndex(indexName.trim());
            }
            return alter(atq, inDB, subTaskType);
        });
    }

    private IndexDefinition ddIndex(String tableName, String indexName) {
        // Names match ignoring case. An unknown name throws, which makes attempt fail the whole
        // call.
        for (IndexDefinition index : ddTable(tableName).getIndexes()) {
            if (index.getName().equalsIgnoreCase(indexName)) {
                return index;
            }
        }
        throw new IllegalArgumentException("Index " + indexName + " is not in the data dictionary of " + tableName);
    }

    // ---------------------------------------------------------------- rows

    /**
     * Runs the scan's delete statement of each key with duplicate rows.
     */
    protected boolean deleteDuplicateRows(String tableName, Map<String, Map<String, String>> duplicateRowMap, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            boolean deleted = false;
            // Each inner map holds ready-made statements. The result is true once at least one has
            // run, so an empty map counts as nothing done.
            for (Map<String, String> columnVsQuery : duplicateRowMap.values()) {
                for (String query : columnVsQuery.values()) {
                    execute(tableName, query);
                    deleted = true;
                }
            }
            return deleted;
        });
    }

    /**
     * Runs the scan's delete statement ("deleteOrphanRow", per foreign key) of the orphaned rows.
     */
    protected boolean deleteOrphanedRows(String tableName, Map<String, Object> orphanRowMap, SubTaskType subTaskType) {
        return attempt(tableName, () -> {
            Object queries = orphanRowMap.get("deleteOrphanRow");
            // A missing, non-map or empty statement entry is reported as a failure.
            if (!(queries instanceof Map) || ((Map<?, ?>) queries).isEmpty()) {
                return fail(tableName, "no delete statement for the orphaned rows");
            }
            for (Object query : ((Map<?, ?>) queries).values()) {
                execute(tableName, query.toString());
            }
            return true;
        });
    }

    /**
     * Vacuums the table, which drops the dead row versions an index rebuild can trip over.
     * Returns whether a copy of the rows was kept (never: VACUUM FULL keeps every live row).
     */
    protected boolean takeBackupAndRemoveHiddenRows(TableDefinition tableDefinition, boolean isPgSQL) {
        if (isPgSQL) {
            try {
                // Only PostgreSQL is vacuumed. A failure is only logged, and the result is false
                // in every case.
                execute(tableDefinition.getTableName(), "VACUUM FULL " + tableDefinition.getTableName());
            } catch (Exception e) {
                logger.log(Level.SEVERE, " [DB_ACTION] VACUUM of " + tableDefinition.getTableName() + " failed", e);
            }
        }
        return false;
    }

    /**
     * Deletes the rows that repeat the index columns' values, keeping one row of each group.
     */
    protected boolean deleteDuplicatesForReindex(TableDefinition tableDefinition, List<String> columns, String tableName, String indexName, boolean isPgSQL, boolean backupTaken) {
        if (!isPgSQL) {
            return false;
        }
        // Columns are converted to the PostgreSQL form because this path runs only on PostgreSQL.
        String columnList = String.join(", ", DBAUtil.getDBSpecificColumnName(columns, true));
        try {
            // ROW_NUMBER counts within each group of equal index values, starting from the highest
            // ctid, so that row gets 1 and the rest are deleted. Three rows with the same key at
            // ctids (0,1), (0,2) and (0,5) keep (0,5).
            execute(tableName, "DELETE FROM " + tableName + " WHERE ctid IN ( SELECT ctid FROM ( SELECT ctid, ROW_NUMBER() OVER (PARTITION BY "
                    + columnList + " ORDER BY ctid DESC) AS ROWNUM FROM " + tableName + ") AS S1 WHERE ROWNUM > 1)");
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, " [DB_ACTION] Deleting the duplicates of " + indexName + " failed", e);
            return false;
        }
    }

    // ---------------------------------------------------------------- helpers

    private interface Action {
        /**
         * Lets each repair body throw checked exceptions, so attempt can handle them in one place.
         */
        boolean run() throws Exception;
    }

    /**
     * Runs one repair; a failure is logged, added to the failure message and returns false.
     */
    private boolean attempt(String tableName, Action action) {
        try {
            return action.run();
        } catch (Exception e) {
            logger.log(Level.SEVERE, " [DB_ACTION] Action failed for " + tableName, e);
            // actionFailureMessage is static, so failures collect across every instance; an
            // exception with no message appends "null".
            DBAParams.actionFailureMessage.append(tableName).append(" :: ").append(e.getMessage()).append('\n');
            return false;
        }
    }

    private TableDefinition ddTable(String tableName) {
        // Looks in the current data dictionary first, then in the definitions removed from it,
        // then in the schema configuration; returns null when none has the table.
        TableDefinition td = dbaParams.tableDefinitionFromDD.get(tableName);
        td = td != null ? td : dbaParams.removedTableDefinitionFromDD.get(tableName);
        return td != null ? td : dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
    }

    private boolean alter(AlterTableQuery atq, boolean inDB, SubTaskType subTaskType) throws Exception {
        if (!inDB) {
            // With a non-executable query, DataAccess.alterTable updates only the table
            // definitions and leaves the database unchanged.
            atq.setIsExecutable(false);
            DataAccess.alterTable(atq);
            return true;
        }
        // The deferral check uses the query's own table name.
        if (deferToRestart(atq.getTableName(), subTaskType)) {
            return false;
        }
        return executeAlter(atq);
    }

    private boolean executeAlter(AlterTableQuery atq) throws Exception {
        // The generator may return several statements separated by ";\n", and each runs on its
        // own. A failure partway leaves the earlier statements applied.
        for (String sql : RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq).split(";\n")) {
            execute(atq.getTableName(), sql);
        }
        return true;
    }

    /**
     * While the server runs, a structure change is stored as a restart action instead.
     */
    private boolean deferToRestart(String tableName, SubTaskType subTaskType) {
        // The change runs at once during a restart action or while the server is stopped; only a
        // running server defers it.
        if (dbaParams.isRestartAction || !dbaParams.isServerRunning) {
            return false;
        }
        Map<SubTaskType, Object> diff = dbaParams.tableDiffMap.get(tableName);
        // Stores this sub task's diff entry, or "" when the table has no diff.
        dbaParams.dbaAuditUtil.storeRestartAction(tableName, subTaskType, diff == null ? "" : diff.get(subTaskType));
        // These flags tell the caller to write the restart properties and that an action was
        // skipped. Returning true makes every caller return false.
        dbaParams.isCreateRestartProps = true;
        dbaParams.isActionSkipped = true;
        logger.log(Level.INFO, " [DB_ACTION] [{0}] {1} deferred to the next start as the server is running", new Object[]{tableName, subTaskType});
        return true;
    }

    private void execute(String tableName, String sql) throws Exception {
        logger.log(Level.INFO, " [DB_ACTION] [{0}] {1}", new Object[]{tableName, sql});
        // Each statement gets a new Statement on the shared connection, and the Statement is
        // closed afterwards.
        try (Statement stmt = dbaParams.connection.createStatement()) {
            stmt.execute(sql);
        }
    }

    /**
     * Records a failure that is not an exception, in the same format that attempt uses.
     */
    private boolean fail(String tableName, String reason) {
        DBAParams.actionFailureMessage.append(tableName).append(" :: ").append(reason).append('\n');
        logger.log(Level.SEVERE, " [DB_ACTION] [{0}] {1}", new Object[]{tableName, reason});
        return false;
    }
}
