// Stand-in for the flow module's MAC table conversion, started after the historical data migration: only logged here.
package com.adventnet.netflow.tablemigration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MacDataMigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(MacDataMigrationHandler.class.getName());
    private static final MacDataMigrationHandler INSTANCE = new MacDataMigrationHandler();

    public static MacDataMigrationHandler getInstance() {
        return INSTANCE;
    }

    public void checkAndStartConvTblMigrationForMAC() {
        LOGGER.log(Level.INFO, "MacDataMigrationHandler.checkAndStartConvTblMigrationForMAC()");
    }
}
