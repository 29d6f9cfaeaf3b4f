// Stand-in for the agent-communication framework: the agents' operating systems (none are named by the product).
package com.site24x7.plus.server.util.enums;

public enum AgentOSType {
}
