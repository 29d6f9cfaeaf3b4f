// Stand-in for the server's usage-tracking settings: the proxy it sends through; this server uses none.
package com.adventnet.me.metracker;

import java.util.Properties;

public class METrackerHandler {

    public static Properties getProxyProps() {
        return new Properties();
    }
}
