// Stand-in for the surrounding monitoring server (FileMonitorDBUtil).
package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.persistence.DataObject;
import java.util.List;
import java.util.Map;

public class FileMonitorDBUtil {

    public void addFileMonitorStatus(DataObject dataObject, long arg1, String arg2) {}

    public static Map getAllFileMonitorsForDevice(long moId) {
        return null;
    }

    public static Map getAllFolderMonitorsForDevice(Long moId) {
        return null;
    }

    public static Map getAllFolderMonitorsForDevice(long arg0) {
        return null;
    }

    public List getFolderDetails(long deviceMOID) {
        return null;
    }

    private static final FileMonitorDBUtil INSTANCE = new FileMonitorDBUtil();

    public static FileMonitorDBUtil getInstance() {
        return INSTANCE;
    }
}
