// Stand-in for the persistence framework's database adapter: the type the migration tool hands to its
// DBHandler plug-ins; its SQL generator, its custom-view reads of select queries and its data-type compatibility;
// the parts of a PostgreSQL url; the initializer of the database server it runs on.
package com.adventnet.db.adapter;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.ViewData;
import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.PersistenceImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface DBAdapter {

    default SQLGenerator getSQLGenerator() {
        return new SQLGenerator();
    }

    /** Reads a view's query into a table model of its select columns; the view params name no stored view here. */
    default CustomViewManager getCustomViewManager(String[] params) {
        return request -> {
            SelectQuery query = request.getSelectQuery();
            List<Column> columns = PersistenceImpl.getSelectColumns(query);
            List<Object> values = new ArrayList<>();
            String sql = PersistenceImpl.getSQLForSelect(query, columns, values);
            List<Object[]> rows = new ArrayList<>();
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement statement = PersistenceImpl.prepare(connection, sql, values);
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[columns.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            CVTableModel model = new CVTableModel(columns.toArray(new Column[0]), rows);
            return new ViewData(model);
        };
    }

    /** For each data type, the data types a column of it can be changed to in place; none known here. */
    default Map<String, HashSet<String>> getConvertibleDataTypes() {
        return new HashMap<>();
    }

    /** The adapter keeps no settings of its own: connections come from RelationalAPI. */
    default void initialize(Properties props) {
    }

    /** Server, Port (an Integer) and DBName of a url jdbc:postgresql://host:port/db; none when it has another form. */
    default Properties splitConnectionURL(String url) {
        Properties parts = new Properties();
        Matcher m = Pattern.compile("jdbc:postgresql://([^:/]+):(\\d+)/([^?]+).*").matcher(url);
        if (m.matches()) {
            parts.put("Server", m.group(1));
            parts.put("Port", Integer.valueOf(m.group(2)));
            parts.put("DBName", m.group(3));
        }
        return parts;
    }

    default DefaultPostgresDBInitializer getDBInitializer() {
        return new DefaultPostgresDBInitializer();
    }
}
