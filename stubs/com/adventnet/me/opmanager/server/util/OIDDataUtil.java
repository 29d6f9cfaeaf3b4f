// Stand-in for the surrounding monitoring server (OIDDataUtil).
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;
import java.util.Vector;

public class OIDDataUtil {

    private static final OIDDataUtil INSTANCE = new OIDDataUtil();

    public static OIDDataUtil getInstance() {
        return INSTANCE;
    }

    public int getStatusPollingInterval(String arg0) {
        return 0;
    }

    public String getStatusPollingPolicyName(String arg0, String arg1) {
        return null;
    }

    public boolean addMultipleInstances(Vector diskVec, String devMoName, Properties grphProp, Object arg3, boolean arg4) {
        return false;
    }
}
