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
