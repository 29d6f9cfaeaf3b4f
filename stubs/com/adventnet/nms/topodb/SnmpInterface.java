// Stand-in for the surrounding server's network-management core (SnmpInterface): an interface of a device.
package com.adventnet.nms.topodb;

public class SnmpInterface extends ManagedObject {

    private boolean hcTraffic;
    private long ifSpeedIn;
    private long ifSpeedOut;

    public boolean getHcTraffic() {
        return hcTraffic;
    }

    public void setHcTraffic(boolean hcTraffic) {
        this.hcTraffic = hcTraffic;
    }

    public long getIfSpeedIn() {
        return ifSpeedIn;
    }

    public void setIfSpeedIn(long ifSpeedIn) {
        this.ifSpeedIn = ifSpeedIn;
    }

    public long getIfSpeedOut() {
        return ifSpeedOut;
    }

    public void setIfSpeedOut(long ifSpeedOut) {
        this.ifSpeedOut = ifSpeedOut;
    }
}
