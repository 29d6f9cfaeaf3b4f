// Stand-in for the surrounding monitoring server (FolderMonitorObject): a folder monitor of a device, as read from
// foldermonitors, its file size and file age filters, and the time of its last reading.
package com.adventnet.me.opmanager.server.filefolder;

import java.util.HashMap;
import java.util.Map;

public class FolderMonitorObject {

    private final Long folderMonitorID;
    private final String folderPath;
    private final Integer pollInterval;
    private final boolean subFolder;
    private final String wildCard;
    private final String alertBasedOn;
    private final Map filterBasedThresh = new HashMap();
    /** The collection time of the reading being stored, 0 before the first one. */
    long lastPolledTime;

    FolderMonitorObject(Long folderMonitorID, String folderPath, Integer pollInterval, boolean subFolder, String wildCard, String alertBasedOn) {
        this.folderMonitorID = folderMonitorID;
        this.folderPath = folderPath;
        this.pollInterval = pollInterval;
        this.subFolder = subFolder;
        this.wildCard = wildCard;
        this.alertBasedOn = alertBasedOn;
    }

    /** Adds a filter ("FileSize" with fileSize and sizeCond, "FileAge" with fileAge and ageCond) when its value is set. */
    void addFilter(String filter, String valueKey, String value, String condKey, String cond) {
        if (value != null) {
            Map thresh = new HashMap();
            thresh.put(valueKey, value);
            thresh.put(condKey, cond);
            filterBasedThresh.put(filter, thresh);
        }
    }

    public Object getAlertBasedOn() {
        return alertBasedOn;
    }

    public Map getFilterBasedThresh() {
        return filterBasedThresh;
    }

    public Object getFolderMonitorID() {
        return folderMonitorID;
    }

    public Object getFolderPath() {
        return folderPath;
    }

    public Object getPollInterval() {
        return pollInterval;
    }

    public Object getWildCard() {
        return wildCard;
    }

    public boolean isSubFolder() {
        return subFolder;
    }

    public void setLastPolledTime(long collectionTime) {
        lastPolledTime = collectionTime;
    }
}
