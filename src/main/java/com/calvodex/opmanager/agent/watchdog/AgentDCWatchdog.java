package com.calvodex.opmanager.agent.watchdog;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.AgentDataProcessor;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.tracker.AgentEventTracker;
import com.calvodex.opmanager.agent.utils.AgentGlobalSettingsUtil;
import com.calvodex.opmanager.server.monitor.taskexecutor.Task;
import com.calvodex.opmanager.server.monitor.taskexecutor.TaskExecutor;
import com.me.opmanager.server.cache.AlarmCache;
import com.me.opmanager.server.cache.AlarmCacheHandler;
import com.me.opmanager.server.cache.PolledDataCache;
import com.me.opmanager.server.cache.PolledDataCacheHandler;
import com.me.opmanager.server.cache.PolledDataCacheUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AgentDCWatchdog is a scheduler that runs periodically to check whether agent monitoring is working fine.
 * It checks on the success and failed status in the data collection module of OpManager agent and raises
 * or clears agent data collection alerts for the devices.<br>
 * Note:<br>
 *  The tasks are run through {@link TaskExecutor}.
 */
public class AgentDCWatchdog extends TaskExecutor<AgentDCWatchdog.TaskContext> {

    private static volatile AgentDCWatchdog instance;
    private final List<Task<TaskContext>> tasks;

    private long startTime;
    private long endTime;

    /**
     * This map lives outside TaskContext so counts carry over between runs. It is keyed by
     * agentKey and updated from worker threads of both pools, hence a concurrent map. The merge on
     * increment is atomic per key.
     */
    private final Map<String, Integer> noFilesReceivedCountMap = new ConcurrentHashMap<>();

    private long initialSchedulingDelayInMs = 7200000L;//2 hours

    //Agent DataCollection alert task configurations
    private int defaultIntervalInHours=2;
    /**
     * These defaults are used when the settings are blank or unreadable.
     */
    private int zipQueueDefaultThreshold=80;
    private int txtQueueDefaultThreshold=2000;

    // Default threshold for consecutive runs with no files received
    private static final int DEFAULT_NO_FILES_RECEIVED_THRESHOLD = 1;
    // Default value in seconds for considering sufficient polled data.
    private static final long DEFAULT_POLL_BUFFER_SECONDS = 11 * 60;
    private static final boolean DEFAULT_GLOBAL_ALARM = true;

    private static final String AGENT_DC_ENTITY_SUFFIX = "_agent_datacollection";
    private static final String AGENT_STATUS_ENTITY_SUFFIX = "_AGENT_STATUS";

    private static final String GLOBAL_AGENT_DC_SOURCE = "Global";

    /**
     * The list is unmodifiable, and context.policyNames refers to this same list, so adding to it
     * throws UnsupportedOperationException.
     */
    private static final List<String> AGENT_DC_MONITOR_POLICY_NAMES = Collections.unmodifiableList(
            Arrays.asList(
                    "WMI-CPUUtilization",
                    "WMI-MemoryUtilization",
                    "Telnet-CPUUtilization",
                    "Telnet-MemoryUtilization"
            ));

    private final static String SCHEDULER_NAME = "AgentDCWatchDog";
    private ScheduledExecutorService ses = null;


    /**
     * Each pool has twenty threads. Success and not-installed handlers are never awaited, so they
     * can still be running when the alert task starts.
     */
    private final ExecutorService successDeviceThreadPool = Executors.newFixedThreadPool(20);
    private final ExecutorService failureDeviceThreadPool = Executors.newFixedThreadPool(20);

    /**
     * A fresh context is built for each run by createTaskContext. The sets are plain HashSets,
     * filled only on the scheduler thread before any handler is submitted. Workers only read
     * deviceDataMap, and the one value they change, thresholdViolatedAgentCount, is atomic.
     */
    static class TaskContext {
        private long taskStartTime;
        private long taskEndTime;

        private List<String> policyNames = new ArrayList<>();
        /**
         * 660 seconds gives 11 minutes of slack beyond one poll period.
         */
        private long bufferInSeconds = DEFAULT_POLL_BUFFER_SECONDS;

        private Map<String, Properties> deviceDataMap = new HashMap<>();
        private Set<String> successDeviceNames = new HashSet<>();
        private Set<String> failureDeviceNames = new HashSet<>();
        private Set<String> notInstalledDeviceNames = new HashSet<>();
        private boolean isGlobalAlarm = DEFAULT_GLOBAL_ALARM;
        private int zipThreshold;
        private int txtThreshold;
        /**
         * The effective value comes from settings in loadQueueThresholds.
         */
        private int noFilesReceivedThreshold = DEFAULT_NO_FILES_RECEIVED_THRESHOLD;

        private final AtomicInteger thresholdViolatedAgentCount = new AtomicInteger();

        TaskContext(long startTime, long endTime) {
            this.taskStartTime = startTime;
            this.taskEndTime = endTime;
        }
    }

    /**
     * endTime starts at construction time. startAgentDCWatchdogTask adds the initial delay to it
     * and uses the result as the first startTime.
     */
    public AgentDCWatchdog() {
        endTime = System.currentTimeMillis();
        tasks = new ArrayList<>();
        // The alert task reads failureDeviceNames, which the status task fills, so the status task
        // is added first.
        tasks.add(new AgentDataCollectionStatusTask());
        tasks.add(new AgentDataCollectionAlertTask());
    }

