// Stand-in for the surrounding server's persistence framework: reads and writes of rows and queries.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public interface Persistence {
    /** All columns of the table's rows that match the criteria (all rows when it is null). */
    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    /** Each result row is split into one row per table, each table's row kept once. */
    DataObject get(SelectQuery query) throws DataAccessException;

    DataObject constructDataObject();

    DataObject add(DataObject dataObject) throws DataAccessException;

    /** Deletes the rows removed from it, inserts the rows that are new and updates the rows that changed, in one transaction. */
    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    int delete(DeleteQuery query) throws DataAccessException;
}
