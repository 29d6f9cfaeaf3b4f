// Stand-in for the surrounding server's database adapter: turns a select query into SQL text.
package com.adventnet.db.adapter;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.PersistenceImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.postgresql.core.Utils;

public class SQLGenerator {

    /**
     * The select as one statement for callers that run plain SQL text: each value is written in
     * place of its "?" as a PostgreSQL literal, text escaped by the JDBC driver.
     */
    public String getSQLForSelect(SelectQuery query) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = PersistenceImpl.getSQLForSelect(query, PersistenceImpl.getSelectColumns(query), params);
        StringBuilder text = new StringBuilder();
        int start = 0;
        for (Object param : params) {
            int mark = sql.indexOf('?', start);
            text.append(sql, start, mark);
            if (param instanceof Number || param instanceof Boolean) {
                text.append(param);
            } else {
                Utils.escapeLiteral(text.append("'"), String.valueOf(param), true).append("'");
            }
            start = mark + 1;
        }
        return text.append(sql.substring(start)).toString();
    }
}
