// Stand-in for the surrounding monitoring server (MODBUtil).
package com.adventnet.me.opmanager.server.util;

public class MODBUtil {

    private static final MODBUtil INSTANCE = new MODBUtil();

    public static MODBUtil getInstance() {
        return INSTANCE;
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
