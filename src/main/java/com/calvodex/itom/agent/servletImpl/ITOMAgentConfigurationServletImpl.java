/*
 * Builds the configuration response for an ITOM agent. getConfigurationInfo adds the plugin list,
 * taking a pending list from ITOMAgentMetricConstants.agentKeyVsPlugins or else building one. When
 * the agent's device allows status polling, it also adds push and poll intervals and the
 * configured process monitors. doPostProcessingActions then clears the agent's DOWNLOAD_QUERYCONF
 * and UPDATE_CONFIG requests from AgentRequestHandler. Every step reads the agent key from the
 * inherited agentReqObject.
 */
package com.calvodex.itom.agent.servletImpl;

import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.constants.ITOMAgentMetricConstants;
import com.calvodex.itom.agent.logger.ITOMAgentLog;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.itom.agent.util.ITOMAgentMonitorConfigUtil;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.site24x7.plus.client.api.handler.ConfigurationServletHandler;
import com.site24x7.plus.client.util.dto.ConfigurationData;
import com.site24x7.plus.client.util.dto.PluginConfig;
import com.site24x7.plus.server.util.JSONArrayWrapper;
import com.site24x7.plus.server.util.JSONObjectWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ITOMAgentConfigurationServletImpl extends ConfigurationServletHandler
{
	@Override
	public void setLogRequestId()
	{
		ITOMAgentRequestProcessor.incrementReqCount();
	}
	
	@Override
	public void doPostProcessingActions(HttpServletRequest request, HttpServletResponse response)
	{
		// Both request types are removed in one call for this agent. A failure is logged and does
		// not affect the response.
		String reqTypes[] = new String[] {"DOWNLOAD_QUERYCONF","UPDATE_CONFIG"};
		try {
		AgentRequestHandler.getInstance().deleteAgentRequestsForReqType(reqTypes, agentReqObject.getAgentKey(), false);}
		catch(Exception dx)
		{
			ITOMAgentLogger.printErr(ITOMAgentLog.CRITICAL, "[Agent Configuration]-PostProcessingActions:: Exception occured while deleting the processed request Types from DO cache. ReqTypes : "+Arrays.toString(reqTypes)+" Agent : "+agentReqObject.getAgentKey(), dx);
		}
	}

	@Override
	public ConfigurationData getConfigurationInfo()
	{
		ConfigurationData agentConfData = new ConfigurationData();
		// remove() takes the pending list out of the shared map, so a given list is sent only once
		// and the next request falls back to the util.
		List<PluginConfig> pluginList = ITOMAgentMetricConstants.agentKeyVsPlugins.remove(agentReqObject.getAgentKey());
	
		if(pluginList == null)
		{
			// Built from the agent key, with null passed as the second argument.
			pluginList = ITOMAgentMonitorConfigUtil.getInstance().getScriptPluginConfigList(agentReqObject.getAgentKey(), null);
		}
		ITOMAgentLogger.printLog(ITOMAgentLog.CRITICAL, "[ConfigurationData]:: Adding plugin details in configuration response for agent : "+agentReqObject.getAgentKey()+" plugin details : "+pluginList);

		// A null or empty list leaves the plugins unset in the response.
		if(pluginList != null && !pluginList.isEmpty())
		{
			agentConfData.setPlugins(pluginList);
		}
		
		Map sPollInfo = getDevAvailMonitorDetails(agentReqObject.getAgentKey());
		// sPollInfo is null when the key is empty, no device is found, no MO properties exist, or
		// reading them throws, and in each of those cases no intervals or processes are added.
		if(sPollInfo != null && (Boolean)sPollInfo.get("sPollAllowed"))
		{
			// The push interval is the fixed string "300". The poll interval comes from
			// AgentDetailsUtil for this agent key.
			agentConfData.setAgentPushInterval("300");
			agentConfData.setPollInterval(AgentDetailsUtil.getDataCollPollIntervalForItomAgent(agentReqObject.getAgentKey()));
			// The Long devMoid is unboxed to long here.
			setDiscoveredProcesses(agentConfData, (Long) sPollInfo.get("devMoid"));
			
		}
		ITOMAgentLogger.printLog(ITOMAgentLog.DEBUG, "[ConfigurationData]:: Agent : "+agentReqObject.getAgentKey()+" data : "+agentConfData.toString());
		return agentConfData;
	}
	
	/**
	 * Returns a map with sPollAllowed, devMoid and sPollInterval built from the device's MO
	 * properties, or null on any missing step or exception.
	 */
	private Map getDevAvailMonitorDetails(String pagentKey)
	{
		Map availMap = null;
		if(pagentKey != null && !"".equals(pagentKey))
		{
			String devMoName = AgentDetailsUtil.getDeviceNameForAgentKey(pagentKey);
			if (devMoName != null)
			{
				try
				{
					Properties moProps = DeviceDetailsUtil.getMOProperties(devMoName);
					if ( moProps != null)
					{
						availMap = new HashMap();
						// Boolean.parseBoolean is true only for "true", ignoring case. Because of
						// the short circuit, state is parsed only when pollEnabled is true, so a
						// missing state throws only then. It is caught below, and the method
						// returns null.
						availMap.put("sPollAllowed", Boolean.parseBoolean(moProps.getProperty("pollEnabled")) && Integer.parseInt(moProps.getProperty("state")) != 3);
						// A missing or non-numeric moID or pollPeriod throws
						// NumberFormatException, which the catch turns into a null result.
						availMap.put("devMoid", Long.parseLong(moProps.getProperty("moID")));
						availMap.put("sPollInterval", Integer.parseInt(moProps.getProperty("pollPeriod")));
					}
				}
				catch(Exception ex)
				{
					ITOMAgentLogger.printErr(ITOMAgentLog.CRITICAL, "[ConfigurationData]:: Exception occured while fetching spoll details for agent device : "+devMoName, ex);
					return null;
				}
			}
		}
		return availMap;
	}
	
	/**
	 * Adds the device's configured process monitors to the response. Nothing is added for an
	 * availability node or when no process is configured.
	 */
	private void setDiscoveredProcesses(ConfigurationData pconfData, long pdevMoid)
	{
		try
		{
			DeviceCache device = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(pdevMoid));
			if (device != null && device.getAvailabilityNode())
			{
				return;
			}
			boolean processMonitorsConfigured = ProcessMonitorDBUtil.getInstance().isProcessConfigured(pdevMoid);
			if (processMonitorsConfigured)
			{
				JSONArrayWrapper processInfo = new JSONArrayWrapper();
				List procListArr = ProcessMonitorDBUtil.getInstance( ).getProcesses(pdevMoid, false);
				// Each process becomes an object with id, pn, args, pth and st set to "1". A
				// process that fails to convert is logged and skipped, and the others are still
				// added.
				procListArr.forEach((process) -> {
					try
					{
						Properties procProp = (Properties) process;
						JSONObjectWrapper pJson = new JSONObjectWrapper( );
						pJson.put("id", procProp.getProperty("id"));
						pJson.put("pn", procProp.getProperty("proName"));
						pJson.put("args", procProp.getProperty("cmdLineArgs"));
						pJson.put("pth", procProp.getProperty("path"));
						pJson.put("st","1");
						processInfo.add(pJson);
					}
					catch (Exception px)
					{
						ITOMAgentLogger.printErr(ITOMAgentLog.CRITICAL, "[ConfigurationData]:: Exception occured while parsing process details for device:: Moid : "+pdevMoid+" agentKey : "+agentReqObject.getAgentKey(), px);
					}
					});
				// Set only inside the configured branch, so devices without process monitors get
				// no process info at all.
				pconfData.setProcessInfo(processInfo);
				ITOMAgentLogger.printLog(ITOMAgentLog.DEBUG, "[ConfigurationData]:: Process Monitor details sync successfully for device:: Moid : "+pdevMoid+" agentKey : "+agentReqObject.getAgentKey());
			}
		}
		catch(Exception dpx)
		{
			ITOMAgentLogger.printErr(ITOMAgentLog.CRITICAL, "[ConfigurationData]:: Exception occured while populating process monitor list in Agent configuration request for device:: Moid : "+pdevMoid+" agentKey : "+agentReqObject.getAgentKey(), dpx);
	
		}
	}
	
}
