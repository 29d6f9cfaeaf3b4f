// Stand-in for the surrounding monitoring server (SimulateData).
package com.adventnet.me.opmanager.simulatedata;

public class SimulateData {

    private static final SimulateData INSTANCE = new SimulateData();

    public static SimulateData getInstance() {
        return INSTANCE;
    }

    public boolean simulateAgent;
}
