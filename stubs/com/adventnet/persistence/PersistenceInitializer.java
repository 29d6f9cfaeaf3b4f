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

    public static void stopDB() {
        LOGGER.log(Level.INFO, "PersistenceInitializer.stopDB() :: the database is not stopped from here");
    }
}
