// Stand-in for the surrounding monitoring server (ScriptUtil).
package com.adventnet.me.opmanager.server.script;

import java.util.Map;

public class ScriptUtil {

    private static final ScriptUtil INSTANCE = new ScriptUtil();

    public static ScriptUtil getInstance() {
        return INSTANCE;
    }

    public Map constructScriptDetailsForAgent(String agentKey, String devName) {
        return null;
    }

    public Map constructScriptDetailsForAgent_TestMtr(String arg0, String agentDevMoName) {
        return null;
    }

    /** The command line with the script's file and the device's names put in for their variables. */
    public String getCommand_Agent(String cmdLine, String fileName, String displayName, String dnsName, String ipAddress) throws ScriptExecutionException {
        if (cmdLine == null || cmdLine.isEmpty()) {
            throw new ScriptExecutionException("No command line");
        }
        return cmdLine.replace("${FileName}", fileName).replace("${DisplayName}", String.valueOf(displayName))
                .replace("${DeviceName}", String.valueOf(dnsName)).replace("${IPAddress}", String.valueOf(ipAddress));
    }

    public String getFileExtension(String cmdLine) {
        return null;
    }

    public String getScriptFileName() {
        return null;
    }

    public void writeScriptToFile(String scriptFilePath, String script) throws java.io.IOException {
        java.nio.file.Files.writeString(java.nio.file.Paths.get(scriptFilePath), script);
    }

    public boolean isRemoteScript(long arg0) {
        return false;
    }
}
