// Stand-in for the persistence framework's start-up: reads database settings files; the database itself is
// the machine's PostgreSQL, started by server/bin/startdb.sh, so stopping it is left to that script.
package com.adventnet.persistence;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceInitializer {

    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());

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
}
