package com.calvodex.opmanager.agent.utils;
import com.adventnet.me.itom.plugin.AESEncryptionUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentUtil {

	private static AgentUtil utilInstance = null;
	private static AESEncryptionUtil aesUtil = null;
	public static boolean isLicenseLimitExceeds = false;
	public static int currentLicenseCount = 0;

	/**
	 * Lazily created, synchronized singleton. The AES cipher is loaded only when the server is not
	 * on Windows, and a failure there is printed, not thrown.
	 */
	public static synchronized AgentUtil getInstance() {
		if (utilInstance == null) {
			utilInstance = new AgentUtil();
		}
		return utilInstance;
	}

	private AgentUtil() {
		init();
	}

	private void init() {
		try {
			if(!AgentConstants.isOPMWindows) {
				loadAESCipherUtil();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static Properties getRequestParameters(HttpServletRequest req) {
		Properties reqProps = new Properties();
		Enumeration en = req.getParameterNames();
		while (en.hasMoreElements()) {
			String paramName = "" + en.nextElement();
			// getParameter returns only the first value of a multi-valued parameter.
			reqProps.setProperty(paramName, req.getParameter(paramName));
		}
		return reqProps;
	}

	public static String calculateTimeDiff(String timeStampInSec) {
		try {
			long serverTime = (System.currentTimeMillis() / 1000);
			long agentTime = Long.parseLong(timeStampInSec);
			// Worked example: server 1000 s and agent 985 s give diff 15, returned as "5"; a diff
			// of 1 to 10 gives "0". A zero or negative diff (agent clock ahead) is returned
			// unchanged, and a non-numeric timestamp yields "0".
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

	public static void flushResponse(HttpServletResponse response, Properties resProps){
		// AGENT_SESSIONID, FileID and the checksum keys are removed from resProps once copied,
		// while MAX_* counts and AGENT_UID stay. agentKey, status and errorCode are set even when
		// absent.
		if(resProps.containsKey("AGENT_SESSIONID")){
			response.setHeader("AGENT_SESSIONID", resProps.getProperty("AGENT_SESSIONID","")); //No I18N
			resProps.remove("AGENT_SESSIONID"); //No I18N
		}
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

	public static Map<String, Object> jsonToMap(String jsonStr) throws Exception {
		JSONObject jsonObj = new JSONObject(jsonStr);
		Map<String, Object> map = getMap(jsonObj);
		return map;
	}

	/**
	 * Converts nested objects and arrays recursively. A HashMap is used, so key order from the
	 * JSON is not kept; arrays keep their order.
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

	public static List jsonToList(String jsonStr) throws Exception {
		JSONArray jsonArr = new JSONArray(jsonStr);
		List list = getList(jsonArr);
		return list;
	}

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

	public static String mapToJSONEncrypted(Map<String, Object> map) throws Exception {
		return getAESEncryptStr(mapToJSON( map));
	}

	public static String mapToJSON(Map<String, Object> map) throws Exception {
		JSONObject jsonObj = mapToJSONObject(map);
		return jsonObj.toString();
	}

	/**
	 * Nested Map and List values are converted recursively; any other value is put as it is.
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
				// Every value that is neither a List nor a Map is logged at level 3.
				AgentLogger.printLog(3,"else in listToJSONArray :: value"+value); // No i18n
			}
			jsonArr.put(value);
		}
		return jsonArr;
	}
	
	// Writes the agent's queryconf workflow file and packs it with the script files into queryconf.zip
	public static boolean createJsonFile(String agentKey, String agentDevMoName){
		String agentFolderPath = "", qcFileName = "", zipFile = "";
		File agentKeyFolder = null, qcFile = null;
		Map jsonMap = null, devMonMap = null;
	    List queries = new LinkedList(), workFlows = new LinkedList(), zipFileNameList = new ArrayList();
		boolean isZipCreated = false;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try{
			agentFolderPath = PureUtils.rootDir + "agent" + File.separator + "conf" + File.separator + agentKey;
			qcFileName = "queryconf.txt"; // No  i18n
			agentKeyFolder = new File(agentFolderPath);
			qcFile = new File(agentFolderPath + File.separator + qcFileName);
			
			// agentKey must be numeric and the resolved file must stay under the monitor-agent
			// conf directory; otherwise nothing is written and false is returned.
			if(APIUtil.getInstance().isNumber(agentKey) && qcFile.getCanonicalPath().startsWith(new File(FileConstants.MONAGENT_CONF_DIR).getCanonicalPath())){
				if (!agentKeyFolder.exists()) {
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
			 	// A failure here, or a null result, stops the build and returns false; an empty
			 	// map yields a file with no workflows.
			 	devMonMap = getAllMonitorsforDevice(agentKey, agentDevMoName);
			 } catch (Exception mp) {
			 	AgentLogger.printErr(1, "ConstructQueryconf:: Exception occured while constructing Monitors data for Queryconf", mp);  // NO I18N
			 	return false;
			}
			if(devMonMap == null){
				AgentLogger.printErr(1,"ConstructQueryconf:: Unable to fetch device details for agent: "+agentKey+" devName: "+agentDevMoName+", hence Skipping Queryconf request!!!"); // No i18n
				return false; 
			}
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
			    Map recordSetInfo;
			    List wfList;
			    Map newRecordSet;
			    while(it.hasNext()){
			     wfList = new LinkedList();
			    	// Each query becomes its own workflow with wfname "default" and order 600. A
			    	// non-Integer interval throws here and ends in the outer catch, returning
			    	// false.
			    	recordSetInfo = new LinkedHashMap();
			    	newRecordSet = (Map) it.next();
					wfList.add(newRecordSet);
			    	recordSetInfo.put("wfname", "default");  // No i18N
			    	recordSetInfo.put("interval", (Integer) newRecordSet.get("interval")); // No i18N
			    	recordSetInfo.put("recordSetName", wfList);   // No i18N
			    	recordSetInfo.put("order", 600);
			    	workFlows.add(recordSetInfo);
			    }
				jsonMap.put("WorkFlows", workFlows);  // No i18n
			     //jsonMap Construction End....
			     
			     try {
			      fos = new FileOutputStream(qcFile);
			      osw = new OutputStreamWriter(fos, Charset.forName("UTF-16LE")); // No i18N
			      // The JSON text is written as UTF-16LE through osw, so queryconf.txt is not
			      // UTF-8.
			      String jsonString = new String(mapToJSON(jsonMap).getBytes("UTF-16LE"), "UTF-16LE"); // No i18N
			      osw.write(jsonString);
			      // The flush must happen before zipping, since createZipFile reads queryconf.txt
			      // from disk while osw is still open.
			      osw.flush();
				  // This appends to the list taken from devMonMap, so the returned monitor data
				  // also gains queryconf.txt.
				  zipFileNameList.add(qcFileName);
			      zipFile = agentFolderPath + File.separator + "queryconf.zip";
				  if(createZipFile(zipFile, agentKeyFolder.getCanonicalPath(), zipFileNameList)){
					// The cached hash is refreshed only when the zip was built, so a failed build
					// leaves the previous hash in place.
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

	public static boolean createZipFile(String zipFilewithPath, String fileDir, List filesList){
		boolean isZipCreated = false;
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		String fileName = "";
		try {
			// An existing file at this path is overwritten.
			fos = new FileOutputStream(zipFilewithPath);
			zos = new ZipOutputStream(fos);

			for (Iterator fileIter = filesList.iterator(); fileIter.hasNext();) {
				fileName = (String) fileIter.next();
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(fileDir + File.separator + fileName);
					// begin writing a new ZIP entry, positions the
					zos.putNextEntry(new ZipEntry(fileName));

					// file pointer just after the ZIP file header
					byte[] buffer = new byte[1024];
					int length;

					while ((length = fis.read(buffer)) > 0) {
						zos.write(buffer, 0, length);
					}
				}catch(Exception fx){
					// A missing or unreadable file is logged and skipped; the remaining files are
					// still added.
					AgentLogger.printErr(1, "createZipFile:: Exception occured while Adding the file: "+fileName, fx); // No  i18n
				}finally{
					try{ if(fis != null){ fis.close();}}catch(Exception re){ re.printStackTrace();}
					try{ if(zos != null){ zos.closeEntry();}}catch(Exception se){ se.printStackTrace();}
				}
				// This is set after any iteration, even when adding that file failed, so true
				// means at least one name was attempted. An empty list returns false but still
				// leaves an empty zip at zipFilewithPath.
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

}
