// Stand-in for the server's patch-step trace: logs each step line.
package com.adventnet.me.opmanager.operations.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OpmPostInvocationUtil {

    private static final Logger LOGGER = Logger.getLogger(OpmPostInvocationUtil.class.getName());

    public static void writeToCSV(String line) {
        LOGGER.log(Level.INFO, line);
    }
}
