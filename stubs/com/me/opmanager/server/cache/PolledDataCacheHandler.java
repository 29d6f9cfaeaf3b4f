// Stand-in for the surrounding monitoring server (PolledDataCacheHandler): a monitor's poll state read from the
// PolledData table.
package com.me.opmanager.server.cache;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.poll.PolledData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PolledDataCacheHandler {

    private static final Logger LOGGER = Logger.getLogger(PolledDataCacheHandler.class.getName());
    private static final PolledDataCacheHandler INSTANCE = new PolledDataCacheHandler();

    public static PolledDataCacheHandler getInstance() {
        return INSTANCE;
    }

    public PolledDataCache getPolledData(PolledData pd) {
        return getPolledData(pd.getId());
    }

    /** Null when there is no such monitor. */
    public PolledDataCache getPolledData(Long pollId) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT LASTTIMEVALUE, PERIOD, ACTIVE FROM PolledData WHERE POLLID = ?")) {
            ps.setLong(1, pollId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new PolledDataCache(rs.getLong(1), rs.getInt(2), rs.getBoolean(3)) : null;
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot read the monitor " + pollId, e);
            return null;
        }
    }
}
