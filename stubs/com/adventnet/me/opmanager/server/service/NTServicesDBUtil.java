// Stand-in for the surrounding monitoring server (NTServicesDBUtil): the count of a device's Windows service
// monitors (its active NTSERVICE polled data, see WinServicesDBUtil).
package com.adventnet.me.opmanager.server.service;

import com.adventnet.management.transaction.ConnectionPool;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class NTServicesDBUtil {

    private static final NTServicesDBUtil INSTANCE = new NTServicesDBUtil();

    public static NTServicesDBUtil getInstance() {
        return INSTANCE;
    }

    public int getDevNTServicesCount(Long moId) {
        String sql = "SELECT COUNT(*) FROM PolledData pd JOIN ManagedObject m ON m.NAME = pd.PARENTOBJ"
                + " WHERE m.MOID = ? AND pd.PROTOCOL = 'NTSERVICE' AND pd.ACTIVE = 'true'";
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql)) {
            ps.setLong(1, moId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
