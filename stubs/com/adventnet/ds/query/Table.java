// Stand-in for the surrounding server's persistence framework: a table named in a query.
package com.adventnet.ds.query;

public class Table {
    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    /** Tables here carry no alias of their own: the alias is the name. */
    public String getTableAlias() {
        return tableName;
    }

    /** A table or column name as SQL: lower case and quoted, so that names such as ORDER are allowed. */
    public static String quote(String name) {
        return "\"" + name.toLowerCase().replace("\"", "\"\"") + "\"";
    }
}
