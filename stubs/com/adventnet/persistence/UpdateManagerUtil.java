// Stand-in for the persistence framework's entry for the patch installer: the server home, and the start
// calls of the layer, which here starts itself on first use.
package com.adventnet.persistence;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateManagerUtil {

    private static final Logger LOGGER = Logger.getLogger(UpdateManagerUtil.class.getName());

    public static String getServerDir() {
        return System.getProperty("server.home");
    }

    public static void init(Properties props) {
        LOGGER.log(Level.INFO, "UpdateManagerUtil.init() :: server home :: {0}", getServerDir());
    }

    public static void initializeForInstall(Properties props) {
        LOGGER.log(Level.INFO, "UpdateManagerUtil.initializeForInstall() :: patch :: {0}", props.getProperty("patchversion"));
    }

    public static void initializeForRevert(Properties props) {
        LOGGER.log(Level.INFO, "UpdateManagerUtil.initializeForRevert() :: patch :: {0}", props.getProperty("patchversion"));
    }

    public static void updateStatus(int status) {
        LOGGER.log(Level.INFO, "UpdateManagerUtil.updateStatus() :: server status :: {0}", status);
    }
}
