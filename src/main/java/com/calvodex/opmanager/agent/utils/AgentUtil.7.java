package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRemInstaller;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import java.io.File;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class AgentUtil {

    public static boolean isLicenseLimitExceeds = false;
    public static int currentLicenseCount = 0;

    /** 
	 * Method to send request to All Agents
	 * 
	 * @param requestDetails - Request Details 
	 * @param agentResourceType - Type of Agent (1 - Windows only, 2 - non-Windows only)
	 */
	public static void sendRequestToAllAgents(Properties requestDetails, int agentResourceType){
		try{
			Map<String, String> agentOsMap = AgentDetailsUtil.getAllAgentKeysOS();
			for(Map.Entry<String,String> entry : agentOsMap.entrySet()){
				// Each agent gets its own copy, so the REQUEST_TYPE rewrite and agentKey below
				// never leak into the next agent or into the caller's Properties.
				Properties agentReq = (Properties) requestDetails.clone();
				// && binds tighter than ||, so type 1 skips non-Windows agents and type 2 skips
				// Windows agents. Any other type value sends the request to every agent.
				if (agentResourceType == 1 && !entry.getValue().startsWith("Windows") || 
						agentResourceType == 2 && entry.getValue().startsWith("Windows")) {
					continue;
				}
				// Non-Windows agents get failover-config requests as FETCH_FAILOVER_CONFIG, while
				// Windows agents keep the original type.
				if(!entry.getValue().startsWith("Windows") && AgentConstants.SET_FAILOVER_CONFIG.contains(agentReq.getProperty("REQUEST_TYPE"))) {
					agentReq.setProperty("REQUEST_TYPE","FETCH_FAILOVER_CONFIG");
				}
				agentReq.setProperty("agentKey", entry.getKey());
				try {
					AgentRequestHandler.getInstance().sendRequest(agentReq);
				} catch(Exception itr) {
					itr.printStackTrace();
				}

			}

			// This logs the caller's REQUEST_TYPE, not the rewritten value some agents received.
			AgentLogger.printLog(1, "[sendRequestToAllAgents::] REQUEST_TYPE : "+requestDetails.getProperty("REQUEST_TYPE"));

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/** 
	 * Method to send request to All Agents
	 * 
	 * @param requestType - Request Type which to sent
	 * 
	 */
	public static void sendRequestToAllAgents(String requestType){
		if(requestType==null || requestType.equals("")) return;

		Properties requestDetails =  new Properties();
		requestDetails.setProperty("REQUEST_TYPE",requestType);

		sendRequestToAllAgents(requestDetails);
	}

	public static void sendDownLoadRequestToAllAgents(){
		try{

			List<String> agentList = AgentDetailsUtil.getAllDevMappedAgents();

			Properties requestDetails = new Properties();
			requestDetails.put("REQUEST_TYPE", "DOWNLOAD_QUERYCONF");

			for(String agentKey : agentList){
				// The path uses the platform separator. On Windows, key A1 gives
				// "\agent\conf\A1\queryconf.zip".
				String qcFilePath = File.separator +"agent"+ File.separator +"conf"+ File.separator + agentKey + 
						File.separator + "queryconf.zip";

				// One Properties object serves every agent, and these two keys are overwritten on
				// each pass.
				requestDetails.put("agentKey", agentKey);
				requestDetails.put("DOWNLOAD_URL", qcFilePath);
				
				try {
					AgentRequestHandler.getInstance().sendRequest(requestDetails);
				} catch(Exception itr) {
					itr.printStackTrace();
				}

			}
			AgentLogger.printLog(1, "Send DownLoadRequest To All Agents Finished Successfully !!!");

		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/** 
	 * Method to get OpManager Root Directory
	 * 
	 */
	private String getOPMDirectory() {

		// An empty string is returned if an exception is caught.
		String dir = "";

		try {

			String rootDir = System.getProperty("user.dir");

			if(rootDir != null){

				// Strip a trailing "bin" or "troubleshooting" directory
				if (rootDir.substring(rootDir.length()-3, rootDir.length()).equals("bin")) {
					dir  = rootDir.substring(0, rootDir.length()-3);
				} else if(rootDir.length() > 15 && rootDir.substring(rootDir.length()-15, rootDir.length()).equals("troubleshooting") ){
					dir  = rootDir.substring(0, rootDir.length()-15);
				} else {
					dir  = rootDir;
				}
			} else {
				dir = PureUtils.rootDir;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dir;
	}


	/** 
	 * Method to deploy the agent on a client machine
	 * 
	 * @param deviceName - Device name of client machine
	 * @param userName - userName of User
	 * @param password - Password of User
	 */
	public int initDeployAgent (String deviceName, String userName, String password) {
		
		// 8110 is returned unchanged when validation gives an unrecognised result or an exception
		// is caught.
		long remInstallRetCode = 8110L;
		
		try {
			String domainName = deviceName;
			String agentSrcDIR = getOPMDirectory();
			
			int index = 0;
			boolean isSecondaryServer = !StartupHandlerUtil.getInstance().isPrimaryServer();
			String productServerName = null;
			String productServerIpAddress = null;
			
			if (((index = userName.indexOf("\\")) != -1)) {
 				
				domainName = userName.substring(0, index);
				userName = userName.substring(index + 1);
				
				if (domainName.equals(".")) {
					domainName = deviceName;
				}
				
			}else if (((index = userName.indexOf("@")) != -1)) {
 				
				domainName = userName.substring(index+1);
				userName = userName.substring(0, index);
			}

			
			try {
				productServerName = java.net.InetAddress.getLocalHost().getCanonicalHostName();
				productServerIpAddress = java.net.InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException uHE) {
				uHE.printStackTrace();
			}
			
			try {
				/*
				 * Set the (HA VIP) IP address based on the FOS type
				 */
				productServerIpAddress = (AgentConstants.opm_FOS_TYPE < 2) ? (String) AgentRequestHandler.agentSettingsCache.get("NATVirtualIP1") : (String) AgentRequestHandler.agentSettingsCache.get("NATVirtualIP2");
				
				// Validation using Native process.
				String validatResltStr = AgentMsiHandler.getInstance().deployAgentPreValidation();
				
				AgentLogger.printLog(4,"[DeployAgent]:- Agent deployment preValidation check completed for "+deviceName+" with resultcode : "+validatResltStr);
				
				if(validatResltStr.equals("FAILED_FILE_NOT_FOUND")){
					remInstallRetCode = 8114L;
				}else if(validatResltStr.equals("FAILED_CHECKSUM")){
					remInstallRetCode = 8113L;
				}else if(validatResltStr.equals("FAILED_INSTALLER_DISABLED") || validatResltStr.equals("ERROR_SUCCESS")){
					
					// An installer-disabled result calls ManageAgent with the last two flags
					// false. ERROR_SUCCESS passes true and the TOTP setting.
					if(validatResltStr.equals("FAILED_INSTALLER_DISABLED")){
						remInstallRetCode = AgentRemInstaller.getInstance().ManageAgent(Boolean.TRUE, deviceName, userName, domainName, password, agentSrcDIR, AgentConstants.opm_FOS_TYPE, productServerName, productServerIpAddress, NmsUtil.getProtocolName(), AgentUpgradeHandler.getInstance().getWinCentralVersion(), Boolean.FALSE, Boolean.FALSE);
					}else{
						/* Option to disable TOTP verification */
						boolean useTotpVerification = Boolean.TRUE;
						// TOTP is turned off only when the parameter reads "true", ignoring case.
						if(NmsUtil.getParameter("REMOTE_EXECUTOR_DISABLE_TOTP") != null && Boolean.valueOf(NmsUtil.getParameter("REMOTE_EXECUTOR_DISABLE_TOTP"))) {
                            useTotpVerification = Boolean.FALSE;
                            AgentLogger.printLog(1,"[InitDeployAgent]:- TOTP verification is disabled for agent installation using ITOMRemoteExecutor.");
                        }
                        
						remInstallRetCode = AgentRemInstaller.getInstance().ManageAgent(Boolean.TRUE, deviceName, userName, domainName, password, agentSrcDIR, AgentConstants.opm_FOS_TYPE, productServerName, productServerIpAddress, NmsUtil.getProtocolName(), AgentUpgradeHandler.getInstance().getWinCentralVersion(), Boolean.TRUE, useTotpVerification);
					}
			
					AgentLogger.printLog(1,"[InitDeployAgent]:- Deploying Agent on client Machine has successfully done with ReturnCode : "+remInstallRetCode+ " - " + AgentRemInstaller.getErrorMsgForErrorCode(remInstallRetCode, deviceName));
						
					// A zero result becomes 8104. Codes 8104–8110, 60005–60009, 60011 and 60012
					// pass through unchanged, and every other value is translated to an API error
					// code.
					if(remInstallRetCode==0L){
						remInstallRetCode=8104L;
					}else if(remInstallRetCode<8104L || (remInstallRetCode>8110L && remInstallRetCode<60005L) || remInstallRetCode == 60010L || remInstallRetCode>60012L) {
						// map native error codes to API error codes
						remInstallRetCode = AgentRemInstaller.getAPIErrorCodeForWinErrCode(remInstallRetCode);
					}
					
				}
			} catch (Exception ex) {
				AgentLogger.printErr(1,"[InitDeployAgent]:: Error occured on deploying Agent via Native process", ex);
			}
				
		} catch (Exception ida) {
			ida.printStackTrace();
		}
		
		//Assigned Null for clearing off password value in memory
		password=null;
		
		return (int) remInstallRetCode;
				
	}

	/**
	 * return the property of Agent from DS table
	 * 
	 * @param agentKey
	 * 
	 * @param columnName
	 * 
	 */
	public static Object getAgentProperty(String agentKey, String columnName) {

		DataObject dobj;
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
			sqi.addSelectColumn(new Column("AgentObject","*"));

			Criteria keyCrit = new Criteria(new Column("AgentObject","AGENTKEY"),agentKey,0);
			sqi.setCriteria(keyCrit);

			dobj = DataAccess.get(sqi);

			Iterator agentRows = dobj.getRows("AgentObject");
			// When no row matches, or on any error, the result is null; only the first row is
			// read.
			if (!agentRows.hasNext()) return null;
			return ((Row)agentRows.next()).get(columnName);
		} catch (Exception e1) {
			AgentLogger.printErr(4,"[getAgentTypeAO]:: Error occured on fetching AgentType from DO",e1);
		}

		return null;
	}

	/**
	 * set the property of Agent in DS table
	 * 
	 * @param agentKey
	 * 
	 * @param property
	 * @param value
	 * 
	 */
	public boolean setAgentProperty(String agentKey, String property, Object value) {
		boolean res=false;
		
		// A null or empty key or property, or a null value, returns false without querying.
		if(agentKey==null || "".equals(agentKey) || property==null || "".equals(property) || value==null) {
			return false;
		}
		
		try {
			UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentObject");
			updateAgentMap.setCriteria(new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0));
			updateAgentMap.setUpdateColumn(property, value);

			DataAccess.update(updateAgentMap);
			// res turns true without checking how many rows were updated.
			res=true;
			
			// The update is forwarded only after the local update succeeds, and a forwarding error
			// still leaves res true.
			if(NmsUtil.isMSPProbe){//forwarded hereby for EE sync
            	ITOMEEDataTransfer.getInstance().sendUpdateQuery(updateAgentMap,385,3);
            }
			
		}catch(Exception e) { e.printStackTrace(); }
		
		return res;
	}

	public static void updateAgentLicenseCount() {
		if(isLicenseLimitExceeds) {
			// This only clears the flag once the agent count is back within the license count; it
			// never sets it.
			int currentCount = Integer.parseInt(getAgentsCount());
			if(currentCount <= currentLicenseCount) {
				isLicenseLimitExceeds = false;
			}
		}
	}

	public Map deleteAgentDetails(HttpServletRequest request) {
		Map toRet = new HashMap();
		Map errMsg = new HashMap();
		Properties userProps = (Properties) APIThreadLocal.get();
		boolean isUserAuthorized = (Boolean) userProps.get("isUserAuthorized");
		if(!isUserAuthorized) {
			errMsg.put("message",NmsUtil.GetString("webclient.general.noprivilege"));
			toRet.put("error", errMsg);
			return toRet;
		}
		/*
		 * selectedDevices holds a JSON array of agent keys
		 */
		String agentDataStr = request.getParameter("selectedDevices");
		List<String> agentKeys = new ArrayList<String>();
		if(agentDataStr != null && !"".equals(agentDataStr)) {
			// Malformed JSON throws out of this method before any deletion starts.
			JSONArray added = new JSONArray(agentDataStr);
			for(int i=0;i<added.length();i++) {
				agentKeys.add(added.get(i).toString());
			}
			int deviceCount = agentKeys.size();
			// Up to 500 agents use 5 threads, then one more per started hundred. For example, 750
			// agents give 5 + ceil(2.5) = 8 threads, and 1000 give 10.
			int threadCount = (deviceCount <= 500) ? 5 : (5 + (int) Math.ceil((deviceCount - 500) / 100d));
			// Pool threads do not see this thread's APIThreadLocal value, so each task captures
			// this copy instead.
			Properties userPropsClone = (Properties) userProps.clone();
			// The success message is set before any deletion runs. The method returns without
			// waiting, so per-agent results reach only the audit trail and log.
			toRet.put("message", NmsUtil.GetString("webclient.agent.audit.delete.success.up.monagent"));
			
			ExecutorService executor = Executors.newFixedThreadPool(threadCount);
			
			for(String agentKey: agentKeys) {
				String trimmedKey = agentKey.trim(); // No I18N
				// Blank keys are skipped without an audit entry.
				if (trimmedKey.isEmpty()) continue;
				executor.submit(() -> {
					deleteAgent(trimmedKey, userPropsClone);
				});
			}
			// This stops new submissions but does not wait; queued deletions still run.
			executor.shutdown();
		} else {
			// A missing or empty parameter is audited without USERNAME, and an error map is
			// returned.
			Properties auditProps	= new Properties();
			auditProps.put("TIME", ""+System.currentTimeMillis()); // No I18N
			auditProps.put("MOID", "-1"); // No I18N
			auditProps.put("OPERATIONID", ""+OpManagerServerUtil.auditOperations.get("webclient.audit.agent.delete")); // No I18N
			auditProps.put("LEVEL", 1); // No I18N
			auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "selectedDevices")); // No I18N
			AuditUtil.getInstance().auditEntry(auditProps);
			errMsg.put("message",MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "selectedDevices")); // No I18N
			toRet.put("error", errMsg);
			return toRet;
		}
		return toRet;
	}

	private void deleteAgent(String agentKey, Properties userProps) {
		Properties auditProps			    =	new Properties();
		String agentHostName = null;
		String agentHostNameI18N = ""; //No Internationalisation
		String successMsg = null;
		int agentType = 0;
		boolean isSucceed	=	true;
		try {
			auditProps.put("TIME", ""+System.currentTimeMillis()); // No I18N
			auditProps.put("MOID", "-1"); // No I18N
			auditProps.put("OPERATIONID", ""+OpManagerServerUtil.auditOperations.get("webclient.audit.agent.delete")); // No I18N
			auditProps.put("LEVEL", 1); // No I18N
			auditProps.put("USERNAME", userProps.getProperty("USERNAME"));
			auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));
			Properties agentProps = AgentDetailsUtil.getAgentDetails(agentKey);
      
            // An unknown key is audited as a failure and stops here.
            if(agentProps.isEmpty()){
            	auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.agent.delete.failed")); // No I18N
				AuditUtil.getInstance().auditEntry(auditProps);
				AgentLogger.printLog(1,"[MON-AGENT DELETION::] Agent not found for key: "+agentKey); // No I18N
            	return;
            }
            agentHostName = (String)agentProps.get("hostName");
            agentType = (Integer)agentProps.get("type");
            int agentStatus = Integer.parseInt(agentProps.get("status").toString());
            Long devMoid = (Long) agentProps.get("moId");
            String agentMappedDevice = (String)agentProps.get("moIdDeviceName");
            // The audit entry now carries the device MOID instead of -1.
            auditProps.put("MOID", ""+devMoid); // No I18N
            
			if(agentType==2 || agentType==3){
    			
    			if(agentMappedDevice!=null){
    				//Scope check for agent delete operation
					long userId = APIUtil.getInstance().getUserId();
					// A scoped user must see at least one of the mapped device names. Otherwise
					// the attempt is audited as no privilege and nothing is deleted.
					if(UserUtil.getInstance().isOPMScopedUser(userId))
					{
						agentMappedDevice = UserUtil.getInstance().getValidDeviceNames(userId, agentMappedDevice);
						if("".equals(agentMappedDevice)) {
							auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.general.noprivilege")); // No I18N
							AuditUtil.getInstance().auditEntry(auditProps);
							return;
						}
					}

        			if(agentType == 2)
        			{
						AgentRequestHandler.getInstance().removeQueryconfChecksum(agentKey);
					}
    			}
    			else{//Agent with no device association
    				AgentLogger.printLog(1,"DeleteAgentDetails :: Device details of the agent "+agentHostName+" is not found in the database!!");
    			}
    		}
			// Only type 3 agents with a mapped device are removed through the discovery API. The
			// returned error code is only logged and does not make the deletion fail.
			if((agentType==3 && agentMappedDevice!=null)){
				// Type 3 - delete the mapped device
				DiscoverySettingsApi.getHandle();
				int errCode = DiscoverySettingsApi.deleteObject(userProps.getProperty("USERID"), agentMappedDevice); // No I18N
				OpManagerLogger.printLog(1, "[MONAGENT-DELETEDEVICE::] Delete Device: deviceName: "+agentMappedDevice+" - Error Code: "+errCode); // No I18N

				if(agentStatus == 5)
					successMsg=MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.up.monagent"),agentHostNameI18N);
				else
					successMsg=MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.down.monagent"),agentHostNameI18N);
			}else{
				// All other agents drop their cached zip password. A status-5 agent is marked
				// UNINSTALL, remapped to -5 and sent DELETE_DEVICE, while any other status deletes
				// its rows directly.
				ITOMCacheUtil.getInstance().remove("AgentZipPassword", agentKey);
				if(agentStatus == 5){
					if(agentType == 2){
						agentTypeUpdation(agentMappedDevice,agentKey,"",1); // No I18N
						AgentStatusHandler.updateAgentStatus(agentKey, "UNINSTALL", agentMappedDevice);
					} else {
						AgentStatusHandler.updateAgentStatus(agentKey, "UNINSTALL", null);
					}
					AgentDetailsUtil.updateAgentMapping(agentKey, -5L); 
					sendRequestType(agentKey, "DELETE_DEVICE");
					successMsg=MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.up"),agentHostNameI18N);
				}else{
					//Delete Agent Details From the SQL Table
					AgentDetailsUtil.deleteAgentDetails(agentKey);
					successMsg=MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.down"),agentHostNameI18N);
				}
			}	
		}catch(Exception delEx){
			// Any exception turns the outcome into a failure audit entry.
			AgentLogger.printErr(1,"Exception Occured on deleting Monitoring Agent/ Mapped Device:: "+agentHostName,delEx);
			isSucceed	=	false;
		}
		
		if(isSucceed){
			auditProps.put("DESCRIPTION",successMsg); // No I18N
			AgentLogger.printLog(1,"[MON-AGENT DELETION::] "+successMsg); // No I18N
			// No audit entry here for type 3 agents
			if(agentType != 3){
				AuditUtil.getInstance().auditEntry(auditProps);
			}
		}else{
			String errMsgStr=MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.failed"),agentHostNameI18N); // No I18N
			auditProps.put("DESCRIPTION",errMsgStr); // No I18N
			AgentLogger.printLog(1,"[MON-AGENT DELETION::] Agent/Mapped Device " +agentHostName+ " deletion failed"); // No I18N
			AuditUtil.getInstance().auditEntry(auditProps);
		}
	}
	
}
