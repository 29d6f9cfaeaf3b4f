// Stand-in for the surrounding monitoring server (DeviceCache): a device as its topology tables hold it.
package com.me.opmanager.server.cache;

public class DeviceCache {

    private final Long moID;
    private final String name;
    private final String displayName;
    private final Integer state;
    private final boolean managed;
    private final String ipAddress;
    private final String dnsName;
    private final String serialNumber;
    private final String vendorID;
    private final boolean availabilityNode;

    DeviceCache(Long moID, String name, String displayName, Integer state, boolean managed, String ipAddress, String dnsName,
            String serialNumber, String vendorID, boolean availabilityNode) {
        this.moID = moID;
        this.name = name;
        this.displayName = displayName;
        this.state = state;
        this.managed = managed;
        this.ipAddress = ipAddress;
        this.dnsName = dnsName;
        this.serialNumber = serialNumber;
        this.vendorID = vendorID;
        this.availabilityNode = availabilityNode;
    }

    public boolean getAvailabilityNode() {
        return availabilityNode;
    }

    public String getDNSName() {
        return dnsName;
    }

    public String getDnsName() {
        return dnsName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public boolean getManaged() {
        return managed;
    }

    public Long getMoID() {
        return moID;
    }

    public String getName() {
        return name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Integer getState() {
        return state;
    }

    public String getVendorID() {
        return vendorID;
    }
}
