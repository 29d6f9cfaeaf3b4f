/*
 * Handles script deployment results that an agent reports back. For script-deploy results, the
 * handler builds a result record keyed by agent, script and end time, and passes it through the
 * shared details utility. It then hands the first converted entry to the request handler to close
 * the monitor's pending "EXECUTE_SCRIPT" request, and finally removes the temporary test script
 * file. Other deploy types and acknowledgements are only logged. Every exception ends in the outer
 * catch and is logged, not rethrown.
 */
package com.calvodex.itom.agent.servletImpl;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.site24x7.plus.client.api.handler.ScriptResultHandler;
import com.site24x7.plus.client.util.dto.DeployResultDto;
import com.site24x7.plus.server.util.dto.ScriptDeployConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ITOMAgentScriptResultHandlerImpl extends ScriptResultHandler {

	@Override
	protected void updateDeployActionResult(DeployResultDto resultDto) {
		try {
			ITOMAgentLogger.printLog(1, "[ITOMAgentScriptResultHandlerImpl] :: updateDeployActionResult called with DeployResultDto: scriptId=" + resultDto.getScriptId() + ", initTime=" + resultDto.getInitTime() + ", deployType=" + (resultDto.getDeployType() != null ? resultDto.getDeployType().getType() : null) + ", actionName=" + resultDto.getActionName() + ", startTime=" + resultDto.getStartTime() + ", endTime=" + resultDto.getEndTime() + ", duration=" + resultDto.getDuration() + ", status=" + resultDto.getStatus() + ", deployResult=" + resultDto.getDeployResult() + ", errorMsg=" + resultDto.getErrorMsg());

			// Only script-deploy results are acted on; for any other deploy type the call ends
			// after the log line.
			if (resultDto.getDeployType() == ScriptDeployConfig.DeployType.ScriptDeploy) {
				Vector stResult = new Vector();
				Map scriptMap = new HashMap();
				scriptMap.put("MONITOR_NAME", "SCRIPT_TESTMONITOR");
				scriptMap.put("AGENTKEY", agentReqObject.getAgentKey());
				// The deploy end time is sent as the collection time, stored as a string like the
				// script id.
				scriptMap.put("DATACOLLECTTIME", String.valueOf(resultDto.getEndTime()));
				scriptMap.put("SCRIPTID", String.valueOf(resultDto.getScriptId()));
				scriptMap.put("ERRORMSG", resultDto.getErrorMsg());
				scriptMap.put("OUTPUTDATA", resultDto.getDeployResult());

				// A status of 1 is the only success case and becomes exit code 0; any other
				// status, such as 2, becomes exit code 1.
				if (resultDto.getStatus() == 1) {
					scriptMap.put("EXIT_CODE", 0);
				} else {
					scriptMap.put("EXIT_CODE", 1);
				}
				// stResult is read right after this call, and only its first element is used.
				AgentDetailsUtil.getInstance().processJSONString(scriptMap, stResult);

				Map dataMap = null;
				// If nothing was added to stResult, dataMap stays null and null is passed on as
				// the request data.
				if (!stResult.isEmpty()) {
					dataMap = (Map) stResult.get(0);
				}

				// A failure here is wrapped and caught by the outer catch, so it is logged and the
				// temp file below is not deleted.
				try {
					AgentRequestHandler.getInstance().setAndDeleteAgentRequest(resultDto.getMonitorId(), "EXECUTE_SCRIPT", dataMap, true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				// For scriptId 7 and monitorId 42, the name ends in "OpManager_Script_Test_7_42"
				// under agent/conf/temp in the root directory.
				File testScriptFile = new File(PureUtils.rootDir + "agent" + File.separator + "conf" + File.separator + "temp" + File.separator + "OpManager_Script_Test_" + resultDto.getScriptId() + "_" + resultDto.getMonitorId());
				// Canonical paths resolve any ".." parts before the check, so the file is deleted
				// only when its resolved path begins with the resolved conf directory path.
				if (testScriptFile.getCanonicalPath().startsWith(new File(FileConstants.MONAGENT_CONF_DIR).getCanonicalPath())) {
					if (testScriptFile.exists()) {
						testScriptFile.delete();
					}
				} else {
					ITOMAgentLogger.printLog(1,"ITOMAgentScriptResultHandlerImpl.updateDeployActionResult :: File deletion Skipped, since filepath is invalid/out of scope. filePath: " + testScriptFile);
				}
			}
		} catch (Exception ex) {
			ITOMAgentLogger.printErr(1, "ITOMAgentScriptResultHandlerImpl.updateDeployActionResult :: Exception while processing deploy action result for scriptId: " + resultDto.getScriptId() + " MonitorId: " + resultDto.getMonitorId(), ex);
		}
	}

	@Override
	protected void updateDeploymentActionAck(ScriptDeployConfig.DeployType deployType, Long scriptId, Long initTime) {
		// Acknowledgements need no action here and are only logged.
		ITOMAgentLogger.printLog(1, "[ITOMAgentScriptResultHandlerImpl] :: updateDeploymentActionAck called with deployType: " + deployType.getType() + ", scriptId: " + scriptId + ", initTime: " + initTime);
	}
}
