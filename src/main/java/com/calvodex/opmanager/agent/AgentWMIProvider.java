/*
 * Turns agent-collected WMI results for one device into stored poll values.
 * storeDataForWMIImproved picks a poll key from the incoming map and resolves its PolledData
 * through the shared poll API. It then checks add-on licensing and the WMI class cache, and either
 * stores NTP values directly or evaluates the cached postfix expression through handleCounter.
 * That writes values or errors into a CollectedInfo, which is audited and handed to StoreData. The
 * singleton shares its expression evaluator, poll API handle, debug flag, date format and
 * monitor-name lists across all callers, while the helpers tokenize instance templates, pick
 * variables from postfix tokens and match row columns case-insensitively.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.hostresource.HostResourceUtil;
import com.adventnet.me.opmanager.server.hostresource.Monitor;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCache;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCacheHandler;
import com.adventnet.me.opmanager.server.hostresource.WMIUtil;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ProcessUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * Obtained only through getInstance because the constructor is private; every caller works on the
 * same instance and the same static state.
 */
public class AgentWMIProvider
{

        /**
         * Declared volatile so that the unlocked first check in getInstance sees a fully built
         * instance once another thread has published it.
         */
        private static volatile AgentWMIProvider dataProcessor = null;
        /**
         * One evaluator shared by all threads; it converts cache expressions to postfix, evaluates
         * them, classifies operators for getVariables and validates numeric strings.
         */
        private static ExpressionEvaluator ee = new ExpressionEvaluator();
        /**
         * Filled in the constructor and fetched again from NmsUtil when a lookup fails in
         * getMatchedPolledData, or when it is null in modifyPollData.
         */
        private static com.adventnet.nms.poll.PollAPI pollAPI;

        /**
         * Set in the constructor and passed each CollectedInfo through logFailure on the error
         * path, the NTP error path and the success path.
         */
        private DataCollectionAudit audit = null;
        /**
         * Graph names from OpManagerServerUtil; the constructor may extend this list with the
         * three mounted-partition names.
         */
        static List defaultWMIMultipleNodeGraphs         =  OpManagerServerUtil.getDefaultWMIBasedMultipleNodeGraphs();
        /**
         * Monitor names for which a zero delta on a token ending in _Base makes handleCounter
         * store 0 and stop before evaluating the expression.
         */
        static List deltaWithBaseMonitors = new ArrayList();
        /**
         * When true, poll ids, processed times and value maps are traced to the WMI_JNI logger;
         * switched through setWMIDebug.
         */
        static boolean isWMIDebug = false;
        /**
         * SimpleDateFormat keeps mutable calendar state, so formatDebugTime locks on this object;
         * getWmiDebugDateFormat hands out this same instance.
         */
        public static SimpleDateFormat wmiDebugDateFormat = new  SimpleDateFormat ("dd-MM-yyyy HH:mm:ss.SSS");

        /**
         * Formats epoch milliseconds with the pattern above, for example a time in the morning
         * becomes text such as 05-03-2021 09:15:02.120, holding the format's lock during the call.
         */
        private static String formatDebugTime(long time)
        {
                synchronized (wmiDebugDateFormat)
                {
                        return wmiDebugDateFormat.format(time);
                }
        }


        /**
         * Lazy creation with double-checked locking: the outer null test avoids locking once the
         * instance exists, and the inner test inside the class lock ensures two racing threads
         * still create only one instance.
         */
        public static AgentWMIProvider getInstance()
        {

                if (dataProcessor == null)
                {
                        synchronized (AgentWMIProvider.class)
                        {
                                dataProcessor = (dataProcessor == null) ? new AgentWMIProvider() : dataProcessor;
                        }
                }
                return dataProcessor;
        }

        /**
         * Runs once. An exception at any step stops the steps after it, so pollAPI can stay null;
         * getMatchedPolledData and modifyPollData fetch the API again in that case.
         */
        private AgentWMIProvider()
        {
                try
                {
                        audit = DataCollectionAudit.getInstance();
                        deltaWithBaseMonitors.add("WMIAvgDiskReadLatency");
                        deltaWithBaseMonitors.add("WMIAvgDiskWriteLatency");

                                // Only the free-space name is tested, so the three
                                // mounted-partition names are added together or not at all.
                                if(!defaultWMIMultipleNodeGraphs.contains("WMI-FreeMountedPartitionSpaceInGB"))
                                        {
                                                defaultWMIMultipleNodeGraphs.add("WMI-UsedMountedPartitionSpaceInGB");
                                                defaultWMIMultipleNodeGraphs.add("WMI-FreeMountedPartitionSpaceInGB");
                                                defaultWMIMultipleNodeGraphs.add("WMI-MountedPartition");
                                        }
                        pollAPI=(com.adventnet.nms.poll.PollAPI)NmsUtil.getAPI("PollAPI");
                }
                catch (Exception ex){
                }
        }

        /**
         * Any exception on the first lookup, including a null pollAPI, causes one fresh fetch of
         * the API and one retry; if that also fails the error is logged and null is returned,
         * which the caller reports as PD not found.
         */
        private static PolledData getMatchedPolledData(String pollDataKey)
        {
                PolledData pd = null;
                try
                {
                     pd = pollAPI.getPolledData(pollDataKey);
                }
                catch (Exception ex)
                {
                        try
                        {
                                pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                                pd = pollAPI.getPolledData(pollDataKey);
                        }
                        catch (Exception ex1)
                        {
                                AgentLogger.printErr(4,"[StoreData-WMI] getMatchPolledData - couldn't get polleddata for " + pollDataKey +" : error : ", ex1);
                                pd = null;
                        }
                }
                return pd;
        }

