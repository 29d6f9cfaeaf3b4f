// Stand-in for the surrounding monitoring server (FileMonitorDBUtil): a device's file monitors (filemonitors,
// FILEMONITORADDNLPROPS) and folder monitors (foldermonitors), both mapped to it in filemonitorsvsmoid, and a
// monitor's status per check in the FILEMONITORSTATUS table.
package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileMonitorDBUtil {

    private static final Logger LOGGER = Logger.getLogger(FileMonitorDBUtil.class.getName());

    /** Adds the monitor's status row for the check (clear, active) to the data object, unless the monitor has one. */
    public void addFileMonitorStatus(DataObject dataObject, long monitorId, String checkType) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT 1 FROM FILEMONITORSTATUS WHERE MONITORID = ? AND CHECKTYPE = ?")) {
            ps.setLong(1, monitorId);
            ps.setString(2, checkType);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return;
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot read the status of monitor " + monitorId, e);
            return;
        }
        Row row = new Row("FILEMONITORSTATUS");
        row.set("MONITORID", monitorId);
        row.set("CHECKTYPE", checkType);
        row.set("STATUS", 5);
        row.set("ACTIVE", 1);
        row.set("RETRYCOUNT", 0);
        row.set("UPDATEDTIME", System.currentTimeMillis());
        dataObject.addRow(row);
    }

    /** Reads a monitor of a device from the current row of a query. */
    private interface MonitorReader {
        Object read(ResultSet rs) throws SQLException;
    }

    /** The device's monitors the query (its device id the parameter) gives, by their id (Long, the first column); null when they cannot be read. */
    private static Map readMonitors(String sql, long moId, MonitorReader reader) {
        Map monitors = new LinkedHashMap();
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql)) {
            ps.setLong(1, moId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    monitors.put(rs.getLong(1), reader.read(rs));
                }
            }
            return monitors;
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot read the monitors of device " + moId, e);
            return null;
        }
    }

    /** The device's file monitors by their id, in id order. */
    public static Map getAllFileMonitorsForDevice(long moId) {
        return readMonitors("SELECT f.FILEMONITORID, f.FILEPATH, f.POLLINTERVAL, p.ISREGEX, p.FILENAMEREGEXPATTERN, p.FILENAMEREGEXCONDITION FROM filemonitors f"
                + " JOIN filemonitorsvsmoid v ON v.FILEFOLDERMONITORID = f.FILEMONITORID LEFT JOIN FILEMONITORADDNLPROPS p ON p.FILEMONITORID = f.FILEMONITORID"
                + " WHERE v.DEVICEID = ? ORDER BY f.FILEMONITORID", moId,
                rs -> new FileMonitorObject(rs.getLong(1), rs.getString(2), (Integer) rs.getObject(3), rs.getBoolean(4), rs.getString(5), rs.getString(6)));
    }

    public static Map getAllFolderMonitorsForDevice(Long moId) {
        return getAllFolderMonitorsForDevice(moId.longValue());
    }

    /** The device's folder monitors by their id, in id order. */
    public static Map getAllFolderMonitorsForDevice(long moid) {
        return readMonitors("SELECT f.FOLDERMONITORID, f.FOLDERPATH, f.POLLINTERVAL, f.SUBFOLDER, f.WILDCARD, f.ALERTBASEDON, f.FILESIZE, f.SIZECOND, f.FILEAGE, f.AGECOND"
                + " FROM foldermonitors f JOIN filemonitorsvsmoid v ON v.FILEFOLDERMONITORID = f.FOLDERMONITORID WHERE v.DEVICEID = ? ORDER BY f.FOLDERMONITORID", moid, rs -> {
                    FolderMonitorObject folder = new FolderMonitorObject(rs.getLong(1), rs.getString(2), (Integer) rs.getObject(3), rs.getBoolean(4),
                            rs.getString(5), rs.getString(6));
                    folder.addFilter("FileSize", "fileSize", rs.getString(7), "sizeCond", rs.getString(8));
                    folder.addFilter("FileAge", "fileAge", rs.getString(9), "ageCond", rs.getString(10));
                    return folder;
                });
    }

    /** The device's folder monitors, each as its foldermonitorid. */
    public List getFolderDetails(long deviceMOID) {
        List details = new ArrayList();
        Map monitors = getAllFolderMonitorsForDevice(deviceMOID);
        if (monitors != null) {
            for (Object id : monitors.keySet()) {
                Properties folder = new Properties();
                folder.setProperty("foldermonitorid", String.valueOf(id));
                details.add(folder);
            }
        }
        return details;
    }

    /** Stores the monitor's status (an alarm severity) for the check type, replacing the one before. */
    public void updateFileMonitorStatus(long monitorId, String checkType, int status, int active, int retryCount) throws SQLException {
        try (PreparedStatement delete = ConnectionPool.getInstance().getPreparedStatement("DELETE FROM FILEMONITORSTATUS WHERE MONITORID = ? AND CHECKTYPE = ?");
                PreparedStatement insert = ConnectionPool.getInstance().getPreparedStatement(
                        "INSERT INTO FILEMONITORSTATUS (MONITORID, CHECKTYPE, STATUS, ACTIVE, RETRYCOUNT, UPDATEDTIME) VALUES (?, ?, ?, ?, ?, ?)")) {
            delete.setLong(1, monitorId);
            delete.setString(2, checkType);
            delete.executeUpdate();
            insert.setLong(1, monitorId);
            insert.setString(2, checkType);
            insert.setInt(3, status);
            insert.setInt(4, active);
            insert.setInt(5, retryCount);
            insert.setLong(6, System.currentTimeMillis());
            insert.executeUpdate();
        }
    }

    private static final FileMonitorDBUtil INSTANCE = new FileMonitorDBUtil();

    public static FileMonitorDBUtil getInstance() {
        return INSTANCE;
    }
}
