/*
 * Parses CREATE TABLE statements from a schema file into TableDefinition objects and writes them
 * into maps shared through DBAParams. readTables is the only parser: it strips "--" comments,
 * finds each statement with CREATE_TABLE, splits its body on top-level commas, and treats each
 * part as either a key clause or a column. Every call re-reads the file and also rewrites
 * dbSchemaTablevsColumnType and adds to the text-column map, so getSchemaTables and
 * getSchemaDDTables fill those too. getSchemaDDTables needs dbaParams.tableDefinitionFromDD filled
 * beforehand. toDDType is also used by DatabaseReader, so file and database columns share one type
 * vocabulary.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads DatabaseSchema.conf, the CREATE TABLE statements of the tables kept outside the data
 * dictionary, into table definitions.
 */
public class DBSchemaReader {
    private static Logger logger = Logger.getLogger("dbanalyzer");
    /**
     * Group 1 is the table name without quotes and group 2 the body; the reluctant body ends at
     * the first ")" followed by ";", so for "CREATE TABLE T (A INT, B VARCHAR(10));" group 2 is "A
     * INT, B VARCHAR(10)" and the ")" after 10 does not end it.
     */
    private static final Pattern CREATE_TABLE = Pattern.compile("CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?\"?(\\w+)\"?\\s*\\((.*?)\\)\\s*;", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 is the optional constraint name, group 2 the key kind and group 3 the raw column
     * list; it is applied with lookingAt, so it only fires when the clause opens the part, and "ID
     * INT PRIMARY KEY" is left to COLUMN.
     */
    private static final Pattern KEY = Pattern.compile("(?:CONSTRAINT\\s+(\\w+)\\s+)?(PRIMARY\\s+KEY|UNIQUE)\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);
    /**
     * For "NAME VARCHAR(100) NOT NULL DEFAULT 'x'" the groups are NAME, VARCHAR, 100 and " NOT
     * NULL DEFAULT 'x'"; a length like (10,2) fails the (\d+) group, so group 3 is null and
     * "(10,2)" stays in group 4.
     */
    private static final Pattern COLUMN = Pattern.compile("\"?(\\w+)\"?\\s+(\\w+(?:\\s+PRECISION|\\s+VARYING)?)\\s*(?:\\((\\d+)\\))?(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Shared state: this reader writes into its maps and reads tableDefinitionFromDD.
     */
    private DBAParams dbaParams;
    /**
     * Keyed by lower-case table name and never cleared, so each readTables call adds to the
     * existing lists.
     */
    private Map<String, List<String>> tableVsTextColumns = new HashMap<>();

    protected DBSchemaReader(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }

    /**
     * Fills tableDefinitionFromDBSchemaConf and dbSchemaTablevsColumnType (table, column, declared
     * type) from the given file. A missing file adds nothing.
     */
    protected void getTableDetailsFromDatabaseSchema(String productLabel, String confPath) throws Exception {
        // readTables returns tables in file order; a name already in the map is replaced by the
        // newly read definition.
        for (TableDefinition td : readTables(confPath).values()) {
            dbaParams.tableDefinitionFromDBSchemaConf.put(td.getTableName(), td);
        }
        // The count is the size of the whole shared map, so it also includes tables put there by
        // earlier calls.
        logger.log(Level.INFO, "{0} tables of {1} read from {2}", new Object[]{dbaParams.tableDefinitionFromDBSchemaConf.size(), productLabel, confPath});
    }

    /**
     * The lower-case schema tables that the data dictionary defines as well.
     */
    protected List<String> getSchemaDDTables(String confPath) throws Exception {
        List<String> schemaDDTables = new ArrayList<>();
        for (String tableName : getSchemaTables(confPath)) {
            // Membership is checked with the lower-cased name from getSchemaTables.
            if (dbaParams.tableDefinitionFromDD.containsKey(tableName)) {
                schemaDDTables.add(tableName);
            }
        }
        return schemaDDTables;
    }

    /**
     * The lower-case names of the tables in the given file, in a list the caller may extend.
     */
    protected List<String> getSchemaTables(String confPath) throws Exception {
        List<String> schemaTables = new ArrayList<>();
        for (String tableName : readTables(confPath).keySet()) {
            // Locale.ENGLISH keeps lower-casing independent of the default locale, where for
            // example a Turkish locale would turn "I" into a dotless i.
            schemaTables.add(tableName.toLowerCase(Locale.ENGLISH));
        }
        return schemaTables;
    }

    /**
     * The columns of the table declared as text; null when there are none.
     */
    protected List<String> getTextColumns(String tableName) {
        // The lookup lower-cases as the keys are stored, so any casing of the name finds the list;
        // the result is null until a file declaring TEXT or CITEXT columns for that table has been
        // read.
        return tableVsTextColumns.get(tableName.toLowerCase(Locale.ENGLISH));
    }

    private Map<String, TableDefinition> readTables(String confPath) throws Exception {
        Map<String, TableDefinition> tables = new LinkedHashMap<>();
        File confFile = new File(confPath);
        // A missing file yields an empty map rather than an exception; read or decode errors still
        // propagate.
        if (!confFile.exists()) {
            logger.log(Level.INFO, "{0} does not exist", confPath);
            return tables;
        }
        // Comments are removed before matching so that text after "--" cannot form or break a
        // CREATE TABLE match or a column part.
        String content = new String(Files.readAllBytes(confFile.toPath()), "UTF-8").replaceAll("--[^\\n]*", "");
        Matcher table = CREATE_TABLE.matcher(content);
        while (table.find()) {
            String tableName = table.group(1);
            TableDefinition td = new TableDefinition(tableName);
            Map<String, String> columnTypes = new HashMap<>();
            // Splitting at depth 0 keeps "NUMERIC(10,2)" and "PRIMARY KEY (A, B)" whole.
            for (String part : splitTopLevel(table.group(2))) {
                Matcher key = KEY.matcher(part);
                if (key.lookingAt()) {
                    List<String> columns = new ArrayList<>();
                    for (String column : key.group(3).split(",")) {
                        // Each listed column is trimmed and unquoted, so ' "Id"' becomes Id.
                        columns.add(column.trim().replace("\"", ""));
                    }
                    if (key.group(2).toUpperCase(Locale.ENGLISH).startsWith("PRIMARY")) {
                        // An unnamed primary key is named tableName plus "_PK", the same name an
                        // inline PRIMARY KEY gets below.
                        td.setPrimaryKey(new PrimaryKeyDefinition(key.group(1) != null ? key.group(1) : tableName + "_PK", tableName, columns));
                    } else {
                        UniqueKeyDefinition uk = new UniqueKeyDefinition();
                        // An unnamed unique key is suffixed with the current size of the table's
                        // unique-key list, e.g. T_UK0 when none are there yet.
                        uk.setName(key.group(1) != null ? key.group(1) : tableName + "_UK" + td.getUniqueKeys().size());
                        columns.forEach(uk::addColumn);
                        td.addUniqueKey(uk);
                    }
                    continue;
                }
                Matcher column = COLUMN.matcher(part);
                // Parts that fit neither a key clause nor a column definition add nothing to the
                // table.
                if (!column.matches()) {
                    continue;
                }
                String columnName = column.group(1);
                String declaredType = column.group(2).toUpperCase(Locale.ENGLISH);
                // The rest is upper-cased so lower-case "not null" or "primary key" are detected
                // by the contains checks.
                String rest = column.group(4).toUpperCase(Locale.ENGLISH);
                boolean isPK = rest.contains("PRIMARY KEY");
                // The default is searched in the original-case text: a quoted literal or the next
                // token, with quotes removed, so "DEFAULT 'abc'" gives abc and "DEFAULT 0 NOT
                // NULL" gives 0.
                Matcher defaultValue = Pattern.compile("DEFAULT\\s+('[^']*'|\\S+)", Pattern.CASE_INSENSITIVE).matcher(column.group(4));
                // Length is -1 when none is declared; the column is non-nullable when it is an
                // inline primary key, says NOT NULL, or has a type ending in SERIAL such as
                // BIGSERIAL.
                td.addColumnDefinition(new ColumnDefinition(columnName, toDDType(declaredType), column.group(3) == null ? -1 : Integer.parseInt(column.group(3)),
                        !(isPK || rest.contains("NOT NULL") || declaredType.endsWith("SERIAL")), defaultValue.find() ? defaultValue.group(1).replace("'", "") : null));
                if (isPK) {
                    td.setPrimaryKey(new PrimaryKeyDefinition(tableName + "_PK", tableName, Arrays.asList(columnName)));
                }
                // Column names are stored as written and types upper-cased, as declared rather
                // than mapped through toDDType.
                columnTypes.put(columnName, declaredType);
                if ("TEXT".equals(declaredType) || "CITEXT".equals(declaredType)) {
                    tableVsTextColumns.computeIfAbsent(tableName.toLowerCase(Locale.ENGLISH), k -> new ArrayList<>()).add(columnName);
                }
            }
            // Written on every read, replacing the entry for a table of the same name.
            dbaParams.dbSchemaTablevsColumnType.put(tableName, columnTypes);
            tables.put(tableName, td);
        }
        return tables;
    }

    /**
     * Tracks parenthesis depth and splits only on commas at depth 0; "A INT, B NUMERIC(10,2),
     * PRIMARY KEY (A, B)" gives three parts.
     */
    private static List<String> splitTopLevel(String body) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        StringBuilder part = new StringBuilder();
        for (char c : body.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (c == ',' && depth == 0) {
                parts.add(part.toString().trim());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        // A trailing part is added only when it is not blank, so a body ending in a comma adds no
        // empty part.
        if (part.toString().trim().length() > 0) {
            parts.add(part.toString().trim());
        }
        return parts;
    }

    /**
     * Maps an SQL type name (as declared or as the catalog gives it) to the data-dictionary type.
     */
    protected static String toDDType(String sqlType) {
        // Matching is on lower case, while the default branch returns the input upper-cased, so an
        // unmapped type such as numeric comes back as NUMERIC.
        String type = sqlType.toLowerCase(Locale.ENGLISH);
        // startsWith covers both the catalog's "timestamp without time zone" and "timestamp with
        // time zone" as well as a plain declared TIMESTAMP.
        if (type.startsWith("timestamp") || type.equals("datetime")) {
            return "TIMESTAMP";
        }
        switch (type) {
            case "character varying":
            case "varchar":
            case "character":
            case "char":
            case "nchar":
            case "text":
            case "citext":
                return "CHAR";
            case "integer":
            case "int":
            case "int4":
            case "serial":
                return "INTEGER";
            case "bigint":
            case "int8":
            case "bigserial":
                return "BIGINT";
            case "smallint":
            case "int2":
                return "TINYINT";
            case "boolean":
            case "bool":
                return "BOOLEAN";
            case "double precision":
            case "double":
                return "DOUBLE";
            case "real":
            case "float":
                return "FLOAT";
            case "bytea":
                return "SCHAR";
            default:
                return sqlType.toUpperCase(Locale.ENGLISH);
        }
    }
}
