// Stand-in for the surrounding server's persistence service: Persistence over JDBC on the server's
// PostgreSQL, queries turned into SQL with their values as parameters. Table and column names are
// folded to lower case in SQL, as server/conf/schema.sql creates them; rows read back name their columns in upper case.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class PersistenceImpl implements Persistence {

    /** A table's columns in order, its primary key columns, its generated key column (or null) and its boolean defaults. */
    private record TableInfo(List<String> columns, List<String> keys, String generated, Map<String, Boolean> defaults) {
    }

    private static final Map<String, TableInfo> TABLES = new ConcurrentHashMap<>();

    private static TableInfo tableInfo(String tableName) throws SQLException {
        TableInfo info = TABLES.get(tableName.toLowerCase());
        if (info != null) {
            return info;
        }
        List<String> columns = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        String generated = null;
        Map<String, Boolean> defaults = new HashMap<>();
        String sql = "SELECT c.column_name, c.column_default LIKE 'nextval(%', c.column_default, EXISTS (SELECT 1 FROM information_schema.key_column_usage k"
                + " JOIN information_schema.table_constraints t ON t.constraint_name = k.constraint_name AND t.table_schema = k.table_schema"
                + " WHERE t.constraint_type = 'PRIMARY KEY' AND k.table_schema = c.table_schema AND k.table_name = c.table_name"
                + " AND k.column_name = c.column_name) FROM information_schema.columns c"
                + " WHERE c.table_schema = current_schema() AND c.table_name = ? ORDER BY c.ordinal_position";
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = prepare(connection, sql, List.of(tableName.toLowerCase()));
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                // Named in upper case, as the code spells the columns of the rows it reads back.
                String column = rs.getString(1).toUpperCase();
                columns.add(column);
                generated = rs.getBoolean(2) ? column : generated;
                if ("true".equals(rs.getString(3)) || "false".equals(rs.getString(3))) {
                    defaults.put(column, Boolean.valueOf(rs.getString(3)));
                }
                if (rs.getBoolean(4)) {
                    keys.add(column);
                }
            }
        }
        info = new TableInfo(columns, keys, generated, defaults);
        TABLES.put(tableName.toLowerCase(), info);
        return info;
    }

    /** The table's primary key columns; none when the table is unknown. */
    static List<String> keyColumns(String tableName) {
        try {
            return tableInfo(tableName).keys();
        } catch (SQLException e) {
            return List.of();
        }
    }

    static void fillGeneratedValue(Row row) {
        fillGeneratedValue(row, false);
    }

    /** A held key stays in a UniqueValueHolder (as a new row's does) until the values are generated or the row is written. */
    static void fillGeneratedValue(Row row, boolean held) {
        try {
            TableInfo info = tableInfo(row.getTableName());
            info.defaults().forEach(row::set);
            String generated = info.generated();
            if (generated != null && row.get(generated) instanceof UniqueValueHolder holder) {
                row.set(generated, holder.getValue());
            }
            if (generated == null || row.get(generated) != null) {
                return;
            }
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement statement = prepare(connection, "SELECT nextval(pg_get_serial_sequence(?, ?))",
                         List.of(Table.quote(row.getTableName()), generated.toLowerCase()));
                 ResultSet rs = statement.executeQuery()) {
                rs.next();
                row.set(generated, held ? new UniqueValueHolder(rs.getLong(1)) : rs.getLong(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot generate the key of a " + row.getTableName() + " row", e);
        }
    }

    public static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object param = params.get(i) instanceof UniqueValueHolder holder ? holder.getValue() : params.get(i);
            // Text is sent untyped, so that the database reads it as the column's type (an agent key held as text against a BIGINT).
            if (param instanceof String) {
                statement.setObject(i + 1, param, java.sql.Types.OTHER);
            } else {
                statement.setObject(i + 1, param);
            }
        }
        return statement;
    }

    @Override
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** The query's select columns, each "*" given as the columns of its table (of every table when it names none). */
    public static List<Column> getSelectColumns(SelectQuery query) throws SQLException {
        List<Column> columns = new ArrayList<>();
        for (Column column : query.getSelectColumns()) {
            if (!"*".equals(column.getColumnName())) {
                columns.add(column);
                continue;
            }
            for (String table : query.getTableNames()) {
                if (column.getTableAlias() == null || column.getTableAlias().equalsIgnoreCase(table)) {
                    tableInfo(table).columns().forEach(name -> columns.add(Column.getColumn(table, name)));
                }
            }
        }
        return columns;
    }

    /** The SELECT of the columns, each under its alias, and the query's FROM on; values appended to params. */
    public static String getSQLForSelect(SelectQuery query, List<Column> columns, List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).toSQL()).append(" AS ").append(Table.quote(columns.get(i).getColumnAlias()));
        }
        return sql.append(query.getFromSQL(params)).toString();
    }

    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        WritableDataObject dataObject = new WritableDataObject();
        dataObject.joins.addAll(query.getJoins());
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            List<String> tables = query.getTableNames();
            List<Column> columns = getSelectColumns(query);
            List<Object> params = new ArrayList<>();
            String sql = getSQLForSelect(query, columns, params);
            Set<List<Object>> seen = new HashSet<>();
            try (PreparedStatement statement = prepare(connection, sql, params);
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    for (String table : tables) {
                        Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        for (int i = 0; i < columns.size(); i++) {
                            if (table.equalsIgnoreCase(columns.get(i).getTableAlias())) {
                                values.put(columns.get(i).getColumnName(), rs.getObject(i + 1));
                            }
                        }
                        // A table with no value in this result row is a left join that found nothing.
                        if (values.values().stream().allMatch(Objects::isNull)) {
                            continue;
                        }
                        List<String> keys = tableInfo(table).keys();
                        List<Object> identity = new ArrayList<>(List.of(table.toLowerCase()));
                        if (!keys.isEmpty() && values.keySet().containsAll(keys)) {
                            keys.forEach(key -> identity.add(values.get(key)));
                        } else {
                            identity.addAll(values.values());
                        }
                        if (seen.add(identity)) {
                            dataObject.addRow(new Row(table, values));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot read " + query.getTableNames(), e);
        }
        return dataObject;
    }

    @Override
    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** Inserts every row of the data object, also rows that were read (written back after a delete). */
    @Override
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return write(dataObject, true);
    }

    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return write(dataObject, false);
    }

    private DataObject write(DataObject dataObject, boolean insertAll) throws DataAccessException {
        List<Row> rows = ((WritableDataObject) dataObject).rows;
        List<Row> deleted = ((WritableDataObject) dataObject).deleted;
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            connection.setAutoCommit(false);
            try {
                for (Row row : deleted) {
                    if (row.stored != null) {
                        delete(connection, row);
                    }
                }
                for (Row row : rows) {
                    if (row.stored == null || insertAll) {
                        insert(connection, row);
                    } else if (!row.stored.equals(row.values)) {
                        update(connection, row);
                    }
                }
                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot write " + rows, e);
        }
        rows.forEach(row -> row.stored = new TreeMap<>(row.values));
        deleted.clear();
        return dataObject;
    }

    private static void insert(Connection connection, Row row) throws SQLException {
        row.values.replaceAll((column, value) -> value instanceof UniqueValueHolder holder ? holder.getValue() : value);
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String column : row.values.keySet()) {
            names.append(names.length() == 0 ? "" : ", ").append(Table.quote(column));
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        String sql = "INSERT INTO " + Table.quote(row.getTableName()) + " (" + names + ") VALUES (" + marks + ")";
        try (PreparedStatement statement = prepare(connection, sql, new ArrayList<>(row.values.values()))) {
            statement.executeUpdate();
        }
    }

    /** Updates the row that holds the stored key values (all stored values when the table has no key). */
    private static void update(Connection connection, Row row) throws SQLException {
        List<Object> params = new ArrayList<>(row.values.values());
        StringBuilder sql = new StringBuilder("UPDATE ").append(Table.quote(row.getTableName())).append(" SET ");
        String separator = "";
        for (String column : row.values.keySet()) {
            sql.append(separator).append(Table.quote(column)).append(" = ?");
            separator = ", ";
        }
        try (PreparedStatement statement = prepare(connection, sql + whereStored(row, params), params)) {
            statement.executeUpdate();
        }
    }

    /** Deletes the row that holds the stored key values; rows of tables that depend on it go by their foreign keys. */
    private static void delete(Connection connection, Row row) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + Table.quote(row.getTableName()) + whereStored(row, params);
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            statement.executeUpdate();
        }
    }

    private static String whereStored(Row row, List<Object> params) throws SQLException {
        List<String> keys = tableInfo(row.getTableName()).keys();
        StringBuilder sql = new StringBuilder();
        String separator = " WHERE ";
        for (String key : keys.isEmpty() ? row.stored.keySet() : keys) {
            sql.append(separator).append(Table.quote(key)).append(" IS NOT DISTINCT FROM ?");
            params.add(row.stored.get(key));
            separator = " AND ";
        }
        return sql.toString();
    }

    @Override
    public int update(UpdateQuery query) throws DataAccessException {
        return execute(query::toSQL);
    }

    @Override
    public int delete(DeleteQuery query) throws DataAccessException {
        return execute(query::toSQL);
    }

    private interface Statement {
        String toSQL(List<Object> params);
    }

    private static int execute(Statement query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params);
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException("Cannot run " + sql, e);
        }
    }
}
