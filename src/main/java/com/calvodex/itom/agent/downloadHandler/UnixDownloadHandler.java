/*
 * Fetches the Unix agent zip from a fixed URL when the current copy fails the integrity check,
 * then hands it to `UnixDownloadUtil.handleImportOperations` for checksum, unzip and version
 * checks. `initUnixFileDownload` builds an audit record first. It writes that record when the
 * download fails, or once at the end with either the import result's message or a default failure
 * message. When the integrity check already reports success, it returns without downloading or
 * auditing. `downloadFile` saves to the same fixed file name that `UnixDownloadUtil` reads, so the
 * name in both places must stay identical.
 */
package com.calvodex.itom.agent.downloadHandler;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

public final class UnixDownloadHandler 
{
	
	/**
	 * The version-bearing zip name in this URL matches the local file name used in `downloadFile`
	 * and in `UnixDownloadUtil`.
	 */
	private static final String UNIX_AGENT_DOWNLOAD_URL = "https://downloads.example/unix-agent/OpManager_FullStack_UnixAgent_v22100.zip";
	
    private UnixDownloadHandler() {}
    
	public static void initUnixFileDownload() 
	{
		ITOMAgentLogger.printLog(3, "UnixDownloadHandler.initUnixFileDownload :: Initiating Unix File Download");
		// TIME and OPERATIONID are stored as strings and LEVEL as an Integer. `Properties.put`
		// accepts any object, so the types go through unchanged.
		Properties auditProps = new Properties();
		auditProps.put("TIME",  System.currentTimeMillis()+"");
        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.agent.meinfra.file.import")+"");
        auditProps.put("LEVEL", 3);
        
		try {
				AgentMsiHandler agentMsiHandler = AgentMsiHandler.getInstance();
				String integrityResult = agentMsiHandler.getFileIntegrityforUnix();
				ITOMAgentLogger.printLog(3, "UnixDownloadHandler.initUnixFileDownload :: Current Integrity Result : "+integrityResult);
				// Returning here skips the audit entry entirely, so an already valid copy leaves
				// no audit trace.
				if("INTEGRITY_SUCCESS".equals(integrityResult)) {
					ITOMAgentLogger.printLog(3,"UnixDownloadHandler.initUnixFileDownload Integrity OK. No further download required.");
					return;
				}
				ITOMAgentLogger.printLog(3, "UnixDownloadHandler.initUnixFileDownload :: Attempting to download file from URL : "+UNIX_AGENT_DOWNLOAD_URL);
				// On failure this branch audits and returns at once, so the audit call at the end
				// of the method is not made a second time.
				if(!downloadFile()) {
					ITOMAgentLogger.printErr(1, "UnixDownloadHandler.initUnixFileDownload :: Download FAILED. URL : "+UNIX_AGENT_DOWNLOAD_URL);
					auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.agent.meinfra.file.import.fail.download"));
					AuditUtil.getInstance().auditEntry(auditProps);
					return;
				}
				// Start processing.
				Map toret = UnixDownloadUtil.handleImportOperations();
				// The description comes from the import map's errorMsg on both success and
				// failure; the errorCode is not recorded in the audit.
				auditProps.put("DESCRIPTION", (String) toret.get("errorMsg"));
			} catch (Exception e) {
			ITOMAgentLogger.printErr(1, "UnixDownloadHandler.initUnixFileDownload :: Exception occurred during UNIX agent Download", e);
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.agent.meinfra.file.import.fail.default"));
		}
		// Reached after a completed import attempt or after an exception, giving one audit entry
		// for either outcome.
		AuditUtil.getInstance().auditEntry(auditProps);
	}

	/**
	 * Overwrites any existing zip under `AGENT_UNIX_PATH` and reports any exception as false, so
	 * callers only see success or failure.
	 */
	private static boolean downloadFile() 
	{
		try {
			File dwnFile = new File( AgentConstants.AGENT_UNIX_PATH + File.separator + "OpManager_FullStack_UnixAgent_v22100.zip");
			File destDir = new File(AgentConstants.AGENT_UNIX_PATH);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			URL url = new URL(UNIX_AGENT_DOWNLOAD_URL);
			// The try-with-resources closes both streams before success is logged. The loop copies
			// 8192-byte chunks until `read` returns -1 at end of stream.
			try (InputStream in = url.openStream(); FileOutputStream out = new FileOutputStream(dwnFile)) {
				byte[] buffer = new byte[8192];
				int bytesRead;
				while ((bytesRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, bytesRead);
				}
			}
			ITOMAgentLogger.printLog(4, "UnixDownloadHandler.downloadFile :: Download completed: Url : " + UNIX_AGENT_DOWNLOAD_URL);
			return true;
		} catch (Exception e) {
			ITOMAgentLogger.printErr(1, "UnixDownloadHandler.downloadFile :: Download error for Url : " + UNIX_AGENT_DOWNLOAD_URL, e);
			return false;
		}
	}

}
