/*
 * Collects agent events into lists keyed by agent and group, then lets a writer read, mark and
 * remove them. recordEvent adds or updates an entry under the object lock and counts new entries.
 * peekEntries hands out a copy of a list for reading, and removePersisted drops the entries marked
 * persisted and lowers the count. While flushInProgress is set, each occurrence starts a new
 * entry.
 */
package com.calvodex.opmanager.agent.tracker;

import com.calvodex.opmanager.agent.logger.AgentLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracked agent events held in memory by "agentKey|group" until {@link AgentEventSyncHandler}
 * writes them. A repeated event updates its entry; while a flush runs, it starts a new entry, so
 * an occurrence is never lost to an entry that is being written. Reaching {@link #MAX_CACHED_ENTRIES}
 * fires the flush trigger.
 */
public class AgentEventCacheHandler {

    private static final AgentEventCacheHandler INSTANCE = new AgentEventCacheHandler();
    private static final String SEPARATOR = "|";
    /**
     * Counted over all groups together, not per key.
     */
    static final int MAX_CACHED_ENTRIES = 1000;

    private final Map<String, List<AgentEventCache>> cache = new ConcurrentHashMap<String, List<AgentEventCache>>();
    private volatile boolean flushInProgress = false;
    private volatile Runnable flushTrigger = null;
    /**
     * Guarded by the object lock; it rises by one for each new entry and falls in removePersisted.
     */
    private int entryCount = 0;

    public static AgentEventCacheHandler getInstance() {
        return INSTANCE;
    }

    public void setFlushTrigger(Runnable flushTrigger) {
        this.flushTrigger = flushTrigger;
    }

    public void setFlushInProgress(boolean flushInProgress) {
        this.flushInProgress = flushInProgress;
    }

    public void recordEvent(String agentKey, String group, String eventKey, int agentType, String clientJsonStr, String additionalInfo, long currentTime) {
        boolean limitReached;
        synchronized (this) {
            // For example, agent a1 and group cpu share the list under a1|cpu. splitCompositeKey
            // cuts at the first |, so the agent key must not contain one.
            List<AgentEventCache> entries = cache.computeIfAbsent(agentKey + SEPARATOR + group, k -> new ArrayList<AgentEventCache>());
            AgentEventCache found = null;
            if (!flushInProgress) {
                // The loop has no break, so when several unpersisted entries share eventKey, the
                // last one is updated.
                for (AgentEventCache entry : entries) {
                    if (entry.getKey().equals(eventKey) && !entry.isPersisted()) {
                        found = entry;
                    }
                }
            }
            if (found != null) {
                found.update(clientJsonStr, additionalInfo, currentTime);
                return;
            }
            entries.add(new AgentEventCache(eventKey, agentType, clientJsonStr, additionalInfo, currentTime));
            // The count is checked only when an entry is added. With 999 entries, the next new
            // event makes 1000 and fires the trigger, and each new event after that fires it again
            // until removePersisted lowers the count.
            limitReached = ++entryCount >= MAX_CACHED_ENTRIES;
        }
        // The trigger runs outside the lock, so it can call back into this object without the lock
        // being held.
        if (limitReached && flushTrigger != null) {
            AgentLogger.printLog(3, "AgentEventCacheHandler.recordEvent() :: " + MAX_CACHED_ENTRIES + " events cached, requesting a flush");
            flushTrigger.run();
        }
    }

    public Set<String> getTrackedCompositeKeys() {
        // The live key set of the concurrent map: keys added or removed while a caller iterates
        // may or may not appear, and iterating never throws ConcurrentModificationException.
        return cache.keySet();
    }

    public synchronized List<AgentEventCache> peekEntries(String compositeKey) {
        List<AgentEventCache> entries = cache.get(compositeKey);
        // The list is copied so the caller can iterate while recordEvent adds to it. The entries
        // themselves are shared, so setPersisted on them marks the cached ones.
        return entries == null ? new ArrayList<AgentEventCache>() : new ArrayList<AgentEventCache>(entries);
    }

    public String[] splitCompositeKey(String compositeKey) {
        int index = compositeKey.indexOf(SEPARATOR);
        // A key without | gives index -1, and substring then throws.
        return new String[] {compositeKey.substring(0, index), compositeKey.substring(index + 1)};
    }

    public synchronized void removePersisted(String compositeKey) {
        List<AgentEventCache> entries = cache.get(compositeKey);
        if (entries == null) {
            return;
        }
        int before = entries.size();
        entries.removeIf(AgentEventCache::isPersisted);
        // For example, 5 entries with 3 persisted leave 2 and lower the count by 3.
        entryCount -= before - entries.size();
        // An empty list is removed so that getTrackedCompositeKeys no longer reports it; a later
        // event starts a fresh list.
        if (entries.isEmpty()) {
            cache.remove(compositeKey);
        }
    }
}
