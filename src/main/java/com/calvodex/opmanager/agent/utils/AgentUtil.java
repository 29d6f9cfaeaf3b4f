package com.calvodex.opmanager.agent.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.plugin.AESEncryptionUtil;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathConstants;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathDBUtils;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorObject;
import com.adventnet.me.opmanager.server.filefolder.FolderMonitorObject;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.service.NTService;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.service.WinServicesDBUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.whitelist.handler.WhitelistHandler;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogUtil;
import com.adventnet.me.opmanager.server.wmi.DCUtil;
import com.adventnet.me.opmanager.simulatedata.SimulateData;
import com.adventnet.me.opmanager.statuspoll.OpmStatusPollDAO;
import com.adventnet.me.opmanager.topodb.DCObject;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.me.opmanager.wmi.WMIServicesPoller;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRemInstaller;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.server.re.discovery.DiscoveryActionTopoListener;
import com.calvodex.opmanager.server.re.rules.RuleAPI;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.server.websocket.NCEndPoint;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.server.cache.AlarmCache;
import com.me.opmanager.server.cache.CredentialCacheUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.DefaultTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opmanager Agent Utility Class
 * <p>
 * Helpers for agent-managed devices. Failures are logged or printed and turned into neutral
 * results rather than thrown to callers.
 */
public class AgentUtil {

	/**
	 * Lazily created singleton returned by getInstance; the static helpers don't need it, but
	 * instance methods such as initDeployAgent, deleteAgentDetails, setAgentProperty and
	 * triggerAgentUpgrade are called on it.
	 */
	private static AgentUtil utilInstance = null;
	/**
	 * AES helper keyed with the external "monagentEncryptionKey". It is loaded in the constructor
	 * on non-Windows builds and again on demand by getAESEncryptStr and getAESDecryptStr while it
	 * is still null. Windows builds never touch it, because both methods hand off to
	 * AgentRemInstaller there.
	 */
	private static AESEncryptionUtil aesUtil = null;
	/**
	 * Set by checkLicenseForAgents when the number of agents whose STATUS is not 1 is above
	 * currentLicenseCount; updateAgentLicenseCount can only clear it, never set it.
	 */
	public static boolean isLicenseLimitExceeds = false;
	/**
	 * Licensed agent limit: -1 when the license says "unlimited", 5 when no "Agents" module is
	 * present, otherwise the parsed NumberOfAgents value.
	 */
	public static int currentLicenseCount = 0;

	/**
	 * synchronized so that two threads calling first at the same moment can't each build an
	 * instance and load the cipher key twice.
	 */
	public static synchronized AgentUtil getInstance() {
		if (utilInstance == null) {
			utilInstance = new AgentUtil();
		}
		return utilInstance;
	}

	private AgentUtil() {
		// Construction runs the one-time cipher setup, so the first getInstance call pays for
		// loading the key.
		init();
	}

