package com.calvodex.itom.postgres.migrate.listener;

import java.sql.Connection;
import java.util.Map;

/**
 * A module's part in the PostgreSQL migration, loaded by class name from
 * conf/pgmigratelistener-config.xml: the module's tables whose data moves after the server starts,
 * and the meta table rows that go with them.
 */
public interface PGMigrateListener {

    void setModuleName(String moduleName);

    String getModuleName();

    /**
     * @return meta table name to the list of table names whose data moves later
     */
    Map getTableDetails(Connection con);

    /**
     * Restores the meta table rows of a table once its data has moved.
     */
    void handlePostMigration(String tableName, String metaTable);

    String[] getMetaTableName();

    void removeMetaTableEntries(Connection con);
}
