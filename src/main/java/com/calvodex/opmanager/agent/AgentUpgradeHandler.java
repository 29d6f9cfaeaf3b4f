/*
 * Decides which monitoring agents may be told to upgrade and watches those upgrades for timeouts,
 * using static state shared through a lazily built singleton. Startup loads the central Windows
 * and Linux agent versions from a properties file. It then fills defaultUpgradeVec with agents
 * from the AgentObject table whose version differs from the central one, or only those below a
 * mandatory version when auto upgrade is off. checkForUpgrade admits agents into upgradeQueueVec,
 * bounded by batchSize, and records per-agent trigger counts and times that space out retries. A
 * scheduled task scans the queue, raises one event per agent whose upgrade has run over 70
 * minutes, and raises or clears a global alarm and admin banner from that count.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.tracker.AgentEventTracker;
import com.calvodex.opmanager.agent.utils.AgentGlobalSettingsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.fault.alarmprofile.AlarmProfile;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.server.cache.AlarmCache;
import com.me.opmanager.server.cache.AlarmCacheHandler;

import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AgentUpgradeHandler{
	
	private static AgentUpgradeHandler handler   = null;
	private static String winCentralVersion = null;
	private static String linCentralVersion = null;
	/**
	 * Cap on how many agents may sit in upgradeQueueVec at once. initialize replaces the default
	 * of 20 with the AGENT_UPGRADE_BATCH_SIZE parameter when it is numeric, and the monitor uses
	 * half of it as its alert threshold.
	 */
	private static int batchSize = 20;
	/**
	 * checkForUpgrade refuses every check that does not pass skipZipCheck until this flag is true;
	 * this class never sets it itself.
	 */
	public static volatile boolean isZipUpdated = false;
	/**
	 * Holds the result of the last comparison made at startup or by
	 * isMEInfraAgentInLatestVersion(); checkForMEInfraAgentUpgrade reads it without recomputing.
	 */
	public static volatile boolean isMEInfraAgentInLatestVersion = false;
	/**
	 * Agent keys eligible for upgrade: every agent whose version differs from the central one when
	 * auto upgrade is on, otherwise only those below the mandatory version. Entries leave through
	 * removeUpgradeEntry.
	 */
	public static Vector defaultUpgradeVec = null;
	/**
	 * Agent keys whose upgrade has been triggered and not yet removed. New entries are bounded by
	 * batchSize, and the monitor scans this vector for timeouts.
	 */
	public static Vector upgradeQueueVec = null;
	/**
	 * Agents that must be upgraded even while auto upgrade is off; backed by a concurrent map, so
	 * membership checks need no lock.
	 */
	private static Set<String> mandatoryUpgradeSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * Per-agent trigger history, used both to space out retries in checkForUpgrade and to measure
	 * the upgrade timeout in the monitor. lastUpgradeTime is the epoch milliseconds of the latest
	 * trigger.
	 */
	private static class AgentUpgradeInfo {
		int upgradeCount = 0;
		long lastUpgradeTime = 0L;
	}

        /**
         * Kept across removeUpgradeEntry and shutDown. Only clearUpgradeInfo drops an agent's
         * history, so retry counts keep growing until then.
         */
        private static Map<String, AgentUpgradeInfo> agentUpgradeInfoMap = new ConcurrentHashMap<String, AgentUpgradeInfo>();

	
	/**
	 * Built on the first call, which runs initialize. After shutDown clears handler, the next call
	 * builds and initializes a fresh instance.
	 */
	public static synchronized AgentUpgradeHandler getInstance(){
		if(handler == null) {
			synchronized(AgentUpgradeHandler.class){
				handler = handler == null ? new AgentUpgradeHandler() : handler;
			}
		}
		return handler;
	}
	
	private AgentUpgradeHandler(){
		initialize();
	}
	
	/**
	 * Order matters here. The queue must exist before anything checks it, and the central versions
	 * must be loaded before getNotUpgradeAgents or populateMandatoryUpgradeAgents bind them into
	 * their queries.
	 */
	private void initialize(){
        upgradeQueueVec = new Vector();
        populateMonAgentVersion();
        handleMEInfraAgentUpgradeStartUpOperations();
        if(!AgentGlobalSettingsUtil.getInstance().isAgentAutoUpgradeEnabled()){
                AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: MonAgent_AutoUpgrade_Enable is FALSE. Skipping automatic agent upgrade initialization.");
                // populateMandatoryUpgradeAgents adds straight into defaultUpgradeVec, so the
                // vector must be created first.
                defaultUpgradeVec = new Vector();
                populateMandatoryUpgradeAgents();
        }
        else{
        	defaultUpgradeVec = getNotUpgradeAgents();
        }
        String batchSizeStr = NmsUtil.getParameter("AGENT_UPGRADE_BATCH_SIZE");
        // A missing or non-numeric parameter keeps the current size; a value of "50" raises the
        // cap to 50.
        if(batchSizeStr != null && APIUtil.getInstance().isNumber(batchSizeStr)){
        	batchSize = Integer.parseInt(batchSizeStr);
        }
		AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Init :: winCentralVersion : "+ winCentralVersion + " :: linCentralVersion : "+linCentralVersion);
		AgentLogger.printUgrdLog(3, "batchSize : " + batchSize);
		AgentLogger.printUgrdLog(3, "defaultUpgradeVec : " + defaultUpgradeVec);
		scheduleAgentUpgradeProgressMonitor();
	}
    /**
     * Created by scheduleAgentUpgradeProgressMonitor and stopped by shutDown.
     */
    private ScheduledExecutorService upgradeMonitorScheduler=null;

    /**
     * Runs monitorAgentUpgradeProgress 60 minutes after construction, then 15 minutes after each
     * run ends. The inner catch matters because an exception escaping a fixed-delay task stops all
     * later runs.
     */
    private void scheduleAgentUpgradeProgressMonitor() {
        try{
        upgradeMonitorScheduler = Executors.newSingleThreadScheduledExecutor();
        upgradeMonitorScheduler.scheduleWithFixedDelay(() -> {
            try {
                monitorAgentUpgradeProgress();
            } catch (Exception e1) {
                AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: Exception occured while running scheduled monitorAgentUpgradeProgress", e1);
            }

        }, 60, 15, TimeUnit.MINUTES);
    }catch(Exception e){
                AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: Exception occured while scheduling monitorAgentUpgradeProgress. Agent upgrade timeout monitoring will not run!!!", e);
        }
    }

	/**
	 * Takes an agent out of every upgrade collection, which also lets a later timeout for it raise
	 * a new event. Its retry history in agentUpgradeInfoMap stays until clearUpgradeInfo is
	 * called.
	 */
	public synchronized void removeUpgradeEntry(String key){
		try{ 
                        if(upgradeQueueVec != null){
                                upgradeQueueVec.remove(key);
                        }
                        mandatoryUpgradeSet.remove(key);
                        // Once the agent is gone from eventTrackedAgentSet, the monitor can reach
                        // its clear-alert branch again when no tracked timeouts remain.
                        eventTrackedAgentSet.remove(key);
                        if(defaultUpgradeVec != null && defaultUpgradeVec.contains(key)){
                                AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Going to Remove the Upgrade Request of Agent : "+ key);
                                defaultUpgradeVec.remove(key);
                        }
		}catch(Exception re){
			AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: Exception occured while removing the upgrade trigger entry for agent : "+key, re);
		}
	}
    	
    	/**
    	 * Resets the eligible set to every agent whose version differs from the central one and
    	 * empties the mandatory set. If the query cannot run, defaultUpgradeVec becomes null and
    	 * checkForUpgrade admits no new agents unless forced.
    	 */
    	public void enableMandatoryUpgrade(){
    		try{
                        mandatoryUpgradeSet.clear();
                        defaultUpgradeVec = getNotUpgradeAgents();
    		}catch(Exception re){
    			AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: Exception occured while clear mandatoryUpgradeSet or Adding the Agent upgrade list", re);
    		}
    	}

    	/**
    	 * Returns the live shared vector rather than a copy, so callers see, and can alter, the
    	 * state that checkForUpgrade uses.
    	 */
    	public synchronized Vector getUpgradeAgentVector(){
    		try{
    			if(defaultUpgradeVec == null){
    				return null;
    			}
    			return defaultUpgradeVec;
    		}catch(Exception e){
    			AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: Exception occured while getting live upgrade agent vector!!!", e);
    			return null;
    		}
    	}
    	
	/**
	 * Recomputes the shared flag from the local version.properties and the central Linux version,
	 * which must match exactly, dots included. A missing value on either side forces false.
	 */
	public boolean isMEInfraAgentInLatestVersion() {
    String localVersion = getMeInfraAgentLocalVersion();
    String latestVersion = getLinCentralVersion();
    // localVersion and latestVersion could be null some time, if any error occured inside these methods
    if(localVersion != null && latestVersion != null){
    	isMEInfraAgentInLatestVersion = localVersion.equals(latestVersion);
    }
    else{
    	AgentLogger.printUgrdLog(1,"[AgentUpgradeHandler]:: Unable to fetch versions for MEInfra Agent upgrade check. localVersion : "+localVersion+" latestVersion : "+latestVersion);
    	isMEInfraAgentInLatestVersion = false;
    }
    return isMEInfraAgentInLatestVersion;
    }
    /**
     * True only when the MEInfra agent is already current, the caller's version differs from the
     * central Linux version with its dots removed, and the normal queue rules pass without the zip
     * check. With a central version of "12.8.3", a reported "1283" returns false, while "1282"
     * goes on to checkForUpgrade.
     */
    public boolean checkForMEInfraAgentUpgrade(String agentKey, String version){
	    return (isMEInfraAgentInLatestVersion) && !linCentralVersion.replace(".","").equals(version) && checkForUpgrade(agentKey, true, false);
    }
    
    public synchronized boolean checkForUpgrade(String agentKey){
    	return checkForUpgrade(agentKey, false, false);
    }
    
    /**
     * Decides whether the agent may be told to upgrade now and records the trigger. The checks run
     * in order: the auto-upgrade/mandatory gate (skipped when forced), the zip flag (skipped by
     * skipZipCheck), retry spacing for agents already queued, the batch cap for new agents,
     * eligibility in defaultUpgradeVec, and finally the forced path. Any exception yields false.
     */
    public synchronized boolean checkForUpgrade(String agentKey, boolean skipZipCheck, boolean isForceUpgrade ){
            try{
                if(!isForceUpgrade && !AgentGlobalSettingsUtil.getInstance().isAgentAutoUpgradeEnabled() && !isMandatoryUpgradeAgent(agentKey)){
					AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Blocking Upgrade Availability check for Agent: " +  agentKey + ". Since MonAgent_AutoUpgrade_Enable is FALSE and not in mandatory set!!!");
					return false;
                }
                if(!skipZipCheck && !isZipUpdated){
                        AgentLogger.printUgrdLog(1, "[AgentUpgradeHandler]:: OpManagerAgent Windows DownloadFile is not Updated with server details, hence Skipping upgrade compatability now, will retry for next request...");
                        return false;
                }
                if(upgradeQueueVec == null){
                        return false;
                }
                if(upgradeQueueVec.contains(agentKey)){
                        // An agent that is already queued bypasses the batch cap and the
                        // eligibility check; only the retry spacing applies.
                        AgentUpgradeInfo info = agentUpgradeInfoMap.getOrDefault(agentKey, new AgentUpgradeInfo());
                        long currentTime = System.currentTimeMillis();
                        // Retry gap grows with the number of attempts: none up to 5, 1 hour up to 10, then 6 hours
                        long interval = info.upgradeCount <= 5 ? 0L : (info.upgradeCount > 5 && info.upgradeCount <= 10 ? 3600000L : 21600000L);
                        if(currentTime - info.lastUpgradeTime >= interval){
                                // Refreshing lastUpgradeTime also restarts the 70-minute timeout
                                // that the monitor measures.
                                info.lastUpgradeTime = currentTime;
                                info.upgradeCount++;
                                agentUpgradeInfoMap.put(agentKey, info);
                                AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Time-based upgrade allowed for Agent: " + agentKey + " | Upgrade Count: " + info.upgradeCount);
                                return true;
                        }
                        AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Upgrade deferred due to time interval for Agent: " + agentKey);
                        return false;
                }
                // Applies only to agents not yet queued. With batchSize 20 and 20 keys queued, a
                // new agent is refused even when forced.
                if(upgradeQueueVec.size() >= batchSize){
                        AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Upgrade Possibility check skipped due to Agent Upgrade Batch full. Agent : " +  agentKey + " Vector Size : "+upgradeQueueVec.size());
                        return false;
                }
                if(defaultUpgradeVec != null && defaultUpgradeVec.contains(agentKey)){
                        AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Going to trigger the Upgrade Request for Agent : " +  agentKey + " Vector Size : "+upgradeQueueVec.size());
                        upgradeQueueVec.add(agentKey);
                        AgentUpgradeInfo info = agentUpgradeInfoMap.getOrDefault(agentKey, new AgentUpgradeInfo());
                        info.lastUpgradeTime = System.currentTimeMillis();
                        info.upgradeCount++;
                        agentUpgradeInfoMap.put(agentKey, info);
            		    return true;
                }
                // An agent that is neither queued nor eligible is accepted only when forced, and
                // forcing is still subject to the batch cap above.
                if(!isForceUpgrade){
                        return false;
                }
                AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Going to trigger forceUpgrade, Add the imprompt Upgrade Request. " + "agentKey : "+agentKey + " Vector Size: "+upgradeQueueVec.size());
                upgradeQueueVec.add(agentKey);
                AgentUpgradeInfo info = agentUpgradeInfoMap.getOrDefault(agentKey, new AgentUpgradeInfo());
                info.lastUpgradeTime = System.currentTimeMillis();
                info.upgradeCount++;
                agentUpgradeInfoMap.put(agentKey, info);
		return true;
            }catch(Exception e){
    			AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: Exception occured while checking upgrade availability for agent : "+ agentKey + " skipZipCheck : " + skipZipCheck + " isForceUpgrade : " + isForceUpgrade, e);
    		}    	
    	return false;
    }

    /**
     * The only place an agent's retry count is reset; without it, the agent keeps its 1-hour or
     * 6-hour spacing on later upgrades.
     */
    public void clearUpgradeInfo(String agentKey){
        agentUpgradeInfoMap.remove(agentKey);
        AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Cleared upgrade info for Agent: " + agentKey);
    }

    /**
     * Rereads the properties file while the value is missing, so a file without the key is read
     * again on every call.
     */
    public String getWinCentralVersion(){
        if(winCentralVersion==null){
            populateMonAgentVersion();
        }
        return winCentralVersion;
    }
    
    public String getLinCentralVersion(){
        if(linCentralVersion==null){
            populateMonAgentVersion();
        }
        return linCentralVersion;
    }

	/**
	 * Loads both central versions from the agent version properties file, but only while either
	 * one is unset; once both are set they are never reread. A failed read leaves them as they
	 * were and is only logged.
	 */
	private void populateMonAgentVersion() {
        if (winCentralVersion ==null || linCentralVersion == null) {
			FileInputStream fis = null;
			try {
				Properties ugdProp = new Properties();
				fis = new FileInputStream(new File(FileConstants.AGENTVERSION_PROPERTIES));
				ugdProp.load(fis);
				AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: AgentVersion.properties : " + ugdProp);
				winCentralVersion = ugdProp.getProperty("winAgentVersion");
				linCentralVersion = ugdProp.getProperty("linAgentVersion");
				AgentLogger.printUgrdLog(4, "RePopulated - winCentralVersion : " + winCentralVersion + " :: linCentralVersion : " + linCentralVersion);
			} catch (Exception vx) {
				AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: Exception occured while populating monAgents version from AgentVersion.properties file", vx);
			} finally {
				try {
					if (null != fis) {
						fis.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }

        /**
         * Returns the version key from the MEInfra properties file, or null when the file is
         * absent, lacks the key or cannot be read.
         */
        private String getMeInfraAgentLocalVersion() {
            FileInputStream fis = null;
            try {
                File meInfraAgentVersionFile = new File(FileConstants.MEINFRA_AGENTVERSION_PROPERTIES);
                if(!meInfraAgentVersionFile.exists()) {
                    return null;
                }
                Properties versionProp = new Properties();
                fis = new FileInputStream(meInfraAgentVersionFile);
                versionProp.load(fis);
                String version = versionProp.getProperty("version");
                return version;
            } catch (Exception vx) {
                AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: Exception occured while fetching MEInfra Agent local version from version.properties file", vx);
            } finally {
                try {
                    if(null != fis) {
                        fis.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        
        /**
         * Compares the local MEInfra agent version with the central Linux version and, when they
         * differ, renames the unix agent directory to the unix_old path. File.renameTo reports
         * failure by returning false rather than throwing, and here that is only logged. With
         * either version unknown, the flag keeps its previous value.
         */
        private void handleMEInfraAgentUpgradeStartUpOperations() {
            String localVersion = getMeInfraAgentLocalVersion();
            String latestVersion = getLinCentralVersion();
            AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: MEInfra Agent Upgrade StartUp Check - localVersion : "+localVersion+" latestVersion : "+latestVersion);
            if(latestVersion != null && localVersion != null){
            	isMEInfraAgentInLatestVersion = localVersion.equals(latestVersion);
                if(!isMEInfraAgentInLatestVersion) {
                    AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: MEInfra Agent is not in latest version, hence move it to unix_old Directory!!!");
                    File meInfraUnixDir = new File(AgentConstants.AGENT_UNIX_PATH);
                    if (meInfraUnixDir.renameTo(new File(AgentConstants.AGENT_UNIX_OLD_PATH))) {
                        AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Directory Movement got success. unix Dir: " + AgentConstants.AGENT_UNIX_PATH + ", unix_old Dir: " + AgentConstants.AGENT_UNIX_OLD_PATH);
                    } else {
                    	AgentLogger.printUgrdLog(1,"[AgentUpgradeHandler]:: Directory Movement got failed. unix Dir: " + AgentConstants.AGENT_UNIX_PATH + ", unix_old Dir: " + AgentConstants.AGENT_UNIX_OLD_PATH);
                    }
                }
            }
            else{
            	AgentLogger.printUgrdLog(1, "[AgentUpgradeHandler]:: MEInfra Agent Upgrade StartUp Check got skipped due to unavailability of version details.");
            }
        }
    	
   /**
    * Returns agent keys, as decimal strings of the numeric AGENTKEY column, for Windows agents off
    * the central Windows version and other agents off the central Linux version. Returns null if
    * the statement cannot be built or run; a failure mid-read returns the keys collected so far. A
    * null central version makes that OS's comparison match no rows under SQL null rules.
    */
   private static Vector getNotUpgradeAgents(){
	   
		   Vector toRet = null;
		   ResultSet rs = null;
		   PreparedStatement stmt = null;
		   try{
		   	String nonugdQuery = "select AGENTKEY from AgentObject where (OS LIKE 'Windows%' AND AGENT_VERSION!=?) OR (OS NOT LIKE 'Windows%' AND AGENT_VERSION!=?)";
		   	AgentLogger.printUgrdLog(4, "[AgentUpgradeHandler]:: getNotUpgradeAgents - Query : "+nonugdQuery);
		   	stmt = ConnectionPool.getInstance().getPreparedStatement(nonugdQuery);
		   	stmt.setString(1,winCentralVersion);
		   	stmt.setString(2,linCentralVersion);
		   	rs = stmt.executeQuery();
		   	toRet = new Vector();
		   	while(rs.next()){
		   		toRet.add(String.valueOf(rs.getLong(1)));
		   	}
		   	AgentLogger.printUgrdLog(4, "[AgentUpgradeHandler]:: getNotUpgradeAgents : "+ toRet);
		   }catch(Exception ux){
			   AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: Exception occured while getting NotUpgraded Agents List", ux);
		   }finally{
		    	try{if(rs != null)rs.close();}catch(Exception re){re.printStackTrace();}
		    	try{if(stmt != null)stmt.close();}catch(Exception se){se.printStackTrace();}
		    }
		   return toRet;
	   }
            
            /**
             * Returns a new map each time; its values can still be null if the properties file
             * could not supply them.
             */
            public Map getCentralAgentVersion(){
                    Map versionMap = new HashMap();
                    if(winCentralVersion == null || linCentralVersion ==null){
                        populateMonAgentVersion();
                    }
                    versionMap.put("winAgentVersion",winCentralVersion);
                    versionMap.put("linAgentVersion",linCentralVersion);
                    return versionMap;
            }
		
        
        /***
		 * Clear the internal caches. Release the unused object handles.  
		 */
		public void shutDown(){
			try{
            			if(defaultUpgradeVec != null){
					defaultUpgradeVec = null;
				}if(upgradeQueueVec != null ){
					upgradeQueueVec = null;
				}
                            	mandatoryUpgradeSet.clear();
                            	// shutdownNow interrupts a monitor run in progress. Clearing
                            	// handler lets getInstance build a new instance, while
                            	// agentUpgradeInfoMap and the central versions survive.
                            	if(upgradeMonitorScheduler != null){
					upgradeMonitorScheduler.shutdownNow();
					upgradeMonitorScheduler = null;
                            	}if(handler != null){
					handler = null;
				}
			}catch(Exception se){
				AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: Exception occured while shutting down the Agent Upgrade Handler!!!", se);
			}
		}
        
        /**
         * Puts the agent in both the eligible vector and the mandatory set, so checkForUpgrade
         * admits it even with auto upgrade off. Null or empty keys are ignored, and the set is
         * still updated when defaultUpgradeVec is null.
         */
        public synchronized void addAgentForMandatoryUpgrade(String agentKey) {
                if(agentKey == null || agentKey.isEmpty()){
                        return;
                }
                if(defaultUpgradeVec != null && !defaultUpgradeVec.contains(agentKey)) {
                        defaultUpgradeVec.add(agentKey);
                }
                mandatoryUpgradeSet.add(agentKey);
                AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Agent added for mandatory upgrade: " + agentKey);
        }

        public boolean isMandatoryUpgradeAgent(String agentKey) {
                return mandatoryUpgradeSet.contains(agentKey);
        }

        /**
         * Needs a non-null defaultUpgradeVec and loaded central versions before it runs, and does
         * nothing when neither mandatory version is set. Among agents off the central version, it
         * marks those for which isVersionLessThan holds against their OS's mandatory value. OS
         * names starting with Windows use the Windows value and all others use the Linux one; a
         * null OS, or an OS with no mandatory value, is never marked.
         */
        public void populateMandatoryUpgradeAgents() {
                String winMandatory = AgentGlobalSettingsUtil.getInstance().getWindowsMandatoryVersion();
                String linMandatory = AgentGlobalSettingsUtil.getInstance().getLinuxMandatoryVersion();

                if((winMandatory == null || winMandatory.isEmpty()) && (linMandatory == null || linMandatory.isEmpty())) {
                AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: No mandatory version configured. Skipping mandatory upgrade population.");
                return;
                }

                ResultSet rs = null;
                PreparedStatement stmt = null;

                try {
                        String query = "select AGENTKEY, AGENT_VERSION, OS from AgentObject where "+ "(OS LIKE 'Windows%' AND AGENT_VERSION!=?) OR "+ "(OS NOT LIKE 'Windows%' AND AGENT_VERSION!=?)";

                        AgentLogger.printUgrdLog(4, "[AgentUpgradeHandler]:: populateMandatoryUpgradeAgents - Query : "+query);

                        stmt = ConnectionPool.getInstance().getPreparedStatement(query);
                        stmt.setString(1, winCentralVersion);
                        stmt.setString(2, linCentralVersion);
                        rs = stmt.executeQuery();

                        while(rs.next()) {
                                String agentKey = String.valueOf(rs.getLong(1));
                                String version = rs.getString(2);
                                String os = rs.getString(3);

                                boolean needsUpgrade = false;
                                if(os != null && os.startsWith("Windows") && winMandatory != null && !winMandatory.isEmpty()) {
                                        needsUpgrade = AgentGlobalSettingsUtil.getInstance().isVersionLessThan(version,winMandatory);
                                }
                                else if(os != null && !os.startsWith("Windows") && linMandatory != null && !linMandatory.isEmpty()) {
                                        needsUpgrade = AgentGlobalSettingsUtil.getInstance().isVersionLessThan(version,linMandatory);
                                }
                                if(needsUpgrade) {
                                        defaultUpgradeVec.add(agentKey);
                                        mandatoryUpgradeSet.add(agentKey);
                                }
                        }
                        AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Mandatory upgrade agents populated. Count: " + mandatoryUpgradeSet.size() + " Agents: " + mandatoryUpgradeSet);

                } catch(Exception e) {
                        AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: Exception occurred while populating mandatory upgrade agents", e);
                } finally {
                        try{ if(rs != null) rs.close(); }
                        catch(Exception e) { e.printStackTrace(); }
                        try{ if(stmt != null) stmt.close(); }
                        catch(Exception e) { e.printStackTrace(); }
                }
        }

        /**
         * Agents whose timeout event has already been raised. This set stops repeat events and
         * holds off the clear alert until removeUpgradeEntry takes the agents out.
         */
        private Set<String> eventTrackedAgentSet = Collections.synchronizedSet(new HashSet<String>());

		
        /**
         * Holds the same lock as checkForUpgrade and removeUpgradeEntry, so those cannot change
         * the queue during the loop. Each queued agent whose last trigger is over 70 minutes old
         * gets one timeout event, and the global alert is raised or cleared from the count.
         */
        private synchronized void monitorAgentUpgradeProgress() {
			try {
				AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: monitorAgentUpgradeProgress - Checking upgrade progress for agents in queue. Current queue : " + upgradeQueueVec);
                if(upgradeQueueVec != null && !upgradeQueueVec.isEmpty()) {
                    List<String> timedOutAgents = new ArrayList<String>();
                    for(Object agentKeyObj : upgradeQueueVec) {
                        String agentKey = (String) agentKeyObj;
                        try{
                            AgentUpgradeInfo info = agentUpgradeInfoMap.get(agentKey);
                            if(info != null){
                                AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: monitorAgentUpgradeProgress - Agent: " +  agentKey + " | Upgrade Count: " + info.upgradeCount + " | Last Upgrade Time: " + info.lastUpgradeTime);
                                // Timeout duration in minutes
                                long elapsedTime = System.currentTimeMillis() - info.lastUpgradeTime;
                                // An agent triggered 75 minutes ago counts, and one triggered 65
                                // minutes ago does not. A retry through checkForUpgrade resets
                                // this clock.
                                if(elapsedTime > TimeUnit.MINUTES.toMillis(70)) {
                                    if(!eventTrackedAgentSet.contains(agentKey)) {
                                        AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: monitorAgentUpgradeProgress - Agent: " +  agentKey + " | Upgrade timeout exceeded. Tracking event.");
                                        AgentEventTracker.track(agentKey, "AGENT_UPGRADE_fail_upgrade_timeout", AgentUtil.getAgentResourceType(agentKey), null);
                                        eventTrackedAgentSet.add(agentKey); // Prevent duplicate event tracking for the same agent until it re-trigger upgrade
                                        // timedOutAgents holds only agents first found timed out
                                        // in this run, so agents that were already tracked do not
                                        // count toward the alert threshold.
                                        timedOutAgents.add(agentKey);
                                    }
                                    else {
                                        AgentLogger.printUgrdLog(4, "[AgentUpgradeHandler]:: Agent: " +  agentKey + " | Upgrade timeout already tracked. Skipping event tracking.");
                                    }
                                }
                            }
                            else{
                            	AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: monitorAgentUpgradeProgress - Agent: " +  agentKey + " | No upgrade info available.");
                            }
                        }catch(Exception e){
                            AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: monitorAgentUpgradeProgress - Exception occurred while monitoring upgrade progress for agent: " + agentKey, e);
                        }
                    }

                    AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: monitorAgentUpgradeProgress - Timed out agents - size " + timedOutAgents.size() + " | Agents: " + timedOutAgents);
                    AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: monitorAgentUpgradeProgress - Event tracked agents - size " + eventTrackedAgentSet.size() + " | Agents: " + eventTrackedAgentSet);

                    // This uses integer division: with batchSize 20, the alert fires once 10 or
                    // more agents newly time out in one run; with 9, nothing is sent.
                    if(timedOutAgents.size() >= batchSize/2) {
                            checkAndGenerateUpgradeTimeoutGlobalAlert(timedOutAgents,batchSize, 70);
                    }
                    else if(timedOutAgents.size() == 0 && eventTrackedAgentSet.size() == 0) {
                    	    checkAndGenerateUpgradeTimeoutGlobalClearAlert();
                    }
                }
                else {
                	AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: monitorAgentUpgradeProgress - No agents in upgrade queue. Clearing any existing upgrade timeout alerts if any.");
                	checkAndGenerateUpgradeTimeoutGlobalClearAlert();                	
                }
			} catch (Exception e) {
				AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: monitorAgentUpgradeProgress - Exception occurred while monitoring agent upgrade progress", e);
			}
        }

        /**
         * Builds the localized alert text from the number of timed-out agents and the timeout in
         * minutes; batchSize is only logged.
         */
        private void checkAndGenerateUpgradeTimeoutGlobalAlert(List<String> timedOutAgents, int batchSize, int timeoutMinutes) {
        	AgentLogger.printUgrdLog(1, "[AgentUpgradeHandler]:: Generating global alert for upgrade timeout agents. Batch Size: " + batchSize + " | Timeout Minutes: " + timeoutMinutes);
			String message = MessageFormat.format(NmsUtil.GetString("opm.agent.upgrade.failed.alert.message"), timedOutAgents.size(), timeoutMinutes);
			agentUpgradeTimeoutGlobalAlertHelper(message, false);
		}

		private void checkAndGenerateUpgradeTimeoutGlobalClearAlert() {
			AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Generating clear alert for upgrade timeout.");
			String message = NmsUtil.GetString("opm.agent.upgrade.failed.alert.clear.message");
			agentUpgradeTimeoutGlobalAlertHelper(message, true);
		}	
	
		/**
		 * Raises or clears one global alarm keyed by entity; on a probe the entity gets the probe
		 * id as a suffix, so each probe has its own alarm. A clear is skipped when no cached alarm
		 * exists or its severity is already 5. A raise is skipped when the default rule exists and
		 * is unmanaged, or when the cached alarm already has the rule's trigger severity and the
		 * same text. These early returns also skip the banner update, but an exception still
		 * reaches it.
		 */
		private void agentUpgradeTimeoutGlobalAlertHelper(String message, boolean isClear) {
			try {
				String defRuleIdentifier = "AGENT_UPGRADE";
				String entity = "AgentUpgradeTimeout";
				if (NmsUtil.isProbe) {
					long probeId = NOCServerCommAPI.getInstance().getProbeID();
					entity += "_" + probeId;
				}
				AlarmCache alarmCache = AlarmCacheHandler.getInstance().getAlarmCache(entity);
				if (isClear) {
					if (alarmCache == null || alarmCache.getSeverity() == 5) {
						AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: No active upgrade timeout alert to clear. Returning...");
						return;
					}
				} else if (alarmCache != null) {
					AlarmProfile rule = EventMgr.emgr.getDefAlarmRule(defRuleIdentifier);
					if (rule != null && (!rule.getManage() || (rule.getTriggerSeverity() == alarmCache.getSeverity() && alarmCache.getMessage().equals(message)))) {
						AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: No new upgrade timeout alert to generate as the rule is not managed or severity/message is same. Returning...");
						return;
					}
				}
				Event evt = new Event();
				evt.setSource("System");
				evt.setDisplayName("System");
				evt.setEntity(entity);
				evt.setText(message);
				evt.setCategory("SelfMonitoring");
				evt.setEventType("Agent Upgrade");
				evt.setUserProperty("defRuleIdentifier", defRuleIdentifier);
				// Only the clear path sets clear severity; raise events carry just the DOWN alarm
				// code.
				if (isClear) {
					evt.setClearSeverity();
					evt.setAlarmCode("AGENT_UPGRADE_UP");
				} else {
					evt.setAlarmCode("AGENT_UPGRADE_DOWN");
				}
				EventMgr.emgr.addEvent(evt);
			} catch (Exception e) {
				AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: Exception occurred while generating/clearing agent upgrade global alert - isClear" + isClear, e);
			}
			handleAgentUpgradeTimeoutBanner(message, isClear);
		}
	
		/**
		 * Shows or removes an admin-only instant notification under a fixed key, with the message
		 * placed in a JSON string as the data property. On clear, the message is unused.
		 */
		private void handleAgentUpgradeTimeoutBanner(String message, boolean isClear) {
			try {
				String bannerKey = "AgentUpgradeTimeoutBanner";
				if (isClear) {
					OpManagerInfoFetcher.getInstance().removeInstantAlert(bannerKey);
					AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Agent Upgrade Timeout banner stopped successfully.");
				} else {
					Properties dataProps = new Properties();
					dataProps.put("showInstantNotification", message);
					JSONObject jsonObj = APIUtil.getInstance().propertiesToJSONObject(dataProps);					
	
					Properties notifProps = new Properties();
					notifProps.put("data", jsonObj.toString());
					notifProps.put("showAdminOnly", Boolean.TRUE);
					OpManagerInfoFetcher.getInstance().addInstantAlert(bannerKey, notifProps);	
				}
            } catch (Exception e) {
				AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: Exception occurred while handling agent upgrade timeout banner - isClear" + isClear, e);
			}
        }
}
