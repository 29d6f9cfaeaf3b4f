// Stand-in for the agent-communication framework: registration of an agent (fresh install, reinstall, clone, known agent).
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.RaInput;
import com.site24x7.plus.server.util.JSONObjectWrapper;
import com.site24x7.plus.server.util.S247Exception;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public abstract class RegisterAgentHandler extends AgentRequestHandler {

    protected RaInput raInput;

    protected MonitorConfig monitorConfig;

    /** Returns the monitor id of a known agent, or null when a monitor must be added. */
    public abstract Long isMonitorAdded(RaInput raInput, MonitorConfig monitorConfig) throws S247Exception;

    public abstract Long addMonitor(RaInput raInput, MonitorConfig monitorConfig) throws Exception;

    protected abstract void postAdditionActions();

    public abstract void doExistingMonitorActions();

    protected JSONObjectWrapper updateAgentSettings(JSONObjectWrapper settingsJSON) {
        return settingsJSON;
    }

    @Override
    void process(HttpServletRequest req) throws Exception {
        raInput = new RaInput(new JSONObject(readBody(req)));
        monitorConfig = new MonitorConfig();
        if (isMonitorAdded(raInput, monitorConfig) == null) {
            addMonitor(raInput, monitorConfig);
            postAdditionActions();
        } else {
            doExistingMonitorActions();
        }
        result.put("monitorId", monitorConfig.getMonitorId());
        result.put("agentKey", monitorConfig.getAgentKey());
        result.put("sessionKey", monitorConfig.getSessionKey());
        result.put("SKey", monitorConfig.sKey);
        result.put("ZKey", monitorConfig.getZKey());
        result.put("pollInterval", monitorConfig.pollInterval);
        result.put("uptimeMonitor", monitorConfig.uptimeMonitor);
        result.put("settings", updateAgentSettings(new JSONObjectWrapper()));
    }

    public static class MonitorConfig {
        private boolean reInstall;
        private boolean forceAddition;
        private String agentKey;
        private Long monitorId;
        private String sessionKey;
        private String sKey;
        private String zKey;
        private int pollInterval;
        private boolean uptimeMonitor;

        public boolean isReInstall() {
            return reInstall;
        }

        public void setReInstall(boolean reInstall) {
            this.reInstall = reInstall;
        }

        public boolean isForceAddition() {
            return forceAddition;
        }

        public void setForceAddition(boolean forceAddition) {
            this.forceAddition = forceAddition;
        }

        public String getAgentKey() {
            return agentKey;
        }

        public void setAgentKey(String agentKey) {
            this.agentKey = agentKey;
        }

        public Long getMonitorId() {
            return monitorId;
        }

        public void setMonitorId(Long monitorId) {
            this.monitorId = monitorId;
        }

        public String getSessionKey() {
            return sessionKey;
        }

        public void setSessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
        }

        public void setSKey(String sKey) {
            this.sKey = sKey;
        }

        public String getZKey() {
            return zKey;
        }

        public void setZKey(String zKey) {
            this.zKey = zKey;
        }

        public void setPollInterval(int pollInterval) {
            this.pollInterval = pollInterval;
        }

        public void setUptimeMonitor(boolean uptimeMonitor) {
            this.uptimeMonitor = uptimeMonitor;
        }
    }
}
