// Stand-in for the usage-tracking client: the vendor's tracking service is not reached from here, so the
// records are only logged.
package com.me.tools.zcutil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METrack {

    private static final Logger LOGGER = Logger.getLogger(METrack.class.getName());

    public static void pushMultiFormdData(ApplicationData appData, Properties proxyProps) {
        LOGGER.log(Level.INFO, "METrack.pushMultiFormdData() :: {0}", appData.records);
    }
}
