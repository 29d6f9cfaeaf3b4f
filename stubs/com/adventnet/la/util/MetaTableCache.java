// Stand-in for the firewall-log module's cache of its meta table: refreshing it is only logged here.
package com.adventnet.la.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MetaTableCache {

    private static final Logger LOGGER = Logger.getLogger(MetaTableCache.class.getName());
    private static final MetaTableCache INSTANCE = new MetaTableCache();

    public static MetaTableCache getInstance() {
        return INSTANCE;
    }

    public void refreshMetaTableCache() {
        LOGGER.log(Level.INFO, "MetaTableCache.refreshMetaTableCache()");
    }
}
