// Stand-in for the surrounding monitoring server (Monitor).
package com.adventnet.me.opmanager.server.hostresource;

public class Monitor {

    private static final Monitor INSTANCE = new Monitor();

    public static Monitor getInstance() {
        return INSTANCE;
    }

    public void setTop3ProcessMemInMemory(Object arg0, Object arg1) {}

    public void setTop3ProcessCPUInMemory(Object arg0, Object arg1) {}
}
