/*
 * Hardware-sensor helpers keyed by a device's managed-object name or its id.
 */
package com.calvodex.opmanager.hardwaremonitoring.util;

public class HardwareSensorUtil {

    public static void enableorDisableHWforDevice(String mappedDevMoName, String arg1) {}

    public static boolean isHWMonitored(Long mappedDevMoid) {
        return false;
    }
}
