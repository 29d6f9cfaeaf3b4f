// Stand-in for the surrounding server's database adapter: turns a select or update query, or a change to a table's
// structure (AlterTableQuery), into PostgreSQL text.
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.PersistenceImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.postgresql.core.Utils;

public class SQLGenerator {

    /**
     * The select as one statement for callers that run plain SQL text: each value is written in
     * place of its "?" as a PostgreSQL literal, text escaped by the JDBC driver.
     */
    public String getSQLForSelect(SelectQuery query) throws SQLException {
        List<Object> params = new ArrayList<>();
        return inline(PersistenceImpl.getSQLForSelect(query, PersistenceImpl.getSelectColumns(query), params), params);
    }

    public String getSQLForAlterTable(AlterTableQuery query)
    {
        String table = query.getTableName();
        List<String> statements = new ArrayList<>();
        for (Object[] op : query.getOperations())
        {
            switch ((String) op[0])
            {
                case "ADD_COLUMN":
                    ColumnDefinition added = (ColumnDefinition) op[1];
                    statements.add("ALTER TABLE " + table + " ADD COLUMN " + added.getColumnName() + " " + getSQLType(added)
                            + (added.getDefaultValue() != null ? " DEFAULT '" + added.getDefaultValue().toString().replace("'", "''") + "'" : "")
                            + (added.isNullable() ? "" : " NOT NULL"));
                    break;
                case "MODIFY_COLUMN":
                    ColumnDefinition modified = (ColumnDefinition) op[1];
                    statements.add("ALTER TABLE " + table + " ALTER COLUMN " + modified.getColumnName() + " TYPE " + getSQLType(modified)
                            + ", ALTER COLUMN " + modified.getColumnName() + (modified.isNullable() ? " DROP NOT NULL" : " SET NOT NULL"));
                    break;
                case "DELETE_COLUMN":
                    statements.add("ALTER TABLE " + table + " DROP COLUMN " + op[1]);
                    break;
                case "ADD_PK":
                    PrimaryKeyDefinition pk = (PrimaryKeyDefinition) op[1];
                    statements.add("ALTER TABLE " + table + " ADD CONSTRAINT " + pk.getName() + " PRIMARY KEY (" + String.join(", ", pk.getColumnList()) + ")");
                    break;
                case "ADD_UK":
                    UniqueKeyDefinition uk = (UniqueKeyDefinition) op[1];
                    statements.add("ALTER TABLE " + table + " ADD CONSTRAINT " + uk.getName() + " UNIQUE (" + String.join(", ", uk.getColumns()) + ")");
                    break;
                case "ADD_FK":
                    ForeignKeyDefinition fk = (ForeignKeyDefinition) op[1];
                    statements.add("ALTER TABLE " + table + " ADD CONSTRAINT " + fk.getName() + " FOREIGN KEY (" + String.join(", ", fk.getFkColumns()) + ") REFERENCES "
                            + fk.getMasterTableName() + " (" + String.join(", ", fk.getFkRefColumns()) + ")" + (fk.getConstraintsAsString() != null ? " " + fk.getConstraintsAsString() : ""));
                    break;
                case "DELETE_PK":
                case "DELETE_UK":
                case "DELETE_FK":
                    statements.add("ALTER TABLE " + table + " DROP CONSTRAINT " + op[1]);
                    break;
                case "ADD_INDEX":
                    IndexDefinition index = (IndexDefinition) op[1];
                    List<String> columns = new ArrayList<>();
                    for (IndexColumnDefinition column : index.getColumnDefnitions())
                    {
                        columns.add(column.getColumnName());
                    }
                    statements.add("CREATE INDEX " + index.getName() + " ON " + table + " (" + String.join(", ", columns) + ")");
                    break;
                case "DELETE_INDEX":
                    statements.add("DROP INDEX " + op[1]);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown operation " + op[0]);
            }
        }
        return String.join(";\n", statements);
    }

    /**
     * The PostgreSQL type of a data-dictionary column.
     */
    public String getSQLType(ColumnDefinition column)
    {
        switch (column.getDataType().toUpperCase())
        {
            case "CHAR":
            case "NCHAR":
                return column.getMaxLength() == -1 ? "TEXT" : "VARCHAR(" + column.getMaxLength() + ")";
            case "TINYINT":
                return "SMALLINT";
            case "DOUBLE":
                return "DOUBLE PRECISION";
            case "FLOAT":
                return "REAL";
            case "SCHAR":
            case "BLOB":
            case "SBLOB":
                return "BYTEA";
            case "DATETIME":
                return "TIMESTAMP";
            default:
                return column.getDataType();
        }
    }

    /** The update of the columns of the rows that match the criteria, values written in place as in getSQLForSelect. */
    public String getSQLForUpdate(String tableName, Map<String, Object> updateColumns, Criteria criteria) throws SQLException {
        UpdateQuery query = new UpdateQueryImpl(tableName);
        updateColumns.forEach(query::setUpdateColumn);
        query.setCriteria(criteria);
        List<Object> params = new ArrayList<>();
        return inline(query.toSQL(params), params);
    }

    private static String inline(String sql, List<Object> params) throws SQLException {
        StringBuilder text = new StringBuilder();
        int start = 0;
        for (Object param : params) {
            int mark = sql.indexOf('?', start);
            text.append(sql, start, mark);
            if (param == null) {
                text.append("NULL");
            } else if (param instanceof Number || param instanceof Boolean) {
                text.append(param);
            } else {
                Utils.escapeLiteral(text.append("'"), String.valueOf(param), true).append("'");
            }
            start = mark + 1;
        }
        return text.append(sql.substring(start)).toString();
    }
}
