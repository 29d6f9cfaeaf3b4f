// Stands in for the surrounding server's schema model: the primary key of a table definition.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition
{
    private String name;
    private String tableName;
    private List<String> columnList = new ArrayList<>();

    public PrimaryKeyDefinition(String name, String tableName, List<String> columnList)
    {
        this.name = name;
        this.tableName = tableName;
        this.columnList.addAll(columnList);
    }

    public String getName()
    {
        return name;
    }

    public String getTableName()
    {
        return tableName;
    }

    public List<String> getColumnList()
    {
        return new ArrayList<>(columnList);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PrimaryKeyDefinition))
        {
            return false;
        }
        PrimaryKeyDefinition other = (PrimaryKeyDefinition) obj;
        return name.equalsIgnoreCase(other.name) && MetaNames.sameNames(columnList, other.columnList);
    }

    @Override
    public int hashCode()
    {
        return name.toLowerCase().hashCode();
    }

    @Override
    public String toString()
    {
        return name + columnList;
    }
}
