// Stand-in for the server's patch-step trace: logs each step line.
package com.adventnet.me.opmanager.operations.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OpmPostInvocationUtil {

    private static final Logger LOGGER = Logger.getLogger(OpmPostInvocationUtil.class.getName());

    private static final OpmPostInvocationUtil INSTANCE = new OpmPostInvocationUtil();

    public static OpmPostInvocationUtil getInstance() {
        return INSTANCE;
    }

    /** The server's tray icon lives on the host's desktop, not here: restoring it only logs. */
    public void restoreTrayIcon() {
        LOGGER.log(Level.INFO, "Tray icon restored");
    }

    public static void writeToCSV(String line) {
        LOGGER.log(Level.INFO, line);
    }
}
