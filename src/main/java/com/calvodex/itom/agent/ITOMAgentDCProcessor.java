/*
 * Turns one agent data-collection payload into stored poll values for a single device.
 * initializeData must run first and succeed: it builds the parser from the raw text, takes the
 * agent key from the file name, maps that key to a device name and reads the collection time from
 * the file name. processData relies on that state. It starts a background thread that adds
 * partition monitors for the payload's disks, then maps each active CLI polled data of the device
 * to a metric key and node, extracts and scales the value into one shared CollectedInfo and stores
 * it. Process entries go separately to ProcessPoller. pollAPI is static and looked up lazily; the
 * other fields are overwritten by each successful initializeData call.
 */
package com.calvodex.itom.agent;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.hostresource.HostResourceUtil;
import com.adventnet.me.opmanager.server.hostresource.Monitor;
import com.adventnet.me.opmanager.server.poll.OpManagerDataDecoder;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.process.ProcessPoller;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.agent.constants.ITOMAgentConstants;
import com.calvodex.itom.agent.constants.ITOMAgentMetricConstants;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.server.monitor.MonitorHandler;
import com.maverick.util.Arrays;
import com.me.opmanager.server.cache.PolledDataCache;
import com.me.opmanager.server.cache.PolledDataCacheHandler;
import com.site24x7.plus.client.util.S247Util;
import com.site24x7.plus.server.util.S247ServerUtil;
import com.site24x7.plus.server.util.ServerMonitorParser;
import com.site24x7.plus.server.util.enums.ServerMetricNode;
import com.site24x7.plus.server.util.enums.ServerMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ITOMAgentDCProcessor
{

    /**
     * Shared by every instance and thread, and null until the first lookup through NmsUtil.getAPI.
     * Three methods repeat the same null check before using it.
     */
    private static PollAPI pollAPI                                    =        null;

    /**
     * Built from the raw payload in initializeData, and every value extraction below reads through
     * it, including the one on the partition thread, so processData needs a prior successful
     * initializeData.
     */
    private ServerMonitorParser parser                                =        null;

    /**
     * Device name resolved from the agent key. It is assigned only after the empty-name check
     * passes, so a rejected payload leaves the earlier value in place.
     */
    private String devMoName                                          =        null;

    /**
     * After the device lookup, the agent key is used only in log and error messages.
     */
    private String agentKey                                           =        null;

    /**
     * Collection time in milliseconds, as the division by 1000 for the period check shows. It
     * becomes the CollectedInfo time, the schedule time of stats-enabled polled data and the
     * process data's collection time.
     */
    private long storeTime                                            =        0L;

    /**
     * For these policy names, every instance in the node is saved into one MultiplePolledData, one
     * value per instance name, instead of picking the single instance whose name equals the PD
     * name.
     */
    private static List<String> multipleTypeMetricsList               =        Arrays.asList(new String[]{"CLI-InodeUtilization", "AIX-FibreCardsUtilization", "AIX-IOPSOfFibreCards", "AIX-LinkStatusOfNetworkandFibreCards", "AIX-NetworkAlignmentErrors", "AIX-NetworkCRCerrors", "AIX-NetworkDMAOverrun","AIX-WWNOfFibreCards","Solaris-MultipathingStatus", "Solaris-DiskErrorStatus", "Solaris-NetworkConfiguration", "Solaris-ServiceFaultStatus", "Solaris-ZpoolStatus", "Solaris-ZpoolUtilization"});

    /**
     * For these policies, OPMOID_VS_ITOMOID_MAP is keyed by the PD name; for all others it is
     * keyed by the policy name.
     */
    private static List<String> pdNameSpecificMetricsList             =        Arrays.asList(new String[]{"CLI-LoadAverage", "CLI-LoadAveragePerProcessor"});

    /**
     * Rates for these policies are divided by 1000 in constructSaveData.
     */
    private static List<String> kbConvertionMetricsList               =        Arrays.asList(new String[]{"AIX-DiskReadRate", "AIX-DiskWriteRate"});
    /**
     * Parses the raw data and resolves the agent key, device name and collection time from the file name
     *
     * @param dcFileName
     * @param rawData
     * @return true if the data was initialized for a known device
     */
    public boolean initializeData (String dcFileName, String rawData)
    {
        String agentDevMoName = null;
        try
        {
            // A failed PollAPI lookup is only printed, so parsing still goes on and the later PD
            // lookups try again.
            try {
                if (pollAPI == null) {
                    pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                }
            }
            catch (Exception piEx) {
                piEx.printStackTrace();
            }
            this.parser =  new ServerMonitorParser(rawData);

            // Example: "a_b_KEY_c_d_e" splits into six tokens, and index 6 - 4 = 2 gives "KEY".
            // Counting from the end lets the leading part hold underscores. With fewer than four
            // tokens the index is negative, the array access throws, and the outer catch returns
            // false.
            String[] splitList = dcFileName.split("_");

            agentKey = splitList[splitList.length - 4];//Searching data from the last of underscore, 4 array position back
            agentDevMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);

            // An unknown agent key rejects the payload before devMoName and storeTime are touched.
            if(agentDevMoName == null || "".equals(agentDevMoName))
            {
                ITOMAgentLogger.printErr(1,"[ ITOMAgentDCProcessor ]- returned without updating the Collected data, invalid deviceName. AgentDevMoName : "+ agentDevMoName +" :: agentKey : "+ agentKey+" :: rawData : "+rawData);

                return false;
            }

            this.devMoName = agentDevMoName;
            // The collection time is taken from the file name, not from the payload body.
            this.storeTime = S247Util.getDcTimeFromFCFileName(dcFileName);

            ITOMAgentLogger.printLog(3,"[ ITOMAgentDCProcessor ]- Going to Process rawData. AgentDevMoName : "+ agentDevMoName +" :: agentKey : "+ agentKey +" :: collectedTime : "+ storeTime);

            ITOMAgentLogger.printLog(4,"[ ITOMAgentDCProcessor ]- rawData :: "+ rawData);

            return true;
        }
        catch(Exception exIA)
        {
            ITOMAgentLogger.printErr(1,"[ ITOMAgentDCProcessor ]- Exception occured while parsing the data. DeviceName : "+ agentDevMoName +" dcFileName : " + dcFileName + " rawData : "+rawData,exIA );
            return false;
        }
    }

    /**
     * Both stages always run, so the process stage still runs after the perf stage fails. The
     * result is false if either stage fails. The partition work is only started here and not
     * awaited, so it may still be running when this returns.
     */
    public boolean processData()
    {
        initiatePartitionMonitorsAddition();

        boolean dataProcessed = true;

        if(!processPerfMonitorsData()) { dataProcessed = false; }

        if(!processProcessMonitorsData()) { dataProcessed = false; }

        return dataProcessed;
    }

    /**
     * Packs the device name, collection time and PROCESS array into a map for ProcessPoller and
     * returns its store result.
     */
    private boolean processProcessMonitorsData()
    {
        boolean toRet = true;

        Map processRawData = new HashMap();
        processRawData.put("deviceName", devMoName);
        processRawData.put("dataCollectionTime", storeTime);

        JSONArray instanceArr =  parser.getJSONArray(ServerMetricNode.PROCESS.getNodeName());
        // A missing or empty PROCESS node makes this false even when the device has no process
        // monitors. In that case nothing is logged, because the log line is written only when the
        // device's process count is above zero.
        if(instanceArr == null || instanceArr.isEmpty())
        {
            if(ProcessMonitorDBUtil.getInstance().getDeviceProcessCount(MODBUtil.getInstance().getMoID(devMoName)) > 0L) { ITOMAgentLogger.printErr(4,"[ ITOMAgentDCProcessor - PROCESS ]- DC process failed, No Data found. Device:: "+devMoName); }
            toRet =  false;
        }
        else
        {
            processRawData.put("procRawData", instanceArr);
            toRet =  ProcessPoller.getInstance().storeProcessDC_AgentProtocol(processRawData);
        }

        return toRet;
    }

    /**
     * Processes the perf monitor data. For instance type metrics, fetches the instances from the parsed data and then adds the details into the collectedinfo
     *
     * @return false if the data could not be processed or stored
     */
    private boolean processPerfMonitorsData()
    {
        boolean toRet = true;
        
        try
        {
        	// Seconds are used for the period check, because the cached last time value is also
        	// reduced to seconds.
        	long storeTimeInSec = storeTime / 1000;

            // One CollectedInfo gathers values and error messages for all PDs of this payload, and
            // it is stored once after the loop.
            CollectedInfo cinfo = new CollectedInfo();
            cinfo.setAgent(this.devMoName);
            cinfo.setTime(this.storeTime);

            //Get all the Perf Monitors enabled for the device
            Vector<PolledData> pds = getPerfPolleddataProps( this.devMoName );
            // Null means the lookup threw. The whole perf stage then stops with false and nothing
            // is stored.
            if( pds == null ) {

                ITOMAgentLogger.printErr(1, "[ ITOMAgentDCProcessor ]- Skipping Data Processing., Unable to getPerfPolleddataProps for the device : " + this.devMoName);
                return false;
            }
            
            Iterator ite = pds.iterator();
            while(ite.hasNext())
            {
                PolledData metricPD = (PolledData) ite.next();

                if (metricPD == null) {
                	continue;
                }
                try
                {
                	PolledDataCache pdCache = PolledDataCacheHandler.getInstance().getPolledData(metricPD);
                	//Skip the PD if this collection time does not fall on its poll period
                    if(pdCache != null)
                    {
                    	// Zero is treated as never polled, and such a PD is always processed.
                    	long pdLastTimeValInSec = pdCache.getLastTimeValue() / 1000;
                    	
                    	ITOMAgentLogger.printLog(4,  "[ ITOMAgentDCProcessor ]- pdKey : "+metricPD.getKey() +" storeTimeInSec : " + storeTimeInSec + " pdLastTimeValInSec : " + pdLastTimeValInSec + " Period : " + metricPD.getPeriod());
                    	
	                	// Unless dataSaveOnLeastPeriodEnabled is set, a PD is skipped when this
	                	// time does not match its period. If the time lies after the last value,
	                	// the PD is skipped when it comes more than 30 seconds before the next
	                	// period: with period 300 and last 1000, time 1260 is below 1270 and
	                	// skipped, while 1280 is kept. If the time lies before the last value, the
	                	// minute-rounded gap must be a multiple of the period in minutes: last
	                	// 1200 and time 600 give 20 - 10 = 10, and 10 % 5 = 0, so the PD is kept.
	                	// A time of 660 gives 9 % 5 = 4, so it is skipped.
	                	if(!ITOMAgentConstants.dataSaveOnLeastPeriodEnabled && (pdLastTimeValInSec != 0L && (storeTimeInSec < pdLastTimeValInSec ? (Math.round(pdLastTimeValInSec / 60.0) - Math.round(storeTimeInSec / 60.0)) % (metricPD.getPeriod() / 60) != 0 : storeTimeInSec < (pdLastTimeValInSec + metricPD.getPeriod() - 30))))
	                	{
	                		continue;
	                	}
                    }
                    else
                    {
                    	ITOMAgentLogger.printLog(4,  "[ ITOMAgentDCProcessor ]- pdKey : "+metricPD.getKey() +" storeTimeInSec : " + storeTimeInSec + " Period : " + metricPD.getPeriod() );
                    }
                    String pdName = metricPD.getName();
                    String metricPolicyName = metricPD.getPolicyName();
                    // These two policies are never stored by this processor. The log attributes
                    // them to script monitors.
                    boolean isScriptMonitor = "CLI-NTPTimeDrift".equals(metricPolicyName)||"CLI-NTPSyncStatus".equals(metricPolicyName); 
                    if(isScriptMonitor)
                    {
                    	ITOMAgentLogger.printLog(4, "[ ITOMAgentDCProcessor ]- Skipping " + metricPolicyName + " PD (handled as script monitor). PDKey - " + metricPD.getKey());
                    	continue;
                    }
                    boolean isDataProcessed = false;
                    
                    //Set PD Schedule Time and Schedule ID(Thread Process ID)
                    if(metricPD.isStatsEnabled()){
                        metricPD.setScheduleTime(storeTime);
                        metricPD.setThreadProcessID(metricPD.getProtocol() + "-" + Thread.currentThread().getId());
                    }

                    // If the map has no entry, the getName call throws. The catch below then only
                    // logs, and no error message is set on cinfo for that PD.
                    ServerMetrics serverMetricsIA = pdNameSpecificMetricsList.contains(metricPolicyName) ? ITOMAgentMetricConstants.OPMOID_VS_ITOMOID_MAP.get(pdName) : ITOMAgentMetricConstants.OPMOID_VS_ITOMOID_MAP.get(metricPolicyName);
                    String metricKey = serverMetricsIA.getName();
                    ServerMetricNode metricNodeIA = serverMetricsIA.getNode();

                    // No node means the metric is read from the payload's top level, and it is
                    // stored without an instance ("-1").
                    if(metricNodeIA == null)
                    {
                        isDataProcessed =  constructSaveData(cinfo, metricPD, null, metricKey, "-1");
                        try 
                        {
                        	// The top-process strings are built only after the CPU or memory value
                        	// is saved, and only when the PD's threshold flag is set. A failure
                        	// here is logged and does not change isDataProcessed.
                        	if("Telnet-CPUUtilization".equals(pdName) || "Telnet-MemoryUtilization".equals(pdName)) 
                        	{
								ITOMAgentLogger.printLog(1, "[ ITOMAgentDCProcessor - TopNProcess ] - Processing PD : " + pdName + " | Threshold : " + metricPD.getThreshold() + " for device : " + devMoName);
								if(metricPD.getThreshold()) 
								{
									if("Telnet-CPUUtilization".equals(pdName)) 
									{
										String top3CpuStr = buildTop3ProcessString("TOPCPUPROCESS", "CPU Usage(%)");
										ITOMAgentLogger.printLog(4, "[ ITOMAgentDCProcessor - Top3Process ]- CPU buildTop3ProcessString result : [" + top3CpuStr + "] for device : " + devMoName);

										if(top3CpuStr != null && !top3CpuStr.isEmpty()) 
										{	
											Monitor.getInstance().setTop3ProcessCPUInMemory(metricPD.getAgent(),top3CpuStr);
											ITOMAgentLogger.printLog(4, "[ ITOMAgentDCProcessor - Top3Process ]- Successfully set Top3 CPU Process in Monitor cache. Agent : " + metricPD.getAgent() + " :: Value : " + top3CpuStr);
										}
										else 
										{
											ITOMAgentLogger.printErr(1,"[ ITOMAgentDCProcessor - Top3Process ]- CPU top3 string is null/empty. Skipping setTop3ProcessCPUInMemory for device : " + devMoName);
										}
									}
									else if("Telnet-MemoryUtilization".equals(pdName)) 
									{
										String top3MemStr = buildTop3ProcessString("TOPMEMORYPROCESS", "Memory Usage(MB)");
										if(top3MemStr != null && !top3MemStr.isEmpty()) 
										{
											Monitor.getInstance().setTop3ProcessMemInMemory(metricPD.getAgent(),top3MemStr);
											ITOMAgentLogger.printLog(4, "[ ITOMAgentDCProcessor - Top3Process ]- Successfully set Top3 Memory Process in Monitor cache. Agent : " + metricPD.getAgent() + " :: Value : " + top3MemStr);
										}
										else 
										{
											ITOMAgentLogger.printErr(1,"[ ITOMAgentDCProcessor - Top3Process ]- Memory top3 string is null/empty. Skipping setTop3ProcessMemInMemory for device : " + devMoName);
										}
									}
								}
							}
						}
                        catch (Exception top3Ex) 
                        {
							ITOMAgentLogger.printErr(1, "[ ITOMAgentDCProcessor - Top3Process ]- Exception while processing Top3Process for PDName : "+pdName+" Device : " + devMoName, top3Ex);
						}
                    }
                    else
                    {
                    	// Format type 2 is read as an array of instance objects and type 1 as one
                    	// object. Any other type leaves isDataProcessed false, so the PD gets the
                    	// invalid-data error.
                    	int nodeFormatType = metricNodeIA.getFormatType();
                    	if(nodeFormatType == 2)
                        {
                            // On the disk node, entries whose status is not "1" are ignored. A
                            // missing status reads as "-1", so those entries are skipped too.
                            boolean isDiskNodeMetric = ServerMetricNode.DISK.getNodeName().equals(metricNodeIA.getNodeName());

                            // Instances are matched by "name" unless the node is the service or
                            // Solaris multipath node, which use their own name fields.
                            String instanceKey = "name";
                            if(ServerMetricNode.SERVICE.getNodeName().equals(metricNodeIA.getNodeName())){
                                instanceKey = ServerMetrics.SERVICE_NAME.getName();
                            }
                            else if(ServerMetricNode.SOLARIS_MULTI_PATH.getNodeName().equals(metricNodeIA.getNodeName())){
                                instanceKey = ServerMetrics.SOLARIS_MULTI_PATH_NAME.getName();
                            }

                            MultiplePolledData mpd = new MultiplePolledData();
                            boolean isMultipleTypeMetric = multipleTypeMetricsList.contains(metricPolicyName);
                            // The MultiplePolledData is filled only for a listed policy whose PD
                            // is flagged multiple and is not already a MultiplePolledData. In
                            // every other case, including a PD that already is one, the flag is
                            // cleared and single-instance matching is used.
                            if(isMultipleTypeMetric && metricPD.getIsMultiplePolledData() && !(metricPD instanceof MultiplePolledData) )
                            {
                                mpd.setId(metricPD.getId());
                                mpd.enableStats(metricPD.isStatsEnabled());
                                mpd.setOwnerName(metricPD.getOwnerName());
                                mpd.setProperties(metricPD.getProperties());
                                mpd.setScheduleTime(metricPD.getScheduleTime());
                                mpd.setThreadProcessID(metricPD.getThreadProcessID());
                            }
                            else{
                                isMultipleTypeMetric = false;
                            }

                            JSONArray instanceArr =  this.parser.getJSONArray(metricNodeIA.getNodeName());
                            for (int instIter = 0; instIter < instanceArr.length(); instIter++)
                            {
                                JSONObject instObj = instanceArr.getJSONObject(instIter);
                                if(isDiskNodeMetric && !"1".equals(this.parser.getFieldValueAsString(instObj, ServerMetrics.DISK_STATUS.getName(), "-1"))) { continue; }

                                // When the instance attribute is missing, the name defaults to the
                                // PD name, so that entry matches the single-instance branch below.
                                String instanceName = this.parser.getFieldValueAsString(instObj, instanceKey, pdName); //Defaults to the PD name in case the instance attribute is missing

								// In multiple mode every instance is saved, and the PD counts as
								// processed if at least one save succeeds.
								if (isMultipleTypeMetric) {
									if (constructSaveData(cinfo, mpd, instObj, metricKey, instanceName)) {
										isDataProcessed = true;
									}
								} 
								else if (instanceName.equals(pdName)) {
									isDataProcessed = constructSaveData(cinfo, metricPD, instObj, metricKey, "-1");
									break;
								}
                            }
                            
                        }
                        else if(nodeFormatType == 1)
                        {
                            isDataProcessed = constructSaveData(cinfo, metricPD, this.parser.getJsonObj(metricNodeIA.getNodeName()), metricKey, "-1");
                        }
                    }

                    if(isDataProcessed){
                        ITOMAgentLogger.printLog(4,  "[ ITOMAgentDCProcessor ]- Data has been successfully Processed. PDKey - "+metricPD.getKey());
                    }
                    else {
                        // The error message is recorded against this PD in cinfo, so the failure
                        // is stored together with the good values.
                        cinfo.setErrorMessage(metricPD, "Received Invalid data from the End Server");
                        ITOMAgentLogger.printErr(1, "[ ITOMAgentDCProcessor ]- Data not processed due to invalid data. PDKey - "+metricPD.getKey());
                    }
                }
                catch(Exception pdEx)
                {
                    // An exception skips only this PD, and the loop goes on with the rest.
                    ITOMAgentLogger.printErr(1,"[ ITOMAgentDCProcessor ]- Exception Occured for PD Processing, Since skipping PDKey - "+metricPD.getKey(),pdEx);
                }
            }
            
            try
            {
                // The latest-value cache is updated only when leeEnabled is set, before the audit
                // and the store.
                if (NmsUtil.leeEnabled) {
                    OpManagerDataDecoder.updateCacheWithLatestCollectedValues(cinfo);
                }

                DataCollectionAudit.getInstance().logFailure(cinfo);

                // The store time is the current wall-clock time, kept apart from the collection
                // time set at creation. Constructing StoreData with cinfo is the storing step
                // here.
                if (cinfo != null) {
                    cinfo.setStoreTime(System.currentTimeMillis());
                    new StoreData(cinfo);
                }
            }
            catch(Exception se)
            {
                ITOMAgentLogger.printErr(1,"[ ITOMAgentDCProcessor ]- Exception Occured while storing processed data. AgentDevMoName : "+ this.devMoName +" :: agentKey : "+ this.agentKey,se);
                toRet = false;
            }
        }
        catch(Exception perfEx)
        {
            ITOMAgentLogger.printErr(1,"[ ITOMAgentDCProcessor ]- Exception Occured while processing data. AgentDevMoName : "+ this.devMoName +" :: agentKey : "+ this.agentKey,perfEx);
            toRet = false;
        }

        return toRet;
    }

    /**
     * Reads the metric from nodeObj, or from the payload's top level when nodeObj is null,
     * converts it by policy, and sets it on cinfo under the given instance. It returns false
     * without setting anything when the value or a needed helper value is missing.
     */
    private boolean constructSaveData(CollectedInfo cinfo, PolledData pd, JSONObject nodeObj, String metricKey, String instance)
    {
        int pdNumericType = pd.getNumericType();
        if(pdNumericType == 2) //String
        {
            String valStr = null;
            if(nodeObj != null)
            {
                // The default is null, so a missing field returns false instead of storing an
                // empty string.
                valStr = this.parser.getFieldValueAsString(nodeObj, metricKey, valStr);
            }
            else
            {
                valStr = this.parser.getFieldValueAsString(metricKey, valStr);
            }

            if(valStr == null) {
                return false;
            }
            else{
                cinfo.setValue(pd, valStr, instance);
            }
        }
        else
        {
            // -1.0 is the missing-value marker, so a real reading of exactly -1.0 is treated as
            // missing.
            double dVal = -1.0;
            String policyName = pd.getPolicyName();
            
            if(nodeObj != null)
            {
                dVal = this.parser.getFieldValueAsDouble(nodeObj, metricKey, dVal);
            }
            else
            {
                dVal = this.parser.getFieldValueAsDouble(metricKey, dVal);
            }

            if(dVal == -1.0)
            {
                // When the running-process count is missing, the total-process field is tried
                // next, and that value is stored under the same PD.
                if(metricKey.equals(ServerMetrics.RUNNING_PROCESS.getName()))
                {
                    metricKey = ServerMetrics.TOTAL_PROCESS.getName();
                    if(nodeObj != null)
                    {
                        dVal = this.parser.getFieldValueAsDouble(nodeObj, metricKey, dVal);
                    }
                    else
                    {
                        dVal = this.parser.getFieldValueAsDouble(metricKey, dVal);
                    }
                }
                if (dVal == -1.0){
                	return false;
                }
            }

            // Only the first matching branch applies. For example, a policy ending in "GB" is
            // divided by 1024 even if its key is uptime: 2048 becomes 2.
            if(policyName.endsWith("GB"))
            {
                dVal = dVal / 1024;
            }
            else if(metricKey.equals(ServerMetrics.SERVER_UPTIME_SECONDS.getName()))
            {
                // Uptime in seconds becomes minutes: 7200 becomes 120.
                dVal = dVal / 60;
            }
            else if(kbConvertionMetricsList.contains(policyName))
            {
                // For example, a reading of 2500 becomes 2.5.
                dVal = dVal / 1000;
            }
            else if(policyName.equals("CLI-LoadAveragePerProcessor"))
            {
                // The core count comes from the CPU core node. Without it the value is rejected
                // rather than stored unscaled.
                int cpuCore =  this.parser.getFieldValueAsInt(this.parser.getJsonObj(ServerMetrics.CPU_CORE_COUNT.getNode().getNodeName()), ServerMetrics.CPU_CORE_COUNT.getName(), -1);
                if(cpuCore == -1)
                {
                    ITOMAgentLogger.printErr(1,"[ ITOMAgentDCProcessor ]- Data not processed due to invalid CPU Core count. PDKey - "+pd.getKey());
                    return false;
                }
                // Load per processor as a percentage: a load of 2.0 on 4 cores gives (2.0 / 4) *
                // 100 = 50.
                dVal = (dVal / cpuCore)*100;
            }
            else if(policyName.equals("Solaris-FreeMemory"))
            {
                double ramSize =  this.parser.getFieldValueAsDouble(this.parser.getJsonObj(ServerMetrics.TOTAL_RAM.getNode().getNodeName()), ServerMetrics.TOTAL_RAM.getName(), -1.0);
                if(ramSize == -1.0)
                {
                    ITOMAgentLogger.printErr(1,"[ ITOMAgentDCProcessor ]- Data not processed due to invalid ramSize. PDKey - "+pd.getKey());
                    return false;
                }
                // Free memory as a percentage of total RAM: 2048 free of 8192 gives 25.
                dVal = (dVal / ramSize) * 100;
            }
            else if(policyName.equals("Solaris-CurrentDiskCount") || policyName.equals("Solaris-TotalDisk"))
            {
                JSONArray diskArr =  this.parser.getJSONArray(ServerMetricNode.DISK.getNodeName());
                if( diskArr == null)
                {
                    ITOMAgentLogger.printErr(1,"[ ITOMAgentDCProcessor ]- Data not processed since Disk Attribute List Missing!!!. PDKey - "+pd.getKey());
                    return false;
                }
                // The stored value is the number of disk entries. The extracted field only had to
                // be present.
                dVal = diskArr.length();
            }
            else if(policyName.equals("Solaris-MultipathingStatus"))
            {
                double totPath = this.parser.getFieldValueAsDouble(nodeObj, ServerMetrics.SOLARIS_MULTIPATH_TOTAL_PATH_COUNT.getName(), -1.0);
                if(totPath == -1.0)
                {
                    ITOMAgentLogger.printErr(1,"[ ITOMAgentDCProcessor ]- Data not processed due to invalid MultiPath Count. PDKey - "+pd.getKey());
                    return false;
                }
                // The stored value is total paths minus the reported count: 4 total and 3 reported
                // give 1.
                dVal = totPath - dVal;
            }

            // Numeric type 3 keeps the double. Other non-string types are rounded half up, so 2.5
            // is stored as 3.
            if(pdNumericType == 3) {
                cinfo.setValue(pd, dVal, instance);
            }
            else{
                cinfo.setValue(pd, Math.round(dVal), instance);
            }
        }

        return true;
    }

    /**
     * Returns the device's active CLI polled data, or null when the lookup throws. An empty vector
     * means the device has no such monitors.
     */
    private Vector<PolledData> getPerfPolleddataProps(String deviceMoName)
    {
        try
        {
            if (pollAPI == null) {
                pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            }
            Properties matchProp = new Properties( );
            matchProp.setProperty("parentObj", deviceMoName);
            matchProp.setProperty("protocol", "CLI");
            matchProp.setProperty("active", "true");
            return pollAPI.getObjects( "PolledData", matchProp );
        }
        catch ( Exception pdEx )
        {
        	ITOMAgentLogger.printErr(1,"[DC Processor]-getPerfPolleddataProps:: Device : " + devMoName + " Exception : " + pdEx.getMessage(),pdEx);
        }
    	return null;
    }

    /**
     * Returns the first polled data whose id matches, or null when nothing matches or the lookup
     * throws.
     */
    private PolledData getPolleddataProps(Long pollID)
    {
        PolledData pd = null;
        try
        {
            if (pollAPI == null) {
                pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            }
            Properties matchProp = new Properties( );
            matchProp.setProperty("id", String.valueOf(pollID));
            Vector <PolledData> pds = pollAPI.getObjects( "PolledData", matchProp );
            if ( pds != null && !pds.isEmpty()) {
                pd = pds.get( 0 );
            }
        }
        catch (Exception pdEx )
        {
            ITOMAgentLogger.printErr(1,"[DC Processor] :: Exception :: getPolleddataProps :: "+ pdEx.getMessage(), pdEx);
        }
        return pd;
    }


    /**
     * Each call starts a new thread that is not joined, so the partition check runs at the same
     * time as the PD processing on the same instance.
     */
    private void initiatePartitionMonitorsAddition()
    {
        Thread thread = new Thread()
        {
            public void run()
            {
                checkAndAddPartitionMonitorsIfRequired();
            }
        };
        thread.start();
    }

    private void checkAndAddPartitionMonitorsIfRequired()
    {
        try
        {
            List<String> graphNamesToAdd = new ArrayList<String>();
            // A shared map from graph name to the devices that still need partition monitors. Each
            // set is locked on itself while it is read or changed, because other threads use the
            // same map.
            ConcurrentHashMap<String, HashSet<String>> addPartitionDevMap = ITOMAgentMetricConstants.linAgentVsDiskPartitions;
            addPartitionDevMap.forEach((grpName, devSet) ->
            {
                synchronized (devSet) {
                    if(devSet.contains(devMoName)){
                        graphNamesToAdd.add(grpName);
                    }
                }
            });

            if(!graphNamesToAdd.isEmpty())
            {
                // Each disk becomes a two-element row: an empty first element and the disk name.
                // Disks without a name are left out.
                Vector diskVec = new Vector();
                JSONArray instanceArr =  this.parser.getJSONArray(ServerMetricNode.DISK.getNodeName());
                for (int instIter = 0; instIter < instanceArr.length(); instIter++)
                {
                    try
                    {
                        String instanceName = this.parser.getFieldValueAsString(instanceArr.getJSONObject(instIter), "name", "-1");
                        if(!"-1".equals(instanceName))
                        {
                            Vector vec = new Vector();
                            vec.addElement("");
                            vec.addElement(instanceName);
                            diskVec.add(vec);
                        }
                    }
                    catch(Exception dx){
                        dx.printStackTrace();
                    }
                }

                if(!diskVec.isEmpty())
                {
                    List<Properties> listGrphProps = MonitorHandler.getInstance().getGraphDetails(graphNamesToAdd.toArray(new String[0]));
                    for (Properties grphProp : listGrphProps)
                    {
                        try
                        {
                            // The graph interval is multiplied by 60 before adding: 5 becomes 300.
                            int interval = Integer.parseInt(grphProp.getProperty("interval" ));
                            grphProp.setProperty( "interval", String.valueOf(interval * 60 ));

                            // When the instances are added, the device is removed from that
                            // graph's pending set, so later payloads do not add them again. When
                            // adding fails, the device stays pending and the next payload tries
                            // again.
                            if(OIDDataUtil.getInstance().addMultipleInstances(diskVec, devMoName, grphProp, null, false)){
                                HashSet<String> grpDevSet = addPartitionDevMap.get(grphProp.getProperty(GraphConstants.GRAPHNAME));
                                synchronized (grpDevSet) {
                                    grpDevSet.remove(devMoName);
                                }
                            }
                        }
                        catch(Exception gx){
                            ITOMAgentLogger.printErr(1, "[DC Processor] - AddPartitionMonitors :: Exception occured while Adding partition monitor : " + grphProp.getProperty("name") +" for device : " + devMoName,gx);
                        }
                    }

                }
                else
                {
                    // No named disk was found, so the device stays pending for every graph it was
                    // listed under.
                    ITOMAgentLogger.printErr(1, "[DC Processor] - AddPartitionMonitors failed., unable to parse the disk details for graph : "+graphNamesToAdd +" Device : "+devMoName);
                }
            }
        }
        catch(Exception px)
        {
            px.printStackTrace();
        }
    }
    
    /**
     * Builds "name - value%" pairs joined by ";", for example "java - 12.5%;sshd - 3%", from the
     * first N entries of the given array. N comes from HostResourceUtil's CPU or memory count. It
     * returns null for a missing or empty array. It returns an empty string if every row is
     * skipped or an exception occurs.
     */
    private String buildTop3ProcessString(String jsonArrayKey, String usageKey) 
    {
	    StringBuilder result = new StringBuilder();
	
	    try 
	    {
	        JSONArray processArr = parser.getJSONArray(jsonArrayKey);
	        if (processArr == null || processArr.isEmpty()) 
	        {
	        	ITOMAgentLogger.printErr(1, "[ ITOMAgentDCProcessor - buildTop3ProcessString ]- JSONArray is null/empty for key : "+jsonArrayKey+" | Device : "+devMoName);
	            return null;
	        }
	
	        ITOMAgentLogger.printLog(4, "[ ITOMAgentDCProcessor - buildTop3ProcessString ]- Found JSONArray for key : "+jsonArrayKey+" | Array length : "+processArr.length()+" | Device : "+devMoName);

	        int topProcessCount = "TOPCPUPROCESS".equals(jsonArrayKey) ? HostResourceUtil.getInstance().getTopCPUProcessCount() :HostResourceUtil.getInstance().getTopMemoryProcessCount();
            // With 5 entries and a configured count of 3, only indexes 0 to 2 are read. Skipped
            // rows are not replaced by later ones.
            int limit = Math.min(processArr.length(), topProcessCount);
	        ITOMAgentLogger.printLog(4, "[ ITOMAgentDCProcessor - buildTop3ProcessString ]- topProcessCount : "+topProcessCount+" | limit : "+limit+" | Device : "+devMoName);

	        for (int i = 0; i < limit; i++) 
	        {
	            JSONObject procObj = processArr.getJSONObject(i);
	            String processName = procObj.optString("Process Name", "");
	            // A missing usage key becomes the text "null" through String.valueOf before the
	            // emptiness check.
	            String usageVal = String.valueOf(procObj.opt(usageKey));
	
	            ITOMAgentLogger.printLog(4, "[ ITOMAgentDCProcessor - buildTop3ProcessString ]- index : "+i+" | processName : "+processName+" | usageKey : "+usageKey+" | usageVal : "+usageVal);

	            if (S247ServerUtil.isEmpty(processName) || S247ServerUtil.isEmpty(usageVal)) 
	            {
	            	ITOMAgentLogger.printLog(1, "[ ITOMAgentDCProcessor - buildTop3ProcessString ]- Skipping index " + i + " due to empty processName or usageVal. Device : " + devMoName);
	                continue;
	            }
	            if (result.length() > 0) 
	            {
	                result.append(";");
	            }
	            // The "%" suffix is added for both keys, including the memory value read from
	            // "Memory Usage(MB)".
	            result.append(processName).append(" - ").append(usageVal).append("%");
	        }
	
	        ITOMAgentLogger.printLog(4, "[ ITOMAgentDCProcessor - buildTop3ProcessString ]- Final result string : [" + result.toString() + "] | Device : " + devMoName);
	    } 
	    catch (Exception ex) 
	    {
	    	ITOMAgentLogger.printErr(1, "[ ITOMAgentDCProcessor - buildTop3ProcessString ]- Exception for key : "+jsonArrayKey+" | Device : "+devMoName, ex);
	    }
	
	    return result.toString();
	}
}
