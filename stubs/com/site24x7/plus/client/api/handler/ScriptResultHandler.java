// Stand-in for the agent-communication framework: the result of a deployed script (JSON body of DeployResultDto fields) or, with "ack", its receipt.
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.DeployResultDto;
import com.site24x7.plus.server.util.dto.ScriptDeployConfig;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public abstract class ScriptResultHandler extends AgentRequestHandler {

    protected abstract void updateDeployActionResult(DeployResultDto resultDto);

    protected abstract void updateDeploymentActionAck(ScriptDeployConfig.DeployType deployType, Long scriptId, Long initTime);

    @Override
    void process(HttpServletRequest req) throws Exception {
        DeployResultDto resultDto = new DeployResultDto(new JSONObject(readBody(req)));
        if (resultDto.isAck()) {
            updateDeploymentActionAck(resultDto.getDeployType(), resultDto.getScriptId(), resultDto.getInitTime());
        } else {
            updateDeployActionResult(resultDto);
        }
    }
}
