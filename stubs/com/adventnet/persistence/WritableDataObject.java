// Stand-in for the surrounding server's persistence framework: the data object, its rows kept in
// the order they were read or added (a parent row before its children).
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WritableDataObject implements DataObject {
    final List<Row> rows = new ArrayList<>();
    /** Rows removed from the data object; the next write deletes those that are stored. */
    final List<Row> deleted = new ArrayList<>();
    /** The joins of the query that read the rows, which relate a row to the rows of another table. */
    final List<Join> joins = new ArrayList<>();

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
    public Object clone() {
        WritableDataObject copy = new WritableDataObject();
        copy.rows.addAll(rows);
        copy.deleted.addAll(deleted);
        copy.joins.addAll(joins);
        return copy;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        List<Row> found = new ArrayList<>();
        getRows(tableName).forEachRemaining(row -> {
            if (criteria == null || criteria.matches(row::get)) {
                found.add(row);
            }
        });
        return found.iterator();
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) {
        Iterator<Row> tableRows = getRows(tableName, criteria);
        return tableRows.hasNext() ? tableRows.next() : null;
    }

    @Override
    public Row getRow(String tableName, Row condition) {
        if (!condition.getTableName().equalsIgnoreCase(tableName)) {
            return getRelatedRow(tableName, condition);
        }
        Iterator<Row> tableRows = getRows(tableName);
        while (tableRows.hasNext()) {
            Row row = tableRows.next();
            if (condition.values.entrySet().stream().allMatch(e -> e.getValue() == null
                    || Criteria.sameValue(e.getValue(), row.get(e.getKey())))) {
                return row;
            }
        }
        return null;
    }

    /** The first row of the table that a join of the query relates to the row of another table (equal join columns), or null. */
    private Row getRelatedRow(String tableName, Row related) {
        for (Join join : joins) {
            boolean forward = join.getBaseTableName().equalsIgnoreCase(related.getTableName()) && join.getReferencedTableName().equalsIgnoreCase(tableName);
            if (!forward && !(join.getBaseTableName().equalsIgnoreCase(tableName) && join.getReferencedTableName().equalsIgnoreCase(related.getTableName()))) {
                continue;
            }
            String[] relatedColumns = forward ? join.getBaseColumns() : join.getReferencedColumns();
            String[] columns = forward ? join.getReferencedColumns() : join.getBaseColumns();
            Iterator<Row> tableRows = getRows(tableName);
            while (tableRows.hasNext()) {
                Row row = tableRows.next();
                if (java.util.stream.IntStream.range(0, columns.length).allMatch(c -> related.get(relatedColumns[c]) != null
                        && Criteria.sameValue(related.get(relatedColumns[c]), row.get(columns[c])))) {
                    return row;
                }
            }
        }
        return null;
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public void deleteRow(Row condition) {
        // a row built with only its key values stands for the stored row that holds them
        Row row = rows.contains(condition) ? condition : getRow(condition.getTableName(), condition);
        if (row == null || !rows.remove(row)) {
            return;
        }
        deleted.add(row);
        for (String key : PersistenceImpl.keyColumns(row.getTableName())) {
            Object value = row.get(key);
            rows.removeIf(child -> {
                boolean isChild = !child.getTableName().equalsIgnoreCase(row.getTableName())
                        && child.values.containsKey(key) && Criteria.sameValue(value, child.get(key));
                if (isChild) {
                    deleted.add(child);
                }
                return isChild;
            });
        }
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) {
        getRows(tableName, criteria).forEachRemaining(this::deleteRow);
    }

    @Override
    public void updateRow(Row row) {
        if (!rows.contains(row)) {
            rows.add(row);
        }
    }
}
