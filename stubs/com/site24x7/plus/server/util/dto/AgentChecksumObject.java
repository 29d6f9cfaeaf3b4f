// Stand-in for the agent-communication framework: the sub-agent checksums an agent reports.
package com.site24x7.plus.server.util.dto;

public class AgentChecksumObject {
}
