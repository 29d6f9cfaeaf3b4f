// Stand-in for the surrounding server's persistence framework: rows of one or more tables, read
// together or to be written together.
package com.adventnet.persistence;

import java.util.Iterator;

public interface DataObject {
    void addRow(Row row);

    Iterator<Row> getRows(String tableName);

    /** The first row of the table, or null. */
    Row getRow(String tableName);

    boolean isEmpty();
}
