package com.calvodex.opmanager.agent.tracker;

import com.calvodex.opmanager.agent.logger.AgentLogger;

/**
 * Public outcome-tracking API for agent events.
 *
 * <p>Generic: callers pass a pre-built {@code clientJsonStr} and an integer {@code agentType}
 * identifying which agent surface emitted the event.
 *
 * <p>Hierarchical: the {@code eventKey} argument encodes both a group and an outcome,
 * separated by a known marker ({@code _success} or {@code _fail_}). The group is the part of
 * {@code eventKey} before the marker and is passed to the cache along with the full
 * {@code eventKey}.
 *
 * <p>Best-effort: input validation and runtime failures are logged but never propagate into
 * the caller.
 */
public class AgentEventTracker {

    /** Marker substring inside {@code eventKey} that signals a successful outcome. */
    private static final String SUCCESS_MARKER = "_success";

    /** Marker substring inside {@code eventKey} that signals a failed outcome. */
    private static final String FAIL_MARKER = "_fail_";

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private AgentEventTracker() {
        // utility class
    }

    /**
     * Records one occurrence of the named event for the given agent without additional
     * diagnostic info. Equivalent to calling
     * {@link #track(String, String, int, String, String)} with {@code null} {@code additionalInfo}.
     */
    public static void track(String agentKey, String eventKey, int agentType, String clientJsonStr) {
        // When additionalInfo is null, the sync handler leaves the ADDITIONALINFO column unset.
        track(agentKey, eventKey, agentType, clientJsonStr, null);
    }

    /**
     * Records one occurrence of the named event for the given agent.
     *
     * @param agentKey       the agent identifier; must be numeric, non-numeric values are ignored
     * @param eventKey       fully-qualified event name including its outcome marker; see
     *                       {@code AgentRegistrationEventUtil} for examples. Must contain either
     *                       {@link #SUCCESS_MARKER} or {@link #FAIL_MARKER} so the group can be
     *                       derived.
     * @param agentType      caller-supplied agent type
     * @param clientJsonStr  pre-built JSON string of agent attributes
     * @param additionalInfo optional free-form diagnostic info, may be {@code null}
     */
    public static void track(String agentKey, String eventKey, int agentType, String clientJsonStr, String additionalInfo) {
        // Reject null or empty/whitespace input.
        if(agentKey == null || agentKey.trim().isEmpty() || eventKey == null || eventKey.trim().isEmpty()){
            // trim() also rejects whitespace-only keys. The untrimmed values are the ones that get
            // logged and passed on.
            AgentLogger.printErr(1, "AgentEventTracker.track() :: Ignoring event due to invalid input - agentKey : "+agentKey+" eventKey : "+eventKey);
            return;
        }

        // Only numeric agent keys are accepted, since the key is stored as a number.
        try {
            // The parsed value is discarded. Values beyond the range of long fail here just like
            // non-numeric text.
            Long.parseLong(agentKey.trim());
        }
        catch (NumberFormatException nfe) {
            AgentLogger.printErr(1, "AgentEventTracker.track() :: Ignoring event - agentKey is not numeric : "+agentKey+" eventKey : "+eventKey);
            return;
        }

        String group;
        // The success marker is checked first, and the group is the text before the first
        // occurrence of the marker. Both "AGENT_REGISTRATION_success_vmclone" and
        // "AGENT_REGISTRATION_fail_retry_register" give "AGENT_REGISTRATION".
        if(eventKey.contains(SUCCESS_MARKER)){
            group = eventKey.substring(0, eventKey.indexOf(SUCCESS_MARKER));
        }
        else if(eventKey.contains(FAIL_MARKER)){
            group = eventKey.substring(0, eventKey.indexOf(FAIL_MARKER));
        }
        else{
            // Keys containing neither marker are dropped and never reach the cache.
            AgentLogger.printErr(1, "AgentEventTracker.track() :: eventKey does not match the '_success'/'_fail_' naming convention, skipping - agentKey : "+agentKey+" eventKey : "+eventKey);
            return;
        }

        // One timestamp is taken here and handed to the cache for this occurrence.
        long currentTime = System.currentTimeMillis();

        try {
            // Any exception from the cache is logged and swallowed, so callers never see it.
            AgentEventCacheHandler.getInstance().recordEvent(agentKey, group, eventKey, agentType, clientJsonStr, additionalInfo, currentTime);
        }
        catch (Exception e) {
            AgentLogger.printErr(1, "AgentEventTracker.track() :: Exception recording event - agentKey : "+agentKey+" eventKey : "+eventKey, e);
        }
    }

}
