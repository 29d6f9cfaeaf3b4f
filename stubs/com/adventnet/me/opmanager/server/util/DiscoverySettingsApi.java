// Stand-in for the surrounding monitoring server (DiscoverySettingsApi): deleting a device hands it to the agent
// deletion hook (AgentDetailsUtil.handleAgentDeletion), then removes the rows discovery keeps for it and its polled data.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DiscoverySettingsApi {

    /** 0 once the device is deleted, -1 when there is no such device or it cannot be deleted. */
    public static int deleteObject(String userId, String agentMappedDevice) {
        try {
            String moid;
            try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT MOID FROM ManagedObject WHERE NAME = ?")) {
                ps.setString(1, agentMappedDevice);
                try (ResultSet rs = ps.executeQuery()) {
                    moid = rs.next() ? rs.getString(1) : null;
                }
            }
            if (moid == null) {
                return -1;
            }
            AgentDetailsUtil.handleAgentDeletion(agentMappedDevice, moid);
            for (String column : new String[] {"ManagedObject.NAME", "TopoObject.NAME", "Node.NAME", "OpManagerObject.NAME", "CustomFieldsForDevices.DEVICENAME", "PolledData.AGENT"}) {
                DataAccess.delete(new Criteria(new Column(column.split("\\.")[0], column.split("\\.")[1]), agentMappedDevice, 0));
            }
            return 0;
        } catch (SQLException | DataAccessException e) {
            return -1;
        }
    }

    public static void getHandle() {}
}
