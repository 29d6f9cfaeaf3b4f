// Stand-in for the surrounding monitoring server (OpmeeHandler).
package com.me.opmanager.itomee;

public class OpmeeHandler {

    private static final OpmeeHandler INSTANCE = new OpmeeHandler();

    public static OpmeeHandler getInstance() {
        return INSTANCE;
    }

    public Object getCustomerName(String customerID) {
        return null;
    }

    public Object getProbeDisplayName(long probeID) {
        return null;
    }
}
