// Stand-in for the surrounding server's persistence framework: the data object, its rows kept in
// the order they were read or added (a parent row before its children).
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WritableDataObject implements DataObject {
    final List<Row> rows = new ArrayList<>();
    /** Rows removed from the data object; the next write deletes those that are stored. */
    final List<Row> deleted = new ArrayList<>();

    @Override
    public void addRow(Row row) {
        rows.add(row);
    }

    @Override
    public Iterator<Row> getRows(String tableName) {
        return rows.stream().filter(row -> row.getTableName().equalsIgnoreCase(tableName)).iterator();
    }

    @Override
    public Row getRow(String tableName) {
        Iterator<Row> tableRows = getRows(tableName);
        return tableRows.hasNext() ? tableRows.next() : null;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) {
        rows.removeIf(row -> {
            boolean match = row.getTableName().equalsIgnoreCase(tableName) && (criteria == null || criteria.matches(row::get));
            if (match) {
                deleted.add(row);
            }
            return match;
        });
    }

    @Override
    public void updateRow(Row row) {
        if (!rows.contains(row)) {
            rows.add(row);
        }
    }
}
