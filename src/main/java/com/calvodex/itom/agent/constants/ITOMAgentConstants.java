/*
 * Holds shared constants for the agent module: file-name markers, numeric result codes, the agent
 * key and wrapper log names, request-type and script-extension sets, and two static flags. One
 * flag is computed from NmsUtil when the class loads.
 */
package com.calvodex.itom.agent.constants;

import com.adventnet.nms.util.NmsUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ITOMAgentConstants {

    public static final String ITOMAGENT_FILE_DC_PERF = "millis";
    public static final String ITOMAGENT_FILE_DC_PLUGIN = "Plugin_";
    public static final int ITOMAGENT_FILE_IDENTIFIER_INDEX = 2;

    /**
     * The two failure codes are 3 and 4.
     */
    public static final int INVALID_FILE_NAME = 3;
    public static final int UNZIP_FAILED = 4;

    public static final String AGENTKEY_DEF_ITOM = "MEAGENT";
    public static final String LOG_WRAPPER_ITOM = "MEInfra_Agent_Wrapper";

    public static final String REQ_TYPE_INFRA_SCRIPT_UPDATE_CONFIG = "INFRA_SCRIPT_UPDATE_CONFIG";
    public static final String REQ_TYPE_INFRA_SCRIPT_UPDATE_FILE = "INFRA_SCRIPT_UPDATE_FILE";
    public static final String REQ_TYPE_INFRA_SCRIPT_REMOVAL = "INFRA_SCRIPT_REMOVAL";

    /**
     * Membership test for request types handled alike: the three infra-script requests plus
     * EXECUTE_ITWORKFLOW.
     */
    public static final Set<String> SET_REQ_TYPES_COMMON_CHILDTABLE =  new HashSet<>(Arrays.asList(REQ_TYPE_INFRA_SCRIPT_UPDATE_CONFIG,REQ_TYPE_INFRA_SCRIPT_UPDATE_FILE,REQ_TYPE_INFRA_SCRIPT_REMOVAL,"EXECUTE_ITWORKFLOW"));

    /**
     * Each extension includes its leading dot, so a match must compare against a suffix that
     * includes the dot.
     */
    public static final Set<String> SET_UNIX_SUPPORTED_SCRIPT_EXT =  new HashSet<>(Arrays.asList(".bash",".sh",".pl",".py"));

    public static final String UNIX_DOWNLOAD_URL_ZIP = "https://downloads.example/network-monitoring/29809517/OpManager_FullStack_UnixAgent_v22100.zip"; //NO I18N

    /**
     * A mutable static flag that starts false; nothing in this class sets it.
     */
    public static boolean dataSaveOnLeastPeriodEnabled = false;

    public static boolean isAgentMonitoringAllowed = false;
    static {
        try {
            // True only when the OPM or OPMPLUS flag is set and the central flag is not. If
            // evaluation throws, the stack trace is printed and the flag stays false.
            isAgentMonitoringAllowed = (NmsUtil.isOPM || NmsUtil.isOPMPLUS) && !NmsUtil.isCentral ;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
