// Stand-in for the surrounding server's network-management core (Event): an event as the event manager stores it.
package com.adventnet.nms.eventdb;

import java.util.Properties;

public class Event {

    String alarmCode;
    String category;
    String displayName;
    String entity;
    String eventType;
    String source;
    String text;
    /** 0 while unset; 5 is the clear severity, 6 the information one. */
    int severity;
    /** The event's time, 0 while unset (the event manager then takes the time it stores it). */
    long time;
    final Properties userProperties = new Properties();

    public String getSource() {
        return source;
    }

    public void setAlarmCode(String alarmCode) {
        this.alarmCode = alarmCode;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public void setClearSeverity() {
        severity = 5;
    }

    public void setInfoSeverity() {
        severity = 6;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUserProperty(String key, String value) {
        userProperties.setProperty(key, value);
    }
}
