// Stand-in for the flow module's wireless-controller table migration, started after the historical data migration: only logged here.
package com.adventnet.netflow.tablemigration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WLCTableMigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(WLCTableMigrationHandler.class.getName());
    private static final WLCTableMigrationHandler INSTANCE = new WLCTableMigrationHandler();

    public static WLCTableMigrationHandler getInstance() {
        return INSTANCE;
    }

    public void checkAndStartTblMigration() {
        LOGGER.log(Level.INFO, "WLCTableMigrationHandler.checkAndStartTblMigration()");
    }
}
