// Stand-in for the surrounding monitoring server (AlarmCacheHandler): an entity's alarm is its latest event in
// the Event table that the event manager writes.
package com.me.opmanager.server.cache;

import com.adventnet.management.transaction.ConnectionPool;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlarmCacheHandler {

    private static final Logger LOGGER = Logger.getLogger(AlarmCacheHandler.class.getName());
    private static final AlarmCacheHandler INSTANCE = new AlarmCacheHandler();

    public static AlarmCacheHandler getInstance() {
        return INSTANCE;
    }

    /** Null when the entity has no event. */
    public AlarmCache getAlarmCache(String entity) {
        String sql = "SELECT SEVERITY, TEXT FROM Event WHERE ENTITY = ? ORDER BY EVENTID DESC LIMIT 1";
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql)) {
            ps.setString(1, entity);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new AlarmCache(rs.getInt(1), rs.getString(2)) : null;
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot read the alarm of " + entity, e);
            return null;
        }
    }
}
