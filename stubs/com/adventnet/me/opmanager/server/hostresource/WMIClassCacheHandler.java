// Stand-in for the surrounding monitoring server (WMIClassCacheHandler): the WMI class details of each monitor
// oid, read from its WMIPolledData row and that row's WMIClass.
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.management.transaction.ConnectionPool;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WMIClassCacheHandler {

    private static final Logger LOGGER = Logger.getLogger(WMIClassCacheHandler.class.getName());
    private static final WMIClassCacheHandler INSTANCE = new WMIClassCacheHandler();

    public static WMIClassCacheHandler getInstance() {
        return INSTANCE;
    }

    /** Null when the oid has no details. */
    public WMIClassCache getWMIClassCache(String oid) {
        String sql = "SELECT wc.CLASSNAME, wc.NAMESPACE, wp.CRITERIA, wp.EXPRESSION, wp.INSTANCE FROM WMIPolledData wp"
                + " LEFT JOIN WMIClass wc ON wc.CLASSID = wp.CLASSID WHERE wp.COLLECTDATANAME = ?";
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql)) {
            ps.setString(1, oid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new WMIClassCache(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)) : null;
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot read the WMI class of " + oid, e);
            return null;
        }
    }
}
