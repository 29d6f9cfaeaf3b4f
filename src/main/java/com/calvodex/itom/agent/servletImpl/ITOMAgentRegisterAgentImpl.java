/*
 * Decides how an agent registration request is handled and builds the device data for it.
 * isMonitorAdded reads the agent's key, version, host, domain, IP and serial number. It returns
 * null for a fresh install, a reinstall or a detected VM clone, recording the case in
 * MonitorConfig flags, and returns the numeric agent key for a known agent. addMonitor builds
 * device Properties and adds a new device, while doExistingMonitorActions refreshes the stored
 * properties of a known one. Both end in setDeviceConfiguration, which fills the session key, zip
 * key, agent key and monitor id later read by postAdditionActions and doPostProcessingActions.
 */
package com.calvodex.itom.agent.servletImpl;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.RegisterAgentImpl;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.tracker.AgentRegistrationEventUtil;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.site24x7.plus.client.api.handler.RegisterAgentHandler;
import com.site24x7.plus.client.util.dto.RaInput;
import com.site24x7.plus.server.util.JSONObjectWrapper;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.S247ServerUtil;
import com.site24x7.plus.server.util.enums.S247ErrorCodes;
import com.site24x7.plus.server.util.enums.ServerSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Several methods read the inherited raInput and monitorConfig fields instead of taking
 * parameters, so those fields must be set before they run.
 */
public class ITOMAgentRegisterAgentImpl extends RegisterAgentHandler {

	@Override
	public void setLogRequestId() {
		// Only advances the request counter held by ITOMAgentRequestProcessor; no id is stored on
		// this object.
		ITOMAgentRequestProcessor.incrementReqCount();
	}

