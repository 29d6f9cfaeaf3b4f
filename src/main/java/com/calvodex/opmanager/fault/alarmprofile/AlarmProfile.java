package com.calvodex.opmanager.fault.alarmprofile;

/**
 * An alarm rule: whether its alarms are managed, and the severity it raises them with.
 */
public class AlarmProfile {

    private final boolean manage;
    private final int triggerSeverity;

    public AlarmProfile(boolean manage, int triggerSeverity) {
        this.manage = manage;
        this.triggerSeverity = triggerSeverity;
    }

    public boolean getManage() {
        return manage;
    }

    public int getTriggerSeverity() {
        return triggerSeverity;
    }
}
