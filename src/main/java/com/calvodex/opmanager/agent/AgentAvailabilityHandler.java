/*
 * Keeps each agent's last-contact time in memory and writes it to the AgentObject table in the
 * background. AgentDataHandler.persistData puts times into agentVsTimeMap and wakes this thread.
 * run() loops: after a one-time startup delay it runs the upgrade check, then either flushes the
 * map to the database (and, on an MSP probe, sends it on) and sleeps an hour, or waits on
 * waitForUpdate until a time arrives. shutdown() stops the loop, wakes the waiter, writes the map
 * a last time, clears it and drops the singleton.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;

import java.io.NotSerializableException;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class AgentAvailabilityHandler implements Runnable {

    private static AgentAvailabilityHandler handler = null;
    /**
     * Agent key to System.currentTimeMillis() as a String. Both are parsed as longs on write, so
     * keys must be numeric. In the code shown it is cleared only by shutdown, so once it holds a
     * key every later pass takes the hourly-flush branch.
     */
    public static ConcurrentHashMap agentVsTimeMap = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, Long> infraAgentSCheckerVsTimeMap = new ConcurrentHashMap<>();
    /**
     * Stays -1 until the static block registers the UPDATE with the pool. That ID is then reused
     * by every batch.
     */
    private static int psIDForUpdateLastUpdatedTimeSql = -1;
    public static Object waitForUpdate = new Object();
    // 1 = waiting for an agent update, 2 = timed sleep between DB updates
    public static int currentStatus = 0;
    /**
     * Static and shared by every instance, while stopped belongs to one instance. The constructor
     * sets isRunnable back to true, so a handler built after shutdown can run again.
     */
    private static volatile boolean isRunnable = true;
    private volatile boolean stopped = false;
    /**
     * Static, so the eight-minute delay happens once per class load, not once per handler.
     */
    private static boolean isFirstStart = true;
    private static String updateLastUpdatedTimeSql = "UPDATE AgentObject SET LASTUPDATEDTIME=? WHERE AGENTKEY=?";

    static {
        psIDForUpdateLastUpdatedTimeSql = ConnectionPool.getInstance().getPreparedStatementID(updateLastUpdatedTimeSql);
    }

    /**
     * Lazy singleton under the class lock. After shutdown sets handler to null, the next call
     * builds a fresh instance.
     */
    public static synchronized AgentAvailabilityHandler getInstance() {
        if (handler == null) {
            handler = new AgentAvailabilityHandler();
        }
        return handler;
    }

    private AgentAvailabilityHandler() {
        isRunnable = true;
        AgentLogger.printLog(3, "AgentAvailabilityHandler started....................");
    }

    public void run() {
        while (isRunnable && !stopped) {
            try {
                if (isFirstStart) {
                    // 480 × 1000 = 480000 ms, an eight-minute delay before the first check and
                    // flush.
                    Thread.sleep(480 * 1000);
                    isFirstStart = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            performRecurrTaskOnAgentAvailability();
            if (!agentVsTimeMap.isEmpty()) {
                updateLastUpdatedTime();
                // On an MSP probe the whole map is wrapped and sent after each database flush. If
                // serialization fails, the DataObject is still sent without that data.
                if (NmsUtil.isMSPProbe) {
                    DataObject dObj = new DataObject();
                    try {
                        dObj.setObjectData(agentVsTimeMap);
                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    }
                    ITOMEEDataTransfer.getInstance().sendData(dObj, 385, 2);
                }
                try {
                    AgentLogger.printLog(4, "Going to THREAD_TIMED_WAITING for agentVsTimeMap update - Thread ID -" + Thread.currentThread().getId());
                    currentStatus = 2;
                    // 60 × 60 × 1000 = 3600000 ms, so the map is written at most once an hour
                    // while it is non-empty.
                    Thread.sleep(60 * 60 * 1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    synchronized (waitForUpdate) {
                        currentStatus = 1;
                        // A wakeup from persistData or shutdown loops back, and the loop checks
                        // isRunnable and the map again. A time put, or a shutdown, before this
                        // point notified no one, so both are checked again before waiting.
                        if (agentVsTimeMap.isEmpty() && !stopped) {
                            waitForUpdate.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds one batch row per map entry and runs the batch once. A key or time that is not a valid
     * long throws before executeBatch, so none of the rows from that pass are written.
     */
    private void updateLastUpdatedTime() {
        ConnectionPool cp = ConnectionPool.getInstance();
        PreparedStatementWrapper wrapper = null;
        try {
            AgentLogger.printLog(4, "AgentAvailabilityHandler.updateLastUpdatedTime() :: Updating the Agent's LastCommunicated Time from cache into DB");
            wrapper = cp.fetchPreparedStatement(psIDForUpdateLastUpdatedTimeSql);
            PreparedStatement preparedStmt = wrapper.getPreparedStatement();
            Iterator it = agentVsTimeMap.keySet().iterator();
            while (it.hasNext()) {
                String agentName = (String) it.next();
                String time = (String) agentVsTimeMap.get(agentName);
                preparedStmt.setLong(1, Long.parseLong(time));
                preparedStmt.setLong(2, Long.parseLong(agentName));
                preparedStmt.addBatch();
            }
            cp.executeBatch(preparedStmt);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs even if fetchPreparedStatement failed, in which case wrapper is still null.
                cp.returnPreparedStatement(wrapper);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    private void performRecurrTaskOnAgentAvailability() {
        if (!NmsUtil.isCentral) {
            try {
                if (!AgentUpgradeHandler.isMEInfraAgentInLatestVersion) {
                    AgentUpgradeHandler.getInstance().isMEInfraAgentInLatestVersion();
                }
            } catch (Exception e) {
                AgentLogger.printErr(1, "[AgentUpgradeHandler] :: Exception occured while checking MEInfra Agent Latest version Availability", e);
            }
        }
    }

    /**
     * Sets both flags before notifying, so a thread woken from wait() sees stopped and leaves the
     * loop. The final updateLastUpdatedTime runs before the clear, so times collected since the
     * last hourly flush are still written.
     */
    public void shutdown() {
        try {
            AgentLogger.printLog(3, "AgentAvailabilityHandler shutdown");
            stopped = true;
            if (isRunnable) {
                isRunnable = false;
            }
            synchronized (waitForUpdate) {
                waitForUpdate.notifyAll();
            }
            updateLastUpdatedTime();
            if (!agentVsTimeMap.isEmpty()) {
                agentVsTimeMap.clear();
            }
            // Lets getInstance create a new handler later.
            if (handler != null) {
                handler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