	@Override
	public Long isMonitorAdded(RaInput raInput, MonitorConfig monConfig) throws S247Exception {
		String monAgentKey = raInput.getMonAgentKey();
		String agentUniqueID = raInput.getAgentUniqueId();
		String agentVersion = raInput.getVersion();
		String agentIP = raInput.getIpAddress();
		String agentSerialNo = raInput.getSerialNo();
		String domainName = raInput.getDomainName();
		// Both start as the reported hostname; the domain handling below turns agentHost into the
		// short name and agentDNS into the fully qualified name.
		String agentHost = raInput.getHostname();
		String agentDNS = raInput.getHostname();
		boolean isdNameExistsinHost = false;
		// A trailing dot is dropped from the domain, e.g. "corp.local." becomes "corp.local", so
		// the suffix tests below can match.
		if(S247ServerUtil.isNotEmpty(domainName) && domainName.charAt(domainName.length()-1) == '.') {
			domainName = domainName.substring(0, domainName.length()-1);
		}
		// Example: hostname "web1.corp.local" with domain "corp.local" gives agentHost "web1",
		// leaves agentDNS as is and sets isdNameExistsinHost; hostname "web1" gives agentHost
		// "web1" and agentDNS "web1.corp.local".
		if(S247ServerUtil.isNotEmpty(domainName)) {
			if(agentHost.endsWith("."+domainName)) {
				agentHost = agentHost.substring(0, agentHost.length()-(domainName.length()+1));
				isdNameExistsinHost = true;
			}else{				
				agentDNS = agentDNS + "." + domainName;
			}
		}
		
		AgentLogger.printRegLog(3,
				"[ITOMAgentRegisterAgentImpl] :: isMonitorAdded - AgentKey : "+monAgentKey+" agentDNS : "+agentDNS+" agentVersion : "+agentVersion+" agentHost : "+agentHost+" agentUniqueID : "+agentUniqueID+" agentIP : "+agentIP+" agentSerialNo : "+agentSerialNo);
		
		//For Fresh Installation cases MEAGENT agent key will be received.
		if("MEAGENT".equals(monAgentKey)) {
			// A fresh install is accepted only when the reported version equals
			// getLinCentralVersion exactly; any other version is tracked and rejected with
			// INVALID_AGENT_VERSION.
			if(agentVersion.equals(AgentUpgradeHandler.getInstance().getLinCentralVersion())) {
				String reInstallAgentKey = null;
				// When the hostname already held the domain, an old agent is first looked up under
				// the doubled name, e.g. "web1.corp.local.corp.local", then under agentDNS alone.
				if(isdNameExistsinHost) {
					reInstallAgentKey = com.calvodex.opmanager.agent.utils.AgentDetailsUtil.getAgentKeyForDnsName(agentDNS+"."+domainName);
				}
				AgentLogger.printRegLog(3,
						"[ITOMAgentRegisterAgentImpl] :: isMonitorAdded - Fresh Installation Case - agentDNS : "+agentDNS+" reInstallAgentKey : "+reInstallAgentKey);
				if(reInstallAgentKey == null) {
					reInstallAgentKey = com.calvodex.opmanager.agent.utils.AgentDetailsUtil.getAgentKeyForDnsName(agentDNS);
				}
				// A match means this host registered before: its old agent details are deleted and
				// the reinstall flag makes addMonitor write reinstall=true.
				if(reInstallAgentKey != null) {
					AgentLogger.printRegLog(3,
							"[ITOMAgentRegisterAgentImpl] :: isMonitorAdded - Fresh Installation Case - Manual Reinstallation of the agent detected. reInstallAgentKey : "+reInstallAgentKey);
					com.calvodex.opmanager.agent.utils.AgentDetailsUtil.deleteAgentDetails(reInstallAgentKey);
					monConfig.setReInstall(true);
				}
				AgentLogger.printRegLog(3,
						"[ITOMAgentRegisterAgentImpl] :: isMonitorAdded - Fresh Installation Case - Fresh Installation of the agent detected. agentDNS : "+agentDNS);
				// Null lets the request go on as a new registration, whether or not a reinstall
				// was found.
				return null;
			} else {
				AgentLogger.printRegErr(1,
						"[ITOMAgentRegisterAgentImpl] :: isMonitorAdded - Fresh Installation Case - Invalid Agent Version detected for agentUniqueID : "+agentUniqueID+" agentDNS : "+agentDNS+" agentVersion : "+agentVersion);
				AgentRegistrationEventUtil.track(agentUniqueID, "AGENT_REGISTRATION_fail_invalid_agent_version", raInput);

				throw new S247Exception(S247ErrorCodes.INVALID_AGENT_VERSION);
			}
		}
		
		//Checking for Clone Scenario
		if(AgentUtil.isAgentDevice(monAgentKey)) {
			// isCloneAgent stays false unless a check below proves a clone; cloneLogDetailsMap
			// collects the stored values passed to logVMCloneDetails.
			boolean isCloneAgent = false;
			Map cloneLogDetailsMap = new HashMap();
			
			// Clone checks run only when detection is enabled and the key is not in
			// defaultUpgradeVec; otherwise the key is accepted as an existing agent.
			if(AgentConstants.isVMClonedAgentDetectionEnabled && !AgentUpgradeHandler.defaultUpgradeVec.contains(monAgentKey)) {

				String devMoName = com.calvodex.opmanager.agent.utils.AgentDetailsUtil.getDeviceNameForAgentKey(monAgentKey);

				AgentLogger.printRegLog(3,
						"[ITOMAgentRegisterAgentImpl] :: isMonitorAdded - VM Clone Detection for agentKey : "+monAgentKey+" devMoName : "+devMoName+" agentDNS : "+agentDNS+" agentIP : "+agentIP+" agentSerialNo : "+agentSerialNo);

				// No device name for the key means an agent without a device; a stored HOSTNAME
				// equal to the incoming name, ignoring case, counts as a clone, and no stored
				// HOSTNAME means no clone.
				if(devMoName == null) {
					//Checking for Idle Agent
					Object agentHostObj = AgentUtil.getAgentProperty(monAgentKey, "HOSTNAME");
					if(agentHostObj != null) {
						AgentLogger.printRegLog(3,
								"[ITOMAgentRegisterAgentImpl] :: isMonitorAdded - VM Clone Detection - Idle Agent Identified for agentHostObj : "+agentHostObj.toString());
						cloneLogDetailsMap.put("agentHostInDB", agentHostObj);
						// A stored name that carries the domain suffix is compared with the full
						// agentDNS, otherwise with the short agentHost.
						if(S247ServerUtil.isNotEmpty(domainName) && ((String)agentHostObj).endsWith("."+domainName)) {
							isCloneAgent = ((String)agentHostObj).equalsIgnoreCase(agentDNS);
						}else {
							isCloneAgent = ((String)agentHostObj).equalsIgnoreCase(agentHost);
						}
					}
				}else {
					//Since, it reached here - That means, Actual Device Exists with this agent key. Hence checking whether it is a VM Clone or not
					DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(devMoName);
					// A missing cache entry triggers an agent status update with the value 8,
					// records a retry event and fails the request with INVALID_PARAM.
					if(deviceCache == null) {
						AgentLogger.printRegErr(1, "[ITOMAgentRegisterAgentImpl] isMonitorAdded - VM Clone Detection - Device Cache not found for Device : "+devMoName+" for agentKey : "+monAgentKey+" agentDNS : "+agentDNS+". Hence sending retry request by exception Throw.");
						
						AgentUtil.checkAndTriggerAgentStatusUpdate(monAgentKey, 8);			
						AgentRegistrationEventUtil.track(monAgentKey, "AGENT_REGISTRATION_fail_retry_devcache_missing", raInput);
						
						throw new S247Exception(S247ErrorCodes.INVALID_PARAM);
					}

					String devIpInDB = deviceCache.getIpAddress();
					String devDNSInDB = deviceCache.getDnsName();
					String devCustomSerialNoInDB = CustomFieldsDBUtil.getInstance().getSerialNoCFsForDevice(devMoName);
					// The device's own serial number is used unless it is null, empty or the text
					// "NULL" in any case; then the serial-number custom field is used, which may
					// itself be null.
					String devSerialNoInDB = (deviceCache.getSerialNumber() != null && !"".equals(deviceCache.getSerialNumber()) && !"NULL".equalsIgnoreCase(deviceCache.getSerialNumber())) ? deviceCache.getSerialNumber() : devCustomSerialNoInDB;

					if(devCustomSerialNoInDB != null) {
						cloneLogDetailsMap.put("devCustomSerialNoInDB", devCustomSerialNoInDB);
					}
					cloneLogDetailsMap.put("agentdeviceCache", deviceCache);

					AgentLogger.printRegLog(3,
							"[ITOMAgentRegisterAgentImpl] :: isMonitorAdded - VM Clone Detection - Property Log for agentKey : "+monAgentKey+" DBSerialNo : "+devSerialNoInDB+" devCustomSerialNoInDB : "+devCustomSerialNoInDB+" AgentSerialNo : "+agentSerialNo+" DBIP : "+devIpInDB+" AgentIP : "+agentIP+" DBDNS : "+devDNSInDB+" agentDNS : "+agentDNS);

					// A serial missing on either side counts as a mismatch, and so does a null
					// stored IP.
					boolean isSerialNoMatched = (devSerialNoInDB != null && agentSerialNo != null) ? devSerialNoInDB.equalsIgnoreCase(agentSerialNo) : false;
					boolean isIpMatches = devIpInDB != null ? devIpInDB.equalsIgnoreCase(agentIP) : false;
					boolean isDNSMatches = false;

					if(devDNSInDB != null) {
						String compareAgentDNS = agentDNS;
						if(S247ServerUtil.isNotEmpty(domainName)) {
							// If the stored DNS name ends with the domain twice, e.g.
							// "web1.corp.local.corp.local", the domain is appended once more to
							// agentDNS so both names are compared in the same doubled form.
							String doubleSuffixDomain = "." + domainName + "." + domainName;
							if(devDNSInDB.toLowerCase().endsWith(doubleSuffixDomain.toLowerCase())) {
								compareAgentDNS = agentDNS + "." + domainName;
							}
						}
						isDNSMatches = devDNSInDB.equalsIgnoreCase(compareAgentDNS);
					}

					AgentLogger.printRegLog(3,
							"[ITOMAgentRegisterAgentImpl] :: isMonitorAdded - VM Clone Detection - Gathered Match Conditions for agentKey : "+monAgentKey+" -> isSerialNoMatched : "+isSerialNoMatched+" isIpMatches : "+isIpMatches+" isDNSMatches : "+isDNSMatches);

					// Same serial is a clone only when both IP and DNS differ. With a different
					// serial, a match on both IP and DNS keeps the same device and a mismatch on
					// both is a clone. A match on exactly one is a clone unless
					// isVMCloneWithPartitionDetailsUpdateAllowed is on.
					if(isSerialNoMatched) {
						if(!isIpMatches && !isDNSMatches) {
							AgentLogger.printRegLog(3,
									"[ITOMAgentRegisterAgentImpl] :: isMonitorAdded - VM Clone Detection - Same Serial No but Both IP/DNS Mismatch for agentKey : "+monAgentKey+". Hence Identified the Agent as vm clone case. DevMoName : "+devMoName);
							isCloneAgent = true;
						}
					} else {
						if(isIpMatches && isDNSMatches) {
							AgentLogger.printRegLog(3,
									"[ITOMAgentRegisterAgentImpl] :: isMonitorAdded - VM Clone Detection - Both IP/DNS matched for agentKey : "+monAgentKey+". Hence Proceeding with Same Device Update. DevMoName : "+devMoName);
						} else if(!isIpMatches && !isDNSMatches) {	
							AgentLogger.printRegLog(3,
									"[ITOMAgentRegisterAgentImpl] :: isMonitorAdded - VM Clone Detected for agentKey : "+monAgentKey+". Since all 3 parameters SerialNo/IP/DNS mismatched. DevMoName : "+devMoName);
							isCloneAgent = true;
						} else {
							AgentLogger.printRegLog(3,
									"[ITOMAgentRegisterAgentImpl] :: isMonitorAdded - VM Clone Detection - Either IP/DNS matched for agentKey : "+monAgentKey+". Hence, Based on isvmCloneWithPartitionDetailsUpdateAllowed flag, Proceeding with Same Device Update or Retry. DevMoName : "+devMoName);
							// The partial-match details are logged whichever way the flag decides,
							// so a clone found here is logged again below.
							RegisterAgentImpl.getInstance().logVMCloneDetails(convertRaInputToAgentProps(raInput, monAgentKey, agentDNS), cloneLogDetailsMap);
							if(AgentConstants.isVMCloneWithPartitionDetailsUpdateAllowed) {
								AgentLogger.printRegLog(3, "[ITOMAgentRegisterAgentImpl] :: isMonitorAdded - Proceeding with Same Device Update since isvmCloneWithPartitionDetailsUpdateAllowed flag is enabled for agentKey : "+monAgentKey+" agentDNS : "+agentDNS+" DevMoName : "+devMoName);
							} else {
								isCloneAgent = true;
								AgentLogger.printRegLog(3, "[ITOMAgentRegisterAgentImpl] - isMonitorAdded :: VM Clone Detected for agentKey : "+monAgentKey+" agentDNS : "+agentDNS+" since isvmCloneWithPartitionDetailsUpdateAllowed is disabled.");
							}
						}
					}

				}
			}
			if(isCloneAgent) {
				AgentLogger.printRegLog(3,
						"[ITOMAgentRegisterAgentImpl] :: isMonitorAdded - Identified the Agent as vm clone case., Since Proceeding the New Registration. Agent : "+monAgentKey+" agentDNS : "+agentDNS);
				AgentRegistrationEventUtil.track(monAgentKey, "AGENT_REGISTRATION_success_vmclone", raInput);
				RegisterAgentImpl.getInstance().logVMCloneDetails(convertRaInputToAgentProps(raInput, monAgentKey, agentDNS), cloneLogDetailsMap);

				//Since Flow should reach Fresh Registration due to Clone scenario
				monConfig.setForceAddition(true);
				return null;
			}

			// A known agent that is not a clone keeps its key on monConfig and returns it as the
			// monitor id, so the key must parse as a long or NumberFormatException escapes.
			monConfig.setAgentKey(monAgentKey);
			return Long.parseLong(monAgentKey);
		} else {
			// A key that is neither MEAGENT nor a known agent device is rejected as INVALID_USER.
			throw new S247Exception(S247ErrorCodes.INVALID_USER);
		}
	}

