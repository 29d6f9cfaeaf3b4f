// Stand-in for the surrounding monitoring server (NetworkPathDBUtils): the network paths an agent's device traces are
// its active polled data of protocol NETWORKPATH (NAME the path, AGENT and PARENTOBJ the device, OID the destination,
// PERIOD in seconds). The first commit shows no format for a path's queryconf entry; this stand-in's own is
// {"Name":"NTWKPATH_DC","PDName":"<name>\t<device>\t<destination>","DESTINATION":"<destination>","interval":<minutes>}.
package com.adventnet.me.opmanager.networkpath.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkPathDBUtils {

    private static final Logger LOGGER = Logger.getLogger(NetworkPathDBUtils.class.getName());

    /** The number of active network paths, counted from the polled data each time it is read. */
    public static class PathCount {

        public int get() {
            try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT COUNT(*) FROM PolledData WHERE PROTOCOL = ? AND ACTIVE = ?")) {
                ps.setString(1, "NETWORKPATH");
                ps.setString(2, "true");
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot count the network paths", e);
                return 0;
            }
        }
    }

    /** The device's active paths as queryconf entries; empty when it has none or they cannot be read. */
    public List getAllNetworkPath_Agent(String devName) {
        List paths = new LinkedList();
        try {
            Properties match = new Properties();
            match.setProperty("parentObj", devName);
            match.setProperty("protocol", "NETWORKPATH");
            match.setProperty("active", "true");
            for (Object found : ((PollAPI) NmsUtil.getAPI("PollAPI")).getObjects("PolledData", match)) {
                PolledData pd = (PolledData) found;
                Map path = new LinkedHashMap();
                path.put("Name", "NTWKPATH_DC");
                path.put("PDName", pd.getKey());
                path.put("DESTINATION", pd.getOid());
                path.put("interval", pd.getPeriod() / 60);
                paths.add(path);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the network paths of " + devName, e);
            paths.clear();
        }
        return paths;
    }

    private static final NetworkPathDBUtils INSTANCE = new NetworkPathDBUtils();

    public static NetworkPathDBUtils getInstance() {
        return INSTANCE;
    }

    public static final PathCount networkPathCount = new PathCount();
}
