// Stand-in for the surrounding monitoring server (OpManagerServerUtil); its field aliases name the custom-field
// column that holds a device's serial number (UDF1 of CustomFieldsForDevices).
package com.adventnet.me.opmanager.server.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import java.util.List;

public class OpManagerServerUtil {

    public static Map<String, Long> auditOperations = new HashMap<>();

    public static Map<String, String> fieldAlaisNames = new HashMap<>(Map.of("SerialNumber", "UDF1"));

    public static List getDefaultWMIBasedMultipleNodeGraphs() {
        return new ArrayList();
    }

    public static String getNTPServerForDevice(long moID) {
        return null;
    }
}
