package com.calvodex.opmanager.agent.utils;
import com.adventnet.me.opmanager.networkpath.poll.NetworkPathParserUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorObject;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorUtil;
import com.adventnet.me.opmanager.server.filefolder.FolderMonitorObject;
import com.adventnet.me.opmanager.server.process.ProcessPoller;
import com.adventnet.me.opmanager.server.script.AgentScriptExecutionHandler;
import com.adventnet.me.opmanager.server.service.NTServicesPoller;
import com.adventnet.me.opmanager.server.wineventlog.EventLogUtil;
import com.adventnet.me.opmanager.wmi.WMIServicesPoller;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.IntfDataStore;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentWMIProvider;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.cache.InterfaceCache;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Turns data maps sent by agents into stored poll data, choosing the storage path from the keys
 * present.
 */
public class AgentDetailsUtil {

	PollAPI pollAPI = null;

	@SuppressWarnings("rawtypes")
	public boolean processJSONString(Map map, Vector result) {
		try {
			// AGENTKEY is removed, not just read, so it is not passed on in the map given to the
			// downstream handlers.
			String agentKey = (String) map.remove("AGENTKEY");
			String deviceName = getDeviceNameForAgentKey(agentKey);

			if(deviceName == null || deviceName.equals("")){
				AgentLogger.printLog(3, "[AgentDetailsUtil::processJSONString]"
						+ " - returned without updating the Collected data because deviceName is " +
						deviceName + " for agentKey " + agentKey);
				return false;
			}

			AgentLogger.printLog(4, "[AgentDetailsUtil::processJSONString] "
					+ "- Going to Process JsonData for device " + deviceName + " AgentKey::" + agentKey + " Jsondata:: " + map.toString());

			String dataCollectionTime = (String) map.get("DATACOLLECTTIME");
			// Removed before the map is cloned or forwarded, so no handler receives it.
			map.remove("ACTION_TO_CALL");

			long collectionTime = System.currentTimeMillis();
			if (dataCollectionTime != null) {
				// A non-numeric DATACOLLECTTIME throws here, and the outer catch makes the whole
				// call return false.
				collectionTime = Long.parseLong(dataCollectionTime);
				// Values below this are in seconds; convert them to milliseconds
				if (collectionTime < 1000000000000L) {
					// For example, 1700000000 seconds becomes 1700000000000. A value already at or
					// above 10^12 is treated as milliseconds and kept.
					collectionTime = collectionTime * 1000L;
				}
			}

			Boolean nodataErr = false; //Error Message Sent to Server while doing WMI Call
			String errorMsg = (String) map.get("ERRORMSG");

			// ERRORMSG takes precedence over WMISTATUS. Either one counts as success only when it
			// is "NO ERROR", ignoring case. Only the process and services branches act on
			// nodataErr; every other branch ignores it.
			errorMsg = errorMsg == null ? (String) map.get("WMISTATUS") : errorMsg;
			if (errorMsg != null && !errorMsg.equalsIgnoreCase("NO ERROR")) {
				nodataErr = true;
			}

			Map processData = null;

			if(map.containsKey("Process.Info")) {
				if(nodataErr) {
					AgentLogger.printLog(1, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : "+deviceName+ " Monitor : Process.info Error:: "+errorMsg);
					return false;
				}
				// The map is cloned so that adding deviceName leaves the caller's map unchanged.
				// The cast requires a HashMap; any other Map type throws and the call returns
				// false.
				processData = (Map)((HashMap)map).clone();
				processData.put("deviceName", deviceName);
				ProcessPoller.getInstance().storeProcessDC_AgentProtocol(processData);
			}
			else if(map.containsKey("windows_services") ||
					(map.containsKey("MONITOR_NAME") && map.get("MONITOR_NAME").equals("windows_services"))) {
				if(nodataErr) {
					AgentLogger.printLog(1, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : "+deviceName+ " Monitor : windows_services Error:: "+errorMsg);
					return false;
				}
				processData = (Map)((HashMap)map).clone();
				processData.put("deviceName", deviceName);
				new NTServicesPoller().saveNTpollsUsingAgent(processData);
			}
			else if(map.containsKey("mssql_services")){
				if(nodataErr) {
					AgentLogger.printLog(1, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : "+deviceName+ " Monitor : mssql_services Error:: "+errorMsg);
					return false;
				}
				// Only the device, timestamp, application name and service list are forwarded, not
				// the whole map.
				processData = new HashMap();
				processData.put("deviceName", deviceName);
				processData.put("DATACOLLECTTIME", map.get("DATACOLLECTTIME"));
				processData.put("applicationName", "MSSQL");
				processData.put("applicationServices", map.get("mssql_services"));
				new WMIServicesPoller().saveServicesPollsUsingAgent(processData);
			}
			else if(map.containsKey("AD_services")){
				if(nodataErr) {
					AgentLogger.printLog(1, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : "+deviceName+ " Monitor : AD_services Error:: "+errorMsg);
					return false;
				}
				processData = new HashMap();
				processData.put("deviceName", deviceName);
				processData.put("DATACOLLECTTIME", map.get("DATACOLLECTTIME"));
				processData.put("applicationName", "AD");
				processData.put("applicationServices", map.get("AD_services"));
				new WMIServicesPoller().saveServicesPollsUsingAgent(processData);
			}
			else if(map.containsKey("exchange_services")){
				if(nodataErr) {
					AgentLogger.printLog(1, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : "+deviceName+ " Monitor : exchange_services Error:: "+errorMsg);
					return false;
				}
				processData = new HashMap();
				processData.put("deviceName", deviceName);
				processData.put("DATACOLLECTTIME", map.get("DATACOLLECTTIME"));
				processData.put("applicationName", "Exchange");
				processData.put("applicationServices", map.get("exchange_services"));
				new WMIServicesPoller().saveServicesPollsUsingAgent(processData);
			}
			else if(map.containsKey("FILEMONITOR")) {
				Map fileAttrData = (Map) map.get("FILEMONITOR");
				String monId = (String) map.get("MONITORID");
				// Monitors are cached per device name and loaded lazily by MOID, where "-1" means
				// no MOID. An empty result is not cached, so the lookup is retried on the next
				// call.
				Map fileMonMap = (Map) AgentConstants.fileMonitorCache.get(deviceName);
				if(fileMonMap == null) {
					String devMoid = getMOIDFromDeviceName(deviceName);
					if(devMoid != null && !devMoid.equals("-1")) {
						fileMonMap = FileMonitorDBUtil.getAllFileMonitorsForDevice(Long.parseLong(devMoid));
						if(fileMonMap != null && !fileMonMap.isEmpty()) {
							AgentConstants.fileMonitorCache.put(deviceName, fileMonMap);
						}
					}
				}

				if(monId != null && fileMonMap != null && !fileMonMap.isEmpty()) {
					// The cache keys are Longs, so monId must be parsed before the lookup. A
					// non-numeric monId throws and the call returns false.
					FileMonitorObject fileObj = (FileMonitorObject) fileMonMap.get(Long.parseLong(monId));
					if(fileObj == null) {
						AgentLogger.printLog(1, "[AgentDetailsUtil::processJSONString]-FileMonitor-Unable to process dataCollection since fileMonitor's cache is Missing");
						return false;
					}
					else {
						fileObj.setLastPolledTime(collectionTime);
						FileMonitorUtil.saveFileMonDataUsingAgent(fileObj,fileAttrData);
					}
				} else {
					AgentLogger.printLog(1, "[AgentDetailsUtil::processJSONString]-FileMonitor-Unable to process dataCollection since fileMonitor's deviceCache or MonitorId is Missing");
					return false;
				}
			}
			else if(map.containsKey("EVENTLOG_DC")) {
				List eventList = (List)map.get("EVENTLOG_DC");
				// An empty event list is rejected rather than passed to the parser.
				if(eventList.isEmpty()) {
					AgentLogger.printLog(1, "[AgentDetailsUtil::processJSONString]-Unable to process EventLog dataCollection since " +
							"EVENTLOG_DC data is Missing");
					return false;
				}
				return EventLogUtil.getInstance().parseEventsFromAgent(deviceName, eventList);
			}
			else if (map.containsKey("MONITOR_NAME") && map.get("MONITOR_NAME").equals("NTWKPATH_DC")) {//Network Path DC 
				String npPDName = (String) map.get("PDName");

				if(npPDName != null && !"".equals(npPDName)){
					NetworkPathParserUtil parserUtil = new NetworkPathParserUtil();
					// setPollDetails must succeed before the saver runs; if it fails, nothing is
					// stored.
					if(parserUtil.setPollDetails(npPDName,collectionTime)){
						return parserUtil.npDataSaver_Agent(map, deviceName);
					} else {
						return false;
					}
				}
				else {
					AgentLogger.printErr(1,"[NTWKPATH MONITOR] :: NTWKPATH Polling failed for device ::"+deviceName+" AgentKey::"+agentKey+" Err - Invalid PD Name");  
					return false;
				}
			}
			else if (map.containsKey("MONITOR_NAME") && map.get("MONITOR_NAME").equals("SCRIPTMONITOR_DC") && 
					map.containsKey("PDName") && 
					((String) map.get("PDName")).contains("WMI-NTPTimeDrift")) {
				// Intercept WMI-NTPTimeDrift data: extract the drift value from script output
				// and convert to a proper WMI data structure for the Polling Engine WMI/WMIImproved pipeline
				String ntpPDName = (String) map.get("PDName");
				String outputData = (String) map.get("OUTPUTDATA");
				String errMsg = (String) map.get("ERRORMSG");

				if (outputData != null && !outputData.trim().isEmpty()) {
					// Parse drift value from the first output line of the form "NTPTimeDrift <value>"
					String ntpDriftValue = null;
					// Only the first line starting with NTPTimeDrift is used. The loop stops there
					// even if that line has no value, leaving the value null. For example,
					// "NTPTimeDrift -0.25" gives "-0.25".
					String[] lines = outputData.split("\n");
					for (String line : lines) {
						line = line.trim();
						if (line.startsWith("NTPTimeDrift")) {
							String[] parts = line.split("\\s+");
							if (parts.length >= 2) {
								ntpDriftValue = parts[1].trim();
							}
							break;
						}
					}
					// This accepts forms like "3", "-3" and "0.25", but not "+1", ".5" or "1e-3".
					if (ntpDriftValue != null && ntpDriftValue.matches("-?\\d+(\\.\\d+)?")) {
						// Convert to WMI data structure: Map with PD name -> List of Maps with field values
						Map wmiDataMap = new HashMap();
						List dataList = new ArrayList();
						Map row = new HashMap();
						row.put("NTPTimeDrift", ntpDriftValue);
						dataList.add(row);
						wmiDataMap.put(ntpPDName, dataList);
						wmiDataMap.put("DATACOLLECTTIME", map.get("DATACOLLECTTIME"));
						return AgentWMIProvider.getInstance().storeDataForWMIImproved(deviceName, wmiDataMap, collectionTime, result);
					} else {
						AgentLogger.printErr(1, "[NTPTimeDrift-Agent] Invalid drift value from script output: " + outputData + " for device: " + deviceName);
						// Still try to store as error
						Map wmiDataMap = new HashMap();
						// The error form uses MONITOR_NAME and ERRORMSG instead of the PD-to-rows
						// structure. The message reads "null" when no value line was found.
						wmiDataMap.put("MONITOR_NAME", ntpPDName);
						wmiDataMap.put("ERRORMSG", "Invalid NTP drift value: " + ntpDriftValue);
						return AgentWMIProvider.getInstance().storeDataForWMIImproved(deviceName, wmiDataMap, collectionTime, result);
					}
				} else {
					AgentLogger.printErr(1, "[NTPTimeDrift-Agent] No output from NTP script for device: " + deviceName + " Error: " + errMsg);
					Map wmiDataMap = new HashMap();
					wmiDataMap.put("MONITOR_NAME", ntpPDName);
					wmiDataMap.put("ERRORMSG", errMsg != null ? errMsg : "No output from NTP script");
					return AgentWMIProvider.getInstance().storeDataForWMIImproved(deviceName, wmiDataMap, collectionTime, result);
				}
			}
			else if (map.containsKey("MONITOR_NAME") && map.get("MONITOR_NAME").equals("SCRIPTMONITOR_DC") && 
					map.containsKey("PDName") && 
					((String) map.get("PDName")).contains("WMI-NTPSyncStatus")) {
				// Intercept WMI-NTPSyncStatus data: extract the sync status value from script output
				// and convert to a proper WMI data structure for the Polling Engine WMI/WMIImproved pipeline
				String ntpSyncPDName = (String) map.get("PDName");
				String outputData = (String) map.get("OUTPUTDATA");
				String errMsg = (String) map.get("ERRORMSG");

				if (outputData != null && !outputData.trim().isEmpty()) {
					// Parse sync status value from the first output line of the form "NTPSyncStatus <value>"
					String ntpSyncValue = null;
					String[] lines = outputData.split("\n");
					for (String line : lines) {
						line = line.trim();
						if (line.startsWith("NTPSyncStatus")) {
							String[] parts = line.split("\\s+");
							if (parts.length >= 2) {
								ntpSyncValue = parts[1].trim();
							}
							break;
						}
					}
					// Unlike the CLI sync branch, any non-empty token is accepted here.
					if (ntpSyncValue != null && !ntpSyncValue.isEmpty()) {
						// Convert to WMI data structure: Map with PD name -> List of Maps with field values
						Map wmiDataMap = new HashMap();
						List dataList = new ArrayList();
						Map row = new HashMap();
						row.put("NTPSyncStatus", ntpSyncValue);
						dataList.add(row);
						wmiDataMap.put(ntpSyncPDName, dataList);
						wmiDataMap.put("DATACOLLECTTIME", map.get("DATACOLLECTTIME"));
						return AgentWMIProvider.getInstance().storeDataForWMIImproved(deviceName, wmiDataMap, collectionTime, result);
					} else {
						AgentLogger.printErr(1, "[NTPSyncStatus-Agent] Invalid sync status value from script output: " + outputData + " for device: " + deviceName);
						// Still try to store as error
						Map wmiDataMap = new HashMap();
						wmiDataMap.put("MONITOR_NAME", ntpSyncPDName);
						wmiDataMap.put("ERRORMSG", "Invalid NTP sync status value: " + ntpSyncValue);
						return AgentWMIProvider.getInstance().storeDataForWMIImproved(deviceName, wmiDataMap, collectionTime, result);
					}
				} else {
					AgentLogger.printErr(1, "[NTPSyncStatus-Agent] No output from NTP script for device: " + deviceName + " Error: " + errMsg);
					Map wmiDataMap = new HashMap();
					wmiDataMap.put("MONITOR_NAME", ntpSyncPDName);
					wmiDataMap.put("ERRORMSG", errMsg != null ? errMsg : "No output from NTP script");
					return AgentWMIProvider.getInstance().storeDataForWMIImproved(deviceName, wmiDataMap, collectionTime, result);
				}
			}
			else if (map.containsKey("MONITOR_NAME") && map.get("MONITOR_NAME").equals("SCRIPTMONITOR_DC") &&
					map.containsKey("SCRIPTID") &&
					String.valueOf(map.get("SCRIPTID")).contains("NTPTimeDrift")) {
				// Intercept CLI-NTPTimeDrift data for ITOM Agent devices:
				// Parse drift value from script output, find the active CLI PD, and store data
				AgentLogger.printLog(1, "[CLI-NTPTimeDrift-ITOMAgent] Entered CLI-NTPTimeDrift interception block");
				String outputData = (String) map.get("OUTPUTDATA");
				String errMsg = (String) map.get("ERRORMSG");
				AgentLogger.printLog(1, "[CLI-NTPTimeDrift-ITOMAgent] deviceName=" + deviceName + ", outputData=" + outputData + ", errMsg=" + errMsg);

				String agentDevMoName = deviceName;
				if (agentDevMoName == null || agentDevMoName.isEmpty()) {
					AgentLogger.printErr(1, "[CLI-NTPTimeDrift-ITOMAgent] Unable to resolve device name");
					return false;
				}

				if (outputData != null && !outputData.trim().isEmpty()) {
					// Parse drift value from the first output line of the form "NTPTimeDrift <value>"
					String ntpDriftValue = null;
					String[] lines = outputData.split("\n");
					for (String line : lines) {
						line = line.trim();
						if (line.startsWith("NTPTimeDrift")) {
							String[] parts = line.split("\\s+");
							if (parts.length >= 2) {
								ntpDriftValue = parts[1].trim();
							}
							break;
						}
					}
					AgentLogger.printLog(1, "[CLI-NTPTimeDrift-ITOMAgent] Parsed ntpDriftValue=" + ntpDriftValue);

					if (ntpDriftValue != null && ntpDriftValue.matches("-?\\d+(\\.\\d+)?")) {
						// Find the active CLI-NTPTimeDrift PD
						try {
							PollAPI pollAPI = (PollAPI) com.adventnet.nms.util.NmsUtil.getAPI("PollAPI");
							Properties matchProp = new Properties();
							matchProp.setProperty("parentObj", agentDevMoName);
							matchProp.setProperty("name", "CLI-NTPTimeDrift");
							matchProp.setProperty("protocol", "CLI");
							matchProp.setProperty("active", "true");
							// This matches only active CLI PDs with this name on this device. If
							// several match, only the first is used.
							Vector ntpPDs = pollAPI.getObjects("PolledData", matchProp);
							AgentLogger.printLog(1, "[CLI-NTPTimeDrift-ITOMAgent] PD lookup count=" + (ntpPDs != null ? ntpPDs.size() : "null"));

							if (ntpPDs != null && !ntpPDs.isEmpty()) {
								PolledData ntpPD = (PolledData) ntpPDs.get(0);
								// This cannot fail to parse, because the regex above already
								// restricted the token.
								double driftValue = Double.parseDouble(ntpDriftValue.trim());
								CollectedInfo cinfo = new CollectedInfo();
								cinfo.setAgent(agentDevMoName);
								cinfo.setTime(collectionTime);
								cinfo.setStoreTime(System.currentTimeMillis());
								// The schedule time and thread ID are set only when stats are
								// enabled. The value is stored either way.
								if (ntpPD.isStatsEnabled()) {
									ntpPD.setScheduleTime(collectionTime);
									ntpPD.setThreadProcessID("CLI-NTPTimeDrift-" + Thread.currentThread().getId());
								}
								cinfo.setValue(ntpPD, driftValue, "NTPTimeDrift");
								// StoreData is constructed only for its effect; the instance is
								// not kept.
								new StoreData(cinfo);
								AgentLogger.printLog(1, "[CLI-NTPTimeDrift-ITOMAgent] Stored drift=" + driftValue + "s for device=" + agentDevMoName);
								return true;
							} else {
								AgentLogger.printErr(1, "[CLI-NTPTimeDrift-ITOMAgent] CLI-NTPTimeDrift PD not found for device: " + agentDevMoName);
								return false;
							}
						} catch (Exception pdEx) {
							AgentLogger.printErr(1, "[CLI-NTPTimeDrift-ITOMAgent] Exception resolving/storing PD for device: " + agentDevMoName, pdEx);
							return false;
						}
					} else {
						AgentLogger.printErr(1, "[CLI-NTPTimeDrift-ITOMAgent] Invalid drift value from script output: " + ntpDriftValue + " for device: " + agentDevMoName);
						return false;
					}
				} else {
					AgentLogger.printErr(1, "[CLI-NTPTimeDrift-ITOMAgent] No output from NTP script for device: " + agentDevMoName + " Error: " + errMsg);
					return false;
				}
			}
			else if (map.containsKey("MONITOR_NAME") && map.get("MONITOR_NAME").equals("SCRIPTMONITOR_DC") &&
					map.containsKey("SCRIPTID") &&
					String.valueOf(map.get("SCRIPTID")).contains("NTPSyncStatus")) {
				// Intercept CLI-NTPSyncStatus data for ITOM Agent devices:
				// Parse sync status value from script output, find the active CLI PD, and store data
				String outputData = (String) map.get("OUTPUTDATA");
				String errMsg = (String) map.get("ERRORMSG");
				String agentDevMoName = deviceName;
				if (agentDevMoName == null || agentDevMoName.isEmpty()) {
					AgentLogger.printErr(1, "[CLI-NTPSyncStatus-ITOMAgent] Unable to resolve device name");
					return false;
				}

				if (outputData != null && !outputData.trim().isEmpty()) {
					// Parse sync status value from the first output line of the form "NTPSyncStatus <value>"
					String ntpSyncValue = null;
					String[] lines = outputData.split("\n");
					for (String line : lines) {
						line = line.trim();
						if (line.startsWith("NTPSyncStatus")) {
							String[] parts = line.split("\\s+");
							if (parts.length >= 2) {
								ntpSyncValue = parts[1].trim();
							}
							break;
						}
					}
					// The match ignores case, but the value is stored with the agent's own casing.
					if (ntpSyncValue != null && ("SYNCED".equalsIgnoreCase(ntpSyncValue) || "NOT_SYNCED".equalsIgnoreCase(ntpSyncValue))) {
						// Find the active CLI-NTPSyncStatus PD
						try {
							PollAPI pollAPI = (PollAPI) com.adventnet.nms.util.NmsUtil.getAPI("PollAPI");
							Properties matchProp = new Properties();
							matchProp.setProperty("parentObj", agentDevMoName);
							matchProp.setProperty("name", "CLI-NTPSyncStatus");
							matchProp.setProperty("protocol", "CLI");
							matchProp.setProperty("active", "true");
							Vector syncPDs = pollAPI.getObjects("PolledData", matchProp);

							if (syncPDs != null && !syncPDs.isEmpty()) {
								PolledData syncPD = (PolledData) syncPDs.get(0);
								// Store as String value using CollectedInfo system
								CollectedInfo cinfo = new CollectedInfo();
								cinfo.setAgent(agentDevMoName);
								cinfo.setTime(collectionTime);
								cinfo.setStoreTime(System.currentTimeMillis());
								if (syncPD.isStatsEnabled()) {
									syncPD.setScheduleTime(collectionTime);
									syncPD.setThreadProcessID("CLI-NTPSyncStatus-" + Thread.currentThread().getId());
								}
								// Stored as the status string, not as a number.
								cinfo.setValue(syncPD, ntpSyncValue, "NTPSyncStatus");
								new StoreData(cinfo);
								AgentLogger.printLog(3, "[CLI-NTPSyncStatus-ITOMAgent] Stored syncStatus=" + ntpSyncValue + " for device=" + agentDevMoName);
								return true;
							} else {
								AgentLogger.printErr(1, "[CLI-NTPSyncStatus-ITOMAgent] CLI-NTPSyncStatus PD not found for device: " + agentDevMoName);
								return false;
							}
						} catch (Exception pdEx) {
							AgentLogger.printErr(1, "[CLI-NTPSyncStatus-ITOMAgent] Exception resolving/storing PD for device: " + agentDevMoName, pdEx);
							return false;
						}
					} else {
						AgentLogger.printErr(1, "[CLI-NTPSyncStatus-ITOMAgent] Invalid sync status value: " + ntpSyncValue + " for device: " + agentDevMoName);
						return false;
					}
				} else {
					AgentLogger.printErr(1, "[CLI-NTPSyncStatus-ITOMAgent] No output from NTP script for device: " + agentDevMoName + " Error: " + errMsg);
					return false;
				}
			}
			else if (map.containsKey("MONITOR_NAME") && (map.get("MONITOR_NAME").equals("SCRIPTMONITOR_DC") || map.get("MONITOR_NAME").equals("SCRIPT_TESTMONITOR"))) {
				return AgentScriptExecutionHandler.getInstance().parseAndStoreData(deviceName, map, collectionTime, result);
			}
			else if(map.containsKey("FOLDERMONITOR")) {
				Map fileAttrData = (Map) map.get("FOLDERMONITOR");
				String monId = (String) map.get("MONITORID");
				Map folderMonMap = (Map) AgentConstants.folderMonitorCache.get(deviceName);
				if(folderMonMap == null) {
					String devMoid = getMOIDFromDeviceName(deviceName);
					if(devMoid != null && !devMoid.equals("-1")) {
						folderMonMap = FileMonitorDBUtil.getAllFolderMonitorsForDevice(Long.parseLong(devMoid));
						if(folderMonMap != null && !folderMonMap.isEmpty()) {
							AgentConstants.folderMonitorCache.put(deviceName, folderMonMap);
						}
					}
				}

				if(monId != null && folderMonMap != null && !folderMonMap.isEmpty()) {
					FolderMonitorObject folderObj = (FolderMonitorObject) folderMonMap.get(Long.parseLong(monId));
					if(folderObj == null) {
						AgentLogger.printLog(1, "[AgentDetailsUtil::processJSONString]-FolderMonitor-Unable to process dataCollection since folderMonitor's cache is Missing");
						return false;
					}
					else {
						folderObj.setLastPolledTime(collectionTime);
						FileMonitorUtil.saveFolderMonDataUsingAgent(folderObj, fileAttrData);
					}
				} else {
					AgentLogger.printLog(1, "[AgentDetailsUtil::processJSONString]-FolderMonitor-Unable to process dataCollection since folderMonitor's deviceCache or MonitorId is Missing");
					return false;
				}
			}	  
			else if(map.containsKey("INTERFACE")) {
				List dataList = (List)map.get("INTERFACE");
				// One timestamp, taken from collectionTime, is shared by every interface row in
				// this message.
				Timestamp timestamp = new Timestamp(collectionTime);
				for (Object obj : dataList) {
					Map m = (Map)obj;
					try {
						// MOName is removed so that only counter keys remain for the loop below.
						String intfName = (String) m.remove("MOName");
						SnmpInterface snmpInterface = null;
						TopoAPI topo = null;

						// A lookup failure is only printed; the null interface is skipped by the
						// check below.
						try {
							topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
							snmpInterface = (SnmpInterface) topo.getByName(intfName);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if(snmpInterface == null || intfName == null || intfName.equals("")){
							AgentLogger.printErr(1, "[AgentDetailsUtil::processJSONString]-InterfaceMonitor-intfName is not found in the collected data!!");
							continue;
						}

						// Speeds are applied only when both are present, and each setter runs only
						// when the value has changed.
						if(m.containsKey("ifSpeedIn") && m.containsKey("ifSpeedOut")) {
							String ifSpeedIn = (String) m.remove("ifSpeedIn");
							String ifSpeedOut = (String) m.remove("ifSpeedOut");
							if(snmpInterface.getIfSpeedIn() != Long.parseLong(ifSpeedIn)){
								snmpInterface.setIfSpeedIn(Long.parseLong(ifSpeedIn));
							}
							if(snmpInterface.getIfSpeedOut() != Long.parseLong(ifSpeedOut)){
								snmpInterface.setIfSpeedOut(Long.parseLong(ifSpeedOut));
							}
						}
						InterfaceCache intfCache = new InterfaceCache(DeviceCacheHandler.getInstance().getDevice(deviceName), snmpInterface);
						HashMap ret = new HashMap();
						// Unboxing throws if a key is missing or holds a non-Integer. deltaTime is
						// read as a String while these three must be Integer. The throw lands in
						// the per-row catch below.
						int adminStatus = (Integer)m.remove("ADMINSTATUS");
						int operStatus = (Integer)m.remove("OPERSTATUS");
						int index = (Integer)m.remove("ifIndex");
						String deltaTime = (String)m.remove("deltaTime");
						int counter = (Integer)m.remove("counter");	
						// The HcTraffic flag is only ever turned on and persisted here, never
						// cleared.
						if(counter == 1 && !snmpInterface.getHcTraffic()){
							snmpInterface.setHcTraffic(true);
							topo.updateObject(snmpInterface);
						}
						// By this point every non-counter key has been removed from the row. Each
						// remaining value must be a numeric string: one bad value makes parseLong
						// throw, and the whole row is skipped.
						for (Object key : m.keySet()) {
							ret.put(key, Long.parseLong((String)m.get(key)));
						}
						ret.put("ADMINSTATUS", adminStatus);
						ret.put("OPERSTATUS", operStatus);
						ret.put("collectionTime", timestamp);
						ret.put("ifIndex", index);
						// deltaTime arrives in seconds and is stored in milliseconds, for example
						// "300" becomes 300000.
						ret.put("deltaTime", Long.parseLong(deltaTime)*1000);
						new IntfDataStore(ret, intfCache, false, false);
					} catch (Exception e) {	  
						e.printStackTrace();
					}
				}
			}
			else {
				// Anything that matches no branch is passed whole to the WMI improved store.
				return AgentWMIProvider.getInstance().storeDataForWMIImproved(deviceName, map, collectionTime, result);
			}
			// Reached by the branches that do not return on their own: process, services, file,
			// folder and interface.
			return true;
		} catch (Exception ex) {
			AgentLogger.printErr(1, "[AgentDetailsUtil::processJSONString] - Error has"
					+ " Occured by ModuleWise Proccessing the JsonData for Data::" + map.toString(), ex);
		}
		return false;
	}

}
