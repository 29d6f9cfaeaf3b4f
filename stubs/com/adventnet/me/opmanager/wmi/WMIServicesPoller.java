// Stand-in for the surrounding monitoring server (WMIServicesPoller).
package com.adventnet.me.opmanager.wmi;

import com.adventnet.persistence.DataObject;
import java.util.Map;

public class WMIServicesPoller {

    public DataObject getApplicationServicesForDevice(String devName, String arg1) {
        return null;
    }

    public Object saveServicesPollsUsingAgent(Map processData) {
        return null;
    }
}
