// Stands in for the surrounding server's schema model: a unique key of a table definition.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class UniqueKeyDefinition
{
    private String name;
    private List<String> columns = new ArrayList<>();

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void addColumn(String column)
    {
        columns.add(column);
    }

    public List<String> getColumns()
    {
        return new ArrayList<>(columns);
    }

    @Override
    public String toString()
    {
        return name + columns;
    }
}
