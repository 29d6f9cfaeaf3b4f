/*
 * Builds TableDefinitions for the base tables of the connection's current schema with three
 * catalog queries run in order: columns, which create the definitions, then primary, unique and
 * foreign key constraints, then the remaining indexes. The second and third queries only attach to
 * tables the first query created, so rows for any other relation are ignored. Besides
 * tableDefinitionFromDB it fills dbSchemaTableInDBvsColumnType with each column's raw
 * information_schema data_type and textDataTypeColumn with text and citext columns. Types are
 * mapped through DBSchemaReader.toDDType so they compare with those read from the schema file.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the live schema of the connection's current schema from PostgreSQL's catalog into
 * dbaParams.tableDefinitionFromDB. Names stay as the catalog holds them (lower-case), and data
 * types are given in the data-dictionary vocabulary.
 */
public class DatabaseReader {
    private static Logger logger = Logger.getLogger("dbanalyzer");

    /**
     * Shared state: the connection is read from it and the result maps are written into it.
     */
    private DBAParams dbaParams;

    protected DatabaseReader(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }

    protected void getTableDefinitionFromDB() throws Exception {
        // Definitions collect locally and reach tableDefinitionFromDB only at the end, so a
        // failing query leaves that map untouched, while the two column-type maps may already be
        // partly filled.
        Map<String, TableDefinition> tables = new HashMap<>();
        // The join keeps only BASE TABLE rows, and ordinal_position ordering adds columns in their
        // declared order.
        String columnQuery = "SELECT c.table_name, c.column_name, c.data_type, c.udt_name, c.character_maximum_length, c.is_nullable, c.column_default"
                + " FROM information_schema.columns c JOIN information_schema.tables t ON t.table_schema = c.table_schema AND t.table_name = c.table_name"
                + " WHERE c.table_schema = current_schema() AND t.table_type = 'BASE TABLE' ORDER BY c.table_name, c.ordinal_position";
        try (PreparedStatement ps = dbaParams.connection.prepareStatement(columnQuery); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String tableName = rs.getString(1);
                String columnName = rs.getString(2);
                String dataType = rs.getString(3);
                // Extension types such as citext report data_type "USER-DEFINED", so the udt_name
                // is used to find the real type.
                String sqlType = "USER-DEFINED".equals(dataType) ? rs.getString(4) : dataType;
                // Non-character columns have a null maximum length, which becomes -1 as in
                // DBSchemaReader.
                int maxLength = rs.getObject(5) == null ? -1 : rs.getInt(5);
                TableDefinition td = tables.computeIfAbsent(tableName, TableDefinition::new);
                // is_nullable is "YES" or "NO"; the default is kept as the catalog's expression
                // text, for example a nextval call for a serial column.
                td.addColumnDefinition(new ColumnDefinition(columnName, DBSchemaReader.toDDType(sqlType), maxLength, "YES".equals(rs.getString(6)), rs.getString(7)));
                // This map stores data_type rather than sqlType, so citext columns appear here as
                // "USER-DEFINED".
                dbaParams.dbSchemaTableInDBvsColumnType.computeIfAbsent(tableName, k -> new HashMap<>()).put(columnName, dataType);
                if ("text".equals(sqlType) || "citext".equals(sqlType)) {
                    dbaParams.textDataTypeColumn.computeIfAbsent(tableName, k -> new ArrayList<>()).add(columnName);
                }
            }
        }
        // conkey and confkey hold attribute numbers; unnesting WITH ORDINALITY turns them into
        // column names in key order, and the LEFT JOIN leaves ref.relname null for primary and
        // unique keys.
        String constraintQuery = "SELECT rel.relname, con.conname, con.contype, con.confdeltype, ref.relname,"
                + " ARRAY(SELECT a.attname FROM unnest(con.conkey) WITH ORDINALITY k(n, o) JOIN pg_attribute a ON a.attrelid = con.conrelid AND a.attnum = k.n ORDER BY k.o)::text[],"
                + " ARRAY(SELECT a.attname FROM unnest(con.confkey) WITH ORDINALITY k(n, o) JOIN pg_attribute a ON a.attrelid = con.confrelid AND a.attnum = k.n ORDER BY k.o)::text[]"
                + " FROM pg_constraint con JOIN pg_class rel ON rel.oid = con.conrelid LEFT JOIN pg_class ref ON ref.oid = con.confrelid"
                + " WHERE rel.relnamespace = current_schema()::regnamespace AND con.contype IN ('p', 'u', 'f') ORDER BY rel.relname, con.conname";
        try (PreparedStatement ps = dbaParams.connection.prepareStatement(constraintQuery); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                TableDefinition td = tables.get(rs.getString(1));
                // Constraints of relations the column query did not return are skipped.
                if (td == null) {
                    continue;
                }
                List<String> columns = Arrays.asList((String[]) rs.getArray(6).getArray());
                String type = rs.getString(3);
                if ("p".equals(type)) {
                    td.setPrimaryKey(new PrimaryKeyDefinition(rs.getString(2), td.getTableName(), columns));
                } else if ("u".equals(type)) {
                    UniqueKeyDefinition uk = new UniqueKeyDefinition();
                    uk.setName(rs.getString(2));
                    columns.forEach(uk::addColumn);
                    td.addUniqueKey(uk);
                } else {
                    // Only foreign keys have referenced columns; for other constraint kinds this
                    // array is empty and unused.
                    List<String> refColumns = Arrays.asList((String[]) rs.getArray(7).getArray());
                    td.addForeignKey(new ForeignKeyDefinition(rs.getString(2), td.getTableName(), rs.getString(5), columns, refColumns, getDeleteRule(rs.getString(4))));
                }
            }
        }
        // Indexes that back a primary or unique constraint are excluded because they are already
        // recorded as keys; expression entries of an index (attribute number 0) find no
        // pg_attribute row and so do not appear in its column list.
        String indexQuery = "SELECT t.relname, i.relname,"
                + " ARRAY(SELECT a.attname FROM unnest(x.indkey) WITH ORDINALITY k(n, o) JOIN pg_attribute a ON a.attrelid = x.indrelid AND a.attnum = k.n ORDER BY k.o)::text[]"
                + " FROM pg_index x JOIN pg_class t ON t.oid = x.indrelid JOIN pg_class i ON i.oid = x.indexrelid"
                + " WHERE t.relnamespace = current_schema()::regnamespace AND NOT EXISTS (SELECT 1 FROM pg_constraint c WHERE c.conindid = x.indexrelid AND c.contype IN ('p', 'u'))"
                + " ORDER BY t.relname, i.relname";
        try (PreparedStatement ps = dbaParams.connection.prepareStatement(indexQuery); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                TableDefinition td = tables.get(rs.getString(1));
                if (td != null) {
                    td.addIndex(new IndexDefinition(rs.getString(2), Arrays.asList((String[]) rs.getArray(3).getArray())));
                }
            }
        }
        // putAll replaces any existing entries of the same table name.
        dbaParams.tableDefinitionFromDB.putAll(tables);
        logger.log(Level.INFO, "DatabaseReader.getTableDefinitionFromDB() :: {0} tables read from the database", tables.size());
    }

    /**
     * The delete rule of a foreign key as the data dictionary states it; null for no action.
     */
    private static String getDeleteRule(String confDelType) {
        // confdeltype holds one-letter PostgreSQL codes; restrict ('r') and no action ('a') both
        // fall through to null.
        switch (confDelType) {
            case "c":
                return "ON DELETE CASCADE";
            case "n":
                return "ON DELETE SET NULL";
            case "d":
                return "ON DELETE SET DEFAULT";
            default:
                return null;
        }
    }
}
