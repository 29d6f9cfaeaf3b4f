/*
 * Handles agent registration POST requests. It reads the request parameters into one Properties
 * set and checks the caller's session ID. It then asks RegisterAgentImpl for an upgrade decision
 * code and, based on it, registers the agent, tells it to upgrade, terminates it or asks it to
 * retry. Agents still using the literal key OPMAGENT are checked against the plugin framework's
 * AGENT communication key; other agents must present a session ID that AgentUtil links to their
 * key. Most outcomes log, record a registration event, and write a STATUS / ERROR_CODE /
 * INITIATE_AGENT_UPGRADE response through AgentUtil.flushResponse.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.RegisterAgentImpl;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.tracker.AgentRegistrationEventUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no fields. Each request's state lives in doPost locals, and all shared state sits behind
 * the singletons and static handlers it calls.
 */
public class RegisterAgent extends HttpServlet {

    /**
     * Nothing to prepare, because every collaborator is reached per request through getInstance()
     * or static methods.
     */
    @Override
    public void init() {

    }

    /**
     * Every early exit returns right after writing a response. Paths that reach the end share one
     * final flush that adds AGENT_KEY and TIMEDIFF.
     */
    public void doPost(final HttpServletRequest req, final HttpServletResponse response) throws IOException, ServletException {
        // Counted before any validation, so rejected and failed requests are included too.
        AgentRequestHandler.incrementReqCount();
        String agentVersion = "";
        String agentDNS = "";
        String agentKey = "";
        // This same Properties object is later extended with CLIENTADDRESS and timeDiff, passed to
        // doRegister, and attached to every tracked event.
        Properties agentProps = AgentUtil.getInstance().getRequestParameters(req);

        agentVersion = agentProps.getProperty("agentVersion", "");
        agentDNS = agentProps.getProperty("monagentDNS", "");
        // No default is given here, so agentKey can be null. The constant-first
        // "OPMAGENT".equals(agentKey) comparisons below stay safe in that case.
        agentKey = agentProps.getProperty("monagentKey");
        // Agents still on the placeholder key are identified by their unique ID instead. For
        // example, key OPMAGENT with agentUniqueID "a1" gives "a1", while key "k9" gives "k9".
        String agentRegisterId = "OPMAGENT".equals(agentKey) ? agentProps.getProperty("agentUniqueID") : agentKey;
        AgentLogger.printRegLog(3,"[REGISTERAGENT] :: Inside RegisterAgent - AgentKey : " + agentKey + ", agentProps : " + agentProps.toString());
        String sessionId = AgentUtil.getAgentSessionId(req);
        // A null or empty session ID skips all registration work and falls to the final else
        // branch.
        if (sessionId != null && !"".equals(sessionId)) {
            if ("OPMAGENT".equals(agentKey)) {
                // Placeholder-key agents must present the shared AGENT communication key as their
                // session ID. On a mismatch the request is rejected before any registration state
                // is touched.
                if (!PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT").equals(sessionId)) {
                    AgentLogger.printRegLog(1, "[REGISTERAGENT] :: Unauthorized Access Attempt - AgentKey : " + agentKey + ", agentDNS : " + agentDNS + ", SessionId : " + sessionId);
                    AgentUtil.checkAndTriggerAgentStatusUpdate(agentRegisterId, 8);
                    AgentRegistrationEventUtil.track(agentRegisterId, "AGENT_REGISTRATION_fail_invalidsession", agentProps);
                    AgentUtil.sendUnAuthorizedErrResponse(response);
                    return;
                }
            } else {
                // Agents that already have a key must present a session ID that AgentUtil finds
                // for that exact key.
                if (!AgentUtil.checkIfSessionIdExists(sessionId, agentKey)) {
                    AgentLogger.printRegLog(1, "[REGISTERAGENT] :: Unauthorized Access Attempt - AgentKey : " + agentKey + ", SessionId : " + sessionId);
                    AgentUtil.checkAndTriggerAgentStatusUpdate(agentRegisterId, 8);
                    AgentRegistrationEventUtil.track(agentRegisterId, "AGENT_REGISTRATION_fail_invalidsession", agentProps);
                    AgentUtil.sendUnAuthorizedErrResponse(response);
                    return;
                }
            }

            // Derived from the raw timeStamp parameter and echoed as TIMEDIFF in every response
            // after authentication, including retries.
            String timeDiff = AgentUtil.calculateTimeDiff(req.getParameter("timeStamp"));
            Properties resProps = new Properties();
            try {
                // Recorded before the upgrade decision, so it happens even when registration later
                // fails.
                APIDBUtil.getInstance().updateMETrackFeatureDetails("AgentMonitoring");
                // The code selects the branch: 4 terminates, 3 retries, 2 registers, 1 asks for an
                // upgrade. Any other value reaches the final flush with only AGENT_KEY and
                // TIMEDIFF set.
                int isUpgradeReq = RegisterAgentImpl.getInstance().checkAgentUpgrade(agentProps);
                // No status update is triggered here. The terminate response still gets AGENT_KEY
                // and TIMEDIFF from the shared tail.
                if (isUpgradeReq == 4) {
                    resProps.setProperty("STATUS", "failure");
                    resProps.setProperty("ERROR_CODE", "TERMINATE_AGENT");
                    resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
                    AgentRegistrationEventUtil.track(agentRegisterId, "AGENT_REGISTRATION_fail_terminate", agentProps);
                    AgentLogger.printRegLog(1, "[REGISTERAGENT] :: Upgrade Restricted. New lower version Agent Installation Triggered - AgentKey : " + agentKey + ", agentDNS : " + agentDNS + ", agentVersion : " + agentProps.getProperty("agentVersion"));
                } else if (isUpgradeReq == 3) {
                    resProps.setProperty("STATUS", "failure");
                    resProps.setProperty("ERROR_CODE", "RETRY");
                    resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
                    AgentRegistrationEventUtil.track(agentRegisterId, "AGENT_REGISTRATION_fail_retry_upgradefull_lowerversion_install", agentProps);
                    AgentLogger.printRegLog(4, "[REGISTERAGENT] :: RETRY - Upgrade Eligible. New lower version Agent Installation Triggered - AgentKey : " + agentKey + ", agentDNS : " + agentDNS + ", agentVersion : " + agentProps.getProperty("agentVersion"));
                } else {
                    // Cached under the register ID for every code except 3 and 4, before the
                    // register/upgrade split.
                    RegisterAgentImpl.getInstance().addAgentVersionInCache(agentRegisterId,agentVersion);
                    if (isUpgradeReq == 2) {
                        // Added so doRegister sees the caller's address and clock offset alongside
                        // the agent's own parameters.
                        agentProps.put("CLIENTADDRESS", req.getRemoteAddr());
                        agentProps.setProperty("timeDiff", timeDiff);
                        Properties agentDetails = RegisterAgentImpl.getInstance().doRegister(agentProps);
                        // A missing RETRY_REQUIRED means no retry. For example, "true" or "TRUE"
                        // give true, while "yes" gives false, as Boolean.parseBoolean does.
                        boolean isRetryRequired = agentDetails.containsKey("RETRY_REQUIRED") ? Boolean.parseBoolean(agentDetails.getProperty("RETRY_REQUIRED")) : false;
                        // From here on, the response, status updates and events use the key
                        // returned by doRegister, not the one the agent sent.
                        agentKey = agentDetails.getProperty("agentKey");
                        AgentUpgradeHandler.getInstance().clearUpgradeInfo(agentKey);
                        // A virtual host is told to terminate even though doRegister has already
                        // run for it.
                        if (agentDetails.getProperty("isVirtualHost") != null && agentDetails.getProperty("isVirtualHost").equals("true")) {
                            resProps.setProperty("STATUS", "failure");
                            resProps.setProperty("ERROR_CODE", "TERMINATE_AGENT");
                            resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
                            AgentRegistrationEventUtil.track(agentRegisterId, "AGENT_REGISTRATION_fail_terminate_virtualhost", agentProps);
                        } else {
                            // An empty key or the unchanged placeholder means no key was assigned.
                            // Either that, or doRegister asked for a retry; all three cases answer
                            // with RETRY.
                            if ("".equals(agentKey) || agentKey.equals("OPMAGENT") || isRetryRequired) {
                                // Only a failed assignment is logged and tracked here. A retry
                                // requested by doRegister is answered quietly.
                                if (!isRetryRequired) {
                                    AgentLogger.printRegLog(1, "[REGISTERAGENT] :: RETRY - Agent Registration Failed. AgentKey : " + agentKey + ", agentRegisterId : " + agentRegisterId + ", agentDNS : " + agentDNS);
                                    AgentRegistrationEventUtil.track(agentRegisterId, "AGENT_REGISTRATION_fail_retry_register", agentProps);
                                }
                                // The third argument is true only for a failed assignment, so the
                                // two retry causes reach the status update differently.
                                AgentUtil.checkAndTriggerAgentStatusUpdate(agentRegisterId, 8, !isRetryRequired);
                                flushRetryResponse(response, agentKey, timeDiff);
                                return;
                            } else {
                                try {
                                    // Checksums of the two scripts and the trace binary are sent
                                    // encrypted. Any encryption error turns the whole reply into
                                    // RETRY, even though doRegister has already succeeded.
                                    resProps.setProperty("FILEOPM_CHECKSUM", AgentUtil.getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum("FileOPM.vbs")));
                                    resProps.setProperty("FOLDEROPM_CHECKSUM", AgentUtil.getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum("FolderOPM.vbs")));
                                    resProps.setProperty("TT_CS",AgentUtil.getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum("tracetcp.exe")));
                                } catch (Exception jniEx) {
                                    AgentLogger.printRegErr(4, "[REGISTERAGENT] :: Error occured on encoding the script string using Native code.", jniEx);
                                    AgentUtil.checkAndTriggerAgentStatusUpdate(agentKey, 8, false);
                                    AgentRegistrationEventUtil.track(agentKey, "AGENT_REGISTRATION_fail_encryption_scripts", agentProps, AgentRegistrationEventUtil.getTruncatedStackTrace(jniEx));
                                    flushRetryResponse(response, agentKey, timeDiff);
                                    return;
                                }
                                // The session ID is copied into the response encrypted, then
                                // removed from agentDetails once the copy has worked.
                                if (agentDetails.containsKey("sessionID")) {
                                    try {
                                        resProps.setProperty("AGENT_SESSIONID", AgentUtil.getAESEncryptStr(agentDetails.getProperty("sessionID")));
                                        agentDetails.remove("sessionID");
                                    } catch (Exception jniEx) {
                                        AgentLogger.printRegErr(1, "[REGISTERAGENT] :: Error occured on encoding the string using Native code.", jniEx);
                                        AgentUtil.checkAndTriggerAgentStatusUpdate(agentKey, 8, false);
                                        AgentRegistrationEventUtil.track(agentKey, "AGENT_REGISTRATION_fail_encryption_sessionid", agentProps, AgentRegistrationEventUtil.getTruncatedStackTrace(jniEx));
                                        flushRetryResponse(response, agentKey, timeDiff);
                                        return;
                                    }
                                }
                                // The zip password travels in the response under the name FileID.
                                if (agentDetails.containsKey("zipPassword")) {
                                    resProps.setProperty("FileID", agentDetails.getProperty("zipPassword"));
                                    agentDetails.remove("zipPassword");
                                }
                                if (agentDetails.containsKey("AGENT_UID")) {
                                    resProps.setProperty("AGENT_UID", agentDetails.getProperty("AGENT_UID"));
                                }
                                resProps.setProperty("STATUS", "success");
                                resProps.setProperty("ERROR_CODE", "0");
                                resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
                                // Limits the agent should apply to its network-path and script
                                // monitors.
                                resProps.setProperty("MAX_NP_MONITOR_COUNT", String.valueOf(NetworkPathConstants.MAX_NP_PER_AGENT));
                                resProps.setProperty("MAX_SCRIPT_MONITOR_COUNT", String.valueOf(AgentConstants.agent_MAX_SCRIPT_MONITOR_COUNT));
                                AgentRegistrationEventUtil.track(agentKey, "AGENT_REGISTRATION_success", agentProps);
                            }
                        }
                    } else if (isUpgradeReq == 1 || isUpgradeReq == 3) {
                        // Marks the agent as seen now and up before the upgrade checks below, so
                        // the status is refreshed even when the request is then dropped.
                        AgentAvailabilityHandler.agentVsTimeMap.put(agentRegisterId, String.valueOf(System.currentTimeMillis()));
                        AgentStatusHandler.updateAgentStatus(agentRegisterId, "AGENT_UP");

                        // Only code 1 goes on to the upgrade response. Any other code reaching
                        // this branch is answered with RETRY.
                        if (isUpgradeReq != 1) {
                            AgentLogger.printUgrdLog(3, "[ RegisterAgent ] :: Upgrade Vector full. Hence dropping the request for Agent : " + agentRegisterId + " agentDNS: " + agentDNS);
                            AgentUtil.checkAndTriggerAgentStatusUpdate(agentKey, 8, false);
                            AgentRegistrationEventUtil.track(agentRegisterId, "AGENT_REGISTRATION_fail_retry_upgradefull", agentProps);
                            flushRetryResponse(response, agentKey, timeDiff);
                            return;
                        }

                        // A placeholder-key agent on the upgrade path gets the script checksums
                        // and the credentials stored for its unique ID. Unlike new registrations,
                        // it gets no TT_CS checksum.
                        if ("OPMAGENT".equals(agentKey)) {
                            AgentLogger.printUgrdLog(3, "[ RegisterAgent ] :: Reupgrade Initiated for the Agent: " + agentRegisterId + " agentDNS: " + agentDNS);
                            try {
                                resProps.setProperty("FILEOPM_CHECKSUM", AgentUtil.getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum("FileOPM.vbs")));
                                resProps.setProperty("FOLDEROPM_CHECKSUM", AgentUtil.getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum("FolderOPM.vbs")));
                            } catch (Exception jniEx) {
                                AgentLogger.printRegErr(4, "[REGISTERAGENT] :: Error occured on encoding the script string using Native code.", jniEx);
                                AgentUtil.checkAndTriggerAgentStatusUpdate(agentRegisterId, 8, false);
                                AgentRegistrationEventUtil.track(agentRegisterId, "AGENT_REGISTRATION_fail_encryption_scripts", agentProps, AgentRegistrationEventUtil.getTruncatedStackTrace(jniEx));
                                flushRetryResponse(response, agentKey, timeDiff);
                                return;
                            }
                            // The unique ID becomes the returned key. For example, agentUniqueID
                            // "a1" makes AGENT_KEY "a1" instead of OPMAGENT.
                            agentKey = agentRegisterId;
                            // Values come from stored data for the register ID rather than from a
                            // fresh doRegister call. They are copied into the response as read.
                            Properties props = RegisterAgentImpl.getInstance().getPropsForReupgrade(agentRegisterId);
                            if (props.containsKey("sessionID")) {
                                resProps.setProperty("AGENT_SESSIONID", props.getProperty("sessionID"));
                            }
                            if (props.containsKey("zipPassword")) {
                                resProps.setProperty("FileID", props.getProperty("zipPassword"));
                            }
                        }
                        resProps.setProperty("STATUS", "success");
                        resProps.setProperty("ERROR_CODE", "0");
                        // The only response that tells the agent to start an upgrade.
                        resProps.setProperty("INITIATE_AGENT_UPGRADE", "TRUE");
                    }
                }
            } catch (Exception e) {
                // Catches failures anywhere in the decision block, including doRegister. By then
                // agentKey may already hold the key that doRegister returned.
                AgentLogger.printRegErr(1, "[REGISTERAGENT] :: Error occured while Registering the Agent - AgentKey : " + agentKey + ", agentRegisterId : " + agentRegisterId + ", agentDNS : " + agentDNS, e);
                AgentUtil.checkAndTriggerAgentStatusUpdate(agentRegisterId, 8);
                AgentRegistrationEventUtil.track(agentRegisterId, "AGENT_REGISTRATION_fail_retry_exception", agentProps, AgentRegistrationEventUtil.getTruncatedStackTrace(e));
                flushRetryResponse(response, agentKey, timeDiff);
                return;
            }
            // Shared tail for the terminate, virtual-host, successful-registration and upgrade
            // outcomes, which differ only in resProps.
            resProps.setProperty("AGENT_KEY", agentKey);
            resProps.setProperty("TIMEDIFF", timeDiff);
            AgentUtil.getInstance().flushResponse(response, resProps);
        } else {
            AgentLogger.printRegLog(1, "[REGISTERAGENT] :: Invalid sessionId Param - AgentKey : " + agentKey + ", agentDNS : " + agentDNS + ", SessionId : " + sessionId);
            AgentRegistrationEventUtil.track(agentRegisterId, "AGENT_REGISTRATION_fail_session_empty", agentProps);
            // No body is written for a missing session ID; the failure is carried only in these
            // response headers.
            response.setHeader("STATUS", "failure");
            response.setHeader("errorCode", "Parameters are Invalid");
        }
    }

    /**
     * Builds the standard RETRY reply with upgrade off, echoing the given key and time difference.
     * Every caller returns right after calling it.
     */
    private void flushRetryResponse(HttpServletResponse response, String agentKey, String timeDiff) throws IOException {
        Properties resProps = new Properties();
        resProps.setProperty("STATUS", "failure");
        resProps.setProperty("ERROR_CODE", "RETRY");
        resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
        resProps.setProperty("AGENT_KEY", agentKey);
        resProps.setProperty("TIMEDIFF", timeDiff);
        AgentUtil.getInstance().flushResponse(response, resProps);
    }
}
