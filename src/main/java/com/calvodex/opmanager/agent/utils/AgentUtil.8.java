package com.calvodex.opmanager.agent.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.wmi.DCUtil;
import com.adventnet.me.opmanager.topodb.DCObject;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class AgentUtil {

    public Map triggerAgentUpgrade(HttpServletRequest request) {
        Map toRet = new HashMap();
        Map errMsg = new HashMap();
        Properties userProps = (Properties) APIThreadLocal.get();
        boolean isUserAuthorized = (boolean) userProps.get("isUserAuthorized");
        if (!isUserAuthorized) {
            errMsg.put("message", NmsUtil.GetString("webclient.general.noprivilege"));
            toRet.put("error", errMsg);
            return toRet;
        }

        String agentDataStr = request.getParameter("selectedDevices");
        List<String> agentKeys = new ArrayList<>();
        if (agentDataStr != null && !"".equals(agentDataStr)) {
            JSONArray added = new JSONArray(agentDataStr);
            for( int i = 0; i < added.length(); i++ ){
                agentKeys.add(added.get(i).toString());
            }

        } else {
            Properties auditProps = new Properties();
            auditProps.put("TIME", "" + System.currentTimeMillis());
            auditProps.put("MOID", "-1");
            auditProps.put("OPERATIONID", "" + OpManagerServerUtil.auditOperations.get("webclient.audit.agent.upgrade"));
            auditProps.put("LEVEL", 1);
            String reqParamMsg = NmsUtil.GetString("webclient.api.parametermissing");
            String parameter = "selectedDevices";
            reqParamMsg = MessageFormat.format(reqParamMsg, parameter);
            auditProps.put("DESCRIPTION", reqParamMsg);
            AuditUtil.getInstance().auditEntry(auditProps);
            errMsg.put("message", reqParamMsg);
            toRet.put("error", errMsg);
            return toRet;
        }


        Map versionMap = AgentUpgradeHandler.getInstance().getCentralAgentVersion();
        String winVersion = (String) versionMap.get("winAgentVersion");
        String linVersion = (String) versionMap.get("linAgentVersion");

        for (String agentKey : agentKeys) {
            agentKey = agentKey.trim();
            if (agentKey.isEmpty()) {
                continue;
            }

            String devName = AgentDetailsUtil.getDeviceDisplayNameForAgentKey(agentKey);

            Properties auditProps = new Properties();
            auditProps.put("TIME", "" + System.currentTimeMillis());
            auditProps.put("MOID", getMOIDForAgent(agentKey).toString());
            auditProps.put("OPERATIONID", "" + OpManagerServerUtil.auditOperations.get("webclient.audit.agent.upgrade"));
            auditProps.put("USERNAME", userProps.getProperty("USERNAME"));
            auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));

            try {
                if (!isAgentDeviceInCache(agentKey)) {
                    auditProps.put("LEVEL", 1);
                    auditProps.put("DESCRIPTION", "Manual upgrade skipped. AgentKey " + agentKey + " not found. Mapped Device: " + devName);
                    AuditUtil.getInstance().auditEntry(auditProps);
                    AgentLogger.printUgrdLog(1, "[AgentUtil-triggerAgentUpgrade]:: Manual upgrade skipped. AgentKey " + agentKey + " not found. Mapped Device: " + devName);
                    continue;
                }

                String cachedVersion = AgentConstants.agentKeyVsVersion.get(agentKey);
                if (cachedVersion != null && winVersion != null && linVersion != null
                        && (cachedVersion.equals(winVersion.replace(".", "")) || cachedVersion.equals(linVersion.replace(".", "")))) {

                    auditProps.put("LEVEL", 3);
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.agent.upgrade.version.latest"), devName, cachedVersion));
                    AuditUtil.getInstance().auditEntry(auditProps);
                    AgentLogger.printUgrdLog(3, "[AgentUtil-triggerAgentUpgrade]:: Agent " + devName + " is already at latest version " + cachedVersion + ". Skipping.");
                    continue;
                }

                AgentUpgradeHandler.getInstance().addAgentForMandatoryUpgrade(agentKey);

                auditProps.put("LEVEL", 3);
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.agent.upgrade.initiated"), devName));
                AuditUtil.getInstance().auditEntry(auditProps);
                AgentLogger.printUgrdLog(3, "[AgentUtil-triggerAgentUpgrade]:: Manual upgrade queued for agent: " + devName + " (" + agentKey + ")");

            } catch (Exception e) {
                auditProps.put("LEVEL", 1);
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.agent.upgrade.fail"), devName, e.getMessage()));
                AuditUtil.getInstance().auditEntry(auditProps);
                AgentLogger.printUgrdErr(1, "[AgentUtil-triggerAgentUpgrade]:: Exception while processing agent: " + devName, e);
            }
        }


        toRet.put("message", NmsUtil.GetString("webclient.agent.upgrade.inprogress"));
        return toRet;
    }


    public static void postAgentDiscUpdater(String agentKey,Long mappedDevMoid,boolean isConvertionNeeded){
        try{
            if(agentKey != null && mappedDevMoid!=null && mappedDevMoid>=0){
                AgentDetailsUtil.updateAgentTypeAndMoMapping(agentKey, mappedDevMoid);

                if(isConvertionNeeded)
                    MonAgentConversionUtil(agentKey, mappedDevMoid, Boolean.FALSE);
            }
        }catch (Exception ex){
            AgentLogger.printErr(1, "[checkAndAddAgentDetails::] Error Occured while Syncing OPMDevice-Agent Data Properties for deviceMoid:: "+mappedDevMoid.toString(), ex);
        }
    }

    public void queryAndSetPropertiesForDC(String agentKey,Map dcProps){
        if(dcProps==null || dcProps.isEmpty() || dcProps.containsKey("ErrMsg")){
            AgentLogger.printLog(1,"Unable to Fetch Domain controller properties Using Agent for device-AgentKey: "+agentKey);
            return;
        }

        String deviceMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
        if(deviceMoName == null){
            AgentLogger.printLog(1, "[queryAndSetPropertiesForDC:-] Unable to get Agent's Mapped DeviceMoName for AgentKey:" + agentKey);
            return ;
        }

        DCObject dcObj = null;
        try{
            dcObj = (DCObject)DBServer.topodb.checkOutIfAvailable(deviceMoName);
            if(dcObj!=null){
                String versionNumber=dcObj.getVersionNumber();
                if(versionNumber==null || versionNumber.equals("NA")){
                    DCUtil dcUtil=new DCUtil();
                    dcUtil.setPropertiesForDC(dcObj,dcProps);
                    TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
                    topoAPI.updateObject(dcObj);
                }
            }
        }catch(Exception e){
            AgentLogger.printErr(4, "[queryAndSetPropertiesForDC-] Exception occured on getting DcObject from topoApi for device:" + deviceMoName, e);
        }finally{
            try{
                if(dcObj!=null){
                    DBServer.topodb.unlock(dcObj);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public void queryAndUpdatePropertiesForDC(OpManagerObject empObj){
        if(empObj instanceof DCObject){
            DCObject dcObj=(DCObject) empObj;
            String versionNumber=((DCObject)dcObj).getVersionNumber();
            if(versionNumber==null || versionNumber.equals("NA")){
                DCUtil dcUtil=new DCUtil();
                dcUtil.queryAndSetPropertiesForDC((DCObject)dcObj);
                try{
                    dcObj = (DCObject)DBServer.topodb.checkOutIfAvailable(empObj.getName());
                    TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
                    topoAPI.updateObject(dcObj);
                }catch(Exception e){
                    AgentLogger.printErr(4, "[queryAndUpdatePropertiesForDC-] Exception occured on getting DcObject from topoApi for device:" + empObj.getName(), e);
                }finally{
                    try{
                        DBServer.topodb.unlock(dcObj);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
    public static String getAgentSessionId(HttpServletRequest req) {
        String sessionId = null;
        String jsonString = null;
        try{
            jsonString = AgentUtil.getAgentData(req);
            if(!(jsonString.equals(""))){
                Map agentStreamData = AgentDetailsUtil.jsonToMap(jsonString);
                if((agentStreamData!=null) && (!agentStreamData.isEmpty())){
                    sessionId = (String)  agentStreamData.get("AGENTCOMKEY");
                }
            }
        }catch (Exception e){
            AgentLogger.printErr(1, "[Request Validator]:: Unable to parse the JsonData for Agent Server: " + req.getRemoteHost() +  " JsonData:: " + jsonString ,e);
        }

        return sessionId;
    }

    public static void sendUnAuthorizedErrResponse(HttpServletResponse response) {
        response.setHeader("STATUS", "failure");
        response.setHeader("errorCode", "UnAuthorised User");
    }


    public void checkForStatusPoll(OpManagerObject opmObj) {
        try {
            String devMOName = opmObj.getName();
            String statPdKey = "stat\t" + devMOName + "\t2.2.1.16";
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            PolledData statPD = pollAPI.getPolledData(statPdKey);
            if (statPD == null) {
                String statusPollOID = "2.2.1.16";
                Properties moProp = opmObj.getProperties();
                String stat_policyName = OIDDataUtil.getInstance()
                        .getStatusPollingPolicyName((String) moProp.get("category"), (String) moProp.get("type"));
                int stat_monInterval = OIDDataUtil.getInstance()
                        .getStatusPollingInterval((String) moProp.get("category"));
                PolledData pd = new PolledData();
                pd.setActive(opmObj.getManaged());
                pd.setAgent(devMOName.toLowerCase());
                pd.setName("stat");
                pd.setDnsName((String) moProp.get("dnsName"));
                pd.setOid(statusPollOID);
                pd.setPolicyName(stat_policyName);
                pd.setParentObj(devMOName);
                pd.setSnmpVersion(moProp.getProperty("version", ""));
                pd.setUserName(moProp.getProperty("userName", ""));
                pd.setContextName(moProp.getProperty("contextName", ""));
                pd.setSnmpTimeout(opmObj.getSnmpTimeout());
                pd.setSnmpRetries(opmObj.getSnmpRetries());
                pd.setPeriod(stat_monInterval);
                pd.setProtocol("SPOLL");
                String community = (String) moProp.get("community");
                if (community != null && !community.equals("")) {
                    pd.setCommunity(community);
                }
                pd.setPort(161);
                pd.setIsMultiplePolledData(true);
                pd.setReportingServer(devMOName);
                pollAPI.addPoll(pd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //   DISABLE_MONITORINGAGENT = true  if monitoring agent is supported
    //   DISABLE_MONITORINGAGENT = false if monitoring agent is not supported
    public boolean checkForMonAgentSupported() {

        try {
            Properties systemProps = AgentRequestHandler.getInstance().loadSystemProperties();

            if (null == systemProps) {
                return false;
            }

            String isMonAgentDisabled = systemProps.getProperty("DISABLE_MONITORINGAGENT");

            if (isMonAgentDisabled != null && isMonAgentDisabled.trim().equalsIgnoreCase("true")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        return false;

    }

    //     checking whether any agent object of type 3 exists
    public boolean checkForMonAgentType() {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
            sqi.addSelectColumn(new Column("AgentObject", "*"));
            Criteria keyCrit = new Criteria(new Column("AgentObject", "TYPE"), 3, 0);
            sqi.setCriteria(keyCrit);

            DataObject dobj = DataAccess.get(sqi);
            if (dobj == null || dobj.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public String updateAgentServerTimeDiff(String agentKey, String agentTimeStamp){
        String timeDiff = calculateTimeDiff(agentTimeStamp);
        AgentLogger.printLog(3, "SystemTime Sync call :: Agent - "+agentKey+" agentTime :: "+agentTimeStamp);

        long prevTimeDiff = (Long) getAgentProperty(agentKey, "TIMEDIFF");

        if(prevTimeDiff != Long.parseLong(timeDiff)){
            AgentLogger.printLog(4, "SystemTime Sync call :: Since there is a diff change, updating in DB for Agent-"+agentKey);
            setAgentProperty(agentKey, "TIMEDIFF", timeDiff);
        }

        return timeDiff;
    }

    public static String AESDoubleEncryption(String plainString) throws Exception {
        return getAESEncryptStr(getAESEncryptStr(plainString));
    }

    public boolean validateWhitelistedPath(File fileToCheck) {
        boolean isWhiteListedPath = false;
        try {
            String pathToCheck = fileToCheck.getCanonicalPath();
            isWhiteListedPath = AgentConstants.AGENT_WHITELISTED_PATHS.stream().anyMatch(pathToCheck::startsWith);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return isWhiteListedPath;
    }
    
    public static void updateAgentLastComTime(String agentKey) {
    	AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
    }

    // agents older than version 91262 skip agent based authentication
    public static boolean isAuthBypassNeeded(String agentKey){
        try {
            if(agentKey == null || agentKey.equals("")) {
                return false;
            }
            String agentVersionStr = AgentConstants.agentKeyVsVersion.get(agentKey);
            return Long.parseLong(agentVersionStr) < 91262L;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }    
    
    public static Map rediscoverAgentDevice(String moName) {
		Properties requestDetails = new Properties();
		requestDetails.setProperty("REQUEST_TYPE", "REDISCOVER_DEVICE");
		return (Map) AgentUtil.getDataforRequestViaAgent(requestDetails, moName, true);
	}
    
	public static void addFolderTimeViolateInstance(long deviceMOID) {
		FileMonitorDBUtil fileMonitorDBUtil = FileMonitorDBUtil.getInstance();
		List folderMonList = fileMonitorDBUtil.getFolderDetails(deviceMOID);
		if ((folderMonList != null) && (folderMonList.size() > 0)) {
			for (Object obj : folderMonList) {
				try {
					DataObject dataObject = new WritableDataObject();
					String folderMonID = ((Properties) obj).getProperty("foldermonitorid");
					fileMonitorDBUtil.addFileMonitorStatus(dataObject, Long.parseLong(folderMonID),
							"FolderTimeViolate");
					DataAccess.add(dataObject);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void performCloneVMDiscovery(String agentkey, Map agentProps, String deviceName) {
		FileOutputStream fileOutputStream = null;
		try {
		    File file = new File(PureUtils.rootDir + "agent/agentCloneVMEntries_0.txt");

		    if (!file.exists()) {
		        file.createNewFile();
		    }

            // rotate the file once it grows beyond 10 MB
            if (file.exists() && file.length() > 10485760L) {
                AgentLogger.printLog(1, "performCloneVMDiscovery :: DataRate file size greater than 10 MB, since rotating the file.");
                File fileTemp = new File(PureUtils.rootDir + "agent/agentCloneVMEntries_1.txt");

                if (fileTemp.exists()) {
                    fileTemp.delete();
                }

                file.renameTo(fileTemp);
            }
            long moid = getMOIDForAgent(agentkey);
           	DeviceCache deviceCache = null;
            if(moid != -1L) {
	            deviceCache = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(moid));
            }
            else {
	            deviceCache = DeviceCacheHandler.getInstance().getDevice(deviceName);
           	}
            Properties deviceProps = new Properties();
           	deviceProps.setProperty("IPAddress",deviceCache.getIpAddress());           	
           	deviceProps.setProperty("DNSName",deviceCache.getDnsName()); 
           	deviceProps.setProperty("DeviceName", deviceCache.getName());  
           	deviceProps.setProperty("DeviceMOID", deviceCache.getMoID() + "");
           	deviceProps.setProperty("serialNumber", deviceCache.getSerialNumber());
           	
           	Properties agentPropsClone = new Properties();    
           	agentPropsClone.setProperty("DNSName",	(String)agentProps.get("monagentDNS"));	
           	agentPropsClone.setProperty("IPAddress",(String)agentProps.get("IpAddress"));
           	agentPropsClone.setProperty("SerialNumber",(String)agentProps.get("serialNo"));
           	agentPropsClone.setProperty("ipAddressList",(String)agentProps.get("ipAddressList"));

            fileOutputStream = new FileOutputStream(file, true);
			fileOutputStream.write(("[" + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()) + "]").getBytes());
			fileOutputStream.write(" :: Clone VM found for an existing agent with agentkey ".getBytes());
			fileOutputStream.write((agentkey + "").getBytes());
			fileOutputStream.write(" :: AgentProps from Cloned agent :: ".getBytes());
			fileOutputStream.write((agentPropsClone + "").getBytes());  
			fileOutputStream.write(" :: Existing deviceProps ".getBytes());
			fileOutputStream.write((deviceProps + "").getBytes());  
			fileOutputStream.write(" \n".getBytes());

			AgentLogger.printLog(1,"performCloneVMDiscovery :: Clone VM found for an existing agent with agentkey "+agentkey);
		}

		catch (Exception ex) {
			AgentLogger.printErr(1,"performCloneVMDiscovery :: Exception occured while performing Clone VM for agentkey " + agentkey, ex);
		}

		finally {
            try {
            	if(fileOutputStream != null) {
					fileOutputStream.close();
            	}
            } catch (IOException ex) {
                AgentLogger.printErr(1,"performCloneVMDiscovery :: Exception occured while closing the file output stream", ex);
            }
        }

	}
}
