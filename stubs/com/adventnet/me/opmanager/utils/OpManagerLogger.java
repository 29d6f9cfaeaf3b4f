// Stand-in for the surrounding monitoring server (OpManagerLogger): the server's logs.
package com.adventnet.me.opmanager.utils;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerLogger {

    public static LogUser WMI_JNI = LogMgr.getLogUser("WMI_JNI");
    public static LogUser WMI_SCRIPT_EVENTLOG = LogMgr.getLogUser("WMI_SCRIPT_EVENTLOG");
    private static final LogUser OUT = LogMgr.getLogUser("OPMANAGER");

    public static void printLog(int logLevel, String message) {
        OUT.log(message, logLevel);
    }

    public static void printErr(int logLevel, String message, Throwable ex) {
        OUT.log(message, logLevel);
        if (ex != null) {
            OUT.logException(ex, logLevel);
        }
    }

    public static final DistLog DISTOUT = new DistLog("DISTOUT");
    public static final DistLog DISTERR = new DistLog("DISTERR");

    public static class DistLog {
        private final Logger logger;

        DistLog(String name) {
            logger = Logger.getLogger(OpManagerLogger.class.getName() + "." + name);
        }

        public void log(String message, int level) {
            logger.info(message);
        }

        public void fail(String message, Throwable cause) {
            logger.log(Level.SEVERE, message, cause);
        }
    }
}
