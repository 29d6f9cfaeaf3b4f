// Stand-in for the surrounding server's persistence framework: a select over a table and its joins.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    /** A copy: changing it leaves the query as it is. */
    List<Column> getSelectColumns();

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);

    /** The base table first, then each joined table. */
    List<String> getTableNames();

    /** The query from its FROM clause on (FROM, joins, WHERE, ORDER BY, LIMIT), values appended to params. */
    String getFromSQL(List<Object> params);
}
