// Stand-in for the surrounding monitoring server (PolledDataCache): a monitor's last poll time, period and activity.
package com.me.opmanager.server.cache;

public class PolledDataCache {

    private final long lastTimeValue;
    private final int period;
    private final boolean active;

    PolledDataCache(long lastTimeValue, int period, boolean active) {
        this.lastTimeValue = lastTimeValue;
        this.period = period;
        this.active = active;
    }

    public boolean getActive() {
        return active;
    }

    public long getLastTimeValue() {
        return lastTimeValue;
    }

    public int getPeriod() {
        return period;
    }
}
