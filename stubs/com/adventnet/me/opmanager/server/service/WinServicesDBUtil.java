// Stand-in for the surrounding monitoring server (WinServicesDBUtil).
package com.adventnet.me.opmanager.server.service;

import java.util.Vector;

public class WinServicesDBUtil {

    private static final WinServicesDBUtil INSTANCE = new WinServicesDBUtil();

    public static WinServicesDBUtil getInstance() {
        return INSTANCE;
    }

    public Vector getServices(String devName) {
        return null;
    }
}
