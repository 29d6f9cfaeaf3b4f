// Stand-in for the surrounding monitoring server (ScriptUtil): a device's script monitors run by its Windows agent
// (ScriptDetails rows with EXECUTEFROM=1 whose id is the OID of an active SCRIPT polled data of the device), given to
// the agent as queryconf entries of the form the server builds for its NTP script monitors, and a script's test run.
package com.adventnet.me.opmanager.server.script;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScriptUtil {

    private static final ScriptUtil INSTANCE = new ScriptUtil();

    public static ScriptUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The device's script monitors as "MonitorList" (one SCRIPTMONITOR_DC entry each) and their script files, written
     * to agent/conf/<agent key>/, as "FileList"; empty when it has none or they cannot be read.
     */
    public Map constructScriptDetailsForAgent(String agentKey, String devName) {
        Map details = new HashMap();
        String sql = "SELECT pd.OID, sd.COMMANDLINE, sd.SCRIPTBODY, pd.NAME, pd.PERIOD, sd.TIMEOUT FROM ScriptDetails sd"
                + " JOIN PolledData pd ON pd.OID = CAST(sd.SCRIPTID AS TEXT) WHERE sd.EXECUTEFROM = 1 AND pd.PROTOCOL = 'SCRIPT' AND pd.PARENTOBJ = ? AND pd.ACTIVE = ?";
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql)) {
            ps.setString(1, devName);
            ps.setString(2, "true");
            File folder = new File(PureUtils.rootDir + "agent" + File.separator + "conf" + File.separator + agentKey);
            if (!folder.getCanonicalPath().startsWith(new File(FileConstants.MONAGENT_CONF_DIR).getCanonicalPath() + File.separator)) {
                return details;
            }
            DeviceCache device = DeviceCacheHandler.getInstance().getDevice(devName);
            List monitors = new ArrayList();
            List files = new ArrayList();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = "OpManager_Script_" + rs.getString(1);
                    String fileName = name + getFileExtension(rs.getString(2));
                    folder.mkdirs();
                    writeScriptToFile(new File(folder, fileName).getPath(), rs.getString(3));
                    Map monitor = new LinkedHashMap();
                    monitor.put("Name", "SCRIPTMONITOR_DC");
                    monitor.put("PDName", rs.getString(4) + "\t" + devName + "\t" + rs.getString(1));
                    monitor.put("interval", rs.getInt(5) / 60);
                    monitor.put("TIMEOUT", rs.getInt(6));
                    monitor.put("COMMANDLINE", getCommand_Agent(rs.getString(2), name, device.getDisplayName(), device.getDNSName(), device.getIpAddress()));
                    monitor.put("FileName", fileName);
                    monitor.put("SCRIPTID", rs.getString(1));
                    monitors.add(monitor);
                    files.add(fileName);
                }
            }
            if (!monitors.isEmpty()) {
                details.put("MonitorList", monitors);
                details.put("FileList", files);
            }
        } catch (Exception e) {
            details.clear();
        }
        return details;
    }

    /** The test run of a script (by its id) on the device's agent, as an EXECUTE_SCRIPT request's details; empty when there is no such script. */
    public Map constructScriptDetailsForAgent_TestMtr(String scriptId, String agentDevMoName) {
        Map details = new HashMap();
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT COMMANDLINE, SCRIPTBODY, TIMEOUT FROM ScriptDetails WHERE SCRIPTID = ?")) {
            ps.setLong(1, Long.parseLong(scriptId));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    DeviceCache device = DeviceCacheHandler.getInstance().getDevice(agentDevMoName);
                    String name = getScriptFileName();
                    details.put("SCRIPTBODY", rs.getString(2));
                    details.put("FileName", name + getFileExtension(rs.getString(1)));
                    details.put("COMMANDLINE", getCommand_Agent(rs.getString(1), name, device.getDisplayName(), device.getDNSName(), device.getIpAddress()));
                    details.put("TIMEOUT", rs.getInt(3));
                    details.put("WORKINGDIRECTORY", "${TempDir}");
                    details.put("SCRIPTID", scriptId);
                    details.put("SCRIPT_OUTPUT_NEEDED", "true");
                }
            }
        } catch (Exception e) {
            details.clear();
        }
        return details;
    }

    /** The command line with the script's file and the device's names put in for their variables. */
    public String getCommand_Agent(String cmdLine, String fileName, String displayName, String dnsName, String ipAddress) throws ScriptExecutionException {
        if (cmdLine == null || cmdLine.isEmpty()) {
            throw new ScriptExecutionException("No command line");
        }
        return cmdLine.replace("${FileName}", fileName).replace("${DisplayName}", String.valueOf(displayName))
                .replace("${DeviceName}", String.valueOf(dnsName)).replace("${IPAddress}", String.valueOf(ipAddress));
    }

    /** The extension written after ${FileName} in the command line (".sh" for "sh ${FileName}.sh 1"), else "". */
    public String getFileExtension(String cmdLine) {
        int at = cmdLine == null ? -1 : cmdLine.indexOf("${FileName}");
        if (at < 0) {
            return "";
        }
        java.util.regex.Matcher extension = java.util.regex.Pattern.compile("^\\.[^\\s\"']+").matcher(cmdLine.substring(at + "${FileName}".length()));
        return extension.find() ? extension.group() : "";
    }

    /** A new name for a script file written for an agent. */
    public String getScriptFileName() {
        return "Script_" + System.nanoTime();
    }

    public void writeScriptToFile(String scriptFilePath, String script) throws java.io.IOException {
        java.nio.file.Files.writeString(java.nio.file.Paths.get(scriptFilePath), script);
    }

    public boolean isRemoteScript(long arg0) {
        return false;
    }
}
