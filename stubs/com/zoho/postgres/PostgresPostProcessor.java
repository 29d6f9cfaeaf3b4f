// Stand-in for the migration tool's patch post-processor: moves the old database (settings in
// Patch/<12.9.mig.bkp.dir>/conf/database_params.conf) into the new one (conf/database_params.conf).
package com.zoho.postgres;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationResult;

import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostgresPostProcessor implements PrePostProcessInterface {

    private static final Logger LOGGER = Logger.getLogger(PostgresPostProcessor.class.getName());

    @Override
    public int install(Properties properties) {
        try {
            MigrationConfig config = initialize(properties, 1);
            MigrationResult result = config.getMigrationHandler().upgrade(config);
            LOGGER.log(Level.INFO, "PostgresPostProcessor.install() :: {0}", result);
            return result.isSuccess() ? 1 : 9;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PostgresPostProcessor.install() :: migration failed ", e);
            return 9;
        }
    }

    @Override
    public int revert(Properties properties) {
        try {
            MigrationConfig config = initialize(properties, 2);
            config.getMigrationHandler().downgrade(config);
            return 1;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PostgresPostProcessor.revert() :: revert failed ", e);
            return 9;
        }
    }

    protected MigrationConfig initialize(Properties properties, int mode) throws Exception {
        String home = UpdateManagerUtil.getServerDir();
        Properties oldDB = PersistenceInitializer.getDBProps(Paths.get(home, "Patch", System.getProperty("12.9.mig.bkp.dir"), "conf", "database_params.conf").toString());
        Properties newDB = PersistenceInitializer.getDBProps(Paths.get(home, "conf", "database_params.conf").toString());
        LOGGER.log(Level.INFO, "PostgresPostProcessor.initialize() :: mode :: {0}, old :: {1}, new :: {2}", new Object[]{mode, oldDB.getProperty("url"), newDB.getProperty("url")});
        return new MigrationConfig(properties, oldDB, newDB);
    }

    protected String getZipFileName() {
        return "pgsql.7z";
    }

    @Override
    public String getErrorMsg() {
        return "PostgreSQL migration failed";
    }

    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }
}
