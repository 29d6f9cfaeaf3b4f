// Stands in for the surrounding server's schema model: the definition of one table (columns and keys).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableDefinition implements Cloneable
{
    private String tableName;
    private boolean template;
    private Map<String, ColumnDefinition> columns = new LinkedHashMap<>();
    private PrimaryKeyDefinition primaryKey;
    private List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
    private List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();
    private List<IndexDefinition> indexes = new ArrayList<>();

    public TableDefinition()
    {
    }

    public TableDefinition(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public boolean isTemplate()
    {
        return template;
    }

    public void setTemplate(boolean template)
    {
        this.template = template;
    }

    public List<String> getColumnNames()
    {
        return new ArrayList<>(columns.keySet());
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName)
    {
        return columns.get(columnName);
    }

    public void addColumnDefinition(ColumnDefinition columnDefinition)
    {
        columns.put(columnDefinition.getColumnName(), columnDefinition);
    }

    public void removeColumnDefinition(String columnName)
    {
        columns.remove(columnName);
    }

    public PrimaryKeyDefinition getPrimaryKey()
    {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    public List<ForeignKeyDefinition> getForeignKeyList()
    {
        return new ArrayList<>(foreignKeys);
    }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name)
    {
        for (ForeignKeyDefinition fk : foreignKeys)
        {
            if (fk.getName().equalsIgnoreCase(name))
            {
                return fk;
            }
        }
        return null;
    }

    public void addForeignKey(ForeignKeyDefinition foreignKey)
    {
        foreignKeys.add(foreignKey);
    }

    public void removeForeignKey(String name)
    {
        foreignKeys.removeIf(fk -> fk.getName().equalsIgnoreCase(name));
    }

    public List<UniqueKeyDefinition> getUniqueKeys()
    {
        return new ArrayList<>(uniqueKeys);
    }

    public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name)
    {
        for (UniqueKeyDefinition uk : uniqueKeys)
        {
            if (uk.getName().equalsIgnoreCase(name))
            {
                return uk;
            }
        }
        return null;
    }

    public void addUniqueKey(UniqueKeyDefinition uniqueKey)
    {
        uniqueKeys.add(uniqueKey);
    }

    public void removeUniqueKey(String name)
    {
        uniqueKeys.removeIf(uk -> uk.getName().equalsIgnoreCase(name));
    }

    public List<IndexDefinition> getIndexes()
    {
        return new ArrayList<>(indexes);
    }

    public void addIndex(IndexDefinition index)
    {
        indexes.add(index);
    }

    public void removeIndex(String name)
    {
        indexes.removeIf(idx -> idx.getName().equalsIgnoreCase(name));
    }

    @Override
    public Object clone()
    {
        try
        {
            TableDefinition copy = (TableDefinition) super.clone();
            copy.columns = new LinkedHashMap<>(columns);
            copy.foreignKeys = new ArrayList<>(foreignKeys);
            copy.uniqueKeys = new ArrayList<>(uniqueKeys);
            copy.indexes = new ArrayList<>(indexes);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return tableName + columns.values();
    }
}
