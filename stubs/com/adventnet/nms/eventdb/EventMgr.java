// Stand-in for the surrounding server's network-management core (EventMgr): events are written to the Event
// table, and an entity's current alarm is its latest event there. No alarm rules are kept here.
package com.adventnet.nms.eventdb;

import com.adventnet.management.transaction.ConnectionPool;
import com.calvodex.opmanager.fault.alarmprofile.AlarmProfile;
import com.me.opmanager.server.cache.AlarmCache;
import com.me.opmanager.server.cache.AlarmCacheHandler;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class EventMgr {

    public static EventMgr emgr = new EventMgr();

    public void addEvent(Event evt) throws SQLException {
        String sql = "INSERT INTO Event (ENTITY, SOURCE, DISPLAYNAME, CATEGORY, ALARMCODE, EVENTTYPE, SEVERITY, TEXT, USERPROPERTIES, TTIME)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql)) {
            ps.setString(1, evt.entity);
            ps.setString(2, evt.source);
            ps.setString(3, evt.displayName);
            ps.setString(4, evt.category);
            ps.setString(5, evt.alarmCode);
            ps.setString(6, evt.eventType);
            ps.setInt(7, evt.severity);
            ps.setString(8, evt.text);
            ps.setString(9, evt.userProperties.toString());
            ps.setLong(10, evt.time > 0 ? evt.time : System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    public AlarmCache getCurrentAlarm(String entity) {
        return AlarmCacheHandler.getInstance().getAlarmCache(entity);
    }

    /** No alarm rules are kept by this stand-in. */
    public AlarmProfile getDefAlarmRule(String defRuleIdentifier) {
        return null;
    }

    /** The severity of the entity's current alarm; 5 (clear) when it has none. */
    public Integer getPreviousAlarmSeverity(String entity) {
        AlarmCache alarm = getCurrentAlarm(entity);
        return alarm == null ? 5 : alarm.getSeverity();
    }
}
