/*
 * Adds a rotating file handler to the upgrade manager's shared logger on first use, and removes it
 * on close. getLogger and closeLogger share the static handler under the class lock, so the
 * handler is added only once, and a getLogger after closeLogger adds a new one.
 */
package com.calvodex.itom.upgrade.standalone;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The upgrade runner's file log, UpgradeManagerService*.txt in UM_LOGS_DIR. UpgradeManager.txt in
 * the same folder is left to the scripts, whose output is redirected into it.
 */
public class UpgradeManagerLogger {

    private static final Logger LOGGER = Logger.getLogger(UpgradeManagerConstants.LOGGER_NAME);
    private static FileHandler fileHandler = null;

    public static synchronized Logger getLogger() {
        if (fileHandler == null) {
            try {
                new File(UpgradeManagerConstants.UM_LOGS_DIR).mkdirs();
                // Up to 5 files of 5 MB each, numbered 0 to 4 by %g, appended to across restarts.
                fileHandler = new FileHandler(UpgradeManagerConstants.UM_LOGS_DIR + File.separator + "UpgradeManagerService%g.txt", 5 * 1024 * 1024, 5, true);
                fileHandler.setFormatter(new SimpleFormatter());
                LOGGER.addHandler(fileHandler);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerLogger.getLogger() :: Exception occurred while creating the upgrade manager log file ", ex);
            }
        }
        return LOGGER;
    }

    public static synchronized void closeLogger() {
        if (fileHandler != null) {
            LOGGER.removeHandler(fileHandler);
            fileHandler.close();
            fileHandler = null;
        }
    }
}
