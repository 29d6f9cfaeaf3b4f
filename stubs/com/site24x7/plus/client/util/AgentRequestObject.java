// Stand-in for the agent-communication framework: what the framework knows of an agent request (its parameters, and the ids the validator sets).
package com.site24x7.plus.client.util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class AgentRequestObject {

    private final Map<String, String> params = new HashMap<>();

    private Long monitorId;

    private Long userId;

    public AgentRequestObject(HttpServletRequest req) {
        req.getParameterMap().forEach((name, values) -> params.put(name, values[0]));
    }

    public Object get(String name) {
        return params.get(name);
    }

    public String getAgentKey() {
        return params.get("agentkey");
    }

    public String getSessionKey() {
        return params.get("sessionkey");
    }

    public String getApiKey() {
        return params.get("apikey");
    }

    public String getBno() {
        return params.get("bno");
    }

    public Long getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(Long monitorId) {
        this.monitorId = monitorId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
