/*
 * Validates agent requests. isValidSessionKey and isValidUser first require
 * isAgentMonitoringAllowed. isValidUser matches the request's API key against the AGENT
 * communication key, and isValidSessionKey needs a known session id for the agent key. A passing
 * session check records the request time and sets the monitor and user ids from the key.
 */
package com.calvodex.itom.agent.servletImpl;

import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.calvodex.itom.agent.constants.ITOMAgentConstants;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.site24x7.plus.client.api.handler.AgentRequestValidator;
import com.site24x7.plus.client.util.AgentRequestObject;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.enums.S247ErrorCodes;

public class ITOMAgentRequestValidatorImpl implements AgentRequestValidator {

	@Override
	public boolean isValidSessionKey(AgentRequestObject reqObj) throws S247Exception {
		
		if(!ITOMAgentConstants.isAgentMonitoringAllowed) {
			throw new S247Exception(S247ErrorCodes.INVALID_USER);
		}

		String monAgentKey = reqObj.getAgentKey();

		// MEAGENT is rejected as INVALID_MONITOR before any session lookup.
		if("MEAGENT".equals(monAgentKey)) {
			throw new S247Exception(S247ErrorCodes.INVALID_MONITOR);
		}

		//Checking whether the Agent is Already Registered
		boolean isExistingMonitor = AgentUtil.checkIfSessionIdExists(reqObj.getSessionKey(), monAgentKey);
		if(!isExistingMonitor) {
			throw new S247Exception(S247ErrorCodes.INVALID_SESSIONKEY);
		}

		// The current time is stored as a string per key; the key must parse as a long, and the
		// monitor id doubles as the user id.
		AgentAvailabilityHandler.agentVsTimeMap.put(monAgentKey, String.valueOf(System.currentTimeMillis()));
		reqObj.setMonitorId(Long.parseLong(monAgentKey));
		reqObj.setUserId(reqObj.getMonitorId());
		return true;
	}

	@Override
	public boolean isValidUser(AgentRequestObject reqObj) throws S247Exception {
		if(!ITOMAgentConstants.isAgentMonitoringAllowed) {
			throw new S247Exception(S247ErrorCodes.INVALID_USER);
		}
		// Feature usage is recorded before the API key check, so rejected requests are counted
		// too.
		APIDBUtil.getInstance().updateMETrackFeatureDetails("AgentMonitoring");
		APIDBUtil.getInstance().updateMETrackFeatureDetails("Unix_AgentMonitoring");
		if(!PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT").equals(reqObj.getApiKey())) {
			throw new S247Exception(S247ErrorCodes.INVALID_USER);
		}
		// Every request that passes gets user id 1.
		reqObj.setUserId(1L);
		return true;
	}

	@Override
	public boolean isValidMonitor(AgentRequestObject reqObj) throws S247Exception {
		// Always throws: MEAGENT gives INVALID_MONITOR and any other key INVALID_SESSIONKEY.
		if("MEAGENT".equals(reqObj.getAgentKey())) {
			//for fresh installation agent will send monitorkey as MEAGENT
			throw new S247Exception(S247ErrorCodes.INVALID_MONITOR);
		}else {
			throw new S247Exception(S247ErrorCodes.INVALID_SESSIONKEY);
		}
	}

}
