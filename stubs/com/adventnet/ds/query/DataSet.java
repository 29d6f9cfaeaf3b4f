// Stand-in for the surrounding server's persistence framework: the rows of a query run as SQL, read
// one at a time.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class DataSet implements AutoCloseable {
    private final ResultSet resultSet;

    public DataSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    /** The value of a column by its position, 1 for the first. */
    public Object getValue(int index) throws SQLException {
        return resultSet.getObject(index);
    }

    public Object getValue(String columnAlias) throws SQLException {
        return resultSet.getObject(columnAlias);
    }

    public boolean isBoolean(int index) throws SQLException {
        int type = resultSet.getMetaData().getColumnType(index);
        return type == Types.BOOLEAN || type == Types.BIT;
    }

    /** Closes the rows and their statement. */
    public void close() throws SQLException {
        resultSet.getStatement().close();
    }
}
