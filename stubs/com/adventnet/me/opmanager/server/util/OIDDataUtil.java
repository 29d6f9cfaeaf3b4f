// Stand-in for the surrounding monitoring server (OIDDataUtil): status polling of a device category, every
// STATUS_POLL_INTERVAL seconds of the server's parameters (300 when unset); a graph's instances (such as a device's
// partitions) added as polled data of the device.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OIDDataUtil {

    private static final Logger LOGGER = Logger.getLogger(OIDDataUtil.class.getName());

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

    /**
     * Adds a polled data of the device for each instance of diskVec (each [oid suffix, name]) from the graph's template:
     * NAME the instance, POLICYNAME the graph, OID the graph with the suffix, its protocol, numericType and interval (in
     * seconds). An instance the device already has for the graph is skipped. False when they cannot be added.
     */
    public boolean addMultipleInstances(Vector diskVec, String devMoName, Properties grphProp, Object arg3, boolean arg4) {
        String graph = grphProp.getProperty(GraphConstants.GRAPHNAME);
        try {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            for (Object element : diskVec) {
                Vector instance = (Vector) element;
                Properties match = new Properties();
                match.setProperty("parentObj", devMoName);
                match.setProperty("policyName", graph);
                match.setProperty("name", (String) instance.get(1));
                if (!pollAPI.getObjects("PolledData", match).isEmpty()) {
                    continue;
                }
                PolledData pd = new PolledData();
                pd.setName((String) instance.get(1));
                pd.setAgent(devMoName);
                pd.setParentObj(devMoName);
                pd.setOid(graph + instance.get(0));
                pd.setPolicyName(graph);
                pd.setProtocol(grphProp.getProperty("protocol"));
                pd.setNumericType(Integer.parseInt(grphProp.getProperty("numericType", "1")));
                pd.setPeriod(Integer.parseInt(grphProp.getProperty("interval")));
                pollAPI.addPoll(pd);
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot add the instances of " + graph + " for " + devMoName, e);
            return false;
        }
    }
}
