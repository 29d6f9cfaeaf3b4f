/*
 * One event record that AgentEventCacheHandler creates and updates under its lock while other
 * threads read it through the getters. The fields that change after construction are volatile, so
 * readers see the latest values.
 */
package com.calvodex.opmanager.agent.tracker;

/**
 * One tracked event of an agent: its first and last occurrence since it was last written to the
 * AgentEventTrack partition.
 */
public class AgentEventCache {

    private final String key;
    private final long startTime;
    private volatile long lastTime;
    private final int agentType;
    private volatile String clientJsonStr;
    private volatile String additionalInfo;
    /**
     * Once this is true, AgentEventCacheHandler no longer updates the entry, and removePersisted
     * drops it.
     */
    private volatile boolean persisted;

    AgentEventCache(String key, int agentType, String clientJsonStr, String additionalInfo, long time) {
        this.key = key;
        this.agentType = agentType;
        this.startTime = time;
        // startTime and lastTime start equal; later updates move only lastTime.
        update(clientJsonStr, additionalInfo, time);
    }

    /**
     * Package-private, so only code in the tracker package changes an entry.
     */
    void update(String clientJsonStr, String additionalInfo, long time) {
        this.lastTime = time;
        this.clientJsonStr = clientJsonStr;
        this.additionalInfo = additionalInfo;
    }

    public String getKey() {
        return key;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLastTime() {
        return lastTime;
    }

    public int getAgentType() {
        return agentType;
    }

    public String getClientJsonStr() {
        return clientJsonStr;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }
}
