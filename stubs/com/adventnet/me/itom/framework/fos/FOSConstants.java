// Stand-in for the surrounding server's failover constants.
package com.adventnet.me.itom.framework.fos;

import java.io.File;

public class FOSConstants {

    public static class FileSyncDetails {
        public static final String FAILURE_DETAILS_PROP_FILE = "Patch" + File.separator + "FOSFileReSyncDetails.properties";
    }
}
