package com.calvodex.opmanager.agent.tracker;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Periodically flushes cached agent events from {@link AgentEventCacheHandler} into the
 * {@code AgentEventTrack} dynamic table.
 *
 * <p>Two flush paths run side by side:
 * <ul>
 *   <li><b>Periodic</b> - the thread wakes every {@link #SYNC_INTERVAL_MS} on its own.</li>
 *   <li><b>Cache-limit-triggered</b> - the flush trigger registered with {@link AgentEventCacheHandler}
 *       calls {@link #wakeNow()}, whose {@code notifyAll()} ends the loop's {@code wait()} so it
 *       flushes immediately. {@code flushRequested} keeps a trigger that arrives while the thread is
 *       not waiting from being lost.</li>
 * </ul>
 *
 * <p>Each flush runs under the cache's flush-in-progress flag.
 *
 * <p>Active {@code AgentEventTrack} partition is resolved via {@link #getCurrentTable}.
 */
public class AgentEventSyncHandler implements Runnable {

    /**
     * Created lazily by getInstance, which is synchronized. shutdown sets it back to null, so a
     * later call builds a fresh instance.
     */
    private static AgentEventSyncHandler handler = null;

    /**
     * Static lock shared by the wait in run, by wakeNow and by shutdown. flushRequested is set and
     * cleared only while this lock is held.
     */
    private static final Object                WAIT_FOR_UPDATE    = new Object();
    /**
     * Volatile because run reads it outside the lock while shutdown writes it from another thread.
     */
    private static volatile boolean            isRunnable         = true;
    private static volatile boolean            flushRequested     = false;

    /** Flush cadence in milliseconds. */
    private static final long SYNC_INTERVAL_MS = 5L * 60L * 1000L;

    /**
     * Maximum number of rows passed to a single {@code DataAccess.add()} call. Keeps the in-memory
     * {@link DataObject} bounded.
     */
    private static final int MAX_BATCH_SIZE = 100;

    private TableParams agentEventTrackTP   = null;

    private AgentEventSyncHandler() {
        // The flag is static, so building a new instance after shutdown turns the loop back on.
        isRunnable = true;
        AgentLogger.printLog(3, "AgentEventSyncHandler started....");

        // Wire the cache's flush trigger so a cache that hits a limit wakes this thread immediately
        // instead of waiting up to SYNC_INTERVAL_MS.
        try {
            AgentEventCacheHandler.getInstance().setFlushTrigger(new Runnable() {
                public void run() {
                    AgentEventSyncHandler.this.wakeNow();
                }
            });
        } catch (Exception e) {
            AgentLogger.printErr(1, "AgentEventSyncHandler() :: Exception registering flush trigger with AgentEventCacheHandler - immediate flush on cache limit will not work, only the periodic cycle will", e);
        }

        //Registering AgentEventTrack as a dynamic table.
        try {
            agentEventTrackTP = new TableParams("AgentEventTrack");
            agentEventTrackTP.upperBound = 250000L;
            agentEventTrackTP.swapTime = 2;
            // If constructing TableParams throws, agentEventTrackTP stays null and getCurrentTable
            // returns null for every row.
            DynamicTableHandler.getInstance().register(agentEventTrackTP);
        } catch (Exception e) {
            AgentLogger.printErr(1, "AgentEventSyncHandler() :: Exception registering AgentEventTrack as a dynamic table - flushes will fail until this is fixed and the server restarted", e);
        }
    }

    /**
     * Returns the singleton instance, creating it on first access.
     *
     * @return the singleton {@link AgentEventSyncHandler}
     */
    public static synchronized AgentEventSyncHandler getInstance() {
        if(handler == null){
            handler = new AgentEventSyncHandler();
        }
        return handler;
    }

    /**
     * Wakes the sync thread out of its {@code wait(SYNC_INTERVAL_MS)} so it flushes the cache
     * immediately. Invoked through the flush trigger registered with {@link AgentEventCacheHandler}.
     * The {@code flushRequested} flag covers a request made while the sync thread is not waiting.
     */
    private void wakeNow() {
        synchronized(WAIT_FOR_UPDATE){
            flushRequested = true;
            WAIT_FOR_UPDATE.notifyAll();
        }
    }

    /** Thread loop. Wakes at SYNC_INTERVAL_MS or on demand and flushes the cache to DB. */
    public void run() {
        while(isRunnable){
            try {
                synchronized(WAIT_FOR_UPDATE){
                    if(!flushRequested){
                        // The wait is skipped when a request is already pending, so a trigger
                        // fired during the previous flush is handled at once. The wait can end on
                        // timeout, on notify or spuriously, and each of these leads to a flush.
                        WAIT_FOR_UPDATE.wait(SYNC_INTERVAL_MS);
                    }
                    // Cleared before flushing, so a trigger that arrives during the flush sets it
                    // again and the next pass skips the wait.
                    flushRequested = false;
                }
            }
            catch (InterruptedException e){
                // An interrupt does not end the loop. Control falls through, and a flush still
                // runs while isRunnable holds.
                AgentLogger.printErr(1, "AgentEventSyncHandler.run() :: Interrupted while waiting", e);
            }
            // Once shutdown clears isRunnable, the loop skips its own flush and exits, and
            // shutdown does the final flush itself.
            if (isRunnable) {
                flushCache();
            }
        }
    }

    /**
     * Returns the currently active concrete table for the given dynamic table.
     *
     * @param tableName the dynamic-table base name (e.g., "AgentEventTrack")
     * @return the current concrete table name, or {@code null} if not registered
     */
    public String getCurrentTable(String tableName) {
        if("AgentEventTrack".equals(tableName)){
            if(agentEventTrackTP != null){
                return agentEventTrackTP.currentTable;
            }
        }
        // Any other table name, or a failed TableParams construction, yields null.
        return null;
    }

    /**
     * Persists the cached entries to the {@code AgentEventTrack} partition in batches of up to
     * {@link #MAX_BATCH_SIZE}.
     *
     * <p><b>Flush-in-progress flag.</b> Set on the cache for the duration of the flush and released
     * in {@code finally}.
     *
     * <p><b>Per-batch persistence.</b> When a batch is added successfully, every {@link AgentEventCache}
     * object in that batch is marked {@code persisted=true}; the {@code finally} block then removes
     * the persisted entries of every composite key. Entries of a failed batch stay unmarked.
     */
    private synchronized void flushCache(){
        AgentEventCacheHandler cache = AgentEventCacheHandler.getInstance();
        Set<String> compositeKeys = null;
        try {
            // Every exit from here passes through finally, which clears this flag. That includes
            // the early return on an empty snapshot.
            cache.setFlushInProgress(true);

            // Snapshot a copy of the tracked composite keys so iteration has a stable reference.
            compositeKeys = new HashSet<String>(cache.getTrackedCompositeKeys());
            if(compositeKeys.isEmpty()){
                // Returning here still runs finally. The sweep loops over an empty set and the
                // flag is released.
                return;
            }

            AgentLogger.printLog(4, "AgentEventSyncHandler.flushCache() :: Flushing "+compositeKeys.size()+" composite key(s) from cache to DB");

            DataObject dataObj = DataAccess.constructDataObject();
            // Holds the AgentEventCache objects whose rows are currently in dataObj, so a
            // successful batch-add can mark them persisted in one pass.
            List<AgentEventCache> entriesInBatch = new ArrayList<AgentEventCache>();
            int rowsInBatch = 0;

            for(String k : compositeKeys){
                // Prepare phase: peek the AgentEventCache objects for this composite key and split
                // the key into its parts. The cache itself is not modified here.
                List<AgentEventCache> entries;
                String agentKey;
                String group;
                long agentKeyLong;
                try {
                    entries = cache.peekEntries(k);
                    if(entries.isEmpty()){
                        // Nothing to flush for this key.
                        continue;
                    }
                    String[] parts = cache.splitCompositeKey(k);
                    agentKey = parts[0];
                    group = parts[1];
                    // A non-numeric agent part throws here. The key is then skipped and its
                    // entries stay in the cache for the next cycle.
                    agentKeyLong = Long.parseLong(agentKey);
                }
                catch (Exception e) {
                    AgentLogger.printErr(1, "AgentEventSyncHandler.flushCache() :: Exception preparing composite key : "+k+" - will retry next cycle", e);
                    continue;
                }

                for (AgentEventCache entry : entries) {
                    try {
                        // The partition name is looked up for each row, so each row goes to
                        // whichever table is current when the row is built.
                        Row logRow = new Row(getCurrentTable("AgentEventTrack"));
                        logRow.set("AGENTKEY", agentKeyLong);
                        logRow.set("GROUPNAME", group);
                        logRow.set("EVENTKEY", entry.getKey());
                        logRow.set("STARTTIME", entry.getStartTime());
                        logRow.set("LASTTIME", entry.getLastTime());
                        logRow.set("AGENTTYPE", entry.getAgentType());
                        // Empty values are left unset (null) rather than written as "".
                        if(entry.getClientJsonStr() != null && !entry.getClientJsonStr().isEmpty()){
                            logRow.set("CLIENTJSONSTR", entry.getClientJsonStr());
                        }
                        if(entry.getAdditionalInfo() != null && !entry.getAdditionalInfo().isEmpty()){
                            logRow.set("ADDITIONALINFO", entry.getAdditionalInfo());
                        }
                        dataObj.addRow(logRow);
                        entriesInBatch.add(entry);
                        rowsInBatch++;
                    }
                    catch (Exception e) {
                        // A failed row never joins entriesInBatch. It is not marked persisted, so
                        // the sweep leaves it cached.
                        AgentLogger.printErr(1, "AgentEventSyncHandler.flushCache() :: Exception adding row for composite key : "+k+" eventKey : "+entry.getKey()+" - skipping this entry, will retry next cycle", e);
                    }

                    // Commit the current batch once it reaches the limit, then start a fresh one.
                    // A composite key's rows may span batches.
                    if(rowsInBatch >= MAX_BATCH_SIZE){
                        // Only rows that built successfully are counted. With 250 good rows the
                        // commits are 100, 100, and then 50 in the trailing call below.
                        commitBatch(dataObj, entriesInBatch);
                        // A fresh DataObject keeps rows already committed, including those of a
                        // failed batch, out of the next add.
                        dataObj = DataAccess.constructDataObject();
                        entriesInBatch = new ArrayList<AgentEventCache>();
                        rowsInBatch = 0;
                    }
                }
            }
            // Flush any partial trailing batch.
            if(rowsInBatch > 0){
                commitBatch(dataObj, entriesInBatch);
            }
        }
        catch (Exception e) {
            // Batches committed before this exception stay marked, and the sweep in finally still
            // removes them.
            AgentLogger.printErr(1, "AgentEventSyncHandler.flushCache() :: Unexpected exception in flushCache", e);
        }
        finally {
            // Sweep pass: remove the persisted entries of every snapshotted composite key. Entries
            // whose batch failed are not marked persisted and are left in the cache.
            if(compositeKeys != null){
                for(String k : compositeKeys){
                    try {
                        // Only entries that a successful commit marked persisted are removed. A
                        // failure for one key is logged and the remaining keys are still swept.
                        cache.removePersisted(k);
                    }
                    catch (Exception e) {
                        AgentLogger.printErr(1, "AgentEventSyncHandler.flushCache() :: Exception sweeping persisted entries for composite key : "+k, e);
                    }
                }
            }
            // Released after the sweep, so the flag also covers the removal.
            cache.setFlushInProgress(false);
        }
    }

    /**
     * Persists one DataObject batch and, only on success, marks every {@link AgentEventCache} object
     * in it as {@code persisted=true}. On failure the entries are left unmarked and the exception is
     * logged, so one bad batch does not abort the surrounding composite-key loop.
     */
    private void commitBatch(DataObject dataObj, List<AgentEventCache> entriesInBatch){
        try {
            // Entries are marked only after add returns. If add throws, none of this batch is
            // marked.
            DataAccess.add(dataObj);
            for(AgentEventCache entry : entriesInBatch){
                entry.setPersisted(true);
            }
        }
        catch (Exception e) {
            AgentLogger.printErr(1, "AgentEventSyncHandler.commitBatch() :: Exception persisting AgentEventTrack batch ("+entriesInBatch.size()+" row(s)) - will retry next cycle", e);
        }
    }

    /**
     * Stops the sync loop and runs one final flush so pending entries reach the DB, then drops
     * the singleton instance.
     */
    public void shutdown(){
        try {
            AgentLogger.printLog(3, "AgentEventSyncHandler shutdown");
            if(isRunnable){
                // Cleared before the notify, so the woken loop sees false and exits without
                // flushing.
                isRunnable = false;
            }
            synchronized(WAIT_FOR_UPDATE){
                // Without this notify the loop could sit in its wait for up to five minutes
                // (300000 ms).
                WAIT_FOR_UPDATE.notifyAll();
            }
            // Best-effort final flush so any pending entries hit the DB.
            flushCache();
            if(handler != null){
                // A later getInstance builds a new instance, which registers the flush trigger and
                // the dynamic table again.
                handler = null;
            }
        }
        catch (Exception e) {
            AgentLogger.printErr(1, "AgentEventSyncHandler.shutdown() :: Exception during shutdown flush", e);
        }
    }
}
