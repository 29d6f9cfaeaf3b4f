// Stand-in for the surrounding monitoring server (FileMonitorUtil).
package com.adventnet.me.opmanager.server.filefolder;

import java.util.Map;

public class FileMonitorUtil {

    public static void saveFileMonDataUsingAgent(FileMonitorObject fileObj, Map fileAttrData) {}

    public static void saveFolderMonDataUsingAgent(FolderMonitorObject folderObj, Map fileAttrData) {}
}
