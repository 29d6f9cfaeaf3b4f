package com.calvodex.opmanager.agent.utils;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathDBUtils;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.filefolder.FolderMonitorObject;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.service.NTService;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.service.WinServicesDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIServicesPoller;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.server.re.discovery.DiscoveryActionTopoListener;
import com.calvodex.opmanager.server.re.rules.RuleAPI;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Opmanager Agent Utility Class
 */
public class AgentUtil {

    /**
     * 
     * @param agentKey Agent Key of the device
     * @param devName Device Mo Name
     * @return MonitorList For the device.
     */
    public static Map getAllMonitorsforDevice(String agentKey, String devName) {
        // Returns a map with "queries", a list of monitor maps sent to the agent, and, when
        // scripts exist, "scriptFileNameList". Only an agent-monitored device gets network path,
        // WMI, service, event log, script, NTP, folder and interface monitors.
        Map devMonMap = new HashMap();
        List queries = new LinkedList();
        String deviceType = "";
        Integer pollInterval = 5;
        DeviceCache dc = DeviceCacheHandler.getInstance().getDevice(devName);
        Long moId = dc.getMoID();
        if (APIUtil.getInstance().isAgentMonitoredDevice(devName)) {
            //Add Network Path monitors for Agent device
            NetworkPathDBUtils npDbUtils = NetworkPathDBUtils.getInstance();
            if(NetworkPathDBUtils.networkPathCount.get() > 0){
                List npMonitorsList = npDbUtils.getAllNetworkPath_Agent(devName);
                if (!npMonitorsList.isEmpty()) {
                    queries.addAll(npMonitorsList);
                }
            }
            // Lite devices that are availability nodes return here with only the network path
            // monitors. They also skip the file and log-file monitors that every other device gets
            // at the end.
            if (NmsUtil.isLiteDevicesEnabled && dc.getAvailabilityNode()) {
                devMonMap.put("queries", queries);
                return devMonMap;
            }
            boolean statusPollEnabled = false;
            OpManagerObject opmObj = APIUtil.getInstance().getMO(devName);
            if (opmObj != null) {
                // moId and deviceType are taken from the managed object when one exists. Otherwise
                // moId stays the cached value and deviceType stays "".
                moId = opmObj.getMoID();
                deviceType = opmObj.getType();
            }
            Map statusPollInfo = AgentDetailsUtil.getSPollInfo(devName);
            if (!statusPollInfo.isEmpty()) {
                if (statusPollInfo.containsKey("pollEnabled")) {
                    statusPollEnabled = (Boolean) statusPollInfo.get("pollEnabled");
                }
                if (statusPollInfo.containsKey("pollPeriod")) {
                    // pollPeriod is divided by 60 with integer division, so 300 gives 5 and 90
                    // gives 1, and any value under 60 gives 0. When the key is absent the default
                    // of 5 stays.
                    pollInterval = (Integer) statusPollInfo.get("pollPeriod") / 60;
                }
            }
//            Add the WMI Monitors for Agent Device
            List wmiMonitorsList = AgentDetailsUtil.getInstance().deviceSpecificWMIMonitorList(devName, null);
            if (!wmiMonitorsList.isEmpty()) {
                queries.addAll(wmiMonitorsList);
            }

            if (statusPollEnabled && opmObj.getState() != 3) {
                //windows services monitor
                if (NTServicesDBUtil.getInstance().getDevNTServicesCount(moId) > 0) {
                    Vector serviceObjects = WinServicesDBUtil.getInstance().getServices(devName);
                    if (serviceObjects != null && !serviceObjects.isEmpty()) {
                        String wmiQuery = "Select Name,DisplayName from Win32_Service WHERE State = 'Running'";
                        // The first name gets no prefix and each later one gets " OR ". Services A
                        // and B give "... WHERE State = 'Running' AND ( Name='A' OR Name='B' )".
                        // The list is known to be non-empty here, so the brackets always hold at
                        // least one name.
                        String criteria = " AND ( ";
                        String condition = "";
                        Iterator svcItr = serviceObjects.iterator();
                        while (svcItr.hasNext()) {
                            NTService serObj = (NTService) svcItr.next();
                            criteria += condition + "Name='" + serObj.getServiceName() + "'";
                            condition = " OR ";
                        }
                        wmiQuery += criteria + " )";
                        Map monMap = new LinkedHashMap();
                        monMap.put("Name", "windows_services");
                        monMap.put("WMIQUERY", wmiQuery);
                        monMap.put("NAMESPACE", "ROOT\\CIMV2");
                        // When this flag is set, the service monitor uses the fixed interval
                        // constant instead of the device's status poll interval.
                        if(AgentConstants.wsm_INST_NotifyFlag){
                            monMap.put("interval", AgentConstants.wsm_INST_POLLINTERVAL);
                        }else{
                            monMap.put("interval", pollInterval);
                        }
                        queries.add(monMap);
                    }
                }
                //process monitor
                if (ProcessMonitorDBUtil.getInstance().getDeviceProcessCount(moId) > 0) {
                    String wmiQuery = "Select ProcessId, Name, ExecutablePath, WorkingSetSize, Handle";
                    // CommandLine is left out of the query when the device type is exactly
                    // "Windows 2000". If no managed object was found, deviceType is "" and
                    // CommandLine is included.
                    if (!deviceType.equals("Windows 2000")) {
                        wmiQuery += ", CommandLine";
                    }
                    wmiQuery += " from Win32_Process";
                    Map ProcMap = new LinkedHashMap();
                    ProcMap.put("Name", "Process.Info");
                    ProcMap.put("WMIQUERY", wmiQuery);
                    ProcMap.put("NAMESPACE", "ROOT\\CIMV2");
                    ProcMap.put("interval", pollInterval);
                    queries.add(ProcMap);
                }

                WMIServicesPoller wsp = new WMIServicesPoller();
                //mssql service monitor
                DataObject mssqlServicesDO = wsp.getApplicationServicesForDevice(devName, "MSSQL");
                if (mssqlServicesDO != null && !mssqlServicesDO.isEmpty()) {
                    try {
                        String wmiQuery = "Select Name, State from Win32_BaseService";
                        String criteria = " where ";
                        String condition = "";
                        Iterator esdIte = mssqlServicesDO.getRows("Services");
                        while (esdIte.hasNext()) {
                            Row esdRow = (Row) esdIte.next();
                            Row snRow = mssqlServicesDO.getFirstRow("ServicesDefinition", esdRow);
                            String serviceName = (String) snRow.get("SERVICENAME");
                            criteria += condition + "Name='" + serviceName + "'";
                            condition = " OR ";
                        }
                        wmiQuery += criteria;
                        Map mssqlMap = new LinkedHashMap();
                        mssqlMap.put("Name", "mssql_services");
                        mssqlMap.put("WMIQUERY", wmiQuery);
                        mssqlMap.put("NAMESPACE", "ROOT\\CIMV2");
                        mssqlMap.put("interval", pollInterval);
                        queries.add(mssqlMap);
                    } catch (Exception dae) {
                        dae.printStackTrace();
                    }
                }
                //Active Directory service monitor
                DataObject adServicesDO = wsp.getApplicationServicesForDevice(devName, "AD");
                if (adServicesDO != null && !adServicesDO.isEmpty()) {
                    try {
                        String wmiQuery = "Select Name, State from Win32_BaseService";
                        String criteria = " where ";
                        String condition = "";
                        Iterator esdIte = adServicesDO.getRows("Services");
                        while (esdIte.hasNext()) {
                            Row esdRow = (Row) esdIte.next();
                            Row snRow = adServicesDO.getFirstRow("ServicesDefinition", esdRow);
                            String serviceName = (String) snRow.get("SERVICENAME");
                            criteria += condition + "Name='" + serviceName + "'";
                            condition = " OR ";
                        }
                        wmiQuery += criteria;
                        Map adMap = new LinkedHashMap();
                        adMap.put("Name", "AD_services");
                        adMap.put("WMIQUERY", wmiQuery);
                        adMap.put("NAMESPACE", "ROOT\\CIMV2");
                        adMap.put("interval", pollInterval);
                        queries.add(adMap);
                    } catch (Exception dae) {
                        dae.printStackTrace();
                    }
                }
                //exchange service monitor
                DataObject xchgServicesDO = wsp.getApplicationServicesForDevice(devName, "Exchange");
                if (xchgServicesDO != null && !xchgServicesDO.isEmpty()) {
                    try {
                        String wmiQuery = "Select Name, State from Win32_BaseService";
                        String criteria = " where ";
                        String condition = "";
                        Iterator esdIte = xchgServicesDO.getRows("Services");
                        while (esdIte.hasNext()) {
                            Row esdRow = (Row) esdIte.next();
                            Row snRow = xchgServicesDO.getFirstRow("ServicesDefinition", esdRow);
                            String serviceName = (String) snRow.get("SERVICENAME");
                            criteria += condition + "Name='" + serviceName + "'";
                            condition = " OR ";
                        }
                        wmiQuery += criteria;
                        Map xchgMap = new LinkedHashMap();
                        xchgMap.put("Name", "exchange_services");
                        xchgMap.put("WMIQUERY", wmiQuery);
                        xchgMap.put("NAMESPACE", "ROOT\\CIMV2");
                        xchgMap.put("interval", pollInterval);
                        queries.add(xchgMap);
                    } catch (Exception dae) {
                        dae.printStackTrace();
                    }
                }
            }
//          EventLog monitor addition
            if (EventLogDBUtil.getInstance().canBeScheduled(devName)) {
                // The last polled time is stamped as soon as the device is schedulable, before
                // rules are read. It is stamped even when no rules or no query result follow.
                EventLogDBUtil.getInstance().updateLastPolledTime(devName, System.currentTimeMillis());
                Map<String, Set<String>> assocatedLogsAndRules = EventLogDBUtil.getInstance().getMonitoredLogFilesAndEventIDForDevice(devName);
                OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("[AGENT]EventLog Monitor ::" + devName + " - Associated EventLogRules for : " + assocatedLogsAndRules, 3);
                if (assocatedLogsAndRules.size() > 0) {
                    String xpathQuery = EventLogUtil.getInstance().getQueryConditonForRules_Agent(assocatedLogsAndRules);
                    if (xpathQuery != null && !xpathQuery.isEmpty()) {
                        OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("[AGENT]EventLog Monitor :: devName :: " + devName + " - xpathQuery :: " + xpathQuery, 3);
                        Map evtMap = new HashMap();
                        evtMap.put("Name", "EventLog_Monitor");
                        evtMap.put("xpathQuery", xpathQuery);
                        queries.add(evtMap);
                    } else {
                        OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("[AGENT]EventLog Monitor :: devName :: " + devName + " - unable to frame xpathQuery, hence Skipping!!!", 3);
                    }
                } else {
                    OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("[AGENT]EventLog Monitor :: devName :: " + devName + " - No Monitor has been Associated to the device, hence Skipping!!!", 4);
                }
            }
//            ScriptMonitor Addition
            Map scriptProp = ScriptUtil.getInstance().constructScriptDetailsForAgent(agentKey, devName);
            if (scriptProp != null && !scriptProp.isEmpty()) {
                // A non-empty script map is expected to carry both "MonitorList" and "FileList"
                // lists.
                List stMonitorsList = (List) scriptProp.get("MonitorList");
                if (!stMonitorsList.isEmpty()) {
                    queries.addAll(stMonitorsList);
                }
                List scriptFileNameList = (List) scriptProp.get("FileList");
                if (!scriptFileNameList.isEmpty()) {
                    devMonMap.put("scriptFileNameList", scriptFileNameList);
                }
            }

            //Construct NTP related script monitor
            constructNTPScriptMonitorEntry(devName, moId, agentKey, dc, queries, devMonMap, "WMI-NTPTimeDrift", "1");
            constructNTPScriptMonitorEntry(devName, moId, agentKey, dc, queries, devMonMap, "WMI-NTPSyncStatus", "2");

           Map folderMon=FileMonitorDBUtil.getAllFolderMonitorsForDevice(moId);

           String quot;
           //add Folder Monitor for Agent Device
            try {

            	quot = "\""; String quotsWithRSpace = "\" \"";
            	if(folderMon != null){
            		if (!folderMon.isEmpty()) {

            			// The cache holds the latest folder monitors per device, and the entry is
            			// removed when the device has none. A device whose folder monitors were
            			// all deleted therefore leaves no stale entry behind.
            			AgentConstants.folderMonitorCache.put(devName,folderMon);
            			Iterator fileItr = folderMon.entrySet().iterator();
            			while(fileItr.hasNext())
            			{
            				String fileSize ="", sizeCond ="", fileAge="", ageCond="";
            				Map.Entry entry =(Map.Entry) fileItr.next();
            				Map fileMon = new HashMap ();
            				FolderMonitorObject fObj =(FolderMonitorObject) entry.getValue();
            				Map thresObj=fObj.getFilterBasedThresh();
            				if (thresObj!=null && !thresObj.isEmpty())
            				{
            					Map temp=null;
            					if (thresObj.containsKey("FileSize")) {
            						temp = (Map) thresObj.get("FileSize");
            						fileSize = (String) temp.get("fileSize");
            						sizeCond = (String) temp.get("sizeCond");
            					}
            					if (thresObj.containsKey("FileAge")) {
            						temp = (Map) thresObj.get("FileAge");
            						fileAge = (String) temp.get("fileAge");
            						ageCond = (String) temp.get("ageCond");
            					}
            				}
            				int subFolders = fObj.isSubFolder() ? 1 : 0;
            				String command = (quot +(fObj.getFolderPath()) +quotsWithRSpace+ subFolders +
            						quotsWithRSpace+ fObj.getWildCard()+ quotsWithRSpace+ fObj.getAlertBasedOn() +
            						quotsWithRSpace+ sizeCond +quotsWithRSpace+ fileSize+quotsWithRSpace+ ageCond+
            						quotsWithRSpace + fileAge + quot + " 2");
            				fileMon.put("Name", "FOLDERMONITOR");
            				fileMon.put("MONITOR_ID", String.valueOf(fObj.getFolderMonitorID()));
            				fileMon.put("interval", fObj.getPollInterval());
            				fileMon.put("ARGUMENTS", command);
            				queries.add(fileMon);
            			}
            		}
            		else if (folderMon.isEmpty())
            		{
            			AgentConstants.folderMonitorCache.remove(devName);
            		}
            	}
            } catch (Exception fe) {
            	fe.printStackTrace();
            }

            // Interface monitors are built only when the device's vendor ID equals the one
            // registered for Microsoft.
            if (DevicePackageHandler.getInstance().getVendorID("Microsoft").equals(dc.getVendorID())) {
                //Interface Monitor
                Map intfData = AgentInterfaceUtil.getIntfDetailsForAgentDevice(devName);
                if (!intfData.isEmpty()) {
                    // Interfaces are grouped by poll interval, so this adds one
                    // INTERFACE_MONITORING entry per distinct interval, each carrying its
                    // interface list.
                    for (Object intf : intfData.keySet()) {
                        Map intfMap = new HashMap();
                        intfMap.put("interval", ((Integer) intf).intValue());
                        intfMap.put("INTERFACE", (List) intfData.get(intf));
                        intfMap.put("Name", "INTERFACE_MONITORING");
                        queries.add(intfMap);
                    }
                }

                List intfSpollList = AgentInterfaceUtil.getIntfSpollDetails(devName);
                if (!intfSpollList.isEmpty()) {
                    Map intfSpollMap = new HashMap();
                    // The availability check uses a fixed interval of 50, unrelated to the
                    // device's status poll interval.
                    intfSpollMap.put("interval", 50);
                    intfSpollMap.put("Name", "INTERFACE_AVAILABILITY");
                    intfSpollMap.put("INTERFACE", intfSpollList);
                    queries.add(intfSpollMap);
                }
            }
        }
        // File and log-file monitors are added for every device, whether it is agent monitored or
        // not.
        addFileMonitorForAgentDevice(devName, moId, queries);
        List logFileMonitorsList = (List) AgentDetailsUtil.getAllLogFileMonitorsForDevice(moId, false);
        if (!logFileMonitorsList.isEmpty()) {
            queries.addAll(logFileMonitorsList);
        }
        devMonMap.put("queries", queries);
        return devMonMap;
    }

