/*
 * Handles agent-action acknowledgements: each call adds one to the shared request counter, and
 * each acknowledgement is only logged with its agent key and request id.
 */
package com.calvodex.itom.agent.servletImpl;

import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.site24x7.plus.client.api.handler.WMSResponseServletHandler;

import org.json.JSONObject;

public class ITOMAgentWMSResponseServletImpl extends WMSResponseServletHandler {

	public void setLogRequestId() {
		ITOMAgentRequestProcessor.incrementReqCount();
	}

	protected void processWMSAcknowledgement(Integer requestId,JSONObject wms) {
		ITOMAgentLogger.printLog(3,"WMSResponseHandler :: Got Agent Actions Ack : " + wms.toString() + " for AgentID : " + agentReqObject.getAgentKey() + " requestID : " + requestId);
	}
}
