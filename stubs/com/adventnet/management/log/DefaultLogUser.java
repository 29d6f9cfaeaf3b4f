// Stand-in for the surrounding server's logging framework (DefaultLogUser): a log written through
// java.util.logging; messages above its level are dropped.
package com.adventnet.management.log;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultLogUser implements LogUser {

    private final Logger logger;
    private final int level;

    public DefaultLogUser(String name, int level, Properties props) {
        this.logger = Logger.getLogger(name == null ? DefaultLogUser.class.getName() : name);
        this.level = level;
    }

    @Override
    public void log(String message, int logLevel) {
        if (logLevel <= level) {
            logger.info(message);
        }
    }

    @Override
    public void logException(Throwable ex, int logLevel) {
        if (logLevel <= level) {
            logger.log(Level.WARNING, ex.toString(), ex);
        }
    }
}
