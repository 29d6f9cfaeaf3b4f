// Stands in for the surrounding server's schema model: an index of a table definition.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class IndexDefinition
{
    private String name;
    private List<IndexColumnDefinition> columnDefinitions = new ArrayList<>();

    public IndexDefinition(String name, List<String> columns)
    {
        this.name = name;
        for (String column : columns)
        {
            columnDefinitions.add(new IndexColumnDefinition(column));
        }
    }

    public String getName()
    {
        return name;
    }

    public List<IndexColumnDefinition> getColumnDefnitions()
    {
        return new ArrayList<>(columnDefinitions);
    }

    @Override
    public String toString()
    {
        return name + columnDefinitions;
    }
}
