/*
 * Checksum validator in which every upgrade-related hook does nothing or reports no upgrade: no
 * sub-agent checksums, no upgrade object, an empty OS type, and no upgrade available. Only
 * isValidAutomation does work, accepting plugin and script deployments.
 */
package com.calvodex.itom.agent.servletImpl;

import com.site24x7.plus.client.api.handler.ChecksumValidatorHandler;
import com.site24x7.plus.client.util.AgentRequestObject;
import com.site24x7.plus.server.util.LogsUtil;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.dto.AgentChecksumObject;
import com.site24x7.plus.server.util.dto.ScriptDeployConfig;
import com.site24x7.plus.server.util.enums.AgentOSType;
import com.site24x7.plus.server.util.enums.SubAgentType;
import com.site24x7.plus.util.dto.AgentUpgradeObject;

import java.util.logging.Level;

public class ITOMAgentChecksumValidatorImpl extends ChecksumValidatorHandler
{

	@Override
	 protected void loadSubAgentCheckSumDetails(AgentChecksumObject pagentCheckSumObject)
	{
		// No Implementation
	}
	
	@Override
	 protected AgentUpgradeObject getServerAgentUpgradeObject(AgentOSType pagentOSType)
	{
		// No upgrade object is offered for any OS type.
		return null;
	}
	
	@Override
	 protected String getOSType(AgentRequestObject agentReqObject)
	{
		return "";
	}

	@Override
	protected boolean isUpgradeAvailable(SubAgentType psubAgentType, String pclientAgentVersion, AgentOSType pAgentOSType)
	{
		// Always false, whatever the sub-agent type, client version or OS.
		return false;
	}

	@Override
	protected void updateFSOServerAgentUpgradeError(String pupgradeFailureResp, AgentRequestObject agentRequestObject)
	{
		// No Implementation
	}

	/**
	 * Logs each request at WARNING, then decides by action type alone: PluginDeploy and
	 * ScriptDeploy return true, and any other type returns false. scriptId, reqId and initTime are
	 * only logged. A null pActionType throws NullPointerException at getType().
	 */
	@Override
	protected boolean isValidAutomation(ScriptDeployConfig.DeployType pActionType, Long pScriptId, String pReqId, Long pInitTime)
			throws S247Exception
	{
		LogsUtil.log(Level.WARNING, "[Checksum Validator] :: Received checksum validation request for actionType: "+pActionType.getType()+", scriptId: "+pScriptId+", reqId: "+pReqId+", initTime: "+pInitTime);
		if(pActionType == ScriptDeployConfig.DeployType.PluginDeploy || pActionType == ScriptDeployConfig.DeployType.ScriptDeploy) {
			return true;
		}
		return false;
	}


}
