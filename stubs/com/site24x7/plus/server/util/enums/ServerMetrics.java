// Stand-in for the agent-communication framework: the metrics of the agent's performance data, each a JSON
// key in its node (no node: the top level). The key names are not in the first commit: they are this
// stand-in's; sizes are in MB, rates in KB, uptime in seconds.
package com.site24x7.plus.server.util.enums;

public enum ServerMetrics {
    CPU_USED("cpu_used", null), CPU_IDLE("cpu_idle", null), MEMORY_USED("mem_used", null), DISK_USED("disk_used", null),
    SYSTEM_LOAD_1("load_1", null), SYSTEM_LOAD_5("load_5", null), SYSTEM_LOAD_15("load_15", null),
    SERVER_UPTIME_SECONDS("uptime", null), RUNNING_PROCESS("running_process", null), TOTAL_PROCESS("total_process", null),
    CPU_CORE_COUNT("core_count", ServerMetricNode.CPU),
    TOTAL_RAM("total_ram", ServerMetricNode.MEMORY), USED_VISIBLE_MEMORY("used_mb", ServerMetricNode.MEMORY),
    FREE_VISIBLE_MEMORY("free_mb", ServerMetricNode.MEMORY), SWAP_MEMORY_USED("swap_used", ServerMetricNode.MEMORY),
    AIX_COMPUTATIONAL_MEM_UTILIZATION("computational_used", ServerMetricNode.MEMORY), AIX_PAGING_UTILIZATION("paging_used", ServerMetricNode.MEMORY),
    DISK_STATUS("status", ServerMetricNode.DISK), DISK_USED_PERCENT("used_percent", ServerMetricNode.DISK),
    DISK_FREE_SIZE("free_mb", ServerMetricNode.DISK), DISK_USED_SIZE("used_mb", ServerMetricNode.DISK),
    DISK_TOTAL_SIZE("total_mb", ServerMetricNode.DISK), USED_INODES_PERCENTAGE("inode_used_percent", ServerMetricNode.DISK),
    DISK_READ("read_kb", ServerMetricNode.DISK), DISK_WRITE("write_kb", ServerMetricNode.DISK),
    DISK_QUEUE_LENGTH("queue_length", ServerMetricNode.DISK), SOLARIS_DISK_TOTAL_ERRORS("total_errors", ServerMetricNode.DISK),
    SERVICE_NAME("service_name", ServerMetricNode.SERVICE), SOLARIS_FAULT_SERVICE_STATE("fault_state", ServerMetricNode.SERVICE),
    SOLARIS_MULTI_PATH_NAME("path_name", ServerMetricNode.SOLARIS_MULTI_PATH),
    SOLARIS_MULTIPATH_TOTAL_PATH_COUNT("total_paths", ServerMetricNode.SOLARIS_MULTI_PATH),
    SOLARIS_MULTIPATH_OPS_PATH_COUNT("operational_paths", ServerMetricNode.SOLARIS_MULTI_PATH),
    AIX_NW_ALIGNMENT_ERRORS("alignment_errors", ServerMetricNode.NETWORK), AIX_NW_CRC_ERRORS("crc_errors", ServerMetricNode.NETWORK),
    AIX_NW_DMA_OVERRUN("dma_overrun", ServerMetricNode.NETWORK), SOLARIS_NW_STATE("state", ServerMetricNode.NETWORK),
    AIX_FIBRE_UTILISATION("utilization", ServerMetricNode.FIBRE), AIX_FIBRE_IOPS("iops", ServerMetricNode.FIBRE),
    AIX_FIBRE_LINK_STATE("link_state", ServerMetricNode.FIBRE), AIX_FIBRE_WWN("wwn", ServerMetricNode.FIBRE),
    SOLARIS_ZPOOL_STATE("state", ServerMetricNode.ZPOOL), SOLARIS_ZPOOL_UTILIZATION("utilization", ServerMetricNode.ZPOOL);

    private final String name;

    private final ServerMetricNode node;

    ServerMetrics(String name, ServerMetricNode node) {
        this.name = name;
        this.node = node;
    }

    public String getName() {
        return name;
    }

    public ServerMetricNode getNode() {
        return node;
    }
}
