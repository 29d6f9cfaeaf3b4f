/*
 * Adapts the shared agent configuration handler to the ITOM agent. Primary, NAT and failover
 * server URLs are read from ITOMAgentRequestProcessor, and failover domain updates are always
 * allowed. No metric selection is supplied. After a configuration response,
 * doPostProcessingActions removes from the agent request cache the pending request types that the
 * response satisfied, keyed by the agent key.
 */
package com.calvodex.itom.agent.servletImpl;

import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.site24x7.plus.client.api.handler.AgentConfigurationServletHandler;
import com.site24x7.plus.server.util.enums.ServerMetrics;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ITOMAgentMonConfigurationServletImpl extends AgentConfigurationServletHandler {

    @Override
    public void setLogRequestId() {
        ITOMAgentRequestProcessor.incrementReqCount();
    }

    @Override
    public void doPostProcessingActions(HttpServletRequest req, HttpServletResponse response) {
        // After a METRIC_PROFILE response, DOWNLOAD_QUERYCONF and UPDATE_METRIC_PROFILE are
        // cleared. After FAILOVER_CONFIG, FETCH_FAILOVER_CONFIG is cleared. Any other type clears
        // nothing. The DC cache is never cleared here.
        final String action = req.getParameter("type");
        String[] reqTypes = null;
        try {
            if ("METRIC_PROFILE".equals(action)) {
                reqTypes = new String[] {"DOWNLOAD_QUERYCONF", "UPDATE_METRIC_PROFILE"};
            } else if ("FAILOVER_CONFIG".equals(action)) {
                reqTypes = new String[] {"FETCH_FAILOVER_CONFIG"};
            } else {
                // Unrecognised types return before any cache call is made.
                return;
            }
            AgentRequestHandler.getInstance().deleteAgentRequestsForReqType(reqTypes, agentReqObject.getAgentKey(), false);
        } catch (Exception dx) {
            ITOMAgentLogger.printErr(1,"[Monitor Configuration]-PostProcessingActions:: Exception occured while deleting the processed request Types from DO cache. ReqTypes : "+String.join(",", reqTypes)+" Agent : "+agentReqObject.getAgentKey(),dx);
        }
    }

    @Override
    public List<ServerMetrics> getSelectedMetrics() {
        // Returning null means this class supplies no selected metric list.
        return null;
    }

    @Override
    public String getNatServerHost() {
        return ITOMAgentRequestProcessor.getNATServerWebUrl();
    }

    @Override
    public boolean isFailoverDomainUpdateAllowed() {
        return true;
    }

    @Override
    public String[] getFailoverHosts() {
        // The failover URL list is copied into an array, so an empty list yields a zero-length
        // array.
        return (String[]) ITOMAgentRequestProcessor.getFailOverServerWebUrlList().toArray(new String[0]);
    }

    @Override
    public String getPrimaryHost() {
        return ITOMAgentRequestProcessor.getPrimaryServerWebUrl();
    }
}
