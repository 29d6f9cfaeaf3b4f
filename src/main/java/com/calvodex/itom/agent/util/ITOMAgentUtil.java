/*
 * Provides a lazily created singleton helper for agent data handling. It classifies
 * data-collection file names by pattern and supplies fixed instance lists for load-average graphs.
 * It also tracks, in a shared static map keyed by graph name, the devices waiting for partition
 * monitors to be added. Last, it builds the Unix agent deploy commands from the primary, NAT and
 * failover server URLs and the agent auth key.
 */
package com.calvodex.itom.agent.util;

import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.constants.ITOMAgentMetricConstants;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ITOMAgentUtil {
	
	private static ITOMAgentUtil agentUtil = null;
	
	/**
	 * Creation is checked twice, once outside and once inside the class lock, so only the first
	 * callers pay for locking.
	 */
	public static ITOMAgentUtil getInstance(){
		if(agentUtil == null) {
			synchronized (ITOMAgentUtil.class) {
				agentUtil = agentUtil == null ? new ITOMAgentUtil() : agentUtil; 
			}
		}
		return agentUtil;
	}
	
	public boolean isITOMAgentDCFile(String fileName) {
		try {
		// A name counts as a data-collection file when its second-to-last "_" segment is "millis";
		// for example "dev_millis_1700" splits into dev, millis and 1700 and gives true.
		String splitList[] = fileName.split("_");
		if(!"millis".equals(splitList[splitList.length-2])) {
			return false;
		}
		}catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	
	}
	
	public boolean isITOMAgentPluginDCFile(String fileName) {
		try {
			// The match is a plain substring test, so "Plugin_" anywhere in the name counts.
			return fileName.contains("Plugin_");
		}catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * For the two load-average graphs, the result holds three two-element vectors, each an empty
	 * string followed by one of the period names. Any other graph name gets an empty vector.
	 */
	public static Vector setGraphPreDefinedInstanceList(String grphName) {
		 Vector toRet = new Vector();
		 if("CLI-LoadAverage".equals(grphName) || "CLI-LoadAveragePerProcessor".equals(grphName)) {
			 	String loadPDArray[] = {"OneMinuteValue", "FiveMinutesValue", "FifteenMinutesValue"};
	            int k = 0;
	            while (k < loadPDArray.length) {
	                Vector vec = new Vector();
	                vec.addElement("");
	                vec.addElement(loadPDArray[k]);
	                toRet.add(vec);
	                ++k;
	            }
		 }
		return toRet;
		
	}
	
	public void scheduleForPartitionAddition(String grphName, String devMoName) {
		// The map holds, for each graph name, the set of device names awaiting partition addition,
		// and it is shared through a static field.
		ConcurrentHashMap<String,HashSet<String>> addPartitionDevMap = ITOMAgentMetricConstants.linAgentVsDiskPartitions; 
		HashSet<String> devSet = addPartitionDevMap.get(grphName);
		// A new set is created and put without locking. An existing set is changed only under its
		// own lock, the same lock removeAddPartitionForDevice takes.
		if(devSet == null) {
			devSet = new  HashSet<String>();
			devSet.add(devMoName);
			addPartitionDevMap.put(grphName, devSet);
		} else {
			synchronized (devSet) {
				devSet.add(devMoName);
			}
		}
		ITOMAgentLogger.printLog(4,"[AddMonitor] ITOMAgentUtil.scheduleForPartitionAddition :: Partition Monitor "+grphName+" scheduled for DC based Addition. DeviceName "+devMoName);
	}
	
	public void removeAddPartitionForDevice(String devMoName){
		ConcurrentHashMap<String,HashSet<String>> addPartitionDevMap = ITOMAgentMetricConstants.linAgentVsDiskPartitions;
		// The device is removed from every graph's set, and sets left empty stay in the map.
		addPartitionDevMap.forEach((grpName, devSet) -> {
			synchronized (devSet) {
				devSet.remove(devMoName);
			}
		});
	}
	
	public Map getDeployAgentInfoUnix(){
		Map deployInfo = new HashMap();
		try{
			String primaryServerWebUrl = ITOMAgentRequestProcessor.getPrimaryServerWebUrl();
			String natServerWebUrl = ITOMAgentRequestProcessor.getNATServerWebUrl();

			// The installer is fetched from the NAT URL when one is set; otherwise it comes from
			// the primary URL.
			String agentInstWebClientUrl = (natServerWebUrl != null ? natServerWebUrl : primaryServerWebUrl) + "/agent/resources/unix/installer/OpManagerFullStackAgent_LinuxIns.sh";

			String agentMasterAuthKey = AgentUtil.getMonAgentAuthKey();

			StringBuilder runCmdStr = new StringBuilder();
			runCmdStr.append( "bash OpManagerFullStackAgent_LinuxIns.sh -i -key="+agentMasterAuthKey+" -agent_type=server -automation=true -ts_audit -dpath=/agent/resources/unix/installer/ -host="+primaryServerWebUrl );		// No I18N

			if( natServerWebUrl != null  ){
				runCmdStr.append( " -nat_server="+natServerWebUrl );		// No I18N
			}

			List failoverWebList = ITOMAgentRequestProcessor.getFailOverServerWebUrlList();
			// Two failover URLs a and b become " -secondary_hosts=a,b"; an empty list adds
			// nothing.
			if(failoverWebList.size() > 0){
				runCmdStr.append( " -secondary_hosts=" );					// No I18N
				runCmdStr.append(String.join(",",failoverWebList));
			}

			runCmdStr.append(" -nocheckcert");							// No I18N

			StringBuilder wget_ddInstallerStr = new StringBuilder();
			wget_ddInstallerStr.append( "wget -O OpManagerFullStackAgent_LinuxIns.sh "+agentInstWebClientUrl );		// No I18N

			StringBuilder curl_ddInstallerStr = new StringBuilder();
			curl_ddInstallerStr.append( "curl -o OpManagerFullStackAgent_LinuxIns.sh "+agentInstWebClientUrl );						// No I18N

			Map commonInfo = new HashMap();
			// The agent download link is added only outside online-demo mode.
			if (!(OnLineDemoXMLParser.getInstance().isOnLineDemo())) {
				commonInfo.put("cmd_ddAgentUrl", "https://www.vendor.example/network-monitoring/29809517/OpManager_FullStack_UnixAgent_v22100.zip"); //NO I18N
			}
			commonInfo.put("cmd_Run", runCmdStr.toString());			// No I18N
			// Each per-OS entry is an unmodifiable map. Linux and FreeBSD share the wget command,
			// and OS X gets the curl command.
			deployInfo.put("common",Collections.unmodifiableMap(commonInfo));		// No I18N

			Map linuxInfo = new HashMap();
			linuxInfo.put( "cmd_ddInstaller", wget_ddInstallerStr.toString() ); 	// No I18N
			deployInfo.put( "linux", Collections.unmodifiableMap(linuxInfo) );		// No I18N

			Map freebsdInfo = new HashMap();
			freebsdInfo.put( "cmd_ddInstaller", wget_ddInstallerStr.toString() ); 	// No I18N
			deployInfo.put( "freebsd", Collections.unmodifiableMap(freebsdInfo) );	// No I18N

			Map osxInfo = new HashMap();
			osxInfo.put( "cmd_ddInstaller", curl_ddInstallerStr.toString() );		// No I18N
			deployInfo.put( "osx", Collections.unmodifiableMap(osxInfo) );			// No I18N
		}
		catch( Exception de ) {
			ITOMAgentLogger.printErr(1,"[DEPLOYINFO UNIX]:: Exception occurred while constructing DeployAgent Info for Unix", de);
		}
		return deployInfo;
	}

}
