// Stand-in for the surrounding server's network-management core (MultiplePolledData): a monitor with one value
// per instance, under the poll id of the monitor it stands for.
package com.adventnet.nms.poll;

public class MultiplePolledData extends PolledData {

    public MultiplePolledData() {
        setIsMultiplePolledData(true);
    }

    /** Takes the monitor's name, device, oid, policy, period and value type. */
    public void setMonitorStatistics(PolledData pd) {
        setName(pd.getName());
        setAgent(pd.getAgent());
        setOid(pd.getOid());
        setPolicyName(pd.getPolicyName());
        setPeriod(pd.getPeriod());
        setNumericType(pd.getNumericType());
        setLastTimeValue(pd.getLastTimeValue());
    }
}
