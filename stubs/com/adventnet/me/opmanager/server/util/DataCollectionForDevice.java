// Stand-in for the surrounding monitoring server (DataCollectionForDevice): a name made the body of a WQL string literal.
package com.adventnet.me.opmanager.server.util;

public class DataCollectionForDevice {

    /** The name as the body of a WQL string literal: its backslashes doubled and its quotes escaped; null stays null. */
    public static String appendSlash(String pdName) {
        return pdName == null ? null : pdName.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static final DataCollectionForDevice INSTANCE = new DataCollectionForDevice();

    public static DataCollectionForDevice getInstance() {
        return INSTANCE;
    }

    /** Plain: no monitor is added here. */
    public void addGraphForDevice(String deviceName, java.util.Properties graphProps) {
    }

    public String getADStoreFilePath(String collectMachineName) {
        return null;
    }
}
