// Stand-in for the agent-communication framework: why an agent request is refused.
package com.site24x7.plus.server.util.enums;

public enum S247ErrorCodes {
    INVALID_FILE_REQUEST, PARAMETER_MISSING, INVALID_PARAM, INVALID_AGENT_VERSION, INVALID_USER, INVALID_MONITOR, INVALID_SESSIONKEY
}
