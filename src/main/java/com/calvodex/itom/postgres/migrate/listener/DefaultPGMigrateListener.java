package com.calvodex.itom.postgres.migrate.listener;

import java.sql.Connection;

/**
 * Base of the module listeners: keeps the module name given by the listener config.
 */
public abstract class DefaultPGMigrateListener implements PGMigrateListener {

    private String moduleName;

    @Override
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    @Override
    public String getModuleName() {
        return moduleName;
    }

    /**
     * Modules whose meta table keeps no duplicate entries have nothing to remove.
     */
    public void removeMetaTableStaleEntries(Connection con) {
    }
}
