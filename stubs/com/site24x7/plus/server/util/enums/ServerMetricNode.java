// Stand-in for the agent-communication framework: the nodes of the agent's performance data; format 1 is
// one object, format 2 an array of instances. The names are not in the first commit: they are this stand-in's.
package com.site24x7.plus.server.util.enums;

public enum ServerMetricNode {
    PROCESS("process", 2), DISK("disk", 2), SERVICE("service", 2), SOLARIS_MULTI_PATH("multipath", 2), NETWORK("network", 2),
    FIBRE("fibre", 2), ZPOOL("zpool", 2), CPU("cpu", 1), MEMORY("memory", 1);

    private final String nodeName;

    private final int formatType;

    ServerMetricNode(String nodeName, int formatType) {
        this.nodeName = nodeName;
        this.formatType = formatType;
    }

    public String getNodeName() {
        return nodeName;
    }

    public int getFormatType() {
        return formatType;
    }
}
