// Stand-in for the surrounding monitoring server (DataCollectionForDevice).
package com.adventnet.me.opmanager.server.util;

public class DataCollectionForDevice {

    public static String appendSlash(String pdName) {
        return null;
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
