// Stand-in for the agent-communication framework: the agent asks whether an action it received may run (deployType, scriptId, reqId, initTime).
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.AgentRequestObject;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.dto.AgentChecksumObject;
import com.site24x7.plus.server.util.dto.ScriptDeployConfig;
import com.site24x7.plus.server.util.enums.AgentOSType;
import com.site24x7.plus.server.util.enums.SubAgentType;
import com.site24x7.plus.util.dto.AgentUpgradeObject;

import javax.servlet.http.HttpServletRequest;

public abstract class ChecksumValidatorHandler extends AgentRequestHandler {

    protected abstract void loadSubAgentCheckSumDetails(AgentChecksumObject agentCheckSumObject);

    protected abstract AgentUpgradeObject getServerAgentUpgradeObject(AgentOSType agentOSType);

    protected abstract String getOSType(AgentRequestObject agentReqObject);

    protected abstract boolean isUpgradeAvailable(SubAgentType subAgentType, String clientAgentVersion, AgentOSType agentOSType);

    protected abstract void updateFSOServerAgentUpgradeError(String upgradeFailureResp, AgentRequestObject agentRequestObject);

    protected abstract boolean isValidAutomation(ScriptDeployConfig.DeployType actionType, Long scriptId, String reqId, Long initTime) throws S247Exception;

    @Override
    void process(HttpServletRequest req) throws Exception {
        ScriptDeployConfig.DeployType type = ScriptDeployConfig.DeployType.valueOf(req.getParameter("deployType"));
        result.put("valid", isValidAutomation(type, Long.valueOf(req.getParameter("scriptId")), req.getParameter("reqId"), Long.valueOf(req.getParameter("initTime"))));
    }
}
