// Stand-in for the surrounding monitoring server (InterfaceCache): an interface of a device, as the interface store takes it.
package com.me.opmanager.server.cache;

import com.adventnet.nms.topodb.SnmpInterface;

public class InterfaceCache {

    private final DeviceCache device;
    private final SnmpInterface snmpInterface;

    public InterfaceCache(DeviceCache device, SnmpInterface snmpInterface) {
        this.device = device;
        this.snmpInterface = snmpInterface;
    }

    /** The interface's name (the PARENTOBJ of its polled data). */
    public String getName() {
        return snmpInterface.getName();
    }
}
