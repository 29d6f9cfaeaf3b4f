/*
 * Declares what an export implementation supplies: adding and updating history entries,
 * scheduling, removal, status and progress counters, and stored params, password and name. It also
 * covers per-user settings, file naming and file info, checks on download and stopping, PDF index
 * customisation, and a zip4j output stream for child exports. Exports are addressed by exportId,
 * history entries by historyId and settings by userId. Every method is declared to throw
 * Exception, so callers must handle failures from any implementation.
 */
package com.calvodex.ads.fw.common.export.adapter;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ExportAdapter {
	long addToHistory(long exportId, JSONObject historyDetails) throws Exception;

	void updateExportHistory(long exportId, JSONObject historyDetails) throws Exception;

	boolean scheduleExport(long exportId, long userId, boolean isScheduledExport) throws Exception;

	void remove(Long userId, Long exportId) throws Exception;
        boolean removeAll(Long userId) throws Exception;

	/**
	 * The three getHistory overloads differ in what they return: an array for a user and export, a
	 * single entry found by historyId and rendered with a client time zone, or a single object for
	 * an export alone.
	 */
	JSONArray getHistory(Long userId, Long exportId) throws Exception;

	JSONObject getHistory(Long historyId, Long exportId, String clientTimeZone, Long userId) throws Exception;

	JSONObject getHistory(Long exportId) throws Exception;

	/**
	 * Each further overload adds to the arguments: first a child report id, then a status table
	 * name together with a primitive report id.
	 */
	void updateExportStatus(Long exportId, String status) throws Exception;

	void updateExportStatus(Long exportId, String status, Long childReportId) throws Exception;

	void updateExportStatus(Long exportId, String status, String statusTable, long reportId) throws Exception;

	JSONObject getExportParams(Long exportId) throws Exception;

	void setExportParams(Long exportId, JSONObject params) throws Exception;

	void setExportPassword(Long exportId, JSONObject params) throws Exception;

	void setExportName(Long exportId, String exportName) throws Exception;

	void updateTotalEntries(long exportId, long totalEntries) throws Exception;

	long getTotalEntries(long exportId) throws Exception;

	long getCompletedCount(long exportId) throws Exception;

	boolean updateExportedEntries(long exportId, long exportRecords) throws Exception;

	@Deprecated
	String getFileName(Long exportId, boolean refactorName) throws Exception;
                
        String getExportStatus(long exportId) throws Exception;

	JSONObject getExportDetails() throws Exception;

	JSONObject getExportSetting(long userId, long exportId) throws Exception;

	void addUpdateExportSetting(JSONObject exportSetting, long userId) throws Exception;

	String getDefaultDescription(Long exportId) throws Exception;

	Boolean getDefaultLogoInHeadersSetting(Long exportId) throws Exception;

	String formReadableFileName(String rawFileName) throws Exception;

	JSONObject getFileInfo(Long historyId, boolean pdf) throws Exception;

	boolean isExportDownloadAllowed(JSONObject exportDetails) throws Exception;

	boolean shouldStopExport(long exportCount) throws Exception;

	JSONObject customisePdfIndexPage(JSONObject exportCustomisationDetails) throws Exception;

	/**
	 * Returns zip4j's ZipOutputStream type; the zip password and the array of child ids are handed
	 * to the implementation unchanged.
	 */
	ZipOutputStream getZipChildExportHandler(Long exportId, Long reportId, JSONArray childIds, String fileName, String zipPassword) throws Exception;
}
