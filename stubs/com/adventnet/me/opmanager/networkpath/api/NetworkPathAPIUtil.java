// Stand-in for the surrounding monitoring server (NetworkPathAPIUtil): a device's network paths (its NETWORKPATH polled
// data) unmanaged, made inactive, when its agent is deleted.
package com.adventnet.me.opmanager.networkpath.api;

import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkPathAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(NetworkPathAPIUtil.class.getName());
    private static final NetworkPathAPIUtil INSTANCE = new NetworkPathAPIUtil();

    public static NetworkPathAPIUtil getInstance() {
        return INSTANCE;
    }

    public void UnManageNetworkPathForAgent(String agentDevName) {
        try {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            Properties match = new Properties();
            match.setProperty("parentObj", agentDevName);
            match.setProperty("protocol", "NETWORKPATH");
            for (Object found : pollAPI.getObjects("PolledData", match)) {
                PolledData pd = (PolledData) found;
                pd.setActive(false);
                pollAPI.modifyPoll(pd, true, true);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot unmanage the network paths of " + agentDevName, e);
        }
    }
}
