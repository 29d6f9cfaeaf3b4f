// Stand-in for the surrounding server's network-management core (Node): a device's SNMP settings.
package com.adventnet.nms.topodb;

public class Node extends TopoObject {

    protected int snmpport = 161;
    protected String community = "public";
    protected String version = "v1";

    public int getSnmpport() {
        return snmpport;
    }

    public String getCommunity() {
        return community;
    }

    public String getVersion() {
        return version;
    }
}
