// Stands in for the surrounding server's query model: a change to one table's structure, applied to the database and to the table definition (only to the definition when not executable).
package com.adventnet.ds.query;

import java.util.List;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

public interface AlterTableQuery
{
    String getTableName();

    void addColumn(ColumnDefinition columnDefinition);

    void modifyColumn(ColumnDefinition columnDefinition);

    void removeColumn(String columnName);

    void addPrimaryKey(PrimaryKeyDefinition primaryKey);

    void removePrimaryKey(String name);

    void addUniqueKey(UniqueKeyDefinition uniqueKey);

    void removeUniqueKey(String name);

    void addForeignKey(ForeignKeyDefinition foreignKey);

    void removeForeignKey(String name);

    void addIndex(IndexDefinition index);

    void removeIndex(String name);

    void setIsExecutable(boolean isExecutable);

    boolean isExecutable();

    /**
     * The changes in order, each {operation, definition or name}.
     */
    List<Object[]> getOperations();
}
