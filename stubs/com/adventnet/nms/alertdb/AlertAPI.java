// Stand-in for the surrounding server's network-management core (AlertAPI): an entity's alert stands for its
// events in the Event table (as EventMgr writes them); deleting the alert deletes them.
package com.adventnet.nms.alertdb;

import com.adventnet.management.transaction.ConnectionPool;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AlertAPI {

    /** The entity's alert; null when it has no event. No lock is held here. */
    public Alert checkOutIfAvailable(String entity) throws SQLException {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT 1 FROM Event WHERE ENTITY = ? LIMIT 1")) {
            ps.setString(1, entity);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new Alert(entity) : null;
            }
        }
    }

    public void deleteAlert(Alert alert, boolean arg1) throws SQLException {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("DELETE FROM Event WHERE ENTITY = ?")) {
            ps.setString(1, alert.entity);
            ps.executeUpdate();
        }
    }
}
