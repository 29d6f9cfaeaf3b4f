// Stand-in for the surrounding monitoring server's status-poll settings (OpmStatusPollDAO), plain: devices are status-polled over ICMP here, never SNMP.
package com.adventnet.me.opmanager.statuspoll;

public class OpmStatusPollDAO {

    private static final OpmStatusPollDAO INSTANCE = new OpmStatusPollDAO();

    public static OpmStatusPollDAO getInstance() {
        return INSTANCE;
    }

    public boolean isSNMPSPollProtocolForDevice(String moid) {
        return false;
    }

    public void setStatusPollProtocol(Object managedObject, String protocol) {}
}
