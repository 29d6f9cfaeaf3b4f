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

    public String getADStoreFilePath(String collectMachineName) {
        return null;
    }
}
