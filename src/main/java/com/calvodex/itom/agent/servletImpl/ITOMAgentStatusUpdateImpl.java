/*
 * Answers agent status-update calls, reading the agent key from the request object inherited from
 * the base handler. Device-down and service-down events set the agent status to "DEVICE_DOWN" or
 * "AGENT_DOWN". Heartbeat error codes are only logged. Pending requests are returned as one
 * consolidated string. When the upgrade handler reports that an upgrade is due, an upgrade offer
 * with checksums of four archives is built. Recording heartbeat time and removing consolidated
 * requests do nothing for this agent type.
 */
package com.calvodex.itom.agent.servletImpl;

import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.site24x7.plus.client.api.handler.StatusUpdateHandler;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.util.dto.AgentUpgradeObject;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ITOMAgentStatusUpdateImpl extends StatusUpdateHandler {

	@Override
	public void setLogRequestId() {
		ITOMAgentLogger.printLog(3,"Inside StatusUpdateServlet call.. AgentKey:-"+agentReqObject.getAgentKey());
		// Each status-update call counts as one request in the shared request counter.
		ITOMAgentRequestProcessor.incrementReqCount();
	}

	@Override
	protected void updateServerDown(long downtime, HttpServletRequest req) {
		ITOMAgentLogger.printLog(3, "[AgentStatusUpdater] :: Agent device got down!!! AgentKey - " + agentReqObject.getAgentKey() + " downtime-" + downtime);
		// The downtime value is only logged; the stored status is the fixed string "DEVICE_DOWN".
		AgentStatusHandler.updateAgentStatus(agentReqObject.getAgentKey(), "DEVICE_DOWN");
	}

	@Override
	protected void updateAgentServiceDown(long downtime, HttpServletRequest req) {
		ITOMAgentLogger.printLog(3, "[AgentStatusUpdater] :: Agent service got down!!! AgentKey-" + agentReqObject.getAgentKey() + " downtime-" + downtime);
		// A service-down event differs from a device-down event only in the status string,
		// "AGENT_DOWN".
		AgentStatusHandler.updateAgentStatus(agentReqObject.getAgentKey(), "AGENT_DOWN");
	}

	protected void updateHeartbeatTime(long heartbeatTime) {
		// No-op for ITOMAgent
	}

	@Override
	protected void updateErrorCodeStatus(StatusUpdateHandler.HeartbeatErrorCode hbErrorCode, long time) {
		// Stopped data collection is only logged with the request's timeStamp value; no agent
		// status is changed.
		ITOMAgentLogger.printLog(3, "[AgentStatusUpdater] :: Agent datacollection got stopped. AgentKey- " + agentReqObject.getAgentKey() + " timestamp-" + agentReqObject.get("timeStamp") + " Error-"+ hbErrorCode.name());
	}

	@Override
	protected String getConsolidatedWMSRequests() {
		try {
			// On any exception the error is logged and null is returned in place of a request
			// list.
			return AgentRequestHandler.getInstance().fetchRequestListForITOMAgent(agentReqObject.getAgentKey());
		} catch (Exception e) {
			ITOMAgentLogger.printErr(1, "[AgentStatusUpdater] :: Exception occured while initiating Consolidated request list gather process. AgentKey- " + agentReqObject.getAgentKey(), e);
		}
		return null;
	}

	protected AgentUpgradeObject getAgentUpgradeReq(String agentKey){
		// The decision uses the agent key and the request's getBno value; when it is false, no
		// offer is built and null is returned.
		if (AgentUpgradeHandler.getInstance().checkForMEInfraAgentUpgrade(agentKey, agentReqObject.getBno())) {
			AgentMsiHandler msiHandler = AgentMsiHandler.getInstance();
			Map<String, String> checksumMap = new HashMap<>();
			checksumMap.put("OpManager_Linux_32bit_Upgrade.tar.gz", msiHandler.getExactFileChecksum("OpManager_Linux_32bit_Upgrade.tar.gz"));
			checksumMap.put("OpManager_Linux_64bit_Upgrade.tar.gz", msiHandler.getExactFileChecksum("OpManager_Linux_64bit_Upgrade.tar.gz"));
			checksumMap.put("OpManager_Hybrid_Upgrade.tar.gz", msiHandler.getExactFileChecksum("OpManager_Hybrid_Upgrade.tar.gz"));
			// This map key carries an "arm/" path prefix, while the checksum is looked up under
			// the flat name "arm_OpManager_Linux_64bit_Upgrade.tar.gz".
			checksumMap.put("arm/OpManager_Linux_64bit_Upgrade.tar.gz", msiHandler.getExactFileChecksum("arm_OpManager_Linux_64bit_Upgrade.tar.gz"));
			try {
				// If building the offer throws S247Exception, it is logged to the upgrade log and
				// the method falls through to return null.
				AgentUpgradeObject upgradeObject = new AgentUpgradeObject("/agent/resources/unix/upgrader",checksumMap);
				upgradeObject.setServletDownload(true);
				return upgradeObject;
			} catch (S247Exception e) {
				AgentLogger.printUgrdErr(1, "[StatusUpdateCall]:: Exception occured while populating Upgrade details for the agent : "+agentKey, e);
			}
		}
		// Null tells the caller that no upgrade offer is sent.
		return null;
	}

	@Override
	protected void updateAgentUpgradeSentTime(Long updatedtime){
		// The sent time is not stored; the call only writes a line to the upgrade log.
		AgentLogger.printUgrdLog(4, "[StatusUpdateCall]:: MEInfraAgent Upgrade request has been set successfully. AgentKey : "+agentReqObject.getAgentKey());
	}

	@Override
	protected void removeConsolidatedRequests() {
		// No-op for ITOMAgent
	}
}
