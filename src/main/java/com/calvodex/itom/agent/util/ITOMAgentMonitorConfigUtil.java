/*
 * Turns the database configuration of agent-run script monitors into deployment actions for a
 * monitoring agent. getScriptConfigSyncJSON reads a device's active scripts, writes each body and
 * an optional argument file into per-script folders, and adds up to two NTP CLI monitors through
 * constructNTPScriptEntry. It then hands the shared folder-to-files map and the PluginConfig list
 * to createAndDeployScriptZip, which zips them, caches a checksum and builds a plugin deployment
 * action. getTestScriptConfigSyncJSON builds a one-off script deployment in a temp folder, and
 * getScriptUpdateConfigSyncJSON builds an update action from getScriptPluginConfigList without
 * writing any files. Errors are logged and turned into null results or empty lists rather than
 * thrown.
 */
package com.calvodex.itom.agent.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.script.ScriptExecutionException;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.whitelist.handler.WhitelistHandler;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.agent.constants.ITOMAgentMetricConstants;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.site24x7.plus.client.util.dto.PluginConfig;
import com.site24x7.plus.server.util.dto.PluginDeployConfig;
import com.site24x7.plus.server.util.dto.ScriptDeployConfig;
import com.site24x7.plus.server.util.enums.ServerAgentWMSActions;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Holds no per-call state of its own, so one shared instance serves every caller. The only
 * cross-call state it touches is the external agentKeyVsPlugins cache written in
 * createAndDeployScriptZip.
 */
public class ITOMAgentMonitorConfigUtil {
    
    private static ITOMAgentMonitorConfigUtil monitorConfigUtil = null;

    private ITOMAgentMonitorConfigUtil() {}
    
    /**
     * Lazily creates the single instance; synchronized so that two threads calling this at the
     * same moment cannot each build their own copy.
     */
    public static synchronized ITOMAgentMonitorConfigUtil getInstance(){
        if(monitorConfigUtil == null){
            monitorConfigUtil = new ITOMAgentMonitorConfigUtil();
        }
        return monitorConfigUtil;
    }

