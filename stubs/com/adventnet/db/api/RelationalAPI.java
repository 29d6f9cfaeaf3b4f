// Stand-in for the surrounding server's relational API: JDBC connections to the server's PostgreSQL,
// as named in ${server.home}/conf/database_params.conf, and its (PostgreSQL) database adapter. The first use runs ${server.home}/conf/schema.sql.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.DataSet;
import com.adventnet.me.opmanager.dbmanager.ITOMPostgresDBAdapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.PersistenceImpl;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private final DBAdapter dbAdapter = new ITOMPostgresDBAdapter();
    private Properties params;
    private Connection shared;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException {
        return openConnection();
    }

    private Connection openConnection() throws SQLException {
        Properties p = getParams();
        return DriverManager.getConnection(p.getProperty("url"), p.getProperty("username"), p.getProperty("password"));
    }

    /** A statement on one connection that the API keeps open for such statements; the caller closes the statement. */
    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        return getSharedConnection().prepareStatement(sql);
    }

    /** The connection kept open for statements of callers that do not close their connection; opened again when closed. */
    protected synchronized Connection getSharedConnection() throws SQLException {
        if (shared == null || shared.isClosed()) {
            shared = openConnection();
        }
        return shared;
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    /** Runs SQL text on the connection; closing the data set closes its statement. */
    public DataSet executeQuery(String sql, Connection connection) throws SQLException {
        return new DataSet(connection.createStatement().executeQuery(sql));
    }

    /** Runs the select on the connection; closing the data set closes its statement. */
    public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = PersistenceImpl.getSQLForSelect(query, PersistenceImpl.getSelectColumns(query), params);
        return new DataSet(PersistenceImpl.prepare(connection, sql, params).executeQuery());
    }

    public ResultSet executeQuery(PreparedStatement statement) throws SQLException {
        return statement.executeQuery();
    }

    public int executeUpdate(PreparedStatement statement) throws SQLException {
        return statement.executeUpdate();
    }

    /** The select as SQL, "?" where its values go. */
    public String getSelectSQL(SelectQuery query) {
        StringBuilder sql = new StringBuilder("SELECT ");
        List<Column> columns = query.getSelectColumns();
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).toSQL());
        }
        return sql.append(query.getFromSQL(new ArrayList<>())).toString();
    }

    private synchronized Properties getParams() throws SQLException {
        if (params == null) {
            Path conf = Paths.get(System.getProperty("server.home"), "conf");
            Properties p = new Properties();
            try (Reader reader = Files.newBufferedReader(conf.resolve("database_params.conf"))) {
                p.load(reader);
                try (Connection connection = DriverManager.getConnection(p.getProperty("url"), p.getProperty("username"), p.getProperty("password"));
                     Statement statement = connection.createStatement()) {
                    statement.execute(Files.readString(conf.resolve("schema.sql")));
                }
            } catch (IOException e) {
                throw new SQLException("Cannot read the database settings in " + conf, e);
            }
            params = p;
        }
        return params;
    }
}
