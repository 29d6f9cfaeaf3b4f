// Stand-in for the server's audit of installed patches: logs the patch entry's new state.
package com.adventnet.me.opmanager.operations.server.ppmaudit;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PPMAuditUtil {

    private static final Logger LOGGER = Logger.getLogger(PPMAuditUtil.class.getName());
    private static final PPMAuditUtil INSTANCE = new PPMAuditUtil();

    public static PPMAuditUtil getInstance() {
        return INSTANCE;
    }

    public void updatePatchEntry(String status) {
        LOGGER.log(Level.INFO, "PPMAuditUtil.updatePatchEntry() :: status :: {0}", status);
    }
}