	@Override
	public Long addMonitor(RaInput raInput, MonitorConfig monConfig) throws Exception {
		Properties agentProps = new Properties();
		setDeviceProperties(agentProps, raInput);
		
		// generateAgentAuthkey is called once for the session id and once for the zip password;
		// setDeviceConfiguration copies both into monConfig.
		agentProps.setProperty("agentSessionID", AgentUtil.generateAgentAuthkey()); //No I18N
		agentProps.setProperty("zipPassword", AgentUtil.generateAgentAuthkey()); //No I18N
		
		if(monConfig.isForceAddition()) {
			agentProps.setProperty("NewAgentID", "YES"); //No I18N
		}
		if(monConfig.isReInstall()) {
			agentProps.setProperty("reinstall", "true"); //No I18N
		}
		// AGENT_ADD_NEW=true makes setDeviceConfiguration use agentUniqueID, not the incoming key,
		// as agent key and monitor id.
		agentProps.setProperty("AGENT_ADD_NEW","true"); //No I18N
		
		// On success the returned id is the agentUniqueID that setDeviceConfiguration parsed as a
		// long.
		if(RegisterAgentImpl.getInstance().addAgentDevice(agentProps)) {
			setDeviceConfiguration(agentProps, monConfig);
			return monConfig.getMonitorId();
		}
		AgentLogger.printRegErr(1, "[ITOMAgentRegisterAgentImpl] addMonitor - Error while adding the agent device. agentDNS : "+agentProps.getProperty("monagentDNS")+" agentHost : "+agentProps.getProperty("monagentID"));
		
		// On failure a status update with the value 8 and a retry event are recorded under the
		// unique id, the monitor id is cleared and a bare Exception is thrown.
		AgentUtil.checkAndTriggerAgentStatusUpdate(agentProps.getProperty("agentUniqueID"), 8);
		AgentRegistrationEventUtil.track(agentProps.getProperty("agentUniqueID"), "AGENT_REGISTRATION_fail_retry_register", raInput);

		monConfig.setMonitorId(null);
		throw new Exception();
	}

