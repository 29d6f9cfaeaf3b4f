// Stand-in for the surrounding server's persistence framework: a sub-select used as the value of a criteria.
package com.adventnet.ds.query;

import java.util.List;

public class DerivedColumn {
    private final SelectQuery subQuery;

    /** The name is the sub-select's column; the query selects it. */
    public DerivedColumn(String columnName, SelectQuery subQuery) {
        this.subQuery = subQuery;
    }

    /** The sub-select of the query's named columns, values appended to params. */
    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ");
        List<Column> columns = subQuery.getSelectColumns();
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).toSQL());
        }
        return sql.append(subQuery.getFromSQL(params)).toString();
    }
}
