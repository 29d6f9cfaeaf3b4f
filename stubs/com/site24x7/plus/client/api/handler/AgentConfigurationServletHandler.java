// Stand-in for the agent-communication framework: monitor configuration; parameter type METRIC_PROFILE (metrics) or FAILOVER_CONFIG (server hosts).
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.server.util.enums.ServerMetrics;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public abstract class AgentConfigurationServletHandler extends AgentRequestHandler {

    public abstract List<ServerMetrics> getSelectedMetrics();

    public abstract String getNatServerHost();

    public abstract boolean isFailoverDomainUpdateAllowed();

    public abstract String[] getFailoverHosts();

    public abstract String getPrimaryHost();

    @Override
    void process(HttpServletRequest req) throws Exception {
        if ("METRIC_PROFILE".equals(req.getParameter("type"))) {
            result.putOpt("metrics", getSelectedMetrics());
        } else if ("FAILOVER_CONFIG".equals(req.getParameter("type"))) {
            result.putOpt("primary_host", getPrimaryHost());
            result.putOpt("nat_server", getNatServerHost());
            if (isFailoverDomainUpdateAllowed()) {
                result.put("secondary_hosts", getFailoverHosts());
            }
        }
    }
}
