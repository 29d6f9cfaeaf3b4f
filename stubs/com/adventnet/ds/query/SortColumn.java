// Stand-in for the surrounding server's persistence framework: an ORDER BY column of a select query.
package com.adventnet.ds.query;

public class SortColumn {
    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(String tableName, String columnName, boolean ascending) {
        this(new Column(tableName, columnName), ascending);
    }

    public String toSQL() {
        return column.toSQL() + (ascending ? " ASC" : " DESC");
    }
}
