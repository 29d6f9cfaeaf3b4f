// Stands in for the surrounding server's schema model: one column of an index definition.
package com.adventnet.db.persistence.metadata;

public class IndexColumnDefinition
{
    private String columnName;

    public IndexColumnDefinition(String columnName)
    {
        this.columnName = columnName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    @Override
    public String toString()
    {
        return columnName;
    }
}
