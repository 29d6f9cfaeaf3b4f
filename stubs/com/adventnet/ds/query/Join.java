// Stand-in for the surrounding server's persistence framework: a join between two tables of a query.
package com.adventnet.ds.query;

public class Join {
    private static final int LEFT_JOIN = 1;

    private final String baseTableName;
    private final String referencedTableName;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final int joinType;

    /** joinType 1 left, 2 inner; the columns are matched pairwise. */
    public Join(String baseTableName, String referencedTableName, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTableName = baseTableName;
        this.referencedTableName = referencedTableName;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable.getTableName(), referencedTable.getTableName(), baseColumns, referencedColumns, joinType);
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String[] getBaseColumns() {
        return baseColumns.clone();
    }

    public String[] getReferencedColumns() {
        return referencedColumns.clone();
    }

    public String toSQL() {
        StringBuilder sql = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ")
                .append(Table.quote(referencedTableName)).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            sql.append(i == 0 ? "" : " AND ")
                    .append(Column.getColumn(baseTableName, baseColumns[i]).toSQL()).append(" = ")
                    .append(Column.getColumn(referencedTableName, referencedColumns[i]).toSQL());
        }
        return sql.toString();
    }
}
