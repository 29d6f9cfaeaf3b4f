// Stand-in for the surrounding monitoring server (WinServicesDBUtil): a device's Windows service monitors, kept as
// its polled data the way script monitors are (PARENTOBJ the device, PROTOCOL NTSERVICE, OID the service's name,
// ACTIVE true).
package com.adventnet.me.opmanager.server.service;

import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.util.NmsUtil;
import java.util.Properties;
import java.util.Vector;

public class WinServicesDBUtil {

    private static final WinServicesDBUtil INSTANCE = new WinServicesDBUtil();

    public static WinServicesDBUtil getInstance() {
        return INSTANCE;
    }

    /** The device's service monitors, one NTService each; null when they cannot be read. */
    public Vector getServices(String devName) {
        try {
            Vector services = new Vector();
            for (Object pd : getServicePolls(devName)) {
                services.add(new NTService(((com.adventnet.nms.poll.PolledData) pd).getOid()));
            }
            return services;
        } catch (Exception e) {
            return null;
        }
    }

    /** The active NTSERVICE polled data of the device. */
    static Vector getServicePolls(String devName) throws Exception {
        Properties match = new Properties();
        match.setProperty("parentObj", devName);
        match.setProperty("protocol", "NTSERVICE");
        match.setProperty("active", "true");
        return ((PollAPI) NmsUtil.getAPI("PollAPI")).getObjects("PolledData", match);
    }
}
