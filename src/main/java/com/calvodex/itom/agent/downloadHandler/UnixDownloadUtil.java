/*
 * Installs the Unix agent zip from either an uploaded file or a prior download, reporting each
 * outcome as a map of errorCode and errorMsg in which code 1 means success. `handleUnixZipImport`
 * validates an upload (non-empty, exact expected name, at most 300 MB, ZIP signature) and copies
 * it into `AGENT_UNIX_PATH` under the expected name. It then calls `handleImportOperations`, which
 * `UnixDownloadHandler` also calls after downloading. That method runs the integrity hash check,
 * `unzip` and `postImportInvocation` in that order and stops at the first failure.
 */
package com.calvodex.itom.agent.downloadHandler;

import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class UnixDownloadUtil 
{
	
		/**
		 * The `originalFileName`, when given, is checked instead of the file's own name. Each
		 * validation returns its own error code before anything is written to the agent directory.
		 */
		public static Map handleUnixZipImport(File file,String originalFileName) 
		{
	
			Map toret =  new HashMap();
			try {
					// `File.length` returns 0 for a missing file as well as an empty one, so both
					// cases yield 5006.
					if(file == null || file.length() == 0) {
						ITOMAgentLogger.printErr(1, "UnixDownloadUtil.handleUnixZipImport :: Imported file is empty");
						toret.put("errorCode", 5006);
						toret.put("errorMsg", NmsUtil.GetString("webclient.api.security.EMPTY_FILE_NOT_ALLOWED"));
						return toret;
					}
		
					String expectedFileName = "OpManager_FullStack_UnixAgent_v22100.zip";
					String ImportedFileName;
					if (originalFileName != null) {
						ImportedFileName = originalFileName;
					} else {
						ImportedFileName = file.getName();
					}
					
					ITOMAgentLogger.printLog(3, "UnixDownloadUtil.handleUnixZipImport :: Imported file name: " + ImportedFileName + ", Expected file name: " + expectedFileName);
		
					// The match is exact and case-sensitive, so any other spelling of the zip name
					// fails with code 3.
					if(ImportedFileName == null || !(ImportedFileName.equals(expectedFileName))) {
						ITOMAgentLogger.printErr(1, "UnixDownloadUtil.handleUnixZipImport :: Import file's Name is Invalid.");
						toret.put("errorCode", 3);
						toret.put("errorMsg", NmsUtil.GetString("webclient.api.agent.meinfra.file.import.fail.invalidfilename"));
						return toret;
					}			
					
					// 300 * 1024 * 1024 = 314,572,800, which fits in an int before widening to
					// long. A file of exactly that size passes.
					long maxSizeBytes = 300 * 1024 * 1024; //300MB
				    long fileSize = file.length();
				    
				    if (fileSize > maxSizeBytes) {
				        ITOMAgentLogger.printErr(1, "UnixDownloadUtil.handleUnixZipImport :: File size exceeded the limit. Size: " + fileSize + " bytes, Max allowed: " + maxSizeBytes + " bytes");
				        toret.put("errorCode", 5014);
				        toret.put("errorMsg", NmsUtil.GetString("webclient.api.agent.meinfra.file.import.fail.largesize"));
				        return toret;
				    }
					
					// The first two bytes must be 0x50 0x4B, the letters PK that begin a ZIP
					// archive. A file shorter than two bytes leaves zeros in the array and so
					// fails the check.
					try (InputStream in = new FileInputStream(file)) {
						byte[] magic = new byte[4];
						in.read(magic);
					    if (magic[0] != 0x50 || magic[1] != 0x4B) {
					    	ITOMAgentLogger.printErr(1, "UnixDownloadUtil.handleUnixZipImport :: Invalid ZIP file content");
							toret.put("errorCode", 5015);
							toret.put("errorMsg", NmsUtil.GetString("webclient.api.agent.meinfra.file.import.fail.invalidcontent"));
							return toret;
					    }
					}
		
					File tmp = new File(AgentConstants.AGENT_UNIX_PATH);
					if (!tmp.exists()) {
						tmp.mkdirs();
					}
		
					// The copy always takes the expected name, replacing any zip already in the
					// directory.
					File destFile = new File(AgentConstants.AGENT_UNIX_PATH, expectedFileName);
		
					// WRITE IMPORTED FILE TO DESTINATION
					try (InputStream fin = new FileInputStream(file);
						 FileOutputStream fout = new FileOutputStream(destFile)) 
					{
						byte[] buffer = new byte[8192];
						int bytesRead;
						while ((bytesRead = fin.read(buffer)) != -1) {
							fout.write(buffer, 0, bytesRead);
						}
					} catch (Exception e) {
						ITOMAgentLogger.printErr(1, "UnixDownloadUtil.handleUnixZipImport :: Error writing ZIP file to destination", e);
						// A copy failure returns here with the save message. It shares code 5268
						// with the outer catch and is distinguished only by errorMsg.
						toret.put("errorCode", 5268);
						toret.put("errorMsg", NmsUtil.GetString("webclient.api.agent.meinfra.file.import.fail.save"));
						return toret;
					}
					// The import result replaces the map, so the caller receives the checksum,
					// unzip or version outcome.
					toret = handleImportOperations();
					
			} catch (Exception e) {
				ITOMAgentLogger.printErr(1, "UnixDownloadUtil.handleUnixZipImport :: Exception occurred during UNIX agent Import process", e);
				toret.put("errorCode", 5268);
				toret.put("errorMsg", NmsUtil.GetString("webclient.api.agent.meinfra.file.import.fail.default"));
			}
			return toret;
		}
		
		/**
		 * Exceptions from the integrity, unzip and version calls propagate to the caller. Both
		 * callers wrap this method in their own catch.
		 */
		public static Map handleImportOperations() throws Exception 
		{
	
			Map toret =  new HashMap();
	        
			// CHECK FILE CHECKSUM VALIDATION
				String zipFileName = "OpManager_FullStack_UnixAgent_v22100.zip";
				String zipFile = AgentConstants.AGENT_UNIX_PATH + File.separator + zipFileName;
				// A status of 1 means the hash matched. Status 2 also deletes the zip so the bad
				// copy is not reused; other failing statuses leave it in place. The status is
				// turned into text through `getIntegrityErrFormatforCode` for the 8113 message.
				int checksumStatus = AgentMsiHandler.getInstance().checkFileIntegrityHash(zipFileName, AgentConstants.AGENT_UNIX_PATH);
				if (checksumStatus != 1) {
					ITOMAgentLogger.printErr(1, "UnixDownloadUtil.handleImportOperations :: Checksum Validation FAILED. Status=" + checksumStatus);
					if (checksumStatus == 2) {
						new File(zipFile).delete();
					}
					toret.put("errorCode", 8113);
					toret.put("errorMsg", MessageFormat.format(NmsUtil.GetString("webclient.api.agent.meinfra.file.import.fail.checksum"), AgentMsiHandler.getIntegrityErrFormatforCode(checksumStatus)));
					return toret;
				}
	
				// UNZIP THE AGENT ZIP FILE
	            if (!unzip(zipFile, AgentConstants.AGENT_UNIX_PATH)) {
	                ITOMAgentLogger.printErr(1, "UnixDownloadUtil.handleImportOperations :: UNZIP FAILED");
	                toret.put("errorCode", 4);
	                toret.put("errorMsg", NmsUtil.GetString("webclient.api.agent.meinfra.file.import.fail.unzip"));
	                return toret;
	            }	
					
					
				// A failed version check returns 5268 with the non-latest-version message.
				if(!postImportInvocation()) {
					toret.put("errorCode", 5268);
					toret.put("errorMsg", NmsUtil.GetString("webclient.api.agent.meinfra.file.import.fail.nonlatestversion")); 
					return toret;
				}
				ITOMAgentLogger.printLog(3, "UnixDownloadUtil.handleUnixZipImport :: Operation completed successfully!!!");
				toret.put("errorCode", 1);
				toret.put("errorMsg", NmsUtil.GetString("webclient.api.agent.meinfra.file.import.success"));
				return toret;
		}
		
		/**
		 * Returns false at the first entry that would land outside the destination or on any
		 * exception. Entries extracted before that point stay on disk.
		 */
		public static boolean unzip(String zipFilePathWName, String destPathToExtract)
		{
			ITOMAgentLogger.printLog(3, "UnixDownloadUtil.unzip :: Unzip started for: " + zipFilePathWName);
	        File dir = new File(destPathToExtract);
	        if (!dir.exists()) {
	            dir.mkdirs();
	        }	        
	        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePathWName))) {
	            ZipEntry entry;
	            while ((entry = zis.getNextEntry()) != null) {
	            	String entryName = entry.getName().replace('\\','/');
	            	// Canonical resolution collapses ".." segments. For example, with destination
	            	// /opt/agent the entry "../x" resolves to /opt/x and is rejected. Appending
	            	// the separator to the prefix also rejects a sibling such as /opt/agent2.
	            	String canonicalDestinationFilepath = new File(destPathToExtract + File.separator + entryName).getCanonicalPath();
	                if (!canonicalDestinationFilepath.startsWith(dir.getCanonicalPath() + File.separator)) {
	                    ITOMAgentLogger.printErr(1, "UnixDownloadUtil.unzip :: Zip Entry is outside of the target directory: " + entry.getName());
	                    return false;
	                }
	                File newFile = new File(dir, entry.getName());
	                if (entry.isDirectory()) {
	                    newFile.mkdirs();
	                } else {
	                    // Parent directories are created first because a file entry can appear
	                    // without a preceding directory entry.
	                    new File(newFile.getParent()).mkdirs();
	                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
	                        byte[] buffer = new byte[1024];
	                        int len;
	                        // `ZipInputStream.read` reads only the current entry and returns -1 at
	                        // that entry's end, which ends this loop.
	                        while ((len = zis.read(buffer)) > 0) {
	                            fos.write(buffer, 0, len);
	                        }
	                    }
	                }
	            }
	            return true;
	        } catch (Exception ex) {
	            ITOMAgentLogger.printErr(1, "UnixDownloadUtil.unzip :: Error occured while unzip: " + zipFilePathWName, ex);
	            return false;
	        }
		}
		
		/**
		 * Asks `AgentUpgradeHandler` whether the agent is at the latest version. If it is, the old
		 * agent directory and the zip are removed; if not, both are kept and only an error is
		 * logged. The returned flag decides between code 1 and 5268 in `handleImportOperations`.
		 */
		public static boolean postImportInvocation()
		{
			boolean isAgentInLatestVersion = AgentUpgradeHandler.getInstance().isMEInfraAgentInLatestVersion();
			if(isAgentInLatestVersion) {
				OpManagerUtil.getInstance().deleteDirectory(AgentConstants.AGENT_UNIX_OLD_PATH);
				new File(AgentConstants.AGENT_UNIX_PATH + File.separator + "OpManager_FullStack_UnixAgent_v22100.zip").delete();
			}else {
				ITOMAgentLogger.printErr(1, "UnixDownloadUtil.postImportInvocation :: MEInfra Agent is not in Latest Version, even after successful download too!!!");
			}
			return isAgentInLatestVersion;
		}

}
