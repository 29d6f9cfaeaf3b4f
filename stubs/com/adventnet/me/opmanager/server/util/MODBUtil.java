// Stand-in for the surrounding monitoring server (MODBUtil): a device's names read from ManagedObject by its MOID.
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

    /** Plain: no device is stored here. */
    public Long addMODetails(com.adventnet.nms.topodb.ManagedObject mo) {
        return null;
    }

    public String getDisplayNameForID(Long mappedDevMoid) {
        return getColumn("DISPLAYNAME", mappedDevMoid);
    }

    public String getMONameForId(Long devMoId) {
        return getColumn("NAME", devMoId);
    }

    /** The column (NAME or DISPLAYNAME) of the device, or null when there is none. */
    private static String getColumn(String column, Long moId) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT " + column + " FROM ManagedObject WHERE MOID = ?")) {
            ps.setObject(1, moId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot read the device " + moId, e);
            return null;
        }
    }

    public Long getMoID(String devMoName) {
        return null;
    }
}
