// Stand-in for the surrounding monitoring server (FileMonitorObject): a file monitor of a device, as read from
// filemonitors and FILEMONITORADDNLPROPS (a regex monitor's path holds ${FileNamePattern}, its pattern), and the
// time of its last reading.
package com.adventnet.me.opmanager.server.filefolder;

public class FileMonitorObject {

    private final Long fileMonitorID;
    private final String filePath;
    private final Integer pollInterval;
    private final boolean isRegex;
    private final String fileNameRegexPattern;
    private final String fileNameRegexCondition;
    /** The collection time of the reading being stored, 0 before the first one. */
    long lastPolledTime;

    FileMonitorObject(Long fileMonitorID, String filePath, Integer pollInterval, boolean isRegex, String fileNameRegexPattern,
            String fileNameRegexCondition) {
        this.fileMonitorID = fileMonitorID;
        this.filePath = filePath;
        this.pollInterval = pollInterval;
        this.isRegex = isRegex;
        this.fileNameRegexPattern = fileNameRegexPattern;
        this.fileNameRegexCondition = fileNameRegexCondition;
    }

    public Object getFileMonitorID() {
        return fileMonitorID;
    }

    public Object getFileNameRegexCondition() {
        return fileNameRegexCondition;
    }

    public String getFileNameRegexPattern() {
        return fileNameRegexPattern;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean getIsRegex() {
        return isRegex;
    }

    public Object getPollInterval() {
        return pollInterval;
    }

    public void setLastPolledTime(long collectionTime) {
        lastPolledTime = collectionTime;
    }
}
