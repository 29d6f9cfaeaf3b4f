package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.networkpath.api.NetworkPathAPIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.simulatedata.SimulateData;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itom.agent.util.ITOMAgentUtil;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentDataProcessor;
import com.calvodex.opmanager.agent.AgentDiscoveryHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AgentDetailsUtil {
    private static Map agentVsThreadNameMappingTxt;
    private static Map agentVsThreadNameMappingZip;

    /**
     * Either argument may be null. A missing MOID is resolved from the device cache by name, and a
     * missing name is taken from the agent details. One audit entry is written on every call,
     * whether it succeeds or fails.
     */
    public static void handleAgentDeletion(String agentDevName,String devMoid)
    {
        Properties properties = new Properties();
        properties.put("OPERATIONID", ""+OpManagerServerUtil.auditOperations.get("webclient.audit.agent.delete"));
        properties.put("TIME", ""+System.currentTimeMillis());
        properties.put("USERNAME", "System");
        properties.put("MOID", "-1");
        properties.put("LEVEL", 1);
        String agentKey = null;
        boolean isSucceed = false;
        try {
            properties.put("CLIENTADDRESS", com.adventnet.nms.util.NmsUtil.localHostName);

            if(agentDevName != null) {
                AgentConstants.fileMonitorCache.remove(agentDevName);
                AgentConstants.folderMonitorCache.remove(agentDevName);
                ITOMAgentUtil.getInstance().removeAddPartitionForDevice(agentDevName);
                NetworkPathAPIUtil.getInstance().UnManageNetworkPathForAgent(agentDevName);
                if (devMoid == null) {
                    DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(agentDevName);
                    if (deviceCache != null) {
                        devMoid = String.valueOf(deviceCache.getMoID());
                    }
                }
                agentKey = getAgentIDForDeviceMoid(devMoid);
            }
            // Runs even when no agent key was found, using devMoid as resolved so far, which may
            // still be null.
            removeDeviceMapping(devMoid);
            if(agentKey == null){
                AgentLogger.printLog(1,"[handleAgentDeletion::] Agent deletion Operation failed., unable to fetch agentKey for device: "+agentDevName);
            } else {
                // These caches are cleared before the status is read. If a later step throws, they
                // stay cleared while the audit reports failure.
                ITOMCacheUtil.getInstance().remove("AgentZipPassword", agentKey);//NO I18N
                AgentRequestHandler.getInstance().removeQueryconfChecksum(agentKey);
                AgentDataProcessor.removeAgentCounters(agentKey);
                AgentStatusHandler.agentVsDevDownMap.remove(agentKey);
                agentVsThreadNameMappingTxt.remove(agentKey);
                agentVsThreadNameMappingZip.remove(agentKey);
                Properties prop = getAgentDetails(agentKey);
                int agentStatus = Integer.parseInt(prop.get("status").toString());
                // Filled here so the audit description names the device when only the MOID was
                // given.
                if(agentDevName == null){
                    agentDevName =(String)prop.get("hostName");
                }
                // Status 5 keeps the agent row: it is reset to type 1, its mapping is set to -5,
                // it is marked UNINSTALL and sent DELETE_DEVICE. Any other status deletes the
                // agent details directly. The audit message differs between the two paths.
                if(agentStatus == 5){
                    updateAgentType(agentKey, 1);
                    updateAgentMapping(agentKey,-5L);
                    AgentStatusHandler.updateAgentStatus(agentKey, "UNINSTALL",null);
                    AgentUtil.sendRequestType(agentKey, "DELETE_DEVICE");     // NO I18N
                    properties.put("DESCRIPTION", MessageFormat.format(com.adventnet.nms.util.NmsUtil.GetString("webclient.agent.audit.delete.success.up.monagent"), agentDevName));
                }else{
                    deleteAgentDetails(agentKey);
                    properties.put("DESCRIPTION",MessageFormat.format(com.adventnet.nms.util.NmsUtil.GetString("webclient.agent.audit.delete.success.down.monagent"),agentDevName));
                }
                AgentLogger.printLog(1,"[handleAgentDeletion::] Agent deletion Operation has done Successfully for Agent MappedDevice:"+agentDevName);
                isSucceed = true;
            }
        } catch (Exception ex) {
            AgentLogger.printErr(1,"[handleAgentDeletion::] Error has Occured during Agent deletion Operation for Agent MappedDevice:"+agentDevName,ex);
        }
        // Also reached after an exception. Falls back to a message without a device name when none
        // could be determined.
        if(!isSucceed){
            if(agentDevName != null){
                properties.put("DESCRIPTION",MessageFormat.format(com.adventnet.nms.util.NmsUtil.GetString("webclient.agent.audit.delete.failed"), agentDevName));
            }else {
                properties.put("DESCRIPTION", com.adventnet.nms.util.NmsUtil.GetString("webclient.agent.delete.failed"));
            }
        }
        AuditUtil.getInstance().auditEntry(properties);
    }

    /**********************************************
     * @return Map
     * Returns the agent version map and two lists of agents:
     * 1.Installed agents
     * 2.Uninstalled agents
     */
    
    public static Map getAgentList(String selCustomerID){
        // The three entries are added only after the loop finishes, so any exception returns an
        // empty map rather than a partial listing.
        Map toRet = new HashMap();
        List validAgentList = new ArrayList();
        List unInstallAgentList = new ArrayList();
        // Customer names are looked up only on MSP central. They are skipped when the query is
        // filtered to a single customer.
        boolean isCustomerNameNeeded = com.adventnet.nms.util.NmsUtil.isMSPCentral;
        try {
            Map agentVersionMap = AgentUpgradeHandler.getInstance().getCentralAgentVersion();
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
            sqi.addSelectColumn(new Column("AgentObject", "*"));// NO I18N
            sqi.addSelectColumn(new Column("AgentVsMOMappings", "*"));// No I18N
            sqi.addSelectColumn(new Column("ManagedObject", "NAME"));// No I18N
            sqi.addSelectColumn(new Column("ManagedObject", "DISPLAYNAME"));// No I18N
            sqi.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));// No I18N
            sqi.addSelectColumn(new Column("ManagedObject", "MOID"));// No I18N
            sqi.addSelectColumn(new Column("TopoObject", "NAME"));// No I18N
            sqi.addSelectColumn(new Column("TopoObject", "OWNERNAME"));// No I18N
            sqi.addSelectColumn(new Column("TopoObject", "IPADDRESS"));// NO I18N
            sqi.addJoin(new Join("AgentObject", "AgentVsMOMappings", new String[]{"AGENTKEY"}, new String[]{"AGENTID"}, 1));// No I18N
            sqi.addJoin(new Join("AgentVsMOMappings", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));// No I18N
            sqi.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 1));
            // "-1" selects all customers. Any other ID filters on the CUSTOMERNAME column.
            if (com.adventnet.nms.util.NmsUtil.isMSPCentral && selCustomerID != null && !selCustomerID.equals("-1")) {
                sqi.setCriteria(new Criteria(new Column("AgentObject", "CUSTOMERNAME"), selCustomerID, 0));
                isCustomerNameNeeded = false;
            }
            DataObject dobj = DataAccess.get(sqi);
            Iterator agentItr = dobj.getRows("AgentObject");// No I18N
            // Per-call lookup caches, so each probe and customer name is fetched once per listing.
            Map probeIDVsProbeName = new HashMap();
            Map customerIDVsCustomerName = new HashMap();
            while(agentItr.hasNext()) {
                Map agentMap = new HashMap();
                Row agentRow = (Row) agentItr.next();
                String agentKey = ((Long) agentRow.get("AGENTKEY")).toString();// No I18N
                agentMap.put("AGENT_NAME", (String) agentRow.get("HOSTNAME"));// No I18N
                agentMap.put("AGENTKEY", agentKey);// No I18N
                // The mapping and managed object rows may be missing, and the branches below fill
                // in what they can.
                Row agentVsMORow = dobj.getRow("AgentVsMOMappings", agentRow);
                Row moRow = dobj.getRow("ManagedObject", agentVsMORow);
                if (moRow != null) {
                    agentMap.put("AGENT_MONAME", (String) moRow.get("NAME"));// No I18N
                    agentMap.put("AGENT_MODISPLAYNAME", (String) moRow.get("DISPLAYNAME"));// No I18N
                    agentMap.put("MOID", ((Long) moRow.get("MOID")).toString());// No I18N
                    Row agentIPRow = dobj.getRow("TopoObject", moRow);
                    if (agentIPRow != null) {
                        agentMap.put("MAPPED_IPADDRESS", (String) agentIPRow.get("IPADDRESS"));
                    } else {
                        agentMap.put("MAPPED_IPADDRESS", "");
                    }
                } else {
                    agentMap.put("MAPPED_IPADDRESS", "");
                    agentMap.put("AGENT_MODISPLAYNAME", (String) agentRow.get("HOSTNAME"));
                    if(agentVsMORow != null) {
                        agentMap.put("MOID", ((Long) agentVsMORow.get("DEFAULTMAPPINGID")).toString());// No I18N
                    }
                }
                // In simulation every agent reports status 5 and the current time.
                String status = SimulateData.getInstance().simulateAgent ? "5" : ((Integer) agentRow.get("STATUS")).toString();// No I18N
                agentMap.put("STATUS", status);// No I18N
                agentMap.put("STATUSMSG", getStatusMessage(status));// No I18N
                int type = (Integer) agentRow.get("TYPE");
                agentMap.put("AGENTTYPE", getAgentTypeDetail(type));   // No I18N
                Long lastUpdatedTime = SimulateData.getInstance().simulateAgent ?  System.currentTimeMillis() : getLastUpdateTimeFromCache(agentKey);// No I18N
                // A cached time of zero or less falls back to the stored LASTUPDATEDTIME.
                if(lastUpdatedTime <=0){
                    lastUpdatedTime = (Long) agentRow.get("LASTUPDATEDTIME");// No I18N
                }
                String lastUpdatedTimeStr = ReportUtil.getInstance().formatDefaultTime(lastUpdatedTime);
                agentMap.put("LASTUPDATEDTIME", lastUpdatedTimeStr);// No I18N

                String agentOS = agentRow.getString("OS");// No I18N
                String agentVersion= agentRow.getString("AGENT_VERSION");// No I18N
                // "5" stays when the OS or version is unknown, or when the version equals the
                // latest. Otherwise the status is "1" when isVersionLessThan holds against a
                // non-empty mandatory version, and "2" when it does not. Any OS name without
                // "windows" is compared with the Linux versions.
                String upgradeStatus = "5";// No I18N
                AgentGlobalSettingsUtil agentSettingsUtil = AgentGlobalSettingsUtil.getInstance();
                if(agentOS != null && agentVersion != null){
                    String latestVersion = null;
                    String mandatoryVersion = null;
                    if(agentOS.toLowerCase().contains("windows")){   // NO I18N
                        latestVersion = (String) agentVersionMap.get("winAgentVersion");
                        mandatoryVersion = agentSettingsUtil.getWindowsMandatoryVersion();
                    }else{
                        latestVersion = (String) agentVersionMap.get("linAgentVersion");
                        mandatoryVersion = agentSettingsUtil.getLinuxMandatoryVersion();
                    }
                    if(latestVersion != null && agentVersion.equals(latestVersion)){
                        upgradeStatus = "5";    // NO I18N
                    }else if(mandatoryVersion != null && !mandatoryVersion.isEmpty() && agentSettingsUtil.isVersionLessThan(agentVersion,mandatoryVersion)){
                        upgradeStatus = "1";   // NO I18N
                    }else {
                        upgradeStatus = "2";   // NO I18N
                    }
                }
                agentMap.put("UPGRADE_STATUS", upgradeStatus);  // NO I18N
                agentMap.put("AGENT_OS", agentOS);// NO I18N
                agentMap.put("VERSION", agentVersion);// NO I18N

                if(com.adventnet.nms.util.NmsUtil.isMSPCentral) {
                    // The cast unboxes, so a null PROBEID throws and empties the whole result.
                    long probeID = (long)agentRow.get("PROBEID");// No I18N
                    String customerID =  agentRow.getString("CUSTOMERNAME");// No I18N
                    if(!probeIDVsProbeName.containsKey(probeID)){
                        probeIDVsProbeName.put(probeID, OpmeeHandler.getInstance().getProbeDisplayName(probeID));
                    }
                    agentMap.put("PROBENAME", probeIDVsProbeName.get(probeID));// No I18N

                    if(isCustomerNameNeeded){
                        if(!customerIDVsCustomerName.containsKey(customerID)){
                            customerIDVsCustomerName.put(customerID,OpmeeHandler.getInstance().getCustomerName(customerID));
                        }
                        agentMap.put("CUSTOMERNAME", customerIDVsCustomerName.get(customerID));// No I18N
                    }
                }

                // Status 1 agents go to the uninstalled list, and every other status counts as
                // installed.
                if(status.equals("1")) {
                    unInstallAgentList.add(agentMap);
                    continue;
                }
                validAgentList.add(agentMap);
            }
            toRet.put("agentVersionMap", agentVersionMap);
            toRet.put("installedAgents", validAgentList);
            toRet.put("uninstalledAgents", unInstallAgentList);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }
    
    
    
    /*********************************************************
     * Returning Agent Type String for type given by int number
     */
    
    public static String getAgentTypeDetail(int type){
         // Types other than 1, 2 and 3 yield an empty string.
         String agentType = "";
         if(type == 1){
            agentType = "Idle Agent";
         } else if(type == 2){
            agentType = "Log File Agent";
         } else if(type == 3){
            agentType = "Monitoring Agent"; 
         }
         return agentType;
    } 
    
    /**********************************************************
     *   GETTING HOSTNAMES OF ALL AGENTS THAT ARE NOT UNINSTALLED
     *  
     */
    
    
    public static List getAllAgentHostNames(){
        // Status 1 agents are skipped. Rows are appended as they are read, so an exception returns
        // the entries read so far.
        List toRet = new ArrayList();
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
            sqi.addSelectColumn(new Column("AgentObject", "AGENTKEY"));// NO I18N
            sqi.addSelectColumn(new Column("AgentObject", "STATUS"));  // NO I18N
            sqi.addSelectColumn(new Column("AgentObject", "HOSTNAME"));  // NO I18N
            DataObject dobj = DataAccess.get(sqi);
            Iterator agentItr = dobj.getRows("AgentObject");      // No I18N
            while(agentItr.hasNext()) {
                Row agentRow = (Row) agentItr.next();
               int status = (int) agentRow.get("STATUS");// No I18N
               if(status != 1){
                   Map agentMap = new HashMap();
                    String agentKey = ((Long) agentRow.get("AGENTKEY")).toString();// No I18N
                    String hostName = (String) agentRow.get("HOSTNAME");//NO I18N
                    agentMap.put("agentKey", agentKey);
                    agentMap.put("deviceName", hostName);
                    toRet.add(agentMap);
               }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return toRet;
   
   }

    /**
     * Returns null when the name or IP is missing. Otherwise it returns a map whose
     * canProceedDiscover is "true" or "false", optionally with reinstall, existDevName or
     * oldDNSName.
     */
    public static Map allowAgentDevDiscovery(String deviceName,String ipaddress,String displayName,String ipAddressList,String serialNo){

        if (deviceName == null || deviceName.equals("") || ipaddress == null || ipaddress.equals("")){
            return null;
        }

        Map resultMap = new HashMap();
        resultMap.put("canProceedDiscover","true"); // default true

        // Names are adjusted before any lookup, so every comparison below uses the returned device
        // and display names.
        Properties deviceProps = DiscoveryUtil.getInstance().getDeviceNameAndDisplayNameVIAAgent(displayName,deviceName);
        deviceName = deviceProps.getProperty("DeviceName",deviceName);
        displayName = deviceProps.getProperty("DisplayName",displayName);

        String domainName = com.adventnet.nms.util.NetWatchUtil.getDomainName("");
        String opmObjName = com.adventnet.nms.util.NetWatchUtil.getRealName(deviceName, domainName).toLowerCase().trim();
        // Spaces are stripped before splitting, so "a, b" gives ["a","b"]. A null or empty list
        // adds no extra IN placeholders.
        List<String> ipAddrList = (ipAddressList != null && !ipAddressList.equals("")) ? Arrays.asList(ipAddressList.replace(" ", "").split(",")) : new ArrayList<>(); //No I18N
        String ipAddrName = "";
        ResultSet rs = null;
        PreparedStatement stmt = null;
        // Placeholders are appended and bound under the same conditions and in the same order, and
        // both use this counter. For example, with two extra IPs and a display name under
        // uniqueSysName, the query has seven parameters: the LIKE name, the real IP name, the IP,
        // two list IPs, the display name and the DNS name.
        int queryIndex = 0;
        try {
            // Devices that have a PollerToDeviceMapping row are excluded from the match.
            String query = " Select AGENTTYPE,OpManagerObject.NAME,Node.DNSNAME,TopoObject.IPADDRESS from TopoObject "+		// No I18n
                    " INNER JOIN ManagedObject ON TopoObject.NAME = ManagedObject.NAME "+ // No I18n
                    " INNER JOIN OpManagerObject ON ManagedObject.NAME = OpManagerObject.NAME "+ // No I18n
                    " INNER JOIN Node ON ManagedObject.NAME=Node.NAME "+   // No I18n
                    " LEFT JOIN PollerToDeviceMapping ON PollerToDeviceMapping.DEVICEMOID = ManagedObject.MOID "+      // No I18n
                    " where PollerToDeviceMapping.POLLERID IS NULL and (ManagedObject.NAME like ?";     // No I18n
            // Always true here because of the early return, so the IP clauses are always part of
            // the query.
            if(ipaddress != null && !ipaddress.equals("")){
                query += " OR ManagedObject.NAME = ? OR IPADDRESS in (?";     // No I18n
                ipAddrName =  com.adventnet.nms.util.NetWatchUtil.getRealName(ipaddress, domainName).toLowerCase().trim();
                if(!ipAddrList.isEmpty()) {
                    for(int i=0;i<ipAddrList.size();i++){
                        query += ",?"; //NO I18N
                    }
                }
                query += ")"; // No I18N
            }
            if(DiscoveryUtil.uniqueSysName && !displayName.equals("")) {
                query += " OR ManagedObject.DISPLAYNAME = ?";
            }
            query += " OR Node.DNSNAME = ?";    // No I18N
            // AND binds tighter than OR, so ISNODE='true' limits only the DNSNAME alternative. The
            // closing parenthesis ends the group opened after POLLERID IS NULL, so that condition
            // applies to every alternative.
            query += "  AND ISNODE='true')"; // No I18N
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(++queryIndex, opmObjName);
            if(ipaddress != null && !ipaddress.equals("")) {
                stmt.setString(++queryIndex, ipAddrName);
                stmt.setString(++queryIndex, ipaddress);
                if(!ipAddrList.isEmpty()){
                    for(int i = 0;i<ipAddrList.size();i++){
                        stmt.setString(++queryIndex, ipAddrList.get(i));
                    }
                }
            }
            if(DiscoveryUtil.uniqueSysName && !displayName.equals("")) {
                stmt.setString(++queryIndex, displayName);
            }
            stmt.setString(++queryIndex, deviceName);
            rs = stmt.executeQuery();
            while(rs.next())
            {
                // Each matching row first sets the result to false. canProceedDiscover ends true
                // only when some row leaves the loop through break, or when no row matches at all
                // and the default stays.
                resultMap.put("canProceedDiscover","false");
                String agentTypeInDB = rs.getString("AGENTTYPE");	// NO I18N
                String devMoNameInDB = rs.getString("NAME");	// NO I18N
                String dnsNameInDB = rs.getString("DNSNAME");	// NO I18N
                String ipAddrInDB = rs.getString("IPADDRESS");	// NO I18N
                // An existing agent-monitored device counts as a reinstall when its DNS name
                // equals the reported name or the serial number resolves to a managed object.
                // Otherwise its DNS name is kept as oldDNSName and the search goes on with the
                // next row.
                if("MON-AGENT".equalsIgnoreCase(agentTypeInDB))	// NO I18N
                {
                    String devNameFromSerialNo =  CustomFieldsDBUtil.getInstance().getMONameUsingSerialNo(serialNo);
                    if(deviceName.equalsIgnoreCase(dnsNameInDB))
                    {
                        resultMap.put("canProceedDiscover","true");
                        resultMap.put("reinstall","true");	// NO I18N
                        AgentLogger.printLog(1,"OPMAGENT-DEVICE DISCOVERY::ReInstall-Agent Case - Going to trigger Network Discovery for Already Existing Agent Monitored Device "+devMoNameInDB);	// NO I18N
                        break;
                    }
                    else if(devNameFromSerialNo != null)
                    {
                        resultMap.put("canProceedDiscover","true");
                        resultMap.put("reinstall","true");	// NO I18N
                        resultMap.put("existDevName", devNameFromSerialNo);	// NO I18N
                        AgentLogger.printLog(1,"OPMAGENT-DEVICE DISCOVERY::ReInstall-Agent Case - Going to trigger Network Discovery for Already Existing Agent Monitored Device "+devNameFromSerialNo);	// NO I18N
                        break;
                    }
                    else
                    {
                        resultMap.put("oldDNSName",dnsNameInDB);
                    }
                }
                else
                {
                    // An agentless device is adopted only when auto-mapping is on. It must match a
                    // non-empty serial number, or match the DNS name plus the reported IP or one
                    // of the listed IPs.
                    if(AgentDiscoveryHandler.isAgentAutoMappingEnabled)
                    {
                        String serialNoInDB = CustomFieldsDBUtil.getInstance().getSerialNoCFsForDevice(devMoNameInDB);
                        // serialNo is dereferenced here, so a null value throws and the catch
                        // reports canProceedDiscover as false.
                        if(!serialNo.isEmpty() && serialNo.equalsIgnoreCase(serialNoInDB))
                        {
                            resultMap.put("canProceedDiscover", "true");	// NO I18N
                            resultMap.put("existDevName", devMoNameInDB);	// NO I18N
                            AgentLogger.printLog(1,"OPMAGENT-DEVICE DISCOVERY::Fresh Agent-Existing Device Mapping case - Going to trigger Network Discovery for Already Existing AgentLess Device "+devMoNameInDB);	// NO I18N
                            break;
                        }
                        else if(deviceName.equalsIgnoreCase(dnsNameInDB) && (ipaddress.equalsIgnoreCase(ipAddrInDB) || ipAddrList.contains(ipAddrInDB)))
                        {
                            resultMap.put("canProceedDiscover", "true");	// NO I18N
                            resultMap.put("existDevName", devMoNameInDB);	// NO I18N
                            AgentLogger.printLog(1,"OPMAGENT-DEVICE DISCOVERY::Fresh Agent-Existing Device Mapping case - Going to trigger Network Discovery for Already Existing AgentLess Device "+devMoNameInDB);	// NO I18N
                            break;
                        }
                    }
                }
            }
        } catch(Exception e){
            // Any failure blocks discovery rather than allowing it.
            resultMap.put("canProceedDiscover","false");
            AgentLogger.printErr(1, "OPMAGENT-DEVICE DISCOVERY:: Error Occured on identifying whether the agent device is Already exists in OpManager: device :"+deviceName,e);	// NO I18N
        }
        finally
        {
            // Each resource is closed in its own try, so a failure closing the result set does not
            // skip closing the statement.
            try 
            {
                if (rs != null) 
                {
                    rs.close();
                }
            } 
            catch (Exception re) 
            {
                re.printStackTrace();
            }
            try 
            {
                if (stmt != null) 
                {
                    stmt.close();
                }
            } 
            catch (Exception se) 
            {
                se.printStackTrace();
            }
        }
        return resultMap;
    }
}
