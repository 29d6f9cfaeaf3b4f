// Stand-in for the surrounding monitoring server (MODBUtil).
package com.adventnet.me.opmanager.server.util;

public class MODBUtil {

    private static final MODBUtil INSTANCE = new MODBUtil();

    public static MODBUtil getInstance() {
        return INSTANCE;
    }

    /** Plain: no device is stored here. */
    public Long addMODetails(com.adventnet.nms.topodb.ManagedObject mo) {
        return null;
    }

    public String getDisplayNameForID(Long mappedDevMoid) {
        return null;
    }

    public String getMONameForId(Long devMoId) {
        return null;
    }

    public Long getMoID(String devMoName) {
        return null;
    }
}