	@Override
	protected void postAdditionActions() {
		// Uses the keys set by setDeviceConfiguration: the zip password is cached under
		// AgentZipPassword, and the session key goes into the shared map that
		// doExistingMonitorActions reads for later registrations.
		ITOMCacheUtil.getInstance().put("AgentZipPassword", monitorConfig.getAgentKey(), monitorConfig.getZKey());
		AgentConstants.agentKeyVsSessionId.put(monitorConfig.getAgentKey(), monitorConfig.getSessionKey());
	}

	@Override
	public void doExistingMonitorActions() {
		String monAgentKey = raInput.getMonAgentKey();

		Properties agentProps = new Properties();
		setDeviceProperties(agentProps, raInput);
		agentProps.setProperty("monagentKey", monAgentKey);

		// The session id and zip password are set on agentProps only after updateAgentProps has
		// been called.
		RegisterAgentImpl.getInstance().updateAgentProps(monAgentKey, agentProps);

		AgentUpgradeHandler upgrdHandler = AgentUpgradeHandler.getInstance();
		// Once an agent reports the central version, its upgrade entry is removed.
		if (raInput.getVersion().equals(upgrdHandler.getLinCentralVersion())) {
			upgrdHandler.removeUpgradeEntry(monAgentKey);
		}

		// Reuses the stored session id and password instead of making new ones; if the map has no
		// session id for the key, setProperty throws NullPointerException.
		agentProps.setProperty("agentSessionID", AgentConstants.agentKeyVsSessionId.get(monAgentKey));
		agentProps.setProperty("zipPassword", AgentUtil.getAgentPassword(monAgentKey));
		
		// Without AGENT_ADD_NEW, setDeviceConfiguration keeps the incoming key as agent key and
		// monitor id.
		setDeviceConfiguration(agentProps, monitorConfig);
	}

