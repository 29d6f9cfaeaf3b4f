// Stands in for the surrounding server's persistence utility: orders tables so that each comes after the tables its foreign keys refer to.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class PersistenceUtil
{
    public static List<String> sortTables(List<String> tables) throws Exception
    {
        Set<String> sorted = new LinkedHashSet<>();
        for (String table : tables)
        {
            addAfterParents(table, tables, sorted, new LinkedHashSet<>());
        }
        return new ArrayList<>(sorted);
    }

    private static void addAfterParents(String table, List<String> tables, Set<String> sorted, Set<String> visiting) throws Exception
    {
        if (sorted.contains(table) || !visiting.add(table.toLowerCase()))
        {
            return;
        }
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        if (td != null)
        {
            for (ForeignKeyDefinition fk : td.getForeignKeyList())
            {
                for (String candidate : tables)
                {
                    if (candidate.equalsIgnoreCase(fk.getMasterTableName()))
                    {
                        addAfterParents(candidate, tables, sorted, visiting);
                    }
                }
            }
        }
        sorted.add(table);
    }
}
