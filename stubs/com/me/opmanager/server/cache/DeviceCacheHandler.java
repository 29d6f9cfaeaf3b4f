// Stand-in for the surrounding monitoring server (DeviceCacheHandler): devices read from the ManagedObject,
// TopoObject and OpManagerObject tables, by name or MOID.
package com.me.opmanager.server.cache;

import com.adventnet.management.transaction.ConnectionPool;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceCacheHandler {

    private static final Logger LOGGER = Logger.getLogger(DeviceCacheHandler.class.getName());
    private static final DeviceCacheHandler INSTANCE = new DeviceCacheHandler();
    private static final String SELECT = "SELECT m.MOID, m.NAME, m.DISPLAYNAME, m.STATE, m.MANAGED, t.IPADDRESS, t.DNSNAME, o.SERIALNUMBER, o.VENDORID, o.ISAVAILABILITYNODE"
            + " FROM ManagedObject m LEFT JOIN TopoObject t ON t.NAME = m.NAME LEFT JOIN OpManagerObject o ON o.NAME = m.NAME WHERE ";

    public static DeviceCacheHandler getInstance() {
        return INSTANCE;
    }

    public DeviceCache getDevice(Long moID) {
        return moID == null ? null : read(SELECT + "m.MOID = ?", moID);
    }

    /** Null when there is no such device. */
    public DeviceCache getDevice(String name) {
        return read(SELECT + "m.NAME = ?", name);
    }

    /** -1 when there is no such device. */
    public long getDeviceMoID(String name) {
        DeviceCache device = getDevice(name);
        return device == null ? -1 : device.getMoID();
    }

    private DeviceCache read(String sql, Object key) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql)) {
            ps.setObject(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                return new DeviceCache(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getBoolean(5), rs.getString(6),
                        rs.getString(7), rs.getString(8), rs.getString(9), rs.getBoolean(10));
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot read the device " + key, e);
            return null;
        }
    }
}
