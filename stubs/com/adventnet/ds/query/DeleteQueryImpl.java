// Stand-in for the surrounding server's persistence framework: the delete query model.
package com.adventnet.ds.query;

import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private final SelectQuery rowsToDelete;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
        this.rowsToDelete = new SelectQueryImpl(Table.getTable(tableName));
    }

    @Override
    public void addJoin(Join join) {
        rowsToDelete.addJoin(join);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        rowsToDelete.setCriteria(criteria);
    }

    /** Deletes the base table's rows that the joined select finds, by their PostgreSQL row address. */
    @Override
    public String toSQL(List<Object> params) {
        String table = Table.quote(tableName);
        return "DELETE FROM " + table + " WHERE ctid IN (SELECT " + table + ".ctid" + rowsToDelete.getFromSQL(params) + ")";
    }
}
