// Stand-in for the surrounding monitoring server (MODBUtil): a device's name, display name and MOID read from the
// ManagedObject table.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MODBUtil {

    private static final Logger LOGGER = Logger.getLogger(MODBUtil.class.getName());
    private static final MODBUtil INSTANCE = new MODBUtil();

    public static MODBUtil getInstance() {
        return INSTANCE;
    }

    /** The first column of the first row the query gives for the value; null when there is none. */
    static String firstValue(String sql, Object value) {
        if (value == null) {
            return null;
        }
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql)) {
            ps.setObject(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot read the value for " + value, e);
            return null;
        }
    }

    /** Plain: no device is stored here. */
    public Long addMODetails(com.adventnet.nms.topodb.ManagedObject mo) {
        return null;
    }

    public String getDisplayNameForID(Long mappedDevMoid) {
        return firstValue("SELECT DISPLAYNAME FROM ManagedObject WHERE MOID = ?", mappedDevMoid);
    }

    public String getMONameForId(Long devMoId) {
        return firstValue("SELECT NAME FROM ManagedObject WHERE MOID = ?", devMoId);
    }

    public Long getMoID(String devMoName) {
        String moid = firstValue("SELECT MOID FROM ManagedObject WHERE NAME = ?", devMoName);
        return moid == null ? null : Long.valueOf(moid);
    }
}
