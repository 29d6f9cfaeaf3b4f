// Stand-in for the surrounding server's ITOM plug-in framework (PluginFrameworkUtil): the communication keys
// that plug-in clients (such as agents) present, kept in the PluginCommunicationKey table.
package com.adventnet.me.itom.plugin;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PluginFrameworkUtil {

    private static final PluginFrameworkUtil INSTANCE = new PluginFrameworkUtil();

    public static PluginFrameworkUtil getInstance() {
        return INSTANCE;
    }

    /** Makes a new random key for the client type unless it has one; false when it cannot be stored. */
    public boolean addCommunicationKey(String clientType) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(
                "INSERT INTO PluginCommunicationKey (CLIENTTYPE, COMMKEY) VALUES (?, ?) ON CONFLICT (CLIENTTYPE) DO NOTHING")) {
            ps.setString(1, clientType);
            ps.setString(2, ITOMSecurityUtil.getInstance().getSecureRandomKey());
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /** The client type's key; "" when it has none. */
    public String getCommunicationKey(String clientType) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT COMMKEY FROM PluginCommunicationKey WHERE CLIENTTYPE = ?")) {
            ps.setString(1, clientType);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : "";
            }
        } catch (SQLException e) {
            return "";
        }
    }
}
