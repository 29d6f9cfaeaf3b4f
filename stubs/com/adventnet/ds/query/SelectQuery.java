// Stand-in for the surrounding server's persistence framework: a select over a table and its joins.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Cloneable {
    void addSelectColumn(Column column);

    /** A copy: changing it leaves the query as it is. */
    List<Column> getSelectColumns();

    void removeSelectColumn(Column column);

    void addJoin(Join join);

    /** A copy: changing it leaves the query as it is. */
    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    /** A copy with its own columns, joins and sort columns. */
    Object clone();

    void setRange(Range range);

    /** The base table first, then each joined table. */
    List<String> getTableNames();

    default List<Table> getTableList() {
        return getTableNames().stream().map(Table::new).collect(java.util.stream.Collectors.toList());
    }

    /** The query from its FROM clause on (FROM, joins, WHERE, ORDER BY, LIMIT), values appended to params. */
    String getFromSQL(List<Object> params);
}
