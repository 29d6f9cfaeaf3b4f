// Stand-in for the surrounding server's third-party-integration constants: only its debug logger.
package com.adventnet.me.opmanager.service.tpiservice.constants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TPIConstants
{
    private static final DebugLogger DEBUG_LOGGER = new DebugLogger();

    public static DebugLogger getDebugLogger()
    {
        return DEBUG_LOGGER;
    }

    public static class DebugLogger
    {
        private static final Logger LOGGER = Logger.getLogger("TPILogger");

        public void log(String message)
        {
            LOGGER.log(Level.INFO, message);
        }

        public void debugLog(String message)
        {
            LOGGER.log(Level.FINE, message);
        }
    }
}
