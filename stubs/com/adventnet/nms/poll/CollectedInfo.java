// Stand-in for the surrounding server's network-management core (CollectedInfo): the values (or errors)
// collected from one device at one time, per monitor and instance, in the order they were set.
package com.adventnet.nms.poll;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CollectedInfo {

    /** One collected value or error of a monitor; value is null for an error. */
    static final class Entry {
        final PolledData pd;
        final String instance;
        final Object value;
        final String error;

        Entry(PolledData pd, String instance, Object value, String error) {
            this.pd = pd;
            this.instance = instance;
            this.value = value;
            this.error = error;
        }
    }

    final List<Entry> entries = new ArrayList<>();
    private String agent;
    long time;
    long storeTime;

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setStoreTime(long storeTime) {
        this.storeTime = storeTime;
    }

    public void setValue(PolledData pd, String value, String instance) {
        entries.add(new Entry(pd, instance, value, null));
    }

    public void setValue(PolledData pd, double value, String instance) {
        entries.add(new Entry(pd, instance, value, null));
    }

    public void setValue(PolledData pd, long value, String instance) {
        entries.add(new Entry(pd, instance, value, null));
    }

    public void setErrorMessage(PolledData pd, String message) {
        entries.add(new Entry(pd, null, null, message));
    }

    /** The instances with a value of the monitor with this key. */
    public Vector getInstances(String key) {
        Vector instances = new Vector();
        entries.stream().filter(e -> e.value != null && e.pd.getKey().equals(key)).forEach(e -> instances.add(e.instance));
        return instances;
    }

    /** The values of the monitor with this key, in the order of getInstances. */
    public Vector getValue(String key) {
        Vector values = new Vector();
        entries.stream().filter(e -> e.value != null && e.pd.getKey().equals(key)).forEach(e -> values.add(e.value));
        return values;
    }
}
