// Stand-in for the agent-communication framework: the heartbeat; down notices in serverDown/agentDown (downtime), an error in errorCode; answers pending actions and an upgrade offer.
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.util.dto.AgentUpgradeObject;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public abstract class StatusUpdateHandler extends AgentRequestHandler {

    public enum HeartbeatErrorCode {
        DATA_COLLECTION_STOPPED
    }

    protected abstract void updateServerDown(long downtime, HttpServletRequest req);

    protected abstract void updateAgentServiceDown(long downtime, HttpServletRequest req);

    protected abstract void updateHeartbeatTime(long heartbeatTime);

    protected abstract void updateErrorCodeStatus(HeartbeatErrorCode hbErrorCode, long time);

    protected abstract String getConsolidatedWMSRequests();

    protected abstract AgentUpgradeObject getAgentUpgradeReq(String agentKey);

    protected abstract void updateAgentUpgradeSentTime(Long updatedTime);

    protected abstract void removeConsolidatedRequests();

    @Override
    void process(HttpServletRequest req) throws Exception {
        long now = System.currentTimeMillis();
        if (req.getParameter("serverDown") != null) {
            updateServerDown(Long.parseLong(req.getParameter("serverDown")), req);
        }
        if (req.getParameter("agentDown") != null) {
            updateAgentServiceDown(Long.parseLong(req.getParameter("agentDown")), req);
        }
        if (req.getParameter("errorCode") != null) {
            updateErrorCodeStatus(HeartbeatErrorCode.valueOf(req.getParameter("errorCode")), now);
        }
        updateHeartbeatTime(now);
        String actions = getConsolidatedWMSRequests();
        if (actions != null) {
            result.put("actions", new JSONArray(actions));
            removeConsolidatedRequests();
        }
        AgentUpgradeObject upgrade = getAgentUpgradeReq(agentReqObject.getAgentKey());
        if (upgrade != null) {
            result.put("upgrade", upgrade.toJSON());
            updateAgentUpgradeSentTime(now);
        }
    }
}
