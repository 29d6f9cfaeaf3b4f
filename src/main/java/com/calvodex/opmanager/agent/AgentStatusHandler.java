/*
 * Runs a background loop that, about once a minute, compares each agent's last contact time with a
 * timeout and switches its status between communicating and not communicating. On the first pass
 * it starts the socket ping timer and the watchdog, then waits eight minutes before setting
 * isAgentDevStatusAllowed and, if enabled, starting the data scanner. Each status change runs
 * updateAgentStatus on its own thread. That method stores the agent object state, may start a
 * status poll of the device, and may raise an Agent Up or Agent Down event. shutDown clears the
 * singleton and ends the loop after its current pass.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.simulatedata.SimulateData;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentSocketNotifier;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.agent.watchdog.AgentDCWatchdog;

import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Monitors Agent status and takes action.
 */
public class AgentStatusHandler implements Runnable {

    /**
     * Cleared by shutDown, so a later getInstance call builds a new handler.
     */
    private static AgentStatusHandler handler = null;
    /**
     * Longest allowed agent silence, in seconds. The constructor multiplies 360 by
     * AGENT_CONNECTIONLOSS_RETRY_COUNT, so a retry count of 3 gives 1080 seconds.
     */
    private long period = 360;
    private static AlertAPI alertApi = null;
    /**
     * Stays true until the first pass finishes its one-time setup; shutDown sets it back.
     */
    private boolean isFirstStart = true;
    private static TopoAPI topoApi = null;
    /**
     * Volatile so the loop sees a shutDown made from another thread at its next condition check.
     */
    private volatile boolean isRunnable = true;
    public static boolean isAgentDevStatusAllowed = false;
    public static boolean isAgentPingCheckAllowed = false;
    /**
     * Holds "1" for each agent key whose DEVICE_DOWN status started a status poll.
     */
    public static ConcurrentHashMap agentVsDevDownMap = new ConcurrentHashMap();

    public static synchronized AgentStatusHandler getInstance() {
        if (handler == null) {
            handler = new AgentStatusHandler();
        }
        return handler;
    }

    /**
     * Ping checks turn on only when the parameter equals true, ignoring case. A non-numeric retry
     * count leaves period at 360. The static flag is only ever set to true here, so a later
     * handler never turns it off. The API handles are static and fetched only while still null.
     */
    private AgentStatusHandler() {
        AgentLogger.printLog(3, "AgentStatusHandler started....................");
        isRunnable = true;
        String agentPingCheckParam = NmsUtil.getParameter("AGENT_SPOLL_PING_ALLOWED");
        if (agentPingCheckParam != null && agentPingCheckParam.equalsIgnoreCase("true")) {
            isAgentPingCheckAllowed = true;
        }

        String retry = NmsUtil.getParameter("AGENT_CONNECTIONLOSS_RETRY_COUNT");
        if (retry != null && APIUtil.getInstance().isNumber(retry)) {
            period = period * Long.parseLong(retry);
        }
        if (alertApi == null) {
            alertApi = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        }
        if (topoApi == null) {
            topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        }
    }