        // A processing exception returns false and records the error message in graphDataResult.
        public Boolean storeDataForWMIImproved(String deviceName, Map monDataMap, long dataCollectedTime, Vector graphDataResult)
        {
            // Returns FALSE when no key can be chosen, no PD matches, the NTP value is invalid, or
            // there is no usable data, or processing throws. It returns TRUE otherwise.
            Boolean dataFound = FALSE;
            // errMSG starts empty and is only filled from ERRORMSG when MONITOR_NAME is present,
            // which lets the empty-data branch below substitute its generic message.
            String graphPDKey = null, errMSG = "";
            try
            {
                 // MONITOR_NAME takes priority over every key lookup below, and ERRORMSG is read
                 // only in this branch.
                 if(monDataMap.containsKey("MONITOR_NAME"))
                 {
                     graphPDKey = (String)monDataMap.get("MONITOR_NAME");
                     errMSG = (monDataMap.get("ERRORMSG") == null)?"":(String)monDataMap.get("ERRORMSG");
                 }
                 else
                 {
                     // Keys have the form name, tab, device, tab, oid; for device host1 the first
                     // key is WMI-CPUUtilization, tab, host1, tab, CPU Utilization. They are
                     // probed in this order, so a CPU key wins over the memory key when both are
                     // present.
                     String cpuGraphKey1 = "WMI-CPUUtilization\t"+deviceName+"\tCPU Utilization";
                     String cpuGraphKey2 = "WMI-CPUUtilization\t"+deviceName+"\tCPU Utilization ProcessorInformation";
                     String cpuGraphKey3 = "WMI-CPUUtilization\t"+deviceName+"\tCPU Utilization ProcessorInformation Utility";
                     String memGraphKey = "WMI-MemoryUtilization\t"+deviceName+"\tMemory Utilization";
                     if(monDataMap.containsKey(cpuGraphKey1))
                     {
                        graphPDKey = cpuGraphKey1;
                        dataFound = TRUE;
                     }
                     else if(monDataMap.containsKey(cpuGraphKey2))
                     {
                        graphPDKey = cpuGraphKey2;
                        dataFound = TRUE;
                     }
                     else if(monDataMap.containsKey(cpuGraphKey3))
                     {
                        graphPDKey = cpuGraphKey3;
                        dataFound = TRUE;
                     }
                     else if(monDataMap.containsKey(memGraphKey))
                     {
                        graphPDKey = memGraphKey;
                        dataFound = TRUE;
                     }
                     else
                     {
                         // Takes the first key whose value is a List. If no value is a List,
                         // graphPDKey ends as the last key visited, not null, so the PD lookup
                         // still runs with it; which key that is depends on the map's iteration
                         // order.
                         Iterator it = monDataMap.keySet().iterator();
                         while(it.hasNext())
                         {
                            graphPDKey = (String)it.next();
                            if(monDataMap.get(graphPDKey) instanceof List)
                            {
                              dataFound = TRUE;
                              break;
                            }
                         }
                     }
                 }

                 // An empty map without MONITOR_NAME leaves graphPDKey null, and a MONITOR_NAME
                 // mapped to the empty string also stops here.
                 if(graphPDKey == null || graphPDKey.equals(""))
                 {
                     AgentLogger.printErr(1,"[AgentWMIProvider::] Monitor-Data not collected for the device ::"+deviceName+"ErrCode::"+errMSG);
                     return FALSE;
               }

                 PolledData pd = null;
                pd = getMatchedPolledData(graphPDKey);

                if(pd == null)
                {
                        AgentLogger.printErr(1,"[AgentWMIProvider::] PD not found for the Monitor::"+graphPDKey+" for Device::"+deviceName+"::ErrCode::"+errMSG);
                        return FALSE;
                }

                // Tags the worker thread with the current time and key so thread dumps show which
                // monitor is being stored; the name is not restored afterwards.
                Thread.currentThread().setName("WMI-AGENTBASEDMONITORING ::  "+new Date()+" "+graphPDKey);

                // The PD's schedule time becomes the agent's collection time before any value is
                // stored.
                pd.setScheduleTime(dataCollectedTime);

                String pdOID = null;
                WMIClassCache wmiCache = null;
                // The value under graphPDKey may be absent, giving null. A value that is not a
                // List throws ClassCastException, which the outer catch turns into a FALSE return.
                List collectedData = (List) monDataMap.get(graphPDKey);
                // Only a usable WMI class below marks the data found.
                dataFound = FALSE;

            	// A null or empty list skips the license and cache checks; the generic message is
            	// used only when ERRORMSG supplied none.
            	if(collectedData!=null && !collectedData.isEmpty())
                {
        			// Besides answering, the license check can deactivate the PD through
        			// modifyPollData when its vendor add-on is not enabled.
        			if(isLicenseAllowDataCollection(pd))
                    {
        		        pdOID = pd.getOid();
                        // The cache is looked up by the PD's oid; its expression and instance
                        // template drive all evaluation further down.
                        wmiCache = WMIClassCacheHandler.getInstance().getWMIClassCache(pdOID);
                        if(wmiCache == null)
                        {
                        	errMSG = "PD Monitor Details not found In DB for the Monitor::"+graphPDKey;
                        }
                        else
                        {
                        	dataFound = TRUE;
                        }
        		    }
        		    else
                    {
        		       errMSG = "DataCollection doesnot happened hence Monitor is not included for License:: Monitor::"+graphPDKey+" for Device::"+deviceName+"::ErrCode::"+errMSG;
        		    }
                }
                else
                {
                	if(errMSG==null || errMSG.equals("")) {
            			errMSG = "Problem in collecting/processing data from the device";
            		}
                }

            	// This one CollectedInfo carries either the error message or the evaluated values
            	// into StoreData; its time is the agent's collection time.
            	CollectedInfo info = new CollectedInfo();
                info.setAgent(pd.getAgent());   //set agent details to colinfo to update agentid in stored,cache
                info.setTime(dataCollectedTime);

            	// -----------------------------------------------------------------------
            	// Agent-based NTP monitoring: the first collected value is validated and
            	// stored directly; invalid values are stored as a monitor error.
            	// -----------------------------------------------------------------------
                if ("WMI-NTPTimeDrift".equals(pd.getName())) {
                	try {
                		String ntpDriftValue = extractNTPValueFromCollectedData(collectedData, "NTPTimeDrift");
                		
                		// The pattern accepts values such as 0.1097, -3 and 1.5e-3, and rejects
                		// .5, +1 and 1. which then go to handleNTPError.
                		if (ntpDriftValue != null && !ntpDriftValue.trim().isEmpty() && 
                			ntpDriftValue.trim().matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
                			// Validate it's a valid number (handles negative, positive, decimals, and scientific notation)
                			double driftValue = Double.parseDouble(ntpDriftValue.trim());
                			
                			// Store time is stamped with the current time while the info's time
                			// stays the collection time.
                			info.setStoreTime(System.currentTimeMillis());
                			info.setValue(pd, driftValue, "NTPTimeDrift");
                			
                			storeNTPMonitorData(info);
                			
                			// For NTP the raw string is added to graphDataResult, not the
                			// CollectedInfo and PD pair that the general path adds.
                			if(graphDataResult != null) {
                				graphDataResult.add(ntpDriftValue);
                			}
                			
                			AgentLogger.printLog(3, "[NTPTimeDrift-Agent] Stored drift=" + driftValue + "s for device=" + deviceName);
                			return TRUE;
                		} else {
                			return handleNTPError(info, pd, "NTPTimeDrift-Agent", deviceName, ntpDriftValue);
                		}
                	} catch (Exception ntpEx) {
                		AgentLogger.printErr(1, "[NTPTimeDrift-Agent] Exception for device=" + deviceName, ntpEx);
                		return handleNTPError(info, pd, "NTPTimeDrift-Agent", deviceName, null);
                	}
                } else if ("WMI-NTPSyncStatus".equals(pd.getName())) {
                	try {
                		String ntpSyncValue = extractNTPValueFromCollectedData(collectedData, "NTPSyncStatus");
                		
                		// Matching ignores case and the value is stored trimmed but in the case
                		// received, so " synced " is stored as synced.
                		if (ntpSyncValue != null && !ntpSyncValue.trim().isEmpty() && 
                			("SYNCED".equalsIgnoreCase(ntpSyncValue.trim()) || "NOT_SYNCED".equalsIgnoreCase(ntpSyncValue.trim()))) {
                			info.setStoreTime(System.currentTimeMillis());
                			info.setValue(pd, ntpSyncValue.trim(), "NTPSyncStatus");
                			
                			storeNTPMonitorData(info);
                			
                			if(graphDataResult != null) {
                				graphDataResult.add(ntpSyncValue.trim());
                			}
                			
                			AgentLogger.printLog(3, "[NTPSyncStatus-Agent] Stored syncStatus=" + ntpSyncValue.trim() + " for device=" + deviceName);
                			return TRUE;
                		} else {
                			return handleNTPError(info, pd, "NTPSyncStatus-Agent", deviceName, ntpSyncValue);
                		}
                	} catch (Exception syncEx) {
                		AgentLogger.printErr(1, "[NTPSyncStatus-Agent] Exception for device=" + deviceName, syncEx);
                		return handleNTPError(info, pd, "NTPSyncStatus-Agent", deviceName, null);
                	}
                }
                // -----------------------------------------------------------------------

                if(!dataFound)
                {
                	AgentLogger.printErr(1,"[AgentWMIProvider::] "+ errMSG);
                   if(isWMIDebug)
                    {
                        OpManagerLogger.WMI_JNI.log("POLLID :: "+pd.getId()+":"+pd.getKey()+" :: Response Processed Time : "+formatDebugTime(System.currentTimeMillis()), 3);
                    }

                    info.setErrorMessage(pd, errMSG);
                    info.setStoreTime(System.currentTimeMillis());

                    audit.logFailure(info);

                    // PollMgr.isWMIPoll chooses between the StoreData constructor taking the info
                    // and an explicit setColinfo followed by storeData; the NTP helper and the
                    // success path make the same choice.
                    if(!PollMgr.isWMIPoll)
                    {
                         new StoreData(info);
                    }
                    else
                    {
                      StoreData storeWMIData = new StoreData();
                      storeWMIData.setColinfo(info);
                      storeWMIData.storeData();
                    }
                    if(graphDataResult != null)
                    {
                        graphDataResult.add("ERRORCODE:"+errMSG);
                    }
                    return FALSE;
                }

                try{
                    // Top-process capture runs only for a threshold-enabled CPU PD without an
                    // rt_listener, and needs both the proc_CPU and proc_Key5 lists.
                    if(pd.getName().equals("WMI-CPUUtilization") && pd.getThreshold() && pd.rt_listener == null)
                    {
                      List procList1 = (List)monDataMap.get("proc_CPU");
                      List procList2 = (List)monDataMap.get("proc_Key5");
                      if(procList1 != null && !procList1.isEmpty() && procList2 != null && !procList2.isEmpty())
                      {
                          // CPU count falls back in steps: NumberOfLogicalProcessors from
                          // proc_TVMS, else NumberOfProcessors from proc_LGP, else 1. A
                          // non-numeric count throws NumberFormatException, which the surrounding
                          // catch logs, skipping the top-process step but not storage.
                          int cpuCount = 1;
                          List procList3 = (List)monDataMap.get("proc_TVMS");
                          if(procList3 != null && procList3.size() > 0){
                              cpuCount = Integer.parseInt((String)((HashMap)procList3.get(0)).getOrDefault("NumberOfLogicalProcessors", "1"));
                          }else{
                              String cpuCuntErrMsg = (monDataMap.get("errMSG_TVMS") == null)?"":(String)monDataMap.get("errMSG_TVMS");
                              AgentLogger.printErr(1,"[AgentWMIProvider::] Top3Process cpucount-NumberOfLogicalProcessors WMI Query failed: "+graphPDKey+" ::ErrCode - "+cpuCuntErrMsg);
                              List procList4 = (List)monDataMap.get("proc_LGP");
                              if(procList4 != null && procList4.size() > 0){
                                  cpuCount = Integer.parseInt((String)((HashMap)procList4.get(0)).getOrDefault("NumberOfProcessors", "1"));
                              }else{
                                  cpuCuntErrMsg = (monDataMap.get("errMSG_LGP") == null)?"":(String)monDataMap.get("errMSG_LGP");
                                  AgentLogger.printErr(1,"[AgentWMIProvider::] Top3Process cpucount-NumberOfProcessors WMI Query failed: "+graphPDKey+" ::ErrCode - "+cpuCuntErrMsg);
                              }
                          }
                          // A count of -1 from HostResourceUtil turns the top-process capture off.
                          int topProcessCount = HostResourceUtil.getInstance().getTopCPUProcessCount();
                          if(topProcessCount != -1) {
                          // Both process lists are turned into value vectors ordered by column
                          // name before ProcessUtil builds the counter map that is kept per agent.
                          Monitor.getInstance().setTop3ProcessCPUInMemory(pd.getAgent(), ProcessUtil.getInstance().getStringFromMap(ProcessUtil.getInstance().getCounterTypeMap(convertAgentDataIntoVector(procList1), convertAgentDataIntoVector(procList2),topProcessCount,cpuCount)));
                          }
                      }
                      else
                      {
                              String procListErrMsg = "procList1 Error - "+((monDataMap.get("errMSG_CPU") == null)?"":(String)monDataMap.get("errMSG_CPU"))+"procList2 Error - "+((monDataMap.get("errMSG_Key5") == null)?"":(String)monDataMap.get("errMSG_Key5"));
                              AgentLogger.printLog(1,"[AgentWMIProvider::] Top3Process Execution fails due to WMI Query failure: "+graphPDKey+"::ErrCode: "+procListErrMsg);
                      }
                    }
                    else if(pd.getName().equals("WMI-MemoryUtilization") && pd.getThreshold() && pd.rt_listener == null)
                    {
                      List procList1 = (List)monDataMap.get("proc_CPU");
                      if(procList1 != null && !procList1.isEmpty())
                      {
                          int topProcessCount = HostResourceUtil.getInstance().getTopMemoryProcessCount();
                          if(topProcessCount != -1) {
                              // A byte size, when present, takes precedence over the ramsizemb
                              // text and is converted through AgentUtil.sizeConvertion before
                              // being handed to ProcessUtil.
                              String ramSizeInMB = (String)monDataMap.get("ramsizemb");
                              if(monDataMap.get("ramsizebytes") != null){
                                  ramSizeInMB = String.valueOf(AgentUtil.sizeConvertion(Long.parseLong((String)monDataMap.get("ramsizebytes")),0));
                              }
                              Monitor.getInstance().setTop3ProcessMemInMemory(pd.getAgent(), ProcessUtil.getInstance().processTop3ProcessMemForAgent(convertAgentDataIntoVector(procList1),ramSizeInMB,deviceName,topProcessCount));
                          }
                      }
                      else
                      {
                          String procListErrMsg = "procList1 Error "+((monDataMap.get("errMSG_CPU") == null)?"":(String)monDataMap.get("errMSG_CPU"));
                          AgentLogger.printLog(1,"[AgentWMIProvider::] Top3Process Execution fails due to WMI Query failure: "+graphPDKey+"::ErrCode::"+procListErrMsg);
                      }
                    }
                }catch(Exception ex)
                {
                    // Failures in top-process handling are only logged; evaluation and storage of
                    // the monitor itself continue below.
                    AgentLogger.printErr(1,"[AgentWMIProvider::] Exception occured while processing Top3Process for Monitor: "+graphPDKey,ex);
                }

                // PDs with an rt_listener are passed by id to WMIUtil.removePD before their values
                // are evaluated.
                if(pd.rt_listener != null){
                    WMIUtil.getInstance().removePD(new Long(pd.getId()));
                }
                // Boolean.parseBoolean yields true only for the text true in any letter case; any
                // other text, or an absent key, gives false.
                Boolean isMultipleTypeNode = (monDataMap.containsKey("isMultipleTypeNode"))?Boolean.parseBoolean(((String)monDataMap.get("isMultipleTypeNode"))):Boolean.FALSE;

                // Agent-supplied delta time and poll period, when present, replace the PD-derived
                // values that handleCounter would otherwise compute.
                String deltaTime = (monDataMap.containsKey("deltaTime"))?(String)monDataMap.get("deltaTime"):null;
                String pollPeriod = (monDataMap.containsKey("pollPeriod"))?(String)monDataMap.get("pollPeriod"):null;

                            HashMap valueHashMap = new HashMap();
                            // wmiCache is non-null here because dataFound only became true after a
                            // successful cache lookup.
                            String expression = wmiCache.getExpression();
                            String instance = wmiCache.getInstance();

                            // getVariables keeps the postfix tokens that are not numbers,
                            // operators, sum, or names starting with a dollar sign.
                            Vector expressionPostFix = ee.convert_toPostFix(expression);
                            ArrayList variableColumns = getVariables(expressionPostFix);
                            ArrayList instanceExpr = null;
                            // Dollar-prefixed names from the instance template are added to
                            // variableColumns so each row's value for them is also copied into the
                            // table passed to handleCounter.
                            if (instance != null)
                            {
                                instanceExpr = getStringExpressionAsArrayList(instance);
                                mergeVariablesAlone(variableColumns, instanceExpr);
                            }

                            if (instanceExpr == null)
                            {
                                // For a multiple-type node the first row holding the PD name as a
                                // value is used; if none matches, valueHashMap stays the empty map
                                // created above.
                                if(isMultipleTypeNode){

                                        int instancerow = -1;
                                        for (int i = 0; i < collectedData.size(); i++)
                                        {
                                            if(((Map)collectedData.get(i)).containsValue(pd.getName()))
                                            {
                                                valueHashMap = (HashMap)collectedData.get(i);
                                                break;
                                            }
                                        }

                                        //Removing $ from expressionPostFix
                                        if(expressionPostFix != null && !expressionPostFix.isEmpty()){
                                            // The first postfix token is dropped without checking
                                            // what it is.
                                            expressionPostFix.removeElementAt(0);
                                        }
                                }
                                else if(pdOID.equals("Disk Utilization") || pdOID.equals("WMI-Disk-UtilizationInGB") || pdOID.equals("Exchange.ISMailbox.UsedDiskSpace") || pdOID.equals("Exchange.ISPublic.UsedDiskSpace")){
                                    for(int colIndex = 0; colIndex < variableColumns.size(); colIndex++){
                                        String variable = (String)variableColumns.get(colIndex);
                                        long sumVal = 0l;
                                        for(int rowIndex = 0; rowIndex < collectedData.size(); rowIndex++){
                                            Map instanceDataMap = (Map)collectedData.get(rowIndex);
                                            if(instanceDataMap.containsKey(variable)){
                                                sumVal = sumVal+Long.parseLong(instanceDataMap.get(variable).toString());
                                            }
                                        }
                                        valueHashMap.put(variable, String.valueOf(sumVal));
                                    }
                                }
                                else
                                {
                                    // Every other single-instance monitor reads only the first
                                    // row.
                                    valueHashMap = (HashMap)collectedData.get(0);
                                }

                                // The instance label stays -1 unless the policy is memory or disk
                                // utilization, which get fixed labels.
                                String instanceUI = "-1";

                                if(pd.getPolicyName().equalsIgnoreCase("WMI-MemoryUtilization"))
                                {
                                        instanceUI = "PhysicalMemUtilization";
                                }
                                else if(pd.getPolicyName().equalsIgnoreCase("WMI-DiskUtilization"))
                                {
                                                instanceUI = "DiskUtilization";
                                }

                                HashMap stringValueTable = getVariableValueHashMap(variableColumns, valueHashMap);
                                handleCounter(expressionPostFix, stringValueTable, instanceUI,pd, info , deltaTime, pollPeriod);

                            }
                            else
                            {
                                // With an instance template, a plain PD is wrapped in a
                                // MultiplePolledData with the same id, properties and statistics
                                // so that each row can be stored under its own instance label.
                                MultiplePolledData mpd = null;
                                if (pd instanceof MultiplePolledData)
                                {
                                    mpd = (MultiplePolledData) pd;
                                }
                                else
                                {
                                    mpd = new MultiplePolledData();
                                    mpd.setId(pd.getId());
                                    mpd.setProperties(pd.getProperties());
                                    mpd.setMonitorStatistics(pd);
                                }
                                for (int i = 0; i < collectedData.size(); i++)
                                {
                                    valueHashMap = (HashMap) collectedData.get(i);
                                    // The label is built per row; a template of $Name with Name
                                    // set to C: gives C:.
                                    String instanceUI = getVariableReplacedString(instanceExpr, valueHashMap);
                                    HashMap stringValueTable = getVariableValueHashMap(variableColumns, valueHashMap);
                                    handleCounter(expressionPostFix, stringValueTable, instanceUI, mpd, info, deltaTime, pollPeriod);
                                }
                            }


                        // On this path audit.logFailure sees the info before its store time is
                        // set, while the error path sets the store time first.
                        audit.logFailure(info);
                        info.setStoreTime(System.currentTimeMillis());
                         if(isWMIDebug)
                          {
                              OpManagerLogger.WMI_JNI.log("POLLID :: "+pd.getId()+":"+pd.getKey()+" :: Response Processed Time : "+formatDebugTime(System.currentTimeMillis()), 3);
                          }

                        if(!PollMgr.isWMIPoll)
                        {
                            new StoreData(info);
                        }
                        else
                        {
                            StoreData storeWMIData = new StoreData();
                            storeWMIData.setColinfo(info);
                            storeWMIData.storeData();
                        }

                        // On success graphDataResult receives the CollectedInfo and then the PD,
                        // in that order.
                        if(graphDataResult != null)
                        {
                            graphDataResult.add(info);
                            graphDataResult.add(pd);
                        }

            }

            catch (Exception ex)
            {
                AgentLogger.printErr(1,"[AgentWMIProvider::] Error Occured on Processing the Agent WMI Data into DB",ex);
                if(graphDataResult != null)
                {
                    graphDataResult.add("ERRORCODE:"+ex.getMessage());
                }
                // A processing exception returns FALSE, with the exception message recorded
                // in graphDataResult.
                return FALSE;
            }
        // TRUE is returned even when handleCounter recorded only an error message in the info,
        // because that does not throw.
        return TRUE;
        }

