// Stand-in for the surrounding monitoring server (HostResourceAPI).
package com.adventnet.me.opmanager.server.hostresource;

public class HostResourceAPI {

    private static final HostResourceAPI INSTANCE = new HostResourceAPI();

    public static HostResourceAPI getInstance() {
        return INSTANCE;
    }

    public void deleteObject(String mappedDevMoName, String arg1) {}
}
