/*
 * Caches integrity-hash results per full file path so that a file already verified successfully is
 * not hashed again while it is unchanged. A path outside the whitelist returns 2. A missing file
 * returns 3 and drops its cache entry. Otherwise the AgentMsiHandler hash check runs, and its
 * result is stored with the file's modification time. Only a cached 1 with a matching timestamp is
 * reused; any other cached result forces a new check.
 */
package com.calvodex.opmanager.agent;

import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class AgentIntegrityHandler
{
	private static class FileIntegrityCache
	{
		final int integrityStatus;
		final long lastModifiedTime;

		FileIntegrityCache(int integrityStatus, long lastModifiedTime)
		{
			this.integrityStatus = integrityStatus;
			this.lastModifiedTime = lastModifiedTime;
		}
	}

	/**
	 * Keyed by filePath + separator + fileName. Two threads checking the same file together may
	 * both hash it, and the later put wins.
	 */
	private static final ConcurrentHashMap<String, FileIntegrityCache> FILEVSINTEGRITYMAP = new ConcurrentHashMap<>();

	public static int checkFileIntegrity(String fileName, String filePath)
	{
		String filePathWName = filePath + File.separator + fileName;

		File integrityFile = new File(filePathWName);
		if(!AgentUtil.getInstance().validateWhitelistedPath(integrityFile))
		{
			AgentLogger.printLog(1,"[checkFileIntegrityHash] :: File Operation failed, since filepath is invalid/out of scope. path : "+filePathWName); //No I18N
			return 2;
		}

		FileIntegrityCache cacheData = FILEVSINTEGRITYMAP.get(filePathWName);

		if(!integrityFile.exists())
		{
			FILEVSINTEGRITYMAP.remove(filePathWName);
			return 3;
		}
		if(cacheData == null)
		{
			int integrityResult = AgentMsiHandler.getInstance().checkFileIntegrityHash(fileName, filePath);

			FILEVSINTEGRITYMAP.put(filePathWName, new FileIntegrityCache(integrityResult, integrityFile.lastModified()));
			return integrityResult;
		}

		// Reuse a cached success while the file is unchanged
		if( (cacheData.integrityStatus == 1) && (cacheData.lastModifiedTime == integrityFile.lastModified()))
		{
			return 1;
		}
		int integrityResult = AgentMsiHandler.getInstance().checkFileIntegrityHash(fileName, filePath);

		FILEVSINTEGRITYMAP.put(filePathWName, new FileIntegrityCache(integrityResult, integrityFile.lastModified()));
		return integrityResult;
	}
}
