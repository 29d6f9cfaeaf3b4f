// Stand-in for the surrounding monitoring server (FileMonitorObject).
package com.adventnet.me.opmanager.server.filefolder;

public class FileMonitorObject {

    public Object getFileMonitorID() {
        return null;
    }

    public Object getFileNameRegexCondition() {
        return null;
    }

    public String getFileNameRegexPattern() {
        return null;
    }

    public String getFilePath() {
        return null;
    }

    public boolean getIsRegex() {
        return false;
    }

    public Object getPollInterval() {
        return null;
    }

    public void setLastPolledTime(long collectionTime) {}
}
