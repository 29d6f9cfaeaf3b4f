package com.calvodex.opmanager.agent.tracker;

import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.site24x7.plus.client.util.dto.RaInput;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Helper for call sites that forward agent outcomes to {@link AgentEventTracker}.
 *
 * <p>Owns:
 * <ul>
 *   <li>The shared event-name constants, so every call site references the same string.</li>
 *   <li>{@link #buildClientJsonStr} overloads, one per input shape: {@code Properties} and
 *       {@code RaInput}.</li>
 *   <li>{@link #track} wrappers for {@code Properties} (agent type {@code 1}) and {@code RaInput}
 *       (agent type {@code 2}) that build the JSON string, pass it to
 *       {@link AgentEventTracker#track} and log any failure.</li>
 * </ul>
 */
public class AgentRegistrationEventUtil {

    /** The group name of all agent-registration events. */
    private static final String EVT_GROUP = "AGENT_REGISTRATION";

    /**
     * Character cap on the output of getTruncatedStackTrace.
     */
    private static final int MAX_ADDITIONALINFO_LENGTH = 500;

    // ------------------------------------------------------------------
    // Agent registration group.
    //
    // Naming convention: the eventKey is "<group>_success" or "<group>_fail_<reason>";
    // AgentEventTracker derives the group from the part before the marker.
    // ------------------------------------------------------------------

    public static final String EVT_SUCCESS                              = "AGENT_REGISTRATION_success";
    /**
     * Still grouped as AGENT_REGISTRATION, because the group is the text before "_success". The
     * trailing text stays in the event key.
     */
    public static final String EVT_SUCCESS_VMCLONE                      = "AGENT_REGISTRATION_success_vmclone";
    public static final String EVT_FAIL_SESSION_EMPTY                   = "AGENT_REGISTRATION_fail_session_empty";
    public static final String EVT_FAIL_INVALID_SESSION                 = "AGENT_REGISTRATION_fail_invalidsession";
    public static final String EVT_FAIL_TERMINATE                       = "AGENT_REGISTRATION_fail_terminate";
    public static final String EVT_FAIL_TERMINATE_VIRTUALHOST           = "AGENT_REGISTRATION_fail_terminate_virtualhost";
    public static final String EVT_FAIL_ENCRYPTION_SESSIONID            = "AGENT_REGISTRATION_fail_encryption_sessionid";
    public static final String EVT_FAIL_ENCRYPTION_SCRIPTS              = "AGENT_REGISTRATION_fail_encryption_scripts";
    public static final String EVT_FAIL_RETRY_REGISTER                  = "AGENT_REGISTRATION_fail_retry_register";
    public static final String EVT_FAIL_RETRY_UPGRADEFULL               = "AGENT_REGISTRATION_fail_retry_upgradefull";
    /**
     * Contains "_fail_", so the group is the text before it: AGENT_REGISTRATION.
     */
    public static final String EVT_FAIL_RETRY_UPGRADEFULL_LV            = "AGENT_REGISTRATION_fail_retry_upgradefull_lowerversion_install";
    public static final String EVT_FAIL_RETRY_EXCEPTION                 = "AGENT_REGISTRATION_fail_retry_exception";
    public static final String EVT_FAIL_RETRY_INVALID_AGENT_VERSION     = "AGENT_REGISTRATION_fail_invalid_agent_version";
    public static final String EVT_FAIL_RETRY_STALE_AGENT_TYPE          = "AGENT_REGISTRATION_fail_retry_stale_agent_type";
    public static final String EVT_FAIL_RETRY_DEVCACHE_MISSING          = "AGENT_REGISTRATION_fail_retry_devcache_missing";
    public static final String EVT_FAIL_RETRY_AGENT_ALIVE               = "AGENT_REGISTRATION_fail_retry_agentalive";
    public static final String EVT_FAIL_RETRY_VMCLONE_PARTIAL           = "AGENT_REGISTRATION_fail_retry_vmclonepartial";
    public static final String EVT_FAIL_RETRY_INVENTORY_CONFLICT        = "AGENT_REGISTRATION_fail_retry_inventoryconflict";

    // ------------------------------------------------------------------
    // Agent data-collection group: zip/txt queue threshold events.
    // ------------------------------------------------------------------

    private static final String EVT_GROUP_DC = "AGENT_DATACOLLECTION";

    /**
     * The group derived from these keys is "AGENT_DATACOLLECTION", the text before "_fail_".
     */
    public static final String EVT_FAIL_ZIP_QUEUE_THRESHOLD             = "AGENT_DATACOLLECTION_fail_zipqueue_threshold";
    public static final String EVT_FAIL_TXT_QUEUE_THRESHOLD             = "AGENT_DATACOLLECTION_fail_txtqueue_threshold";

    // ------------------------------------------------------------------
    // Agent upgrade group.
    // ------------------------------------------------------------------

    private static final String EVT_GROUP_UPGRADE = "AGENT_UPGRADE";

    /**
     * Derives the group "AGENT_UPGRADE".
     */
    public static final String EVT_FAIL_UPGRADE_TIMEOUT             = "AGENT_UPGRADE_fail_upgrade_timeout";

    // ------------------------------------------------------------------
    // Client JSON builders.
    //
    // Missing values are written as empty strings.
    // ------------------------------------------------------------------

    private static String buildClientJsonStr(Properties agentProps) {
        JSONObject clientJson = new JSONObject();
        // The default passed to getProperty turns absent keys into "". A null agentProps throws
        // here, and the track wrapper catches and logs it.
        clientJson.put("ip", agentProps.getProperty("IpAddress", ""));
        // Only the Properties form carries ipList; the RaInput JSON has no such key.
        clientJson.put("ipList", agentProps.getProperty("ipAddressList", ""));
        clientJson.put("dns", agentProps.getProperty("monagentDNS", ""));
        clientJson.put("serial", agentProps.getProperty("serialNo", ""));
        clientJson.put("version", agentProps.getProperty("agentVersion", ""));
        return clientJson.toString();
    }

    private static String buildClientJsonStr(RaInput rainput) {
        JSONObject clientJson = new JSONObject();
        // Null getter results become "", so every key is always present. A null rainput throws
        // here and is caught by the track wrapper.
        clientJson.put("ip", rainput.getIpAddress() != null ? rainput.getIpAddress() : "");
        clientJson.put("dns", rainput.getHostname() != null ? rainput.getHostname() : "");
        clientJson.put("serial", rainput.getSerialNo() != null ? rainput.getSerialNo() : "");
        clientJson.put("version", rainput.getVersion() != null ? rainput.getVersion() : "");
        return clientJson.toString();
    }

    /**
     * Returns the stack trace of {@code t}, truncated to {@link #MAX_ADDITIONALINFO_LENGTH} chars.
     * Returns {@code null} when {@code t} is null.
     */
    public static String getTruncatedStackTrace(Throwable t) {
        if(t == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        // printStackTrace writes the whole cause chain, so the output is often long.
        t.printStackTrace(new PrintWriter(sw));
        String trace = sw.toString();
        // For example, a 1200-character trace returns its first 500 characters, while a
        // 300-character trace is returned whole.
        return trace.length() > MAX_ADDITIONALINFO_LENGTH ? trace.substring(0, MAX_ADDITIONALINFO_LENGTH) : trace;
    }

    // ------------------------------------------------------------------
    // Track wrappers: build client JSON -> delegate to AgentEventTracker. Best-effort - failures
    // are logged, not propagated.
    // ------------------------------------------------------------------

    public static void track(String agentKey, String eventKey, Properties agentProps) {
        // A null additionalInfo leaves the stored ADDITIONALINFO column unset.
        track(agentKey, eventKey, agentProps, null);
    }

    public static void track(String agentKey, String eventKey, Properties agentProps, String additionalInfo) {
        try {
            // Agent type 1 marks the Properties path. The JSON is built inside the try, so
            // failures while building it are caught too.
            AgentEventTracker.track(agentKey, eventKey, 1, buildClientJsonStr(agentProps), additionalInfo);
        }
        catch(Exception ex) {
            // Event tracking must not break the caller's control flow.
            AgentLogger.printErr(1, "[" + AgentRegistrationEventUtil.class.getSimpleName() + "] :: Error tracking agent event - agentKey : " + agentKey + " eventKey : " + eventKey + " agentProps : " + agentProps, ex);
        }
    }

    public static void track(String agentKey, String eventKey, RaInput rainput) {
        track(agentKey, eventKey, rainput, null);
    }

    public static void track(String agentKey, String eventKey, RaInput rainput, String additionalInfo) {
        try {
            // Agent type 2 marks the RaInput path.
            AgentEventTracker.track(agentKey, eventKey, 2, buildClientJsonStr(rainput), additionalInfo);
        }
        catch(Exception ex) {
            // rainput is null-checked here because a null rainput may be what failed above.
            AgentLogger.printRegErr(1, "[" + AgentRegistrationEventUtil.class.getSimpleName() + "] :: Error tracking agent event - agentKey : " + agentKey + " eventKey : " + eventKey + " ip : " + (rainput != null ? rainput.getIpAddress() : null) + " dns : " + (rainput != null ? rainput.getHostname() : null), ex);
        }
    }
}
