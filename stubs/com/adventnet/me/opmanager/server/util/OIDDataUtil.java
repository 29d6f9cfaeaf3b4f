// Stand-in for the surrounding monitoring server (OIDDataUtil): status polling of a device category, every
// STATUS_POLL_INTERVAL seconds of the server's parameters (300 when unset).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;
import java.util.Properties;
import java.util.Vector;

public class OIDDataUtil {

    private static final OIDDataUtil INSTANCE = new OIDDataUtil();

    public static OIDDataUtil getInstance() {
        return INSTANCE;
    }

    public int getStatusPollingInterval(String category) {
        String interval = NmsUtil.getParameter("STATUS_POLL_INTERVAL");
        return interval == null ? 300 : Integer.parseInt(interval.trim());
    }

    public String getStatusPollingPolicyName(String category, String type) {
        return category + "_StatusPoll";
    }

    public boolean addMultipleInstances(Vector diskVec, String devMoName, Properties grphProp, Object arg3, boolean arg4) {
        return false;
    }
}
