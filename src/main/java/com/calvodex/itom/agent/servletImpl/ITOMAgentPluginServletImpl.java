/*
 * Handles plugin data that an agent posts for script plugins, checking that the plugin name
 * carries the script prefix and then choosing where the data goes. checkAddorUpdateMonitor takes a
 * script id from the plugin name and checks whether the plugin is cached for the agent key. It
 * then searches active CLI polled data on the agent's device, under two NTP names, for an entry
 * whose id equals the script id. A match sends the data under a fixed NTP key with timeout 30;
 * otherwise the script's plugin config sets the timeout, or the request is rejected. The psInput,
 * agentReqObject and pluginConfig fields are inherited from PluginServletHandler.
 */
package com.calvodex.itom.agent.servletImpl;

import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.agent.constants.ITOMAgentMetricConstants;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.itom.agent.util.ITOMAgentMonitorConfigUtil;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.site24x7.plus.client.api.handler.PluginServletHandler;
import com.site24x7.plus.client.util.dto.PluginConfig;
import com.site24x7.plus.client.util.dto.PluginServletInput;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.enums.S247ErrorCodes;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class ITOMAgentPluginServletImpl extends PluginServletHandler {

	
	/**
	 * A null plugin name fails with PARAMETER_MISSING and a name without the "OpManager_Script_"
	 * prefix fails with INVALID_PARAM; any other name returns true. This is the same prefix that
	 * checkAddorUpdateMonitor strips to get the script id.
	 */
	@Override
	public Boolean checkMandatoryParams(PluginServletInput psInput) throws Exception{
		if(psInput.getPluginName()==null) {
			throw new S247Exception(S247ErrorCodes.PARAMETER_MISSING,"Plugin Name is mandatory");
		}else if(!psInput.getPluginName().startsWith("OpManager_Script_")) {
			throw new S247Exception(S247ErrorCodes.INVALID_PARAM,"Invalid Plugin Name");
		}
		return true;
	}

	@Override
	public Boolean isValidPluginVersion(PluginServletInput psInput) throws Exception {
		return null;
	}

	@Override
	public void validateInputData(String pluginData) throws Exception {
		
	}

	@Override
	public void checkAndUpdateAvailabilityInData(String pluginData) throws Exception {
		
	}

	@Override
	public void checkAddorUpdateMonitor(String pluginData, PluginConfig pluginConfig) throws Exception {
		ITOMAgentLogger.printLog(3,"ITOMAgentPluginServletImpl-checkAddorUpdateMonitor :: Received plugin data: "+pluginData);
		// Strips the prefix and keeps the text before the first dot, so "OpManager_Script_1234.pl"
		// gives "1234". A name with no dot keeps the whole remainder.
		String scriptId = psInput.getPluginName().substring("OpManager_Script_".length()).split("\\.")[0];
		String agentKey = agentReqObject.getAgentKey();

		boolean isNTPTimeDrift = false;
		boolean isNTPSyncStatus = false;
		boolean isCachedNTPPlugin = false;

		// Check whether the received plugin is among the plugins cached for this agent
		List<PluginConfig> cachedPlugins =
				ITOMAgentMetricConstants.agentKeyVsPlugins.get(agentKey);
		// An agent key with no cache entry leaves isCachedNTPPlugin false, so only the fallback
		// lookup below can set an NTP flag.
		if(cachedPlugins != null) {
			// Names are compared only up to their first dot, so "OpManager_Script_1234.pl" matches
			// a cached "OpManager_Script_1234.sh".
			String receivedPluginName = psInput.getPluginName().split("\\.")[0];
			for(PluginConfig pc : cachedPlugins) {
				String pcName = pc.getPluginName();
				if(pcName != null && pcName.split("\\.")[0].equals(receivedPluginName)) {
					isCachedNTPPlugin = true;
					break;
				}
			}
		}

		// For a cached plugin, match the script id against the active CLI-NTP polled data of the agent's device
		if(isCachedNTPPlugin && scriptId != null && scriptId.matches("\\d+")) {
			// The digits-only check keeps parseLong from failing on format. A digit string too
			// long for a long still throws, and the catch below handles it.
			try {
				String agentDevMoName = AgentDetailsUtil.getInstance().getDeviceNameForAgentKey(agentKey);
				if(agentDevMoName != null) {
					long pollId = Long.parseLong(scriptId);
					PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
					Properties matchProp = new Properties();
					matchProp.setProperty("parentObj", agentDevMoName);
					matchProp.setProperty("name", "CLI-NTPTimeDrift");
					matchProp.setProperty("protocol", "CLI");
					matchProp.setProperty("active", "true");
					// Fetches the active CLI polled data named CLI-NTPTimeDrift whose parent
					// object is the agent's device; the script id matches when it equals one
					// entry's id.
					Vector pds = pollAPI.getObjects("PolledData", matchProp);
					if(pds != null && !pds.isEmpty()) {
						for(Object obj : pds) {
							PolledData pd = (PolledData) obj;
							if(pd.getId() == pollId) {
								isNTPTimeDrift = true;
								ITOMAgentLogger.printLog(1,"ITOMAgentPluginServletImpl-checkAddorUpdateMonitor :: [CLI-NTPTimeDrift] Identified via cache+PD lookup for agentKey: " + agentKey + ", pollId: " + pollId);
								break;
							}
						}
					}
					// The sync-status lookup runs only when time drift did not match, so at most
					// one of the two NTP flags is set.
					if(!isNTPTimeDrift) {
						Properties syncMatchProp = new Properties();
						syncMatchProp.setProperty("parentObj", agentDevMoName);
						syncMatchProp.setProperty("name", "CLI-NTPSyncStatus");
						syncMatchProp.setProperty("protocol", "CLI");
						syncMatchProp.setProperty("active", "true");
						Vector syncPds = pollAPI.getObjects("PolledData", syncMatchProp);
						if(syncPds != null && !syncPds.isEmpty()) {
							for(Object obj : syncPds) {
								PolledData pd = (PolledData) obj;
								if(pd.getId() == pollId) {
									isNTPSyncStatus = true;
									ITOMAgentLogger.printLog(1,"ITOMAgentPluginServletImpl-checkAddorUpdateMonitor :: [CLI-NTPSyncStatus] Identified via cache+PD lookup for agentKey: " + agentKey + ", pollId: " + pollId);
									break;
								}
							}
						}
					}
				}
			}
			catch (Exception ex) {
				// Errors are logged and not rethrown. The flags keep whatever was found before the
				// failure, and routing below still runs, falling to the script-config path if
				// neither flag is set.
				ITOMAgentLogger.printErr(1,"ITOMAgentPluginServletImpl-checkAddorUpdateMonitor :: [CLI-NTP] Error in cache PD resolution for agentKey: " + agentKey, ex);
			}
		}

		// Fallback for plugins not in the cache: the same polled data lookup by poll id
		if(!isNTPTimeDrift && !isNTPSyncStatus && !isCachedNTPPlugin && scriptId != null && scriptId.matches("\\d+")) {
			// This runs only for plugins not in the cache. The lookups are the same as in the
			// cached branch and differ only in their log text.
			try {
				String agentDevMoName = AgentDetailsUtil.getInstance().getDeviceNameForAgentKey(agentKey);
				if(agentDevMoName != null) {
					long pollId = Long.parseLong(scriptId);
					PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
					Properties matchProp = new Properties();
					matchProp.setProperty("parentObj", agentDevMoName);
					matchProp.setProperty("name", "CLI-NTPTimeDrift");
					matchProp.setProperty("protocol", "CLI");
					matchProp.setProperty("active", "true");
					Vector pds = pollAPI.getObjects("PolledData", matchProp);
					if(pds != null && !pds.isEmpty()) {
						for(Object obj : pds) {
							PolledData pd = (PolledData) obj;
							if(pd.getId() == pollId) {
								isNTPTimeDrift = true;
								ITOMAgentLogger.printLog(1,"ITOMAgentPluginServletImpl-checkAddorUpdateMonitor :: [CLI-NTPTimeDrift] Identified via PD lookup for agentKey: " + agentKey + ", pollId: " + pollId);
								break;
							}
						}
					}
					if(!isNTPTimeDrift) {
						Properties syncMatchProp = new Properties();
						syncMatchProp.setProperty("parentObj", agentDevMoName);
						syncMatchProp.setProperty("name", "CLI-NTPSyncStatus");
						syncMatchProp.setProperty("protocol", "CLI");
						syncMatchProp.setProperty("active", "true");
						Vector syncPds = pollAPI.getObjects("PolledData", syncMatchProp);
						if(syncPds != null && !syncPds.isEmpty()) {
							for(Object obj : syncPds) {
								PolledData pd = (PolledData) obj;
								if(pd.getId() == pollId) {
									isNTPSyncStatus = true;
									ITOMAgentLogger.printLog(1,"ITOMAgentPluginServletImpl-checkAddorUpdateMonitor :: [CLI-NTPSyncStatus] Identified via PD lookup for agentKey: " + agentKey + ", pollId: " + pollId);
									break;
								}
							}
						}
					}
				}
			}
			catch (Exception ex) {
				// As in the cached branch, a failure here is only logged, and the script-config
				// path below then decides the outcome.
				ITOMAgentLogger.printErr(1,"ITOMAgentPluginServletImpl-checkAddorUpdateMonitor :: [CLI-NTP] Error in fallback PD check for agentKey: " + agentKey, ex);
			}
		}

		// Time drift is tested before sync status. Both NTP cases use a fixed data key and a
		// timeout of 30 in place of the script id and its configured timeout.
		if(isNTPTimeDrift) {
			ITOMAgentLogger.printLog(1,"ITOMAgentPluginServletImpl-checkAddorUpdateMonitor :: [CLI-NTPTimeDrift] Routing CLI-NTPTimeDrift plugin data for agentKey: " + agentKey);
			AgentDetailsUtil.getInstance().processPluginDCData(pluginData,agentKey, "CLI_NTPTimeDrift", 30);
		}
		else if(isNTPSyncStatus) {
			ITOMAgentLogger.printLog(1,"ITOMAgentPluginServletImpl-checkAddorUpdateMonitor :: [CLI-NTPSyncStatus] Routing CLI-NTPSyncStatus plugin data for agentKey: " + agentKey);
			AgentDetailsUtil.getInstance().processPluginDCData(pluginData,agentKey, "CLI_NTPSyncStatus", 30);
		}
		else {
			// Any script id reaches this path, including a non-numeric one. The first config
			// returned is stored in the inherited pluginConfig field, and its script timeout is
			// used for processing.
			List<PluginConfig> pluginConfigList = ITOMAgentMonitorConfigUtil.getInstance().getScriptPluginConfigList(null, scriptId);
			if(pluginConfigList!=null && !pluginConfigList.isEmpty()) {
				this.pluginConfig = pluginConfigList.get(0);
				AgentDetailsUtil.getInstance().processPluginDCData(pluginData,agentKey, scriptId, this.pluginConfig.getScriptTimeout());
			}else {
				ITOMAgentLogger.printLog(3,"ITOMAgentMonitorConfigUtil-getScriptUpdateConfigSyncJSON:: No PluginConfig found for scriptOID: " + scriptId + ", agentKey: " + agentKey);
				// A null or empty config list fails with INVALID_PARAM, so the data is not
				// processed.
				throw new S247Exception(S247ErrorCodes.INVALID_PARAM,"Invalid Script ID");
			}
		}
	}

}
