// Stand-in for the surrounding server's persistence framework: rows of one or more tables, read
// together or to be written together.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public interface DataObject {
    void addRow(Row row);

    Iterator<Row> getRows(String tableName);

    /** The first row of the table, or null. */
    Row getRow(String tableName);

    boolean isEmpty();

    /** A copy holding the same rows. */
    Object clone();

    /** The rows of the table that match the criteria. */
    Iterator<Row> getRows(String tableName, Criteria criteria);

    /** The first row of the table that matches the criteria, or null. */
    Row getRow(String tableName, Criteria criteria);

    /** The first row of the table that holds every value set in the condition row, or, for a row of another table, that the query's join relates to it; or null. */
    Row getRow(String tableName, Row condition);

    /** The value of the column in the first row of the table that matches the criteria, or null. */
    Object getValue(String tableName, String columnName, Criteria criteria);

    /** Removes the row, and the rows of other tables that hold its primary key values (its children). */
    void deleteRow(Row row);

    /** Removes the rows of the table that match the criteria, with their children; the next write deletes them. */
    void deleteRows(String tableName, Criteria criteria);

    /** Keeps the changed row in the data object, so that the next write updates it. */
    void updateRow(Row row);

    default Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    default Row getFirstRow(String tableName, Row condition) {
        return getRow(tableName, condition);
    }

    default Object getFirstValue(String tableName, String columnName) {
        return getValue(tableName, columnName, null);
    }

    /** The column's values, one a row of the table. */
    default Iterator<Object> get(String tableName, String columnName) {
        List<Object> values = new ArrayList<>();
        getRows(tableName).forEachRemaining(row -> values.add(row.get(columnName)));
        return values.iterator();
    }

    default int size(String tableName) {
        int count = 0;
        for (Iterator<Row> rows = getRows(tableName); rows.hasNext(); rows.next()) {
            count++;
        }
        return count;
    }
}
