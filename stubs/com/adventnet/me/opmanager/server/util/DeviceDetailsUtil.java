// Stand-in for the surrounding monitoring server (DeviceDetailsUtil): a device's polling properties read from
// the ManagedObject table.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

public class DeviceDetailsUtil {

    /** moID, state, pollEnabled and pollPeriod (seconds) of the device; null when there is no such device. */
    public static Properties getMOProperties(String name) throws Exception {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT MOID, STATE, MANAGED, POLLINTERVAL FROM ManagedObject WHERE NAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Properties props = new Properties();
                props.setProperty("moID", String.valueOf(rs.getLong(1)));
                props.setProperty("state", String.valueOf(rs.getInt(2)));
                props.setProperty("pollEnabled", String.valueOf(rs.getBoolean(3)));
                props.setProperty("pollPeriod", String.valueOf(rs.getInt(4)));
                return props;
            }
        }
    }
}
