// Stands in for the surrounding server's query model: the list of changes of an AlterTableQuery.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

public class AlterTableQueryImpl implements AlterTableQuery
{
    private final String tableName;
    private final List<Object[]> operations = new ArrayList<>();
    private boolean executable = true;

    public AlterTableQueryImpl(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void addColumn(ColumnDefinition columnDefinition)
    {
        operations.add(new Object[]{"ADD_COLUMN", columnDefinition});
    }

    public void modifyColumn(ColumnDefinition columnDefinition)
    {
        operations.add(new Object[]{"MODIFY_COLUMN", columnDefinition});
    }

    public void removeColumn(String columnName)
    {
        operations.add(new Object[]{"DELETE_COLUMN", columnName});
    }

    public void addPrimaryKey(PrimaryKeyDefinition primaryKey)
    {
        operations.add(new Object[]{"ADD_PK", primaryKey});
    }

    public void removePrimaryKey(String name)
    {
        operations.add(new Object[]{"DELETE_PK", name});
    }

    public void addUniqueKey(UniqueKeyDefinition uniqueKey)
    {
        operations.add(new Object[]{"ADD_UK", uniqueKey});
    }

    public void removeUniqueKey(String name)
    {
        operations.add(new Object[]{"DELETE_UK", name});
    }

    public void addForeignKey(ForeignKeyDefinition foreignKey)
    {
        operations.add(new Object[]{"ADD_FK", foreignKey});
    }

    public void removeForeignKey(String name)
    {
        operations.add(new Object[]{"DELETE_FK", name});
    }

    public void addIndex(IndexDefinition index)
    {
        operations.add(new Object[]{"ADD_INDEX", index});
    }

    public void removeIndex(String name)
    {
        operations.add(new Object[]{"DELETE_INDEX", name});
    }

    public void setIsExecutable(boolean isExecutable)
    {
        this.executable = isExecutable;
    }

    public boolean isExecutable()
    {
        return executable;
    }

    public List<Object[]> getOperations()
    {
        return operations;
    }
}
