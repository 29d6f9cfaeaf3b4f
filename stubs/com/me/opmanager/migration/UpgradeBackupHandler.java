// Stand-in for the server's upgrade backup bookkeeping: notes a post-processor's revert and keeps its status.
package com.me.opmanager.migration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeBackupHandler {

    private static final Logger LOGGER = Logger.getLogger(UpgradeBackupHandler.class.getName());

    public static int upgradeRevertListener(int status, String className) {
        LOGGER.log(Level.INFO, "UpgradeBackupHandler.upgradeRevertListener() :: {0} reverted with status {1}", new Object[]{className, status});
        return status;
    }
}
