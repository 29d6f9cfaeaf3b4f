// Stand-in for the surrounding server's persistence framework: the static forms of Persistence.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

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

    /** The rows of each table that match the criteria, in one data object. */
    public static DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        DataObject dataObject = constructDataObject();
        for (String tableName : tableNames) {
            get(tableName, criteria).getRows(tableName).forEachRemaining(dataObject::addRow);
        }
        return dataObject;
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

    /** Deletes the rows of the table that the criteria's first column names. */
    public static int delete(Criteria criteria) throws DataAccessException {
        DeleteQuery query = new DeleteQueryImpl(criteria.getTableName());
        query.setCriteria(criteria);
        return delete(query);
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        DeleteQuery query = new DeleteQueryImpl(tableName);
        query.setCriteria(criteria);
        return delete(query);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return PERSISTENCE.delete(query);
    }

    /** Gives the row its generated key when its table has one and the row none. */
    public static void generateValues(Row row) {
        PersistenceImpl.fillGeneratedValue(row);
    }

    /** Applies the change to the table definitions and, when the query is executable, to the database. */
    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        try {
            if (query.isExecutable()) {
                try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
                    statement.execute(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(query));
                }
            }
            MetaDataUtil.alterTableDefinition(query);
        } catch (Exception e) {
            throw new DataAccessException("Cannot alter table " + query.getTableName(), e);
        }
    }
}
