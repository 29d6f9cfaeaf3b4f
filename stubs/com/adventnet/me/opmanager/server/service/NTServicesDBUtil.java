// Stand-in for the surrounding monitoring server (NTServicesDBUtil).
package com.adventnet.me.opmanager.server.service;

public class NTServicesDBUtil {

    private static final NTServicesDBUtil INSTANCE = new NTServicesDBUtil();

    public static NTServicesDBUtil getInstance() {
        return INSTANCE;
    }

    public int getDevNTServicesCount(Long moId) {
        return 0;
    }
}
