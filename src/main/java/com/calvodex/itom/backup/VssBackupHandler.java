package com.calvodex.itom.backup;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Volume-snapshot backup before a plug-in upgrade. Snapshots are a Windows volume service; on other systems there is
 * nothing to take and the backup reports false.
 */
public class VssBackupHandler {

    private static final Logger LOGGER = Logger.getLogger(VssBackupHandler.class.getName());
    private static final VssBackupHandler INSTANCE = new VssBackupHandler();

    public static VssBackupHandler getInstance() {
        return INSTANCE;
    }

    public boolean vssBackup() {
        boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
        LOGGER.log(Level.INFO, "VssBackupHandler.vssBackup() :: volume snapshot {0}", isWindows ? "requested" : "not available on this system");
        return false;
    }
}
