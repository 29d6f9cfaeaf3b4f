// Stand-in for the log-analytics collectors' manager of the surrounding server: a hook that tells the collectors of a QPM ID skip.
package com.adventnet.la.enterprise.dc;

import java.util.logging.Logger;

public class DCManager {

    private static final DCManager INSTANCE = new DCManager();

    public static DCManager getInstance() {
        return INSTANCE;
    }

    public void sendQPMIDSkipToAllCollectors() {
        Logger.getLogger(DCManager.class.getName()).info("QPM ID skip sent to all collectors");
    }
}
