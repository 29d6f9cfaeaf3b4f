// Stand-in for the surrounding monitoring server (WMIUtil).
package com.adventnet.me.opmanager.server.hostresource;

public class WMIUtil {

    private static final WMIUtil INSTANCE = new WMIUtil();

    public static WMIUtil getInstance() {
        return INSTANCE;
    }

    public void removePD(Long arg0) {}
}
