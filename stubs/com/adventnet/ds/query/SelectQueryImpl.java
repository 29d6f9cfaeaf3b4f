// Stand-in for the surrounding server's persistence framework: the select query model.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table table;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public List<Column> getSelectColumns() {
        return new ArrayList<>(selectColumns);
    }

    @Override
    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public List<Join> getJoins() {
        return new ArrayList<>(joins);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return new ArrayList<>(sortColumns);
    }

    @Override
    public Object clone() {
        SelectQueryImpl copy = new SelectQueryImpl(table);
        copy.selectColumns.addAll(selectColumns);
        copy.joins.addAll(joins);
        copy.sortColumns.addAll(sortColumns);
        copy.criteria = criteria;
        copy.range = range;
        return copy;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        names.add(table.getTableName());
        for (Join join : joins) {
            names.add(join.getReferencedTableName());
        }
        return names;
    }

    @Override
    public String getFromSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder(" FROM ").append(Table.quote(table.getTableName()));
        for (Join join : joins) {
            sql.append(join.toSQL());
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append(sortColumns.get(i).toSQL());
        }
        if (range != null) {
            sql.append(range.toSQL(params));
        }
        return sql.toString();
    }
}
