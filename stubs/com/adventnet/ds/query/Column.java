// Stand-in for the surrounding server's persistence framework: a column of a table in a query.
package com.adventnet.ds.query;

import java.util.Objects;

public class Column {
    private final String tableAlias;
    private final String columnName;
    private final String columnAlias;

    private Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    /** A column name "*" stands for every column of the table, or of every table when the table is null. */
    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    /** The column as SQL; names are folded to lower case and quoted, as server/conf/schema.sql creates them. */
    public String toSQL() {
        return (tableAlias == null ? "" : Table.quote(tableAlias) + ".") + Table.quote(columnName);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return Objects.equals(tableAlias, c.tableAlias) && Objects.equals(columnName, c.columnName)
                && Objects.equals(columnAlias, c.columnAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableAlias, columnName, columnAlias);
    }
}