    /**
     * Sends an update request only to devices whose agent type is MON-AGENT, ignoring case. An
     * exception on one device ends the loop for all remaining devices.
     */
    public static void updateAgentForNTServiceMonitor(Vector devNamesList) {
        try {
            Iterator itr = devNamesList.iterator();
            while (itr.hasNext()) {
                String devName = (String) itr.next();
                String agentType = APIUtil.getInstance().getDeviceAgentType(devName);
                if (agentType != null && agentType.equalsIgnoreCase("MON-AGENT")) {
                    sendRequestbyMoName(devName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the MONames for devices which needs the agent update.
     */
    public static List<String> agentsToUpdateForProcessMonitor(List<String> deviceMONames) {
        List<String> agentDevToBeUpdated = new ArrayList<String>();
        try {
            for (String moName : deviceMONames) {
                OpManagerObject opmObj = APIUtil.getInstance().getMO(moName);
                if ("MON-AGENT".equals(opmObj.getAgentType())) {
                    if ("Microsoft".equals(OpManagerUtil.getVendorName(moName))) {
                        long devProcCount = ProcessMonitorDBUtil.getInstance().getDeviceProcessCount(opmObj.getMoID());
                        if (devProcCount > 0) {
                            continue;
                        }
                    }
                    agentDevToBeUpdated.add(moName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return agentDevToBeUpdated;
    }

    /**
     * Method to rerun the discovery Rule engine for the device.
     *
     * @param devMoId MO id of the device
     */
    public static void rerunRuleEngineForDevices(Long devMoId) {
        String devMoName = MODBUtil.getInstance().getMONameForId(devMoId);
        OpManagerObject opmobj = APIUtil.getInstance().getMO(devMoName);
        if (opmobj != null) {
            try {
                List ruleList = RuleAPI.getDiscoveryRuleSetsList();
                List objList = new ArrayList();
                objList.add(opmobj);
                DiscoveryActionTopoListener.getInstance().reRunRuleEngine(objList, ruleList);
            } catch (Exception re) {
                AgentLogger.printErr(4, "[RegisterAgent::]Exception Occured while re-running the Rule Engine for device::" + devMoName, re);
            }
        }
    }

    /**
     * Method to check whether the Device is Managed or Unmanaged
     */
    public static boolean isManagedDevice(String devMoName) {
        boolean isManaged = false;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            String query = "select MANAGED from ManagedObject WHERE NAME = ?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, devMoName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                String managedStr = rs.getString("MANAGED");
                if (managedStr != null && managedStr.equalsIgnoreCase("true")) {
                    isManaged = true;
                }
            }
        } catch (Exception e) {
            AgentLogger.printErr(1, "isManagedDevice:: Error Occured on getting Managed status for device: " + devMoName, e);
        } finally {
            // The result set and statement are closed in separate try blocks, so a failure closing
            // one does not skip closing the other.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception re) {
                re.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception se) {
                se.printStackTrace();
            }
        }
        return isManaged;
    }

    /**
     * The agent key's type is updated before the topology object is looked up. A false return
     * after that point leaves the key updated while the object keeps its old agent type.
     */
    public static boolean agentTypeUpdation(String devMoName, String agentKey, String agentType, int typeId) {
        try {
            if (!AgentDetailsUtil.updateAgentType(agentKey, typeId)) {
                return Boolean.FALSE;
            }
            TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            OpManagerObject opmObj = (OpManagerObject) topo.getByName(devMoName);
            if (opmObj == null) {
                return Boolean.FALSE;
            }
            opmObj.setAgentType(agentType);
            topo.updateObject(opmObj, true, false);
            return Boolean.TRUE;
        } catch (Exception ex) {
            AgentLogger.printErr(4, "[UpdateAgentTYPE::] Exception occurred on updating AgentType for device::" + devMoName + " TYPE::" + agentType, ex);
            return Boolean.FALSE;
        }
    }

}
