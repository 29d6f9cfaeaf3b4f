// Stand-in for the surrounding server's persistence framework: one row of one table. A new row of a
// table whose key the database generates (BIGSERIAL) takes its key, in a UniqueValueHolder, when it is
// made, so that the key can be copied into a child row before the write; it takes the boolean defaults of its columns too.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Row {
    private final String tableName;
    /** Column values; column names match in any case, as PostgreSQL folds them. */
    final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** The values as last read or written; null while the row is not in the database. */
    Map<String, Object> stored;

    public Row(String tableName) {
        this.tableName = tableName;
        PersistenceImpl.fillGeneratedValue(this, true);
    }

    Row(String tableName, Map<String, Object> readValues) {
        this.tableName = tableName;
        values.putAll(readValues);
        stored = new TreeMap<>(values);
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    /** The value of the index-th column (from 1) of getColumns(). */
    public Object get(int index) {
        return get(getColumns().get(index - 1));
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    public int getInt(String columnName) {
        return ((Number) get(columnName)).intValue();
    }

    public boolean getBoolean(String columnName) {
        Object value = get(columnName);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    /** The names of the columns that hold a value. */
    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