	private void init() {
		try {
			// Windows builds encrypt through AgentRemInstaller, so only other builds need the AES
			// helper. If loading the key fails, the error is printed and aesUtil stays null, and
			// getAESEncryptStr retries the load later.
			if(!AgentConstants.isOPMWindows) {
				loadAESCipherUtil();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Copies each request parameter into a Properties object. getParameter returns only the first
	 * value of a repeated parameter, so for a name sent twice only its first occurrence is kept.
	 */
	public static Properties getRequestParameters(HttpServletRequest req) {
		Properties reqProps = new Properties();
		Enumeration en = req.getParameterNames();
		while (en.hasMoreElements()) {
			String paramName = "" + en.nextElement();
			reqProps.setProperty(paramName, req.getParameter(paramName));
		}
		return reqProps;
	}

	/**
	 * Returns server time minus the agent's epoch-seconds timestamp, with a 10 second allowance
	 * taken off positive gaps; a timestamp that doesn't parse gives "0".
	 */
	public static String calculateTimeDiff(String timeStampInSec) {
		try {
			long serverTime = (System.currentTimeMillis() / 1000);
			long agentTime = Long.parseLong(timeStampInSec);
			// Worked values: a gap of 7 becomes 0, 10 becomes 0, 11 becomes 1 and 100 becomes 90.
			// Zero and negative gaps (agent clock ahead of the server) pass through unchanged, so
			// -7 is returned as "-7".
			long diff = serverTime - agentTime;
			
			// If the difference is less than 10 sec - we treat it as zero
			// If the difference is greater than 10 sec - we return diff-10 sec
			
			if(diff>0 && diff < 11){
				diff = 0L;
			}else if(diff>10){
				diff = diff-10;
			}
			return String.valueOf(diff);
		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		}
	}

	/**
	 * Copies the reply values into HTTP headers for the agent. The session id, FileID, both
	 * checksums and TT_CS are removed from resProps once sent, so a caller that reuses resProps
	 * afterwards no longer finds them there. A missing TIMEDIFF is sent as "0" and a missing
	 * INITIATE_AGENT_UPGRADE as "FALSE".
	 */
	public static void flushResponse(HttpServletResponse response, Properties resProps){
		if(resProps.containsKey("AGENT_SESSIONID")){
			response.setHeader("AGENT_SESSIONID", resProps.getProperty("AGENT_SESSIONID","")); //No I18N
			resProps.remove("AGENT_SESSIONID"); //No I18N
		}
		// agentKey, status and errorCode are always written, unlike the optional keys that are
		// copied only when present.
		response.setHeader("agentKey", resProps.getProperty("AGENT_KEY")); //No I18N
		response.setHeader("timeDiff", resProps.getProperty("TIMEDIFF","0")); //No I18N
		if(resProps.containsKey("FileID")){
			response.setHeader("FileID", resProps.getProperty("FileID","")); //No I18N
			resProps.remove("FileID");
		}
		response.setHeader("status", resProps.getProperty("STATUS")); //No I18N
		response.setHeader("errorCode", resProps.getProperty("ERROR_CODE")); //No I18N
		response.setHeader("AGENT_UPGRADE", resProps.getProperty("INITIATE_AGENT_UPGRADE","FALSE")); //No I18N
		if(resProps.containsKey("FILEOPM_CHECKSUM")){
			response.setHeader("FILEOPM_CHECKSUM", resProps.getProperty("FILEOPM_CHECKSUM","")); //No I18N
			resProps.remove("FILEOPM_CHECKSUM");
		}
		if(resProps.containsKey("TT_CS")){
			response.setHeader("TT_CS", resProps.getProperty("TT_CS","")); //No I18N
			resProps.remove("TT_CS");
		}
		// The two monitor count limits and AGENT_UID are sent but left in resProps, unlike the
		// checksum and id keys around them.
		if(resProps.containsKey("MAX_NP_MONITOR_COUNT")){
			response.setHeader("MAX_NP_MONITOR_COUNT", resProps.getProperty("MAX_NP_MONITOR_COUNT","3")); //No I18N
		}
		if(resProps.containsKey("MAX_SCRIPT_MONITOR_COUNT")){
			response.setHeader("MAX_SCRIPT_MONITOR_COUNT", resProps.getProperty("MAX_SCRIPT_MONITOR_COUNT","3")); //No I18N
		}
		if(resProps.containsKey("FOLDEROPM_CHECKSUM")){
			response.setHeader("FOLDEROPM_CHECKSUM", resProps.getProperty("FOLDEROPM_CHECKSUM","")); //No I18N
			resProps.remove("FOLDEROPM_CHECKSUM");
		}
		if(resProps.containsKey("AGENT_UID")){
			response.setHeader("AGENT_UID", resProps.getProperty("AGENT_UID")); //No I18N
		}
	}

	/**
	 * Parses a JSON object string into nested HashMaps and ArrayLists through getMap and getList;
	 * text that isn't a JSON object throws from the JSONObject constructor.
	 */
	public static Map<String, Object> jsonToMap(String jsonStr) throws Exception {
		JSONObject jsonObj = new JSONObject(jsonStr);
		Map<String, Object> map = getMap(jsonObj);
		return map;
	}

	/**
	 * Recursive: a nested object becomes a Map and a nested array a List, so callers see only
	 * java.util collections and plain values. The result is a HashMap, so the key order of the
	 * JSON text is not kept.
	 */
	private static Map<String, Object> getMap(JSONObject jsonObj) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator keysIter = jsonObj.keys();
		while (keysIter.hasNext()) {
			String key = (String) keysIter.next();
			Object value = jsonObj.get(key);
			if (value instanceof JSONObject) {
				value = getMap((JSONObject) value);
			} else if (value instanceof JSONArray) {
				value = getList((JSONArray) value);
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Array counterpart of jsonToMap; the top-level text must be a JSON array.
	 */
	public static List jsonToList(String jsonStr) throws Exception {
		JSONArray jsonArr = new JSONArray(jsonStr);
		List list = getList(jsonArr);
		return list;
	}

	/**
	 * Keeps element order; nested arrays and objects are converted recursively through getList and
	 * getMap, so arrays of objects come back as lists of maps.
	 */
	private static List getList(JSONArray jsonArr) throws Exception {
		List list = new ArrayList();
		int len = jsonArr.length();
		for (int i = 0; i < len; i++) {
			Object value = jsonArr.get(i);
			if (value instanceof JSONArray) {
				value = getList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = getMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * Serialises the map through mapToJSON and then encrypts the whole JSON text with
	 * getAESEncryptStr, so the output follows that method's Windows or AES path.
	 */
	public static String mapToJSONEncrypted(Map<String, Object> map) throws Exception {
		return getAESEncryptStr(mapToJSON( map));
	}

	/**
	 * Reverse of jsonToMap: nested Maps and Lists become JSONObjects and JSONArrays before
	 * toString.
	 */
	public static String mapToJSON(Map<String, Object> map) throws Exception {
		JSONObject jsonObj = mapToJSONObject(map);
		return jsonObj.toString();
	}

	/**
	 * Keys must be Strings; a value that is neither Map nor List is handed to JSONObject.put as it
	 * is.
	 */
	private static JSONObject mapToJSONObject(Map<String, Object> map) throws Exception {
		JSONObject jsonObj = new JSONObject();
		int initSize = map.size();
		for (String key : map.keySet()) {
			Object value = map.get(key);
			if (value instanceof Map) {
				value = mapToJSONObject((Map<String, Object>) value);
			} else if (value instanceof List) {
				value = listToJSONArray((List<Object>) value);
			}
			jsonObj.put(key, value);
		}
		return jsonObj;
	}
	
	public static String listToJSON(List list) throws Exception{
		JSONArray jsonArr = listToJSONArray(list);
		return jsonArr.toString();
	}

	/**
	 * Mirror of getList for output. Each value that is neither List nor Map is logged at level 3
	 * before being added, so a long list of plain values writes one log line per element.
	 */
	private static JSONArray listToJSONArray(List list) throws Exception {
		JSONArray jsonArr = new JSONArray();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			Object value = list.get(i);
			if (value instanceof List) {
				value = listToJSONArray((List) value);
			} else if (value instanceof Map) {
				value = mapToJSONObject((Map) value);
			} else {
				AgentLogger.printLog(3,"else in listToJSONArray :: value"+value); // No i18n
			}
			jsonArr.put(value);
		}
		return jsonArr;
	}
	
	// Writes the agent's queryconf workflow file and packs it with the script files into queryconf.zip
	public static boolean createJsonFile(String agentKey, String agentDevMoName){
		// Returns true only when queryconf.zip was written. Any earlier failure (bad key, monitor
		// lookup error, null monitor map) returns false before a file is touched, so an existing
		// queryconf.txt and queryconf.zip stay on disk unchanged.
		String agentFolderPath = "", qcFileName = "", zipFile = "";
		File agentKeyFolder = null, qcFile = null;
		Map jsonMap = null, devMonMap = null;
	    List queries = new LinkedList(), workFlows = new LinkedList(), zipFileNameList = new ArrayList();
		boolean isZipCreated = false;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try{
			// The folder is rootDir/agent/conf/<agentKey>, the same layout used for the
			// DOWNLOAD_URL in sendDownLoadRequestForAgentKey, by the NTP script writer and by
			// deleteJsonFile.
			agentFolderPath = PureUtils.rootDir + "agent" + File.separator + "conf" + File.separator + agentKey;
			qcFileName = "queryconf.txt"; // No  i18n
			agentKeyFolder = new File(agentFolderPath);
			qcFile = new File(agentFolderPath + File.separator + qcFileName);
			
			// The agent key must be all digits, and the canonical path of the target file must lie
			// under MONAGENT_CONF_DIR. A key such as "..\x" fails the digit test, and in that case
			// nothing is created or written.
			if(APIUtil.getInstance().isNumber(agentKey) && qcFile.getCanonicalPath().startsWith(new File(FileConstants.MONAGENT_CONF_DIR).getCanonicalPath())){
				if (!agentKeyFolder.exists()) {
					// mkdirs creates the agent folder on first use. Its result isn't checked, so a
					// failure shows up later as an exception when queryconf.txt is opened.
					agentKeyFolder.mkdirs();
				}
			}else{
				AgentLogger.printErr(1,"ConstructQueryconf:: File Operation Skipped, since filepath is invalid/out of scope. FilePath: "+qcFile.getCanonicalPath());  // NO I18N
				return false;
			}
			
			jsonMap = new LinkedHashMap();
			workFlows = new LinkedList();
			queries = new LinkedList();
			zipFileNameList = new ArrayList();

			 try {
			 	// getAllMonitorsforDevice throws when the device isn't in the device cache; that
			 	// case and any other lookup error end here with false.
			 	devMonMap = getAllMonitorsforDevice(agentKey, agentDevMoName);
			 } catch (Exception mp) {
			 	AgentLogger.printErr(1, "ConstructQueryconf:: Exception occured while constructing Monitors data for Queryconf", mp);  // NO I18N
			 	return false;
			}
			if(devMonMap == null){
				AgentLogger.printErr(1,"ConstructQueryconf:: Unable to fetch device details for agent: "+agentKey+" devName: "+agentDevMoName+", hence Skipping Queryconf request!!!"); // No i18n
				return false; 
			}
			// An empty monitor map still produces a queryconf.txt whose WorkFlows list is empty,
			// and the zip is still built.
			if (!devMonMap.isEmpty()) {
				if (devMonMap.containsKey("queries")) {
					queries = (List) devMonMap.get("queries");
				}
				if (devMonMap.containsKey("scriptFileNameList")) {
					zipFileNameList = (List) devMonMap.get("scriptFileNameList");
				}
			}
			
			     //jsonMap Construction Start....
			 // For Queryconf -> Workflow Conf.
			    Iterator it = queries.iterator();
			    // Each query map becomes its own workflow named "default" with order 600 and the
			    // query's own interval. For example, two queries with intervals 5 and 15 give
			    // WorkFlows [{wfname:default, interval:5, recordSetName:[q1], order:600},
			    // {wfname:default, interval:15, recordSetName:[q2], order:600}].
			    Map recordSetInfo;
			    List wfList;
			    Map newRecordSet;
			    while(it.hasNext()){
			     wfList = new LinkedList();
			    	recordSetInfo = new LinkedHashMap();
			    	newRecordSet = (Map) it.next();
					wfList.add(newRecordSet);
			    	recordSetInfo.put("wfname", "default");  // No i18N
			    	// The event log entry built in getAllMonitorsforDevice has no "interval" key,
			    	// so its workflow gets null here, which JSONObject.put leaves out of the
			    	// written JSON.
			    	recordSetInfo.put("interval", (Integer) newRecordSet.get("interval")); // No i18N
			    	recordSetInfo.put("recordSetName", wfList);   // No i18N
			    	recordSetInfo.put("order", 600);
			    	workFlows.add(recordSetInfo);
			    }
				// The top-level JSON object has the single key WorkFlows.
				jsonMap.put("WorkFlows", workFlows);  // No i18n
			     //jsonMap Construction End....
			     
			     try {
			      // The file is written as UTF-16LE text, the same encoding getAgentData uses for
			      // bodies coming from agents.
			      fos = new FileOutputStream(qcFile);
			      osw = new OutputStreamWriter(fos, Charset.forName("UTF-16LE")); // No i18N
			      String jsonString = new String(mapToJSON(jsonMap).getBytes("UTF-16LE"), "UTF-16LE"); // No i18N
			      osw.write(jsonString);
			      osw.flush();
				  // queryconf.txt goes after any script file names, so the zip holds the scripts
				  // from getAllMonitorsforDevice plus this file, all at the top level.
				  zipFileNameList.add(qcFileName);
			      zipFile = agentFolderPath + File.separator + "queryconf.zip";
				  // The cached file hash for the agent is refreshed only after createZipFile
				  // returns true.
				  if(createZipFile(zipFile, agentKeyFolder.getCanonicalPath(), zipFileNameList)){
					AgentMsiHandler.getInstance().fetchAndUpdateFileHashInCache(zipFile, agentKey);
					isZipCreated = true;
				  }
			     } catch(Exception ex){
			      AgentLogger.printErr(1,"ConstructQueryconf:: Exception occured while constructing Monitors data for Queryconf", ex); // NO I18N
			    }finally{
			    	try{ if(osw != null){ osw.close();}}catch(Exception re){ re.printStackTrace();}
			    	try{ if(fos != null){ fos.close();}}catch(Exception se){ se.printStackTrace();}
			    }
			     
		}catch (Exception e) {
			AgentLogger.printErr(1,"ConstructQueryconf:: Exception occured while constructing Monitors data for Queryconf", e);  // NO I18N
			return isZipCreated;
		}finally{
			try{ if(osw != null){ osw.close();}}catch(Exception re){ re.printStackTrace();}
			try{ if(fos != null){ fos.close();}}catch(Exception se){ se.printStackTrace();}
		}

		return isZipCreated;
	}

	/**
	 * Writes each listed file, read from fileDir, as a top-level entry named by its bare file
	 * name. A file that can't be read is logged and skipped, and the loop goes on. The result
	 * becomes true once the loop has handled any name; it stays false for an empty list or when
	 * the zip itself can't be opened.
	 */
	public static boolean createZipFile(String zipFilewithPath, String fileDir, List filesList){
		boolean isZipCreated = false;
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		String fileName = "";
		try {
			// FileOutputStream replaces any existing zip at this path, so each call builds the
			// archive from scratch.
			fos = new FileOutputStream(zipFilewithPath);
			zos = new ZipOutputStream(fos);

			for (Iterator fileIter = filesList.iterator(); fileIter.hasNext();) {
				fileName = (String) fileIter.next();
				FileInputStream fis = null;
				try {
					// The source is opened before putNextEntry, so a missing file fails before any
					// entry header is written for it.
					fis = new FileInputStream(fileDir + File.separator + fileName);
					// begin writing a new ZIP entry, positions the
					zos.putNextEntry(new ZipEntry(fileName));

					// file pointer just after the ZIP file header
					byte[] buffer = new byte[1024];
					int length;

					// Copies in 1024-byte chunks; read returns -1 at end of file, which ends the
					// loop.
					while ((length = fis.read(buffer)) > 0) {
						zos.write(buffer, 0, length);
					}
				}catch(Exception fx){
					AgentLogger.printErr(1, "createZipFile:: Exception occured while Adding the file: "+fileName, fx); // No  i18n
				}finally{
					try{ if(fis != null){ fis.close();}}catch(Exception re){ re.printStackTrace();}
					// closeEntry in finally ends the current entry even when copying stopped part
					// way, so the next putNextEntry starts cleanly.
					try{ if(zos != null){ zos.closeEntry();}}catch(Exception se){ se.printStackTrace();}
				}
				isZipCreated = true;
			}
		}catch (IOException io) {
			AgentLogger.printErr(1, "createZipFile:: Exception occurred while creating zip file: " + zipFilewithPath, io); // No i18n
			return isZipCreated;
		}finally {
			try{ if(zos != null){ zos.close();}}catch(Exception re){ re.printStackTrace();}
			try{ if(fos != null){ fos.close();}}catch(Exception se){ se.printStackTrace();}
		}
		return isZipCreated;
	}

    /**
     * Builds zipDirectory/zipFileName from files under archiveFolderPath: one directory entry
     * "sub/" for each listed subfolder, followed by "sub/file" entries. For example
     * {"logs":["a.txt"]} gives entries "logs/" and "logs/a.txt". Subfolders with no listed files,
     * missing subfolders and missing files are logged and skipped. The result is true once the
     * whole map has been walked, even if nothing was added, and false when the archive folder is
     * missing or the zip can't be written.
     */
    public static boolean createZipFileWithSubfolders(String zipFileName, String zipDirectory, String archiveFolderPath, Map<String,List<String>> subfolderFilesMap) {
        boolean isZipCreated = false;
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        String zipFilewithPath = zipDirectory + File.separator + zipFileName;
        try {
            File archiveFolder = new File(archiveFolderPath);
            if (!archiveFolder.exists() || !archiveFolder.isDirectory()) {
                AgentLogger.printLog(1,
                        "createZipFileWithSubfolders:: Archive folder does not exist or is not a directory: " + archiveFolderPath);
                return false;
            }
            String archiveFolderName = archiveFolder.getName();
            AgentLogger.printLog(1,
                    "createZipFileWithSubfolders:: Creating zip file: " + zipFilewithPath + " with archive folder: " + archiveFolderName);
            // Create zip directory if it doesn't exist
            File zipDir = new File(zipDirectory);
            if (!zipDir.exists()) {
                // mkdirs creates any missing parent folders; its result isn't checked, so a
                // failure surfaces as the IOException from the FileOutputStream below.
                zipDir.mkdirs();
            }
            fos = new FileOutputStream(zipFilewithPath);
            zos = new ZipOutputStream(fos);
            for (Map.Entry<String, List<String>> entry : subfolderFilesMap.entrySet()) {
                String subfolderName = entry.getKey();
                List<String> filesList = entry.getValue();
                if (filesList == null || filesList.isEmpty()) {
                    AgentLogger.printLog(1,
                            "createZipFileWithSubfolders:: No files to add for subfolder: " + subfolderName);
                    continue;
                }
                String subfolderPath = archiveFolderPath + File.separator + subfolderName;
                File subfolderDir = new File(subfolderPath);
                if (!subfolderDir.exists() || !subfolderDir.isDirectory()) {
                    AgentLogger.printLog(1,
                            "createZipFileWithSubfolders:: Subfolder does not exist or is not a directory: " + subfolderPath);
                    continue;
                }
                // The directory entry is written before its files are checked, so it appears in
                // the zip even when none of the listed files exist.
                ZipEntry folderEntry = new ZipEntry(subfolderName + "/");
                zos.putNextEntry(folderEntry);
                for (String fileName : filesList) {
                    FileInputStream fis = null;
                    try {
                        String filePath = subfolderPath + File.separator + fileName;
                        File file = new File(filePath);
                        if (!file.exists() || !file.isFile()) {
                            AgentLogger.printLog(1,
                                    "createZipFileWithSubfolders:: File does not exist or is not a file: " + filePath);
                            continue;
                        }
                        fis = new FileInputStream(file);
                        // Entry names use "/" whatever File.separator is, as the zip format
                        // expects.
                        String zipEntryName = subfolderName + "/" + fileName;
                        ZipEntry zipEntry = new ZipEntry(zipEntryName);
                        zos.putNextEntry(zipEntry);
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = fis.read(buffer)) > 0) {
                            zos.write(buffer, 0, length);
                        }
                        AgentLogger.printLog(4,
                                "createZipFileWithSubfolders:: Added file to zip: " + zipEntryName);
                    } catch (Exception e) {
                        AgentLogger.printErr(1,
                                "createZipFileWithSubfolders:: Exception occurred while adding the file: " + fileName + " from subfolder: " + subfolderName, e);
                    } finally {
                        try {
                            if (fis != null) fis.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (zos != null) zos.closeEntry();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            isZipCreated = true;
            AgentLogger.printLog(1,
                    "createZipFileWithSubfolders:: Zip file created successfully: " + zipFilewithPath);
        } catch (IOException e) {
            AgentLogger.printErr(1,
                    "createZipFileWithSubfolders:: Exception occurred while creating zip file: " + zipFilewithPath, e);
        } finally {
            try {
                if (zos != null) zos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isZipCreated;
    }



    /**
     * Removes rootDir/agent/conf/<name> and everything under it, which is the folder that
     * createJsonFile and the NTP script writer fill for an agent key; errors are only printed.
     */
    public static void deleteJsonFile(String deviceName) {
        try {
            String fileName = PureUtils.rootDir + "agent" + File.separator + "conf" + File.separator + deviceName;
            File file = new File(fileName);
            if (file.exists()) {
                OpManagerUtil.getInstance().deleteDirectory(fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * To get the Managed Object ID for the given Agent Key. </br>
     *
     * @param agentKey
     */
    public static Long getMOIDForAgent(String agentKey) {
        // Reads the first AgentVsMOMappings row whose AGENTID equals the key. It returns -1 when
        // no row exists or the query fails, which performCloneVMDiscovery and triggerAgentUpgrade
        // rely on.
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentVsMOMappings"));
            sqi.addSelectColumn(new Column("AgentVsMOMappings", "*"));
            Criteria keyCrit = new Criteria(new Column("AgentVsMOMappings", "AGENTID"), agentKey, 0);
            sqi.setCriteria(keyCrit);
            DataObject dobj = DataAccess.get(sqi);
            Iterator<?> agentMappingRows = dobj.getRows("AgentVsMOMappings");
            // Only the first row is read; if more than one row had the same AGENTID, the one
            // returned would depend on the query's row order.
            if (agentMappingRows.hasNext()) {
                Row rowElement = (Row) agentMappingRows.next();
                return (Long) rowElement.get("MOID");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return -1l;
    }

    /**
     * To get the Agent Key for the given MoId. </br>
     *
     * @param moId
     */
    private static String getAgentKey(String moId) {
        // Reverse lookup by MOID: AGENTID is read as a Long and returned as its decimal text, and
        // "-1" stands for no mapping or an error.
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentVsMOMappings"));
            sqi.addSelectColumn(new Column("AgentVsMOMappings", "*"));
            Criteria keyCrit = new Criteria(new Column("AgentVsMOMappings", "MOID"), moId, 0);
            sqi.setCriteria(keyCrit);
            DataObject dobj = DataAccess.get(sqi);
            Iterator<?> agentMappingRows = dobj.getRows("AgentVsMOMappings");

            if (!agentMappingRows.hasNext()) {
                return "-1";
            }
            Row rowElement = (Row) agentMappingRows.next();
            return "" + (Long) rowElement.get("AGENTID");

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return "-1";
    }

    /**
     * To check the validity of AgentDevice. </br>
     *
     * @param agentKey
     * @return
     */
    public static boolean isAgentDevice(String agentKey) {
        // True when AgentObject has a row for this key; a failed query counts as false.
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
            sqi.addSelectColumn(new Column("AgentObject", "*"));
            Criteria keyCrit = new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0);
            sqi.setCriteria(keyCrit);
            DataObject dobj = DataAccess.get(sqi);
            // Any matching row counts whatever its STATUS, so uninstalled agents are still
            // reported as agent devices.
            if (dobj == null || dobj.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isAgentDeviceInCache(String agentKey) {
        // Checks the in-memory session map first. Only keys made entirely of digits go on to the
        // database query, so "12a" returns false with no lookup.
        return AgentConstants.agentKeyVsSessionId.containsKey(agentKey) ? true : (agentKey.matches("^[\\d]+$") && isAgentDevice(agentKey));
    }

    /**
     * To send request to a Agent device using Device Name. </br>
     *
     * @param deviceMoName
     * @return
     */
    public static boolean sendRequestToAgentDevice(String deviceMoName) {
        // Finds the agent key through AgentDetailsUtil and queues a queryconf download; false when
        // the device has no agent.
        String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(deviceMoName);
        if (agentKey == null) {
            return false;
        }
        return sendDownLoadRequestForAgentKey(agentKey);
    }

    /**
     * To send request to a Agent device using Device Name. </br>
     *
     * @param deviceMoName
     * @return
     */
    @Deprecated
    public static boolean sendRequestbyMoName(String deviceMoName) {
        return sendRequestToAgentDevice(deviceMoName);
    }

    /**
     * To send request to a agent device using moId. </br>
     *
     * @param moId
     * @return
     */
    public static boolean sendRequest(String moId) {
        // getAgentKey marks a missing mapping with the string "-1", not null.
        String agentKey = getAgentKey(moId);
        if (agentKey.equals("-1")) {
            return false;
        }
        return sendDownLoadRequestForAgentKey(agentKey);
    }

    public static boolean sendDownLoadRequestForAgentKey(String agentKey)// To send request for server for updating the query conf file
    {
        try {
            // Devices that are unmanaged or in state 4 or 5 get no request (see
            // isAgentInMonState), and false is returned.
            if (!isAgentInMonState(agentKey)) {
                return false;
            }
            // Relative download path, e.g. "/agent/conf/1234/queryconf.zip" with '/' separators,
            // matching where createJsonFile writes the zip under the root directory.
            String qcFilePath = File.separator + "agent" + File.separator + "conf" + File.separator + agentKey + File.separator + "queryconf.zip";
            Properties requestDetails = new Properties();
            requestDetails.put("REQUEST_TYPE", "DOWNLOAD_QUERYCONF");
            requestDetails.put("agentKey", agentKey);
            requestDetails.put("DOWNLOAD_URL", qcFilePath);
            if (requestDetails != null) {
                AgentRequestHandler.getInstance().sendRequest(requestDetails);
            }
            // true only means the request was handed to AgentRequestHandler without an exception,
            // not that the agent has fetched the file.
            return true;
        } catch (Exception e) {

            e.printStackTrace();
        }
        return false;

    }
    
    public static boolean sendRequestTypeForMoName(String moName, String reqType) {
        String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(moName);
        if (agentKey == null) {
            return false;
        }
        return sendRequestType(agentKey, reqType);
    }
    /**
     * To send various request types for agent keys </br>
     *
     * @param agentKey
     * @param reqType
     * @return
     */
    public static boolean sendRequestType(String agentKey, String reqType) {
        // Generic single-agent request carrying just REQUEST_TYPE and agentKey; true means it was
        // queued without an exception.
        try {
            Properties requestDetails = new Properties();
            requestDetails.put("REQUEST_TYPE", reqType);
            requestDetails.put("agentKey", agentKey);
            AgentRequestHandler.getInstance().sendRequest(requestDetails);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * To Send request Data to Agent Or Server Based on isneededImmediate. </br>
     *
     * @param requestDetails
     * @param deviceMoName
     * @param isneededImmediate
     * @return
     */
    public static Object getDataforRequestViaAgent(Properties requestDetails, String deviceMoName, boolean isneededImmediate) {
        // With isneededImmediate set, the agent's response object is returned. Otherwise the
        // request is only queued and the result is null, the same value returned for bad input or
        // a failure.
        Object toRet = null;
        String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(deviceMoName);
        // A device with no agent, or empty request details, is logged at level 4 and gives null.
        if (requestDetails == null || requestDetails.isEmpty() || agentKey == null) {
            AgentLogger.printLog(4, "getDataforRequestViaAgent: requesting details are invalid for device " + deviceMoName);
            return null;
        }
        // The caller's Properties object is changed in place by adding agentKey.
        requestDetails.put("agentKey", agentKey);
        try {
            if (isneededImmediate) {
                toRet = AgentRequestHandler.getInstance().sendRequestAndFetchResponseFromAgent(requestDetails);
            } else {
                AgentRequestHandler.getInstance().sendRequest(requestDetails);
            }
        } catch (Exception ex) {
            AgentLogger.printErr(4, "Error Occured while sending request: " + requestDetails.getProperty("REQUEST_TYPE") + " for Device " + deviceMoName, ex);
        }
        return toRet;
    }




    private static String getLocalServerIPAddress() {
        try {

            // The virtual IP is excluded so that a failover node reports an address of its own
            // interface rather than the shared one.
            String virtualIP = ITOMFosUtil.getInstance().getVirtualIPorHost();
            NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface nic = interfaces.nextElement();
                Enumeration<InetAddress> addresses = nic.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = addresses.nextElement();
                    // Takes the first non-loopback IPv4 address in the order the interfaces are
                    // listed; IPv6 addresses are never returned, and null means none qualified.
                    if ((inetAddress instanceof Inet4Address) && (!inetAddress.isLoopbackAddress()) && (!virtualIP.equals(inetAddress.getHostAddress()))) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean loadAESCipherUtil() throws Exception {
        // The key comes from ITOMSecurityUtil's external auth store under
        // "opm"/"monagentEncryptionKey"; any exception goes to the caller.
        aesUtil = new AESEncryptionUtil(ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "monagentEncryptionKey"));
        return true;

    }

    public static String getAESEncryptStr(String plainStr) throws Exception {
        // On Windows builds both directions skip the AES helper entirely and use
        // AgentRemInstaller's string routines.
        if(AgentConstants.isOPMWindows){
            return AgentRemInstaller.getInstance().pocoEncryptString(plainStr);
        }
        // The lazy load covers a failed attempt in the constructor or a call made before
        // getInstance. loadAESCipherUtil either returns true or throws, so a key error reaches the
        // caller as an exception.
        if (aesUtil == null && !loadAESCipherUtil()) {
            return "";
        }
        return aesUtil.encrypt(plainStr);
    }

    public static String getAESDecryptStr(String encryptedStr) throws Exception {
        if(AgentConstants.isOPMWindows){
            return AgentRemInstaller.getInstance().pocoDecryptString(encryptedStr);
        }
        if (aesUtil == null && !loadAESCipherUtil()) {
            return "";
        }
        return aesUtil.decrypt(encryptedStr);
    }
    
    public static boolean serverToAgentSyncHandle(){
        boolean status=true;
        try
        {
        // The status returned reflects only createAgentDownloadFile; the results of the broadcasts
        // are not checked.
        status=AgentMsiHandler.getInstance().createAgentDownloadFile();
        sendRequestToAllAgents("SERVER_CONFIG_UPDATE");
    	}catch(Exception ex){
    	    ex.printStackTrace();
    	}
        // Download requests still go out when the steps above threw, because this call comes after
        // the catch.
        sendDownLoadRequestToAllAgents();
        return status;
    }

    // Builds the agent server configuration (primary, secondary and DR servers, proxy and poller settings)
    // and mirrors the resolved values into the agent settings cache.
    public static Map getAgentServerInfo() throws Exception {
       // The result has one key, "serverInfoJson", whose value is configProps. Most of its keys
       // and values are AES-encrypted with getAESEncryptStr. ProxyEnabled, RequestFlowType,
       // NSConnRefreshFlag, NSConnRefreshInterval, TimeFormat_timet, TSAuditDisable,
       // NTWKPATH_POLLER and INCLUDE_MOUNTEDPARTITION_IN_HD stay in plain text.
       Map serverInfoMap = new LinkedHashMap();
       Map configProps = new LinkedHashMap();
       String serverName = null;
       String ipAddress = null;
       String secServerName = null;
       String serverSecIPAddress = null;
       String drServerName = null;
       String drSecServerName = null;
       String drIpAddress = null;
       String drServerSecIPAddress = null;
       String serverPort = null;
       String secServerPort = null;
       String serverProtocol = null;
       String secServerProtocol = null;
       String virtualIp = null;
       String drVirtualIp = null;

       String natPort1 = null;
       String natPort2 = null;
       String localServerName = null;
       String localIpAddress = null;
       String strLocalPort = null;

       String agentAuthKey = "";
       // Proxy values are copied only when present in the settings cache. The proxy user name and
       // password go under the encrypted keys PyKey1 and PyKey2.
       if(AgentRequestHandler.agentSettingsCache != null && !AgentRequestHandler.agentSettingsCache.isEmpty())
       {
           if(AgentRequestHandler.agentSettingsCache.get("PROXY_ENABLED") != null)
               configProps.put("ProxyEnabled", (String)AgentRequestHandler.agentSettingsCache.get("PROXY_ENABLED"));
           if(AgentRequestHandler.agentSettingsCache.get("PROXY_BYPASS") != null)
               configProps.put(getAESEncryptStr("ProxyByPass"), getAESEncryptStr((String)AgentRequestHandler.agentSettingsCache.get("PROXY_BYPASS")));
           if(AgentRequestHandler.agentSettingsCache.get("PROXY_SERVERNAME") != null)
               configProps.put(getAESEncryptStr("ProxyServerName"), getAESEncryptStr((String)AgentRequestHandler.agentSettingsCache.get("PROXY_SERVERNAME")));
           if(AgentRequestHandler.agentSettingsCache.get("PROXY_USERNAME") != null)
           {
               String proxyUserNameEncoded = getAESEncryptStr((String)AgentRequestHandler.agentSettingsCache.get("PROXY_USERNAME"));
               configProps.put(getAESEncryptStr("PyKey1"), proxyUserNameEncoded);
           }
           if(AgentRequestHandler.agentSettingsCache.get("PROXY_PWD") != null)
           {
               String proxyPassEncoded = getAESEncryptStr((String)AgentRequestHandler.agentSettingsCache.get("PROXY_PWD"));
               configProps.put(getAESEncryptStr("PyKey2"), proxyPassEncoded);
           }
           // Get local server name if exists (the entry of this node's role)
           if(AgentRequestHandler.agentSettingsCache.get(AgentConstants.REG_FOS_SERVER_NAMELIST[AgentConstants.opm_FOS_TYPE])!= null)
           {
                // REG_FOS_SERVER_NAMELIST and REG_FOS_SERVER_IPLIST are indexed by this node's
                // opm_FOS_TYPE, so each node reads the name and address stored for its own role.
                localServerName = (String)AgentRequestHandler.agentSettingsCache.get(AgentConstants.REG_FOS_SERVER_NAMELIST[AgentConstants.opm_FOS_TYPE]);
           }
           // Get local server IP Address if exists
           if(AgentRequestHandler.agentSettingsCache.get(AgentConstants.REG_FOS_SERVER_IPLIST[AgentConstants.opm_FOS_TYPE])!= null)
           {
                localIpAddress = (String)AgentRequestHandler.agentSettingsCache.get(AgentConstants.REG_FOS_SERVER_IPLIST[AgentConstants.opm_FOS_TYPE]);
           }
       }

       // Fallbacks when the cache has no value: the canonical local host name; on non-Windows
       // builds the first non-loopback IPv4 address that isn't the virtual IP, and on Windows
       // builds the address from InetAddress.getLocalHost.
       if(localServerName == null || localServerName.equals(""))
           localServerName = InetAddress.getLocalHost().getCanonicalHostName();
       if(localIpAddress == null || localIpAddress.equals(""))
           {
               if(!AgentConstants.isOPMWindows)
                localIpAddress = getLocalServerIPAddress();
               else
                localIpAddress = InetAddress.getLocalHost().getHostAddress();
           }

       Properties failoverProps = FailOverUtil.getFailoverDetails();
       ITOMFosUtil fosUtil = ITOMFosUtil.getInstance();
       boolean isMickeyFosEnabled = fosUtil.isMickeyFosEnabled();
       boolean isMickeyMultiNodeFosEnabled = fosUtil.isMickeyMultiNodeFosEnabled();
       // isMickeyMultiNodeFosEnabled setups with a VIRTUAL_IP address type read both the primary
       // and DR virtual IPs from the database. Setups with only isMickeyFosEnabled use
       // getHostNameOrVip. In every other case virtualIp stays null.
       if(isMickeyMultiNodeFosEnabled && fosUtil.getVirtualAddressType().equalsIgnoreCase("VIRTUAL_IP")){
            Map<String, String> vipDetailsFromDB = fosUtil.getAllVipDetailsFromDB();
            virtualIp = vipDetailsFromDB.get("VIRTUAL_IP");
            drVirtualIp = vipDetailsFromDB.get("DR_VIRTUAL_IP");
       }
       else if(isMickeyFosEnabled)
       {
    	   virtualIp = fosUtil.getHostNameOrVip();
       }

       // Normalises the local address. Null, "localhost" or the standard web client address is
       // replaced by the host name. An address equal to the virtual IP is replaced by a real
       // interface address, so the node isn't advertised as the VIP. The null check that follows
       // covers getLocalServerIPAddress finding nothing.
       if(localIpAddress == null || localIpAddress.equalsIgnoreCase("localhost") || localIpAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))
       {
          localIpAddress = localServerName;
       }
       else if(virtualIp != null && virtualIp.equals(localIpAddress))
       {
    	   localIpAddress = getLocalServerIPAddress();
       }
       if(localIpAddress == null )
       {
          localIpAddress = localServerName;
       }

	   // Three layouts decide the server list. isMickeyMultiNodeFosEnabled setups read the
	   // primary, secondary, DR primary and optional DR secondary hosts from the FOS conf and
	   // resolve each one. A primary node advertises itself as primary and takes the secondary
	   // from the failover properties (when they hold more than one entry) or from the FOS peer.
	   // Any other node advertises itself as secondary and finds the primary the same way.
	   if(isMickeyMultiNodeFosEnabled){
		   Properties itomFosProps = fosUtil.getFosConfProps();
		   serverName = itomFosProps.getProperty("fos.primary.server");
		   if(serverName != null) {
			   	// getIpAddressForHost returns the host name itself when resolution fails or gives
			   	// a local address.
			   	ipAddress = getIpAddressForHost(serverName);
		   } 
		   secServerName = itomFosProps.getProperty("fos.secondary.server");
		   if(secServerName != null){
               serverSecIPAddress = getIpAddressForHost(secServerName);
           }
		   drServerName = itomFosProps.getProperty("fos.dr.primary.server");
		   if(drServerName != null) {
			   	drIpAddress = getIpAddressForHost(drServerName);
		   }
		   drSecServerName = itomFosProps.getProperty("fos.dr.secondary.server");  // secondary is optional
		   if (drSecServerName != null && !drSecServerName.isEmpty()) {
                drServerSecIPAddress = getIpAddressForHost(drSecServerName);
           }  
	   } else if(StartupHandlerUtil.getInstance().isPrimaryServer())
       {
             serverName = localServerName;
             ipAddress = localIpAddress;
          if(failoverProps!= null && failoverProps.size() > 1)
          {
             Properties secServerDetails = (Properties)failoverProps.get("Secondary Server");    // FailoverServer
             if(secServerDetails != null)
             {
                secServerName = secServerDetails.getProperty("Host");
                secServerPort = secServerDetails.getProperty("Port");
                secServerProtocol = secServerDetails.getProperty("Protocol");
             }
          }
          else if(isMickeyFosEnabled)
          {
        	  secServerName = fosUtil.getFosHostName(false);
          }
          if(secServerName != null)
          {
              // This lookup has no catch here, so an unresolvable secondary name throws
              // UnknownHostException out of getAgentServerInfo, which declares throws Exception.
              serverSecIPAddress = InetAddress.getByName(secServerName).getHostAddress();
              if(serverSecIPAddress == null || serverSecIPAddress.equalsIgnoreCase("localhost") || serverSecIPAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))
              {
            	  serverSecIPAddress = secServerName;
              }
          }
       }
       else
       {
            secServerName = localServerName;
            serverSecIPAddress = localIpAddress;
            if(failoverProps!= null && failoverProps.size() > 1)
            {
              Properties primaryServerDetails = (Properties)failoverProps.get("Primary Server") ;    // FailoverServer
              if(primaryServerDetails != null)
              {
                 serverName = primaryServerDetails.getProperty("Host");
                 serverPort = primaryServerDetails.getProperty("Port");
                 serverProtocol = primaryServerDetails.getProperty("Protocol");
              }
            }
      	    else if(isMickeyFosEnabled)
	        {
    		  serverName = fosUtil.getFosHostName(true);
	        }

            if(serverName != null)
            {
                ipAddress = InetAddress.getByName(serverName).getHostAddress();
                if(ipAddress == null || ipAddress.equalsIgnoreCase("localhost") || ipAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))
                {
                    ipAddress = serverName;
                }
            }
        }
      String serverFlatName = localServerName;    // For Servers which don't have virtual IP, ServerFlatName would be same as the local server name
      // With a virtual IP, NATVirtualIP1 advertises the VIP instead of the local name.
      if(virtualIp != null)
    	  serverFlatName = virtualIp;


       // A secondary node (FOS type 1 or 3) reads its own port.
       String strLocalPortConf = (String)AgentRequestHandler.agentSettingsCache.get(AgentConstants.opm_FOS_TYPE % 2 == 0 ? "PrimaryServerPort" : "SecondaryServerPort");
         // Port order: the value stored for this node's role in the settings cache (written by
         // updateWebPortToAgents), then the web server port, then 8061. Both the primary and
         // secondary ports fall back to this local port when the failover properties gave none, so
         // a primary without failover sends its own port for both.
         if(strLocalPortConf != null && !strLocalPortConf.equals(""))
        {
           strLocalPort = strLocalPortConf;
        }
       else
       {
            strLocalPort = NmsUtil.getWebServerPort();
            if(strLocalPort == null)
            {
                strLocalPort = "8061";
                AgentLogger.printLog(1,"OpManagerAgent Json Updation:: Unable to get WebServer port, hence updating it with default Value 8061!!!!!!!!");
            }
       }

       if(serverPort == null)
          serverPort = strLocalPort;
       if(secServerPort == null)
          secServerPort = strLocalPort;

       // The protocol follows the same pattern with "https" as default; the DR entries further
       // down reuse the primary server's protocol.
       String strLocalProtocol = NmsUtil.getProtocolName();
       if (strLocalProtocol== null)
       {
            strLocalProtocol = "https";
            AgentLogger.printLog(1,"OpManagerAgent Json Updation:: Unable to get WebServer protocol, hence updating it with default protocol https!!!!!!!!");
       }
       if(serverProtocol == null)
          serverProtocol = strLocalProtocol;
       if(secServerProtocol == null)
          secServerProtocol = strLocalProtocol;

        // DNS might have '.' at end of hostname. So strip it.
       if (serverName != null && serverName.endsWith(".") )
    	  serverName = serverName.substring(0, serverName.length() - 1);

    	// For example "srv1.corp." becomes "srv1.corp"; only one trailing dot is removed.
    	if (ipAddress != null && ipAddress.endsWith("."))
    		ipAddress = ipAddress.substring(0, ipAddress.length() - 1);

    	if (secServerName != null && secServerName.endsWith("."))
    		secServerName = secServerName.substring(0, secServerName.length() - 1);

    	if (serverSecIPAddress != null && serverSecIPAddress.endsWith("."))
    		serverSecIPAddress = serverSecIPAddress.substring(0, serverSecIPAddress.length() - 1);

    	if (serverFlatName != null && serverFlatName.endsWith("."))
    		serverFlatName = serverFlatName.substring(0, serverFlatName.length() - 1);
	 
        // DR names are set only in isMickeyMultiNodeFosEnabled setups, so they are trimmed only
        // there.
        if(isMickeyMultiNodeFosEnabled){
        	if (drServerName != null && drServerName.endsWith("."))
        		drServerName = drServerName.substring(0, drServerName.length() - 1);
        	if (drIpAddress != null && drIpAddress.endsWith("."))
        		drIpAddress = drIpAddress.substring(0, drIpAddress.length() - 1);
        	if (drSecServerName != null && drSecServerName.endsWith("."))
        		drSecServerName = drSecServerName.substring(0, drSecServerName.length() - 1);
            if (drServerSecIPAddress != null && drServerSecIPAddress.endsWith("."))
                drServerSecIPAddress = drServerSecIPAddress.substring(0, drServerSecIPAddress.length() - 1);

       }

        // The provisioning key value is encrypted twice, while its "ProvKey" map key is encrypted
        // once when it is stored further down.
        agentAuthKey =    AESDoubleEncryption(getMonAgentAuthKey());

        // The same resolved values are also stored in plain text in agentSettingsCache, where the
        // update methods change them and initDeployAgent reads NATVirtualIP1 and NATVirtualIP2
        // back.
        configProps.put(getAESEncryptStr("PrimaryHostServer"), getAESEncryptStr(serverName));
        configProps.put(getAESEncryptStr("PrimaryServerIP"), getAESEncryptStr(ipAddress));
        configProps.put(getAESEncryptStr("ServerProtocol"), getAESEncryptStr(serverProtocol));
        configProps.put(getAESEncryptStr("PrimaryServerPort"), getAESEncryptStr(serverPort));
        configProps.put(getAESEncryptStr("NATVirtualIP1"), getAESEncryptStr(serverFlatName));
        configProps.put(getAESEncryptStr("NATPort1"), getAESEncryptStr(serverPort));

         // NCH - PrimaryHostServer
        AgentRequestHandler.agentSettingsCache.put("PrimaryHostServer",serverName);
        AgentRequestHandler.agentSettingsCache.put("PrimaryServerIP",ipAddress);
        AgentRequestHandler.agentSettingsCache.put("PrimaryServerPort",serverPort);
        AgentRequestHandler.agentSettingsCache.put("SERVER_PROTOCOL",serverProtocol);
        AgentRequestHandler.agentSettingsCache.put("NATVirtualIP1",serverFlatName);
        AgentRequestHandler.agentSettingsCache.put("NATPort1",serverPort);
        // The DR virtual IP becomes NATVirtualIP2 only in multi-node VIRTUAL_IP setups, and
        // NATPort2 reuses the primary port.
        if(isMickeyMultiNodeFosEnabled && fosUtil.getVirtualAddressType().equalsIgnoreCase("VIRTUAL_IP")){
            configProps.put(getAESEncryptStr("NATVirtualIP2"), getAESEncryptStr(drVirtualIp));
            AgentRequestHandler.agentSettingsCache.put("NATVirtualIP2",drVirtualIp);
            AgentRequestHandler.agentSettingsCache.put("NATPort2",serverPort);
       }
        // Secondary entries are sent only when a secondary host was found, so a primary node
        // without failover sends primary data alone.
        if(secServerName != null)
        {
            configProps.put(getAESEncryptStr("SecondaryHostServer"), getAESEncryptStr(secServerName));
            configProps.put(getAESEncryptStr("SecondaryServerIP"), getAESEncryptStr(serverSecIPAddress));
            configProps.put(getAESEncryptStr("SecondaryServerPort"), getAESEncryptStr(secServerPort));
            configProps.put(getAESEncryptStr("SecondaryServerProtocol"), getAESEncryptStr(secServerProtocol));

              // N/W Change Handler - Sec Server Name
            AgentRequestHandler.agentSettingsCache.put("SecondaryHostServer",secServerName);
            AgentRequestHandler.agentSettingsCache.put("SecondaryServerIP",serverSecIPAddress);
            AgentRequestHandler.agentSettingsCache.put("SecondaryServerPort",secServerPort);
            AgentRequestHandler.agentSettingsCache.put("SEC_SERVER_PROTOCOL",secServerProtocol);

        }

        // In isMickeyMultiNodeFosEnabled setups, NATPort2 is set to the primary port whether or
        // not a DR virtual IP exists; a DR secondary is added only when its name is non-empty.
        if(isMickeyMultiNodeFosEnabled)
        {
        	AgentRequestHandler.agentSettingsCache.put("NATPort2",serverPort);
        	configProps.put(getAESEncryptStr("NATPort2"), getAESEncryptStr(serverPort));

            if(drServerName != null)
            {
                configProps.put(getAESEncryptStr("DR_PrimaryHostServer"), getAESEncryptStr(drServerName));
                configProps.put(getAESEncryptStr("DR_PrimaryServerIP"), getAESEncryptStr(drIpAddress));
                configProps.put(getAESEncryptStr("DrServerProtocol"), getAESEncryptStr(serverProtocol));

                  // N/W Change Handler - DR Primary Server Name
                AgentRequestHandler.agentSettingsCache.put("DR_PrimaryHostServer",drServerName);
                AgentRequestHandler.agentSettingsCache.put("DR_PrimaryServerIP",drIpAddress);
                AgentRequestHandler.agentSettingsCache.put("DR_SERVER_PROTOCOL",serverProtocol); 
             }
            
            if (drSecServerName != null && !drSecServerName.isEmpty()) { // secondary is optional
                configProps.put(getAESEncryptStr("DR_SecondaryHostServer"), getAESEncryptStr(drSecServerName));
                configProps.put(getAESEncryptStr("DR_SecondaryServerIP"), getAESEncryptStr(drServerSecIPAddress));
                configProps.put(getAESEncryptStr("DrSecondaryServerProtocol"), getAESEncryptStr(serverProtocol));

                  // N/W Change Handler - DR Secondary Server Name
                AgentRequestHandler.agentSettingsCache.put("DR_SecondaryHostServer",drSecServerName);
                AgentRequestHandler.agentSettingsCache.put("DR_SecondaryServerIP",drServerSecIPAddress);
                AgentRequestHandler.agentSettingsCache.put("DR_SEC_SERVER_PROTOCOL",serverProtocol); 
            }      	
        }




        configProps.put(getAESEncryptStr("ProvKey"), agentAuthKey);
        // The plain-text tuning keys are copied only when present in the cache; absent keys are
        // left out of the config.
        configProps.put("RequestFlowType", "PUSH_MODEL");

        if(AgentRequestHandler.agentSettingsCache.containsKey("NSConnRefreshFlag"))
            configProps.put("NSConnRefreshFlag", (String)AgentRequestHandler.agentSettingsCache.get("NSConnRefreshFlag"));
        if(AgentRequestHandler.agentSettingsCache.containsKey("NSConnRefreshInterval"))
            configProps.put("NSConnRefreshInterval", (String)AgentRequestHandler.agentSettingsCache.get("NSConnRefreshInterval"));
        if(AgentRequestHandler.agentSettingsCache.containsKey("TimeFormat_timet"))
            configProps.put("TimeFormat_timet", (String)AgentRequestHandler.agentSettingsCache.get("TimeFormat_timet"));
        //Added to disable the Audit Logs
        if(AgentRequestHandler.agentSettingsCache.containsKey("TSAuditDisable"))
            configProps.put("TSAuditDisable", (String)AgentRequestHandler.agentSettingsCache.get("TSAuditDisable"));
        // Network path polling falls back to "TRACERT" when REMOTE_POLL_USING is null or empty.
        if(NetworkPathConstants.REMOTE_POLL_USING != null && !"".equals(NetworkPathConstants.REMOTE_POLL_USING))
        	configProps.put("NTWKPATH_POLLER",NetworkPathConstants.REMOTE_POLL_USING);	// DEFAULT
        else
        	configProps.put("NTWKPATH_POLLER","TRACERT");												// fallback poller
        //Added to allow the Agent to collect Mounted Partition as part of the hard disk data.
        if(AgentRequestHandler.agentSettingsCache.containsKey("IncludeMPInHarddisk"))
            configProps.put("INCLUDE_MOUNTEDPARTITION_IN_HD", (String)AgentRequestHandler.agentSettingsCache.get("IncludeMPInHarddisk"));

        serverInfoMap.put("serverInfoJson", configProps);

        return serverInfoMap;
     }
   /**
    * An unresolvable name is returned unchanged, and so is a name that resolves to "localhost" or
    * to the standard web client address, so that address is not handed out.
    */
   private static String getIpAddressForHost(String hostName) {
	   String ipAddress = null;
	   try{
		   ipAddress = InetAddress.getByName(hostName).getHostAddress();
           if(ipAddress == null || ipAddress.equalsIgnoreCase("localhost") || ipAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))
           {
        	   ipAddress = hostName;
           }
		   } catch(UnknownHostException e){
		    AgentLogger.printErr(1, "getIpAddressForHost:: Unable to get IP Address for Host: "+ hostName,e);
           ipAddress = hostName;
		  }
	   return ipAddress;
	}
   public static String getOPMWebClientUrl() {
	    StringBuilder webUrl = new StringBuilder();
        String strLocalProtocol = NmsUtil.getProtocolName();
        if (strLocalProtocol == null) {
            strLocalProtocol = "https";
            AgentLogger.printLog(1, "[getOPMWebClientUrl] :: Unable to get WebServer protocol, hence updating it with default protocol https!!!");
        }
        String strLocalPort = NmsUtil.getWebServerPort();
        if (strLocalPort == null) {
            strLocalPort = "8061";
            AgentLogger.printLog(1, "[getOPMWebClientUrl] :: Unable to get WebServer port, hence updating it with default Value 8061!!!");
        }
        return webUrl.append(strLocalProtocol).append("://").append(NmsUtil.localHostName).append(":").append(strLocalPort).toString();
    }
   /**
    * The online demo returns a fixed masked value. Otherwise the AGENT communication key is read,
    * created if missing and read again. If creation fails, the null or empty value is returned as
    * it is.
    */
   public static String getMonAgentAuthKey(){

       if(OnLineDemoXMLParser.getInstance().isOnLineDemo()) { //Demo key to show Demo servers agent integration 
    	   return "********************************";
       }
       String agentAuthKey = PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT");
       if(agentAuthKey == null || "".equals(agentAuthKey)) {
           if(PluginFrameworkUtil.getInstance().addCommunicationKey("AGENT")) {
                agentAuthKey = PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT");
                AgentLogger.printLog(2, "Agent Default Authkey added into DB successfully");
           }
           else {
                AgentLogger.printLog(2, "Unable to update Agent Default Authkey in DB");
           }
       }
       return agentAuthKey;
    }


   /**
    * Updates the static license fields. A license of 10 with 12 agents whose STATUS is not 1 sets
    * isLicenseLimitExceeds; "unlimited" clears it and sets the count to -1; with no Agents module
    * the limit is 5. A missing or non-numeric NumberOfAgents throws inside the try before either
    * field is written, so both keep their previous values.
    */
   public static void checkLicenseForAgents()
    {
    	try {
	        boolean licensePresent = Wield.getInstance().isModulePresent("Agents");
	        if(licensePresent){
	        	Properties licenseProps = Wield.getInstance().getModuleProperties("Agents");
	        	if(licenseProps!=null) {
	        		String licenseCount = (String)licenseProps.getProperty("NumberOfAgents");

	        		if(licenseCount.equalsIgnoreCase("unlimited")){
	        			AgentUtil.isLicenseLimitExceeds = false;
	        			AgentUtil.currentLicenseCount = -1;
	        		}else{

	        			AgentUtil.currentLicenseCount = Integer.parseInt(licenseCount);
	        			int agentsCount = Integer.parseInt(getAgentsCount());
	        			if(agentsCount> AgentUtil.currentLicenseCount){
	        				AgentUtil.isLicenseLimitExceeds = true;
	        			}else{
	        				AgentUtil.isLicenseLimitExceeds = false;
	        			}
	        		}

	        	}
	        }
	        else{
	        	  AgentUtil.currentLicenseCount = 5;
	        	  int agentsCount = Integer.parseInt(getAgentsCount());
	        	  if(agentsCount> AgentUtil.currentLicenseCount){
	    			AgentUtil.isLicenseLimitExceeds = true;
	    		  }else{
	    			AgentUtil.isLicenseLimitExceeds = false;
	    		  }
	             }

    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
   public static String getAgentsCount(){
	    ResultSet rs = null;
        String count = "0";
        try{
        	// Status 1 maps to UNINSTALL in getStatusStringValue, so uninstalled agents aren't
        	// counted. The count is returned as text, "0" on failure.
        	String query= "Select count(*) from AgentObject where STATUS!=1";
        	rs = NmsUtil.relapi.query(query);

        	if(rs.next()){
        		count = String.valueOf(rs.getInt(1));
        	}

        }catch(Exception e){

        	e.printStackTrace();

        }finally{
        	try{

        		if(rs!= null){
        		     rs.close();
        	    }
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
        return count;
    }
	
	/**
	 * Counts agents mapped to a device whose STATUS differs from status and whose LASTUPDATEDTIME
	 * (epoch ms) falls within the last days days; agentType 0 counts every type, and -1 means the
	 * query failed.
	 */
	public static int getFilteredAgentsCount(int agentType, int status,int days) {
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		int count = -1;
		String query = "SELECT COUNT(AO.AGENTKEY)  FROM AgentObject AO INNER JOIN AgentVsMoMappings AVMO ON AO.AGENTKEY = AVMO.AGENTID WHERE AO.STATUS != ? AND AO.LASTUPDATEDTIME >= ?";

		try {
			if(agentType != 0) {
				// The TYPE placeholder is added only for a non-zero type, and the binding below
				// uses the same condition, so the placeholder and parameter counts always match.
				query += " AND AO.TYPE = ?";
			}
            // 24L forces long arithmetic: a 30-day window is 2,592,000,000 ms, which would
            // overflow an int (maximum 2,147,483,647).
            long noOfDaysAgo = System.currentTimeMillis() - (days * 24L * 60 * 60 * 1000);
			conn =  RelationalAPI.getInstance().getConnection();
			// A new connection is taken from RelationalAPI, and it is closed in finally together
			// with the statement and result set.
			ps = conn.prepareStatement(query);
			ps.setInt(1, status);
			ps.setLong(2, noOfDaysAgo);
			if(agentType != 0) {
				ps.setInt(3, agentType);
			}
			rs = ps.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} catch (Exception ex) {
			AgentLogger.printErr(1, "[getFilteredAgentsCount] Error while fetching agent count", ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				// do nothing;
			}
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
				// do nothing;
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				// do nothing;
			}
		}
		return count;
	}
	
	/**
	 * Returns null when there are no mapped agents whose STATUS is not 1, or when the total query
	 * failed (-1). Otherwise keys 0 (all types), 2 and 3 hold counts from getOPMAgentsCount, where
	 * a failed per-type query shows as -1.
	 */
	public static HashMap<Integer, Integer> getAgentsTypeVsCount(){
		HashMap<Integer, Integer> countMap =null;
		try {
		int totalAgents =  getOPMAgentsCount(0);
			if(totalAgents > 0) {
				countMap = new HashMap<>();
				countMap.put(0, totalAgents);
				countMap.put(2, getOPMAgentsCount(2));
				countMap.put(3, getOPMAgentsCount(3));
			}
		}catch(Exception ex) {
			AgentLogger.printErr(1, "[getAgentsTypeVsCount] :: Error occured while getting the agents count", ex);
		}
		return countMap;
	}
	
	
	public static int getOPMAgentsCount(int agentType) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		int count = -1;
		String query = "select count(AGENTKEY) from AgentObject AO inner join AgentVsMoMappings AVMO on AO.AGENTKEY=AVMO.AGENTID where STATUS!=1";
		// Only types 0 to 3 are queried, and 0 adds no TYPE filter; any other value returns -1
		// without touching the database.
		if(agentType >= 0 && agentType <= 3) {
			try {
				if(agentType == 0) {
					// Statements come from NmsUtil.relapi; only the statement and result set are
					// closed here.
					ps = NmsUtil.relapi.getPreparedStatement(query);
				}else {
					query += " and TYPE=?";
					ps = NmsUtil.relapi.getPreparedStatement(query);
					ps.setInt(1, agentType);
				}
				rs = ps.executeQuery();
				if (rs.next()) {
					count = rs.getInt(1);
				}
			} catch (Exception ex) {
				AgentLogger.printErr(1, "[GetOPMAgentsCount] :: Error occured while getting agents count for AgentType :: "+String.valueOf(agentType), ex);
			}finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (Exception e) {
	                e.printStackTrace();
				}
				try {
					if (ps != null) {
						ps.close();
					}
				} catch (Exception e) {
	                e.printStackTrace();
				}
			}
		}else {
			AgentLogger.printLog(1, " GetOPMAgentsCount :: The value passed for agentType is invalid "+String.valueOf(agentType));
		}
		return count;
	}
	
	public static boolean checkIfSessionIdExists(String reqSessionId, String agentKey) {
	    String sessionId = AgentConstants.agentKeyVsSessionId.get(agentKey);// Checking the sessionId from memory to avoid the DB call.
	    
	    if (sessionId == null) {
	        // The database covers agents whose session isn't held in memory; a null from both
	        // sources rejects the request.
	        sessionId = AgentDetailsUtil.getAgentSessionId(agentKey); //Getting from database
	    }
	    
	    if (sessionId == null) {
	        AgentLogger.printLog(1, "AgentUtil.checkIfSessionIdExists :: SessionId not exists for AgentKey -> "+agentKey+" reqSessionId -> "+reqSessionId);
	        return false;
	    }
	    
	    // Only an exact match with the stored session id is accepted.
	    if (sessionId.equals(reqSessionId)) {
	        return true; //Valid SessionId
	    }
	    
	    // A request that presents the default AGENT communication key instead of the session id is
	    // still rejected; this branch only chooses the log message.
	    if (PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT").equals(reqSessionId)) {
	        AgentLogger.printLog(1, "AgentUtil.checkIfSessionIdExists :: SessionId matched with Agent Default Authkey for AgentKey -> "+agentKey);
	    }else {
	        AgentLogger.printLog(1, "AgentUtil.checkIfSessionIdExists :: SessionId Mismatch for AgentKey -> "+agentKey+" reqSessionId -> "+reqSessionId);
	    }
	    
	    return false;
	}

	/**
	 * Returns "" when the random key can't be generated, so an empty string signals failure.
	 */
	public static String generateAgentAuthkey() {
		String commKey = "";
		try {
			commKey = ITOMSecurityUtil.getInstance().getSecureRandomKey();;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return commKey;
	}
	
	/**
	 * Reads the whole request body byte by byte and decodes it as UTF-16LE. The stream is used up,
	 * so a later read of the same request finds no data. An IOException leaves the result as "".
	 */
	public static String getAgentData(HttpServletRequest req) throws IOException {
		String jsonString = "";
		try {
			req.setCharacterEncoding("UTF-16LE");
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			ServletInputStream inputStream = req.getInputStream();
			int k;
			while ((k = inputStream.read()) != -1) {
				boas.write(k);
			}
			inputStream.close();
			jsonString = boas.toString("UTF-16LE");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonString;
	}
	
	/**
	 * Signals availability by setting "result"="true". An empty Properties means not available,
	 * and "DEVICE_DOWN"="true" reports a pending reboot marker. The checks below run in order, and
	 * the first positive one returns.
	 */
	public static Properties getAgentAvailProps(String agentMoName) {
		Properties availProps = new Properties();
		// Simulation mode reports every agent as available without any lookup.
		if (SimulateData.getInstance().simulateAgent) {
			availProps.setProperty("result", "true");
			return availProps;
		}

		try {
			String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(agentMoName);
			AgentLogger.printErr(1,"AgentUtil.getAgentAvailProps :: agentKey -> "+agentKey+ " deviceName -> "+agentMoName);

			if (agentKey == null) {
				return availProps;
			}
			
			// The marker is removed as it is read, so only the first availability check after it
			// reports DEVICE_DOWN.
			if (AgentStatusHandler.agentVsDevDownMap.containsKey(agentKey)) {
				AgentStatusHandler.agentVsDevDownMap.remove(agentKey);
				availProps.setProperty("DEVICE_DOWN", "true");
				AgentLogger.printErr(1,"AgentUtil.getAgentAvailProps :: End Device Triggered with reboot");
				return availProps;
			}

			// Windows agents (resource type 1) count as up while their websocket session is alive.
			// All other agents, including keys with no AgentObject row (type 0), count as up when
			// the infra checker heard from them within 210 seconds. A miss on either path falls
			// through to the last-communication test.
			if (1 == AgentUtil.getAgentResourceType(agentKey)) {
				boolean iswebSocketAlive = NCEndPoint.isClientSessionAlive(agentKey);
				AgentLogger.printErr(1,"AgentUtil.getAgentAvailProps :: isWebsocketSessionAlive -> "+iswebSocketAlive);

				if (iswebSocketAlive) {
					availProps.setProperty("result", "true");
					return availProps;
				}
			}else {
			    Long infraAgentDevAvailCheckerComIntvl = AgentAvailabilityHandler.infraAgentSCheckerVsTimeMap.get(agentKey);
			    if(infraAgentDevAvailCheckerComIntvl != null) {
			        long lastComIntvlInSecs = (System.currentTimeMillis() - infraAgentDevAvailCheckerComIntvl) / 1000;
			        AgentLogger.printErr(1,"AgentUtil.getAgentAvailProps :: InfraAgent : LastComTime interval in Secs - " + lastComIntvlInSecs);

			        if(lastComIntvlInSecs <= 210) {
			            availProps.setProperty("result", "true");
			            return availProps;
			        }
			    }
			}

			Long agentLastComInterval = -1L;

			// The cache holds epoch milliseconds as text (see updateAgentLastComTime). Without a
			// cached value the database time is used.
			String comIntvl = (String) AgentAvailabilityHandler.agentVsTimeMap.get(agentKey);
			if (comIntvl == null) {
				AgentLogger.printErr(1,"AgentUtil.getAgentAvailProps :: LastUpdatedTime not present in cache");
				agentLastComInterval = AgentDetailsUtil.getLastUpdatetimeforAgent(agentMoName);
				// A null or -1 time from the database is treated as never contacted, and the empty
				// Properties is returned.
				if(agentLastComInterval == null || agentLastComInterval == -1) {
					AgentLogger.printErr(1,"AgentUtil.getAgentAvailProps :: Returning false due to Websocket & LastupdatedTime in DB not exists.");
					return availProps;
				}
			}else {
				agentLastComInterval = Long.parseLong(comIntvl);
			}
			
			long currentTime = System.currentTimeMillis();

			AgentLogger.printErr(1,"AgentUtil.getAgentAvailProps :: LastUpdatedTime -> "+agentLastComInterval+" currentTime -> "+currentTime);

			// Example: a last contact at 1,000,000 ms with the clock at 1,075,000 ms gives 75 s,
			// so result is set; at 1,090,000 ms it is 90 s, above the 80-second limit, and result
			// stays unset.
			long monCommunicationInterval = (currentTime - agentLastComInterval) / 1000;

			AgentLogger.printErr(4,"AgentUtil.getAgentAvailProps :: LastUpdatedTime interval in Secs - " + monCommunicationInterval);
			if (monCommunicationInterval <= 80) {
				availProps.setProperty("result", "true");
			}
		}catch(Exception ex) {
			AgentLogger.printErr(1, "[Availability-Agent device]:- Error occured on processing availability data for device:"+agentMoName, ex);
		}
		return availProps;
	}
	
	
	/**
	 * Columns come out in the TreeSet's sorted order. Each row takes the value for every column
	 * name from its map, with absent keys as null; a value that isn't a String throws
	 * ClassCastException.
	 */
	public static DefaultTableModel getAgentDataAsTableModel(List resList, TreeSet<String> tableColumns) {
		DefaultTableModel wmiOpTableModel = new DefaultTableModel(tableColumns.toArray(), 0);
		
		for(Iterator itr = resList.iterator(); itr.hasNext();) {
			Vector values = new Vector();
			Map dataMap =	(Map) itr.next();
			
			for(String col : tableColumns) {
				values.add((String)dataMap.get(col));
			}
			wmiOpTableModel.addRow(values);

		}
		return wmiOpTableModel;
	}

    /**
     * 
     * @param agentKey Agent Key of the device
     * @param devName Device Mo Name
     * @return MonitorList For the device.
     */
    public static Map getAllMonitorsforDevice(String agentKey, String devName) {
        // Collects monitor entries into "queries" and script file names into "scriptFileNameList";
        // createJsonFile turns the first into workflows and zips the files named in the second.
        Map devMonMap = new HashMap();
        List queries = new LinkedList();
        String deviceType = "";
        // The default interval of 5 applies when no status poll period is stored. A stored period
        // in seconds is divided by 60 with integer division, so 300 gives 5 and 90 gives 1.
        Integer pollInterval = 5;
        // The device must be in DeviceCacheHandler; a missing one throws NullPointerException
        // here, which createJsonFile catches and turns into false.
        DeviceCache dc = DeviceCacheHandler.getInstance().getDevice(devName);
        Long moId = dc.getMoID();
        // Agent-monitored devices get network path, WMI, service, process, event log, script, NTP,
        // folder and interface entries. File and log file monitors are added after this block for
        // any device that doesn't return early below.
        if (APIUtil.getInstance().isAgentMonitoredDevice(devName)) {
            //Add Network Path monitors for Agent device
            NetworkPathDBUtils npDbUtils = NetworkPathDBUtils.getInstance();
            // Network path lookups are skipped while the global network path count is zero.
            if(NetworkPathDBUtils.networkPathCount.get() > 0){
                List npMonitorsList = npDbUtils.getAllNetworkPath_Agent(devName);
                if (!npMonitorsList.isEmpty()) {
                    queries.addAll(npMonitorsList);
                }
            }
            // Lite-mode devices that are availability-only return here with network path entries
            // alone, before file and log file monitors are added.
            if (NmsUtil.isLiteDevicesEnabled && dc.getAvailabilityNode()) {
                devMonMap.put("queries", queries);
                return devMonMap;
            }
            boolean statusPollEnabled = false;
            // When the topology object is found, it overrides the cached MOID and gives the device
            // type used for the process query.
            OpManagerObject opmObj = APIUtil.getInstance().getMO(devName);
            if (opmObj != null) {
                moId = opmObj.getMoID();
                deviceType = opmObj.getType();
            }
            // Status poll info may hold "pollEnabled" and "pollPeriod" (seconds).
            Map statusPollInfo = AgentDetailsUtil.getSPollInfo(devName);
            if (!statusPollInfo.isEmpty()) {
                if (statusPollInfo.containsKey("pollEnabled")) {
                    statusPollEnabled = (Boolean) statusPollInfo.get("pollEnabled");
                }
                if (statusPollInfo.containsKey("pollPeriod")) {
                    pollInterval = (Integer) statusPollInfo.get("pollPeriod") / 60;
                }
            }
//            Add the WMI Monitors for Agent Device
            List wmiMonitorsList = AgentDetailsUtil.getInstance().deviceSpecificWMIMonitorList(devName, null);
            if (!wmiMonitorsList.isEmpty()) {
                queries.addAll(wmiMonitorsList);
            }

            // Service, process and application-service queries need status polling turned on and a
            // device state other than 3.
            if (statusPollEnabled && opmObj.getState() != 3) {
                //windows services monitor
                if (NTServicesDBUtil.getInstance().getDevNTServicesCount(moId) > 0) {
                    // Windows services are queried only when the device has NT service monitors
                    // and the service list isn't empty.
                    Vector serviceObjects = WinServicesDBUtil.getInstance().getServices(devName);
                    if (serviceObjects != null && !serviceObjects.isEmpty()) {
                        String wmiQuery = "Select Name,DisplayName from Win32_Service WHERE State = 'Running'";
                        String criteria = " AND ( ";
                        String condition = "";
                        // Example: services Spooler and W32Time give "Select Name,DisplayName from
                        // Win32_Service WHERE State = 'Running' AND ( Name='Spooler' OR
                        // Name='W32Time' )".
                        Iterator svcItr = serviceObjects.iterator();
                        while (svcItr.hasNext()) {
                            NTService serObj = (NTService) svcItr.next();
                            criteria += condition + "Name='" + serObj.getServiceName() + "'";
                            condition = " OR ";
                        }
                        wmiQuery += criteria + " )";
                        Map monMap = new LinkedHashMap();
                        monMap.put("Name", "windows_services");
                        monMap.put("WMIQUERY", wmiQuery);
                        monMap.put("NAMESPACE", "ROOT\\CIMV2");
                        // When the notify flag is set, the services entry uses the fixed
                        // wsm_INST_POLLINTERVAL instead of the device's status poll interval.
                        if(AgentConstants.wsm_INST_NotifyFlag){
                            monMap.put("interval", AgentConstants.wsm_INST_POLLINTERVAL);
                        }else{
                            monMap.put("interval", pollInterval);
                        }
                        queries.add(monMap);
                    }
                }
                //process monitor
                if (ProcessMonitorDBUtil.getInstance().getDeviceProcessCount(moId) > 0) {
                    // The query has no WHERE clause, so every process on the device is returned.
                    String wmiQuery = "Select ProcessId, Name, ExecutablePath, WorkingSetSize, Handle";
                    // The CommandLine column is left out only for devices whose type is "Windows
                    // 2000".
                    if (!deviceType.equals("Windows 2000")) {
                        wmiQuery += ", CommandLine";
                    }
                    wmiQuery += " from Win32_Process";
                    Map ProcMap = new LinkedHashMap();
                    ProcMap.put("Name", "Process.Info");
                    ProcMap.put("WMIQUERY", wmiQuery);
                    ProcMap.put("NAMESPACE", "ROOT\\CIMV2");
                    ProcMap.put("interval", pollInterval);
                    queries.add(ProcMap);
                }

                // The "MSSQL", "AD" and "Exchange" entries are built the same way: one
                // Win32_BaseService query per application, e.g. services A and B give "Select
                // Name, State from Win32_BaseService where Name='A' OR Name='B'". An exception
                // while reading the service rows drops only that application's entry.
                WMIServicesPoller wsp = new WMIServicesPoller();
                //mssql service monitor
                DataObject mssqlServicesDO = wsp.getApplicationServicesForDevice(devName, "MSSQL");
                if (mssqlServicesDO != null && !mssqlServicesDO.isEmpty()) {
                    try {
                        String wmiQuery = "Select Name, State from Win32_BaseService";
                        String criteria = " where ";
                        String condition = "";
                        // Each Services row is joined to its ServicesDefinition row to get
                        // SERVICENAME.
                        Iterator esdIte = mssqlServicesDO.getRows("Services");
                        while (esdIte.hasNext()) {
                            Row esdRow = (Row) esdIte.next();
                            Row snRow = mssqlServicesDO.getFirstRow("ServicesDefinition", esdRow);
                            String serviceName = (String) snRow.get("SERVICENAME");
                            criteria += condition + "Name='" + serviceName + "'";
                            condition = " OR ";
                        }
                        wmiQuery += criteria;
                        Map mssqlMap = new LinkedHashMap();
                        mssqlMap.put("Name", "mssql_services");
                        mssqlMap.put("WMIQUERY", wmiQuery);
                        mssqlMap.put("NAMESPACE", "ROOT\\CIMV2");
                        mssqlMap.put("interval", pollInterval);
                        queries.add(mssqlMap);
                    } catch (Exception dae) {
                        dae.printStackTrace();
                    }
                }
                //Active Directory service monitor
                DataObject adServicesDO = wsp.getApplicationServicesForDevice(devName, "AD");
                if (adServicesDO != null && !adServicesDO.isEmpty()) {
                    try {
                        String wmiQuery = "Select Name, State from Win32_BaseService";
                        String criteria = " where ";
                        String condition = "";
                        Iterator esdIte = adServicesDO.getRows("Services");
                        while (esdIte.hasNext()) {
                            Row esdRow = (Row) esdIte.next();
                            Row snRow = adServicesDO.getFirstRow("ServicesDefinition", esdRow);
                            String serviceName = (String) snRow.get("SERVICENAME");
                            criteria += condition + "Name='" + serviceName + "'";
                            condition = " OR ";
                        }
                        wmiQuery += criteria;
                        Map adMap = new LinkedHashMap();
                        adMap.put("Name", "AD_services");
                        adMap.put("WMIQUERY", wmiQuery);
                        adMap.put("NAMESPACE", "ROOT\\CIMV2");
                        adMap.put("interval", pollInterval);
                        queries.add(adMap);
                    } catch (Exception dae) {
                        dae.printStackTrace();
                    }
                }
                //exchange service monitor
                DataObject xchgServicesDO = wsp.getApplicationServicesForDevice(devName, "Exchange");
                if (xchgServicesDO != null && !xchgServicesDO.isEmpty()) {
                    try {
                        String wmiQuery = "Select Name, State from Win32_BaseService";
                        String criteria = " where ";
                        String condition = "";
                        Iterator esdIte = xchgServicesDO.getRows("Services");
                        while (esdIte.hasNext()) {
                            Row esdRow = (Row) esdIte.next();
                            Row snRow = xchgServicesDO.getFirstRow("ServicesDefinition", esdRow);
                            String serviceName = (String) snRow.get("SERVICENAME");
                            criteria += condition + "Name='" + serviceName + "'";
                            condition = " OR ";
                        }
                        wmiQuery += criteria;
                        Map xchgMap = new LinkedHashMap();
                        xchgMap.put("Name", "exchange_services");
                        xchgMap.put("WMIQUERY", wmiQuery);
                        xchgMap.put("NAMESPACE", "ROOT\\CIMV2");
                        xchgMap.put("interval", pollInterval);
                        queries.add(xchgMap);
                    } catch (Exception dae) {
                        dae.printStackTrace();
                    }
                }
            }
//          EventLog monitor addition
            if (EventLogDBUtil.getInstance().canBeScheduled(devName)) {
                // The last polled time is stamped before any rules are read, so it moves forward
                // even when no query can be built.
                EventLogDBUtil.getInstance().updateLastPolledTime(devName, System.currentTimeMillis());
                Map<String, Set<String>> assocatedLogsAndRules = EventLogDBUtil.getInstance().getMonitoredLogFilesAndEventIDForDevice(devName);
                OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("[AGENT]EventLog Monitor ::" + devName + " - Associated EventLogRules for : " + assocatedLogsAndRules, 3);
                if (assocatedLogsAndRules.size() > 0) {
                    // The event log entry carries an XPath query and no "interval" key, unlike the
                    // other entries.
                    String xpathQuery = EventLogUtil.getInstance().getQueryConditonForRules_Agent(assocatedLogsAndRules);
                    if (xpathQuery != null && !xpathQuery.isEmpty()) {
                        OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("[AGENT]EventLog Monitor :: devName :: " + devName + " - xpathQuery :: " + xpathQuery, 3);
                        Map evtMap = new HashMap();
                        evtMap.put("Name", "EventLog_Monitor");
                        evtMap.put("xpathQuery", xpathQuery);
                        queries.add(evtMap);
                    } else {
                        OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("[AGENT]EventLog Monitor :: devName :: " + devName + " - unable to frame xpathQuery, hence Skipping!!!", 3);
                    }
                } else {
                    OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("[AGENT]EventLog Monitor :: devName :: " + devName + " - No Monitor has been Associated to the device, hence Skipping!!!", 4);
                }
            }
//            ScriptMonitor Addition
            Map scriptProp = ScriptUtil.getInstance().constructScriptDetailsForAgent(agentKey, devName);
            // Script monitors add both their entries and the names of script files that
            // createJsonFile zips next to queryconf.txt. A non-empty map missing MonitorList or
            // FileList throws NullPointerException out of this method.
            if (scriptProp != null && !scriptProp.isEmpty()) {
                List stMonitorsList = (List) scriptProp.get("MonitorList");
                if (!stMonitorsList.isEmpty()) {
                    queries.addAll(stMonitorsList);
                }
                List scriptFileNameList = (List) scriptProp.get("FileList");
                if (!scriptFileNameList.isEmpty()) {
                    devMonMap.put("scriptFileNameList", scriptFileNameList);
                }
            }

            //Construct NTP related script monitor
            constructNTPScriptMonitorEntry(devName, moId, agentKey, dc, queries, devMonMap, "WMI-NTPTimeDrift", "1");
            // Each NTP call adds an entry and its script file only when that monitor's polled data
            // is active, and both add to the same scriptFileNameList in devMonMap.
            constructNTPScriptMonitorEntry(devName, moId, agentKey, dc, queries, devMonMap, "WMI-NTPSyncStatus", "2");

           // The folder monitor cache is refreshed from the database on every build: filled when
           // monitors exist, cleared when there are none, and left as it is when the lookup
           // returns null.
           Map folderMon=FileMonitorDBUtil.getAllFolderMonitorsForDevice(moId);

           String quot;
           //add Folder Monitor for Agent Device
            try {

            	quot = "\""; String quotsWithRSpace = "\" \"";
            	if(folderMon != null){
            		if (!folderMon.isEmpty()) {

            			AgentConstants.folderMonitorCache.put(devName,folderMon);
            			Iterator fileItr = folderMon.entrySet().iterator();
            			while(fileItr.hasNext())
            			{
            				String fileSize ="", sizeCond ="", fileAge="", ageCond="";
            				Map.Entry entry =(Map.Entry) fileItr.next();
            				Map fileMon = new HashMap ();
            				FolderMonitorObject fObj =(FolderMonitorObject) entry.getValue();
            				Map thresObj=fObj.getFilterBasedThresh();
            				if (thresObj!=null && !thresObj.isEmpty())
            				{
            					Map temp=null;
            					if (thresObj.containsKey("FileSize")) {
            						temp = (Map) thresObj.get("FileSize");
            						fileSize = (String) temp.get("fileSize");
            						sizeCond = (String) temp.get("sizeCond");
            					}
            					if (thresObj.containsKey("FileAge")) {
            						temp = (Map) thresObj.get("FileAge");
            						fileAge = (String) temp.get("fileAge");
            						ageCond = (String) temp.get("ageCond");
            					}
            				}
            				// The subfolder flag is sent as 1 or 0.
            				int subFolders = fObj.isSubFolder() ? 1 : 0;
            				// Arguments are quoted values separated by '" "' and followed by " 2".
            				// Folder C:\logs with subfolders, wildcard *.log and no thresholds
            				// gives "C:\logs" "1" "*.log" "<alertBasedOn>" "" "" "" "" 2, where
            				// the last four fields are size condition, size, age condition and
            				// age.
            				String command = (quot +(fObj.getFolderPath()) +quotsWithRSpace+ subFolders +
            						quotsWithRSpace+ fObj.getWildCard()+ quotsWithRSpace+ fObj.getAlertBasedOn() +
            						quotsWithRSpace+ sizeCond +quotsWithRSpace+ fileSize+quotsWithRSpace+ ageCond+
            						quotsWithRSpace + fileAge + quot + " 2");
            				fileMon.put("Name", "FOLDERMONITOR");
            				fileMon.put("MONITOR_ID", String.valueOf(fObj.getFolderMonitorID()));
            				fileMon.put("interval", fObj.getPollInterval());
            				fileMon.put("ARGUMENTS", command);
            				queries.add(fileMon);
            			}
            		}
            		else if (folderMon.isEmpty())
            		{
            			AgentConstants.folderMonitorCache.remove(devName);
            		}
            	}
            } catch (Exception fe) {
            	fe.printStackTrace();
            }

            // Interface entries are added only for devices whose vendor ID matches the "Microsoft"
            // vendor. There is one INTERFACE_MONITORING entry per distinct interval key, plus a
            // single INTERFACE_AVAILABILITY entry with a fixed interval of 50.
            if (DevicePackageHandler.getInstance().getVendorID("Microsoft").equals(dc.getVendorID())) {
                //Interface Monitor
                Map intfData = AgentInterfaceUtil.getIntfDetailsForAgentDevice(devName);
                if (!intfData.isEmpty()) {
                    for (Object intf : intfData.keySet()) {
                        Map intfMap = new HashMap();
                        intfMap.put("interval", ((Integer) intf).intValue());
                        intfMap.put("INTERFACE", (List) intfData.get(intf));
                        intfMap.put("Name", "INTERFACE_MONITORING");
                        queries.add(intfMap);
                    }
                }

                // Availability checks for all interfaces go into one entry.
                List intfSpollList = AgentInterfaceUtil.getIntfSpollDetails(devName);
                if (!intfSpollList.isEmpty()) {
                    Map intfSpollMap = new HashMap();
                    intfSpollMap.put("interval", 50);
                    intfSpollMap.put("Name", "INTERFACE_AVAILABILITY");
                    intfSpollMap.put("INTERFACE", intfSpollList);
                    queries.add(intfSpollMap);
                }
            }
        }
        // Runs for agent-monitored and other devices alike, except the lite availability-only
        // devices that returned earlier.
        addFileMonitorForAgentDevice(devName, moId, queries);
        // Log file monitors are fetched in list form (false), while addFileMonitorForAgentDevice
        // asks for the map form (true) keyed by monitor id.
        List logFileMonitorsList = (List) AgentDetailsUtil.getAllLogFileMonitorsForDevice(moId, false);
        if (!logFileMonitorsList.isEmpty()) {
            queries.addAll(logFileMonitorsList);
        }
        devMonMap.put("queries", queries);
        return devMonMap;
    }

    /**
     * Only devices whose agent type is MON-AGENT get a queryconf download; other names in the list
     * are ignored.
     */
    public static void updateAgentForNTServiceMonitor(Vector devNamesList) {
        try {
            Iterator itr = devNamesList.iterator();
            while (itr.hasNext()) {
                String devName = (String) itr.next();
                String agentType = APIUtil.getInstance().getDeviceAgentType(devName);
                if (agentType != null && agentType.equalsIgnoreCase("MON-AGENT")) {
                    sendRequestbyMoName(devName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the MONames for devices which needs the agent update.
     */
    public static List<String> agentsToUpdateForProcessMonitor(List<String> deviceMONames) {
        // "Microsoft" devices that already have process monitors are left out, and all other
        // MON-AGENT devices are returned. A name with no object throws, which ends the loop and
        // returns the names gathered so far.
        List<String> agentDevToBeUpdated = new ArrayList<String>();
        try {
            for (String moName : deviceMONames) {
                OpManagerObject opmObj = APIUtil.getInstance().getMO(moName);
                if ("MON-AGENT".equals(opmObj.getAgentType())) {
                    if ("Microsoft".equals(OpManagerUtil.getVendorName(moName))) {
                        long devProcCount = ProcessMonitorDBUtil.getInstance().getDeviceProcessCount(opmObj.getMoID());
                        if (devProcCount > 0) {
                            continue;
                        }
                    }
                    agentDevToBeUpdated.add(moName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return agentDevToBeUpdated;
    }

    /**
     * Method to rerun the discovery Rule engine for the device.
     *
     * @param devMoId MO id of the device
     */
    public static void rerunRuleEngineForDevices(Long devMoId) {
        // Reruns every discovery rule set against this one device object; an id with no object
        // does nothing.
        String devMoName = MODBUtil.getInstance().getMONameForId(devMoId);
        OpManagerObject opmobj = APIUtil.getInstance().getMO(devMoName);
        if (opmobj != null) {
            try {
                List ruleList = RuleAPI.getDiscoveryRuleSetsList();
                List objList = new ArrayList();
                objList.add(opmobj);
                DiscoveryActionTopoListener.getInstance().reRunRuleEngine(objList, ruleList);
            } catch (Exception re) {
                AgentLogger.printErr(4, "[RegisterAgent::]Exception Occured while re-running the Rule Engine for device::" + devMoName, re);
            }
        }
    }

    /**
     * Method to check whether the Device is Managed or Unmanaged
     */
    public static boolean isManagedDevice(String devMoName) {
        boolean isManaged = false;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            // MANAGED is read as text and compared with "true" ignoring case; no row or an error
            // gives false.
            String query = "select MANAGED from ManagedObject WHERE NAME = ?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, devMoName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                String managedStr = rs.getString("MANAGED");
                if (managedStr != null && managedStr.equalsIgnoreCase("true")) {
                    isManaged = true;
                }
            }
        } catch (Exception e) {
            AgentLogger.printErr(1, "isManagedDevice:: Error Occured on getting Managed status for device: " + devMoName, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception re) {
                re.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception se) {
                se.printStackTrace();
            }
        }
        return isManaged;
    }

    /**
     * Updates the agent type in the database first and then on the topology object. If the
     * database update fails, nothing else changes. If the topology object is missing after a
     * successful database update, the database stays changed and false is returned.
     */
    public static boolean agentTypeUpdation(String devMoName, String agentKey, String agentType, int typeId) {
        try {
            if (!AgentDetailsUtil.updateAgentType(agentKey, typeId)) {
                return Boolean.FALSE;
            }
            TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            OpManagerObject opmObj = (OpManagerObject) topo.getByName(devMoName);
            if (opmObj == null) {
                return Boolean.FALSE;
            }
            opmObj.setAgentType(agentType);
            topo.updateObject(opmObj, true, false);
            return Boolean.TRUE;
        } catch (Exception ex) {
            AgentLogger.printErr(4, "[UpdateAgentTYPE::] Exception occurred on updating AgentType for device::" + devMoName + " TYPE::" + agentType, ex);
            return Boolean.FALSE;
        }
    }
    
    public static void updatePollingPDs(final String deviceMoName){
        if(deviceMoName == null){return;}
        AgentLogger.printLog(4,"[updatePollingPDs]:- Going to Update Pds for existing device:"+deviceMoName);
        // Polled data with these protocols are skipped by the watchdog re-enable step below.
        List nonaffectedProtocolList = Arrays.asList("VIWebService","VIWMI","PrismAPI","XenService");
        try {
            boolean isWinDevice = "Microsoft".equals(OpManagerUtil.getVendorName(deviceMoName));
            final PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
            final Properties match = new Properties();
            match.setProperty("agent",deviceMoName);
            // Every polled data whose agent field equals the device name is processed.
            Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
            if(pdKeys != null){
                for(PolledData pd : pdKeys){
                    PolledData toEditPd = null;
                    try {
                         long pollID = pd.getId();
                         // With the watchdog on, polled data it had disabled, suspended or marked
                         // failed are re-enabled before conversion.
                         if(!nonaffectedProtocolList.contains(pd.getProtocol()) && FailedPDUtil.isWatchDogEnabled() &&
                        		 (FailedPDCacheHandler.isdisabledPDsContains(pollID) || FailedPDCacheHandler.getSuspendedPds().containsKey(pollID) || FailedPDCacheHandler.getFailedPDs().containsKey(pollID))){
                        	 FailedPDUtil.getInstance().enableDisableFailedPD(pollID, true, true, NmsUtil.GetString("opm.perf.watchdog.agent.conversion"));
                         }
                         // Protocol checks read the original pd, while changes go to the
                         // checked-out copy that modifyPoll saves.
                         toEditPd = pollAPI.checkOutIfAvailable(pd.getKey());
                            String protocol = pd.getProtocol();
                            // SNMP, HWMON, URL, IPMI, SCRIPT_POLL and non-Windows INTF data are
                            // deactivated. WMI, CLI, SPOLL, Windows INTF and remote SCRIPT data on
                            // non-Windows devices stay active. Both groups then report under the
                            // parent device, and other protocols are checked out and unlocked
                            // without changes.
                            if(protocol.equals("SNMP") || (protocol.equals("INTF") && !isWinDevice)|| protocol.equals("HWMON") 
                                    || protocol.equals("URL")|| protocol.equals("IPMI")|| protocol.equals("SCRIPT_POLL")){ //No I18N
                                toEditPd.setActive(false);
                                toEditPd.setReportingServer(pd.getParentObj());
                                pollAPI.modifyPoll(toEditPd, Boolean.TRUE);
                            }
                            else if(protocol.equals("WMI") || protocol.equals("CLI") || protocol.equals("SPOLL") || (isWinDevice && protocol.equals("INTF"))
                                    || (!isWinDevice && protocol.equals("SCRIPT") && ScriptUtil.getInstance().isRemoteScript(Long.parseLong(pd.getOid())))){
                                toEditPd.setReportingServer(pd.getParentObj());
                                pollAPI.modifyPoll(toEditPd, Boolean.TRUE);
                            }
                        } catch (final Exception ex) {
                            ex.printStackTrace();
                        }                   
                        finally{
                            // Unlocking in finally releases each checkout even when the edit
                            // failed part way.
                            try{
                                if(toEditPd != null){
                                    pollAPI.unlock(toEditPd);
                                }
                            }
                            catch(Exception e){e.printStackTrace();}
                        }               
                    }
            }
            else{
                AgentLogger.printLog(1, "[UpdatePollingPDs::] No Pds are available for device::"+deviceMoName);
            }
        } catch (final Exception e) {
            AgentLogger.printErr(4, "[UpdatePollingPDs::] Exception occured while updating Polling Pds for device::"+deviceMoName, e);
        }
    }
    
    /**
     * Either converts the device to agent-based monitoring or only remaps the agent, then writes
     * one audit entry with the outcome and returns "converted" and "resultMsg".
     */
    public Map updateAgentDetails(final String agentKey, final Long mappedDevMoid, final String monAgentConvertion, final int prevAgentType, final boolean isMonAgentDisabled) {
        String retMsg = null;
        boolean isSucceed = Boolean.FALSE;
        final Map toRet = new HashMap();
        final Properties auditProps = new Properties();
        String dispNameOfMappedDevice = "";
        String agentHostName = "";
        try {
            // A missing host name falls back to the agent key in messages.
            agentHostName = (String) AgentDetailsUtil.getAgentDetails(agentKey).get("hostName");
            agentHostName = (agentHostName == null) ? agentKey : agentHostName;
            auditProps.put("MOID", "" + mappedDevMoid);
            auditProps.put("TIME", "" + System.currentTimeMillis());
            auditProps.put("OPERATIONID", "" + OpManagerServerUtil.auditOperations.get("webclient.audit.agent.update"));
            auditProps.put("LEVEL", 1);
            dispNameOfMappedDevice = AgentDetailsUtil.getDeviceNameFromMoid(mappedDevMoid);
            // Conversion applies when monitoring agents aren't disabled, the edition isn't
            // standard, and the previous type was 1 or 3 or a conversion was asked for with
            // "true"; every other case takes the remapping branch.
            if(!isMonAgentDisabled && (!NmsUtil.isOPMStandardEdition) && ((prevAgentType == 1) || (prevAgentType == 3) || ((monAgentConvertion != null) && monAgentConvertion.equalsIgnoreCase("true")))){
                // Conversion needs the web server to run https; otherwise only the SSL message is
                // returned.
                if(NmsUtil.getProtocolName().equalsIgnoreCase("https")){
                    OpManagerObject opmObj = OpManagerDBUtil.getInstance().getOpmObj(mappedDevMoid);
                    if(opmObj != null){
                        // Virtual types listed by VirtualizationUtil.getVirtualAgentExcludeTypes
                        // are refused with a message.
                        if(opmObj.getVirtualType() != null && VirtualizationUtil.getVirtualAgentExcludeTypes().contains(opmObj.getVirtualType())){
                            retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.conversion.hypervhost.notsupported"), dispNameOfMappedDevice); // NO I18N
                            AgentLogger.printLog(1, "[updateAgentDetails::] Agent Based Monitoring is not supported for " +opmObj.getVirtualType()+" DeviceName: "+dispNameOfMappedDevice); // NO I18N
                        }
                        else{
                            boolean convrtResult = MonAgentConversionUtil(agentKey, mappedDevMoid, Boolean.TRUE);
                            if(convrtResult){
                                isSucceed = Boolean.TRUE;
                                retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.logFileToAgent.success"), dispNameOfMappedDevice, agentHostName);
                                // A failed MAPPING_DEVICE request doesn't undo the conversion; it
                                // only skips the success log.
                                if(sendRequestType(agentKey, "MAPPING_DEVICE")){ // NO I18N
                                    AgentLogger.printLog(4, "[updateAgentDetails::] Device: " +dispNameOfMappedDevice+ " with Moid: " +mappedDevMoid.toString()+ " is converted into Agent Based Monitoring Successfully.");
                                }
                            }
                            else{
                                retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.conversion.failed"), dispNameOfMappedDevice, agentHostName); // NO I18N
                            }
                        }
                    }
                    else{
                        retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.conversion.failed"), dispNameOfMappedDevice, agentHostName);
                    }
                }
                else{
                    retMsg = NmsUtil.GetString("webclient.agent.conversion.failed.ssldisable");
                }
            }
            else if (AgentDetailsUtil.removeAgentMapping(agentKey, Boolean.TRUE, -4L)) {
                if (AgentDetailsUtil.updateAgentMapping(agentKey, mappedDevMoid)) {
                    if ((prevAgentType == 1)) {
                        AgentDetailsUtil.updateAgentType(agentKey, 2);
                    }
                    sendDownLoadRequestForAgentKey(agentKey);
                    retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.mapped.successfully.device"), agentHostName, dispNameOfMappedDevice);
                    isSucceed = Boolean.TRUE;
                }
                else {
                    retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.unable.update.mapping"), dispNameOfMappedDevice, agentHostName);
                }
            }
            else {
                retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.unableto.removethe.previousmapping"), dispNameOfMappedDevice, agentHostName);
            }
        }
        catch (Exception uptEx) {
            AgentLogger.printErr(1, "Error occured while Converting/Mapping the Agent for Device: " +dispNameOfMappedDevice+ " with Moid: " +mappedDevMoid.toString()+ " AgentKey:" +agentKey, uptEx);
            retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.unable.update.mapping"), dispNameOfMappedDevice, agentHostName);
        }
        // The audit entry is written on every path, including the exception path.
        auditProps.put("DESCRIPTION", retMsg);
        AuditUtil.getInstance().auditEntry(auditProps);
        toRet.put("converted", isSucceed);
        toRet.put("resultMsg", retMsg);
        return toRet;
    }
    
    /**
     * Converts a device to agent monitoring in a fixed order. First any other agent mapped to the
     * device is detached (mapping -1, type 1). Then, if asked, this agent is mapped and set to
     * type 3. Finally agentless credentials and monitors are removed and polling is adjusted.
     * Returns false for a null key, a null or non-positive MOID, a failed mapping or type update,
     * or an agent with no AgentObject row (resource type 0).
     */
    public static boolean MonAgentConversionUtil(final String agentKey, final Long mappedDevMoid, final boolean agentUpdtNeeded){
        boolean isSucceed = Boolean.FALSE;
        try {
            if((agentKey == null) || (mappedDevMoid == null) || (mappedDevMoid <= 0)){
                return isSucceed;
            }
            String agentKeyOld = getAgentKey(mappedDevMoid.toString());
            if((agentKeyOld != "-1") && !agentKeyOld.equals(agentKey)){
                // The previous agent is detached by passing -1L as its mapping and resetting it to
                // type 1; the results are only logged.
                boolean isOldAgentMappingRemoved = AgentDetailsUtil.updateAgentMapping(agentKeyOld, -1L);
                boolean isAgentTypeUpdated = AgentDetailsUtil.updateAgentType(agentKeyOld, 1);
                AgentLogger.printLog(1, "[MonAgentConversionUtil]:: Old Agent Mapping remove status for AgentKey: " +agentKeyOld+" | Old mappedDevMoid: " +mappedDevMoid+ " | Status - isOldAgentMappingRemoved: " +isOldAgentMappingRemoved+ " isAgentTypeUpdated: " +isAgentTypeUpdated); // NO I18N
            }
            // postAgentDiscUpdater passes false after it has set type and mapping itself, so only
            // the cleanup runs.
            if(agentUpdtNeeded && !(AgentDetailsUtil.updateAgentMapping(agentKey, mappedDevMoid))){
                return isSucceed;
            }
            String mappedDevMoName = MODBUtil.getInstance().getMONameForId(mappedDevMoid);
            String mappedDevDisplayName = MODBUtil.getInstance().getDisplayNameForID(mappedDevMoid);
            if((mappedDevMoName == null) || (agentUpdtNeeded && !agentTypeUpdation(mappedDevMoName, agentKey, "MON-AGENT",3))){ // No I18N
                return isSucceed;
            }
            int AgentResType = getAgentResourceType(agentKey);
            if(AgentResType == 0){
                AgentLogger.printErr(1, "[Agent Device Mapping]:: Error occured while categorizing the agent for device : "+mappedDevDisplayName+" agentkey : "+agentKey); // NO I18N
                return false;
            }
            else{
                // Windows agents drop the WMI host resource, the WMI credential map, the cached
                // "Windows" credential and its alarm, and get folder time-violation rows.
                // Non-Windows agents drop the CLI equivalents and the "Linux" credential, unmanage
                // interfaces and convert process data.
                if(AgentResType == 1){
                    HostResourceAPI.getInstance().deleteObject(mappedDevMoName,"WMI");
                    APIDBUtil.getInstance().deleteCredMapTable("WMICredentialMap", mappedDevMoid);
                    final Object wmiObj = CredentialCacheUtil.getInstance().getCache(mappedDevMoName, "Windows");
                    if(wmiObj != null){
                        CredentialCacheUtil.getInstance().removeCache(mappedDevMoName, "Windows");
                    }
                    CredentialsUtil.getInstance().clearDeviceCredentialAlarm(mappedDevMoName, mappedDevDisplayName, "Windows");
                    addFolderTimeViolateInstance(mappedDevMoid); 
                }
                else{
                    HostResourceAPI.getInstance().deleteObject(mappedDevMoName, "CLI");
                    APIDBUtil.getInstance().deleteCredMapTable("CLICredentialMap", mappedDevMoid);
                    final Object cliObj = CredentialCacheUtil.getInstance().getCache(mappedDevMoName, "Linux");
                    if(cliObj != null){
                        CredentialCacheUtil.getInstance().removeCache(mappedDevMoName, "Linux");
                    }
                    CredentialsUtil.getInstance().clearDeviceCredentialAlarm(mappedDevMoName, mappedDevDisplayName, "Linux");
                    APIUtil.getInstance().unManageInterfacesForDevices(mappedDevMoName);
                    ProcessMonitorDBUtil.getInstance().processInfoLinAgentConversion(mappedDevMoid);
                }
                // The polling changes and SNMP cleanup apply to both resource types.
                updatePollingPDs(mappedDevMoName);
                String snmpCredentialType = null;
                // The SNMP credential type is read before its map row is deleted, because the
                // alarm cleared below is keyed by that type.
                DataObject credDO = APIDBUtil.getInstance().getDeviceSNMPCredentialsDO(mappedDevMoid);
                if (credDO != null && !credDO.isEmpty() && credDO.size("CredentialManager") > 0) {
                    Row row = credDO.getFirstRow("CredentialManager");
                    snmpCredentialType = row.getString("TYPE");
                }
                APIDBUtil.getInstance().deleteCredMapTable("SNMPCredentialMap", mappedDevMoid);
                // Hardware monitoring is turned off for the device if it was on.
                final boolean isHardware = HardwareSensorUtil.isHWMonitored(mappedDevMoid);
                if(isHardware){
                    HardwareSensorUtil.enableorDisableHWforDevice(mappedDevMoName,"false");
                }
                APIUtil.getInstance().unManageURLsforDevice(mappedDevMoName);
                // Failed-credential records for WMI, CLI and SNMP are cleared only when the
                // watchdog feature is on.
                if(FailedPDUtil.isWatchDogEnabled()){
                    if(FailedCredentialUtil.isAlreadyCredentilalFailed(mappedDevMoName, "WMI")){ //No i18N
                        FailedCredentialUtil.getInstance().checkAndUpdateFailedCredentialDBandCache(mappedDevMoName, "WMI", "Clear",""); //No i18N
                    }
                    if(FailedCredentialUtil.isAlreadyCredentilalFailed(mappedDevMoName, "CLI")){ //No i18N
                        FailedCredentialUtil.getInstance().checkAndUpdateFailedCredentialDBandCache(mappedDevMoName, "CLI", "Clear",""); //No i18N
                    }
                    if(FailedCredentialUtil.isAlreadyCredentilalFailed(mappedDevMoName, "SNMP")){ //No i18N
                        FailedCredentialUtil.getInstance().checkAndUpdateFailedCredentialDBandCache(mappedDevMoName, "SNMP", "Clear","");  //No i18N
                    }
                }
                if(snmpCredentialType != null && !"".equals(snmpCredentialType)){ // No I18N
                    CredentialsUtil.getInstance().clearDeviceCredentialAlarm(mappedDevMoName, mappedDevDisplayName, snmpCredentialType);
                }
                final OpmStatusPollDAO opmStatusPollDAO = OpmStatusPollDAO.getInstance();
                // A device whose status poll uses SNMP is switched to ICMP after its SNMP
                // credential mapping was removed above.
                if (opmStatusPollDAO.isSNMPSPollProtocolForDevice(String.valueOf(mappedDevMoid))) {
                    opmStatusPollDAO.setStatusPollProtocol(OpManagerDBUtil.getInstance().getMO(mappedDevMoName), "ICMP");
                }
                isSucceed = Boolean.TRUE;
            }
        }
        catch (final Exception e) {
            AgentLogger.printErr(1, "[MonAgentConversionUtil]:: Exception Occured while converting to Monitoring Agent having agentKey::"+agentKey+" DeviceMoidToMap: "+mappedDevMoid.toString(), e);
        }
        return isSucceed;
    }

    
    /**
     * Stores the new web port under the cache keys for this node's role and broadcasts
     * WEBPORT_UPDATE to all agents. getAgentServerInfo reads PrimaryServerPort or
     * SecondaryServerPort back from the same cache.
     */
    public static void updateWebPortToAgents(final String webPortNum) {
        try {
            // Null, empty or non-numeric ports are rejected before the cache changes.
            if ((webPortNum == null) || (webPortNum.equals("")) || (!APIUtil.getInstance().isNumber(webPortNum))) {
                AgentLogger.printErr(1,"[updateWebPortToAgents]:: Skipping WebServer port update request due to invalid webport");
                return;
            }
            final ITOMFosUtil fosUtil = ITOMFosUtil.getInstance();
            // A DR server updates only NATPort2. A primary updates PrimaryServerPort, SERVER_PORT
            // and NATPort1. A secondary updates SecondaryServerPort, SEC_SERVER_PORT and NATPort2.
            if (fosUtil.isDRServer()) {
                AgentRequestHandler.agentSettingsCache.put("NATPort2",webPortNum);
            } else {
                if (StartupHandlerUtil.getInstance().isPrimaryServer()) {
                    AgentRequestHandler.agentSettingsCache.put("PrimaryServerPort",webPortNum);
                    AgentRequestHandler.agentSettingsCache.put("SERVER_PORT",webPortNum);
                    AgentRequestHandler.agentSettingsCache.put("NATPort1",webPortNum);
                } else {
                    AgentRequestHandler.agentSettingsCache.put("SecondaryServerPort",webPortNum);
                    AgentRequestHandler.agentSettingsCache.put("SEC_SERVER_PORT",webPortNum);
                    AgentRequestHandler.agentSettingsCache.put("NATPort2",webPortNum);
                }
            }
            sendRequestToAllAgents("WEBPORT_UPDATE");
        } catch (final Exception e) {
            AgentLogger.printErr(1, "[updateWebPortToAgents]:: Unable to process WebServer port update request",e);
        }
    }
    
    /**
     * Either or both VIPs may be given, and each one stored uses the current web server port as
     * its NAT port. A single SERVER_VIP_UPDATE broadcast follows if at least one was non-empty.
     */
    public static void updateMultiNodeVirtualIPToAgents(final String virtualIp,final String drVirtualIp) {
        try {
            boolean updateVIPs = false;
            if ((virtualIp != null) && (virtualIp.equals("") == false)) {
                AgentRequestHandler.agentSettingsCache.put("NAT_SERVER_NAME",virtualIp);
                AgentRequestHandler.agentSettingsCache.put("NATVirtualIP1",virtualIp);
                AgentRequestHandler.agentSettingsCache.put("NATPort1",NmsUtil.getWebServerPort());
                updateVIPs = true;
            }

            if ((drVirtualIp != null) && (drVirtualIp.equals("") == false)) {
                AgentRequestHandler.agentSettingsCache.put("NATVirtualIP2",drVirtualIp);
                AgentRequestHandler.agentSettingsCache.put("NATPort2",NmsUtil.getWebServerPort());
                updateVIPs = true;
            }

            if(updateVIPs){
                sendRequestToAllAgents("SERVER_VIP_UPDATE");
            } else {
                AgentLogger.printErr(1,"[updateMultiNodeVirtualIPToAgents]:: Skipping Virtual IP update request due to invalid Virtual IpAddress");
            }
        } catch (final Exception e) {
            AgentLogger.printErr(1,"[updateMultiNodeVirtualIPToAgents]:: Unable to process Virtual IP update request",e);
        }
    }
    
    /**
     * Single-VIP variant: writes NAT_SERVER_NAME, NATVirtualIP1 and NATPort1, then broadcasts
     * SERVER_VIP_UPDATE.
     */
    public static void updateVirtualIPToAgents(final String virtualIp) {
        try {
            if ((virtualIp == null) || (virtualIp.equals("") == true)) {
                AgentLogger.printErr(1,"[updateVitualIPToAgents]:: Skipping Virtual IP update request due to invalid Virtual IpAddress");
                return;
            }
            AgentRequestHandler.agentSettingsCache.put("NAT_SERVER_NAME",virtualIp);
            AgentRequestHandler.agentSettingsCache.put("NATVirtualIP1",virtualIp);
            AgentRequestHandler.agentSettingsCache.put("NATPort1",NmsUtil.getWebServerPort());
            sendRequestToAllAgents("SERVER_VIP_UPDATE");
        } catch (final Exception e) {
            AgentLogger.printErr(1,"[updateVitualIPToAgents]:: Unable to process Virtual IP update request",e);
        }
    }

    /**
     * Type 3 matches neither filter in the two-argument overload, so every agent gets the request.
     */
    public static void sendRequestToAllAgents(Properties requestDetails) {
        sendRequestToAllAgents(requestDetails,3);
    }

    /** 
	 * Method to send request to All Agents
	 * 
	 * @param requestDetails - Request Details 
	 * @param agentResourceType - Type of Agent (1 - Windows only, 2 - non-Windows only)
	 */
	public static void sendRequestToAllAgents(Properties requestDetails, int agentResourceType){
		try{
			// Keys come with their stored OS strings, which decide both the filter and the
			// failover rewrite.
			Map<String, String> agentOsMap = AgentDetailsUtil.getAllAgentKeysOS();
			for(Map.Entry<String,String> entry : agentOsMap.entrySet()){
				// Each agent gets its own clone, so setting agentKey or rewriting REQUEST_TYPE
				// never reaches the caller's object or the next agent.
				Properties agentReq = (Properties) requestDetails.clone();
				// && binds tighter than ||: type 1 skips non-Windows agents and type 2 skips
				// Windows agents, judged by whether the stored OS starts with "Windows".
				if (agentResourceType == 1 && !entry.getValue().startsWith("Windows") || 
						agentResourceType == 2 && entry.getValue().startsWith("Windows")) {
					continue;
				}
				// Non-Windows agents receive FETCH_FAILOVER_CONFIG instead of any request type
				// listed in SET_FAILOVER_CONFIG.
				if(!entry.getValue().startsWith("Windows") && AgentConstants.SET_FAILOVER_CONFIG.contains(agentReq.getProperty("REQUEST_TYPE"))) {
					agentReq.setProperty("REQUEST_TYPE","FETCH_FAILOVER_CONFIG");
				}
				agentReq.setProperty("agentKey", entry.getKey());
				try {
					// A send failure for one agent is printed, and the loop goes on with the next.
					AgentRequestHandler.getInstance().sendRequest(agentReq);
				} catch(Exception itr) {
					itr.printStackTrace();
				}

			}

			// Logged once after the loop with the caller's request type, not the rewritten one.
			AgentLogger.printLog(1, "[sendRequestToAllAgents::] REQUEST_TYPE : "+requestDetails.getProperty("REQUEST_TYPE"));

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/** 
	 * Method to send request to All Agents
	 * 
	 * @param requestType - Request Type which to sent
	 * 
	 */
	public static void sendRequestToAllAgents(String requestType){
		// Null or empty types are ignored without sending anything.
		if(requestType==null || requestType.equals("")) return;

		Properties requestDetails =  new Properties();
		requestDetails.setProperty("REQUEST_TYPE",requestType);

		sendRequestToAllAgents(requestDetails);
	}

	public static void sendDownLoadRequestToAllAgents(){
		try{

			// Covers only agents mapped to a device and, unlike sendDownLoadRequestForAgentKey,
			// doesn't check whether the device is managed or in state 4 or 5.
			List<String> agentList = AgentDetailsUtil.getAllDevMappedAgents();

			Properties requestDetails = new Properties();
			requestDetails.put("REQUEST_TYPE", "DOWNLOAD_QUERYCONF");

			for(String agentKey : agentList){
				// Same relative path layout as in sendDownLoadRequestForAgentKey; agentKey and
				// DOWNLOAD_URL are replaced in the shared Properties for each agent before it is
				// sent.
				String qcFilePath = File.separator +"agent"+ File.separator +"conf"+ File.separator + agentKey + 
						File.separator + "queryconf.zip";

				requestDetails.put("agentKey", agentKey);
				requestDetails.put("DOWNLOAD_URL", qcFilePath);
				
				try {
					AgentRequestHandler.getInstance().sendRequest(requestDetails);
				} catch(Exception itr) {
					itr.printStackTrace();
				}

			}
			AgentLogger.printLog(1, "Send DownLoadRequest To All Agents Finished Successfully !!!");

		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/** 
	 * Method to get OpManager Root Directory
	 * 
	 */
	private String getOPMDirectory() {

		// Takes the install directory from the working directory by removing a trailing "bin" or
		// "troubleshooting"; "/opt/app/bin" becomes "/opt/app/", keeping the separator before it.
		// Falls back to PureUtils.rootDir when user.dir is unset, and returns "" after an
		// exception.
		String dir = "";

		try {

			String rootDir = System.getProperty("user.dir");

			if(rootDir != null){

				// Strip a trailing "bin" or "troubleshooting" directory
				if (rootDir.substring(rootDir.length()-3, rootDir.length()).equals("bin")) {
					dir  = rootDir.substring(0, rootDir.length()-3);
				} else if(rootDir.length() > 15 && rootDir.substring(rootDir.length()-15, rootDir.length()).equals("troubleshooting") ){
					dir  = rootDir.substring(0, rootDir.length()-15);
				} else {
					dir  = rootDir;
				}
			} else {
				dir = PureUtils.rootDir;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dir;
	}


	/** 
	 * Method to deploy the agent on a client machine
	 * 
	 * @param deviceName - Device name of client machine
	 * @param userName - userName of User
	 * @param password - Password of User
	 */
	public int initDeployAgent (String deviceName, String userName, String password) {
		
		// Starts at 8110, which is returned unchanged when pre-validation gives a result other
		// than the four handled ones or when an exception occurs.
		long remInstallRetCode = 8110L;
		
		try {
			String domainName = deviceName;
			String agentSrcDIR = getOPMDirectory();
			
			int index = 0;
			boolean isSecondaryServer = !StartupHandlerUtil.getInstance().isPrimaryServer();
			String productServerName = null;
			String productServerIpAddress = null;
			
			// Account parsing: "CORP\admin" gives domain CORP and user admin, ".\admin" uses the
			// device name as domain, and "admin@corp" gives domain corp and user admin; a plain
			// name keeps the device name as domain.
			if (((index = userName.indexOf("\\")) != -1)) {
 				
				domainName = userName.substring(0, index);
				userName = userName.substring(index + 1);
				
				if (domainName.equals(".")) {
					domainName = deviceName;
				}
				
			}else if (((index = userName.indexOf("@")) != -1)) {
 				
				domainName = userName.substring(index+1);
				userName = userName.substring(0, index);
			}

			
			try {
				// A lookup failure is only printed; the name stays null, and the address is
				// replaced below in any case.
				productServerName = java.net.InetAddress.getLocalHost().getCanonicalHostName();
				productServerIpAddress = java.net.InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException uHE) {
				uHE.printStackTrace();
			}
			
			// The address sent to the agent comes from the settings cache rather than the local
			// lookup: FOS types below 2 use NATVirtualIP1 and the others NATVirtualIP2.
			try {
				/*
				 * Set the (HA VIP) IP address based on the FOS type
				 */
				productServerIpAddress = (AgentConstants.opm_FOS_TYPE < 2) ? (String) AgentRequestHandler.agentSettingsCache.get("NATVirtualIP1") : (String) AgentRequestHandler.agentSettingsCache.get("NATVirtualIP2");
				
				// Validation using Native process.
				String validatResltStr = AgentMsiHandler.getInstance().deployAgentPreValidation();
				
				AgentLogger.printLog(4,"[DeployAgent]:- Agent deployment preValidation check completed for "+deviceName+" with resultcode : "+validatResltStr);
				
				// FAILED_FILE_NOT_FOUND gives 8114 and FAILED_CHECKSUM gives 8113, without trying
				// an installation.
				if(validatResltStr.equals("FAILED_FILE_NOT_FOUND")){
					remInstallRetCode = 8114L;
				}else if(validatResltStr.equals("FAILED_CHECKSUM")){
					remInstallRetCode = 8113L;
				}else if(validatResltStr.equals("FAILED_INSTALLER_DISABLED") || validatResltStr.equals("ERROR_SUCCESS")){
					
					// With the installer disabled, the call passes false for the last two flags.
					// The ERROR_SUCCESS path passes true and the TOTP setting, which
					// REMOTE_EXECUTOR_DISABLE_TOTP=true turns off.
					if(validatResltStr.equals("FAILED_INSTALLER_DISABLED")){
						remInstallRetCode = AgentRemInstaller.getInstance().ManageAgent(Boolean.TRUE, deviceName, userName, domainName, password, agentSrcDIR, AgentConstants.opm_FOS_TYPE, productServerName, productServerIpAddress, NmsUtil.getProtocolName(), AgentUpgradeHandler.getInstance().getWinCentralVersion(), Boolean.FALSE, Boolean.FALSE);
					}else{
						/* Option to disable TOTP verification */
						boolean useTotpVerification = Boolean.TRUE;
						if(NmsUtil.getParameter("REMOTE_EXECUTOR_DISABLE_TOTP") != null && Boolean.valueOf(NmsUtil.getParameter("REMOTE_EXECUTOR_DISABLE_TOTP"))) {
                            useTotpVerification = Boolean.FALSE;
                            AgentLogger.printLog(1,"[InitDeployAgent]:- TOTP verification is disabled for agent installation using ITOMRemoteExecutor.");
                        }
                        
						remInstallRetCode = AgentRemInstaller.getInstance().ManageAgent(Boolean.TRUE, deviceName, userName, domainName, password, agentSrcDIR, AgentConstants.opm_FOS_TYPE, productServerName, productServerIpAddress, NmsUtil.getProtocolName(), AgentUpgradeHandler.getInstance().getWinCentralVersion(), Boolean.TRUE, useTotpVerification);
					}
			
					AgentLogger.printLog(1,"[InitDeployAgent]:- Deploying Agent on client Machine has successfully done with ReturnCode : "+remInstallRetCode+ " - " + AgentRemInstaller.getErrorMsgForErrorCode(remInstallRetCode, deviceName));
						
					// An installer code of 0 is reported as 8104. Codes below 8104, from 8111 to
					// 60004, exactly 60010 or above 60012 are translated by
					// getAPIErrorCodeForWinErrCode. Codes 8104 to 8110, 60005 to 60009, 60011 and
					// 60012 are returned as they are.
					if(remInstallRetCode==0L){
						remInstallRetCode=8104L;
					}else if(remInstallRetCode<8104L || (remInstallRetCode>8110L && remInstallRetCode<60005L) || remInstallRetCode == 60010L || remInstallRetCode>60012L) {
						// map native error codes to API error codes
						remInstallRetCode = AgentRemInstaller.getAPIErrorCodeForWinErrCode(remInstallRetCode);
					}
					
				}
			} catch (Exception ex) {
				AgentLogger.printErr(1,"[InitDeployAgent]:: Error occured on deploying Agent via Native process", ex);
			}
				
		} catch (Exception ida) {
			ida.printStackTrace();
		}
		
		//Assigned Null for clearing off password value in memory
		password=null;
		
		return (int) remInstallRetCode;
				
	}

	/**
	 * return the property of Agent from DS table
	 * 
	 * @param agentKey
	 * 
	 * @param columnName
	 * 
	 */
	public static Object getAgentProperty(String agentKey, String columnName) {

		// Returns the raw column value from the agent's AgentObject row; null when there is no row
		// or the query fails.
		DataObject dobj;
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
			sqi.addSelectColumn(new Column("AgentObject","*"));

			Criteria keyCrit = new Criteria(new Column("AgentObject","AGENTKEY"),agentKey,0);
			sqi.setCriteria(keyCrit);

			dobj = DataAccess.get(sqi);

			Iterator agentRows = dobj.getRows("AgentObject");
			if (!agentRows.hasNext()) return null;
			return ((Row)agentRows.next()).get(columnName);
		} catch (Exception e1) {
			AgentLogger.printErr(4,"[getAgentTypeAO]:: Error occured on fetching AgentType from DO",e1);
		}

		return null;
	}

	/**
	 * set the property of Agent in DS table
	 * 
	 * @param agentKey
	 * 
	 * @param property
	 * @param value
	 * 
	 */
	public boolean setAgentProperty(String agentKey, String property, Object value) {
		// Updates one AgentObject column for the key and returns true once DataAccess.update
		// returns. A null or empty key or column name, or a null value, returns false without a
		// query.
		boolean res=false;
		
		if(agentKey==null || "".equals(agentKey) || property==null || "".equals(property) || value==null) {
			return false;
		}
		
		try {
			UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentObject");
			updateAgentMap.setCriteria(new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0));
			updateAgentMap.setUpdateColumn(property, value);

			DataAccess.update(updateAgentMap);
			res=true;
			
			// On MSP probes the same update query is also sent through ITOMEEDataTransfer, after
			// the local update has succeeded.
			if(NmsUtil.isMSPProbe){//forwarded hereby for EE sync
            	ITOMEEDataTransfer.getInstance().sendUpdateQuery(updateAgentMap,385,3);
            }
			
		}catch(Exception e) { e.printStackTrace(); }
		
		return res;
	}

	/**
	 * Only clears the flag, e.g. with a limit of 10 and 9 active agents; going over the limit is
	 * detected only by checkLicenseForAgents.
	 */
	public static void updateAgentLicenseCount() {
		if(isLicenseLimitExceeds) {
			int currentCount = Integer.parseInt(getAgentsCount());
			if(currentCount <= currentLicenseCount) {
				isLicenseLimitExceeds = false;
			}
		}
	}

	/**
	 * Checks authorisation from APIThreadLocal's properties, reads selectedDevices as a JSON array
	 * of agent keys and deletes them in worker threads. The success message is returned before any
	 * deletion has run.
	 */
	public Map deleteAgentDetails(HttpServletRequest request) {
		Map toRet = new HashMap();
		Map errMsg = new HashMap();
		Properties userProps = (Properties) APIThreadLocal.get();
		boolean isUserAuthorized = (Boolean) userProps.get("isUserAuthorized");
		if(!isUserAuthorized) {
			errMsg.put("message",NmsUtil.GetString("webclient.general.noprivilege"));
			toRet.put("error", errMsg);
			return toRet;
		}
		/*
		 * selectedDevices holds a JSON array of agent keys
		 */
		String agentDataStr = request.getParameter("selectedDevices");
		List<String> agentKeys = new ArrayList<String>();
		if(agentDataStr != null && !"".equals(agentDataStr)) {
			// Text that isn't a JSON array throws JSONException out of this method, since only the
			// deletions themselves catch errors.
			JSONArray added = new JSONArray(agentDataStr);
			for(int i=0;i<added.length();i++) {
				agentKeys.add(added.get(i).toString());
			}
			int deviceCount = agentKeys.size();
			// Pool size is 5 threads up to 500 keys, then one more for each started 100: 501 keys
			// give 6, 1000 give 10 and 1050 give 11.
			int threadCount = (deviceCount <= 500) ? 5 : (5 + (int) Math.ceil((deviceCount - 500) / 100d));
			// Workers get a clone of the user properties taken here on the request thread.
			Properties userPropsClone = (Properties) userProps.clone();
			toRet.put("message", NmsUtil.GetString("webclient.agent.audit.delete.success.up.monagent"));
			
			ExecutorService executor = Executors.newFixedThreadPool(threadCount);
			
			for(String agentKey: agentKeys) {
				String trimmedKey = agentKey.trim(); // No I18N
				// Keys are trimmed, and blank ones are skipped.
				if (trimmedKey.isEmpty()) continue;
				executor.submit(() -> {
					deleteAgent(trimmedKey, userPropsClone);
				});
			}
			// shutdown lets queued deletions finish but doesn't wait for them.
			executor.shutdown();
		} else {
			// A missing parameter is audited with MOID -1 and returned as an error.
			Properties auditProps	= new Properties();
			auditProps.put("TIME", ""+System.currentTimeMillis()); // No I18N
			auditProps.put("MOID", "-1"); // No I18N
			auditProps.put("OPERATIONID", ""+OpManagerServerUtil.auditOperations.get("webclient.audit.agent.delete")); // No I18N
			auditProps.put("LEVEL", 1); // No I18N
			auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "selectedDevices")); // No I18N
			AuditUtil.getInstance().auditEntry(auditProps);
			errMsg.put("message",MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "selectedDevices")); // No I18N
			toRet.put("error", errMsg);
			return toRet;
		}
		return toRet;
	}

	/**
	 * Deletes one agent and audits the result, except for a successful type 3 delete. Type 2 and 3
	 * agents with a mapped device must first pass the user's device scope check. Type 3 agents are
	 * removed by deleting the mapped device. Other agents are uninstalled when up (status 5) or
	 * removed from the database when not.
	 */
	private void deleteAgent(String agentKey, Properties userProps) {
		Properties auditProps			    =	new Properties();
		String agentHostName = null;
		String successMsg = null;
		int agentType = 0;
		boolean isSucceed	=	true;
		try {
			auditProps.put("TIME", ""+System.currentTimeMillis()); // No I18N
			auditProps.put("MOID", "-1"); // No I18N
			auditProps.put("OPERATIONID", ""+OpManagerServerUtil.auditOperations.get("webclient.audit.agent.delete")); // No I18N
			auditProps.put("LEVEL", 1); // No I18N
			// User name and client address come from the clone made on the request thread.
			auditProps.put("USERNAME", userProps.getProperty("USERNAME"));
			auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));
			Properties agentProps = AgentDetailsUtil.getAgentDetails(agentKey);
      
            // An unknown key is audited as a failed delete and handled no further.
            if(agentProps.isEmpty()){
            	auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.agent.delete.failed")); // No I18N
				AuditUtil.getInstance().auditEntry(auditProps);
				AgentLogger.printLog(1,"[MON-AGENT DELETION::] Agent not found for key: "+agentKey); // No I18N
            	return;
            }
            agentHostName = (String)agentProps.get("hostName");
            // type and status must be present in the agent details; status is parsed from its text
            // form.
            agentType = (Integer)agentProps.get("type");
            int agentStatus = Integer.parseInt(agentProps.get("status").toString());
            Long devMoid = (Long) agentProps.get("moId");
            String agentMappedDevice = (String)agentProps.get("moIdDeviceName");
            auditProps.put("MOID", ""+devMoid); // No I18N
            
			if(agentType==2 || agentType==3){
    			
    			if(agentMappedDevice!=null){
    				//Scope check for agent delete operation
					long userId = APIUtil.getInstance().getUserId();
					// Scoped users must have the mapped device among their allowed names; an empty
					// result audits a privilege error and stops.
					if(UserUtil.getInstance().isOPMScopedUser(userId))
					{
						agentMappedDevice = UserUtil.getInstance().getValidDeviceNames(userId, agentMappedDevice);
						if("".equals(agentMappedDevice)) {
							auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.general.noprivilege")); // No I18N
							AuditUtil.getInstance().auditEntry(auditProps);
							return;
						}
					}

        			if(agentType == 2)
        			{
						// Type 2 agents lose their cached queryconf checksum.
						AgentRequestHandler.getInstance().removeQueryconfChecksum(agentKey);
					}
    			}
    			else{//Agent with no device association
    				AgentLogger.printLog(1,"DeleteAgentDetails :: Device details of the agent "+agentHostName+" is not found in the database!!");
    			}
    		}
			// Type 3 agents are removed by deleting the mapped device; the message only differs by
			// whether the agent was up (status 5).
			if((agentType==3 && agentMappedDevice!=null)){
				// Type 3 - delete the mapped device
				DiscoverySettingsApi.getHandle();
				// The user id string is passed through to DiscoverySettingsApi; the returned code
				// is only logged.
				int errCode = DiscoverySettingsApi.deleteObject(userProps.getProperty("USERID"), agentMappedDevice); // No I18N
				OpManagerLogger.printLog(1, "[MONAGENT-DELETEDEVICE::] Delete Device: deviceName: "+agentMappedDevice+" - Error Code: "+errCode); // No I18N

				if(agentStatus == 5)
					successMsg=MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.up.monagent"),agentHostName);
				else
					successMsg=MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.down.monagent"),agentHostName);
			}else{
				// The cached zip password is removed for every delete not handled by the type 3
				// branch.
				ITOMCacheUtil.getInstance().remove("AgentZipPassword", agentKey);
				// Up agents are marked UNINSTALL, given the mapping value -5L and sent
				// DELETE_DEVICE, keeping their rows; type 2 agents also have the device's agent
				// type cleared. Agents that aren't up have their rows deleted directly.
				if(agentStatus == 5){
					if(agentType == 2){
						agentTypeUpdation(agentMappedDevice,agentKey,"",1); // No I18N
						AgentStatusHandler.updateAgentStatus(agentKey, "UNINSTALL", agentMappedDevice);
					} else {
						AgentStatusHandler.updateAgentStatus(agentKey, "UNINSTALL", null);
					}
					AgentDetailsUtil.updateAgentMapping(agentKey, -5L); 
					sendRequestType(agentKey, "DELETE_DEVICE");
					successMsg=MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.up"),agentHostName);
				}else{
					//Delete Agent Details From the SQL Table
					AgentDetailsUtil.deleteAgentDetails(agentKey);
					successMsg=MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.down"),agentHostName);
				}
			}	
		}catch(Exception delEx){
			AgentLogger.printErr(1,"Exception Occured on deleting Monitoring Agent/ Mapped Device:: "+agentHostName,delEx);
			isSucceed	=	false;
		}
		
		if(isSucceed){
			auditProps.put("DESCRIPTION",successMsg); // No I18N
			AgentLogger.printLog(1,"[MON-AGENT DELETION::] "+successMsg); // No I18N
			// No audit entry here for type 3 agents
			if(agentType != 3){
				AuditUtil.getInstance().auditEntry(auditProps);
			}
		}else{
			String errMsgStr=MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.failed"),agentHostName); // No I18N
			auditProps.put("DESCRIPTION",errMsgStr); // No I18N
			AgentLogger.printLog(1,"[MON-AGENT DELETION::] Agent/Mapped Device " +agentHostName+ " deletion failed"); // No I18N
			AuditUtil.getInstance().auditEntry(auditProps);
		}
	}

    /**
     * Queues a mandatory upgrade for each listed agent and writes one audit entry per key; the
     * message returned only says the upgrade is in progress.
     */
    public Map triggerAgentUpgrade(HttpServletRequest request) {
        Map toRet = new HashMap();
        Map errMsg = new HashMap();
        Properties userProps = (Properties) APIThreadLocal.get();
        boolean isUserAuthorized = (boolean) userProps.get("isUserAuthorized");
        if (!isUserAuthorized) {
            errMsg.put("message", NmsUtil.GetString("webclient.general.noprivilege"));
            toRet.put("error", errMsg);
            return toRet;
        }

        String agentDataStr = request.getParameter("selectedDevices");
        List<String> agentKeys = new ArrayList<>();
        if (agentDataStr != null && !"".equals(agentDataStr)) {
            JSONArray added = new JSONArray(agentDataStr);
            for( int i = 0; i < added.length(); i++ ){
                agentKeys.add(added.get(i).toString());
            }

        } else {
            Properties auditProps = new Properties();
            auditProps.put("TIME", "" + System.currentTimeMillis());
            auditProps.put("MOID", "-1");
            auditProps.put("OPERATIONID", "" + OpManagerServerUtil.auditOperations.get("webclient.audit.agent.upgrade"));
            auditProps.put("LEVEL", 1);
            String reqParamMsg = NmsUtil.GetString("webclient.api.parametermissing");
            String parameter = "selectedDevices";
            reqParamMsg = MessageFormat.format(reqParamMsg, parameter);
            auditProps.put("DESCRIPTION", reqParamMsg);
            AuditUtil.getInstance().auditEntry(auditProps);
            errMsg.put("message", reqParamMsg);
            toRet.put("error", errMsg);
            return toRet;
        }


        // Central versions are compared with their dots removed, so "12.8.100" becomes "128100"
        // and matches a cached "128100". Matching either the Windows or the Linux version skips
        // the agent.
        Map versionMap = AgentUpgradeHandler.getInstance().getCentralAgentVersion();
        String winVersion = (String) versionMap.get("winAgentVersion");
        String linVersion = (String) versionMap.get("linAgentVersion");

        // Each key gets its own try, so one failure is audited and the loop goes on.
        for (String agentKey : agentKeys) {
            agentKey = agentKey.trim();
            if (agentKey.isEmpty()) {
                continue;
            }

            String devName = AgentDetailsUtil.getDeviceDisplayNameForAgentKey(agentKey);

            Properties auditProps = new Properties();
            auditProps.put("TIME", "" + System.currentTimeMillis());
            // getMOIDForAgent gives -1 for unmapped agents, and that value goes into the audit
            // MOID.
            auditProps.put("MOID", getMOIDForAgent(agentKey).toString());
            auditProps.put("OPERATIONID", "" + OpManagerServerUtil.auditOperations.get("webclient.audit.agent.upgrade"));
            auditProps.put("USERNAME", userProps.getProperty("USERNAME"));
            auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));

            try {
                // Keys found neither in the session map nor in the database are audited and
                // skipped.
                if (!isAgentDeviceInCache(agentKey)) {
                    auditProps.put("LEVEL", 1);
                    auditProps.put("DESCRIPTION", "Manual upgrade skipped. AgentKey " + agentKey + " not found. Mapped Device: " + devName);
                    AuditUtil.getInstance().auditEntry(auditProps);
                    AgentLogger.printUgrdLog(1, "[AgentUtil-triggerAgentUpgrade]:: Manual upgrade skipped. AgentKey " + agentKey + " not found. Mapped Device: " + devName);
                    continue;
                }

                // A missing cached version, or a missing central version, never counts as latest,
                // so the upgrade is queued.
                String cachedVersion = AgentConstants.agentKeyVsVersion.get(agentKey);
                if (cachedVersion != null && winVersion != null && linVersion != null
                        && (cachedVersion.equals(winVersion.replace(".", "")) || cachedVersion.equals(linVersion.replace(".", "")))) {

                    auditProps.put("LEVEL", 3);
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.agent.upgrade.version.latest"), devName, cachedVersion));
                    AuditUtil.getInstance().auditEntry(auditProps);
                    AgentLogger.printUgrdLog(3, "[AgentUtil-triggerAgentUpgrade]:: Agent " + devName + " is already at latest version " + cachedVersion + ". Skipping.");
                    continue;
                }

                AgentUpgradeHandler.getInstance().addAgentForMandatoryUpgrade(agentKey);

                auditProps.put("LEVEL", 3);
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.agent.upgrade.initiated"), devName));
                AuditUtil.getInstance().auditEntry(auditProps);
                AgentLogger.printUgrdLog(3, "[AgentUtil-triggerAgentUpgrade]:: Manual upgrade queued for agent: " + devName + " (" + agentKey + ")");

            } catch (Exception e) {
                auditProps.put("LEVEL", 1);
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.agent.upgrade.fail"), devName, e.getMessage()));
                AuditUtil.getInstance().auditEntry(auditProps);
                AgentLogger.printUgrdErr(1, "[AgentUtil-triggerAgentUpgrade]:: Exception while processing agent: " + devName, e);
            }
        }


        toRet.put("message", NmsUtil.GetString("webclient.agent.upgrade.inprogress"));
        return toRet;
    }


    /**
     * A MOID of 0 passes this check and updates type and mapping, but MonAgentConversionUtil
     * rejects MOIDs of 0 or below and returns false.
     */
    public static void postAgentDiscUpdater(String agentKey,Long mappedDevMoid,boolean isConvertionNeeded){
        try{
            if(agentKey != null && mappedDevMoid!=null && mappedDevMoid>=0){
                AgentDetailsUtil.updateAgentTypeAndMoMapping(agentKey, mappedDevMoid);

                if(isConvertionNeeded)
                    MonAgentConversionUtil(agentKey, mappedDevMoid, Boolean.FALSE);
            }
        }catch (Exception ex){
            AgentLogger.printErr(1, "[checkAndAddAgentDetails::] Error Occured while Syncing OPMDevice-Agent Data Properties for deviceMoid:: "+mappedDevMoid.toString(), ex);
        }
    }

    /**
     * Applies agent-supplied domain controller properties only when the stored version number is
     * null or "NA"; an empty map or one holding "ErrMsg" is ignored.
     */
    public void queryAndSetPropertiesForDC(String agentKey,Map dcProps){
        if(dcProps==null || dcProps.isEmpty() || dcProps.containsKey("ErrMsg")){
            AgentLogger.printLog(1,"Unable to Fetch Domain controller properties Using Agent for device-AgentKey: "+agentKey);
            return;
        }

        String deviceMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
        if(deviceMoName == null){
            AgentLogger.printLog(1, "[queryAndSetPropertiesForDC:-] Unable to get Agent's Mapped DeviceMoName for AgentKey:" + agentKey);
            return ;
        }

        DCObject dcObj = null;
        try{
            // The object is checked out, and unlocked in finally whether or not it was updated.
            dcObj = (DCObject)DBServer.topodb.checkOutIfAvailable(deviceMoName);
            if(dcObj!=null){
                String versionNumber=dcObj.getVersionNumber();
                if(versionNumber==null || versionNumber.equals("NA")){
                    DCUtil dcUtil=new DCUtil();
                    dcUtil.setPropertiesForDC(dcObj,dcProps);
                    TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
                    topoAPI.updateObject(dcObj);
                }
            }
        }catch(Exception e){
            AgentLogger.printErr(4, "[queryAndSetPropertiesForDC-] Exception occured on getting DcObject from topoApi for device:" + deviceMoName, e);
        }finally{
            try{
                if(dcObj!=null){
                    DBServer.topodb.unlock(dcObj);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public void queryAndUpdatePropertiesForDC(OpManagerObject empObj){
        // Only domain controller objects with a null or "NA" version are refreshed; other objects
        // are ignored.
        if(empObj instanceof DCObject){
            DCObject dcObj=(DCObject) empObj;
            String versionNumber=dcObj.getVersionNumber();
            if(versionNumber==null || versionNumber.equals("NA")){
                DCUtil dcUtil=new DCUtil();
                dcUtil.queryAndSetPropertiesForDC(dcObj);
                try{
                    dcObj = (DCObject)DBServer.topodb.checkOutIfAvailable(empObj.getName());
                    TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
                    topoAPI.updateObject(dcObj);
                }catch(Exception e){
                    AgentLogger.printErr(4, "[queryAndUpdatePropertiesForDC-] Exception occured on getting DcObject from topoApi for device:" + empObj.getName(), e);
                }finally{
                    try{
                        DBServer.topodb.unlock(dcObj);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Reads the whole body through getAgentData, so the request stream is used up. Returns
     * AGENTCOMKEY from the JSON, or null when the body is empty or can't be parsed.
     */
    public static String getAgentSessionId(HttpServletRequest req) {
        String sessionId = null;
        String jsonString = null;
        try{
            jsonString = AgentUtil.getAgentData(req);
            if(!(jsonString.equals(""))){
                Map agentStreamData = AgentDetailsUtil.jsonToMap(jsonString);
                if((agentStreamData!=null) && (!agentStreamData.isEmpty())){
                    sessionId = (String)  agentStreamData.get("AGENTCOMKEY");
                }
            }
        }catch (Exception e){
            AgentLogger.printErr(1, "[Request Validator]:: Unable to parse the JsonData for Agent Server: " + req.getRemoteHost() +  " JsonData:: " + jsonString ,e);
        }

        return sessionId;
    }

    /**
     * Only sets failure headers; the HTTP status code is left to the caller.
     */
    public static void sendUnAuthorizedErrResponse(HttpServletResponse response) {
        response.setHeader("STATUS", "failure");
        response.setHeader("errorCode", "UnAuthorised User");
    }


    public void checkForStatusPoll(OpManagerObject opmObj) {
        try {
            String devMOName = opmObj.getName();
            String statPdKey = "stat\t" + devMOName + "\t2.2.1.16";
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            PolledData statPD = pollAPI.getPolledData(statPdKey);
            if (statPD == null) {
                String statusPollOID = "2.2.1.16";
                Properties moProp = opmObj.getProperties();
                String stat_policyName = OIDDataUtil.getInstance()
                        .getStatusPollingPolicyName((String) moProp.get("category"), (String) moProp.get("type"));
                int stat_monInterval = OIDDataUtil.getInstance()
                        .getStatusPollingInterval((String) moProp.get("category"));
                PolledData pd = new PolledData();
                pd.setActive(opmObj.getManaged());
                pd.setAgent(devMOName.toLowerCase());
                pd.setName("stat");
                pd.setDnsName((String) moProp.get("dnsName"));
                pd.setOid(statusPollOID);
                pd.setPolicyName(stat_policyName);
                pd.setParentObj(devMOName);
                pd.setSnmpVersion(moProp.getProperty("version", ""));
                pd.setUserName(moProp.getProperty("userName", ""));
                pd.setContextName(moProp.getProperty("contextName", ""));
                pd.setSnmpTimeout(opmObj.getSnmpTimeout());
                pd.setSnmpRetries(opmObj.getSnmpRetries());
                pd.setPeriod(stat_monInterval);
                pd.setProtocol("SPOLL");
                String community = (String) moProp.get("community");
                if (community != null && !community.equals("")) {
                    pd.setCommunity(community);
                }
                pd.setPort(161);
                pd.setIsMultiplePolledData(true);
                pd.setReportingServer(devMOName);
                pollAPI.addPoll(pd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //   DISABLE_MONITORINGAGENT = true  if monitoring agent is supported
    //   DISABLE_MONITORINGAGENT = false if monitoring agent is not supported
    public boolean checkForMonAgentSupported() {

        // Returns true only when DISABLE_MONITORINGAGENT equals "true" after trimming, ignoring
        // case; missing properties or an error give false.
        try {
            Properties systemProps = AgentRequestHandler.getInstance().loadSystemProperties();

            if (null == systemProps) {
                return false;
            }

            String isMonAgentDisabled = systemProps.getProperty("DISABLE_MONITORINGAGENT");

            if (isMonAgentDisabled != null && isMonAgentDisabled.trim().equalsIgnoreCase("true")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        return false;

    }

    //     checking whether any agent object of type 3 exists
    public boolean checkForMonAgentType() {
        // A failed query counts as no type 3 agent.
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
            sqi.addSelectColumn(new Column("AgentObject", "*"));
            Criteria keyCrit = new Criteria(new Column("AgentObject", "TYPE"), 3, 0);
            sqi.setCriteria(keyCrit);

            DataObject dobj = DataAccess.get(sqi);
            if (dobj == null || dobj.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Writes the new difference to AgentObject only when it differs from the stored TIMEDIFF, so a
     * sync with an unchanged offset causes no write; the value is returned either way.
     */
    public String updateAgentServerTimeDiff(String agentKey, String agentTimeStamp){
        String timeDiff = calculateTimeDiff(agentTimeStamp);
        AgentLogger.printLog(3, "SystemTime Sync call :: Agent - "+agentKey+" agentTime :: "+agentTimeStamp);

        // The stored value is unboxed from Long, so the agent row must exist with a TIMEDIFF
        // value.
        long prevTimeDiff = (Long) getAgentProperty(agentKey, "TIMEDIFF");

        if(prevTimeDiff != Long.parseLong(timeDiff)){
            AgentLogger.printLog(4, "SystemTime Sync call :: Since there is a diff change, updating in DB for Agent-"+agentKey);
            setAgentProperty(agentKey, "TIMEDIFF", timeDiff);
        }

        return timeDiff;
    }

    /**
     * Encrypts the encrypted text again, so reading it back needs two getAESDecryptStr calls;
     * getAgentServerInfo uses it for the provisioning key.
     */
    public static String AESDoubleEncryption(String plainString) throws Exception {
        return getAESEncryptStr(getAESEncryptStr(plainString));
    }

    /**
     * Accepts a file when its canonical path starts with any entry in AGENT_WHITELISTED_PATHS;
     * canonicalising first resolves ".." segments before the comparison. IO errors give false.
     */
    public boolean validateWhitelistedPath(File fileToCheck) {
        boolean isWhiteListedPath = false;
        try {
            String pathToCheck = fileToCheck.getCanonicalPath();
            isWhiteListedPath = AgentConstants.AGENT_WHITELISTED_PATHS.stream().anyMatch(pathToCheck::startsWith);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return isWhiteListedPath;
    }
    
    /**
     * Stores epoch milliseconds as text; getAgentAvailProps parses it back with Long.parseLong.
     */
    public static void updateAgentLastComTime(String agentKey) {
    	AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
    }

    // agents older than version 91262 skip agent based authentication
    public static boolean isAuthBypassNeeded(String agentKey){
        // Versions are compared as numbers, so "91261" gives true and "91262" gives false; a
        // missing or non-numeric version throws inside the try and gives false.
        try {
            if(agentKey == null || agentKey.equals("")) {
                return false;
            }
            String agentVersionStr = AgentConstants.agentKeyVsVersion.get(agentKey);
            return Long.parseLong(agentVersionStr) < 91262L;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }    
    
    /**
     * Blocking request: waits for the agent's answer through getDataforRequestViaAgent; null when
     * the device has no agent or the call fails.
     */
    public static Map rediscoverAgentDevice(String moName) {
		Properties requestDetails = new Properties();
		requestDetails.setProperty("REQUEST_TYPE", "REDISCOVER_DEVICE");
		return (Map) AgentUtil.getDataforRequestViaAgent(requestDetails, moName, true);
	}
    
	/**
	 * Adds one FolderTimeViolate status row for each folder monitor of the device, each in its own
	 * DataObject, so one failing row doesn't stop the others.
	 */
	public static void addFolderTimeViolateInstance(long deviceMOID) {
		FileMonitorDBUtil fileMonitorDBUtil = FileMonitorDBUtil.getInstance();
		List folderMonList = fileMonitorDBUtil.getFolderDetails(deviceMOID);
		if ((folderMonList != null) && (folderMonList.size() > 0)) {
			for (Object obj : folderMonList) {
				try {
					DataObject dataObject = new WritableDataObject();
					String folderMonID = ((Properties) obj).getProperty("foldermonitorid");
					fileMonitorDBUtil.addFileMonitorStatus(dataObject, Long.parseLong(folderMonID),
							"FolderTimeViolate");
					DataAccess.add(dataObject);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Appends one line per detected clone to agent/agentCloneVMEntries_0.txt, holding a timestamp,
	 * the agent key, the clone's DNS, IP, serial and address list, and the existing device's
	 * properties.
	 */
	public static void performCloneVMDiscovery(String agentkey, Map agentProps, String deviceName) {
		FileOutputStream fileOutputStream = null;
		try {
		    File file = new File(PureUtils.rootDir + "agent/agentCloneVMEntries_0.txt");

		    // createNewFile runs only when the file is missing, and a new empty file is never
		    // rotated.
		    if (!file.exists()) {
		        file.createNewFile();
		    }

            // rotate the file once it grows beyond 10 MB
            if (file.exists() && file.length() > 10485760L) {
                AgentLogger.printLog(1, "performCloneVMDiscovery :: DataRate file size greater than 10 MB, since rotating the file.");
                // 10,485,760 bytes is 10 × 1024 × 1024. The rotated copy replaces any earlier _1
                // file, and the append below creates a fresh _0.
                File fileTemp = new File(PureUtils.rootDir + "agent/agentCloneVMEntries_1.txt");

                if (fileTemp.exists()) {
                    fileTemp.delete();
                }

                file.renameTo(fileTemp);
            }
            long moid = getMOIDForAgent(agentkey);
           	DeviceCache deviceCache = null;
            // A known mapping finds the device by MOID; otherwise the given device name is used.
            if(moid != -1L) {
	            deviceCache = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(moid));
            }
            else {
	            deviceCache = DeviceCacheHandler.getInstance().getDevice(deviceName);
           	}
            // Properties rejects null values, so a null device field makes setProperty throw; the
            // catch logs it, and no line is written.
            Properties deviceProps = new Properties();
           	deviceProps.setProperty("IPAddress",deviceCache.getIpAddress());           	
           	deviceProps.setProperty("DNSName",deviceCache.getDnsName()); 
           	deviceProps.setProperty("DeviceName", deviceCache.getName());  
           	deviceProps.setProperty("DeviceMOID", deviceCache.getMoID() + "");
           	deviceProps.setProperty("serialNumber", deviceCache.getSerialNumber());
           	
           	Properties agentPropsClone = new Properties();    
           	// Clone values come from the agentProps keys monagentDNS, IpAddress, serialNo and
           	// ipAddressList.
           	agentPropsClone.setProperty("DNSName",	(String)agentProps.get("monagentDNS"));	
           	agentPropsClone.setProperty("IPAddress",(String)agentProps.get("IpAddress"));
           	agentPropsClone.setProperty("SerialNumber",(String)agentProps.get("serialNo"));
           	agentPropsClone.setProperty("ipAddressList",(String)agentProps.get("ipAddressList"));

            // Opened in append mode and closed in finally.
            fileOutputStream = new FileOutputStream(file, true);
			// The timestamp uses dd.MM.yyyy HH:mm:ss, and getBytes uses the platform default
			// charset.
			fileOutputStream.write(("[" + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()) + "]").getBytes());
			fileOutputStream.write(" :: Clone VM found for an existing agent with agentkey ".getBytes());
			fileOutputStream.write((agentkey + "").getBytes());
			fileOutputStream.write(" :: AgentProps from Cloned agent :: ".getBytes());
			fileOutputStream.write((agentPropsClone + "").getBytes());  
			fileOutputStream.write(" :: Existing deviceProps ".getBytes());
			fileOutputStream.write((deviceProps + "").getBytes());  
			fileOutputStream.write(" \n".getBytes());

			AgentLogger.printLog(1,"performCloneVMDiscovery :: Clone VM found for an existing agent with agentkey "+agentkey);
		}

		catch (Exception ex) {
			AgentLogger.printErr(1,"performCloneVMDiscovery :: Exception occured while performing Clone VM for agentkey " + agentkey, ex);
		}

		finally {
            try {
            	if(fileOutputStream != null) {
					fileOutputStream.close();
            	}
            } catch (IOException ex) {
                AgentLogger.printErr(1,"performCloneVMDiscovery :: Exception occured while closing the file output stream", ex);
            }
        }

	}
    
    /**
     * Returns 1 when the stored OS starts with "Windows", 2 for any other OS, and 0 when no row
     * exists or the lookup fails; a null OS throws and also gives 0.
     */
    public static int getAgentResourceType(String agentKey) {
        int deviceType = 0; // resource does not exist
        try{
            SelectQueryImpl sq = new SelectQueryImpl(new Table("AgentObject"));
            sq.addSelectColumn(new Column("AgentObject","*")); //No I18N
            Criteria criteria = new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0); //No I18N
            sq.setCriteria(criteria);
            Iterator iterator = DataAccess.get(sq).getRows("AgentObject"); //No I18N
            if (iterator.hasNext()) {
                Row agentRow = (Row) iterator.next();
                // The OS prefix test is case-sensitive.
                if (!agentRow.get("OS").toString().startsWith("Windows")) { //No I18N
                    return 2; // non-Windows resource
                } else {
                    return 1; // Windows resource
                }
            }
        } catch (Exception oex) {
            AgentLogger.printErr(1, "[getAgentResourceType]:: Error occured on fetching AgentResourceType for Agent-"+agentKey, oex); //No I18N
            return deviceType;
        }
        return deviceType;
    }

    /**
     * Needs a mapped device that is managed and not in state 4 or 5. A device missing from the
     * cache throws, which is reported as false.
     */
    public static boolean isAgentInMonState(String agentKey) {
        try {
            String devMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
            if(devMoName == null) {
                AgentLogger.printErr(4, "[isAgentInMonState] :: Unable to get the Mapped device for the agentkey-"+agentKey);
                return false;
            }
            DeviceCache dcache = DeviceCacheHandler.getInstance().getDevice(devMoName);
            if(!dcache.getManaged() || dcache.getState().intValue() == 4 || dcache.getState().intValue() == 5) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            AgentLogger.printErr(1, "[isAgentInMonState] :: Exception occured while getting the monitoring state for the agentkey-"+agentKey, ex);
            return false;
        }
    }

    /**
     * Worked values: 1,610,612,736 bytes with format 1 is 1.5 GB and rounds to 2; 1,572,864 bytes
     * with any other format is 1.5 MB and rounds to 2; 500,000 bytes as MB is about 0.48 and
     * rounds to 0. Zero bytes returns 0 at once.
     */
    public static long sizeConvertion(long diskSizeBytes, int format) { // format: 1 - bytes to GB, otherwise bytes to MB
        double diskSize = 0;
        if (diskSizeBytes == 0) { // No I18N
            return 0;
        }
        if (format == 1) {
            diskSize = (double) diskSizeBytes / (1024 * 1024 * 1024);
        } else {
            diskSize = (double) diskSizeBytes / (1024 * 1024);
        }
        return Math.round(diskSize);
    }

    /**
     * Checks that the pattern holds at least one supported '$' placeholder and otherwise only separators.
     */
    public static boolean isValidDataTimePattern(String pattern) {
        // Example, when dd and MM are supported: "$dd-$MM" reduces to "-" and passes; "$dd1"
        // leaves "1" and fails; "dd-MM" has no placeholder and fails.
        try {
            if (pattern == null || pattern.trim().isEmpty()) {
                return false;
            }

            pattern = pattern.trim();

            // Pattern to find placeholders like $dd
            Pattern placeholderPattern = Pattern.compile("\\$([A-Za-z]+)");
            // A placeholder takes every ASCII letter after '$', so "$ddMM" is checked as the
            // single name "ddMM" against SUPPORTED_DATETIME_PATTERNS.
            Matcher matcher = placeholderPattern.matcher(pattern);

            boolean foundValidPlaceholder = false;

            // Iterate over all placeholders in the pattern
            while (matcher.find()) {
                foundValidPlaceholder = true;
                String placeholder = matcher.group(1); // letters after $

                // Check if placeholder is in allowed list
                if (!AgentConstants.SUPPORTED_DATETIME_PATTERNS.contains(placeholder)) {
                    return false; // invalid placeholder found
                }
            }

            // At least one valid placeholder must be present
            if (!foundValidPlaceholder) {
                return false;
            }

            // Remove all placeholders ($xxxx)
            String remainingText = matcher.replaceAll("");

            // Remaining characters must only be separators like: - _ . / \ : or whitespace
            return remainingText.matches("[\\-_./:\\\\\\s]*");

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Example: "C:\logs\app_${FileNamePattern}.log" is turned into forward slashes, and the name
     * after the last slash is "app_${FileNamePattern}.log", so the result is true;
     * "C:\${FileNamePattern}\a.log" has the token only in a folder name and gives false.
     */
    public static boolean isFileNamePatternExistsinFileName(String pathWithFileName) {
        if (pathWithFileName == null || pathWithFileName.isEmpty()) return false;
        String pattern = "${FileNamePattern}";

        // ❌ Reject if pattern is not present
        if (!pathWithFileName.contains(pattern)) return false;

        // Normalize path (handles both / and \)
        pathWithFileName = pathWithFileName.replace('\\', '/');

        // Extract file name
        int lastSlash = pathWithFileName.lastIndexOf('/');
        String fileName = (lastSlash >= 0) ? pathWithFileName.substring(lastSlash + 1) : pathWithFileName;

        // ✅ Accept only if present in file name
        return fileName.contains(pattern);
    }

    /**
     * The search resumes after each match, so only separate occurrences are counted, and the loop
     * stops at the second.
     */
    public static boolean hasMultipleFileNamePatterns(String input) {
        if (input == null || input.isEmpty()) return false;
        String pattern = "${FileNamePattern}";
        int count = 0;
        int index = 0;
        while ((index = input.indexOf(pattern, index)) != -1) {
            count++;
            index += pattern.length();
            if (count > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one entry per file monitor of the device to queries and refreshes fileMonitorCache:
     * filled when monitors exist, cleared when there are none.
     */
    public static void addFileMonitorForAgentDevice(String devName, long moId, List queries) {
        // The map is loaded before the try, so a failure in this lookup goes to the caller.
        Map fileMonitorMap = FileMonitorDBUtil.getAllFileMonitorsForDevice(moId);
        try {
            if(fileMonitorMap != null && !fileMonitorMap.isEmpty()) {
                AgentConstants.fileMonitorCache.put(devName, fileMonitorMap);  //No I18N
                // Logfile agent devices receive only regex-based monitors; other devices get every
                // file monitor.
                Map fileMonitorWithRegexMap = (Map)AgentDetailsUtil.getAllLogFileMonitorsForDevice(moId, true);
                boolean isLogFileAgent = AgentDetailsUtil.isLogFileAgentDevice(moId);

                Iterator fileItr = fileMonitorMap.entrySet().iterator();
                while(fileItr.hasNext()) {
                    Map.Entry entry = (Map.Entry) fileItr.next();
                    Map fileMon = new HashMap();
                    FileMonitorObject fObj = (FileMonitorObject) entry.getValue();
                    String monitorID = String.valueOf(fObj.getFileMonitorID());
                    Map fileMonitorwithRegexData = (Map) fileMonitorWithRegexMap.get(monitorID);

                    // Logfile agents only get regex-based file monitors
                    if((fObj != null && fObj.getIsRegex()) || !isLogFileAgent){
                        fileMon.put("Name", "FILEMONITOR"); // No I18N  
                        fileMon.put("MONITOR_ID", String.valueOf(fObj.getFileMonitorID()));  //No I18N
                        fileMon.put("interval", fObj.getPollInterval()); //No I18N
                        // Regex monitors are renamed FILEMONITORREGEX, and their path is split at
                        // the last backslash. "C:\app\logs\app_${FileNamePattern}.log" with
                        // pattern "\d+" gives filePath "C:\app\logs\" and regexPattern
                        // "app_\d+.log"; a path with no backslash gives an empty filePath.
                        if(fObj.getIsRegex()) {
                            fileMon.put("Name", "FILEMONITORREGEX"); // No I18N
                            fileMon.put("fileNameRegex", fObj.getIsRegex());
                            fileMon.put("fileNameRegexCondition", fObj.getFileNameRegexCondition());
                            int lastIndex = fObj.getFilePath().lastIndexOf("\\");
                            String filePath = fObj.getFilePath().substring(0, lastIndex + 1); //No I18N
                            String fileName = (fObj.getFilePath().substring(lastIndex + 1)).replace("${FileNamePattern}", fObj.getFileNameRegexPattern());
                            fileMon.put("regexPattern", fileName);
                            fileMon.put("filePath", filePath);

                            // Search settings come from the regex map keyed by monitor id. A
                            // monitor missing from that map makes these lookups throw, and the
                            // outer catch then stops adding the remaining monitors.
                            fileMon.put("searchString",fileMonitorwithRegexData.get("searchString"));
                            fileMon.put("matchCase",fileMonitorwithRegexData.get("matchCase"));
                            fileMon.put("useRegExp",fileMonitorwithRegexData.get("useRegExp"));
                            fileMon.put("alarm_severity",fileMonitorwithRegexData.get("alarm_severity"));
                            fileMon.put("consecutive_times",fileMonitorwithRegexData.get("consecutive_times"));
                        }
                        // Plain monitors pass the quoted path followed by " 2", e.g.
                        // "\"C:\app\a.log\" 2"; regex monitors pass only " 2", because their path
                        // and pattern travel as separate fields.
                        String command = fObj.getIsRegex() ? " 2" : "\""+fObj.getFilePath()+"\" 2"; //No I18N
                        fileMon.put("ARGUMENTS", command); //No I18N
                        queries.add(fileMon);
                    } else {
                        AgentLogger.printLog(4,"[addFileMonitorForAgentDevice] :: Skipping file monitor "+monitorID+" for Logfile Agent via Agent as it is not Regex-based for device :: "+devName);
                    }
                }
            } else if(fileMonitorMap != null && fileMonitorMap.isEmpty()){
                AgentConstants.fileMonitorCache.remove(devName);  //No I18N
            }
        } catch(Exception fe){
            fe.printStackTrace();
        }
    }

    /**
     * Adds a SCRIPTMONITOR_DC entry for one NTP polled data name, but only when all of these hold:
     * an active WMI polled data with that name exists, an NTP server is configured, the agent key
     * gives a path inside the agent conf directory, and the bundled script's checksum equals the
     * one recorded in the whitelist database. The script copy is written into the agent's conf
     * folder so createJsonFile zips it.
     */
    private static void constructNTPScriptMonitorEntry(String devName, long moId, String agentKey, DeviceCache dc, List queries, Map devMonMap, String pdName, String scriptArg) {
        try {
            // Check if the NTP monitor is enabled for this device
            Properties pdProps = new Properties();
            // The lookup matches agent, name, WMI protocol and active=true, so a disabled NTP
            // monitor adds nothing.
            pdProps.setProperty("agent", devName);
            pdProps.setProperty("name", pdName);
            pdProps.setProperty("protocol", "WMI");
            pdProps.setProperty("active", "true");

            Vector<PolledData> ntpPDs = AgentDetailsUtil.getDeviceSpecificPolledData(pdProps);
            if(ntpPDs == null || ntpPDs.isEmpty()) {
                return; // No NTP monitor enabled for this device
            }

            // Only the first matching polled data is used, for its OID and period.
            PolledData ntpPD = ntpPDs.get(0);

            // Get NTP server configured for this device
            String ntpServer = OpManagerServerUtil.getNTPServerForDevice(moId);
            if(ntpServer == null || ntpServer.trim().isEmpty()) {
                AgentLogger.printLog(1, "["+pdName+"-Agent] NTP Server not configured for device: "+devName);
                return;
            }

            // Construct the script command line with NTP server and type argument
            // Note: We use ${FileName} placeholder that will be replaced by ScriptUtil.getCommand_Agent
            String commandLine = "powershell.exe -ExecutionPolicy Bypass -File ${FileName}.ps1 "+ntpServer+" "+scriptArg; //No I18N

            // Extract file name and extension from command line
            String fileExt = ScriptUtil.getInstance().getFileExtension(commandLine);
            // The generated base name replaces ${FileName} in the command; the extension found in
            // the command line, if any, is added for the file written to disk.
            String tempFileName = ScriptUtil.getInstance().getScriptFileName();
            String fileName = tempFileName;

            if(fileExt != null && !"".equals(fileExt))
            {
                fileName = fileName + fileExt;
            }

            // Create script file path for Agent
            String scriptFilePath = PureUtils.rootDir + "agent" + File.separator + "conf" + File.separator + agentKey;
            // Same digit-only key and canonical-path test as createJsonFile, applied to the folder
            // before any script is written.
            boolean validAgentKey = (APIUtil.getInstance().isNumber(agentKey) && new File(scriptFilePath).getCanonicalPath().startsWith(new File(FileConstants.MONAGENT_CONF_DIR).getCanonicalPath()));
            if (validAgentKey) {
                if(!new File(scriptFilePath).exists()){
                    new File(scriptFilePath).mkdirs();
                }
                scriptFilePath = scriptFilePath + File.separator + fileName;

                // Read NTP script file content
                String ntpScriptFileName = "Windows_Agent_NTPMonitors.txt"; //No I18N
                String ntpScriptFilePath = "conf" + File.separator + "OpManager" + File.separator + "application" + File.separator + "scripts"; //No I18N
                String ntpScriptFullPath = PureUtils.rootDir + ntpScriptFilePath + File.separator + ntpScriptFileName;
                String ntpScriptFileChecksum = WhitelistScanUtil.getInstance().getFileChecksum(ntpScriptFilePath + File.separator + ntpScriptFileName);
                String existingChecksum = WhitelistHandler.getInstance().getFileChecksumFromDB("/conf/OpManager/application/scripts", ntpScriptFileName); // No I18N
                // A missing recorded checksum, or any mismatch, skips the entry and writes no
                // file.
                if(existingChecksum != null && !existingChecksum.isEmpty() && existingChecksum.equals(ntpScriptFileChecksum)) {
                    // The CHAR_ENCODING parameter decides how the script bytes are decoded before
                    // being written out.
                    String NTPScript = new String(Files.readAllBytes(new File(ntpScriptFullPath).toPath()), NmsUtil.getParameter("CHAR_ENCODING"));
                    ScriptUtil.getInstance().writeScriptToFile(scriptFilePath, NTPScript);

                    // Update the command with actual script file name (replace ${FileName} placeholder)
                    String finalCommand = ScriptUtil.getInstance().getCommand_Agent(commandLine, tempFileName, dc.getDisplayName(), dc.getDNSName(), dc.getIpAddress());

                    // Get polling interval from PolledData
                    int pollInterval = ntpPD.getPeriod() / 60; // Convert seconds to minutes

                    // Create script monitor entry
                    Map scriptMap = new LinkedHashMap();
                    // A period of 900 seconds gives an interval of 15; PDName joins name, device
                    // and OID with tabs, and TIMEOUT is fixed at 30.
                    scriptMap.put("Name", "SCRIPTMONITOR_DC"); //No I18N
                    scriptMap.put("PDName", pdName+"\t"+devName+"\t"+ntpPD.getOid()); //No I18N
                    scriptMap.put("interval", pollInterval); //No I18N
                    scriptMap.put("TIMEOUT", 30); //No I18N
                    scriptMap.put("COMMANDLINE", finalCommand); //No I18N
                    scriptMap.put("FileName", fileName); //No I18N

                    queries.add(scriptMap);

                    // Track script file name
                    List scriptFileNameList = (List)devMonMap.get("scriptFileNameList"); //No I18N
                    // The list is created on demand and stored in devMonMap, so createJsonFile
                    // zips this script even when no other script monitor exists.
                    if(scriptFileNameList == null) {
                        scriptFileNameList = new ArrayList();
                        devMonMap.put("scriptFileNameList", scriptFileNameList); //No I18N
                    }
                    scriptFileNameList.add(fileName);

                    AgentLogger.printLog(3, "["+pdName+"-Agent] Added NTP script monitor for device: "+devName+", NTPServer: "+ntpServer+", ScriptFile: "+fileName);
                } else {
                    AgentLogger.printErr(1, "["+pdName+"-Agent] Checksum mismatch for "+ntpScriptFileName+". Expected: "+existingChecksum+", Actual: "+ntpScriptFileChecksum+". Skipping NTP script construction.");
                }
            } else {
                AgentLogger.printErr(1, "["+pdName+"-Agent] File Operation Skipped, filepath invalid/out of scope");
            }
        } catch(Exception ex) {
            AgentLogger.printErr(1, "["+pdName+"-Agent] Error constructing NTP script entry for device: "+devName, ex);
        }
    }

    /**
     * Resyncs the agent status when the stored STATUS and the device's alarm disagree about status
     * 5: status 5 with a severity other than 5, or another status with severity 5. With no alarm
     * nothing changes.
     */
    public static void checkAndUpdateAgentStatus(String deviceName) {
        try {
            AgentLogger.printErr(1, "checkAndUpdateAgentStatus :: Checking Agent Status for device: "+deviceName);
            String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(deviceName);
            if(agentKey != null) {
                Object getStatus = getAgentProperty(agentKey, "STATUS");
                // A missing STATUS value throws, the error is printed, and the status stays as it
                // was.
                int statusField = Integer.parseInt(getStatus.toString());

                // The alarm key is the device name followed by "_AGENT_STATUS".
                AlarmCache alarm = EventMgr.emgr.getCurrentAlarm(deviceName+"_AGENT_STATUS");
                if (alarm != null) {
                    // Update the status when the agent status and the alarm severity disagree
                    AgentLogger.printErr(1, "checkAndUpdateAgentStatus :: Checking Agent Status for device: "+deviceName+" with agentKey: "+agentKey+" and current status: "+statusField);
                    AgentLogger.printErr(1, "checkAndUpdateAgentStatus :: Current Alarm severity is: "+(alarm != null ? alarm.getSeverity() : "No Alarm"));
                    if ((statusField == 5 && alarm.getSeverity() != 5) ||
                            (statusField != 5 && alarm.getSeverity() == 5)) {
                        String agentStatus = "";
                        // Statuses 2, 3, 4, 5 and 8 map to their names; any other value, including
                        // 1 and 6, is sent as AGENT_UP here, unlike in getStatusStringValue.
                        switch(statusField) {
                            case 2 :
                                agentStatus = "DEVICE_DOWN";
                                break;
                            case 3 :
                                agentStatus = "AGENT_DOWN";
                                break;
                            case 4 :
                                agentStatus = "AGENT_NOT_COMMUNICATED";
                                break;
                            case 5 :
                                agentStatus = "AGENT_UP";
                                break;
                            case 8 :
                                agentStatus = "AGENT_REGISTER_FAILED";
                                break;
                            default :
                                agentStatus = "AGENT_UP";
                                break;
                        }
                        AgentStatusHandler.updateAgentStatus(agentKey, agentStatus, deviceName);
                    }
                }
            }            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Numeric STATUS to name: 1 UNINSTALL, 2 DEVICE_DOWN, 3 AGENT_DOWN, 4 AGENT_NOT_COMMUNICATED,
     * 5 AGENT_UP, 6 AGENT_CRASH, 8 AGENT_REGISTER_FAILED; 7 and unknown values become AGENT_UP.
     */
    public static String getStatusStringValue(int statusInt) {
        String agentStatusString = "";
        switch(statusInt) {
            case 1:
                agentStatusString = "UNINSTALL";
                break;
            case 2 : 
                agentStatusString = "DEVICE_DOWN";
                break;
            case 3 : 
                agentStatusString = "AGENT_DOWN";
                break;
            case 4 : 
                agentStatusString = "AGENT_NOT_COMMUNICATED";
                break;
            case 5 :
                agentStatusString = "AGENT_UP";
                break;
            case 6 :
                agentStatusString = "AGENT_CRASH";
                break;
            case 8 : 
                agentStatusString = "AGENT_REGISTER_FAILED";
                break;
            default :
                agentStatusString = "AGENT_UP";
                break;
        }

        return agentStatusString;
    }

    /**
     * Checks by default that the agent exists before comparing statuses.
     */
    public static boolean checkAndTriggerAgentStatusUpdate(String agentKey, int statusToUpdate) {
        return checkAndTriggerAgentStatusUpdate(agentKey, statusToUpdate, true);
    }

    /**
     * Returns true only when a status change was handed to AgentStatusHandler; an unknown agent, a
     * missing STATUS, an unchanged status or an error gives false.
     */
    public static boolean checkAndTriggerAgentStatusUpdate(String agentKey, int statusToUpdate, boolean agentExistsCheck) {
        try {
            if(agentExistsCheck && !isAgentDeviceInCache(agentKey)) {
                AgentLogger.printErr(1, "[checkAndTriggerAgentStatusUpdate] :: Agent does not exist for agentKey : "+agentKey);
                return false;
            }
            Object currentStatusObj = getAgentProperty(agentKey, "STATUS");
            if(currentStatusObj == null) {
                AgentLogger.printErr(1, "[checkAndTriggerAgentStatusUpdate] :: Unable to fetch current status for agentKey : "+agentKey);
                return false;
            }
            int currentStatus = Integer.parseInt(currentStatusObj.toString());
            if(currentStatus == statusToUpdate) {
                // Current Status and new status are same. No need to update
                return false;
            }
            AgentStatusHandler.updateAgentStatus(agentKey, getStatusStringValue(statusToUpdate));
            return true;
        } catch (Exception e) {
            AgentLogger.printErr(1, "[checkAndTriggerAgentStatusUpdate] :: Exception occured while checking/updating status for agentKey : "+agentKey, e);
            return false;
        }
    }

    /**
     * Liveness here means only an open websocket session; exceptions give false.
     */
    public static boolean isAgentAlive(String agentKey) {
        boolean isAlive = false;
        try {
            isAlive = NCEndPoint.isClientSessionAlive(agentKey);
            AgentLogger.printErr(1, "AgentUtil.isAgentAlive :: isWebsocketSessionAlive -> "+isAlive + " for agentKey -> "+ agentKey);
        } catch (Exception ex) {
            AgentLogger.printErr(1, "[isAgentAlive] :: Error occured while checking the agent alive status for agentKey :: "+agentKey, ex);
        }
        return isAlive;
    }

    /**
     * Looks in the cache first, then in the AGENTPASSWORD column when the cached value is missing
     * or empty; null when neither has one.
     */
    public static String getAgentPassword(String agentKey) {
        String password = null;
        try {
            // Cache entries under "AgentZipPassword" are removed by deleteAgent for agents not
            // handled by its type 3 branch.
            Object passwordObj = ITOMCacheUtil.getInstance().get("AgentZipPassword", agentKey);
            if(passwordObj != null) {
                password = passwordObj.toString();
            }
        } catch (Exception e) {
            AgentLogger.printErr(4, "[getAgentPassword]:: Error occured on fetching ZipPassword from cache for agentKey::"+agentKey, e);
        }
        if((password == null) || (password.isEmpty())) { //fall back to the agent property if the cached value is null or empty
            Object zipPasswordObj = AgentUtil.getAgentProperty(agentKey, "AGENTPASSWORD");
            if(zipPasswordObj != null) {
                password = zipPasswordObj.toString();
            }
        }
        return password;
    }
}
