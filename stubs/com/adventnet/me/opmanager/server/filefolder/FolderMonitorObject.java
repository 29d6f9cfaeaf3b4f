// Stand-in for the surrounding monitoring server (FolderMonitorObject).
package com.adventnet.me.opmanager.server.filefolder;

import java.util.Map;

public class FolderMonitorObject {

    public Object getAlertBasedOn() {
        return null;
    }

    public Map getFilterBasedThresh() {
        return null;
    }

    public Object getFolderMonitorID() {
        return null;
    }

    public Object getFolderPath() {
        return null;
    }

    public Object getPollInterval() {
        return null;
    }

    public Object getWildCard() {
        return null;
    }

    public boolean isSubFolder() {
        return false;
    }

    public void setLastPolledTime(long collectionTime) {}
}
