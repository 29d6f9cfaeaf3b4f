// Stand-in for the surrounding monitoring server (NetworkPathParserUtil): a path's trace from the agent stored as the
// value of the path's polled data. The first commit shows no format for the agent's path rows; this stand-in's own is
// {"MONITOR_NAME":"NTWKPATH_DC","PDName":"<name>\t<device>\t<destination>","DATACOLLECTTIME":"<ms>",
//  "HOPS":[{"HOP":1,"IPADDRESS":"192.0.2.1","RTT":3}, ...]} (RTT in ms, "*" for a hop that did not answer), or
// "ERRORMSG" instead of "HOPS" when the trace failed. Each hop is stored as the instance "<HOP>:<IPADDRESS>" with its RTT.
package com.adventnet.me.opmanager.networkpath.poll;

import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.util.NmsUtil;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkPathParserUtil {

    private static final Logger LOGGER = Logger.getLogger(NetworkPathParserUtil.class.getName());
    private PolledData pathPD;
    private long collectionTime;

    /** Takes the active path with this key (name, device and destination joined by tabs); false when there is none. */
    public boolean setPollDetails(String npPDName, long collectionTime) {
        try {
            PolledData pd = ((PollAPI) NmsUtil.getAPI("PollAPI")).getPolledData(npPDName);
            if (pd == null || !"NETWORKPATH".equals(pd.getProtocol()) || !pd.getActive()) {
                return false;
            }
            this.pathPD = pd;
            this.collectionTime = collectionTime;
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the network path " + npPDName, e);
            return false;
        }
    }

    /** Stores the trace (or its error) for the path set before, when it is a path of this device. */
    public boolean npDataSaver_Agent(Map map, String deviceName) {
        if (pathPD == null || !deviceName.equals(pathPD.getParentObj())) {
            return false;
        }
        CollectedInfo info = new CollectedInfo();
        info.setAgent(deviceName);
        info.setTime(collectionTime);
        String error = (String) map.get("ERRORMSG");
        List hops = (List) map.get("HOPS");
        if (error != null && !error.equalsIgnoreCase("NO ERROR")) {
            info.setErrorMessage(pathPD, error);
        } else if (hops == null || hops.isEmpty()) {
            return false;
        } else {
            for (Object row : hops) {
                Map hop = (Map) row;
                info.setValue(pathPD, String.valueOf(hop.get("RTT")), hop.get("HOP") + ":" + hop.get("IPADDRESS"));
            }
        }
        new StoreData(info);
        return true;
    }
}
