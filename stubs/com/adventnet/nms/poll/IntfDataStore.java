// Stand-in for the surrounding server's network-management core (IntfDataStore): an interface's values of one
// collection (its counters, ADMINSTATUS, OPERSTATUS and deltaTime; not its ifIndex) stored as values of its active
// IntfStats polled data at the collectionTime, one instance a value, through StoreData (CollectedData).
package com.adventnet.nms.poll;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.cache.InterfaceCache;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntfDataStore {

    private static final Logger LOGGER = Logger.getLogger(IntfDataStore.class.getName());

    public IntfDataStore(Object data, InterfaceCache intfCache, boolean arg2, boolean arg3) {
        Map values = new TreeMap((Map) data);
        try {
            Properties match = new Properties();
            match.setProperty("NAME", "IntfStats");
            match.setProperty("PARENTOBJ", intfCache.getName());
            match.setProperty("ACTIVE", "true");
            Vector found = ((PollAPI) NmsUtil.getAPI("PollAPI")).getObjects("PolledData", match);
            if (found.isEmpty()) {
                LOGGER.warning("No active IntfStats polled data for the interface " + intfCache.getName());
                return;
            }
            PolledData pd = (PolledData) found.get(0);
            CollectedInfo info = new CollectedInfo();
            info.setAgent(pd.getAgent());
            info.setTime(((Timestamp) values.remove("collectionTime")).getTime());
            info.setStoreTime(System.currentTimeMillis());
            values.remove("ifIndex");
            for (Object key : values.keySet()) {
                info.setValue(pd, ((Number) values.get(key)).longValue(), (String) key);
            }
            new StoreData(info);
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot store the values of the interface " + intfCache.getName(), e);
        }
    }
}
