// Stands in for the surrounding server's schema model: the table definitions of one data-dictionary file.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class DataDictionary
{
    private String name;
    private List<TableDefinition> tableDefinitions = new ArrayList<>();

    public DataDictionary(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public List<TableDefinition> getTableDefinitions()
    {
        return new ArrayList<>(tableDefinitions);
    }

    public TableDefinition getTableDefinitionByName(String tableName)
    {
        for (TableDefinition td : tableDefinitions)
        {
            if (td.getTableName().equalsIgnoreCase(tableName))
            {
                return td;
            }
        }
        return null;
    }

    public void addTableDefinition(TableDefinition tableDefinition)
    {
        tableDefinitions.add(tableDefinition);
    }
}
