package com.calvodex.opmanager.agent.utils;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.statuspoll.OpmStatusPollDAO;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.server.cache.CredentialCacheUtil;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class AgentUtil {
    
    /**
     * Re-points every PolledData of the given device for agent-based polling. A null name is
     * ignored. Each PD is handled in its own try block, so one failing PD does not stop the rest.
     */
    public static void updatePollingPDs(final String deviceMoName){
        if(deviceMoName == null){return;}
        AgentLogger.printLog(4,"[updatePollingPDs]:- Going to Update Pds for existing device:"+deviceMoName);
        // PDs of these protocols are never re-enabled by the watchdog step below. They still go
        // through the protocol switch.
        List nonaffectedProtocolList = Arrays.asList("VIWebService","VIWMI","PrismAPI","XenService");
        try {
            // Only an exact vendor name of "Microsoft" counts as Windows. A null vendor counts as
            // non-Windows.
            boolean isWinDevice = "Microsoft".equals(OpManagerUtil.getVendorName(deviceMoName));
            final PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
            final Properties match = new Properties();
            match.setProperty("agent",deviceMoName);
            Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
            if(pdKeys != null){
                for(PolledData pd : pdKeys){
                    PolledData toEditPd = null;
                    try {
                         long pollID = pd.getId();
                         // A PD that the watchdog has disabled, suspended or marked failed is
                         // re-enabled first, so that the reporting-server change below does not
                         // leave it stopped.
                         if(!nonaffectedProtocolList.contains(pd.getProtocol()) && FailedPDUtil.isWatchDogEnabled() &&
                        		 (FailedPDCacheHandler.isdisabledPDsContains(pollID) || FailedPDCacheHandler.getSuspendedPds().containsKey(pollID) || FailedPDCacheHandler.getFailedPDs().containsKey(pollID))){
                        	 FailedPDUtil.getInstance().enableDisableFailedPD(pollID, true, true, NmsUtil.GetString("opm.perf.watchdog.agent.conversion"));
                         }
                         // The checked-out PD is unlocked in the finally block on every path,
                         // including protocols that match neither branch and are left unchanged.
                         toEditPd = pollAPI.checkOutIfAvailable(pd.getKey());
                            String protocol = pd.getProtocol();
                            // These protocols are deactivated and handed to the parent object as
                            // reporting server. INTF lands here only on non-Windows devices.
                            if(protocol.equals("SNMP") || (protocol.equals("INTF") && !isWinDevice)|| protocol.equals("HWMON") 
                                    || protocol.equals("URL")|| protocol.equals("IPMI")|| protocol.equals("SCRIPT_POLL")){ //No I18N
                                toEditPd.setActive(false);
                                toEditPd.setReportingServer(pd.getParentObj());
                                pollAPI.modifyPoll(toEditPd, Boolean.TRUE);
                            }
                            else if(protocol.equals("WMI") || protocol.equals("CLI") || protocol.equals("SPOLL") || (isWinDevice && protocol.equals("INTF"))
                                    || (!isWinDevice && protocol.equals("SCRIPT") && ScriptUtil.getInstance().isRemoteScript(Long.parseLong(pd.getOid())))){
                                toEditPd.setReportingServer(pd.getParentObj());
                                pollAPI.modifyPoll(toEditPd, Boolean.TRUE);
                            }
                        } catch (final Exception ex) {
                            ex.printStackTrace();
                        }                   
                        finally{
                            try{
                                if(toEditPd != null){
                                    pollAPI.unlock(toEditPd);
                                }
                            }
                            catch(Exception e){e.printStackTrace();}
                        }               
                    }
            }
            else{
                AgentLogger.printLog(1, "[UpdatePollingPDs::] No Pds are available for device::"+deviceMoName);
            }
        } catch (final Exception e) {
            AgentLogger.printErr(4, "[UpdatePollingPDs::] Exception occured while updating Polling Pds for device::"+deviceMoName, e);
        }
    }
    
    /**
     * Either converts the mapped device to monitoring-agent mode or just remaps the agent to it.
     * The returned map holds "converted" (Boolean) and "resultMsg". An audit entry is written on
     * every outcome, including failure and exception.
     */
    public Map updateAgentDetails(final String agentKey, final Long mappedDevMoid, final String monAgentConvertion, final int prevAgentType, final boolean isMonAgentDisabled) {
        String retMsg = null;
        boolean isSucceed = Boolean.FALSE;
        final Map toRet = new HashMap();
        final Properties auditProps = new Properties();
        String dispNameOfMappedDevice = "";
        String agentHostName = "";
        try {
            agentHostName = (String) AgentDetailsUtil.getAgentDetails(agentKey).get("hostName");
            // If the agent has no host name, the key is used in messages instead.
            agentHostName = (agentHostName == null) ? agentKey : agentHostName;
            auditProps.put("MOID", "" + mappedDevMoid);
            auditProps.put("TIME", "" + System.currentTimeMillis());
            auditProps.put("OPERATIONID", "" + OpManagerServerUtil.auditOperations.get("webclient.audit.agent.update"));
            auditProps.put("LEVEL", 1);
            dispNameOfMappedDevice = AgentDetailsUtil.getDeviceNameFromMoid(mappedDevMoid);
            // The conversion path runs only when the monitoring agent is enabled, the edition is
            // not Standard, and either the previous type is 1 or 3 or monAgentConvertion is "true"
            // (any case). Every other call takes the plain remapping path.
            if(!isMonAgentDisabled && (!NmsUtil.isOPMStandardEdition) && ((prevAgentType == 1) || (prevAgentType == 3) || ((monAgentConvertion != null) && monAgentConvertion.equalsIgnoreCase("true")))){
                // Conversion is refused unless the web server runs over https.
                if(NmsUtil.getProtocolName().equalsIgnoreCase("https")){
                    OpManagerObject opmObj = OpManagerDBUtil.getInstance().getOpmObj(mappedDevMoid);
                    if(opmObj != null){
                        // Virtual types in the exclude list are rejected with a "not supported"
                        // message, and no changes are made.
                        if(opmObj.getVirtualType() != null && VirtualizationUtil.getVirtualAgentExcludeTypes().contains(opmObj.getVirtualType())){
                            retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.conversion.hypervhost.notsupported"), dispNameOfMappedDevice); // NO I18N
                            AgentLogger.printLog(1, "[updateAgentDetails::] Agent Based Monitoring is not supported for " +opmObj.getVirtualType()+" DeviceName: "+dispNameOfMappedDevice); // NO I18N
                        }
                        else{
                            boolean convrtResult = MonAgentConversionUtil(agentKey, mappedDevMoid, Boolean.TRUE);
                            if(convrtResult){
                                isSucceed = Boolean.TRUE;
                                retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.logFileToAgent.success"), dispNameOfMappedDevice, agentHostName);
                                // The request result only controls this log line. Success has
                                // already been decided by the conversion.
                                if(sendRequestType(agentKey, "MAPPING_DEVICE")){ // NO I18N
                                    AgentLogger.printLog(4, "[updateAgentDetails::] Device: " +dispNameOfMappedDevice+ " with Moid: " +mappedDevMoid.toString()+ " is converted into Agent Based Monitoring Successfully.");
                                }
                            }
                            else{
                                retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.conversion.failed"), dispNameOfMappedDevice, agentHostName); // NO I18N
                            }
                        }
                    }
                    else{
                        retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.conversion.failed"), dispNameOfMappedDevice, agentHostName);
                    }
                }
                else{
                    retMsg = NmsUtil.GetString("webclient.agent.conversion.failed.ssldisable");
                }
            }
            else if (AgentDetailsUtil.removeAgentMapping(agentKey, Boolean.TRUE, -4L)) {
                if (AgentDetailsUtil.updateAgentMapping(agentKey, mappedDevMoid)) {
                    // A type-1 agent becomes type 2 once it is mapped to a device.
                    if ((prevAgentType == 1)) {
                        AgentDetailsUtil.updateAgentType(agentKey, 2);
                    }
                    sendDownLoadRequestForAgentKey(agentKey);
                    retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.mapped.successfully.device"), agentHostName, dispNameOfMappedDevice);
                    isSucceed = Boolean.TRUE;
                }
                else {
                    retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.unable.update.mapping"), dispNameOfMappedDevice, agentHostName);
                }
            }
            else {
                retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.unableto.removethe.previousmapping"), dispNameOfMappedDevice, agentHostName);
            }
        }
        catch (Exception uptEx) {
            // If the failure happens before the display name is looked up, the messages carry an
            // empty device name.
            AgentLogger.printErr(1, "Error occured while Converting/Mapping the Agent for Device: " +dispNameOfMappedDevice+ " with Moid: " +mappedDevMoid.toString()+ " AgentKey:" +agentKey, uptEx);
            retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.unable.update.mapping"), dispNameOfMappedDevice, agentHostName);
        }
        auditProps.put("DESCRIPTION", retMsg);
        AuditUtil.getInstance().auditEntry(auditProps);
        toRet.put("converted", isSucceed);
        toRet.put("resultMsg", retMsg);
        return toRet;
    }
    
    /**
     * Switches a device to monitoring-agent polling. It drops the agentless WMI or CLI and SNMP
     * credentials, moves the device's PDs, and clears the related alarms. Returns false on bad
     * input or on any failed step. Steps already done before a failure or exception are not
     * undone.
     */
    public static boolean MonAgentConversionUtil(final String agentKey, final Long mappedDevMoid, final boolean agentUpdtNeeded){
        boolean isSucceed = Boolean.FALSE;
        try {
            if((agentKey == null) || (mappedDevMoid == null) || (mappedDevMoid <= 0)){
                return isSucceed;
            }
            String agentKeyOld = getAgentKey(mappedDevMoid.toString());
            // A device holds one agent. A different agent already mapped to it is unmapped (-1)
            // and reset to type 1 before the new agent takes over.
            if((agentKeyOld != "-1") && !agentKeyOld.equals(agentKey)){
                boolean isOldAgentMappingRemoved = AgentDetailsUtil.updateAgentMapping(agentKeyOld, -1L);
                boolean isAgentTypeUpdated = AgentDetailsUtil.updateAgentType(agentKeyOld, 1);
                AgentLogger.printLog(1, "[MonAgentConversionUtil]:: Old Agent Mapping remove status for AgentKey: " +agentKeyOld+" | Old mappedDevMoid: " +mappedDevMoid+ " | Status - isOldAgentMappingRemoved: " +isOldAgentMappingRemoved+ " isAgentTypeUpdated: " +isAgentTypeUpdated); // NO I18N
            }
            // When agentUpdtNeeded is false, the caller is expected to have written the mapping
            // and agent type already, so both writes are skipped.
            if(agentUpdtNeeded && !(AgentDetailsUtil.updateAgentMapping(agentKey, mappedDevMoid))){
                return isSucceed;
            }
            String mappedDevMoName = MODBUtil.getInstance().getMONameForId(mappedDevMoid);
            String mappedDevDisplayName = MODBUtil.getInstance().getDisplayNameForID(mappedDevMoid);
            if((mappedDevMoName == null) || (agentUpdtNeeded && !agentTypeUpdation(mappedDevMoName, agentKey, "MON-AGENT",3))){ // No I18N
                return isSucceed;
            }
            // 0 means the agent could not be categorized. 1 takes the WMI/Windows cleanup. Any
            // other value takes the CLI/Linux cleanup.
            int AgentResType = getAgentResourceType(agentKey);
            if(AgentResType == 0){
                AgentLogger.printErr(1, "[Agent Device Mapping]:: Error occured while categorizing the agent for device : "+mappedDevDisplayName+" agentkey : "+agentKey); // NO I18N
                return false;
            }
            else{
                if(AgentResType == 1){
                    HostResourceAPI.getInstance().deleteObject(mappedDevMoName,"WMI");
                    APIDBUtil.getInstance().deleteCredMapTable("WMICredentialMap", mappedDevMoid);
                    final Object wmiObj = CredentialCacheUtil.getInstance().getCache(mappedDevMoName, "Windows");
                    if(wmiObj != null){
                        CredentialCacheUtil.getInstance().removeCache(mappedDevMoName, "Windows");
                    }
                    CredentialsUtil.getInstance().clearDeviceCredentialAlarm(mappedDevMoName, mappedDevDisplayName, "Windows");
                    addFolderTimeViolateInstance(mappedDevMoid); 
                }
                else{
                    HostResourceAPI.getInstance().deleteObject(mappedDevMoName, "CLI");
                    APIDBUtil.getInstance().deleteCredMapTable("CLICredentialMap", mappedDevMoid);
                    final Object cliObj = CredentialCacheUtil.getInstance().getCache(mappedDevMoName, "Linux");
                    if(cliObj != null){
                        CredentialCacheUtil.getInstance().removeCache(mappedDevMoName, "Linux");
                    }
                    CredentialsUtil.getInstance().clearDeviceCredentialAlarm(mappedDevMoName, mappedDevDisplayName, "Linux");
                    APIUtil.getInstance().unManageInterfacesForDevices(mappedDevMoName);
                    ProcessMonitorDBUtil.getInstance().processInfoLinAgentConversion(mappedDevMoid);
                }
                // Runs after the WMI or CLI credential cleanup so that the PDs are re-pointed for
                // agent polling.
                updatePollingPDs(mappedDevMoName);
                String snmpCredentialType = null;
                // The SNMP credential type must be read before the SNMP map is deleted on the next
                // step, or its alarm could not be cleared further down.
                DataObject credDO = APIDBUtil.getInstance().getDeviceSNMPCredentialsDO(mappedDevMoid);
                if (credDO != null && !credDO.isEmpty() && credDO.size("CredentialManager") > 0) {
                    Row row = credDO.getFirstRow("CredentialManager");
                    snmpCredentialType = row.getString("TYPE");
                }
                APIDBUtil.getInstance().deleteCredMapTable("SNMPCredentialMap", mappedDevMoid);
                final boolean isHardware = HardwareSensorUtil.isHWMonitored(mappedDevMoid);
                if(isHardware){
                    HardwareSensorUtil.enableorDisableHWforDevice(mappedDevMoName,"false");
                }
                APIUtil.getInstance().unManageURLsforDevice(mappedDevMoName);
                // Failed-credential records are cleared only while the watchdog is enabled, for
                // all three protocols regardless of the device's OS.
                if(FailedPDUtil.isWatchDogEnabled()){
                    if(FailedCredentialUtil.isAlreadyCredentilalFailed(mappedDevMoName, "WMI")){ //No i18N
                        FailedCredentialUtil.getInstance().checkAndUpdateFailedCredentialDBandCache(mappedDevMoName, "WMI", "Clear",""); //No i18N
                    }
                    if(FailedCredentialUtil.isAlreadyCredentilalFailed(mappedDevMoName, "CLI")){ //No i18N
                        FailedCredentialUtil.getInstance().checkAndUpdateFailedCredentialDBandCache(mappedDevMoName, "CLI", "Clear",""); //No i18N
                    }
                    if(FailedCredentialUtil.isAlreadyCredentilalFailed(mappedDevMoName, "SNMP")){ //No i18N
                        FailedCredentialUtil.getInstance().checkAndUpdateFailedCredentialDBandCache(mappedDevMoName, "SNMP", "Clear","");  //No i18N
                    }
                }
                if(snmpCredentialType != null && !"".equals(snmpCredentialType)){ // No I18N
                    CredentialsUtil.getInstance().clearDeviceCredentialAlarm(mappedDevMoName, mappedDevDisplayName, snmpCredentialType);
                }
                final OpmStatusPollDAO opmStatusPollDAO = OpmStatusPollDAO.getInstance();
                // With its SNMP credentials removed, a device that was status-polled over SNMP is
                // switched to ICMP.
                if (opmStatusPollDAO.isSNMPSPollProtocolForDevice(String.valueOf(mappedDevMoid))) {
                    opmStatusPollDAO.setStatusPollProtocol(OpManagerDBUtil.getInstance().getMO(mappedDevMoName), "ICMP");
                }
                isSucceed = Boolean.TRUE;
            }
        }
        catch (final Exception e) {
            AgentLogger.printErr(1, "[MonAgentConversionUtil]:: Exception Occured while converting to Monitoring Agent having agentKey::"+agentKey+" DeviceMoidToMap: "+mappedDevMoid.toString(), e);
        }
        return isSucceed;
    }

    
    /**
     * Stores the new web port in the agent settings cache under the keys for this server's role,
     * then broadcasts WEBPORT_UPDATE. Null, empty or non-numeric input is logged and ignored.
     */
    public static void updateWebPortToAgents(final String webPortNum) {
        try {
            if ((webPortNum == null) || (webPortNum.equals("")) || (!APIUtil.getInstance().isNumber(webPortNum))) {
                AgentLogger.printErr(1,"[updateWebPortToAgents]:: Skipping WebServer port update request due to invalid webport");
                return;
            }
            final ITOMFosUtil fosUtil = ITOMFosUtil.getInstance();
            // A DR server writes only slot 2. Otherwise the primary writes its own keys plus slot
            // 1, and the secondary writes its own keys plus slot 2.
            if (fosUtil.isDRServer()) {
                AgentRequestHandler.agentSettingsCache.put("NATPort2",webPortNum);
            } else {
                if (StartupHandlerUtil.getInstance().isPrimaryServer()) {
                    AgentRequestHandler.agentSettingsCache.put("PrimaryServerPort",webPortNum);
                    AgentRequestHandler.agentSettingsCache.put("SERVER_PORT",webPortNum);
                    AgentRequestHandler.agentSettingsCache.put("NATPort1",webPortNum);
                } else {
                    AgentRequestHandler.agentSettingsCache.put("SecondaryServerPort",webPortNum);
                    AgentRequestHandler.agentSettingsCache.put("SEC_SERVER_PORT",webPortNum);
                    AgentRequestHandler.agentSettingsCache.put("NATPort2",webPortNum);
                }
            }
            sendRequestToAllAgents("WEBPORT_UPDATE");
        } catch (final Exception e) {
            AgentLogger.printErr(1, "[updateWebPortToAgents]:: Unable to process WebServer port update request",e);
        }
    }
    
    /**
     * Either IP may be given alone. Each non-empty IP fills its NAT slot (1 for virtualIp, 2 for
     * drVirtualIp), paired with the current web server port. The broadcast goes out only if at
     * least one slot was filled.
     */
    public static void updateMultiNodeVirtualIPToAgents(final String virtualIp,final String drVirtualIp) {
        try {
            boolean updateVIPs = false;
            if ((virtualIp != null) && (virtualIp.equals("") == false)) {
                AgentRequestHandler.agentSettingsCache.put("NAT_SERVER_NAME",virtualIp);
                AgentRequestHandler.agentSettingsCache.put("NATVirtualIP1",virtualIp);
                AgentRequestHandler.agentSettingsCache.put("NATPort1",NmsUtil.getWebServerPort());
                updateVIPs = true;
            }

            if ((drVirtualIp != null) && (drVirtualIp.equals("") == false)) {
                AgentRequestHandler.agentSettingsCache.put("NATVirtualIP2",drVirtualIp);
                AgentRequestHandler.agentSettingsCache.put("NATPort2",NmsUtil.getWebServerPort());
                updateVIPs = true;
            }

            if(updateVIPs){
                sendRequestToAllAgents("SERVER_VIP_UPDATE");
            } else {
                AgentLogger.printErr(1,"[updateMultiNodeVirtualIPToAgents]:: Skipping Virtual IP update request due to invalid Virtual IpAddress");
            }
        } catch (final Exception e) {
            AgentLogger.printErr(1,"[updateMultiNodeVirtualIPToAgents]:: Unable to process Virtual IP update request",e);
        }
    }
    
    /**
     * Single-IP variant: fills only slot 1 and the NAT server name. Null or empty input is logged
     * and nothing is sent.
     */
    public static void updateVirtualIPToAgents(final String virtualIp) {
        try {
            if ((virtualIp == null) || (virtualIp.equals("") == true)) {
                AgentLogger.printErr(1,"[updateVitualIPToAgents]:: Skipping Virtual IP update request due to invalid Virtual IpAddress");
                return;
            }
            AgentRequestHandler.agentSettingsCache.put("NAT_SERVER_NAME",virtualIp);
            AgentRequestHandler.agentSettingsCache.put("NATVirtualIP1",virtualIp);
            AgentRequestHandler.agentSettingsCache.put("NATPort1",NmsUtil.getWebServerPort());
            sendRequestToAllAgents("SERVER_VIP_UPDATE");
        } catch (final Exception e) {
            AgentLogger.printErr(1,"[updateVitualIPToAgents]:: Unable to process Virtual IP update request",e);
        }
    }

    /**
     * Overload that always passes 3 as the second argument.
     */
    public static void sendRequestToAllAgents(Properties requestDetails) {
        sendRequestToAllAgents(requestDetails,3);
    }

}
