// Stand-in for the surrounding server's persistence framework: the update query model.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(Table.quote(tableName)).append(" SET ");
        String separator = "";
        for (Map.Entry<String, Object> entry : updateColumns.entrySet()) {
            sql.append(separator).append(Table.quote(entry.getKey())).append(" = ?");
            params.add(entry.getValue());
            separator = ", ";
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        return sql.toString();
    }
}
