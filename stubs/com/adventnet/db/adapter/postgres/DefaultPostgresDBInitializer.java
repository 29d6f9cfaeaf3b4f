// Stand-in for the persistence framework's PostgreSQL initializer: the settings (db.home) of the server it
// starts and stops. Here the product's scripts bin/startPgSQL.sh and bin/stopPgSQL.sh do that, so it only logs them.
package com.adventnet.db.adapter.postgres;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPostgresDBInitializer {

    private static final Logger LOGGER = Logger.getLogger(DefaultPostgresDBInitializer.class.getName());

    public void initialize(Properties props) {
        LOGGER.log(Level.INFO, "DefaultPostgresDBInitializer.initialize() :: {0}", props);
    }
}