        /**
         * The graph's Vendor property decides which add-on must be licensed. Missing graph info, a
         * missing or unknown vendor, or any exception lets collection proceed; a known vendor
         * whose add-on is off gets the PD deactivated and false returned.
         */
        private boolean isLicenseAllowDataCollection(PolledData pd)
        {
            try{
                //check add-on licenses for Exchange, AD and MSSQL
                boolean isExchangeEnabled = LicenseUtil.getInstance().isAddonEnabled("MSExchangeMonitoring");
                boolean isADEnabled = LicenseUtil.getInstance().isAddonEnabled("ActiveDirectoryMonitoring");
                boolean isMSSQLEnabled = LicenseUtil.getInstance().isAddonEnabled("MSSQLMonitoring");

                Properties graphProps = CustomGraphInfoParser.getInstance().getSingleGraphInfo(pd.getName());
                if(graphProps == null){
                    return true;
                }else{
                    String vendorName = graphProps.getProperty("Vendor");
                    if(vendorName == null){
                        return true;
                    }else if(vendorName.equals("MSExchange")){
                        if(isExchangeEnabled){
                            return true;
                        }else{
                            return modifyPollData(pd);
                        }
                    }else if(vendorName.equals("Active Directory")){
                        if(isADEnabled){
                            return true;
                        }else{
                            return modifyPollData(pd);
                        }
                    }else if(vendorName.equals("MSSQL")){
                        if(isMSSQLEnabled){
                            return true;
                        }else{
                            return modifyPollData(pd);
                        }
                    }else{
                        return true;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                return true;
            }
        }

        /**
         * Marks the PD inactive and submits the change through the poll API, fetching the API
         * first when it is null. Exceptions reach isLicenseAllowDataCollection's catch, which
         * returns true, so a failed deactivation still lets collection go ahead.
         */
        private boolean modifyPollData(PolledData pd) throws Exception{
            pd.setActive(false);
            if(pollAPI == null){
                pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            }
            pollAPI.modifyPoll(pd, false, false);
            return false;
        }

        // -----------------------------------------------------------------------
        // Agent-based NTP monitoring helper: extract value from collectedData
        // collectedData structure: a list of row maps, each map = ONE instance
        // e.g. [{NTPTimeDrift=0.109700}] or [{NTPSyncStatus=SYNCED}]
        // Only the first row is read; if the key is missing, its first value is used.
        // -----------------------------------------------------------------------
        private String extractNTPValueFromCollectedData(List<?> collectedData, String key)
        {
            // Null or empty input returns null, which both NTP branches send to handleNTPError.
            if (collectedData == null || collectedData.isEmpty()) {
                return null;
            }
            // A first element that is not a Map throws ClassCastException, caught by the calling
            // NTP branch and turned into an error store.
            Map firstRow = (Map) collectedData.get(0);
            if (firstRow.containsKey(key)) {
                // The matching value is cast to String, while the fallback below converts with
                // String.valueOf, so any type works there.
                return (String) firstRow.get(key);
            }
            // Fallback: use first value
            if(!firstRow.isEmpty()) {
                // Which value counts as first depends on the map's iteration order; for a
                // one-column row it is that column's value.
                return String.valueOf(firstRow.values().iterator().next());
            }
            return null;
        }

        // -----------------------------------------------------------------------
        // Agent NTP helper: store monitor error and return FALSE
        // -----------------------------------------------------------------------
        private Boolean handleNTPError(CollectedInfo info, PolledData pd, String logTag, String deviceName, String rawValue)
        {
            // The stored message is the same generic text whatever went wrong; the raw value only
            // reaches the log.
            info.setErrorMessage(pd, "Problem in collecting/processing data from the device");
            info.setStoreTime(System.currentTimeMillis());
            audit.logFailure(info);
            storeNTPMonitorData(info);
            AgentLogger.printErr(1, "[" + logTag + "] Error for device=" + deviceName + ", rawValue=" + rawValue);
            return FALSE;
        }

        // -----------------------------------------------------------------------
        // Agent NTP helper: store collected NTP monitor data to the DB
        // -----------------------------------------------------------------------
        private void storeNTPMonitorData(CollectedInfo info)
        {
            if(!PollMgr.isWMIPoll)
            {
                new StoreData(info);
            }
            else
            {
                StoreData storeWMIData = new StoreData();
                storeWMIData.setColinfo(info);
                storeWMIData.storeData();
            }
        }

        /**
         * Fills special tokens in valueHashMap and marks the variable after $DELTA for conversion
         * while walking the postfix tokens. Then it computes disk latency directly or evaluates
         * the expression, and writes either a value or an error into collinfo. The map is changed
         * in place and exceptions propagate to the caller.
         */
        private void handleCounter(Vector expressionPostFix, HashMap valueHashMap, String instance,PolledData pd, CollectedInfo collinfo , String deltaTimeAgent, String pollPeriodAgent) throws Exception
        {
                String key = pd.getKey();
                boolean checkForLastValue = false;
                boolean checkDeltaValue = false;
                for (Enumeration enu = expressionPostFix.elements(); enu.hasMoreElements();)
                {
                    String token = (String) enu.nextElement();
                    if (isNumber(token) || oper(token))
                    {
                            continue;
                    }
                    if (token.equals("$DELTA_TIME"))
                    {
                            if (deltaTimeAgent == null)
                            {
                                long prevTime = pd.getLastTimeValue();
                                long currentTime = System.currentTimeMillis();
                                // Seconds since the PD's last recorded time; a gap of 300000 ms
                                // gives 300.
                                long deltaTime = (currentTime - prevTime) / 1000;
                                valueHashMap.put("$DELTA_TIME", String.valueOf(deltaTime));
                            }
                            else
                            {
                                valueHashMap.put("$DELTA_TIME", deltaTimeAgent);
                            }
                    }

                    else if(token.equals("$POLL_PERIOD"))
                    {
                            if (pollPeriodAgent == null)
                            {
                                // Without an agent value the poll period comes from the PD's
                                // configured period.
                                int pollPeriod = pd.getPeriod();
                                valueHashMap.put("$POLL_PERIOD", String.valueOf(pollPeriod));
                            }
                            else
                            {
                                valueHashMap.put("$POLL_PERIOD", pollPeriodAgent);
                            }
                    }

                    else if (token.equals("$DELTA"))
                    {
                        // $DELTA flags the next token that is neither number nor operator as a
                        // delta counter.
                        checkDeltaValue = true;
                    }
                    else if (checkDeltaValue)
                    {
                        long deltaval = -1;
                        // A variable with no value in the map is left out, and the flag is still
                        // cleared below.
                        String val = (String) valueHashMap.get(token);
                        if (val != null)
                        {
                                // reset counter
                                if(val.equals("-1"))
                                {
                                        // A value of -1 signals a counter reset: the delta becomes
                                        // 0 and checkForLastValue later replaces any result with
                                        // the Null or last value received error.
                                        checkForLastValue = true;
                                        deltaval = 0l;
                                        if(pd.rt_listener != null)
                                        {
                                                collinfo.setErrorMessage(pd,"Resetting the counter");
                                        }
                                }
                                else
                                {
                                        // Parsed through BigInteger and narrowed with longValue,
                                        // so values beyond the long range keep only their low 64
                                        // bits; non-integer text throws NumberFormatException to
                                        // the caller.
                                        deltaval = new BigInteger(val).longValue();
                                        // For the latency monitors a zero _Base delta means there
                                        // is nothing to divide by, so 0 is stored under this
                                        // instance and the method ends, for example when
                                        // AvgDiskReadLatency_Base arrives as 0.
                                        if(deltaval == 0 && deltaWithBaseMonitors.contains(pd.getName()) && token.endsWith("_Base")){
                                                if(isWMIDebug)
                                                {
                                                OpManagerLogger.WMI_JNI.log("INFO :: "+pd.getId()+":"+pd.getKey()+" -DiffVal of _Base token $DELTA("+token+") is 0, Hence returing as 0", 3);
                                                }
                                                collinfo.setValue(pd,0L,instance);
                                                return ;
                                        }
                                }
                                valueHashMap.put(token, String.valueOf(deltaval));
                        }
                        // Cleared after one token, so each $DELTA applies to exactly the one
                        // variable that follows it.
                        checkDeltaValue = Boolean.FALSE;
                    }
                }

                        // This monitor is computed from raw counters here rather than through the
                        // cache expression, unless a counter reset was seen.
                        if("WMIAvgDiskLatency".equals(pd.getName()) && !checkForLastValue)
                        {
                            try{
                                if(isWMIDebug)
                                {
                                OpManagerLogger.WMI_JNI.log("POLLID :: "+pd.getId()+":"+pd.getKey()+" - valueHashMap "+valueHashMap, 3);
                                }

                                // Each value may be a Vector, of which the first element is used,
                                // or a numeric string; anything else yields null.
                                Double frequency_PerfTime = getValueFromVariablesHash(valueHashMap.get("Frequency_PerfTime"));
                                Double avgDisksecPerRead = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerRead"));
                                Double avgDisksecPerWrite = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerWrite"));
                                Double avgDisksecPerTrans = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerTransfer"));

                                Double avgDisksecPerRead_Base = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerRead_Base"));
                                Double avgDisksecPerWrite_Base = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerWrite_Base"));
                                Double avgDisksecPerTrans_Base = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerTransfer_Base"));

                                //Null check; a _Base value of 0 is handled below

                                if(avgDisksecPerRead == null || avgDisksecPerWrite == null || avgDisksecPerTrans == null || frequency_PerfTime == null
                                        ||  avgDisksecPerRead_Base == null || avgDisksecPerWrite_Base == null || avgDisksecPerTrans_Base == null){

                                                if(isWMIDebug)
                                                {
                                                        OpManagerLogger.WMI_JNI.log("Error :: "+pd.getId()+":"+pd.getKey()+" - WMIAvgDiskLatency poll failed due to only few metrics are available - "+valueHashMap, 3);
                                                }
                                                return ;
                                }
                                // Milliseconds per operation are counter times 1000, divided by
                                // frequency and then by base; counter 20000, frequency 10000000
                                // and base 2 give 20000000 / 10000000 = 2, then 2 / 2 = 1 ms. A
                                // zero base gives 0.
                                double readLatency    =  (avgDisksecPerRead_Base.doubleValue()==0) ? 0 : (avgDisksecPerRead.doubleValue() * 1000/frequency_PerfTime.doubleValue())/avgDisksecPerRead_Base.doubleValue();
                                double writeLatency   =  (avgDisksecPerWrite_Base.doubleValue()==0) ? 0 : (avgDisksecPerWrite.doubleValue() * 1000/frequency_PerfTime.doubleValue())/avgDisksecPerWrite_Base.doubleValue();
                                double transferLatency=  (avgDisksecPerTrans_Base.doubleValue()==0) ? 0 : (avgDisksecPerTrans.doubleValue() * 1000/frequency_PerfTime.doubleValue())/avgDisksecPerTrans_Base.doubleValue();

                                // The stored figure is the sum of read, write and transfer
                                // latency.
                                double overallLatency = readLatency + writeLatency + transferLatency;

                             // Numeric type 3 stores the double; other types store it truncated,
                             // so 2.9 becomes 2.
                             if (pd.getNumericType() == 3)
                             {
                                collinfo.setValue(pd,overallLatency,instance);
                             }
                             else
                             {
                                long overallLatencyValue = (long) overallLatency;
                                collinfo.setValue(pd,overallLatencyValue,instance);
                             }
                             if(isWMIDebug)
                              {
                                OpManagerLogger.WMI_JNI.log("POLLID :: "+pd.getId()+":"+pd.getKey()+" - overall Latency - value "+overallLatency, 3);
                              }
                             }
                             catch(Exception ex){
                                 ex.printStackTrace();
                                 if(isWMIDebug)
                                  {
                                    OpManagerLogger.printErr(1,"Error :: WMIAvgDiskLatency poll failed for -"+pd.getKey()+". With exception :" ,ex);
                                  }
                             }
                             // Returns after the latency path in every case; when values were
                             // missing or an exception occurred, collinfo gets neither a value nor
                             // an error.
                             return ;
                        }

                        // Evaluates the postfix tokens against the variable map after the special
                        // tokens were filled in above.
                        Double evalVal = ee.evaluateExpr(expressionPostFix, valueHashMap);
                        if(evalVal != null && !checkForLastValue)
                        {
                            // Math.round turns 42.5 into 43; the unrounded double is stored only
                            // for numeric type 3.
                            long currentValue = Math.round(evalVal.doubleValue());
                            // Values from the ProcessorInformation CPU oids are stored under the
                            // fixed instance label CPU0.
                            if(pd.getPolicyName().equals("WMI-CPUUtilization") && (pd.getOid().equals("CPU Utilization ProcessorInformation") || pd.getOid().equals("CPU Utilization ProcessorInformation Utility"))){
                                instance = "CPU0";
                            }
                            if (pd.getNumericType() == 3)
                            {
                                collinfo.setValue(pd,evalVal.doubleValue(),instance);
                            }
                            else
                            {
                                collinfo.setValue(pd,currentValue,instance);
                            }
                        }
                        else
                        {
                            collinfo.setErrorMessage(pd,"Null or last value received");
                        }
        }

        /**
         * Concatenates the template tokens, replacing each dollar-prefixed token with the row's
         * value; DEVICEID is looked up as DeviceID. A missing value becomes the text null. The
         * tokens $Name and " drive" with Name set to C: give "C: drive".
         */
        private String getVariableReplacedString(ArrayList instanceExpr, HashMap stringValueTable)
        {
                String variableReplacedString = "";
                for (Iterator ite = instanceExpr.iterator(); ite.hasNext();)
                {
                    String varTok = "" + ite.next();
                    if (varTok.charAt(0) == '$')
                    {
                        String exactVariable = varTok.substring(1, varTok.length());
                        if (exactVariable.equals("DEVICEID"))
                        {
                            exactVariable = "DeviceID";
                        }
                        varTok = "" + stringValueTable.get(exactVariable);
                    }
                    variableReplacedString += varTok;
                }
                return variableReplacedString;
        }

        /**
         * Keeps expression variables in postfix order, duplicates included; operators are
         * recognised through the shared evaluator's oper, not this class's.
         */
        ArrayList getVariables(Vector postFixVect)
        {

                ArrayList variAl = new ArrayList();
                for (Enumeration enu = postFixVect.elements(); enu.hasMoreElements();)
                {
                    String ele = (String) enu.nextElement();
                    if (!isNumber(ele) && !ee.oper(ele) && !unary_oper(ele) && !ele.startsWith("$"))
                    {
                        variAl.add(ele);
                    }
                }
                return variAl;
        }

        /**
         * Splits only on '+'; StringTokenizer drops empty pieces and keeps surrounding spaces, so
         * "$Name + x" gives "$Name " and " x".
         */
        ArrayList getStringExpressionAsArrayList(String strExpr)
        {

                ArrayList variAl = new ArrayList();
                java.util.StringTokenizer varToks = new java.util.StringTokenizer(strExpr, "+");
                while (varToks.hasMoreTokens())
                {
                    String varTok = varToks.nextToken();
                    variAl.add(varTok);
                }
                return variAl;
        }

        /**
         * Trims each token and appends the names of dollar-prefixed ones, without the sign, to
         * src; a token that is blank after trimming throws StringIndexOutOfBoundsException.
         */
        void mergeVariablesAlone(ArrayList src, ArrayList toBeMerged)
        {
                Iterator ite = toBeMerged.iterator();
                while (ite.hasNext())
                {
                    String varTok = ("" + ite.next()).trim();
                    if (varTok.charAt(0) == '$')
                    {
                        src.add(varTok.substring(1, varTok.length()));
                    }
                }
        }

        /**
         * Anything Double.parseDouble accepts counts, including 1e3, NaN and Infinity; a null
         * token throws NullPointerException, which is not caught here.
         */
        private boolean isNumber(String ele)
        {
                try
                {
                    Double.parseDouble(ele);
                    return true;
                }
                catch (NumberFormatException nfe)
                {
                    return false;
                }
        }

        /**
         * Uses a substring test, so any run of characters found in the operator string, such as +-
         * or the empty string, also counts as an operator.
         */
        private boolean bi_oper(String token)
        {
                String validOprTokens = "+-*/^%<>|:,";
                if (validOprTokens.indexOf(token) > -1)
                {
                    return true;
                }
                return false;
        }

        private boolean unary_oper(String token)
        {
                if (token.equals("sum"))
                {
                    return true;
                }
                return false;
        }

        /**
         * max and min are the only special operators.
         */
        private boolean spl_oper(String token)
        {
                if (token.equals("max"))
                {
                    return true;
                }
                else if (token.equals("min"))
                {
                    return true;
                }
                return false;
        }

    /**
     * Used by handleCounter to skip operator tokens; it recognises binary and special operators
     * but not the unary sum.
     */
    public boolean oper(String token)
    {
                if (bi_oper(token))
                {
                    return true;
                }
                else if (spl_oper(token))
                {
                    return true;
                }
                return false;
    }



    /**
     * Returns null for a null value or a string the evaluator rejects as numeric; a value of
     * another type throws ClassCastException, caught by the latency block.
     */
    private Double getValueFromVariablesHash(Object val)
    {
        if(val != null){
                Double value = null;
                if(val instanceof Vector)
                {
                            value = new Double ("" + ((Vector)val).elementAt(0));
                }
                else if(ee.isValidNumericVal((String)val))
                {
                            value = new Double("" + val);
            }
                return value;
        }

        return null;
    }

        /**
         * Matches variables to row columns ignoring case but keeps the expression's spelling, so
         * the variable percentprocessortime with column PercentProcessorTime = 42 gives
         * percentprocessortime = 42. Variables without a column are left out, and columns
         * differing only in case overwrite each other in iteration order.
         */
        private HashMap getVariableValueHashMap(ArrayList variableColumns, HashMap stringValueTable)
        {
                HashMap variableValueMap = new HashMap();
                HashMap valueMapLcase = new HashMap();
                for (Object key : stringValueTable.keySet())
                {
                    valueMapLcase.put(((String)key).toLowerCase(), ((String)stringValueTable.get(key)));
                }
                for (Iterator ite = variableColumns.iterator(); ite.hasNext();)
                {
                    String variable = "" + ite.next();

                    String wmiValue = (String) valueMapLcase.get(variable.toLowerCase());
                    if(wmiValue != null)
                    {
                            variableValueMap.put(variable, wmiValue);
                    }
                }
                return variableValueMap;
        }

        /**
         * Each row is copied into a TreeMap and only its values are kept, so positions follow the
         * alphabetical order of column names; null or empty input returns null.
         */
        private Vector convertAgentDataIntoVector(List data){
            if(data != null && !data.isEmpty()){
                Vector vec = new Vector();
                for(int i=0; i < data.size(); i++){
                    TreeMap<String , String> rowMap = new TreeMap<String,String>();
                    rowMap.putAll(((HashMap)data.get(i)));
                    Vector valSet = new Vector();
                    valSet.addAll(rowMap.values());
                    vec.addElement(valSet);
                }
                return vec;
            }else{
                return null;
            }
        }

   public static boolean isWMIDebug() {
        return isWMIDebug;
    }

    /**
     * A static setter, so the flag changes tracing for every caller of the shared instance at
     * once.
     */
    public static void setWMIDebug(boolean isWMIDebug) {
        AgentWMIProvider.isWMIDebug = isWMIDebug;
    }

    public static SimpleDateFormat getWmiDebugDateFormat() {
        return wmiDebugDateFormat;
    }


}
