// Stand-in for the surrounding monitoring server (OpmStatusPollDAO).
package com.adventnet.me.opmanager.statuspoll;

public class OpmStatusPollDAO {

    private static final OpmStatusPollDAO INSTANCE = new OpmStatusPollDAO();

    public static OpmStatusPollDAO getInstance() {
        return INSTANCE;
    }

    public boolean isSNMPSPollProtocolForDevice(String arg0) {
        return false;
    }

    public void setStatusPollProtocol(Object arg0, String arg1) {}
}
