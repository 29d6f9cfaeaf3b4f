// Stand-in for the surrounding monitoring server (DevicePackageHandler).
package com.adventnet.me.opmanager.server.devicetype;

/**
 * A vendor's ID is its name.
 */
public class DevicePackageHandler {

    private static final DevicePackageHandler INSTANCE = new DevicePackageHandler();

    public static DevicePackageHandler getInstance() {
        return INSTANCE;
    }

    public String getVendorID(String vendorName) {
        return vendorName;
    }
}
