// Stand-in for the surrounding monitoring server (AlarmCache): an entity's current alarm.
package com.me.opmanager.server.cache;

public class AlarmCache {

    private final int severity;
    private final String message;

    public AlarmCache(int severity, String message) {
        this.severity = severity;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getSeverity() {
        return severity;
    }
}
