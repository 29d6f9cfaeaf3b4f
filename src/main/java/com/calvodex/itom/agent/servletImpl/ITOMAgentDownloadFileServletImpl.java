/*
 * Serves files to the ITOM agent through the shared download handler. Unix upgrader files are
 * streamed only after their stored integrity hash matches. Deployment files resolve either to the
 * agent's own unixCustomScript.zip or to a staged file in the conf temp directory.
 * validateDeploymentRequest and fetchDeploymentFile choose that directory the same way, by
 * comparing blockID with the agent key. After a deployment download, doPostProcessingActions
 * clears the served request types from the agent request cache. For a staged file it also drops
 * the stored checksum and deletes the temp file.
 */
package com.calvodex.itom.agent.servletImpl;

import com.adventnet.nms.util.FileConstants;
import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.site24x7.plus.client.api.handler.DownloadFileServletHandler;
import com.site24x7.plus.client.util.AgentRequestObject;
import com.site24x7.plus.client.util.dto.FileConfig;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.enums.S247ErrorCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ITOMAgentDownloadFileServletImpl extends DownloadFileServletHandler {

	@Override
	public void setLogRequestId() {
		// Every request handled here increments the shared request counter in
		// ITOMAgentRequestProcessor.
		ITOMAgentRequestProcessor.incrementReqCount();
	}

	@Override
	public void doPostProcessingActions(HttpServletRequest req, HttpServletResponse response) {
		// Cleanup runs only for DEPLOYMENT actions; any other action type leaves the request cache
		// untouched.
		if (this.getActionType() == DownloadFileServletHandler.ActionType.DEPLOYMENT) {
			String blockID = req.getParameter("blockID");
			// These defaults fit the agent's own custom script download: DOWNLOAD_QUERYCONF is
			// cleared and the DC cache is cleared with it.
			boolean deleteDcCache = true;
			String[] reqTypes = { "DOWNLOAD_QUERYCONF" };
			// A blockID that differs from the agentkey parameter marks a staged-file deploy. For
			// that case EXECUTE_SCRIPT is cleared instead, and the DC cache is kept.
			if (!req.getParameter("agentkey").equals(blockID)) {
				deleteDcCache = false;
				reqTypes = new String[]{"EXECUTE_SCRIPT"};

				AgentMsiHandler.getInstance().removeAgentFileChecksum(blockID);
				String agentTempDirPath = com.adventnet.nms.util.FileConstants.MONAGENT_CONF_DIR+File.separator+"temp";
				// filePath comes straight from the request and may hold separators or "..", which
				// is why the canonical-path check below guards the delete.
				File fileToDelete = new File(agentTempDirPath + File.separator + req.getParameter("filePath"));
				try {
					// The file is deleted only when its resolved path lies strictly inside the
					// resolved temp directory path.
					if (fileToDelete.getCanonicalPath().startsWith(new File(agentTempDirPath).getCanonicalPath() + File.separator)) {
						if (fileToDelete.exists()) {
							fileToDelete.delete();
						}
					}
				} catch (IOException e) {
					// A failed path resolution is only printed; the cache cleanup below still
					// runs.
					e.printStackTrace();
				}
			}

			try {
				// The cache is keyed by the agent key of agentReqObject, not by the agentkey
				// request parameter.
				AgentRequestHandler.getInstance().deleteAgentRequestsForReqType(reqTypes, agentReqObject.getAgentKey(),
						deleteDcCache);
			} catch (Exception dx) {
				// Failures are logged and swallowed, so this method never throws to its caller.
				ITOMAgentLogger.printErr(1,
						"ITOMAgentDownloadFileServletImpl-PostProcessingActions:: Exception occurred while deleting the processed request Types from DO cache. ReqTypes : "
								+ String.join(",", reqTypes) + " Agent : " + agentReqObject.getAgentKey(), dx);
			}
		}
	}

	@Override
	protected FileConfig fetchAgentFile(String url, String type) {

		AgentLogger.printUgrdLog(4,"[ITOMAgentDownloadFileServletImpl] :: fetchAgentFile called with URL: " + url + " AgentKey: " + agentReqObject.getAgentKey());

		try {
			if (url.startsWith("/agent/resources/unix/upgrader")) {
				// Only the last path segment is kept. For example
				// "/agent/resources/unix/upgrader/x/up.sh" becomes "up.sh", so the file is always
				// looked up directly in AGENT_UNIX_UPGRADER_PATH.
				String upgradeFileName = url.substring(url.lastIndexOf('/') + 1);
				int integrityResult = AgentMsiHandler.getInstance().checkFileIntegrityHash(upgradeFileName, AgentConstants.AGENT_UNIX_UPGRADER_PATH);
				// Result code 1 is the only success. Any other code is logged in readable form
				// through getIntegrityErrFormatforCode.
				if (integrityResult == 1) {
					// The opened stream is handed to the caller inside the FileConfig and is not
					// closed here.
					InputStream upgradeFileStream = new FileInputStream(AgentConstants.AGENT_UNIX_UPGRADER_PATH + File.separator + upgradeFileName);
					return new FileConfig(upgradeFileStream, upgradeFileName, null);
				} else {
					AgentLogger.printUgrdErr(1, "[ITOMAgentDownloadFileServletImpl] :: fetchAgentFile - File integrity check failed for file: " + upgradeFileName + " with result code: " + AgentMsiHandler.getIntegrityErrFormatforCode(integrityResult));
				}
			} else {
				AgentLogger.printUgrdLog(1, "[ITOMAgentDownloadFileServletImpl] :: fetchAgentFile - Unsupported URL requested: " + url + " AgentKey: " + agentReqObject.getAgentKey());
			}
		} catch (Exception ex) {
			AgentLogger.printUgrdErr(1, "[ITOMAgentDownloadFileServletImpl] :: fetchAgentFile - Exception while fetching file for URL: " + url + " AgentKey: " + agentReqObject.getAgentKey(), ex);
		}

		return null;
	}

    @Override
    protected FileConfig fetchDeploymentFile(AgentRequestObject agentReqObject, String blockID, String dfsIdParam, String pathParam)  {
        ITOMAgentLogger.printLog(4,"ITOMAgentDownloadFileServletImpl-fetchDeploymentFile:: fetchDeploymentFile called with DFSID: " + dfsIdParam + ", AgentKey: " + agentReqObject.getAgentKey() + ", blockID: " + blockID + ", pathParam: " + pathParam);

		String fileName = null;
		String filePath = com.adventnet.nms.util.FileConstants.MONAGENT_CONF_DIR+File.separator;

		try {
			// If blockID equals the agent key, the file is
			// MONAGENT_CONF_DIR/<blockID>/unixCustomScript.zip. Otherwise it is
			// MONAGENT_CONF_DIR/temp/<pathParam>.
			if (blockID.equals(agentReqObject.getAgentKey())) {
				filePath += blockID;
				fileName = "unixCustomScript.zip";
			} else {
				filePath += "temp";
				fileName = pathParam;
			}

            File deploymentFile = new File(filePath + File.separator + fileName);
            // The trailing separator means the target must lie strictly inside the directory. For
            // example, pathParam "a/b.zip" resolves to temp/a/b.zip and is allowed, while
            // "../x.zip" resolves beside temp and is rejected.
            if (!deploymentFile.getCanonicalPath().startsWith(new File(filePath).getCanonicalPath() + File.separator)) {
                ITOMAgentLogger.printErr(1,"ITOMAgentDownloadFileServletImpl-fetchDeploymentFile:: Requested file is outside the deployment directory. DFSID: " + blockID + " AgentKey: " + agentReqObject.getAgentKey() + " FilePath: " + filePath + " pathParam: " + pathParam);
                return null;
            }

            InputStream scriptFileStream = new FileInputStream(deploymentFile);
            return new FileConfig(scriptFileStream, fileName, null);

		} catch (Exception ex) {
			// A missing file surfaces here as a FileNotFoundException from the stream constructor,
			// is logged, and yields null.
			ITOMAgentLogger.printErr(1,"ITOMAgentDownloadFileServletImpl-fetchDeploymentFile:: Exception while fetching deployment file for DFSID: " + blockID + " AgentKey: " + agentReqObject.getAgentKey() + " FilePath: " + filePath,ex);
		}
		return null;
    }

	@Override
	protected void validateDeploymentRequest(AgentRequestObject agentReqObject, String blockID, String dfsIdParam, String pathParam) throws S247Exception {
		ITOMAgentLogger.printLog(4,"ITOMAgentDownloadFileServletImpl-validateDeploymentRequest:: called with DFSID: " + dfsIdParam + ", AgentKey: " + agentReqObject.getAgentKey() + ", blockID: " + blockID + ", pathParam: " + pathParam);

		String fileChecksumToCheck = null;
		String fileNameToCheck = null;
		String filePathToCheck = com.adventnet.nms.util.FileConstants.MONAGENT_CONF_DIR+File.separator ;
		if (blockID.equals(agentReqObject.getAgentKey())) {
			// this is for Server updated customscript.zip file
			fileNameToCheck = "unixCustomScript.zip";
			try {
				fileChecksumToCheck = AgentRequestHandler.getInstance().getQueryconfChecksum(blockID);
			} catch (Exception e) {
				// A failed checksum lookup escapes as an unchecked RuntimeException rather than an
				// S247Exception.
				throw new RuntimeException(e);
			}
			filePathToCheck += blockID;
		} else {
			// this is for Deploy Staged file request to Agent
			if (pathParam == null || pathParam.isEmpty()) {
				ITOMAgentLogger.printErr(1,"ITOMAgentDownloadFileServletImpl-validateDeploymentRequest:: File path is missing in the request for script deploy. Path: " + pathParam + " blockID: " + blockID + " AgentKey: " + agentReqObject.getAgentKey());
				throw new S247Exception(S247ErrorCodes.INVALID_FILE_REQUEST, "Script Deploy :: File path is missing in the request");
			}
			fileNameToCheck = pathParam;
			// For staged files the expected checksum is looked up by blockID, not by file name.
			fileChecksumToCheck = AgentMsiHandler.getInstance().getExactFileChecksum(blockID);
			filePathToCheck += "temp";
		}

		// This null check covers both branches: no query-conf checksum and no staged-file checksum
		// are rejected alike.
		if (fileChecksumToCheck == null) {
			ITOMAgentLogger.printErr(1,"ITOMAgentDownloadFileServletImpl-validateDeploymentRequest:: No checksum found for the requested deployment file. FileName: " + fileNameToCheck + " FilePath: " + filePathToCheck + " blockID: " + blockID + " AgentKey: " + agentReqObject.getAgentKey());
			throw new S247Exception(S247ErrorCodes.INVALID_FILE_REQUEST, "No checksum found for the requested deployment file");
		}

		// This three-argument form checks against the given checksum, while fetchAgentFile uses
		// the two-argument form.
		int integrityResult = AgentMsiHandler.getInstance().checkFileIntegrityHash(fileNameToCheck, filePathToCheck, fileChecksumToCheck);
		if (integrityResult != 1) {
			ITOMAgentLogger.printErr(1,"ITOMAgentDownloadFileServletImpl-validateDeploymentRequest:: File integrity check failed for the requested deployment file with result code: " + AgentMsiHandler.getIntegrityErrFormatforCode(integrityResult) + " FileName: " + fileNameToCheck + " FilePath: " + filePathToCheck + " AgentKey: " + agentReqObject.getAgentKey());
			throw new S247Exception(S247ErrorCodes.INVALID_FILE_REQUEST, "File integrity check failed for the requested deployment file");
		}

		ITOMAgentLogger.printLog(4,"ITOMAgentDownloadFileServletImpl-validateDeploymentRequest:: File integrity check successful for the requested deployment file. FileName: " + fileNameToCheck + " FilePath: " + filePathToCheck + " AgentKey: " + agentReqObject.getAgentKey());
	}
}
