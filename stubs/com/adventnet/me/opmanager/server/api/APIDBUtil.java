// Stand-in for the surrounding monitoring server (APIDBUtil).
package com.adventnet.me.opmanager.server.api;

import com.adventnet.persistence.DataObject;

public class APIDBUtil {

    private static final APIDBUtil INSTANCE = new APIDBUtil();

    public static APIDBUtil getInstance() {
        return INSTANCE;
    }

    public void deleteCredMapTable(String arg0, Long mappedDevMoid) {}

    public DataObject getDeviceSNMPCredentialsDO(Long mappedDevMoid) {
        return null;
    }
}
