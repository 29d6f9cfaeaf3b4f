// Stand-in for the flow module's collector data migration, started after the historical data migration: only
// logged here.
package com.adventnet.nfaee.idgenmigration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CollectorDataMigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(CollectorDataMigrationHandler.class.getName());
    private static final CollectorDataMigrationHandler INSTANCE = new CollectorDataMigrationHandler();

    public static CollectorDataMigrationHandler getInstance() {
        return INSTANCE;
    }

    public void checkAndStartMigrationSchedule(boolean isStartup) {
        LOGGER.log(Level.INFO, "CollectorDataMigrationHandler.checkAndStartMigrationSchedule() :: {0}", isStartup);
    }
}
