package com.calvodex.ads.fw.common.db.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.PersistenceImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain reads of select queries on a connection of the server's database.
 */
public class DBUtilHandler {

    public static RelationalAPI getRelationalAPI() {
        return RelationalAPI.getInstance();
    }

    /**
     * Runs the query with its values as parameters; closing the data set closes its statement,
     * the connection stays open.
     */
    public static DataSet executeQuery(SelectQuery query, Connection connection) throws Exception {
        List<Object> params = new ArrayList<>();
        String sql = PersistenceImpl.getSQLForSelect(query, PersistenceImpl.getSelectColumns(query), params);
        PreparedStatement statement = PersistenceImpl.prepare(connection, sql, params);
        try {
            return new DataSet(statement.executeQuery());
        } catch (Exception e) {
            try {
                statement.close();
            } catch (Exception closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
    }
}
