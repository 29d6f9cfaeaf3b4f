package com.calvodex.opmanager.fault.alarmsuppression;

import com.adventnet.nms.util.NmsUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Alarm suppression as configured in the ALARMSUPPRESSION table: a row names a device and, when it
 * names no monitor type, suppresses every alarm of the device; otherwise it suppresses the alarms of
 * that monitor type, of one monitor when MONITORID is set. SUPPRESSTILL (ms) ends it; NULL never does.
 */
public class SuppressAlarmDBUtil {

    private static final Logger LOGGER = Logger.getLogger("SuppressAlarmDBUtil");

    /** Whether the monitor's alarms, or all alarms of its device, are suppressed now. */
    public static boolean isElementInSuppressionStateIncDevice(String deviceName, int monitorTypeId, String monitorId, String instance) {
        String query = "SELECT 1 FROM ALARMSUPPRESSION WHERE DEVICENAME = ? AND (SUPPRESSTILL IS NULL OR SUPPRESSTILL > ?)"
                + " AND (MONITORTYPEID IS NULL OR (MONITORTYPEID = ? AND (MONITORID IS NULL OR MONITORID = ?)"
                + " AND (INSTANCE IS NULL OR INSTANCE = ?)))";
        try (PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query)) {
            ps.setString(1, deviceName);
            ps.setLong(2, System.currentTimeMillis());
            ps.setInt(3, monitorTypeId);
            ps.setString(4, monitorId);
            ps.setString(5, instance);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking the alarm suppression of " + deviceName, e);
            return false;
        }
    }
}
