// Stand-in for the surrounding server's persistence framework: an update of the rows of one table that match a criteria.
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery {
    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    String getTableName();

    Map<String, Object> getUpdateColumns();

    Criteria getCriteria();

    /** The UPDATE statement, values appended to params. */
    String toSQL(List<Object> params);
}
