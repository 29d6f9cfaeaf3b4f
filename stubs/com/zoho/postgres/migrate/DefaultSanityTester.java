// Stand-in for the migration tool's sanity check base: plug-ins extend it, and it lists the tables to compare.
package com.zoho.postgres.migrate;

import java.util.List;
import java.util.Properties;

public abstract class DefaultSanityTester {

    public abstract boolean testSanity(Properties oldDBProps, Properties newDBProps) throws Exception;

    /**
     * The base tables of the database's public schema by their stored names, less the skipped ones.
     */
    protected List<String> getTableNamesForSanity(String url, String user, String password) throws Exception {
        List<String> tables = MigrationHandler.listTables(url, user, password);
        tables.removeAll(MigrationStatus.getStatus().getSkipTables());
        return tables;
    }
}
