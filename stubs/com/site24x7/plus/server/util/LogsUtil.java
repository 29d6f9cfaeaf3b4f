// Stand-in for the agent-communication framework: its log, the "Server" logger the product's factory sets up.
package com.site24x7.plus.server.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogsUtil {

    public static void log(Level level, String message) {
        Logger.getLogger("Server").log(level, message);
    }
}