    /**
     * Returns the plugin deployment action JSON for the device agentDevMoName, or null when no
     * script made it into a zip or when any step fails. Side effects: script files are written
     * under the agent's conf folder, the plugin cache is replaced, and the agent's JSON file is
     * deleted when there is nothing to send or an error occurs.
     */
    public JSONObject getScriptConfigSyncJSON(String agentKey, long agentRequestId, String agentDevMoName) {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try{
            File scriptDir = new File(PureUtils.rootDir + "agent" + File.separator + "conf" + File.separator + agentKey + File.separator + "scripts");
            String scriptFolderPath = scriptDir.getCanonicalPath();
            // agentKey is placed inside a file path, so it must pass isNumber and the canonical
            // scripts folder must stay inside MONAGENT_CONF_DIR. If either check fails, null is
            // returned before any query runs or any file is touched.
            if (!APIUtil.getInstance().isNumber(agentKey) || !scriptFolderPath.startsWith(new File(FileConstants.MONAGENT_CONF_DIR).getCanonicalPath())) {
                ITOMAgentLogger.printErr(1,"ITOMAgentMonitorConfigUtil-getScriptConfigSyncJSON:: File Operation Skipped, since filepath is invalid/out of scope. AgentKey : "+agentKey);
                return null;
            }
            StringBuilder scriptQuery = new StringBuilder();
            // The two query variants differ only in the cast used to compare the string OID with
            // SCRIPTID: CHAR for other databases, text for PostgreSQL and Kingbase.
            if(!ITOMDBParamUtil.getInstance().isPgSQL() && !ITOMDBParamUtil.getInstance().isKingbase()) {
                scriptQuery.append("SELECT pd.OID, sd.COMMANDLINE, sd.SCRIPTBODY, pd.NAME, mobj.DISPLAYNAME, Node.DNSNAME, tobj.IPADDRESS, mobj.MOID, pd.PERIOD, sd.TIMEOUT from ScriptDetails sd join polledData pd on pd.OID=cast(sd.SCRIPTID as CHAR) ");
                scriptQuery.append("join ManagedObject mobj on mobj.NAME=pd.PARENTOBJ join Node on Node.NAME=mobj.NAME join TopoObject tobj on tobj.NAME=mobj.NAME ");
            } else {
                scriptQuery.append("SELECT pd.OID, sd.COMMANDLINE, sd.SCRIPTBODY, pd.NAME, mobj.DISPLAYNAME, Node.DNSNAME, tobj.IPADDRESS, mobj.MOID, pd.PERIOD, sd.TIMEOUT from ScriptDetails sd join polledData pd on pd.OID=cast(sd.SCRIPTID as text) ");
                scriptQuery.append("join ManagedObject mobj on mobj.NAME=pd.PARENTOBJ join Node on Node.NAME=mobj.NAME join TopoObject tobj on tobj.NAME=mobj.NAME ");
            }
            // EXECUTEFROM=1 limits rows to agent-executed scripts. Result columns are 1 OID, 2
            // command line, 3 script body, 4 monitor name, 5 display name, 6 DNS name, 7 IP
            // address, 8 MOID, 9 period and 10 timeout, and the loop below reads them by these
            // indexes.
            scriptQuery.append("where sd.EXECUTEFROM=1 and pd.PROTOCOL='SCRIPT' and pd.PARENTOBJ=? ");
            scriptQuery.append("and pd.ACTIVE=?");
            stmt = ConnectionPool.getInstance().getPreparedStatement(scriptQuery.toString());
            stmt.setString(1, agentDevMoName);
            // ACTIVE is matched against the string "true", not a boolean.
            stmt.setString(2, "true");
            rs = stmt.executeQuery();
            // This rs.next() already moves onto the first row, which is why the loop below is a
            // do-while: it processes that row before advancing.
            if (rs != null && rs.next()) {
                ITOMAgentLogger.printLog(4,"ITOMAgentMonitorConfigUtil-getScriptConfigSyncJSON:: For ITOM Agent-SCRIPTMONITOR Sync, fetched data from DB successfully for device: " + agentDevMoName);

                int scriptCount = 0;
                Map<String, List<String>> scriptDetailsMap = new HashMap<>();
                List<PluginConfig> pluginConfigList = new ArrayList<>();
                // The scripts folder is created only once at least one database row exists.
                if (!scriptDir.exists()) {
                   scriptDir.mkdirs();
                }
                do {
                    try {
                        // The cap is checked before each row and stops reading entirely.
                        // scriptCount grows only after a row is fully processed, so rows that
                        // throw do not use up the cap.
                        if (scriptCount >= AgentConstants.agent_MAX_SCRIPT_MONITOR_COUNT) {
                            break;
                        }
                        // Each script gets its own folder named from the fixed prefix and its OID.
                        // The extension derived from the command line is appended with no
                        // separator, so OID 1234 gives folder <prefix>1234 holding <prefix>1234
                        // plus that extension.
                        String fileName = "OpManager_Script_" + rs.getString(1);
                        String ext = ScriptUtil.getInstance().getFileExtension(rs.getString(2));
                        String fileNameWithExt = fileName;
                        if (ext != null && !ext.isEmpty()) {
                            fileNameWithExt += ext;
                        }

                        File scriptFileDir = new File(scriptFolderPath + File.separator + fileName);
                        if (!scriptFileDir.exists()) {
                            scriptFileDir.mkdirs();
                        }
                        String scriptFile = scriptFolderPath + File.separator + fileName + File.separator + fileNameWithExt;
                        String scriptCfgFile = scriptFolderPath + File.separator + fileName + File.separator + fileName + ".cfg" ;
                        // A file path that escapes the conf directory aborts the whole sync with
                        // null, not just this row. Entries already written in earlier iterations
                        // are left on disk.
                        if (!(new File(scriptFile).getCanonicalPath()).startsWith(new File(FileConstants.MONAGENT_CONF_DIR).getCanonicalPath())) {
                            ITOMAgentLogger.printLog(1,"ITOMAgentMonitorConfigUtil-getScriptConfigSyncJSON:: File Operation Skipped, since filepath is invalid/out of scope. filePath: "+scriptFile);
                            return null;
                        }
                        List<String> scriptFileNameList = new ArrayList<>();
                        ScriptUtil.getInstance().writeScriptToFile(scriptFile, rs.getString(3));
                        scriptFileNameList.add(fileNameWithExt);

                        // Resolves the stored command line against this script's file name and the
                        // device's display name, DNS name and IP address from the query row.
                        String scriptCmd = ScriptUtil.getInstance().getCommand_Agent(rs.getString(2).trim(), fileName, rs.getString(5), rs.getString(6), rs.getString(7));
                        // The arguments are whatever follows the first occurrence of the file
                        // name, skipping one separator character. For example, "bash F.sh 10 20"
                        // gives "10 20". When the command ends right at the file name, the
                        // arguments are empty.
                        int fileNameLastIndex=scriptCmd.indexOf(fileNameWithExt)+fileNameWithExt.length();
                        String scriptArgs = fileNameLastIndex < scriptCmd.length() ? scriptCmd.substring(fileNameLastIndex+1) : "";

                        if (scriptArgs != null && !scriptArgs.isEmpty()) {
                        	// Arguments go to an INI-style .cfg file, a [global_configurations]
                        	// section with a raw_args entry. The file is added to the list so the
                        	// zip includes it.
                        	scriptArgs = "[global_configurations]" + "\n" + "raw_args=" + scriptArgs;
                            ScriptUtil.getInstance().writeScriptToFile(scriptCfgFile, scriptArgs);
                            scriptFileNameList.add(fileName + ".cfg");
                        }
                        // The key is the subfolder name and the value lists the files inside it;
                        // createZipFileWithSubfolders uses this map to decide what to pack.
                        scriptDetailsMap.put(fileName, scriptFileNameList);

                        PluginConfig pluginConfig = new PluginConfig();
                        // loadParams receives the OID, the file name with extension and the device
                        // MOID from column 8.
                        pluginConfig.loadParams(rs.getString(1), fileNameWithExt, rs.getLong(8));
                        // The period is divided by 60 to give a value in minutes. Integer division
                        // truncates, so 300 gives 5, 90 gives 1 and anything under 60 gives 0.
                        pluginConfig.setPollIntervalInMins(rs.getInt(9)/60);
                        pluginConfig.setScriptTimeout(rs.getInt(10));
                        pluginConfigList.add(pluginConfig);

                        scriptCount++;
                    }
                    catch(ScriptExecutionException sx) {
                        // Per-row failures are logged and the loop moves on to the next row, so
                        // one bad script does not cancel the others.
                        ITOMAgentLogger.printErr(1,"ITOMAgentMonitorConfigUtil-getScriptConfigSyncJSON:: While formatting script details, ScriptExecutionException for device: " + agentDevMoName
                                + ", ScriptID:" + rs.getString(1) + ", MonitorName: " + rs.getString(4), sx);
                    }
                    catch(Exception ex) {
                        ITOMAgentLogger.printErr(1,"ITOMAgentMonitorConfigUtil-getScriptConfigSyncJSON:: Error Occurred while parsing one of the Script Monitor details for device: " + agentDevMoName, ex);
                    }
                } while (rs.next());

                // Append the CLI-NTP monitors to the DB scripts
                scriptCount += constructNTPScriptEntry(agentDevMoName, scriptFolderPath, scriptDetailsMap, pluginConfigList, "CLI-NTPTimeDrift", "1");
                // Each call adds 0 or 1. The NTP entries are appended after the cap check has
                // already run, so they can push the total past agent_MAX_SCRIPT_MONITOR_COUNT.
                scriptCount += constructNTPScriptEntry(agentDevMoName, scriptFolderPath, scriptDetailsMap, pluginConfigList, "CLI-NTPSyncStatus", "2");

                // When zipping fails, result is null and execution falls through to the final
                // return null.
                if(scriptCount > 0) {
                    JSONObject result = createAndDeployScriptZip(agentKey, agentRequestId, agentDevMoName, scriptFolderPath, scriptDetailsMap, pluginConfigList);
                    if(result != null) return result;
                } else {
                    ITOMAgentLogger.printLog(3,"ITOMAgentMonitorConfigUtil-getScriptConfigSyncJSON:: No active script monitors to send for device: " + agentDevMoName);
                    // With nothing to deploy, the agent's JSON file is removed.
                    AgentUtil.getInstance().deleteJsonFile(agentKey);
                }
            }
            else {
                // Even with no DB scripts, the NTP monitors can still produce a deployment. As in
                // the branch above, an empty result deletes the agent's JSON file.
                ITOMAgentLogger.printLog(3,"ITOMAgentMonitorConfigUtil-getScriptConfigSyncJSON:: No DB scripts found, checking CLI-NTP monitors for device: " + agentDevMoName);
                int scriptCount = 0;
                Map<String, List<String>> scriptDetailsMap = new HashMap<>();
                List<PluginConfig> pluginConfigList = new ArrayList<>();
                // Rebuilds the same per-agent scripts path as the first branch and creates the
                // folder unconditionally, because the NTP helper writes into it.
                File scriptDirFallback = new File(PureUtils.rootDir + "agent" + File.separator + "conf" + File.separator + agentKey + File.separator + "scripts");
                String scriptFolderPathFallback = scriptDirFallback.getCanonicalPath();
                if (!scriptDirFallback.exists()) {
                    scriptDirFallback.mkdirs();
                }
                scriptCount += constructNTPScriptEntry(agentDevMoName, scriptFolderPathFallback, scriptDetailsMap, pluginConfigList, "CLI-NTPTimeDrift", "1");
                scriptCount += constructNTPScriptEntry(agentDevMoName, scriptFolderPathFallback, scriptDetailsMap, pluginConfigList, "CLI-NTPSyncStatus", "2");
                if(scriptCount > 0) {
                    JSONObject result = createAndDeployScriptZip(agentKey, agentRequestId, agentDevMoName, scriptFolderPathFallback, scriptDetailsMap, pluginConfigList);
                    if(result != null) return result;
                } else {
                    AgentUtil.getInstance().deleteJsonFile(agentKey);
                }
            }
        }
        catch(Exception e) {
            // On an unexpected error, both the agent's JSON file and its stored query-config
            // checksum are dropped. The removal has its own try so that a second failure cannot
            // escape the method.
            ITOMAgentLogger.printErr(1,"ITOMAgentMonitorConfigUtil-getScriptConfigSyncJSON:: Error Occurred on fetching Script Monitor config sync JSON for device : " + agentDevMoName + " Agentkey : "+agentKey, e);
            AgentUtil.getInstance().deleteJsonFile(agentKey);
            try {
                AgentRequestHandler.getInstance().removeQueryconfChecksum(agentKey);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        finally {
            // The ResultSet and the statement are closed in separate try blocks, so a failure
            // closing one does not prevent closing the other.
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
        return null;
    }

    /**
     * Builds a one-off deployment for a single script identified by scriptID, staged under the
     * temp conf folder. The staging folder is deleted in finally on every path, while the zip
     * built from it is left in place unless its checksum cannot be computed. Returns null on any
     * failure.
     */
    public JSONObject getTestScriptConfigSyncJSON(String agentKey, Long agentRequestId, String agentDevMoName, String scriptID) {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        File scriptFileDir = null;
        try{
            StringBuilder scriptQuery = new StringBuilder();
            // Only agent-executed scripts match. Result columns are 1 command line, 2 body and 3
            // timeout.
            scriptQuery.append("SELECT COMMANDLINE, SCRIPTBODY, TIMEOUT from ScriptDetails where EXECUTEFROM=1 and SCRIPTID=?");

            stmt = ConnectionPool.getInstance().getPreparedStatement(scriptQuery.toString());
            // A non-numeric scriptID makes parseLong throw; the generic catch below logs it and
            // the method returns null.
            stmt.setLong(1, Long.parseLong(scriptID));
            rs = stmt.executeQuery();
            if (rs != null && rs.next()) {
                ITOMAgentLogger.printLog(4,"ITOMAgentMonitorConfigUtil-getTestScriptConfigSyncJSON:: For ITOM Agent-SCRIPTMONITOR Test Sync, fetched data from DB successfully for device: " + agentDevMoName + ", ScriptID: " + scriptID);

                // The name carries both the script ID and the request ID, so two tests of the same
                // script use separate folders. For example, script 77 in request 5001 gets a name
                // ending in Test_77_5001.
                String fileName = "OpManager_Script_Test_" + scriptID + "_" + agentRequestId;
                String ext = ScriptUtil.getInstance().getFileExtension(rs.getString(1));
                String fileNameWithExt = fileName;
                if (ext != null && !ext.isEmpty()) {
                    fileNameWithExt += ext;
                }

                String tempConfDir = PureUtils.rootDir + "agent" + File.separator + "conf" + File.separator + "temp";
                scriptFileDir = new File(tempConfDir + File.separator + fileName);
                File scriptFile = new File(scriptFileDir.getCanonicalPath() +  File.separator + fileNameWithExt);
                // The resolved file must stay inside the temp conf folder; otherwise nothing is
                // written and null is returned, with the finally block still cleaning up.
                if (!(scriptFile.getCanonicalPath()).startsWith(new File(tempConfDir).getCanonicalPath())) {
                    ITOMAgentLogger.printLog(1,"ITOMAgentMonitorConfigUtil-getTestScriptConfigSyncJSON:: File Operation Skipped, since filepath is invalid/out of scope. filePath: "+scriptFile.getCanonicalPath());
                    return null;
                }
                if (!scriptFileDir.exists()) {
                    scriptFileDir.mkdirs();
                }
                ScriptUtil.getInstance().writeScriptToFile(scriptFile.getCanonicalPath(), rs.getString(2));
                Map<String, List<String>> scriptDetailsMap = new HashMap<>(Collections.singletonMap(fileName, Arrays.asList(fileNameWithExt)));
                // The zip is named after the script folder and written into tempConfDir, packing
                // the single subfolder listed in the map.
                if(AgentUtil.createZipFileWithSubfolders(fileName+".zip", tempConfDir, tempConfDir, scriptDetailsMap)) {
                    String zipFile = tempConfDir + File.separator + fileName+".zip";
                    // The checksum is cached under the request ID, whereas the full sync caches
                    // under the agent key.
                    String zipChecksum = AgentMsiHandler.getInstance().fetchAndUpdateFileHashInCache(zipFile, String.valueOf(agentRequestId));
                    if(zipChecksum != null) {
                        ITOMAgentLogger.printLog(3,"ITOMAgentMonitorConfigUtil-getTestScriptConfigSyncJSON:: Created test scriptconfig zip file for device: " + agentDevMoName + ", AgentKey: " + agentKey + ", ScriptID: " + scriptID);
                        ScriptDeployConfig scriptDeployConfig = new ScriptDeployConfig(Long.parseLong(scriptID), true, zipChecksum);
                        DeviceCache dc = DeviceCacheHandler.getInstance().getDevice(agentDevMoName);

                        // Command placeholders are resolved from the device cache rather than from
                        // query columns, since the test query reads no device data.
                        String scriptCmd = ScriptUtil.getInstance().getCommand_Agent(rs.getString(1).trim(), fileName, dc.getDisplayName(), dc.getDNSName(), dc.getIpAddress());
                        int fileNameLastIndex=scriptCmd.indexOf(fileNameWithExt)+fileNameWithExt.length();
                        // The text up to the end of the file name is lowercased and used only to
                        // guess the interpreter; scriptArgs is split exactly as in the full sync.
                        String scriptCmdPrefix = scriptCmd.substring(0, fileNameLastIndex).toLowerCase();
                        String scriptArgs = fileNameLastIndex < scriptCmd.length() ? scriptCmd.substring(fileNameLastIndex+1) : "";

                        // Bash is both the default and the first match. The order matters: "bash "
                        // contains "sh " and "python3 " contains "python ", so the more specific
                        // checks must come first. For example, "python3 x.py" becomes Python3 and
                        // "perl x.pl" becomes Perl.
                        ScriptDeployConfig.ScriptType scriptType = ScriptDeployConfig.ScriptType.Bash;
                        if (scriptCmdPrefix.contains("bash ") || scriptCmdPrefix.contains(".bash")) {
                            scriptType = ScriptDeployConfig.ScriptType.Bash;
                        } else if (scriptCmdPrefix.contains("sh ") || scriptCmdPrefix.contains(".sh")) {
                            scriptType = ScriptDeployConfig.ScriptType.Shell;
                        } else if (scriptCmdPrefix.contains("python3 ")) {
                            scriptType = ScriptDeployConfig.ScriptType.Python3;
                        } else if (scriptCmdPrefix.contains("python ") || scriptCmdPrefix.contains(".py")) {
                            scriptType = ScriptDeployConfig.ScriptType.Python;
                        } else if (scriptCmdPrefix.contains("perl ") || scriptCmdPrefix.contains(".pl")) {
                            scriptType = ScriptDeployConfig.ScriptType.Perl;
                        } else if (scriptCmdPrefix.contains("ruby ") || scriptCmdPrefix.contains(".rb")) {
                            scriptType = ScriptDeployConfig.ScriptType.Ruby;
                        }

                        // The request ID serves as the DFS block ID, the DFS ID and the monitor
                        // ID, matching the key used for the checksum cache.
                        scriptDeployConfig.setDfsBlockId(String.valueOf(agentRequestId));
                        scriptDeployConfig.setDfsId(agentRequestId);
                        scriptDeployConfig.setMonitorId(String.valueOf(agentRequestId));
                        scriptDeployConfig.setScriptType(scriptType);
                        scriptDeployConfig.setCmdArgs(scriptArgs);
                        scriptDeployConfig.setTimeoutInSecs(rs.getInt(3));
                        scriptDeployConfig.setDfsFilePath(fileName + ".zip");
                        // The execution path mirrors the zip layout, folder then file, under the
                        // $$DEFAULT_PATH$$ placeholder kept literal here.
                        scriptDeployConfig.setExecAbsFilePath("$$DEFAULT_PATH$$/action_script/" + fileName + "/" + fileNameWithExt);
                        scriptDeployConfig.setDestinationFolder("$$DEFAULT_PATH$$/action_script/");
                        scriptDeployConfig.setDeleteScriptPostExecution(true);
                        return ServerAgentWMSActions.getScriptDeploymentAction(agentKey, agentRequestId, scriptDeployConfig);
                    }
                    else {
                        ITOMAgentLogger.printErr(1,"ITOMAgentMonitorConfigUtil-getTestScriptConfigSyncJSON:: Failed to create checksum for test scriptconfig zip file for device: " + agentDevMoName + ", AgentKey: " + agentKey + ", ScriptID: " + scriptID);
                        // The zip is deleted when its checksum could not be cached, so no
                        // unverified archive is left behind.
                        new File(zipFile).delete();
                    }
                }
                else {
                    ITOMAgentLogger.printErr(1,"ITOMAgentMonitorConfigUtil-getTestScriptConfigSyncJSON:: Failed to create zip file for test scriptconfig for device: " + agentDevMoName + ", AgentKey: " + agentKey + ", ScriptID: " + scriptID);
                }
            }
            else {
                ITOMAgentLogger.printLog(3,"ITOMAgentMonitorConfigUtil-getTestScriptConfigSyncJSON:: No script found for device: " + agentDevMoName + ", ScriptID: " + scriptID);
            }
        }
        catch(ScriptExecutionException sx) {
            ITOMAgentLogger.printErr(1,"ITOMAgentMonitorConfigUtil-getTestScriptConfigSyncJSON:: While formatting script details, ScriptExecutionException for device: " + agentDevMoName
                    + ", ScriptID:" + scriptID, sx);
        }
        catch(Exception e) {
            ITOMAgentLogger.printErr(1,"ITOMAgentMonitorConfigUtil-getTestScriptConfigSyncJSON:: Error Occurred on fetching Script Monitor config sync JSON for device : " + agentDevMoName + " Agentkey : "+agentKey + ", ScriptID: " + scriptID + ", agentRequestID: " + agentRequestId, e);
        }
        finally {
            // Runs after the zip has been built, so on success the zip is the only remaining copy
            // of the test script.
            if (scriptFileDir != null) {
                OpManagerUtil.getInstance().deleteDirectory(scriptFileDir.getAbsolutePath());
            }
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
        return null;
    }

    /**
     * Get Script config update JSON.
     *
     * Builds a plugin update action from the current DB config of the given script.
     *
     * @param agentKey     - Agent key
     * @param agentRequestId - Request ID
     * @param scriptOID    - OID of the script monitor
     * @return JSONObject for the plugin update action, or null if nothing was found
     */
    public JSONObject getScriptUpdateConfigSyncJSON(String agentKey, Long agentRequestId, String scriptOID) {
        try {
            // Passing a null agentKey makes the lookup filter by OID alone and skips the per-agent
            // cap.
            List<PluginConfig> pluginConfigList = getScriptPluginConfigList(null, scriptOID);

            if (pluginConfigList == null || pluginConfigList.isEmpty()) {
                ITOMAgentLogger.printLog(3,
                    "ITOMAgentMonitorConfigUtil-getScriptUpdateConfigSyncJSON:: No PluginConfig found for scriptOID: " + scriptOID + ", agentKey: " + agentKey);
                return null;
            }

            // Use first PluginConfig to build the update action
            PluginConfig pluginConfig = pluginConfigList.get(0);
            ITOMAgentLogger.printLog(4,
                "ITOMAgentMonitorConfigUtil-getScriptUpdateConfigSyncJSON:: PluginConfig fetched - pluginName: " + pluginConfig.getPluginName()
                + ", pollInterval: " + pluginConfig.getPollIntervalInMins() + ", timeout: " + pluginConfig.getScriptTimeout()
                + ", agentKey: " + agentKey + ", scriptOID: " + scriptOID);

            // Build plugin update action using PluginConfig
            JSONObject json = ServerAgentWMSActions.getPluginUpdateAction(
                agentKey,
                agentRequestId,
                pluginConfig.getPluginName(),
                pluginConfig.getPollIntervalInMins(),
                pluginConfig.getScriptTimeout()
            );

            return json;

        } catch (Exception e) {
            ITOMAgentLogger.printErr(1,
                "ITOMAgentMonitorConfigUtil-getScriptUpdateConfigSyncJSON:: Error occurred while fetching script update config sync JSON. agentKey: " + agentKey + ", scriptOID: " + scriptOID, e);
            return null;
        }
    }

    /**
     * Get PluginConfig list for script monitors.
     *
     * Returns List<PluginConfig> (not JSON) — caller decides how to use it.
     *
     * @param agentKey        - Agent key to find device name; used when scriptOid is not given.
     * @param scriptOid     - OID of script to find. If null/empty, builds for all scripts of the agent's device.
     * @return List<PluginConfig> built from scriptmonitor DB data
     */
    public List<PluginConfig> getScriptPluginConfigList(String agentKey, String scriptOid) {

        // The list is never null. It stays empty when both keys are missing, when the device
        // cannot be resolved, when no rows match, or when the query fails.
        List<PluginConfig> pluginConfigList = new ArrayList<>();
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {

            if ((agentKey == null || agentKey.isEmpty()) && (scriptOid == null || scriptOid.isEmpty())) {
                ITOMAgentLogger.printErr(1,
                    "ITOMAgentMonitorConfigUtil-getScriptPluginConfigList:: Both agentKey and scriptOid are null/empty. At least one must be provided.");
                return pluginConfigList;
            }

            String paramValue  = null;

            StringBuilder scriptQuery = new StringBuilder();

            // The cast split is the same as in the full sync. Result columns are 1 OID, 2 command
            // line, 3 MOID, 4 period and 5 timeout.
            if (!ITOMDBParamUtil.getInstance().isPgSQL() && !ITOMDBParamUtil.getInstance().isKingbase()) {
                scriptQuery.append("SELECT pd.OID, sd.COMMANDLINE, mobj.MOID, pd.PERIOD, sd.TIMEOUT from ScriptDetails sd join polledData pd on pd.OID=cast(sd.SCRIPTID as CHAR) ");
                scriptQuery.append("join ManagedObject mobj on mobj.NAME=pd.PARENTOBJ ");
                scriptQuery.append("where sd.EXECUTEFROM=1 and pd.PROTOCOL='SCRIPT' and pd.ACTIVE='true'");
            } else {
                scriptQuery.append("SELECT pd.OID, sd.COMMANDLINE, mobj.MOID, pd.PERIOD, sd.TIMEOUT from ScriptDetails sd join polledData pd on pd.OID=cast(sd.SCRIPTID as text) ");
                scriptQuery.append("join ManagedObject mobj on mobj.NAME=pd.PARENTOBJ ");
                scriptQuery.append("where sd.EXECUTEFROM=1 and pd.PROTOCOL='SCRIPT' and pd.ACTIVE='true'");
            }

            // A non-empty scriptOid takes precedence, so agentKey is then used only to decide
            // whether the cap applies.
            if (scriptOid != null && !scriptOid.isEmpty()) {
                scriptQuery.append(" and pd.OID=?");
                paramValue = scriptOid;
            } else {
                String agentDevMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
                if (agentDevMoName == null || agentDevMoName.isEmpty()) {
                    ITOMAgentLogger.printErr(1,
                        "ITOMAgentMonitorConfigUtil-getScriptPluginConfigList:: Unable to resolve device name for agentKey: " + agentKey);
                    return pluginConfigList;
                }

                scriptQuery.append(" and pd.PARENTOBJ=?");
                paramValue = agentDevMoName;
            }

            stmt = ConnectionPool.getInstance().getPreparedStatement(scriptQuery.toString());
            // Both branches add exactly one placeholder, so the single binding covers either
            // filter.
            stmt.setString(1, paramValue);

            rs = stmt.executeQuery();

            if (rs != null && rs.next()) {

                int scriptCount = 0;

                do {
                    try {
                        // The cap applies only when an agentKey is given, which includes the case
                        // where scriptOid is also set.
                        if (agentKey != null && scriptCount >= AgentConstants.agent_MAX_SCRIPT_MONITOR_COUNT) {
                            ITOMAgentLogger.printLog(3,
                                "ITOMAgentMonitorConfigUtil-getScriptPluginConfigList:: Max script monitor count reached: " + AgentConstants.agent_MAX_SCRIPT_MONITOR_COUNT
                                + " for agentKey: " + agentKey + ", deviceName: " + paramValue);
                            break;
                        }

                        String oid = rs.getString(1);

                        // File names are built the same way as in getScriptConfigSyncJSON, so
                        // these configs name the same files the full sync deploys; nothing is
                        // written to disk here.
                        String fileName = "OpManager_Script_" + oid;
                        String ext = ScriptUtil.getInstance().getFileExtension(rs.getString(2));
                        String fileNameWithExt = fileName;
                        if (ext != null && !ext.isEmpty()) {
                            fileNameWithExt += ext;
                        }

                        // build the plugin config for this script
                        PluginConfig pluginConfig = new PluginConfig();
                        pluginConfig.loadParams(oid, fileNameWithExt, rs.getLong(3));
                        // The same truncating seconds-to-minutes conversion as the full sync; 90
                        // gives 1.
                        pluginConfig.setPollIntervalInMins(rs.getInt(4) / 60);
                        pluginConfig.setScriptTimeout(rs.getInt(5));

                        pluginConfigList.add(pluginConfig);

                        scriptCount++;

                        ITOMAgentLogger.printLog(4,
                            "ITOMAgentMonitorConfigUtil-getScriptPluginConfigList:: Added PluginConfig - OID: " + oid + ", FileName: " + fileNameWithExt);

                    } catch (Exception ex) {
                        ITOMAgentLogger.printErr(1,
                            "ITOMAgentMonitorConfigUtil-getScriptPluginConfigList:: Error occurred while parsing script monitor details. agentKey: " + agentKey + ", scriptOid: " + scriptOid, ex);
                    }

                } while (rs.next());

                ITOMAgentLogger.printLog(3,
                    "ITOMAgentMonitorConfigUtil-getScriptPluginConfigList:: Total PluginConfig entries: " + pluginConfigList.size() + ", agentKey: " + agentKey + ", scriptOid: " + scriptOid);

            } else {
                ITOMAgentLogger.printLog(3,
                    "ITOMAgentMonitorConfigUtil-getScriptPluginConfigList:: No script data found. agentKey: " + agentKey + ", scriptOid: " + scriptOid);
            }

        } catch (Exception e) {
            ITOMAgentLogger.printErr(1,
                "ITOMAgentMonitorConfigUtil-getScriptPluginConfigList:: Error occurred while fetching script plugin config list. agentKey: " + agentKey + ", scriptOid: " + scriptOid, e);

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

        return pluginConfigList;
    }

    /**
     * The plugin cache for agentKey is replaced before zipping, so it is updated even when the zip
     * or checksum later fails. The zip uses a fixed name in the agent's conf folder and packs the
     * folders listed in scriptDetailsMap. Returns null on failure.
     */
    private JSONObject createAndDeployScriptZip(String agentKey, long agentRequestId, String agentDevMoName, String scriptFolderPath, Map<String, List<String>> scriptDetailsMap, List<PluginConfig> pluginConfigList) {
        try {
            ITOMAgentMetricConstants.agentKeyVsPlugins.put(agentKey, pluginConfigList);
            ITOMAgentLogger.printLog(4,"ITOMAgentMonitorConfigUtil-createAndDeployScriptZip:: plugincache updated for device: " + agentDevMoName + ", AgentKey: " + agentKey);

            String fileName = "unixCustomScript.zip";
            String zipDir = PureUtils.rootDir + "agent" + File.separator + "conf" + File.separator + agentKey;
            String zipFile = zipDir + File.separator + fileName;
            if(AgentUtil.createZipFileWithSubfolders(fileName, zipDir, scriptFolderPath, scriptDetailsMap)) {
                // The checksum is cached under the agent key and becomes part of the deployment
                // config.
                String zipChecksum = AgentMsiHandler.getInstance().fetchAndUpdateFileHashInCache(zipFile, agentKey);
                if(zipChecksum != null) {
                    ITOMAgentLogger.printLog(3,"ITOMAgentMonitorConfigUtil-createAndDeployScriptZip:: Created scriptconfig zip file for device: " + agentDevMoName + ", AgentKey: " + agentKey +
                        ", ZipFilePath: " + zipFile);

                    // parseLong relies on agentKey having passed the numeric check in
                    // getScriptConfigSyncJSON.
                    PluginDeployConfig pluginDeployConfig = new PluginDeployConfig(Long.parseLong(agentKey), zipChecksum);
                    pluginDeployConfig.setDfsBlockId(agentKey);
                    pluginDeployConfig.setDfsFilePath(fileName);
                    // The loose scripts folder is removed only after a successful zip and
                    // checksum; on failure it stays on disk.
                    OpManagerUtil.getInstance().deleteDirectory(scriptFolderPath);
                    return ServerAgentWMSActions.getPluginDeploymentAction(agentKey, agentRequestId, pluginDeployConfig);
                }
                else {
                    ITOMAgentLogger.printErr(1,"ITOMAgentMonitorConfigUtil-createAndDeployScriptZip:: Failed to create checksum for scriptconfig zip file for device: " + agentDevMoName + ", AgentKey: " + agentKey + ", ZipFilePath: " + zipFile);
                    // A failed checksum drops the agent's JSON file, as the caller does when there
                    // is nothing to send. A failed zip skips this and just returns null.
                    AgentUtil.getInstance().deleteJsonFile(agentKey);
                }
            }
        }
        catch(Exception e) {
            ITOMAgentLogger.printErr(1,"ITOMAgentMonitorConfigUtil-createAndDeployScriptZip:: Error for device: " + agentDevMoName+ ", AgentKey: " + agentKey, e);
        }
        return null;
    }

    /**
     * Build an agent script entry from the active CLI PolledData named pdName on the device.
     * Returns 1 if the entry was added, otherwise 0.
     */
    private int constructNTPScriptEntry(String agentDevMoName, String scriptFolderPath, Map<String, List<String>> scriptDetailsMap, List<PluginConfig> pluginConfigList, String pdName, String scriptArg) {
        try {
            Properties matchProps = new Properties();
            matchProps.setProperty("parentObj", agentDevMoName);
            matchProps.setProperty("name", pdName);
            matchProps.setProperty("protocol", "CLI");
            matchProps.setProperty("active", "true");

            // Without the poll API no PolledData can be looked up, so the entry is skipped.
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            if(pollAPI == null) {
                ITOMAgentLogger.printErr(1,
                    "ITOMAgentMonitorConfigUtil-constructNTPScriptEntry:: pollAPI is NUll, Hence skipped.");
                return 0;
            }
            Vector<PolledData> ntpPDs = pollAPI.getObjects("PolledData", matchProps);
            if(ntpPDs == null || ntpPDs.isEmpty()) {
                return 0;
            }

            // Only the first matching PolledData is used, even if several share this name on the
            // device.
            PolledData ntpPD = ntpPDs.get(0);

            // Get source ntp server for this device
            long moId = DeviceCacheHandler.getInstance().getDevice(agentDevMoName).getMoID();
            // getDevice is not null-checked. A device missing from the cache throws, and the catch
            // below turns that into a return of 0.
            String ntpServer = OpManagerServerUtil.getNTPServerForDevice(moId);

            DeviceCache dc = DeviceCacheHandler.getInstance().getDevice(agentDevMoName);
            long pollId = ntpPD.getId();

            // Command line: ntp server (if any) followed by the monitor argument
            String cmdLine;
            if (ntpServer != null && !ntpServer.trim().isEmpty()) {
                cmdLine = "bash ${FileName}.sh " + ntpServer + " " + scriptArg;
            } else {
                cmdLine = "bash ${FileName}.sh " + scriptArg;
            }
            String ext = ScriptUtil.getInstance().getFileExtension(cmdLine);
            // The folder and file are named from the PolledData ID in place of a script OID.
            String fileName = "OpManager_Script_" + pollId;
            String fileNameWithExt = fileName;
            if (ext != null && !ext.isEmpty()) {
                fileNameWithExt += ext;
            }

            File ntpScriptDir = new File(scriptFolderPath + File.separator + fileName);
            if (!ntpScriptDir.exists()) {
                ntpScriptDir.mkdirs();
            }
            String scriptFile = scriptFolderPath + File.separator + fileName + File.separator + fileNameWithExt;
            // The same containment check as the DB scripts; a bad path skips only this entry and
            // returns 0.
            if (!(new File(scriptFile).getCanonicalPath()).startsWith(new File(FileConstants.MONAGENT_CONF_DIR).getCanonicalPath())) {
                ITOMAgentLogger.printErr(1,
                    "ITOMAgentMonitorConfigUtil-constructNTPScriptEntry:: [" + pdName + "] File Operation Skipped, filepath invalid/out of scope: " + scriptFile);
                return 0;
            }

            // Read script body from Linux_Agent_NTPMonitors.txt.
            // Checksum verified against whitelist DB before use.
            String ntpScriptFileName   = "Linux_Agent_NTPMonitors.txt";
            String ntpScriptRelPath    = "conf" + File.separator + "OpManager" + File.separator + "application" + File.separator + "scripts";
            String srcScriptPath       = PureUtils.rootDir + ntpScriptRelPath + File.separator + ntpScriptFileName;
            // The file on disk is hashed and compared with the stored checksum for the same folder
            // and name. A missing, empty or different stored value skips the entry, so a modified
            // script body is never deployed.
            String actualFileChecksum  = WhitelistScanUtil.getInstance().getFileChecksum(ntpScriptRelPath + File.separator + ntpScriptFileName);
            String dbChecksum          = WhitelistHandler.getInstance().getFileChecksumFromDB("/conf/OpManager/application/scripts", ntpScriptFileName);

            if(dbChecksum == null || dbChecksum.isEmpty() || !dbChecksum.equals(actualFileChecksum)) {
                ITOMAgentLogger.printErr(1,
                    "ITOMAgentMonitorConfigUtil-constructNTPScriptEntry:: [" + pdName + "] Checksum mismatch for " + ntpScriptFileName
                    + ". Expected: " + dbChecksum + ", Actual: " + actualFileChecksum + ". Skipping.");
                return 0;
            }

            // The body is read with the server's configured CHAR_ENCODING.
            String scriptBody = new String(Files.readAllBytes(new File(srcScriptPath).toPath()), NmsUtil.getParameter("CHAR_ENCODING"));

            List<String> scriptFileList = new ArrayList<>();
            ScriptUtil.getInstance().writeScriptToFile(scriptFile, scriptBody);
            scriptFileList.add(fileNameWithExt);

            // Resolve command args for the agent
            String resolvedCmd = ScriptUtil.getInstance().getCommand_Agent(
                cmdLine, fileName, dc.getDisplayName(), dc.getDNSName(), dc.getIpAddress());

            // The same argument split as the DB path: whatever follows the file name in the
            // resolved command, minus one separator character, goes into the .cfg file.
            int fileNameLastIndex = resolvedCmd.indexOf(fileNameWithExt) + fileNameWithExt.length();
            String scriptArgs = fileNameLastIndex < resolvedCmd.length() ? resolvedCmd.substring(fileNameLastIndex + 1) : "";

            if (scriptArgs != null && !scriptArgs.isEmpty()) {
                String cfgFile = scriptFolderPath + File.separator + fileName + File.separator + fileName + ".cfg";
                String cfgContent = "[global_configurations]" + "\n" + "raw_args=" + scriptArgs;
                ScriptUtil.getInstance().writeScriptToFile(cfgFile, cfgContent);
                scriptFileList.add(fileName + ".cfg");
            }

            scriptDetailsMap.put(fileName, scriptFileList);

            // PluginConfig — same pattern as DB scripts
            PluginConfig pluginConfig = new PluginConfig();
            // pollId fills the OID slot and the device MOID is the third loadParams argument, as
            // for DB scripts.
            pluginConfig.loadParams(String.valueOf(pollId), fileNameWithExt, moId);
            // The period is converted with truncating division by 60, as for DB scripts.
            pluginConfig.setPollIntervalInMins(ntpPD.getPeriod() / 60);
            // A fixed 30-second timeout is used, since there is no ScriptDetails TIMEOUT column
            // for these monitors.
            pluginConfig.setScriptTimeout(30);
            pluginConfigList.add(pluginConfig);

            ITOMAgentLogger.printLog(3,
                "ITOMAgentMonitorConfigUtil-constructNTPScriptEntry:: [" + pdName + "] Added script for device: " + agentDevMoName + ", NTPServer: " + ntpServer + ", pollId: " + pollId);
            // The caller adds this 1 to its script count, which decides whether a zip is built at
            // all.
            return 1;

        } catch (Exception ex) {
            ITOMAgentLogger.printErr(1,
                "ITOMAgentMonitorConfigUtil-constructNTPScriptEntry:: [" + pdName + "] Error for device: " + agentDevMoName, ex);
        }
        // Any exception, including a missing device or an unreadable file, yields 0. Files written
        // before the failure are left in the folder.
        return 0;
    }
}