    public static synchronized AgentDCWatchdog getInstance() {
        if (instance == null) {
            instance = new AgentDCWatchdog();
        }
        return instance;
    }

    /**
     * Starts the AgentDCWatchdog task to execute periodically with fixed rate delay.<br>
     * If the interval less than or equal to 0 hours, then the task will not be scheduled.
     */
    public void startAgentDCWatchdogTask() {
        try {
            int intervalHours = AgentGlobalSettingsUtil.getInstance().getIntValue("Agent_WatchDog_IntervalInHours", defaultIntervalInHours);
            // Zero or a negative interval disables the watchdog. Nothing is scheduled and ses
            // stays null.
            if (intervalHours <= 0) {
                AgentLogger.printLog(1, "AgentDCWatchDog is disabled. Since interval <= 0 (interval:" + intervalHours + ").");
                return;//No I18N
            }
            // For example, 2 hours gives 7,200,000 ms. The long literal makes the final
            // multiplication 64-bit.
            long intervalInMs = intervalHours * 60 * 60 * 1000L;
            endTime += initialSchedulingDelayInMs;//updating the initialSchedulingDelayInMs into endTime variable for the first iteration.
            startTime = endTime;//updating the startTime with endTime
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try{
                        // endTime is set before executeTasks so that createTaskContext captures
                        // this run's window from startTime to endTime.
                        endTime = System.currentTimeMillis();
                        AgentLogger.printLog(1, "Executing AgentDCWatchDog. StartTime:" + startTime + " EndTime:" + endTime);
                        executeTasks();
                        AgentLogger.printLog(1, "Finished executing AgentDCWatchDog. StartTime:" + startTime + " EndTime:" + endTime);
                    } finally {
                        // This advances the window even when executeTasks throws, so the next run
                        // starts where this one ended.
                        startTime = endTime;
                    }
                }
            };
            // Each call creates a new scheduler and adds the initial delay to endTime again, so a
            // second call schedules a second loop.
            ses = Executors.newSingleThreadScheduledExecutor();
            // The first run fires after the interval plus the initial delay, but startTime was set
            // to construction time plus the delay. With the defaults, an instance built at T and
            // started at once has startTime T+2h and first runs near T+4h, so the first window
            // covers about two hours, the same as later windows.
            ses.scheduleAtFixedRate(task, intervalInMs + initialSchedulingDelayInMs, intervalInMs, TimeUnit.MILLISECONDS);
            AgentLogger.printLog(1, "AgentDCWatchDog scheduled. intervalHours:" + intervalHours);
        } catch (Exception ex) {
            AgentLogger.printErr(1, "Exception while starting AgentDCWatchDog" , ex);//No I18N
        }
    }

    protected String getExecutorName() {
        return SCHEDULER_NAME;
    }

    protected List<Task<TaskContext>> getTasks() {
        return tasks;
    }

    @Override
    protected TaskContext createTaskContext() {
        TaskContext context = new TaskContext(startTime, endTime);
        context.policyNames = getMonitorPolicyNames();
        loadQueueThresholds(context);
        return context;
    }

    private void loadQueueThresholds(final TaskContext context) {
        context.zipThreshold = zipQueueDefaultThreshold;
        context.txtThreshold = txtQueueDefaultThreshold;

        try {
            context.isGlobalAlarm = AgentGlobalSettingsUtil.getInstance()
                    .getBooleanValue("Agent_WatchDog_DC_FP_GlobalAlarm", DEFAULT_GLOBAL_ALARM);//No I18N
        } catch (Exception ex) {
            AgentLogger.printErr(1,
                    "AgentDCWatchDog :: loadQueueThresholds :: Exception while reading setting:Agent_WatchDog_DC_FP_GlobalAlarm. "
                            + "Falling back to default:" + DEFAULT_GLOBAL_ALARM, ex);//No I18N
        }

        context.zipThreshold = loadThreshold("Agent_WatchDog_DC_Device_ZipQueueThreshold", zipQueueDefaultThreshold);//No I18N
        context.txtThreshold = loadThreshold("Agent_WatchDog_DC_Device_TxtQueueThreshold", txtQueueDefaultThreshold);//No I18N

        try {
            context.noFilesReceivedThreshold = AgentGlobalSettingsUtil.getInstance()
                    .getIntValue("Agent_WatchDog_NoFilesReceivedConsecThreshold", DEFAULT_NO_FILES_RECEIVED_THRESHOLD);//No I18N
        } catch (Exception ex) {
            // This keeps the default on failure. isGlobalAlarm above relies on its field
            // initializer in the same case.
            context.noFilesReceivedThreshold = DEFAULT_NO_FILES_RECEIVED_THRESHOLD;
            AgentLogger.printErr(1,
                    "AgentDCWatchDog :: loadQueueThresholds :: Exception while reading setting:Agent_WatchDog_NoFilesReceivedConsecThreshold. "
                            + "Falling back to default:" + DEFAULT_NO_FILES_RECEIVED_THRESHOLD, ex);//No I18N
        }

        AgentLogger.printLog(1,
                "AgentDCWatchDog :: loadQueueThresholds :: globalAlarm=" + context.isGlobalAlarm
                        + ", zipThreshold=" + context.zipThreshold
                        + ", txtThreshold=" + context.txtThreshold
                        + ", noFilesReceivedThreshold=" + context.noFilesReceivedThreshold);//No I18N
    }

    /**
     * Blank or missing values, and anything Integer.parseInt rejects, fall back to the default.
     * Surrounding spaces are trimmed, so " 120 " gives 120.
     */
    private int loadThreshold(String settingName, int defaultThreshold) {
        try {
            String value = AgentGlobalSettingsUtil.getInstance().getValue(settingName);
            if (value == null || value.trim().isEmpty()) {
                return defaultThreshold;
            }
            return Integer.parseInt(value.trim());
        } catch (Exception ex) {
            AgentLogger.printErr(1, "AgentDCWatchDog :: loadThreshold :: "
                    + "Exception while reading setting:" + settingName + ". Using default:" + defaultThreshold, ex);
            return defaultThreshold;
        }
    }

    private List<String> getMonitorPolicyNames() {
        return AGENT_DC_MONITOR_POLICY_NAMES;
    }

    /**
     * Task to categorize device into failureDeviceNames and successDeviceNames on the agent data collection status.
     */
    private class AgentDataCollectionStatusTask implements Task<TaskContext> {
        public String getTaskName() {
            return "AgentDataCollectionStatusTask";//No I18N
        }

        /**
         * The task returns false without filling any set when the cache is disabled, no policies
         * are set, or no devices are found, which leaves the failure set empty.
         */
        @Override
        public boolean executeTask(final TaskContext context) throws Exception {

            if (!PolledDataCacheUtil.isCacheEnabled()) {
                AgentLogger.printLog(1, "AgentDCWatchDog :: AgentDataCollectionStatusTask :: "
                        + "PolledDataCache is not enabled. Exiting the task.");//No I18N
                return false;
            }

            if (context.policyNames.isEmpty()) {
                AgentLogger.printLog(1, "AgentDCWatchDog :: AgentDataCollectionStatusTask :: "
                        + "No monitor policy names configured. Exiting the task.");//No I18N
                return false;
            }

            // Fetch the agent managed devices with their agent data and poll ids
            context.deviceDataMap = fetchAgentDeviceDetails(context.policyNames);

            if (context.deviceDataMap.isEmpty()) {
                AgentLogger.printLog(1, "AgentDCWatchDog :: AgentDataCollectionStatusTask :: "
                        + "No agent managed devices found for the provided policy names:" + context.policyNames + ". Exiting the task.");//No I18N
                return false;
            }

            long bufferInMs = context.bufferInSeconds * 1000L;

            for (Map.Entry<String, Properties> entry : context.deviceDataMap.entrySet()) {
                String deviceName = entry.getKey();
                Properties deviceData = entry.getValue();

                try {
                    // The query sets this to false when the device has no AgentVsMOMappings row.
                    if ("false".equals(deviceData.getProperty("agentMapped"))) {//No I18N
                        context.notInstalledDeviceNames.add(deviceName);
                        continue;
                    }

                    // pollIds is stored with put rather than setProperty because the value is a
                    // list, so it must be read with get.
                    @SuppressWarnings("unchecked")
                    List<Long> pollIds = (List<Long>) deviceData.get("pollIds");//No I18N

                    // There is no active PolledData for the listed policies, so the device is
                    // neither success nor failure.
                    if (pollIds == null || pollIds.isEmpty()) {
                        AgentLogger.printLog(4, "AgentDCWatchDog :: "
                                + "AgentDataCollectionStatusTask :: No configured monitors, Hence skipping device:" + deviceName);//No I18N
                        continue;
                    }

                    // A single-element array serves as an out parameter, so one pass over the poll
                    // ids gives both the recency result and whether any monitor was active.
                    boolean[] anyActive = new boolean[1];
                    boolean isSuccessDevice = hasRecentMonitorData(deviceName, pollIds, bufferInMs, anyActive);

                    // Devices whose poll ids are all missing from the cache or inactive are put in
                    // no set, so nothing is raised or cleared for them in this run.
                    if (!anyActive[0]) {
                        AgentLogger.printLog(4, "AgentDCWatchDog :: "
                                + "AgentDataCollectionStatusTask :: No active monitors among configured pollIds, "
                                + "Hence skipping device:" + deviceName);//No I18N
                        continue;
                    }

                    if (isSuccessDevice) {
                        context.successDeviceNames.add(deviceName);
                    } else {
                        context.failureDeviceNames.add(deviceName);
                    }

                } catch (Exception ex) {
                    AgentLogger.printErr(1, "AgentDCWatchDog :: AgentDataCollectionStatusTask :: "
                            + "Exception while processing device:" + deviceName, ex);//No I18N
                }
            }

            // Not-installed devices get a fault alert directly and are never counted toward the
            // global alert.
            for (final String deviceName : context.notInstalledDeviceNames) {
                failureDeviceThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleAgentNotInstalled(deviceName);
                        } catch (Exception ex) {
                            AgentLogger.printErr(1, "AgentDCWatchDog :: AgentDataCollectionStatusTask :: "
                                    + "Exception while handling not-installed device:" + deviceName, ex);//No I18N
                        }
                    }
                });
            }

            // Process success devices in parallel to checks if agent is DOWN despite recent data
            for (final String deviceName : context.successDeviceNames) {
                successDeviceThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleSuccessDevice(context, deviceName);
                        } catch (Exception ex) {
                            AgentLogger.printErr(1, "AgentDCWatchDog :: AgentDataCollectionStatusTask :: "
                                    + "Exception while handling success device:" + deviceName, ex);
                        }
                    }
                });
            }

            AgentLogger.printLog(1,
                    "AgentDCWatchDog :: AgentDataCollectionStatusTask :: TotalAgentDevices="
                            + context.deviceDataMap.size()
                            + ", Success=" + context.successDeviceNames
                            + ", Failure=" + context.failureDeviceNames
                            + ", NotInstalled=" + context.notInstalledDeviceNames);//No I18N
            return true;
        }
    }

    /**
     * Checks whether any of the configured active PolledData data points has a lastTimeValue
     * newer than the cut-off time based on its polling interval and buffer.
     *
     * @param deviceName device name used only for logging
     * @param pollIds    configured PollIds
     * @param bufferInMs buffer in milliseconds
     * @param anyActiveOut populated with true when at least one configured monitor is active
     * @return true if a recently active monitor exists among the configured PollIds, else false
     */
    private boolean hasRecentMonitorData(String deviceName, List<Long> pollIds, long bufferInMs, boolean[] anyActiveOut) {
        long currentTime = System.currentTimeMillis();
        for (Long pollId : pollIds) {
            try {
                // A poll id not in the cache is skipped and does not count as active.
                PolledDataCache pdc = PolledDataCacheHandler.getInstance().getPolledData(pollId);
                if (pdc == null) {
                    continue;
                }
                long lastTimeValue;
                int period;
                boolean active;
                // Synchronize on pdc while collecting required poll attributes so that
                // related values are read from a consistent snapshot.
                synchronized (pdc) {
                    lastTimeValue = pdc.getLastTimeValue();
                    period = pdc.getPeriod();
                    active = pdc.getActive();
                }
                if (!active) {
                    continue;
                }
                // This is set before the recency check, so a true return always comes with
                // anyActiveOut true. Monitors missing from the cache or inactive leave it false.
                anyActiveOut[0] = true;
                long intervalInMs = period * 1000L;
                // Data counts as recent only when it is strictly newer than now minus one poll
                // period minus the buffer. With a 300 s period and the default 660 s buffer, the
                // cut-off is 960,000 ms, i.e. 16 minutes, before now.
                long cutOffTime = currentTime - intervalInMs - bufferInMs;
                if (lastTimeValue <= cutOffTime) {
                    continue;
                }
                return true;
            } catch (Exception ex) {
                // A failing poll id is logged and the loop moves on to the next one.
                AgentLogger.printErr(1, "AgentDCWatchDog :: hasRecentMonitorData :: "
                        + "Exception while evaluating pollId:" + pollId + " for device:" + deviceName, ex);//No I18N
            }
        }
        return false;
    }

    /**
     * Raises an agent data collection alert for a device that is not mapped to any agent.
     *
     * @param deviceName name of the device with no agent mapping
     */
    private void handleAgentNotInstalled(String deviceName) {
        AgentLogger.printLog(1, "AgentDCWatchDog :: handleAgentNotInstalled :: deviceName:" + deviceName
                + " has no agent mapping. Raising agent-not-installed alert.");//No I18N
        String message = NmsUtil.GetString("opm.agent.dcm.alert.notinstalled");
        raiseOrClearAgentDCAlert(deviceName, message, false);
    }

    /**
     * Resolves the agent state and returns it, or null if the agentKey is missing.
     *
     * @param context        task context holding the device data map
     * @param deviceName     name of the device whose data is looked up
     * @param isCollectingData true when the agent is collecting data successfully
     * @return the resolved agent state map, or null if the agentKey is missing for the device
     */
    private Map<String, Object> resolveAgentState(TaskContext context, String deviceName, boolean isCollectingData) {
        // deviceData is null for names not in the map. agentKey is missing when the device has no
        // mapping or the AgentObject row gave no key.
        Properties deviceData = context.deviceDataMap.get(deviceName);
        String agentKey = deviceData != null ? deviceData.getProperty("agentKey") : null;//No I18N
        if (agentKey == null) {
            AgentLogger.printLog(1, "AgentDCWatchDog :: resolveAgentState :: No agentKey found for device:" + deviceName);//No I18N
            return null;
        }

        String agentHostName = deviceData.getProperty("agentHostName");//No I18N
        // devMoid is stored as a Long by put in fetchAgentDeviceDetails, and is null when the
        // device is not mapped.
        Long devMoid = (Long) deviceData.get("devMoid");//No I18N

        return AgentDCWatchdogUtil.evaluateAgentState(agentKey, agentHostName, devMoid, isCollectingData);
    }

    /**
     * Handles a success device for which monitor data was recently updated.
     *
     * @param context Task context holding device data map
     * @param deviceName device whose data collection succeeded
     */
    private void handleSuccessDevice(TaskContext context, String deviceName) {
        // This passes true because the device had recent data. The agent can still resolve down,
        // which raises a fault in the else branch.
        Map<String, Object> result = resolveAgentState(context, deviceName, true);
        if (result == null) {
            AgentLogger.printLog(1, "AgentDCWatchDog :: handleSuccessDevice :: "
                    + "Could not resolve agent state for device:" + deviceName + ". Skipping further processing.");//No I18N
            return;
        }

        AgentLogger.printLog(1, "AgentDCWatchDog :: handleSuccessDevice :: deviceName:" + deviceName
                + " resolved agent state:" + result);//No I18N

        // agentKey is not null here, because resolveAgentState returns a result only when it
        // exists. Any run with fresh data removes the counter, so only consecutive no-file runs
        // add up.
        String agentKey = context.deviceDataMap.get(deviceName).getProperty("agentKey");//No I18N
        if (agentKey != null) {
            noFilesReceivedCountMap.remove(agentKey);
        }

        // Anything but Boolean.TRUE, including a missing entry, is treated as down.
        boolean isUp = Boolean.TRUE.equals(result.get("statusResult"));//No I18N
        if (isUp) {
            raiseOrClearAgentDCAlert(deviceName, NmsUtil.GetString("opm.agent.dcm.alert.datacollected"), true);
        } else {
            String downReason = (String) result.get("downReason");//No I18N
            AgentLogger.printLog(1, "AgentDCWatchDog :: handleSuccessDevice :: deviceName:" + deviceName
                    + " resolved DOWN despite data collection. Raising alert.");//No I18N
            raiseOrClearAgentDCAlert(deviceName, downReason, false);
        }
    }

    /**
     * Raises or clears the agent data collection alert for the given device.
     *
     * @param deviceName   name of the device
     * @param message      alert message
     * @param isClear      true to raise a clear event, false to raise a fault event
     */
    private void raiseOrClearAgentDCAlert(String deviceName, String message, boolean isClear) {
        // The entity is the device name plus "_agent_datacollection", for example
        // "srv01_agent_datacollection". Raise and clear must use the same entity to pair up.
        String entity = deviceName + AGENT_DC_ENTITY_SUFFIX;
        AgentLogger.printLog(1, "AgentDCWatchDog :: raiseOrClearAgentDCAlert :: deviceName:" + deviceName
                + ", entity:" + entity + ", isClear:" + isClear + ", message:" + message);//No I18N
        try {
            AlarmCache alarmCache = AlarmCacheHandler.getInstance().getAlarmCache(entity);
            if (isClear) {
                // Severity 5 is treated as the cleared state throughout this class. A clear is
                // sent only when a cached alarm exists and is not already at 5, so no clear is
                // emitted on every run.
                if (alarmCache == null || alarmCache.getSeverity() == 5) {
                    return;
                }
            } else {
                String statusEntity = deviceName + AGENT_STATUS_ENTITY_SUFFIX;
                AlarmCache statusAlarmCache = AlarmCacheHandler.getInstance().getAlarmCache(statusEntity);
                // While the device's agent status alarm is active, the DC fault is suppressed. The
                // clear path has no such check.
                if (statusAlarmCache != null && statusAlarmCache.getSeverity() != 5) {
                    AgentLogger.printLog(1, "AgentDCWatchDog :: raiseOrClearAgentDCAlert :: "
                            + "Monitoring agent status is failure for device:" + deviceName + ". Skipping DC alert.");//No I18N
                    return;
                }
                // Only an identical message counts as a duplicate. A different reason for an
                // already active alarm raises a new fault event.
                if (alarmCache != null && alarmCache.getSeverity() != 5 && message.equals(alarmCache.getMessage())) {
                    AgentLogger.printLog(4, "AgentDCWatchDog :: raiseOrClearAgentDCAlert :: "
                            + "Same DOWN alert already active for device:" + deviceName + ". Skipping duplicate raise.");//No I18N
                    return;
                }
            }

            // The query already excludes states 4 and 5. The lookup and state check here cover
            // devices removed or changed since the query ran.
            ManagedObject mObj = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(deviceName);
            if (mObj == null) {
                AgentLogger.printLog(1, "AgentDCWatchDog :: raiseOrClearAgentDCAlert :: "
                        + "ManagedObject not found for device:" + deviceName + ". Skipping alert.");//No I18N
                return;
            }
            // States 4 and 5 are unmanaged and under maintenance
            if (mObj.getState() == 4 || mObj.getState() == 5) {
                AgentLogger.printLog(4, "AgentDCWatchDog :: Device:" + deviceName
                        + " is unmanaged/under maintenance. Skipping alert.");//No I18N
                return;
            }
            Event evt = new Event();
            evt.setSource(mObj.getName());
            evt.setDisplayName(mObj.getDisplayName());
            evt.setCategory(((OpManagerObject) mObj).getCategory());
            evt.setEntity(entity);
            evt.setEventType("Agent DataCollection");
            evt.setText(message);
            if (isClear) {
                // Only faults carry defRuleIdentifier. Clears carry just the AGENT_DC_UP code.
                evt.setClearSeverity();
                evt.setAlarmCode("AGENT_DC_UP");
            } else {
                evt.setUserProperty("defRuleIdentifier", "AGENT_DATACOLLECTION");
                evt.setAlarmCode("AGENT_DC_DOWN");
            }
            EventMgr.emgr.addEvent(evt);
        } catch (Exception ex) {
            AgentLogger.printErr(1, "AgentDCWatchDog :: raiseOrClearAgentDCAlert :: "
                    + "Exception while " + (isClear ? "clearing" : "raising") + " alert for device:" + deviceName, ex);//No I18N
        }
    }

    /**
     * Severity is read from EventMgr rather than AlarmCache. Any severity other than 5 counts as
     * active.
     */
    private boolean isAgentDataCollectionAlarmActive(String entity) {
        int previousSeverity = EventMgr.emgr.getPreviousAlarmSeverity(entity).intValue();
        return previousSeverity != 5;
    }

    /**
     * Task to handle the failure devices and raise or clear the agent data collection alerts.
     */
    private class AgentDataCollectionAlertTask implements Task<TaskContext> {
        public String getTaskName() {
            return "AgentDataCollectionAlertTask";//No I18N
        }

        @Override
        public boolean executeTask(final TaskContext context) throws Exception {

            // The latch is used only in global mode, where the single global alert needs the total
            // from every failure handler before deciding. It is sized to the failure device count.
            // With no failure devices the count is 0, so await returns at once and the global
            // clear path runs. Not-installed and success handlers are not counted and are never
            // waited on.
            final CountDownLatch latch = context.isGlobalAlarm ? new CountDownLatch(context.failureDeviceNames.size()) : null;

            for (final String deviceName : context.failureDeviceNames) {
                failureDeviceThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleFailureDevice(context, deviceName);
                        } catch (Exception ex) {
                            AgentLogger.printErr(1, "AgentDCWatchDog :: AgentDataCollectionAlertTask :: "
                                    + "Exception while handling failure device:" + deviceName, ex);
                        } finally {
                            if (latch != null) {
                                // Counting down in finally keeps await from blocking forever when
                                // a handler throws.
                                latch.countDown();
                            }
                        }
                    }
                });
            }

            if (latch != null) {
                latch.await();

                // This is read only after await, and the latch makes every worker's increment
                // visible here.
                int agentCount = context.thresholdViolatedAgentCount.get();
                AgentLogger.printLog(1, "AgentDCWatchDog :: raiseGlobalQueueThresholdAlert :: "
                        + "Total violated agent count:" + agentCount);//No I18N

                if (agentCount <= 0) {

                    // The global alarm is cleared only when EventMgr reports it active, so quiet
                    // runs do not each emit a clear event.
                    String entity = GLOBAL_AGENT_DC_SOURCE + AGENT_DC_ENTITY_SUFFIX;
                    if (!isAgentDataCollectionAlarmActive(entity)) {
                        return true;
                    }

                    boolean cleared = false;
                    try {
                        Event evt = new Event();
                        evt.setClearSeverity();
                        evt.setSource("System");
                        evt.setDisplayName("System");
                        evt.setCategory("SelfMonitoring");
                        evt.setEntity(entity);
                        evt.setAlarmCode("AGENT_DC_QUEUE_THRESHOLD_UP");
                        evt.setEventType("Agent DataCollection");
                        evt.setText(NmsUtil.GetString("opm.agent.dcm.alert.datacollected"));
                        EventMgr.emgr.addEvent(evt);
                        cleared = true;
                    } catch (Exception ex) {
                        AgentLogger.printErr(1, "AgentDCWatchDog :: "
                                + "Exception while clearing global data collection alert.", ex);
                    }
                    if (cleared) {
                        AgentLogger.printLog(1, "AgentDCWatchDog :: clearGlobalQueueThresholdAlert :: "
                                + "Cleared global queue threshold alert.");//No I18N
                    }

                } else {
                    String reason = MessageFormat.format(
                            NmsUtil.GetString("opm.agent.dcm.alert.dataprocessed.delay.global"),
                            Integer.valueOf(agentCount));
                    AgentLogger.printLog(1, "AgentDCWatchDog :: raiseGlobalQueueThresholdAlert :: "
                            + "Raising single global alert. ViolatedAgentCount=" + agentCount);//No I18N
                    try {
                        // Unlike per-device faults there is no duplicate check, so a fault event
                        // carrying the current count is added on every run that has violations.
                        Event evt = new Event();
                        evt.setSource("System");
                        evt.setDisplayName("System");
                        evt.setCategory("SelfMonitoring");
                        evt.setUserProperty("defRuleIdentifier", "AGENT_DATACOLLECTION");
                        // This is the same entity as the clear path,
                        // "Global_agent_datacollection", so that clear closes this alarm.
                        evt.setEntity(GLOBAL_AGENT_DC_SOURCE + AGENT_DC_ENTITY_SUFFIX);
                        evt.setAlarmCode("AGENT_DC_QUEUE_THRESHOLD_DOWN");
                        evt.setEventType("Agent DataCollection");
                        evt.setText(reason);
                        EventMgr.emgr.addEvent(evt);
                    } catch (Exception ex) {
                        AgentLogger.printErr(1, "AgentDCWatchDog :: "
                                + "Exception while raising global data collection alert. agentCount:" + agentCount, ex);
                    }
                }
            }
            return true;
        }
    }

    /**
     * Handles a device listed as failure
     *
     * @param context Task context holding device data map each agent threshold values
     * @param deviceName device with failed data collection
     */
    private void handleFailureDevice(TaskContext context, String deviceName) {
        // This returns silently when the device has no agentKey, so such devices never raise an
        // alert from this path.
        Map<String, Object> result = resolveAgentState(context, deviceName, false);
        if (result == null) {
            return;
        }

        String agentKey = context.deviceDataMap.get(deviceName).getProperty("agentKey");//No I18N
        boolean isUp = Boolean.TRUE.equals(result.get("statusResult"));//No I18N
        // A down agent gets its resolved down reason as the alert text, and the no-files counter
        // is left untouched.
        if (!isUp) {
            String downReason = (String) result.get("downReason");//No I18N
            AgentLogger.printLog(1, "AgentDCWatchDog :: handleFailureDevice :: deviceName:"
                    + deviceName + ". Raising alert. Reason:" + downReason);//No I18N
            raiseOrClearAgentDCAlert(deviceName, downReason, false);
            return;
        }

        int zipQueueCount = AgentDataProcessor.getAgentZipFilesInQueue(agentKey);
        int txtQueueCount = AgentDataProcessor.getAgentTxtFilesInQueue(agentKey);

        // Both comparisons use >=, and thresholds have no range check. A threshold of 0 makes
        // every agent count as violated, even with empty queues. With the defaults, 80 zip files
        // or 2000 txt files violate.
        boolean zipViolated = zipQueueCount >= context.zipThreshold;
        boolean txtViolated = txtQueueCount >= context.txtThreshold;

        if (!zipViolated && !txtViolated) {
            // Currently inflow matches outflow, so no issue. But no files are received.
            // Increasing the count and raising the alert if count crosses threshold.
            int occurrences = noFilesReceivedCountMap.merge(agentKey, 1, Integer::sum);
            AgentLogger.printLog(1, "AgentDCWatchDog :: handleFailureDevice :: deviceName:"
                    + deviceName + " no files received for " + occurrences
                    + " consecutive run(s), threshold:" + context.noFilesReceivedThreshold);//No I18N
            // An alert is raised only after noFilesReceivedThreshold consecutive runs where the
            // agent is up, data is stale and both queues are below threshold. With a threshold of
            // 3 the counts go 1, 2, then 3 raises the alert and removes the entry, so another
            // alert needs three more such runs. A threshold of 1 or less raises on the first such
            // run.
            if (occurrences >= context.noFilesReceivedThreshold) {
                raiseOrClearAgentDCAlert(deviceName, NmsUtil.GetString("opm.agent.dcm.alert.nofilesreceived"), false);
                noFilesReceivedCountMap.remove(agentKey);
            }
        } else {
            // Since the file processing delay has begun, resets the count for no files received case.
            noFilesReceivedCountMap.remove(agentKey);
            // Queue build-up means files are arriving, so the no-files counter has been reset
            // before the violation is tracked.
            AgentLogger.printLog(1, "AgentDCWatchDog :: handleFailureDevice :: deviceName:"
                    + deviceName + " file processing violated threshold."
                    + " ZipQueueCount=" + zipQueueCount + ", zipThreshold=" + context.zipThreshold
                    + ", TxtQueueCount=" + txtQueueCount + ", txtThreshold=" + context.txtThreshold
                    + ", globalAlarm:" + context.isGlobalAlarm);
            if (zipViolated) {
                trackQueueThresholdViolation(deviceName, agentKey,
                        "AGENT_DATACOLLECTION_fail_zipqueue_threshold",
                        "{\"reason\":\"ZipQueue count threshold violated."
                                + " ZipQueueCount=" + zipQueueCount
                                + ", zipThreshold=" + context.zipThreshold + "\"}");//No I18N
            }
            if (txtViolated) {
                trackQueueThresholdViolation(deviceName, agentKey,
                        "AGENT_DATACOLLECTION_fail_txtqueue_threshold",
                        "{\"reason\":\"TxtQueue count threshold violated."
                                + " TxtQueueCount=" + txtQueueCount
                                + ", txtThreshold=" + context.txtThreshold + "\"}");//No I18N
            }
            // In global mode the device gets no alert of its own. It is only counted toward the
            // single global alert raised after all handlers finish, and each agent adds one even
            // when both queues are violated.
            if (context.isGlobalAlarm) {
                context.thresholdViolatedAgentCount.incrementAndGet();
            } else {
                String reason = NmsUtil.GetString("opm.agent.dcm.alert.dataprocessed.delay");
                raiseOrClearAgentDCAlert(deviceName, reason, false);
            }
        }
    }

    /**
     * Tracks the AGENT_DATACOLLECTION_fail event for the given agent and device when a queue
     * threshold is violated.
     *
     * @param deviceName agent mapped host name used in logs and agent type lookup
     * @param agentKey agent key to which the event needs to be tracked
     * @param eventKey agent event key (AGENT_DATACOLLECTION_fail_zipqueue_threshold
     * or AGENT_DATACOLLECTION_fail_txtqueue_threshold)
     * @param message JSON event message containing the reason
     */
    private void trackQueueThresholdViolation(String deviceName, String agentKey, String eventKey, String message) {
        try {
            int agentResType = APIUtil.getInstance().getAgentDevResourceType(deviceName);
            AgentLogger.printLog(4, "AgentDCWatchDog :: trackQueueThresholdViolation :: agentKey:" + agentKey
                    + ", deviceName:" + deviceName + ", eventKey:" + eventKey + ", message:" + message + ", agentType:" + agentResType);//No I18N
            // A resource type of 0 is only logged, and no event is tracked.
            if (agentResType != 0) {
                AgentEventTracker.track(agentKey, eventKey, agentResType, null, message);
            } else {
                AgentLogger.printLog(1, "AgentDCWatchDog :: trackQueueThresholdViolation :: agentKey:" + agentKey
                        + ", deviceName:" + deviceName + " is of agent type, not tracking event:" + message);//No I18N
            }
        } catch (Exception ex) {
            AgentLogger.printErr(1, "AgentDCWatchDog :: trackQueueThresholdViolation :: "
                    + "Exception while tracking event for agentKey:" + agentKey + ", deviceName:" + deviceName, ex);//No I18N
        }
    }

    /**
     * Fetches the list of agent managed devices for the given agent monitor policy names.<br>
     * The returned map contains the device names with their agent mapping, agent key, agent status,
     * agent host name, device moid and active poll ids.
     * @param policyNames Name of the agent monitors
     * @return Map containing the device data
     * @throws Exception if any error during fetch
     */
    private Map<String, Properties> fetchAgentDeviceDetails(List<String> policyNames) throws  Exception {

        Map<String, Properties> deviceDataMap = new HashMap<>();
        StringBuilder placeHolders = new StringBuilder();
        // This builds one "?" per policy name joined by commas, e.g. four names give "?,?,?,?".
        // The list must not be empty, since "in ()" is not valid SQL. The status task checks this
        // before calling.
        for (int i = 0; i < policyNames.size(); i++) {
            if (i > 0) {
                placeHolders.append(",");
            }
            placeHolders.append("?");
        }

        // Fetches devices managed by agent, along with its agent data
        String query = "select mo.NAME as moName, mo.STATE as moState, ao.AGENTKEY, ao.STATUS as agentstatus, ao.HOSTNAME as agentHostName, "
                + "amo.MOID as devMoid, pd.ID as pollid "
                + "from ManagedObject mo "
                + "inner join OpManagerObject oo on oo.NAME=mo.NAME "
                + "left join AgentVsMOMappings amo on amo.MOID=mo.MOID "
                + "left join AgentObject ao on ao.AGENTKEY=amo.AGENTID "
                + "left join PolledData pd on pd.AGENT=oo.NAME and pd.POLICYNAME in (" + placeHolders + ") and pd.ACTIVE='true' "
                + "where oo.AGENTTYPE=? and mo.STATE not in (4,5)";

        AgentLogger.printLog(4, "AgentDCWatchDog :: fetchAgentDeviceDetails :: query=" + query + ", policyNames=" + policyNames);//No I18N

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(NmsUtil.relapi.getPreparedStatementID(query));
        ResultSet resultSet = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            int paramIndex = 1;
            for (String policyName : policyNames) {
                preparedStmt.setString(paramIndex++, policyName);
            }
            // Parameters are bound in query order: the policy names fill the IN list, then this
            // value fills oo.AGENTTYPE.
            preparedStmt.setString(paramIndex++, "MON-AGENT");

            resultSet = NmsUtil.relapi.executeQuery(preparedStmt);
            // The left joins yield one row per matching active PolledData row, or a single row
            // with a null pollid when there is none. The first row of a device sets its agent
            // fields, and later rows only add poll ids.
            while (resultSet.next()) {
                String deviceName = resultSet.getString("moName");
                Properties data = deviceDataMap.get(deviceName);
                if (data == null) {
                    data = new Properties();
                    long devMoid = resultSet.getLong("devMoid");//No I18N
                    // getLong returns 0 for SQL NULL, so calling wasNull right after the getter is
                    // what tells mapped from unmapped devices. The same pattern is used for
                    // agentstatus and pollid.
                    boolean isAgentMapped = !resultSet.wasNull();
                    //If the devMoid is not found in agentVsMOMappings table, then device is not installed with OpManager agent.
                    if (isAgentMapped) {
                        data.put("devMoid", devMoid);//No I18N
                        String agentKey = resultSet.getString("AGENTKEY");//No I18N
                        if (agentKey != null) {
                            data.setProperty("agentKey", agentKey);//No I18N
                        }
                        int status = resultSet.getInt("agentstatus");//No I18N
                        if (!resultSet.wasNull()) {
                            data.setProperty("agentStatus", String.valueOf(status));//No I18N
                        }
                        String agentHostName = resultSet.getString("agentHostName");//No I18N
                        if (agentHostName != null) {
                            data.setProperty("agentHostName", agentHostName);//No I18N
                        }
                    }
                    data.setProperty("agentMapped", String.valueOf(isAgentMapped));//No I18N
                    data.put("pollIds", new ArrayList<Long>());//No I18N
                    deviceDataMap.put(deviceName, data);
                }
                long pollId = resultSet.getLong("pollid");//No I18N
                if (!resultSet.wasNull()) {
                    @SuppressWarnings("unchecked")
                    List<Long> pollIds = (List<Long>) data.get("pollIds");//No I18N
                    pollIds.add(pollId);
                }
            }
            return deviceDataMap;
        } finally {
            // This runs on success and on failure, so the statement always goes back to the pool.
            // A close failure is ignored.
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (Exception ignored) {
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
    }
}
