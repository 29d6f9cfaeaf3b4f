// Stand-in for the surrounding server's start-up (StartupHandlerUtil): without failover this server is the primary.
package com.adventnet.start.opm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class StartupHandlerUtil {

    private static final StartupHandlerUtil INSTANCE = new StartupHandlerUtil();

    public static StartupHandlerUtil getInstance() {
        return INSTANCE;
    }

    public boolean isPrimaryServer() {
        return true;
    }

    /** The properties of the file; empty when it cannot be read. */
    public static Properties loadProperties(String file) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            // no such file
        }
        return props;
    }
}
