/*
 * Handles child discovery posts that carry an agent's active process list. addProcessAndServices
 * parses the JSON into a map holding either the "Process Details" array or a localized error
 * message. It then passes that map to the pending ACTIVE_PROCESS requests for the agent in
 * AgentRequestHandler's request cache. agentReqObject is an inherited field that holds the current
 * agent's key.
 */
package com.calvodex.itom.agent.servletImpl;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLog;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.site24x7.plus.client.api.handler.ChildDiscoveryServletHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ITOMAgentChildDiscoveryImpl extends ChildDiscoveryServletHandler
{
	/**
	 * Counts this request through ITOMAgentRequestProcessor's request counter.
	 */
	@Override
	public void setLogRequestId()
	{
		ITOMAgentRequestProcessor.incrementReqCount();
	}
	
	/**
	 * Ends with exactly one key in retMap: "processData" on success, or "ErrMsg" when the key is
	 * missing or the parsing fails.
	 */
	@Override
	public void addProcessAndServices(String pdiscoveryJson)
	{
		Map retMap = new HashMap();
		String errCause = null;
		try
		{
			ITOMAgentLogger.printLog(ITOMAgentLog.DEBUG, "[ChildDiscovery]:: addProcessAndServices - Got Active Process List from agent device : "+agentReqObject.getAgentKey()+" :: Json : "+pdiscoveryJson);
			JSONObject data = new JSONObject(pdiscoveryJson);
			if(data.has("Process Details"))
			{
				retMap.put("processData", data.getJSONArray("Process Details"));
			}
			else
			{
				// errCause is a resource key; NmsUtil.GetString turns it into message text below.
				errCause = "webclient.devices.snapshot.activeprocess.noDataAvailable";
			}
		}
		catch(Exception ex)
		{
			// This also covers a "Process Details" value that is not a JSON array, because then
			// getJSONArray throws before anything is put into the map.
			errCause = "webclient.devices.snapshot.activeprocess.internalerror";
			ITOMAgentLogger.printErr(ITOMAgentLog.CRITICAL, "[ChildDiscovery]:: Exception occured while parsing Active Process list from Agent : "+agentReqObject.getAgentKey());
		}
		if(errCause != null)
		{
			retMap.put("ErrMsg", NmsUtil.GetString(errCause));
		}
		// Called on error as well, so waiting requests receive the error message instead of
		// waiting with no answer.
		setAPDataForUserRequest(retMap);
		ITOMAgentLogger.printLog(ITOMAgentLog.INFO, "[ChildDiscovery]:: Processed the Active Process UI Type data from agent : "+agentReqObject.getAgentKey()+" DATA : "+retMap.toString());
	}
	
	private void setAPDataForUserRequest(Map pdataMap)
	{
		String reqTypes[] = new String[] {"ACTIVE_PROCESS"};
		try
		{
			// Returns request type mapped to a list of request ids for this agent. Only the
			// ACTIVE_PROCESS entry is used.
			Map reqMap = AgentRequestHandler.getInstance().getRequestIdforAgentReqTypes(reqTypes, agentReqObject.getAgentKey());
			if(reqMap.containsKey("ACTIVE_PROCESS"))
			{
				ArrayList<String> reqIdList = (ArrayList<String>) reqMap.get("ACTIVE_PROCESS");
				for (int idIter = 0; idIter < reqIdList.size(); idIter++)
				{
					AgentRequestHandler.getInstance().setAndDeleteAgentRequest(reqIdList.get(idIter), "ACTIVE_PROCESS", pdataMap, true);
					ITOMAgentLogger.printLog(ITOMAgentLog.DEBUG, "[ChildDiscovery]:: Populated Active Process Type data into Agent DO Cache for User Interaction. Request ID : "+reqIdList.get(idIter)+ " AgentKey : "+agentReqObject.getAgentKey());
					// With an error, only the first request id is answered. For ids [a, b, c], an
					// error map goes to a only, while a data map goes to all three.
					if(idIter == 0 && pdataMap.containsKey("ErrMsg")) {
						break;
					}
				}
			}
		}
		catch (Exception re)
		{
			// An exception here is logged and not rethrown, so addProcessAndServices still logs
			// its final summary.
			ITOMAgentLogger.printErr(ITOMAgentLog.CRITICAL, "[ChildDiscovery]:: Exception Occured while populating Active Process Type data into Agent DO Cache - User Interaction for Agent : "+agentReqObject.getAgentKey(), re);
		}
	}
}
