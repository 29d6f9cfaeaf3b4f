// Stand-in for the surrounding server's network-management core (TopoObject): a device with an address.
package com.adventnet.nms.topodb;

public class TopoObject extends ManagedObject {

    protected boolean isSNMP;
    protected String ipAddress;

    public void setIsSNMP(boolean isSNMP) {
        this.isSNMP = isSNMP;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
