// Stands in for the surrounding server's meta-data registry (its table details): the definitions of each module's data dictionary under conf/, as loaded at install time, with the edits made since.
package com.adventnet.db.persistence.metadata.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.ds.query.AlterTableQuery;

public class MetaDataUtil
{
    private static Map<String, TableDefinition> tables;
    private static Map<String, String> tableVsModule;

    private static File confDir()
    {
        return new File(System.getProperty("server.home", "server"), "conf");
    }

    public static synchronized Set<String> getAllModuleNames()
    {
        Set<String> modules = new TreeSet<>();
        File[] dirs = confDir().listFiles(File::isDirectory);
        if (dirs != null)
        {
            for (File dir : dirs)
            {
                if (new File(dir, "dd-files.xml").exists() || new File(dir, "data-dictionary.xml").exists())
                {
                    modules.add(dir.getName());
                }
            }
        }
        return modules;
    }

    private static synchronized Map<String, TableDefinition> load() throws Exception
    {
        if (tables == null)
        {
            Map<String, TableDefinition> loaded = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Map<String, String> modules = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String module : getAllModuleNames())
            {
                File file = new File(confDir(), module + File.separator + "dd-files.xml");
                if (!file.exists())
                {
                    file = new File(confDir(), module + File.separator + "data-dictionary.xml");
                }
                DataDictionary dd = DataDictionaryParser.getDataDictionary(file.toURI().toURL());
                for (TableDefinition td : dd.getTableDefinitions())
                {
                    loaded.put(td.getTableName(), td);
                    modules.put(td.getTableName(), module);
                }
            }
            tables = loaded;
            tableVsModule = modules;
        }
        return tables;
    }

    public static synchronized List<TableDefinition> getTableDefinitions() throws Exception
    {
        List<TableDefinition> copies = new ArrayList<>();
        for (TableDefinition td : load().values())
        {
            copies.add((TableDefinition) td.clone());
        }
        return copies;
    }

    public static synchronized TableDefinition getTableDefinitionByName(String tableName) throws Exception
    {
        TableDefinition td = load().get(tableName);
        return td == null ? null : (TableDefinition) td.clone();
    }

    public static synchronized String getModuleNameOfTable(String tableName) throws Exception
    {
        load();
        return tableVsModule.get(tableName);
    }

    public static synchronized List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName) throws Exception
    {
        List<ForeignKeyDefinition> referring = new ArrayList<>();
        for (TableDefinition td : load().values())
        {
            for (ForeignKeyDefinition fk : td.getForeignKeyList())
            {
                if (fk.getMasterTableName().equalsIgnoreCase(tableName))
                {
                    referring.add(fk);
                }
            }
        }
        return referring;
    }

    /**
     * Records an edited (or new) table definition; null for the definition removes the table.
     */
    public static synchronized void setTableDefinition(String tableName, TableDefinition tableDefinition, String moduleName) throws Exception
    {
        load();
        if (tableDefinition == null)
        {
            tables.remove(tableName);
            tableVsModule.remove(tableName);
        }
        else
        {
            tables.put(tableName, (TableDefinition) tableDefinition.clone());
            if (moduleName != null)
            {
                tableVsModule.put(tableName, moduleName);
            }
        }
    }

    /**
     * Applies the changes of an AlterTableQuery to the table's definition.
     */
    public static synchronized void alterTableDefinition(AlterTableQuery query) throws Exception
    {
        TableDefinition td = load().get(query.getTableName());
        if (td == null)
        {
            throw new IllegalArgumentException("No table definition for " + query.getTableName());
        }
        for (Object[] op : query.getOperations())
        {
            switch ((String) op[0])
            {
                case "ADD_COLUMN":
                case "MODIFY_COLUMN":
                    td.addColumnDefinition((ColumnDefinition) op[1]);
                    break;
                case "DELETE_COLUMN":
                    td.removeColumnDefinition((String) op[1]);
                    break;
                case "ADD_PK":
                    td.setPrimaryKey((PrimaryKeyDefinition) op[1]);
                    break;
                case "DELETE_PK":
                    td.setPrimaryKey(null);
                    break;
                case "ADD_UK":
                    td.addUniqueKey((UniqueKeyDefinition) op[1]);
                    break;
                case "DELETE_UK":
                    td.removeUniqueKey((String) op[1]);
                    break;
                case "ADD_FK":
                    td.addForeignKey((ForeignKeyDefinition) op[1]);
                    break;
                case "DELETE_FK":
                    td.removeForeignKey((String) op[1]);
                    break;
                case "ADD_INDEX":
                    td.addIndex((IndexDefinition) op[1]);
                    break;
                case "DELETE_INDEX":
                    td.removeIndex((String) op[1]);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown operation " + op[0]);
            }
        }
    }
}
