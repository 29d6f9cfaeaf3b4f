/*
 * Holds static lookup tables that are built once when the class loads and shared by the whole
 * agent. The static initializer maps monitor names to `ServerMetrics` values and then builds the
 * set of disk-partition graph names. The two concurrent maps are mutable per-agent state keyed by
 * an agent key, while the other tables are filled only here. If an exception interrupts filling
 * the map, it is logged and class loading still completes, so the map may hold only the entries
 * added before the failure. The trailing string constants are fixed keys and display labels for
 * top-process data.
 */
package com.calvodex.itom.agent.constants;

import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.site24x7.plus.client.util.dto.PluginConfig;
import com.site24x7.plus.server.util.enums.ServerMetrics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ITOMAgentMetricConstants
{
    /**
     * Keyed by agent to that agent's disk partitions. Only the outer map's operations are
     * concurrent; a `HashSet` value is not synchronized, so threads sharing one set must
     * coordinate their own updates.
     */
    public static ConcurrentHashMap<String,HashSet<String>> linAgentVsDiskPartitions = new ConcurrentHashMap<>();
    /**
     * Keyed by agent key to the plugin configurations of that agent, with the same concurrent
     * outer map.
     */
    public static ConcurrentHashMap<String,List<PluginConfig>> agentKeyVsPlugins     = new ConcurrentHashMap<>();

	/**
	 * The mapping is many-to-one, so it cannot be reversed to a unique name. For example, both
	 * Telnet-FreeDiskSpaceInGB and Telnet-FreeDiskSpaceInMB map to DISK_FREE_SIZE. This class
	 * writes to the map only inside the static block below.
	 */
	public static final Map<String, ServerMetrics> OPMOID_VS_ITOMOID_MAP = new HashMap<>();
	
	/**
	 * HashSet of Unix/Mac graph names that shouldn't be configured from the agent
	 */
	public static final Set<String> SET_UNIX_UNSUPPORTED_GRAPHS = new HashSet<>();
	
	/**
	 * HashSet of DiskPartition graph names
	 */
	public static final Set<String> SET_DISKPARTITION_GRAPHS;
	
	static{
		// A failing `put` skips every entry after it. The catch below logs the failure and lets
		// initialization continue.
		try {
			OPMOID_VS_ITOMOID_MAP.put("CLI-CPUIdle"                                     , ServerMetrics.CPU_IDLE);
			OPMOID_VS_ITOMOID_MAP.put("Telnet-CPUUtilization"                           , ServerMetrics.CPU_USED);
			OPMOID_VS_ITOMOID_MAP.put("CLI-InodeUtilization"                            , ServerMetrics.USED_INODES_PERCENTAGE);

			// The GB and MB variants share one metric, so the map records which metric a value
			// belongs to but not its unit.
			OPMOID_VS_ITOMOID_MAP.put("Telnet-DiskUtilization"                          , ServerMetrics.DISK_USED);
			OPMOID_VS_ITOMOID_MAP.put("Telnet-FreeDiskSpaceInGB"                        , ServerMetrics.DISK_FREE_SIZE);
			OPMOID_VS_ITOMOID_MAP.put("Telnet-FreeDiskSpaceInMB"                        , ServerMetrics.DISK_FREE_SIZE);
			OPMOID_VS_ITOMOID_MAP.put("Telnet-UsedDiskSpaceInGB"                        , ServerMetrics.DISK_USED_SIZE);
			OPMOID_VS_ITOMOID_MAP.put("Telnet-UsedDiskSpaceInMB"                        , ServerMetrics.DISK_USED_SIZE);
			OPMOID_VS_ITOMOID_MAP.put("CLI-PartitionDetails"                            , ServerMetrics.DISK_USED_PERCENT);
			
			// Each platform has its own TotalDiskSpaceInGB name, and every one of them resolves to
			// DISK_TOTAL_SIZE.
			OPMOID_VS_ITOMOID_MAP.put("Linux-TotalDiskSpaceInGB"                        , ServerMetrics.DISK_TOTAL_SIZE);
			
			OPMOID_VS_ITOMOID_MAP.put("AIX-DiskReadRate"                                , ServerMetrics.DISK_READ); 
			OPMOID_VS_ITOMOID_MAP.put("AIX-DiskServiceQueueFull"                        , ServerMetrics.DISK_QUEUE_LENGTH);
			OPMOID_VS_ITOMOID_MAP.put("AIX-DiskWriteRate"                               , ServerMetrics.DISK_WRITE);
			OPMOID_VS_ITOMOID_MAP.put("AIX-TotalDiskSpaceInGB"                			 , ServerMetrics.DISK_TOTAL_SIZE); 
			
			OPMOID_VS_ITOMOID_MAP.put("Solaris-FileSystemUtilization"                   , ServerMetrics.DISK_USED);
			OPMOID_VS_ITOMOID_MAP.put("Solaris-TotalDiskSpaceInGB"			            , ServerMetrics.DISK_TOTAL_SIZE); 
			
			OPMOID_VS_ITOMOID_MAP.put("Mac-TotalDiskSpaceInGB"			                , ServerMetrics.DISK_TOTAL_SIZE); 
			
			OPMOID_VS_ITOMOID_MAP.put("HP-UX-TotalDiskSpaceInGB"			            , ServerMetrics.DISK_TOTAL_SIZE); 
									
			OPMOID_VS_ITOMOID_MAP.put("Telnet-MemoryUtilization"                        , ServerMetrics.MEMORY_USED);
			OPMOID_VS_ITOMOID_MAP.put("Linux-Memory_Utilization-GB"                     , ServerMetrics.USED_VISIBLE_MEMORY);
			OPMOID_VS_ITOMOID_MAP.put("Linux-SwapMemoryUtilization"                     , ServerMetrics.SWAP_MEMORY_USED);
			OPMOID_VS_ITOMOID_MAP.put("AIX-SwapMemoryUtilization"                       , ServerMetrics.SWAP_MEMORY_USED);
			OPMOID_VS_ITOMOID_MAP.put("Solaris-FreeMemory"		                        , ServerMetrics.FREE_VISIBLE_MEMORY);
			
			// Reboot monitors for all five platforms feed the same uptime metric.
			OPMOID_VS_ITOMOID_MAP.put("Linux-SystemReboot"                              , ServerMetrics.SERVER_UPTIME_SECONDS);
			OPMOID_VS_ITOMOID_MAP.put("AIX-SystemReboot"                                , ServerMetrics.SERVER_UPTIME_SECONDS);
			OPMOID_VS_ITOMOID_MAP.put("Solaris-SystemReboot"                            , ServerMetrics.SERVER_UPTIME_SECONDS);
			OPMOID_VS_ITOMOID_MAP.put("HP-UX-SystemReboot"		                        , ServerMetrics.SERVER_UPTIME_SECONDS);
			OPMOID_VS_ITOMOID_MAP.put("Mac-SystemReboot"			                    , ServerMetrics.SERVER_UPTIME_SECONDS);
			
			// The LoadAverage names and the Value names below resolve to the same three load
			// metrics, either form being accepted for 1, 5 and 15 minutes.
			OPMOID_VS_ITOMOID_MAP.put("OneMinuteLoadAverage"                            , ServerMetrics.SYSTEM_LOAD_1);
			OPMOID_VS_ITOMOID_MAP.put("FiveMinutesLoadAverage"                          , ServerMetrics.SYSTEM_LOAD_5);
			OPMOID_VS_ITOMOID_MAP.put("FifteenMinutesLoadAverage"                       , ServerMetrics.SYSTEM_LOAD_15);
			OPMOID_VS_ITOMOID_MAP.put("OneMinuteValue"                                  , ServerMetrics.SYSTEM_LOAD_1);
			OPMOID_VS_ITOMOID_MAP.put("FiveMinutesValue"                                , ServerMetrics.SYSTEM_LOAD_5);
			OPMOID_VS_ITOMOID_MAP.put("FifteenMinutesValue"                             , ServerMetrics.SYSTEM_LOAD_15);
			OPMOID_VS_ITOMOID_MAP.put("AIX-ComputationalMemoryUtilization"              , ServerMetrics.AIX_COMPUTATIONAL_MEM_UTILIZATION);
			OPMOID_VS_ITOMOID_MAP.put("AIX-FibreCardsUtilization"                       , ServerMetrics.AIX_FIBRE_UTILISATION);
			OPMOID_VS_ITOMOID_MAP.put("AIX-IOPSOfFibreCards"                            , ServerMetrics.AIX_FIBRE_IOPS);
			OPMOID_VS_ITOMOID_MAP.put("AIX-LinkStatusOfNetworkandFibreCards"            , ServerMetrics.AIX_FIBRE_LINK_STATE);
			OPMOID_VS_ITOMOID_MAP.put("AIX-NetworkAlignmentErrors"                      , ServerMetrics.AIX_NW_ALIGNMENT_ERRORS);
			OPMOID_VS_ITOMOID_MAP.put("AIX-NetworkCRCerrors"                            , ServerMetrics.AIX_NW_CRC_ERRORS);
			OPMOID_VS_ITOMOID_MAP.put("AIX-NetworkDMAOverrun"                           , ServerMetrics.AIX_NW_DMA_OVERRUN);
			OPMOID_VS_ITOMOID_MAP.put("AIX-PagingUtilization"                           , ServerMetrics.AIX_PAGING_UTILIZATION);
			OPMOID_VS_ITOMOID_MAP.put("AIX-WWNOfFibreCards"                             , ServerMetrics.AIX_FIBRE_WWN);

			OPMOID_VS_ITOMOID_MAP.put("Solaris-MultipathingStatus"	                    , ServerMetrics.SOLARIS_MULTIPATH_OPS_PATH_COUNT);
			OPMOID_VS_ITOMOID_MAP.put("Solaris-DiskErrorStatus"	                        , ServerMetrics.SOLARIS_DISK_TOTAL_ERRORS);
			OPMOID_VS_ITOMOID_MAP.put("Solaris-NetworkConfiguration"                    , ServerMetrics.SOLARIS_NW_STATE);
			OPMOID_VS_ITOMOID_MAP.put("Solaris-ServiceFaultStatus"  	                , ServerMetrics.SOLARIS_FAULT_SERVICE_STATE);
			OPMOID_VS_ITOMOID_MAP.put("Solaris-ZpoolStatus"         	                , ServerMetrics.SOLARIS_ZPOOL_STATE);
			OPMOID_VS_ITOMOID_MAP.put("Solaris-ZpoolUtilization"	                    , ServerMetrics.SOLARIS_ZPOOL_UTILIZATION);
			
			OPMOID_VS_ITOMOID_MAP.put("CLI-RunQueue"                                    , ServerMetrics.RUNNING_PROCESS);
			
			// Both Solaris disk-count names resolve to DISK_STATUS.
			OPMOID_VS_ITOMOID_MAP.put("Solaris-CurrentDiskCount"    	                , ServerMetrics.DISK_STATUS); 
			OPMOID_VS_ITOMOID_MAP.put("Solaris-TotalDisk"	        	                , ServerMetrics.DISK_STATUS); 
			
		}
		catch (Exception e){
			ITOMAgentLogger.printErr(1, "[ITOMAgent Module DC Initialization], Exception occured while populating DC Oids.", e);
		}
		
		// Kept outside the try block so the blank final is assigned even when filling the map
		// throws. If the assignment were inside the try with no assignment in the catch, the class
		// would not compile.
		SET_DISKPARTITION_GRAPHS = new HashSet<>(Arrays.asList("Telnet-FreeDiskSpaceInGB", "Telnet-FreeDiskSpaceInMB", "Telnet-UsedDiskSpaceInGB",
															   "Telnet-UsedDiskSpaceInMB", "CLI-PartitionDetails", 
															   "Linux-TotalDiskSpaceInGB", "Mac-TotalDiskSpaceInGB", "AIX-TotalDiskSpaceInGB", 
															   "Solaris-TotalDiskSpaceInGB", "HP-UX-TotalDiskSpaceInGB"));
		
	}
	
	/**
	 * Callers match against these literal values, which differ from the constant names.
	 */
	public static final String TOP3CPU ="TOPCPUPROCESS";
	public static final String TOP3MEM ="TOPMEMORYPROCESS";
	/**
	 * Display labels that carry their units: percent for CPU and megabytes for memory.
	 */
	public static final String CPUVAL  ="CPU Usage(%)";
	public static final String MEMVAL  ="Memory Usage(MB)";
}