    /**
     * Returns at once when agent simulation is on. Each pass sleeps before it checks. If the sleep
     * or the first-start setup throws, the exception is printed and the same pass still runs the
     * status check. If the throw comes before isFirstStart is cleared, the setup runs again on the
     * next pass.
     */
    @Override
    public void run() {
        if (SimulateData.getInstance().simulateAgent) {
            AgentLogger.printLog(3, "AgentStatusHandler : thread is not initiated as simulation is enabled.");
            return;
        }
        while (isRunnable) {
            try {
                if (isFirstStart) {
                    initAgentSocketNotifier();
                    AgentDCWatchdog.getInstance().startAgentDCWatchdogTask();
                    // The 480000 ms wait happens once, before isAgentDevStatusAllowed becomes true
                    // and before the scanner thread starts.
                    Thread.sleep(480000L);
                    isAgentDevStatusAllowed = true;
                    if (AgentConstants.isAgentDataScannerEnabled) {
                        Thread thread = new Thread() {

                            public void run() {
                                AgentLogger.printErr(3, "@@@@ Initiating AgentDataScanner !!! @@@@");
                                AgentDataScanner.getInstance().initiateScanner();
                            }
                        };
                        thread.start();
                    }
                    isFirstStart = false;
                }
                AgentLogger.printLog(4, "AgentStatusHandler : going to sleep for 1 minutes....................");
                Thread.sleep(60000L);

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Vector vec = AgentDetailsUtil.getLastStatusUpdateTimeForAgents();
                // An empty list goes back to the loop head, which sleeps another minute.
                if (vec.size() == 0) {
                    continue;
                }
                Iterator it = vec.iterator();
                while (it.hasNext()) {
                    Properties prop = (Properties) it.next();
                    try {
                        String agentKey = prop.getProperty("AGENTKEY");
                        long monAgentLastUpdatedTime = 0L;
                        // Uses the in-memory time from AgentAvailabilityHandler when it has an
                        // entry for this key, and otherwise the stored LASTUPDATEDTIME.
                        String monAgentLastUpdatedTimeInCache = (String) AgentAvailabilityHandler.agentVsTimeMap.get(agentKey);
                        if (monAgentLastUpdatedTimeInCache != null) {
                            monAgentLastUpdatedTime = Long.parseLong(monAgentLastUpdatedTimeInCache);
                        } else {
                            monAgentLastUpdatedTime = Long.parseLong(prop.getProperty("LASTUPDATEDTIME"));
                        }

                        String deviceName = prop.getProperty("DEVICENAME");
                        int previousSeverity = Integer.parseInt(prop.getProperty("STATUS"));
                        long currentTime = System.currentTimeMillis();
                        // Whole seconds since last contact; a contact 400000 ms ago gives 400,
                        // which is over the default 360.
                        long monCommunicationInterval = (currentTime - monAgentLastUpdatedTime)/1000;
                        String statusTemp = null;
                        AgentLogger.printLog(4, "AgentStatusHandler : monitoring Agent Last ContactTime = " + new Date(monAgentLastUpdatedTime) + " prop : " + prop);
                        // Only a change creates work. A recent contact turns a stored status of 4
                        // into AGENT_COMMUNICATED, and a stale one turns 5 into
                        // AGENT_NOT_COMMUNICATED; every other case leaves statusTemp null. With
                        // period 360, an agent at status 5 silent for 400 seconds becomes not
                        // communicating.
                        if (monCommunicationInterval <= period) {
                            if (previousSeverity == 4) {
                                //Only an agent previously marked as not communicating needs its status updated
                                statusTemp = "AGENT_COMMUNICATED";
                            }
                        } else {
                            if (previousSeverity == 5) {
                                statusTemp = "AGENT_NOT_COMMUNICATED";
                            }
                        }
                        // Copied into a final local so the anonymous thread can capture it. Each
                        // update gets its own thread, so the loop does not wait on any of them.
                        final String currentStatus = statusTemp;
                        if (currentStatus != null) {
                            Thread thread = new Thread() {

                                public void run() {
                                    updateAgentStatus(agentKey, currentStatus, deviceName);
                                }
                            };
                            thread.start();
                        }
                    } catch (Exception e) {
                        AgentLogger.printErr(3, "Exception occured while updating agent live status : agent prop = " + prop, e);
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Looks up the device name for the key and delegates. If the name is null or empty, the
     * delegate stops right after storing the object state.
     */
    public static void updateAgentStatus(String agentKey, String status) {
        String deviceName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
        updateAgentStatus(agentKey, status, deviceName);
    }

    /**
     * Maps the status string to an object state, an up or down event and two flags. Returns at
     * once if agentKey or status is null, and logs every exception instead of throwing it. The
     * poll and the event happen only when the managed object's state is neither 4 nor 5.
     */
    public static void updateAgentStatus(final String agentKey, String status, final String deviceName) {
        try {
            if (agentKey == null || status == null) {
                return;
            }
            boolean isDownEvt = false;
            Event evt = new Event();
            evt.setClearSeverity();
            // Kept for AGENT_UP, AGENT_COMMUNICATED, the device-up statuses and any unrecognized
            // status. An unrecognized status also keeps the alert flag true and sets no message.
            int agentObjectState = 5;
            boolean isStatusPollRequired = false;
            boolean isAgentStatusAlertRequired = true;
            String errorMsg = null;
            if (status.equals("UNINSTALL")) {
                evt.setUserProperty("defRuleIdentifier", "AGENT_STATE");
                isDownEvt = true;
                agentObjectState = 1;
                errorMsg = NmsUtil.GetString("webclient.agent.service.status.uninstalled");
                if (AgentUtil.isLicenseLimitExceeds) {
                    // Counts one fewer agent than getAgentsCount reports. With 11 agents and a
                    // licensed count of 10, the result 10 fits, so the limit flag is cleared.
                    int currentCount = Integer.parseInt(AgentUtil.getAgentsCount()) - 1;
                    if (currentCount <= AgentUtil.currentLicenseCount) {
                        AgentUtil.isLicenseLimitExceeds = false;
                    }
                }
            } else if (status.equals("REINSTALLED")) {
                isStatusPollRequired = true;
                agentObjectState = 5;
                errorMsg = NmsUtil.GetString("webclient.agent.service.status.reinstalled");
            } else if (status.equals("DEVICE_DOWN")) {
                isStatusPollRequired = true;
                isAgentStatusAlertRequired = false;
                agentObjectState = 2;
                isDownEvt = true;
            } else if (status.equals("AGENT_REGISTER_FAILED")) {
                evt.setUserProperty("defRuleIdentifier", "AGENT_STATE");
                isDownEvt = true;
                agentObjectState = 8;
                errorMsg = NmsUtil.GetString("webclient.agent.device.status.registerfailure");
            } else if (status.equals("AGENT_CRASH")) {
                evt.setUserProperty("defRuleIdentifier", "AGENT_STATE");
                isDownEvt = true;
                agentObjectState = 6;
                errorMsg = NmsUtil.GetString("webclient.agent.device.status.crash");
            } else if (status.equals("DEVICE_UP") || status.equals("DEVICE_REBOOTED") || status.equals("DEVICE_REBOOTED_ALERT")) {
                isStatusPollRequired = true;
                if (!status.equals("DEVICE_REBOOTED_ALERT")) {
                    isAgentStatusAlertRequired = false;
                }
                agentObjectState = 5;
                errorMsg = NmsUtil.GetString("webclient.agent.device.status.up");
            } else if (status.equals("AGENT_DOWN")) {
                evt.setUserProperty("defRuleIdentifier", "AGENT_STATE");
                isDownEvt = true;
                agentObjectState = 3;
                errorMsg = NmsUtil.GetString("webclient.agent.service.status.down");
            } else if (status.equals("AGENT_UP")) {
                agentObjectState = 5;
                errorMsg = NmsUtil.GetString("webclient.agent.service.status.up");
            } else if (status.equals("AGENT_NOT_COMMUNICATED")) {
                evt.setUserProperty("defRuleIdentifier", "AGENT_STATE");
                isDownEvt = true;
                agentObjectState = 4;
                errorMsg = NmsUtil.GetString("webclient.agent.service.status.notcommunicating");
            } else if (status.equals("AGENT_COMMUNICATED")) {
                isStatusPollRequired = true;
                errorMsg = NmsUtil.GetString("webclient.agent.service.status.up");
                agentObjectState = 5;
            }
            // Stored before the device lookup, so the state is kept even when the name or managed
            // object is missing.
            AgentDetailsUtil.updateAgentObjectStatus(agentKey, agentObjectState);

            if (deviceName == null || deviceName.equals("")) {
                AgentLogger.printErr(1, "[AgentStatusHandler]::Returned without updating the AgentStatus Alert because the deviceName is " + deviceName + " for agentKey " + agentKey);
                return;
            }
            if (topoApi == null) {
                topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            }
            final ManagedObject mObj = topoApi.getByName(deviceName);
            if (mObj == null) {
                AgentLogger.printErr(1, "[AgentStatusHandler]:: Returned without updating the AgentStatus Alert due to Mobj is null for device " + deviceName);
                return;
            }
            // The poll runs on a separate ITOMThread named with the time and device, so this
            // method does not wait for it.
            if (isStatusPollRequired && ((mObj.getState() != 4) && (mObj.getState() != 5))) { //Status Poll code
                if (status.equals("DEVICE_DOWN")) {
                    agentVsDevDownMap.put(agentKey, "1");
                }
                ITOMThread spThread = new ITOMThread("AGENT_STATUSPOLL_TRIGGER") {

                    public void run() {
                        Thread.currentThread().setName("AGENT_STATUSPOLL :: " + new Date() + " " + deviceName);
                        mObj.pollStatus();
                    }
                };
                spThread.start();
            }
            // isDownEvt chooses the alarm code and event type. The entity is the source name plus
            // _AGENT_STATUS, so up and down events for one device share an entity.
            if (isAgentStatusAlertRequired && ((mObj.getState() != 4) && (mObj.getState() != 5))) { //Alert Generation code
                if (isDownEvt) {
                    evt.setAlarmCode("AGENT_DOWN");
                    evt.setEventType("Agent Down");
                } else {
                    evt.setAlarmCode("AGENT_UP");
                    evt.setEventType("Agent Up");
                }
                evt.setCategory(((OpManagerObject) mObj).getCategory());
                evt.setSource(mObj.getName());
                evt.setDisplayName(mObj.getDisplayName());
                evt.setEntity(evt.getSource() + "_AGENT_STATUS");
                evt.setText(errorMsg);
                EventMgr.emgr.addEvent(evt);
            }
        } catch (Exception ex) {
            AgentLogger.printErr(3, "Exception while trying to update the agent status : agentKey = " + agentKey + " deviceName " + deviceName, ex);
            ex.printStackTrace();
        }
    }

    /**
     * Initiates AgentSocketNotifier thread for Agent Health Monitoring.
     */
    private void initAgentSocketNotifier() {
        // Each call creates a new Timer that runs the ping notifier 100 ms after scheduling and
        // then every pingInterval minutes; a pingInterval of 5 gives 300000 ms. A failure is
        // logged, and the loop carries on without the notifier.
        try {
            Timer timer = new Timer();
            AgentSocketNotifier agentSocketNotifier = AgentSocketNotifier.getInstance("ping");
            timer.schedule(agentSocketNotifier, 100L, agentSocketNotifier.pingInterval * 60 * 1000);
            AgentLogger.printLog(3, "Initiated AgentSocketNotifier Scheduler!!!");
        } catch (Exception e) {
            AgentLogger.printErr(3, "Failed to initiate AgentSocketNotifier!!! ", e);
        }
    }

    /**
     * Stops the loop after its current pass, resets the first-start flag and clears the singleton,
     * so getInstance builds a new handler. isRunnable belongs to each handler, and a new handler's
     * constructor sets only its own flag to true.
     */
    public void shutDown() {
        try {
            if (isRunnable) {
                isRunnable = false;
            }
            if (!isFirstStart) {
                isFirstStart = true;
            }
            if (handler != null) {
                handler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
