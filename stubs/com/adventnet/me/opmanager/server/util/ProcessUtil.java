// Stand-in for the surrounding monitoring server (ProcessUtil).
package com.adventnet.me.opmanager.server.util;

import java.util.Vector;

public class ProcessUtil {

    private static final ProcessUtil INSTANCE = new ProcessUtil();

    public static ProcessUtil getInstance() {
        return INSTANCE;
    }

    public Object getCounterTypeMap(Vector arg0, Vector arg1, int topProcessCount, int cpuCount) {
        return null;
    }

    public Object processTop3ProcessMemForAgent(Vector arg0, String ramSizeInMB, String deviceName, int topProcessCount) {
        return null;
    }

    public Object getStringFromMap(Object arg0) {
        return null;
    }
}
