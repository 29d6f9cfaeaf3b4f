// Stand-in for the surrounding monitoring server (DCObject): a device whose properties data collection reads.
package com.adventnet.me.opmanager.topodb;

public class DCObject extends OpManagerObject {

    public String getVersionNumber() {
        return properties.getProperty("versionNumber");
    }
}