	@Override
	public void doPostProcessingActions(HttpServletRequest req, HttpServletResponse response) {
		// Uses the agent key set by setDeviceConfiguration to cache the reported version and track
		// the success event.
		RegisterAgentImpl.getInstance().addAgentVersionInCache(monitorConfig.getAgentKey(), raInput.getVersion());
		AgentLogger.printRegLog(3,
				"[ITOMAgentRegisterAgentImpl] :: doPostProcessingActions - Agent Registration Success - agentKey : "+monitorConfig.getAgentKey()+" agentDNS : "+raInput.getHostname());
		AgentRegistrationEventUtil.track(monitorConfig.getAgentKey(), "AGENT_REGISTRATION_success", raInput);

	}

	private void setDeviceProperties(Properties agentProps, RaInput raInput) {
		// Uses the same domain split as isMonitorAdded: monagentDNS gets the full name and
		// monagentID the short host name.
		String domainName = raInput.getDomainName();
		String agentHost = raInput.getHostname();
		String dnsName = raInput.getHostname();
		if(S247ServerUtil.isNotEmpty(domainName) && domainName.charAt(domainName.length()-1) == '.') {
			domainName = domainName.substring(0, domainName.length()-1);
		}
		if(S247ServerUtil.isNotEmpty(domainName)) {
			if(agentHost.endsWith("."+domainName)) {
				agentHost = agentHost.substring(0, agentHost.length()-(domainName.length()+1));	
			}else{				
				dnsName = dnsName + "." + domainName;
			}
		}
		
		agentProps.setProperty("monagentDNS", dnsName);
		agentProps.setProperty("agentUniqueID", raInput.getAgentUniqueId());
		agentProps.setProperty("monagentID", agentHost); //No I18N
		
		// timeDiff is System.currentTimeMillis() minus the agent's timestamp, e.g. 1000500 and
		// 1000000 give "500".
		agentProps.setProperty("timeDiff", String.valueOf(System.currentTimeMillis() - raInput.getTimestamp()));
		// put stores whatever object getUptime returns; Properties.getProperty returns null for a
		// value that is not a String.
		agentProps.put("uttSec", raInput.getUptime());
		agentProps.setProperty("agentVersion", raInput.getVersion()); //No I18N
		agentProps.setProperty("IpAddress", raInput.getIpAddress()); //No I18N
		// The MAC address and serial number are set only when not empty, so these keys may be
		// absent.
		if(S247ServerUtil.isNotEmpty(raInput.getMacAddress())) {
			agentProps.setProperty("MACAddress",raInput.getMacAddress());
		}
		if(S247ServerUtil.isNotEmpty(raInput.getSerialNo())) {
			agentProps.setProperty("serialNo",raInput.getSerialNo());
		}
		agentProps.setProperty("osName", getUNIXDeviceType(raInput.getSubType())); //No I18N
	}

