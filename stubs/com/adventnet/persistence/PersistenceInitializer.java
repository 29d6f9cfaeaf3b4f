// Stand-in for the persistence framework's start-up: reads database settings files and
// conf/Persistence/persistence-configurations.xml, makes database adapters; the database itself is the
// machine's PostgreSQL, started by server/bin/startdb.sh, so stopping it is left to that script.
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceInitializer {

    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
    private static ConfigurationParser configurations;

    public static Properties getDBProps(String confPath) throws IOException {
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(confPath))) {
            props.load(reader);
        }
        return props;
    }

    /** The modules' definitions are read from conf/ by MetaDataUtil, so there is nothing to initialize. */
    public static void initialize(String confDir) {
        LOGGER.log(Level.INFO, "PersistenceInitializer.initialize() :: {0}", confDir);
    }

    public static void loadModule(String moduleName) {
        LOGGER.log(Level.INFO, "PersistenceInitializer.loadModule() :: {0}", moduleName);
    }

    public static void stopDB() {
        LOGGER.log(Level.INFO, "PersistenceInitializer.stopDB() :: the database is not stopped from here");
    }

    public static void loadPersistenceConfigurations() throws Exception {
        configurations = new ConfigurationParser(System.getProperty("server.home") + File.separator + "conf" + File.separator
                + "Persistence" + File.separator + "persistence-configurations.xml");
    }

    public static String getConfigurationValue(String name) {
        return configurations.getConfigurationValue(name);
    }

    /** The adapter's own settings: the configurations file names none, so they are empty. */
    public static Properties getConfigurationProps(String adapterName) {
        return new Properties();
    }

    public static DBAdapter createDBAdapter(Properties dbProps) {
        return new DBAdapter() {
        };
    }
}
