// Stand-in for the surrounding monitoring server (FileMonitorDBUtil): a file monitor's status in the
// FILEMONITORSTATUS table.
package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.persistence.DataObject;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class FileMonitorDBUtil {

    public void addFileMonitorStatus(DataObject dataObject, long monitorId, String checkType) {}

    public static Map getAllFileMonitorsForDevice(long moId) {
        return null;
    }

    public static Map getAllFolderMonitorsForDevice(Long moId) {
        return null;
    }

    public static Map getAllFolderMonitorsForDevice(long moid) {
        return null;
    }

    public List getFolderDetails(long deviceMOID) {
        return null;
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
