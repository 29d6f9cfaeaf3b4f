// Stand-in for the surrounding server's persistence framework: a delete of the rows of one table,
// chosen through a criteria that may name joined tables.
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {
    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    /** The DELETE statement, values appended to params. */
    String toSQL(List<Object> params);
}
