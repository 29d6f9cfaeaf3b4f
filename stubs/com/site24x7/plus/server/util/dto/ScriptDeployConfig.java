// Stand-in for the agent-communication framework (ScriptDeployConfig): the settings of a script the agent
// deploys and runs; the framework's wire names are not in this project, so the JSON keys are the setting names.
package com.site24x7.plus.server.util.dto;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScriptDeployConfig {

    public enum ScriptType { Bash, Shell, Python3, Python, Perl, Ruby }

    /** The kinds of deployment an agent asks to validate and reports on. */
    public enum DeployType {
        PluginDeploy, ScriptDeploy;

        public String getType() {
            return name();
        }
    }

    final Map<String, Object> settings = new LinkedHashMap<>();

    public ScriptDeployConfig(long scriptId, boolean isZip, String checksum) {
        settings.put("scriptId", scriptId);
        settings.put("isZip", isZip);
        settings.put("checksum", checksum);
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public void setScriptType(ScriptType scriptType) {
        settings.put("scriptType", scriptType.name());
    }

    public void setCmdArgs(String cmdArgs) {
        settings.put("cmdArgs", cmdArgs);
    }

    public void setDeleteScriptPostExecution(boolean delete) {
        settings.put("deleteScriptPostExecution", delete);
    }

    public void setDestinationFolder(String folder) {
        settings.put("destinationFolder", folder);
    }

    public void setDfsBlockId(String blockId) {
        settings.put("dfsBlockId", blockId);
    }

    public void setDfsFilePath(String path) {
        settings.put("dfsFilePath", path);
    }

    public void setDfsId(Long dfsId) {
        settings.put("dfsId", dfsId);
    }

    public void setExecAbsFilePath(String path) {
        settings.put("execAbsFilePath", path);
    }

    public void setMonitorId(String monitorId) {
        settings.put("monitorId", monitorId);
    }

    public void setTimeoutInSecs(int timeout) {
        settings.put("timeoutInSecs", timeout);
    }
}
