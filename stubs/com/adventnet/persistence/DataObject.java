// Stand-in for the surrounding server's persistence framework: rows of one or more tables, read
// together or to be written together.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

public interface DataObject {
    void addRow(Row row);

    Iterator<Row> getRows(String tableName);

    /** The first row of the table, or null. */
    Row getRow(String tableName);

    boolean isEmpty();

    /** Marks the table's rows that match the criteria for deletion by the next write. */
    void deleteRows(String tableName, Criteria criteria);

    /** Keeps the changed row in the data object, so that the next write updates it. */
    void updateRow(Row row);
}
