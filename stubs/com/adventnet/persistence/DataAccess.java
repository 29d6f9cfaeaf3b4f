// Stand-in for the surrounding server's persistence framework: the static forms of Persistence.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public class DataAccess {
    private static final Persistence PERSISTENCE = new PersistenceImpl();

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** Gives each row of a table with a generated key that has none its key from the table's sequence. */
    public static void fillGeneratedValues(DataObject dataObject) {
        ((WritableDataObject) dataObject).rows.forEach(PersistenceImpl::fillGeneratedValue);
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return PERSISTENCE.get(tableName, criteria);
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return PERSISTENCE.get(query);
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return PERSISTENCE.add(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return PERSISTENCE.update(dataObject);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        return PERSISTENCE.update(query);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return PERSISTENCE.delete(query);
    }
}
