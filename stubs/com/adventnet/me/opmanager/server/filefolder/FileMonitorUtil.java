// Stand-in for the surrounding monitoring server (FileMonitorUtil): a file or folder monitor's reading from an agent
// stored in FileFolderMonitorData with the monitor's collection time, one row an attribute. The agent's attributes are
// not in the first commit: the FILEMONITOR / FOLDERMONITOR map is taken to hold the reading's attributes as
// name and value (e.g. {"FileExists":"true","FileSize":"2048","ModifiedTime":"1765962000000"} for a file,
// {"FileCount":"3","FolderSize":"4096"} for a folder), stored as they come.
package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.management.transaction.ConnectionPool;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileMonitorUtil {

    private static final Logger LOGGER = Logger.getLogger(FileMonitorUtil.class.getName());

    public static void saveFileMonDataUsingAgent(FileMonitorObject fileObj, Map fileAttrData) {
        store((Long) fileObj.getFileMonitorID(), fileObj.lastPolledTime, fileAttrData);
    }

    public static void saveFolderMonDataUsingAgent(FolderMonitorObject folderObj, Map fileAttrData) {
        store((Long) folderObj.getFolderMonitorID(), folderObj.lastPolledTime, fileAttrData);
    }

    private static void store(long monitorId, long time, Map attributes) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO FileFolderMonitorData (MONITORID, TTIME, NAME, VAL) VALUES (?, ?, ?, ?)")) {
            for (Object entry : attributes.entrySet()) {
                ps.setLong(1, monitorId);
                ps.setLong(2, time);
                ps.setString(3, String.valueOf(((Map.Entry) entry).getKey()));
                ps.setString(4, String.valueOf(((Map.Entry) entry).getValue()));
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot store the reading of monitor " + monitorId, e);
        }
    }
}
