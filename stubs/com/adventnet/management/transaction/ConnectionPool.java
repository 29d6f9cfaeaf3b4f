// Stand-in for the surrounding server's JDBC connection pool (ConnectionPool, also the type of NmsUtil.relapi):
// the persistence layer's RelationalAPI on the same database, with statements registered by number.
package com.adventnet.management.transaction;

import com.adventnet.db.api.RelationalAPI;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionPool extends RelationalAPI {

    private static final ConnectionPool INSTANCE = new ConnectionPool();
    /** The statements registered by getPreparedStatementID, by their index. */
    private final List<String> registeredSql = new CopyOnWriteArrayList<>();

    public static ConnectionPool getInstance() {
        return INSTANCE;
    }

    /** The pool's shared connection, as callers that never close it assume; its close() leaves it open. */
    @Override
    public Connection getConnection() throws SQLException {
        Connection connection = getSharedConnection();
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    if ("close".equals(method.getName())) {
                        return null;
                    }
                    try {
                        return method.invoke(connection, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    public ConnectionPool getConnectionPool() {
        return this;
    }

    public int getPreparedStatementID(String query) {
        registeredSql.add(query);
        return registeredSql.size() - 1;
    }

    /** The registered statement, prepared on the shared connection; a database failure is thrown unchecked. */
    public PreparedStatementWrapper fetchPreparedStatement(int id) {
        try {
            return new PreparedStatementWrapper(getPreparedStatement(registeredSql.get(id)));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the statement; one that cannot be closed is left. */
    public void returnPreparedStatement(PreparedStatementWrapper wrapper) {
        try {
            wrapper.getPreparedStatement().close();
        } catch (SQLException e) {
            // already closed with its connection
        }
    }

    public void executeBatch(PreparedStatement preparedStmt) throws SQLException {
        preparedStmt.executeBatch();
    }

    public ResultSet executeQuery(PreparedStatement preparedStmt) throws SQLException {
        return preparedStmt.executeQuery();
    }

    /** Given SQL, run as it is. */
    public boolean execute(String sql) throws SQLException {
        try (PreparedStatement statement = getPreparedStatement(sql)) {
            return statement.execute();
        }
    }

    /** Given SQL, run as it is. */
    public ResultSet query(String sql) throws SQLException {
        return getPreparedStatement(sql).executeQuery();
    }
}