	/**
	 * Maps the OS name sent by the agent to the device type.
	 */
	private String getUNIXDeviceType(String agentOS){
		// Names are matched ignoring case, e.g. "sunos" gives "Solaris"; null, empty or any
		// unlisted name gives "Unknown".
		String type = "Unknown"; //No I18N
		if(agentOS == null || agentOS.isEmpty()){
			return type;
		} else if (agentOS.equalsIgnoreCase("Linux")){ //No I18N
			type = "Linux"; //No I18N
		} else if(agentOS.equalsIgnoreCase("SunOS")){ //No I18N
			type = "Solaris"; //No I18N
		} else if(agentOS.equalsIgnoreCase("AIX")){ //No I18N
			type = "IBM AIX"; //No I18N
		} else if(agentOS.equalsIgnoreCase("FreeBSD")){ //No I18N
			type = "Linux FreeBSD"; //No I18N
		} else if(agentOS.equalsIgnoreCase("OSX")){ //No I18N
			type = "Mac OS"; //No I18N
		}
		return type;
	}
	
	private void setDeviceConfiguration(Properties agentProps, MonitorConfig monConfig) {
		// The agent key is the incoming key for an existing agent and agentUniqueID for a new one;
		// either must parse as a long for the monitor id.
		String monAgentKey = raInput.getMonAgentKey();
		if(Boolean.parseBoolean(agentProps.getProperty("AGENT_ADD_NEW"))) {
			monAgentKey = agentProps.getProperty("agentUniqueID");
		}
		// The one session id fills both the session key and SKey.
		if(agentProps.containsKey("agentSessionID")) {
			monConfig.setSessionKey(agentProps.getProperty("agentSessionID"));
			monConfig.setSKey(agentProps.getProperty("agentSessionID"));
		}
		if(agentProps.containsKey("zipPassword")) {
			monConfig.setZKey(agentProps.getProperty("zipPassword"));
		}
		monConfig.setAgentKey(monAgentKey);
		monConfig.setMonitorId(Long.parseLong(monAgentKey));
		monConfig.setPollInterval(com.calvodex.opmanager.agent.utils.AgentDetailsUtil.getDataCollPollIntervalForItomAgent(monAgentKey));
		
		// Uptime monitoring is turned on only when either NmsUtil edition flag is set.
		if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
			monConfig.setUptimeMonitor(true);
		}
	}

	@Override
	protected JSONObjectWrapper updateAgentSettings(JSONObjectWrapper settingsJSON) {
		// Sets three module keys to the string "1" in the given settings object and returns that
		// same object.
		settingsJSON.put(ServerSettings.IT_AUTOMATION_MODULE.getKeyName(), "1"); //No I18N
		settingsJSON.put(ServerSettings.PLUGIN_MODULE.getKeyName(), "1"); //No I18N
		settingsJSON.put(ServerSettings.DATA_COLLECTION.getKeyName(), "1"); //No I18N
		return settingsJSON;
	}
	
	private Properties convertRaInputToAgentProps(RaInput raInput, String monAgentKey, String agentDNS) {
		Properties agentProps = new Properties();
		agentProps.setProperty("monagentKey", monAgentKey);
		agentProps.setProperty("monagentDNS", agentDNS);
		agentProps.setProperty("IpAddress", raInput.getIpAddress());
		// A null serial is stored as an empty string because Properties.setProperty rejects null
		// values.
		agentProps.setProperty("serialNo", (raInput.getSerialNo() != null) ? raInput.getSerialNo() : "");
		
		return agentProps;
	}

}
