// Stands in for the product's SQL Server adapter of the surrounding server (SQL Server is not used here; same compatibility table).
package com.adventnet.me.opmanager.dbmanager;

import java.util.HashSet;
import java.util.Map;

import com.adventnet.db.adapter.DBAdapter;

public class ITOMMssqlDBAdapter implements DBAdapter
{
    public Map<String, HashSet<String>> getConvertibleDataTypes()
    {
        return new ITOMPostgresDBAdapter().getConvertibleDataTypes();
    }
}
