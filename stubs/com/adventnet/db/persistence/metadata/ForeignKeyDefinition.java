// Stands in for the surrounding server's schema model: a foreign key of a table definition.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition
{
    private String name;
    private String masterTableName;
    private String slaveTableName;
    private List<String> fkColumns = new ArrayList<>();
    private List<String> fkRefColumns = new ArrayList<>();
    private String constraints;

    public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName, List<String> fkColumns, List<String> fkRefColumns, String constraints)
    {
        this.name = name;
        this.slaveTableName = slaveTableName;
        this.masterTableName = masterTableName;
        this.fkColumns.addAll(fkColumns);
        this.fkRefColumns.addAll(fkRefColumns);
        this.constraints = constraints;
    }

    public String getName()
    {
        return name;
    }

    public String getMasterTableName()
    {
        return masterTableName;
    }

    public String getSlaveTableName()
    {
        return slaveTableName;
    }

    public List<String> getFkColumns()
    {
        return new ArrayList<>(fkColumns);
    }

    public List<String> getFkRefColumns()
    {
        return new ArrayList<>(fkRefColumns);
    }

    /**
     * The local and referenced column pairs, "LOCAL=REFERENCED".
     */
    public List getForeignKeyColumns()
    {
        List<String> pairs = new ArrayList<>();
        for (int i = 0; i < fkColumns.size(); i++)
        {
            pairs.add(fkColumns.get(i) + "=" + fkRefColumns.get(i));
        }
        return pairs;
    }

    /**
     * The delete rule, such as "ON DELETE CASCADE"; null for none.
     */
    public String getConstraintsAsString()
    {
        return constraints;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ForeignKeyDefinition))
        {
            return false;
        }
        ForeignKeyDefinition other = (ForeignKeyDefinition) obj;
        return name.equalsIgnoreCase(other.name) && masterTableName.equalsIgnoreCase(other.masterTableName)
                && MetaNames.sameNames(fkColumns, other.fkColumns) && MetaNames.sameNames(fkRefColumns, other.fkRefColumns)
                && String.valueOf(constraints).equalsIgnoreCase(String.valueOf(other.constraints));
    }

    @Override
    public int hashCode()
    {
        return name.toLowerCase().hashCode();
    }

    @Override
    public String toString()
    {
        return name + getForeignKeyColumns() + " -> " + masterTableName;
    }
}
