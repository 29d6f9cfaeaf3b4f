// Stand-in for the agent-communication framework: the agents' sub-agents (none are named by the product).
package com.site24x7.plus.server.util.enums;

public enum SubAgentType {
}
