// Stand-in for the surrounding monitoring server (ProcessPoller).
package com.adventnet.me.opmanager.server.process;

import java.util.Map;

public class ProcessPoller {

    private static final ProcessPoller INSTANCE = new ProcessPoller();

    public static ProcessPoller getInstance() {
        return INSTANCE;
    }

    public boolean storeProcessDC_AgentProtocol(Map processData) {
        return false;
    }
}
