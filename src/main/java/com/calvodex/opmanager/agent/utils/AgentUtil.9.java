package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorObject;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.whitelist.handler.WhitelistHandler;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.server.websocket.NCEndPoint;
import com.me.opmanager.server.cache.AlarmCache;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for agent-managed devices. Failures are logged or printed and turned into neutral
 * results rather than thrown to callers.
 */
public class AgentUtil {
    
    /**
     * Returns 0 when no row matches or the lookup fails, 1 when the OS value starts with
     * "Windows", and 2 otherwise. A null OS value throws inside the try and gives 0.
     */
    public static int getAgentResourceType(String agentKey) {
        int deviceType = 0; // resource does not exist
        try{
            SelectQueryImpl sq = new SelectQueryImpl(new Table("AgentObject"));
            sq.addSelectColumn(new Column("AgentObject","*")); //No I18N
            Criteria criteria = new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0); //No I18N
            sq.setCriteria(criteria);
            Iterator iterator = DataAccess.get(sq).getRows("AgentObject"); //No I18N
            // Only the first matching row is examined.
            if (iterator.hasNext()) {
                Row agentRow = (Row) iterator.next();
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

    public static boolean isAgentInMonState(String agentKey) {
        try {
            String devMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
            if(devMoName == null) {
                AgentLogger.printErr(4, "[isAgentInMonState] :: Unable to get the Mapped device for the agentkey-"+agentKey);
                return false;
            }
            DeviceCache dcache = DeviceCacheHandler.getInstance().getDevice(devMoName);
            // An unmanaged device, or one in state 4 or 5, counts as not monitored. A device
            // missing from the cache throws and also yields false.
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
     * Returns the size rounded to the nearest whole unit, with halves rounded up: 1610612736 bytes
     * (1.5 GB) gives 2 with format 1, and 1572864 bytes (1.5 MB) gives 2 with any other format. A
     * size under half a unit gives 0.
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
        try {
            if (pattern == null || pattern.trim().isEmpty()) {
                return false;
            }

            // Leading and trailing whitespace is dropped; whitespace inside the pattern counts as
            // a separator.
            pattern = pattern.trim();

            // Pattern to find placeholders like $dd
            Pattern placeholderPattern = Pattern.compile("\\$([A-Za-z]+)");
            // The letter run after '$' is greedy, so "$ddMM" is read as the single placeholder
            // "ddMM" and must appear in the supported list as a whole.
            Matcher matcher = placeholderPattern.matcher(pattern);

            // For example, "$dd-$MM-$yyyy" passes if dd, MM and yyyy are supported, since only
            // "--" is left. "dd-$MM" fails because the bare "dd" is left over. A lone '$' with no
            // letters is not a placeholder and also fails.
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

    public static boolean isFileNamePatternExistsinFileName(String pathWithFileName) {
        if (pathWithFileName == null || pathWithFileName.isEmpty()) return false;
        String pattern = "${FileNamePattern}";

        // ❌ Reject if pattern is not present
        if (!pathWithFileName.contains(pattern)) return false;

        // Normalize path (handles both / and \)
        pathWithFileName = pathWithFileName.replace('\\', '/');

        // Extract file name
        int lastSlash = pathWithFileName.lastIndexOf('/');
        // Backslashes were turned into '/' above, so "C:\logs\app_${FileNamePattern}.log" yields
        // "app_${FileNamePattern}.log" (true), while "C:\${FileNamePattern}\a.log" yields "a.log"
        // (false).
        String fileName = (lastSlash >= 0) ? pathWithFileName.substring(lastSlash + 1) : pathWithFileName;

        // ✅ Accept only if present in file name
        return fileName.contains(pattern);
    }

    public static boolean hasMultipleFileNamePatterns(String input) {
        if (input == null || input.isEmpty()) return false;
        String pattern = "${FileNamePattern}";
        int count = 0;
        int index = 0;
        while ((index = input.indexOf(pattern, index)) != -1) {
            count++;
            // Searching resumes after the whole match, so occurrences are counted without overlap;
            // the loop stops at the second one.
            index += pattern.length();
            if (count > 1) {
                return true;
            }
        }
        return false;
    }

    public static void addFileMonitorForAgentDevice(String devName, long moId, List queries) {
        Map fileMonitorMap = FileMonitorDBUtil.getAllFileMonitorsForDevice(moId);
        try {
            if(fileMonitorMap != null && !fileMonitorMap.isEmpty()) {
                // The cache is refreshed before any entries are built. An empty map removes the
                // device's entry, and a null map leaves the cache as it is.
                AgentConstants.fileMonitorCache.put(devName, fileMonitorMap);  //No I18N
                Map fileMonitorWithRegexMap = (Map)AgentDetailsUtil.getAllLogFileMonitorsForDevice(moId, true);
                boolean isLogFileAgent = AgentDetailsUtil.isLogFileAgentDevice(moId);

                Iterator fileItr = fileMonitorMap.entrySet().iterator();
                while(fileItr.hasNext()) {
                    Map.Entry entry = (Map.Entry) fileItr.next();
                    Map fileMon = new HashMap();
                    FileMonitorObject fObj = (FileMonitorObject) entry.getValue();
                    String monitorID = String.valueOf(fObj.getFileMonitorID());
                    // For a regex monitor this entry must exist; if it is missing, the calls below
                    // throw, and the catch ends the loop, so the monitors after it are not added.
                    Map fileMonitorwithRegexData = (Map) fileMonitorWithRegexMap.get(monitorID);

                    // Logfile agents only get regex-based file monitors
                    if((fObj != null && fObj.getIsRegex()) || !isLogFileAgent){
                        fileMon.put("Name", "FILEMONITOR"); // No I18N  
                        fileMon.put("MONITOR_ID", String.valueOf(fObj.getFileMonitorID()));  //No I18N
                        fileMon.put("interval", fObj.getPollInterval()); //No I18N
                        if(fObj.getIsRegex()) {
                            fileMon.put("Name", "FILEMONITORREGEX"); // No I18N
                            fileMon.put("fileNameRegex", fObj.getIsRegex());
                            fileMon.put("fileNameRegexCondition", fObj.getFileNameRegexCondition());
                            // The split uses only the last backslash. With no backslash, filePath
                            // becomes "" and the whole path is taken as the file name.
                            int lastIndex = fObj.getFilePath().lastIndexOf("\\");
                            String filePath = fObj.getFilePath().substring(0, lastIndex + 1); //No I18N
                            String fileName = (fObj.getFilePath().substring(lastIndex + 1)).replace("${FileNamePattern}", fObj.getFileNameRegexPattern());
                            fileMon.put("regexPattern", fileName);
                            fileMon.put("filePath", filePath);

                            fileMon.put("searchString",fileMonitorwithRegexData.get("searchString"));
                            fileMon.put("matchCase",fileMonitorwithRegexData.get("matchCase"));
                            fileMon.put("useRegExp",fileMonitorwithRegexData.get("useRegExp"));
                            fileMon.put("alarm_severity",fileMonitorwithRegexData.get("alarm_severity"));
                            fileMon.put("consecutive_times",fileMonitorwithRegexData.get("consecutive_times"));
                        }
                        // Regex monitors send no path in ARGUMENTS, because the path and pattern
                        // travel in their own fields.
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

    private static void constructNTPScriptMonitorEntry(String devName, long moId, String agentKey, DeviceCache dc, List queries, Map devMonMap, String pdName, String scriptArg) {
        try {
            // Check if the NTP monitor is enabled for this device
            Properties pdProps = new Properties();
            pdProps.setProperty("agent", devName);
            pdProps.setProperty("name", pdName);
            pdProps.setProperty("protocol", "WMI");
            pdProps.setProperty("active", "true");

            Vector<PolledData> ntpPDs = AgentDetailsUtil.getDeviceSpecificPolledData(pdProps);
            if(ntpPDs == null || ntpPDs.isEmpty()) {
                return; // No NTP monitor enabled for this device
            }

            // Only the first matching polled data is used; any others are ignored.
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
            String tempFileName = ScriptUtil.getInstance().getScriptFileName();
            String fileName = tempFileName;

            if(fileExt != null && !"".equals(fileExt))
            {
                fileName = fileName + fileExt;
            }

            // Create script file path for Agent
            String scriptFilePath = PureUtils.rootDir + "agent" + File.separator + "conf" + File.separator + agentKey;
            // Script files are written only for a numeric agent key whose resolved directory still
            // lies under the monitoring agent conf directory, so the key can never steer the write
            // elsewhere.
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
                // The bundled script is copied only when its checksum on disk equals the one
                // stored for it. A missing or empty stored checksum also skips the monitor.
                if(existingChecksum != null && !existingChecksum.isEmpty() && existingChecksum.equals(ntpScriptFileChecksum)) {
                    String NTPScript = new String(Files.readAllBytes(new File(ntpScriptFullPath).toPath()), NmsUtil.getParameter("CHAR_ENCODING"));
                    ScriptUtil.getInstance().writeScriptToFile(scriptFilePath, NTPScript);

                    // Update the command with actual script file name (replace ${FileName} placeholder)
                    String finalCommand = ScriptUtil.getInstance().getCommand_Agent(commandLine, tempFileName, dc.getDisplayName(), dc.getDNSName(), dc.getIpAddress());

                    // Get polling interval from PolledData
                    int pollInterval = ntpPD.getPeriod() / 60; // Convert seconds to minutes

                    // Create script monitor entry
                    Map scriptMap = new LinkedHashMap();
                    scriptMap.put("Name", "SCRIPTMONITOR_DC"); //No I18N
                    // Tab-separated pdName, device name and OID, in that order.
                    scriptMap.put("PDName", pdName+"\t"+devName+"\t"+ntpPD.getOid()); //No I18N
                    scriptMap.put("interval", pollInterval); //No I18N
                    scriptMap.put("TIMEOUT", 30); //No I18N
                    scriptMap.put("COMMANDLINE", finalCommand); //No I18N
                    scriptMap.put("FileName", fileName); //No I18N

                    queries.add(scriptMap);

                    // Track script file name
                    List scriptFileNameList = (List)devMonMap.get("scriptFileNameList"); //No I18N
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

    public static void checkAndUpdateAgentStatus(String deviceName) {
        try {
            AgentLogger.printErr(1, "checkAndUpdateAgentStatus :: Checking Agent Status for device: "+deviceName);
            String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(deviceName);
            if(agentKey != null) {
                Object getStatus = getAgentProperty(agentKey, "STATUS");
                // A missing STATUS property throws here and is caught, so nothing is updated.
                int statusField = Integer.parseInt(getStatus.toString());

                AlarmCache alarm = EventMgr.emgr.getCurrentAlarm(deviceName+"_AGENT_STATUS");
                if (alarm != null) {
                    // Update the status when the agent status and the alarm severity disagree
                    AgentLogger.printErr(1, "checkAndUpdateAgentStatus :: Checking Agent Status for device: "+deviceName+" with agentKey: "+agentKey+" and current status: "+statusField);
                    AgentLogger.printErr(1, "checkAndUpdateAgentStatus :: Current Alarm severity is: "+(alarm != null ? alarm.getSeverity() : "No Alarm"));
                    // Acts only when exactly one of the agent status and the alarm severity equals
                    // 5. Without a current alarm, nothing happens.
                    if ((statusField == 5 && alarm.getSeverity() != 5) ||
                            (statusField != 5 && alarm.getSeverity() == 5)) {
                        String agentStatus = "";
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
                            // Unlike getStatusStringValue, statuses 1 and 6 fall to this default
                            // and are reported as AGENT_UP.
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
     * Any value without a case, such as 0 or 7, maps to AGENT_UP.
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
     * Same as the three-argument form, with the existence check on.
     */
    public static boolean checkAndTriggerAgentStatusUpdate(String agentKey, int statusToUpdate) {
        return checkAndTriggerAgentStatusUpdate(agentKey, statusToUpdate, true);
    }

    /**
     * Returns true only when an update was issued. An unchanged status, a missing or non-numeric
     * STATUS, or a failure all return false.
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
     * Reports false when the session check throws.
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

    public static String getAgentPassword(String agentKey) {
        String password = null;
        try {
            Object passwordObj = ITOMCacheUtil.getInstance().get("AgentZipPassword", agentKey);
            if(passwordObj != null) {
                password = passwordObj.toString();
            }
        } catch (Exception e) {
            AgentLogger.printErr(4, "[getAgentPassword]:: Error occured on fetching ZipPassword from cache for agentKey::"+agentKey, e);
        }
        // The agent property is used only when the cache gives nothing usable. If that property is
        // also absent, the result stays null or the empty cached value.
        if((password == null) || (password.isEmpty())) { //fall back to the agent property if the cached value is null or empty
            Object zipPasswordObj = AgentUtil.getAgentProperty(agentKey, "AGENTPASSWORD");
            if(zipPasswordObj != null) {
                password = zipPasswordObj.toString();
            }
        }
        return password;
    }
}
