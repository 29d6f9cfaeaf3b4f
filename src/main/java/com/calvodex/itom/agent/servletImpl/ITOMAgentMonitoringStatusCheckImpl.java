package com.calvodex.itom.agent.servletImpl;

import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.site24x7.plus.client.api.handler.StatusActionCheckHandler;
import com.site24x7.plus.server.util.enums.ServerAgentWMSActions;

public class ITOMAgentMonitoringStatusCheckImpl extends StatusActionCheckHandler {

    @Override
    public void setLogRequestId() {
        ITOMAgentRequestProcessor.incrementReqCount();
    }

    /**
     * <p>
     * <b>INFO: </b>
     * This method can return the wmsCode if there any WMS action to be taken on an agent
     * </p>
     *
     * @return The {@code wmsCode} to be sent, else {@code null} if no actions to be taken by agent
     *
     * @see AgentAvailabilityHandler#infraAgentSCheckerVsTimeMap
     * @see AgentUtil#isAgentInMonState(String)
     * @see ServerAgentWMSActions#START_MONITORING
     */
    @Override
    public String getActionType() {
        String monAgentKey = agentReqObject.getAgentKey();
        // A monitored agent is told to start monitoring and dropped from the checker map. Every
        // other check records the current time, so the map holds the last check time only for
        // unmonitored agents.
        if (AgentUtil.isAgentInMonState(agentReqObject.getAgentKey())) {
            ITOMAgentLogger.printLog(3,"[Monitoring Status Checker]:: Since Linux Agent Device are in Managed state, Triggering Agent to wake Managed state!!!");
            AgentAvailabilityHandler.infraAgentSCheckerVsTimeMap.remove(monAgentKey);
            return ServerAgentWMSActions.START_MONITORING.getRequestType();
        } else {
            AgentAvailabilityHandler.infraAgentSCheckerVsTimeMap.put(monAgentKey, System.currentTimeMillis());
        }
        return null;
    }
}
