/*
 * Runs the server side of a request queue for monitoring agents. Callers put typed requests into
 * one shared in-memory DataObject, agents poll over HTTP to collect their pending requests, and
 * agents post responses back; those responses are parsed into resultMap, where a waiting caller
 * picks them up. A singleton built by getInstance loads request-type metadata, caches and settings
 * from the database in init, then starts three background threads: one expires timed-out requests,
 * one drops orphaned results, and one logs per-minute request counts. sendRequest writes an
 * AGENTREQUESTDETAILS parent row plus an optional child-table row under the same request id, and
 * the two fetch methods read them back and delete the rows whose type needs no response. Most
 * reads and deletes on agentRequestDO synchronize on that object, and shutDown writes the
 * remaining requests to the database before stopping the threads.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.server.wan.RediscoverInterfaces;
import com.adventnet.me.opmanager.server.whitelist.handler.WhitelistHandler;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.constants.ITOMAgentActionConstants;
import com.calvodex.itom.agent.constants.ITOMAgentConstants;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.itom.agent.util.ITOMAgentMonitorConfigUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentGlobalSettingsUtil;
import com.calvodex.opmanager.agent.utils.AgentInterfaceUtil;
import com.calvodex.opmanager.agent.utils.AgentSecurityUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.server.websocket.NSProvider;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.site24x7.plus.server.util.enums.ServerAgentWMSActions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton handler; all request, result and settings state is held in static fields, so every
 * caller that obtains the instance through getInstance shares one queue.
 */
public class AgentRequestHandler
{

	/**
	 * Upper bound for generated request ids. Once the counter reaches this value (10^12),
	 * getAgentRequestId wraps back to 1, so ids always stay between 1 and 10^12.
	 */
	private static final long MAX_ALLOWED_AGENT_REQUESTID = 1000000000000l;
	/**
	 * Last request id handed out. init seeds it from the largest AGENT_REQUEST_ID stored in the
	 * database, so after a restart new ids continue above the stored ones. Only the synchronized
	 * getAgentRequestId advances it.
	 */
	private static long currentAgentRequestId = 0;
	/**
	 * Set by getInstance and set back to null by shutDown, so the next getInstance call builds a
	 * fresh handler, runs init again and starts new threads.
	 */
	private static AgentRequestHandler handler = null;
	/**
	 * Responses keyed by request id string. The response handlers write to it, and the polling
	 * loop in sendRequestAndFetchResponseFromAgent removes entries. Every 30 minutes the purge
	 * thread drops any entry whose id is no longer in agentRequestDO.
	 */
	public static ConcurrentHashMap resultMap = new ConcurrentHashMap();
	/**
	 * Agent key mapped to the checksum of that agent's generated queryconf archive. A CHECKSUM
	 * call for queryconf.zip removes the entry while answering, and deleting DOWNLOAD_QUERYCONF
	 * requests with deleteCache set also drops it.
	 */
	private static ConcurrentHashMap<String, String> queryconfChecksumMap = new ConcurrentHashMap<String, String>();

	/**
	 * Pending requests in memory: AGENTREQUESTDETAILS parent rows plus child rows joined on
	 * AGENT_REQUEST_ID. It is assigned once in populateAgentRequestsFromDB, and code locks on this
	 * object, so it must not be replaced once the worker threads run.
	 */
	private static DataObject agentRequestDO = null;

	/**
	 * Maps each request type name to a map holding requestTypeId, duplicationAllowed, timeOut (in
	 * minutes, read by the expiry thread), responseNeeded and, only when non-empty, dbTable.
	 * Filled from AGENTREQUESTTYPES.
	 */
	private static HashMap agentRequestTypes = new HashMap();
	/**
	 * Worker threads started by the constructor and interrupted by shutDown.
	 */
	private Thread doCleanUpThread = null;
	private Thread resultMapCleanUpThread = null;
	private Thread requestLoggerThread = null;

	/**
	 * Loop flag shared by all three workers. Each worker exits when it reads false or is
	 * interrupted during its sleep.
	 */
	private static boolean isRunnable = true;
	/**
	 * Graph names loaded in init, with three mount-partition graph names appended when they are
	 * absent.
	 */
	public static List defaultWMIMultipleNodeGraphs = null;

	/**
	 * Agent settings parsed from the agent settings conf file by readTheConfFile. They are read
	 * when building the WEBPORT_UPDATE, SERVER_VIP_UPDATE and SERVER_CONFIG_UPDATE payloads, and
	 * shutDown clears them.
	 */
	public static ConcurrentHashMap agentSettingsCache = new ConcurrentHashMap();
    
    /**
     * Request types sent with no child-table row. These types skip the agentRequestTypes lookup
     * when payloads are built, are always checked for duplicates, and are removed from the
     * DataObject before it is persisted.
     */
    public static List<String> agentREQTYPESNOCHILDTABLE = new ArrayList<String>();
    
    /**
     * Incremented by incrementReqCount; the logger thread prints it and resets it to zero once a
     * minute.
     */
    private static volatile long agentReqCount = 0;
    
    /**
     * Set from the ENABLE_WORKFLOW_FOR_AGENT parameter in loadAgentConfigurations; stays false
     * when that parameter is null or empty.
     */
    public static boolean isWorkflowForAgentEnabled = false;
    
    /**
     * Request id mapped to NTP monitor name, for test requests that were rewritten as script
     * executions. handleAgentResponse checks this map to decide whether to parse the script output
     * as NTP values, then removes the entry.
     */
    private static ConcurrentHashMap<String, String> ntpTestMonitorRequests = new ConcurrentHashMap<String, String>();
    
    /**
     * ITOM agent request counter; it is logged and reset together with agentReqCount.
     */
    public static volatile long itomAgentReqCount = 0;
	/**
	 * returns the instance of this class
	 * 
	 * @return AgentRequestHandler
	 * @throws Exception
	 */
	public static synchronized AgentRequestHandler getInstance() throws Exception
	{

		// Synchronized on the class, so concurrent first calls create only one handler. If the
		// constructor throws, handler stays null and a later call tries again.
		if (handler == null)
		{
			handler = new AgentRequestHandler();
		}
		return handler;
	}

	private AgentRequestHandler() throws Exception
	{

		try
		{
			// init must finish before the threads start, because the workers read
			// agentRequestTypes and agentRequestDO right away.
			init();
			// Set back to true because a previous instance's shutDown left the shared flag false,
			// and the new workers would exit at once without this.
			isRunnable = true;
			doCleanUpThread = new ITOMThread(new CleanUpAgentRequestDO(),"Thread To Clean Up Timed Out Agent Requests");
			doCleanUpThread.start();
			resultMapCleanUpThread = new ITOMThread(new CleanUpUnwantedResponsesFromAgent(),"Thread To Clean Up Unwanted Agent Responses Present In Result Map");
			resultMapCleanUpThread.start();
			requestLoggerThread = new ITOMThread(new agentRequestLogger(),"AgentRequestLogger");
			requestLoggerThread.start();
			
			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : AgentRequestHandler Initialized Successfully ");
		}
		catch (Exception e)
		{
			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception While Initializing AgentRequestHandler *********************");
			e.printStackTrace();
			// Rethrown so getInstance fails instead of returning a half-built handler.
			throw e;
		}
	}

	private void init() throws Exception
	{

		// An empty table gives 0, because ResultSet.getLong returns 0 for SQL NULL. The counter
		// then stays 0 and the first id issued is 1.
		Long maxAgentRequestId = fetchMaxAgentRequestIdFromDB();
		AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Max of Request Id Fetched From DB : " + maxAgentRequestId);
		if (maxAgentRequestId != null && maxAgentRequestId > 0)
		{
			currentAgentRequestId = maxAgentRequestId;
		}

		AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Current Value of Request Id : " + currentAgentRequestId);
		
		// Sets the failover role code first, so later steps and request builders can read it.
		setAgentServerType();
		
		AgentConstants.isAgentAccessProtectionEnabled = AgentSecurityUtil.loadAgentAccessProtectionStatus();
		if(NmsUtil.isProbe){
			//if Prober, change the zip file name
			AgentMsiHandler.getInstance().setZipFileName(NOCServerCommAPI.getInstance().getRegionDisplayName(), true);
		}

		defaultWMIMultipleNodeGraphs = OpManagerServerUtil.getDefaultWMIBasedMultipleNodeGraphs();
		// Only the free-space name is checked as a marker. If it is absent, all three partition
		// names are appended together.
		if(!defaultWMIMultipleNodeGraphs.contains("WMI-FreeMountedPartitionSpaceInGB"))
		{
			defaultWMIMultipleNodeGraphs.add("WMI-UsedMountedPartitionSpaceInGB");
			defaultWMIMultipleNodeGraphs.add("WMI-FreeMountedPartitionSpaceInGB");
			defaultWMIMultipleNodeGraphs.add("WMI-MountedPartition");
		}

		populateAgentRequestTypes();
        ListAgentRequestTypesWithNochildTable();
		populateAgentSessionIDCache();
		//populate Zip file password.
		populateAgentZipPasswordInDB();
		populateAgentZipFilePasswordCache();
		//populate Agent Version
		populateAgentVersionCache();
		//Populate Agent checksum
		AgentMsiHandler.getInstance().populateAgentChecksumFromDB();
		// populateAgentRequestsFromDB returns false only when the database returned no DataObject.
		// Otherwise the loaded rows remain in agentRequestDO and the table copies are removed;
		// persistAgentRequests writes the surviving rows back at shutdown.
		if (populateAgentRequestsFromDB()){
			// On startup, delete the existing requests
         	AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Deleting complete Agent Requests In DB ");
			deleteAgentRequestsInDB();
		}	
		// Settings from DB parameters first, then the conf-file settings, which fill
		// agentSettingsCache only when the system property asks for it.
		loadAgentConfigurations();
		checkAgentConfFileForUpdates();
	}

	/**
	 * Stores the checksum computed for the queryconf archive of one agent; a later value for the
	 * same key replaces the earlier one.
	 */
	public void setQueryconfChecksum(String agentkey, String checksum) throws Exception
	{
		queryconfChecksumMap.put(agentkey, checksum);
	}

	public String getQueryconfChecksum(String agentKey)
	{
		// Returns null when no archive checksum is recorded for the key.
		return queryconfChecksumMap.get(agentKey);
	}
	
	public void removeQueryconfChecksum(String agentKey)
    {
        // Called when DOWNLOAD_QUERYCONF requests for the agent are deleted, so a stale checksum
        // is not served afterwards.
        queryconfChecksumMap.remove(agentKey);
    }

	private boolean populateAgentRequestsFromDB() throws Exception
	{
		ArrayList<String> tableNamesForRequestTypes = null;

		// Builds one select over AGENTREQUESTDETAILS joined to every distinct child table on
		// AGENT_REQUEST_ID, so parents and their children load into a single DataObject that later
		// getRow calls can query by request id.
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("AGENTREQUESTDETAILS"));
		tableNamesForRequestTypes = fetchTableNamesForRequestTypes();
		sqi.addSelectColumn(new Column("AGENTREQUESTDETAILS", "*"));

		for (String tableName : tableNamesForRequestTypes)
		{
			sqi.addSelectColumn(new Column(tableName, "*"));
			sqi.addJoin(new Join("AGENTREQUESTDETAILS", tableName, new String[] { "AGENT_REQUEST_ID" }, new String[] { "AGENT_REQUEST_ID" }, 1));
		}

		AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Query To Populate Agent Request Types From DB : " + RelationalAPI.getInstance().getSelectSQL(sqi));
		agentRequestDO = DataAccess.get(sqi);
		AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Data Object After Populating Agent Requests From DB : " + agentRequestDO);
		// With no DataObject returned, an empty one is built so later synchronized blocks have an
		// object to lock on, and false tells init to skip the database delete.
		if (agentRequestDO == null)
		{
			agentRequestDO = DataAccess.constructDataObject();
			return false;
		}
		return true;
	}

	private void populateAgentRequestTypes() throws Exception
	{

		HashMap agentRequestTypeDetails = null;
		String requestType = null;
		String dbTable = null;
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("AGENTREQUESTTYPES"));
		sqi.addSelectColumn(new Column("AGENTREQUESTTYPES", "*"));
		DataObject agentRequestTypeDO = DataAccess.get(sqi);
		// One entry per AGENTREQUESTTYPES row, keyed by the REQUEST_TYPE string; a repeated type
		// name would overwrite the earlier entry.
		Iterator itr = agentRequestTypeDO.getRows("AGENTREQUESTTYPES");

		while (itr.hasNext())
		{
			Row agentRequestTypeRow = (Row) itr.next();
			agentRequestTypeDetails = new HashMap();

			requestType = agentRequestTypeRow.get("REQUEST_TYPE").toString();
			agentRequestTypeDetails.put("requestTypeId", agentRequestTypeRow.get("REQUEST_TYPE_ID"));
			agentRequestTypeDetails.put("duplicationAllowed", agentRequestTypeRow.get("DUPLICATION_ALLOWED"));
			agentRequestTypeDetails.put("timeOut", agentRequestTypeRow.get("TIME_OUT"));
			agentRequestTypeDetails.put("responseNeeded", agentRequestTypeRow.get("IMMEDIATE_RESPONSE_NEEDED"));
			dbTable = (String) agentRequestTypeRow.get("DB_TABLE");
			// dbTable is stored only when non-empty, so a lookup of "dbTable" yields null for
			// types without a child table, and callers test for that null.
			if(dbTable != null && !"".equals(dbTable)){
			agentRequestTypeDetails.put("dbTable", agentRequestTypeRow.get("DB_TABLE"));
			}

			agentRequestTypes.put(requestType, agentRequestTypeDetails);
		}

		AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Agent Request Types Populated From DB : " + agentRequestTypes);
	}
    
    private void ListAgentRequestTypesWithNochildTable(){
    //Agent Request Type has no Child table. so agentREQTYPESNOCHILDTABLE list contains all that Request Types.
        agentREQTYPESNOCHILDTABLE.add("WEBPORT_UPDATE");
        agentREQTYPESNOCHILDTABLE.add("SERVER_CONFIG_UPDATE");
        agentREQTYPESNOCHILDTABLE.add("SERVER_VIP_UPDATE");
        agentREQTYPESNOCHILDTABLE.add("FILETRANSFER_AGENT");
        agentREQTYPESNOCHILDTABLE.add("SECURE_PROTOCOL_UPDATE");
        agentREQTYPESNOCHILDTABLE.add("REFRESH_DEVICE");
        agentREQTYPESNOCHILDTABLE.add("AGENT_DUMMYREQUEST");
        agentREQTYPESNOCHILDTABLE.add("EVTLOG_DISABLE");
    }

	private void populateAgentSessionIDCache() throws Exception{

		// Reads every agent's key and session id; only non-null session ids are placed in the
		// shared session map.
		SelectQuery sqi = new SelectQueryImpl(new Table("AgentObject"));
		sqi.addSelectColumn(new Column("AgentObject", "AGENTKEY"));
		sqi.addSelectColumn(new Column("AgentObject", "AGENTSESSIONID"));

		DataObject agentObjDO = DataAccess.get(sqi);
		Iterator itr = agentObjDO.getRows("AgentObject");

		while (itr.hasNext())
		{
		 	Row agentObjRow = (Row) itr.next();
		 	Object sessionId = agentObjRow.get("AGENTSESSIONID");
		 	if(sessionId != null){
			 	AgentConstants.agentKeyVsSessionId.put(agentObjRow.get("AGENTKEY").toString(), (String)sessionId);
			}
		}
	}
	
	private void populateAgentZipFilePasswordCache() throws Exception{
	
		try {
			
			// Built locally and pushed into the shared cache region in one putAll, then cleared;
			// the cache holds its own entries.
			ConcurrentHashMap<String,String> agentKeyVsZipPassword = new ConcurrentHashMap<>();
			
			SelectQuery sqi = new SelectQueryImpl(new Table("AgentObject"));
			sqi.addSelectColumn(new Column("AgentObject", "*"));
			// Only AgentObject rows that pass this STATUS criteria are read, and only non-null
			// AGENTPASSWORD values are cached.
			sqi.setCriteria(new Criteria(new Column("AgentObject","STATUS"), 1, 1));

			DataObject agentObjDO = DataAccess.get(sqi);
			Iterator itr = agentObjDO.getRows("AgentObject");

			while (itr.hasNext()) {
				Row agentObjRow = (Row) itr.next();
				Object zipPassword = agentObjRow.get("AGENTPASSWORD");
				if (zipPassword != null) {
					agentKeyVsZipPassword.put(agentObjRow.get("AGENTKEY").toString(), (String) zipPassword);
				}
			}
			ITOMCacheUtil.getInstance().putAll("AgentZipPassword", agentKeyVsZipPassword);
			agentKeyVsZipPassword.clear();

		} catch (Exception e) {
			AgentLogger.printErr(1, "Exception occured while populating the zip key for Agents in cache", e);
			// Rethrown so init fails rather than starting with an incomplete password cache.
			throw e;
		}
	
	}
	
	private void populateAgentVersionCache() throws Exception{
	
		try{
			
			SelectQuery sqi = new SelectQueryImpl(new Table("AgentObject"));
			sqi.addSelectColumn(new Column("AgentObject", "AGENTKEY"));
			sqi.addSelectColumn(new Column("AgentObject", "AGENT_VERSION"));
	
			DataObject agentObjDO = DataAccess.get(sqi);
			Iterator itr = agentObjDO.getRows("AgentObject");
	
			while (itr.hasNext())
			{
			 	Row agentObjRow = (Row) itr.next();
			 	Object agentVersion = agentObjRow.get("AGENT_VERSION");
			 	if(agentVersion != null){
				 	// Dots are removed so isOldCertCompatible can parse the value as a long; for
				 	// example "1.2.3" is stored as "123".
				 	AgentConstants.agentKeyVsVersion.put(agentObjRow.get("AGENTKEY").toString(), agentVersion.toString().replace(".", ""));
				}
			}
			
		}catch(Exception e){
			AgentLogger.printErr(1, "Exception occured while populating the Agent's version in cache", e);
			throw e;
		}
	
	
	}

	private void loadAgentConfigurations(){
		
		try{
		//Load WSM Instant Notification Polling interval Config from DB params
		String wsm_InstPollInterval = NmsUtil.getParameter("AGENT_WSM_INSTANT_POLLINTERVAL");
		// Each parameter is applied only when present and within range; otherwise the default
		// already held in AgentConstants is kept.
		if (wsm_InstPollInterval != null){
			int wsmIntervalInt = Integer.parseInt(wsm_InstPollInterval);
			// Accepted only when 2 to 5 inclusive; a value of 1 or 6 is logged but ignored.
			if(wsmIntervalInt > 1 && wsmIntervalInt < 6) AgentConstants.wsm_INST_POLLINTERVAL = wsmIntervalInt;
			AgentLogger.printLog(3, "Load Agent configurations, Param - WSM_INST_POLLINTERVAL :: Value - " + wsm_InstPollInterval);
			}
			
		//Load Folder Monitors maximum count from DB params
		String agentFolderMonMaxCount = NmsUtil.getParameter("AGENT_MAX_FOLDER_MONITOR_COUNT");
		if (agentFolderMonMaxCount != null){
			int agentFolderMonMaxCountInt = Integer.parseInt(agentFolderMonMaxCount);
			// Accepted only when 1 to 15 inclusive.
			if(agentFolderMonMaxCountInt > 0 && agentFolderMonMaxCountInt <= 15) AgentConstants.agent_FOLDER_MONITOR_MAX_COUNT = agentFolderMonMaxCountInt;
			AgentLogger.printLog(3, "Load Agent configurations, Param - AGENT_FOLDER_MONITOR_MAX_COUNT :: Value - " + agentFolderMonMaxCount);
			}
			
		//Load ITOM Agent's data save on-demand settings from DB params
		ITOMAgentConstants.dataSaveOnLeastPeriodEnabled = Boolean.parseBoolean(NmsUtil.getParameter("ITOMAGENT_SAVEDATA_LEASTPERIOD_ENABLE"));
		
		String isWorkflowForAgentEnabledStr = NmsUtil.getParameter("ENABLE_WORKFLOW_FOR_AGENT");
        // An empty or absent value leaves the current flag unchanged; any present value other than
        // "true" (in any case) sets it to false.
        if (isWorkflowForAgentEnabledStr != null && !"".equals(isWorkflowForAgentEnabledStr))
        {
            isWorkflowForAgentEnabled = "true".equalsIgnoreCase(isWorkflowForAgentEnabledStr);
        }
		        
        String VMClonedAgentDetectionFlag = NmsUtil.getParameter("ENABLE_VM_CLONED_AGENT_DETECTION");
        if (VMClonedAgentDetectionFlag != null && !"".equals(VMClonedAgentDetectionFlag))
        {
            AgentConstants.isVMClonedAgentDetectionEnabled = "true".equalsIgnoreCase(VMClonedAgentDetectionFlag);
        }

        String isVMCloneWithPartitionDetailsUpdateAllowed = NmsUtil.getParameter("VM_CLONED_AGENT_PARTITION_DETAILS_UPDATE_ALLOWED");
        if (isVMCloneWithPartitionDetailsUpdateAllowed != null && !"".equals(isVMCloneWithPartitionDetailsUpdateAllowed))
        {
            AgentConstants.isVMCloneWithPartitionDetailsUpdateAllowed = "true".equalsIgnoreCase(isVMCloneWithPartitionDetailsUpdateAllowed);
        }

        String agentDataScannerEnabled = NmsUtil.getParameter("ENABLE_AGENT_DATASCANNER");
        if (agentDataScannerEnabled != null && !"".equals(agentDataScannerEnabled))
        {
            AgentConstants.isAgentDataScannerEnabled = "true".equalsIgnoreCase(agentDataScannerEnabled);
        }

        String agentFileCountMailAlertEnabled = NmsUtil.getParameter("AGENT_FILE_COUNT_MAIL_ALERT_ENABLED");
        if (agentFileCountMailAlertEnabled != null && !"".equals(agentFileCountMailAlertEnabled))
        {
            AgentConstants.isAgentFileCountMailAlert = "true".equalsIgnoreCase(agentFileCountMailAlertEnabled);
        }
		}
		catch(Exception e){
		    e.printStackTrace();
		}
		
	}
	
	public static boolean isAgentIntfDiscoveryEnabled(){
		
		// True only for the value "true" in any letter case; null, empty or any other text gives
		// false.
		String intfAgentDiscoveryEnabled = AgentGlobalSettingsUtil.getInstance().getValue("MonAgent_InterfaceDiscovery_Enable");		    
		if(intfAgentDiscoveryEnabled != null && !"".equals(intfAgentDiscoveryEnabled)){
		    if("true".equalsIgnoreCase(intfAgentDiscoveryEnabled)){
				return true;
		    }
		}
		return false;
	}
	
	private void checkAgentConfFileForUpdates()
	{
		try {
			
			// loadSystemProperties never returns null, so this check only guards against later
			// changes to it.
			Properties systemProps = loadSystemProperties();
			if(systemProps != null){
				String opmserverUpdate = systemProps.getProperty("updateOpmAgentServerDetails");
				// The conf file is read only when updateOpmAgentServerDetails is "true" after
				// trimming, in any letter case.
				if(opmserverUpdate != null && opmserverUpdate.trim().equalsIgnoreCase("true")){
						readTheConfFile();
				}
				
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	 public  Properties loadSystemProperties()
	 	{
			// Returned empty when the file is absent or fails to load, so callers always get a
			// Properties object.
			Properties systemProps = new Properties();
			try{
					File systemPropFile = new File(FileConstants.SYSTEM_PROPERTIES);
					if (systemPropFile.exists())
					{
						try (FileInputStream fis = new FileInputStream(systemPropFile)) {
							systemProps.load(fis);
						}
					}
			    } catch(Exception ex)
	                {
				    AgentLogger.printErr(1,"Exception while loading system Properties",ex);
	                }
	          return systemProps;
	       }

	 private ArrayList<String> fetchTableNamesForRequestTypes() throws Exception
	 {

		 ArrayList<String> toReturn = null;
		 String query = null;
		 ResultSet rs = null;

		 try
		 {
			 toReturn = new ArrayList<String>();
			 // Grouping by DB_TABLE yields each child table name once; empty names are skipped so
			 // no join is built for them.
			 query = "select DB_TABLE from AGENTREQUESTTYPES group by DB_TABLE";
			 rs = NmsUtil.relapi.query(query);

			 while (rs.next())
			 {
				 String db_table = rs.getString(1);
				 if(!"".equals(db_table)){
					 toReturn.add(db_table);
				 }
			 }
		 }
		 catch (Exception e)
		 {
			 AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception While Fetching Table Names For Request Types ******************* ");
			 throw e;
		 }
		 finally
		 {
			 try
			 {
				 // The result set is closed in finally whether the query succeeded or threw; a
				 // failure to close is only logged.
				 if (rs != null)
				 {
					 rs.close();
				 }
			 }
			 catch (Exception e)
			 {
				 OpManagerLogger.printErr(4, "Ignore this error", e);
			 }
		 }
		 return toReturn;
	 }

	 private Long fetchMaxAgentRequestIdFromDB() throws Exception
	 {

		 Long maxAgentRequestId = null;
		 String query = null;
		 ResultSet rs = null;

		 try
		 {
			 query = "select max(AGENT_REQUEST_ID) from AGENTREQUESTDETAILS";
			 rs = NmsUtil.relapi.query(query);

			 // The aggregate returns a single row, so the loop assigns at most once.
			 while (rs.next())
			 {
				 maxAgentRequestId = rs.getLong(1);
			 }
		 }
		 catch (Exception e)
		 {
			 AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception While Fetching Max of request Id from DB ******************* ");
			 throw e;
		 }
		 finally
		 {
			 try
			 {
				 if (rs != null)
				 {
					 rs.close();
				 }
			 }
			 catch (Exception e)
			 {
				 OpManagerLogger.printErr(4, "Ignore this error", e);
			 }
		 }
		 return maxAgentRequestId;
	 }

	 /**
	  * Synchronized on the singleton, so two callers never receive the same id. For example, at
	  * 999,999,999,999 the next call returns 10^12 and the call after that returns 1.
	  */
	 public synchronized long getAgentRequestId(){

		 if(currentAgentRequestId < MAX_ALLOWED_AGENT_REQUESTID)
		 {
			 ++currentAgentRequestId;
			 return currentAgentRequestId;
		 }
		 else
		 {
			 currentAgentRequestId = 1;
			 return currentAgentRequestId; 
		 }
	 }

	 private void populateMapWithRowData(HashMap mapObject, Row rowObject)
	 {
		 try
		 {
		     // For the common child table, the JSON_DATA column is expanded: each top-level JSON
		     // key becomes its own map entry instead of the raw column.
		     boolean jsonDataPresent = "MonAgentRequestChildDetails".equals(rowObject.getTableName());
			 ArrayList colNameList = (ArrayList) rowObject.getColumns();
			 for (int i = 0; i < colNameList.size(); i++)
			 {
				 String colName = (String) colNameList.get(i);
				 if(jsonDataPresent && "JSON_DATA".equals(colName)){
				     // Row.get by position is 1-based, hence i + 1 against the 0-based column
				     // list.
				     String jsonDataStr = (String)rowObject.get(i + 1);
				     if(jsonDataStr != null && !"".equals(jsonDataStr)){
					     JSONObject jsonData = new JSONObject(jsonDataStr);
                            Iterator keysItr = jsonData.keys();
                            while(keysItr.hasNext()) {
                                String key = (String)keysItr.next();
                                mapObject.put(key, jsonData.get(key));
                            }
                        }
				     }else{
				         // Every other column is copied under its column name; a later row with
				         // the same column names overwrites earlier values in the shared map.
				         mapObject.put(colName, rowObject.get(i + 1));
				     }
			 }
		 }
		 catch (Exception e)
		 {
			 // Failures are logged and swallowed, so the map may be only partly filled; a null row
			 // ends up here as well.
			 AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception while populating map with row data ******************* ");
			 e.printStackTrace();
		 }
	 }

	 public List fetchRequestListForAgent(String agentKey, String operation) throws Exception
	 {

	     String agentDevMoName = null;
		 String requestType = null;
		 String dbTable = null;
		 Long agentRequestId = null;
		 Long moId = null;
		 List requestListToSend=null;
		 HashMap requestDetailsMap = null;
		 Row dbTableRow = null;

		 Row agentRequestDetailsRow = null;
		 Criteria crit = null,crit2=null;
		 Iterator itr =null;
		 
		 try
		 {
			 // The device name is needed for queryconf generation, the NTP rewrite and the WMI
			 // lookups; it may be null for an unmapped agent.
			 agentDevMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
			 AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Fetching Request List For device : " + agentDevMoName + " Agent Key : " + agentKey + " Operation : " + operation);
			 requestListToSend =new LinkedList();
		     // All requests for this agent key; the operation narrows the set further.
		     crit = new Criteria(new Column("AGENTREQUESTDETAILS", "AGENT_KEY"), Long.parseLong(agentKey), 0);
		     
		     // WORKFLOW keeps only EXECUTE_ITWORKFLOW rows. MONITORING applies a test on the same
		     // type with a different comparator code. Any other operation keeps all of the agent's
		     // rows.
		     if("WORKFLOW".equals(operation)){
                 crit2=new Criteria(new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE"), "EXECUTE_ITWORKFLOW", 0);
                 crit = crit.and(crit2);
             }else if(operation != null && operation != "" && operation.equals("MONITORING")){
                 crit2=new Criteria(new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE"), "EXECUTE_ITWORKFLOW", 1);
                 crit = crit.and(crit2);
             }
		     AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Locking The Data Object For Fetching The Request List To Be Sent To The Agent : "+agentKey);
		     // Only the getRows call is locked; the iterator is then walked outside the lock,
		     // while deletions below take the lock again for each row.
		     synchronized (agentRequestDO)
		     {
		       itr = agentRequestDO.getRows("AGENTREQUESTDETAILS", crit);
		     }
		     	 
		     AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : UnLocking The Data Object For Fetching The Request List To Be Sent To The Agent : "+agentKey);
			 while (itr.hasNext())
			 {
				 try {
					requestDetailsMap = new HashMap();
					agentRequestDetailsRow = (Row) itr.next();
					dbTable = null;

					requestType = (String) agentRequestDetailsRow.get("REQUEST_TYPE");
					agentRequestId = (Long) agentRequestDetailsRow.get("AGENT_REQUEST_ID");
					moId = (Long) agentRequestDetailsRow.get("MOID");

					// The queryconf file must be built before the request is sent. If the device
					// name, MOID or file creation is unavailable, the request is skipped without
					// being deleted, so a later poll retries it until the expiry thread removes
					// it.
					if(requestType != null &&requestType.equals("DOWNLOAD_QUERYCONF")){
						Long startTime = System.currentTimeMillis();
						if(agentDevMoName == null ||moId == null || !AgentUtil.createJsonFile(String.valueOf(moId),agentDevMoName)){
							AgentLogger.printErr(1, "ConstructQueryconf:: Unable to create queryconf txt file for agent: "+moId+", hence Skipping Queryconf request!!!");
							continue;
						}
						AgentLogger.printLog(3, "AGENT REQUEST RESPONSE:: device: "+agentDevMoName+" Agent: "+agentKey+" is requesting Query Conf : Time take for creating JSON File : "+(System.currentTimeMillis()-startTime)+" milliseconds");
					}
					
					populateMapWithRowData(requestDetailsMap, agentRequestDetailsRow);

					boolean persistRequest = false;
					// Types with a child table look up their dbTable and responseNeeded. A type
					// absent from agentRequestTypes throws here, and the per-request catch then
					// skips only that request.
					if (!agentREQTYPESNOCHILDTABLE.contains(requestType)) {
						
						dbTable = (String) ((HashMap) (agentRequestTypes.get(requestType))).get("dbTable");
						if(dbTable != null){
							// A probe row holding only AGENT_REQUEST_ID serves as the key for
							// getRow on the child table.
							dbTableRow = new Row(dbTable);
						dbTableRow.set("AGENT_REQUEST_ID", agentRequestId);
							}
						// responseNeeded decides whether the row stays queued after sending; types
						// without a child table keep false and are sent once.
						persistRequest = (Boolean) ((HashMap) (agentRequestTypes.get(requestType))).get("responseNeeded");
					}

					// The child row is read and the parent is deleted under one lock, so the
					// expiry thread cannot interleave between the two steps.
					synchronized (agentRequestDO) {
						if(dbTable != null){
							populateMapWithRowData(requestDetailsMap, agentRequestDO.getRow(dbTable, dbTableRow));
						}
						if (!persistRequest) {
							agentRequestDO.deleteRow(agentRequestDetailsRow);
						}
					}
					if (persistRequest)
						requestDetailsMap.put("RESPONSE_NEEDED", "YES");
					else
						requestDetailsMap.put("RESPONSE_NEEDED", "NO");

					// Request id and agent key are sent as strings.
					requestDetailsMap.put("AGENT_REQUEST_ID", requestDetailsMap.get("AGENT_REQUEST_ID").toString());
					requestDetailsMap.put("AGENT_KEY", agentKey);
					//Putting MonitorName in 'requestDetailsMap' for specific monitors (WMI & Script).
					if (requestType.equals("TEST_MONITOR") || requestType.equals("REAL_TIME_MONITOR")) {

						// The monitor name comes from the WMI query child row stored by
						// sendRequest.
						String monitorName = (String) requestDetailsMap.get("MONITOR_NAME");
						if (monitorName != null &&
								(monitorName.contains("WMI-NTPTimeDrift") || monitorName.contains("WMI-NTPSyncStatus"))) {
							// Script argument "1" selects drift and "2" selects sync status. For
							// example, a drift monitor on a device with a configured NTP server
							// produces a command line ending in that server name followed by " 1".
							String scriptArg = monitorName.contains("WMI-NTPTimeDrift") ? "1" : "2";
							long moID = DeviceCacheHandler.getInstance().getDeviceMoID(agentDevMoName);
							String ntpServer = OpManagerServerUtil.getNTPServerForDevice(moID);
							String cmdLine = "";
							if (ntpServer != null && !ntpServer.trim().isEmpty()) {
								cmdLine = "powershell.exe -ExecutionPolicy Bypass -File ${FileName}.ps1 " + ntpServer + " " + scriptArg;
							} else {
								cmdLine = "powershell.exe -ExecutionPolicy Bypass -File ${FileName}.ps1 " + scriptArg;
							}
							
							String ntpScriptFileName = "Windows_Agent_NTPMonitors.txt";
							String ntpScriptRelPath = "conf" + File.separator + "OpManager" + File.separator + "application" + File.separator + "scripts";
							String srcScriptPath = PureUtils.rootDir + ntpScriptRelPath + File.separator + ntpScriptFileName;
							// The on-disk checksum is computed from the relative script path and
							// compared with the value stored in the database for the same file.
							String actualFileChecksum = WhitelistScanUtil.getInstance().getFileChecksum(ntpScriptRelPath + File.separator + ntpScriptFileName);
							String dbChecksum = WhitelistHandler.getInstance().getFileChecksumFromDB("/conf/OpManager/application/scripts", ntpScriptFileName);
							
							// A null, empty or differing stored checksum rejects the script: the
							// request is removed and not sent, and the caller's wait ends by
							// timeout.
							if (dbChecksum == null || dbChecksum.isEmpty() || !dbChecksum.equals(actualFileChecksum)) {
								AgentLogger.printErr(1,
									"[NTP-TestMonitor] Checksum mismatch for " + ntpScriptFileName +
									". Expected: " + dbChecksum + ", Actual: " + actualFileChecksum);
								agentRequestDO.deleteRow(agentRequestDetailsRow);
								continue;
							}
							
							try {
								// The script file is decoded with the charset named by the
								// CHAR_ENCODING parameter.
								String scriptBody = new String(Files.readAllBytes(new File(srcScriptPath).toPath()), NmsUtil.getParameter("CHAR_ENCODING"));
								String ext = ScriptUtil.getInstance().getFileExtension(cmdLine);
								String fileName = ScriptUtil.getInstance().getScriptFileName();
								String fileNameWithExt = fileName;
								if (ext != null && !"".equals(ext)) {
									fileNameWithExt += ext;
								}
								DeviceCache dc = DeviceCacheHandler.getInstance().getDevice(agentDevMoName);
								// ScriptUtil fills the placeholders in the command line with the
								// generated file name and the device's display name, DNS name and
								// IP address.
								String resolvedCmdLine = ScriptUtil.getInstance().getCommand_Agent(cmdLine, fileName, dc.getDisplayName(), dc.getDNSName(), dc.getIpAddress());
								
								// The test request goes to the agent as an ordinary script
								// execution that asks for its output, with a 30-second TIMEOUT
								// value and the device MOID as script id.
								requestDetailsMap.put("REQUEST_TYPE", "EXECUTE_SCRIPT");
								requestDetailsMap.put("MONITOR_NAME", "SCRIPT_TESTMONITOR");
								requestDetailsMap.put("RESPONSE_NEEDED", "YES");
								requestDetailsMap.put("SCRIPT_OUTPUT_NEEDED", "true");
								requestDetailsMap.put("SCRIPTBODY", scriptBody);
								requestDetailsMap.put("FileName", fileNameWithExt);
								requestDetailsMap.put("COMMANDLINE", resolvedCmdLine);
								requestDetailsMap.put("TIMEOUT", 30);
								requestDetailsMap.put("WORKINGDIRECTORY", "${TempDir}");
								requestDetailsMap.put("SCRIPTID", String.valueOf(moID));
								// Records the id so that handleAgentResponse parses this script's
								// output as NTP values.
								ntpTestMonitorRequests.put(String.valueOf(agentRequestId), monitorName);
								AgentLogger.printLog(3, "[NTP-TestMonitor] Constructed script test monitor for " + monitorName + ", device: " + agentDevMoName + ", scriptId: " + moID);
							} catch (Exception ntpEx) {
								AgentLogger.printErr(1, "[NTP-TestMonitor] Error constructing script details for " + monitorName + ", device: " + agentDevMoName, ntpEx);
								agentRequestDO.deleteRow(agentRequestDetailsRow);
								continue;
							}
						} else {

						// Other monitors take the first device-specific WMI entry; its query and
						// namespace are dropped from the payload, and its Name replaces
						// MONITOR_NAME.
						List graphDataList = AgentDetailsUtil.getInstance().deviceSpecificWMIMonitorList(agentDevMoName, monitorName);
						if (!graphDataList.isEmpty()) {
							Map graphMap = (Map) graphDataList.get(0);
							graphMap.remove("WMIQUERY");
							graphMap.remove("NAMESPACE");
							requestDetailsMap.put("MONITOR_NAME", (String) graphMap.remove("Name"));
							requestDetailsMap.putAll(graphMap);
						}
						// The agent receives REAL_TIME_MONITOR as TEST_MONITOR; the server-side
						// row keeps its own type for response handling.
						if (requestType.equals("REAL_TIME_MONITOR")) {
							requestDetailsMap.put("REQUEST_TYPE", "TEST_MONITOR");
						}
						}
											
					} else if (requestType.equals("AGENT_DUMMYREQUEST")) {
						// The row was already deleted above, since this type has no child table,
						// so this only records SUCCESS in resultMap.
						setAndDeleteAgentRequest(agentRequestId.toString(), requestType, null, false);
					} else if (requestType.equals("DOWNLOAD_QUERYCONF")) {
						// The Boolean flag is sent as text; a null flag throws and the request is
						// skipped.
						requestDetailsMap.put("IS_SNMP_QUERY_CONF", requestDetailsMap.get("IS_SNMP_QUERY_CONF").toString());
					} else if (requestType.equals("RESTART_SERVICE") || requestType.equals("INTERFACE_DISCOVERY")) {
						// The service name is sent as MONITOR_NAME for both service restart and
						// interface discovery.
						requestDetailsMap.put("MONITOR_NAME", requestDetailsMap.get("SERVICE_NAME").toString());
					} else if (requestType.equals("EXECUTE_SCRIPT")) {
						// FILENAME holds either SCRIPT_TESTMONITOR or a "TYPE_ID" pair; for
						// example "FILEMONITOR_42" is sent as MONITOR_NAME FILEMONITOR and
						// MONITOR_ID 42.
						String monitorName = requestDetailsMap.get("FILENAME").toString();
						if ("SCRIPT_TESTMONITOR".equals(monitorName)) {
							// The test-monitor arguments are consumed here and replaced by the
							// script details that ScriptUtil builds for this device.
							Map stMap = ScriptUtil.getInstance().constructScriptDetailsForAgent_TestMtr((String)requestDetailsMap.remove("ARGUMENTS"), agentDevMoName);
							if (stMap == null || stMap.isEmpty()) {
								//This execution will be executed for next iteration and no need to send data to agent
								agentRequestDO.deleteRow(agentRequestDetailsRow);
								continue;
							}
							requestDetailsMap.putAll(stMap);
							requestDetailsMap.put("MONITOR_NAME", "SCRIPT_TESTMONITOR");
						} else {
							String monitorType = monitorName.split("_")[0];
							requestDetailsMap.put("MONITOR_NAME", monitorName.split("_")[0]);
							requestDetailsMap.put("MONITOR_ID", monitorName.split("_")[1]);
							if (monitorType.equals("FILEMONITORREGEX")) {
								// ARGUMENTS is split on a quote followed by a space into pattern,
								// path and remaining arguments. For example, err.*"
								// C:\logs\app_${FileNamePattern}" -x gives filePath "C:\logs\",
								// regexPattern "app_err.*" and ARGUMENTS " -x".
								String args = requestDetailsMap.remove("ARGUMENTS").toString();
								String[] params = args.split("\" ");
								String filePath = params[1];
								// The last backslash separates the folder from the file-name
								// template; the folder keeps its trailing backslash.
								int idx = filePath.lastIndexOf("\\");
								String finfilePath = filePath.substring(0, idx + 1);
								String ext = filePath.substring(idx + 1).replace("${FileNamePattern}", params[0]);
								requestDetailsMap.put("regexPattern", ext);
								requestDetailsMap.put("filePath", finfilePath);
								requestDetailsMap.put("ARGUMENTS", " " + params[2]);
							}
						}
						// FILENAME is removed because its parts were already sent as MONITOR_NAME
						// and MONITOR_ID.
						requestDetailsMap.remove("FILENAME");
									
						
					} else if (requestType.equals("WEBPORT_UPDATE")) {
						
						// Port choice depends on the server role: a DR server sends NATPort2, a
						// primary sends the primary port under two key names, and any other server
						// sends the secondary port.
						ITOMFosUtil fosUtil = ITOMFosUtil.getInstance();
						if(fosUtil.isDRServer())
						{
							requestDetailsMap.put("NATPort2", (String)agentSettingsCache.get("NATPort2"));
						}
						else if(StartupHandlerUtil.getInstance().isPrimaryServer())
						{
							requestDetailsMap.put("SERVER_PORT", (String)agentSettingsCache.get("PrimaryServerPort"));
							requestDetailsMap.put("PrimaryServerPort", (String)agentSettingsCache.get("PrimaryServerPort"));
						}
						else{
							requestDetailsMap.put("SEC_SERVER_PORT", (String)agentSettingsCache.get("SecondaryServerPort"));
							requestDetailsMap.put("SecondaryServerPort", (String)agentSettingsCache.get("SecondaryServerPort"));
						}
						
					} else if(requestType.equals("SERVER_VIP_UPDATE")) {
						
						// Without NATVirtualIP1 the request is not sent. Because the parent row
						// was already deleted above, it is dropped rather than retried.
						if(! agentSettingsCache.containsKey("NATVirtualIP1"))
						{
							AgentLogger.printErr(3, "AGENT REQUEST RESPONSE : Skipping Request SERVER_VIP_UPDATE due to invalid Virtual IpAddress in agentSettingsCache!!!");
							continue;
						}
						
						// The virtual IP is sent both as NATVirtualIP1 and as NAT_SERVER_NAME; the
						// second IP and the NAT ports are added only when cached.
						requestDetailsMap.put("NATVirtualIP1", (String)agentSettingsCache.get("NATVirtualIP1"));
						requestDetailsMap.put("NAT_SERVER_NAME", (String)agentSettingsCache.get("NATVirtualIP1"));
						
						if(agentSettingsCache.containsKey("NATVirtualIP2")){
							requestDetailsMap.put("NATVirtualIP2", (String)agentSettingsCache.get("NATVirtualIP2"));
						}
						if(agentSettingsCache.containsKey("NATPort1")){
							requestDetailsMap.put("NATPort1", (String)agentSettingsCache.get("NATPort1"));
						}
						if(agentSettingsCache.containsKey("NATPort2")){
							requestDetailsMap.put("NATPort2", (String)agentSettingsCache.get("NATPort2"));
						}						

					} else if(requestType.equals("SERVER_CONFIG_UPDATE")) {

						// With an empty settings cache nothing from it is sent, but the
						// network-path limits below are still added.
						if(!agentSettingsCache.isEmpty()){

							// Each cached setting is copied only when non-null, several of them
							// under both a settings name and an agent field name, for example
							// PrimaryHostServer also as SERVER_NAME.
							if(agentSettingsCache.get("PrimaryHostServer") != null){
								requestDetailsMap.put("PrimaryHostServer", (String)agentSettingsCache.get("PrimaryHostServer"));
								requestDetailsMap.put("SERVER_NAME", (String)agentSettingsCache.get("PrimaryHostServer"));
							}
							if(agentSettingsCache.get("SecondaryHostServer") != null){
								requestDetailsMap.put("SecondaryHostServer", (String)agentSettingsCache.get("SecondaryHostServer"));
								requestDetailsMap.put("SEC_SERVER_NAME", (String)agentSettingsCache.get("SecondaryHostServer"));
							}
							if(agentSettingsCache.get("PrimaryServerIP") != null){
								requestDetailsMap.put("PrimaryServerIP", (String)agentSettingsCache.get("PrimaryServerIP"));
								requestDetailsMap.put("SERVER_IPADDRESS", (String)agentSettingsCache.get("PrimaryServerIP"));
							}
							if(agentSettingsCache.get("SecondaryServerIP") != null){
								requestDetailsMap.put("SecondaryServerIP", (String)agentSettingsCache.get("SecondaryServerIP"));
								requestDetailsMap.put("SEC_SERVER_IPADDRESS", (String)agentSettingsCache.get("SecondaryServerIP"));
							}
							if(agentSettingsCache.get("NATVirtualIP1") != null){
								requestDetailsMap.put("NATVirtualIP1", (String)agentSettingsCache.get("NATVirtualIP1"));
								requestDetailsMap.put("NAT_SERVER_NAME", (String)agentSettingsCache.get("NATVirtualIP1"));
							}
							if(agentSettingsCache.get("NATPort1") != null){
								requestDetailsMap.put("NATPort1", (String)agentSettingsCache.get("NATPort1"));
							}

						if(agentSettingsCache.get("PrimaryServerPort") != null){
							requestDetailsMap.put("PrimaryServerPort", (String)agentSettingsCache.get("PrimaryServerPort"));
							requestDetailsMap.put("SERVER_PORT", (String)agentSettingsCache.get("PrimaryServerPort"));
						}
						if(agentSettingsCache.get("SecondaryServerPort") != null){
							requestDetailsMap.put("SecondaryServerPort", (String)agentSettingsCache.get("SecondaryServerPort"));
							requestDetailsMap.put("SEC_SERVER_PORT", (String)agentSettingsCache.get("SecondaryServerPort"));
						}
							
						if(agentSettingsCache.get("DR_PrimaryHostServer") != null){
							requestDetailsMap.put("DR_PrimaryHostServer", (String)agentSettingsCache.get("DR_PrimaryHostServer"));
						}
							
						if(agentSettingsCache.get("DR_SecondaryHostServer") != null){
							requestDetailsMap.put("DR_SecondaryHostServer", (String)agentSettingsCache.get("DR_SecondaryHostServer"));
						}
						
						if(agentSettingsCache.get("DR_PrimaryServerIP") != null){
							requestDetailsMap.put("DR_PrimaryServerIP", (String)agentSettingsCache.get("DR_PrimaryServerIP"));
						}
						
						if(agentSettingsCache.get("DR_SecondaryServerIP") != null){
							requestDetailsMap.put("DR_SecondaryServerIP", (String)agentSettingsCache.get("DR_SecondaryServerIP"));
						}

						if(agentSettingsCache.get("NATVirtualIP2") != null){
							requestDetailsMap.put("NATVirtualIP2", (String)agentSettingsCache.get("NATVirtualIP2"));
						}

						if(agentSettingsCache.get("NATPort2") != null){
							requestDetailsMap.put("NATPort2", (String)agentSettingsCache.get("NATPort2"));
						}

						if(agentSettingsCache.get("SEC_SERVER_PROTOCOL") != null){
							requestDetailsMap.put("SEC_SERVER_PROTOCOL", (String)agentSettingsCache.get("SEC_SERVER_PROTOCOL"));
						}
							
						if(agentSettingsCache.get("PROXY_BYPASS") != null){
							requestDetailsMap.put("PROXY_BYPASS", (String)agentSettingsCache.get("PROXY_BYPASS"));
						}
							
						if(agentSettingsCache.get("PROXY_ENABLED") != null){
							requestDetailsMap.put("PROXY_ENABLED", (String)agentSettingsCache.get("PROXY_ENABLED"));
						}
							
						if(agentSettingsCache.get("PROXY_SERVERNAME") != null){
							requestDetailsMap.put("PROXY_SERVERNAME", (String)agentSettingsCache.get("PROXY_SERVERNAME"));
						}
							
						if(agentSettingsCache.get("PROXY_USERNAME") != null){
							requestDetailsMap.put("PROXY_USERNAME", (String)agentSettingsCache.get("PROXY_USERNAME"));
						}
							
						if(agentSettingsCache.get("PROXY_PWD") != null){
							requestDetailsMap.put("PROXY_PWD", (String)agentSettingsCache.get("PROXY_PWD"));
						}
						
						
						if(agentSettingsCache.get("NSConnRefreshFlag") != null){
							requestDetailsMap.put("NSConnRefreshFlag", (String)agentSettingsCache.get("NSConnRefreshFlag"));
						}

						if(agentSettingsCache.get("NSConnRefreshInterval") != null){
							requestDetailsMap.put("NSConnRefreshInterval", (String)agentSettingsCache.get("NSConnRefreshInterval"));
						}
						
						if(agentSettingsCache.get("TimeFormat_timet") != null){
							requestDetailsMap.put("TimeFormat_timet", (String)agentSettingsCache.get("TimeFormat_timet"));
						}

						if(agentSettingsCache.get("TSAuditDisable") != null){
							requestDetailsMap.put("TSAuditDisable", (String)agentSettingsCache.get("TSAuditDisable"));
						}

						if(agentSettingsCache.get("InstantWSMNotifyFlag") != null){
							requestDetailsMap.put("InstantWSMNotifyFlag", (String)agentSettingsCache.get("InstantWSMNotifyFlag"));
						}

						if(agentSettingsCache.get("FolderMonTimeout") != null){
							requestDetailsMap.put("FolderMonTimeout", (String)agentSettingsCache.get("FolderMonTimeout"));
						}
						
						if(agentSettingsCache.get("IncludeMPInHarddisk") != null){
							// The agent expects this setting under a different key name than the
							// conf file uses.
							requestDetailsMap.put("INCLUDE_MOUNTEDPARTITION_IN_HD", (String)agentSettingsCache.get("IncludeMPInHarddisk"));
						}
						
						// The agent UID is added only when UID_ENABLED parses as true and the
						// shared cache holds a UID.
						if(agentSettingsCache.get("UID_ENABLED") != null){
						    String uidEnabledValue = (String)agentSettingsCache.get("UID_ENABLED");
						    requestDetailsMap.put("UID_ENABLED", uidEnabledValue);
						    if(Boolean.parseBoolean(uidEnabledValue))
						    {
						        String agentUid=(String)ITOMCacheUtil.getInstance().get("MonAgentAPCache", "AGENT_UID");
						        if(agentUid != null)
						        {
						            requestDetailsMap.put("AGENT_UID", agentUid);
						        }
						    }
						}
						}
						else{
							AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Request "+requestType+" : No Data found in Agent Settings!!!");
						}
						
						// TRACERT is the poller default when no remote poll method is configured.
						if(NetworkPathConstants.REMOTE_POLL_USING != null && !"".equals(NetworkPathConstants.REMOTE_POLL_USING)){
							requestDetailsMap.put("NTWKPATH_POLLER", NetworkPathConstants.REMOTE_POLL_USING);
						}else{
							requestDetailsMap.put("NTWKPATH_POLLER", "TRACERT");
						}
						
						// Both monitor-count limits are always part of a SERVER_CONFIG_UPDATE.
						requestDetailsMap.put("MAX_NP_MONITOR_COUNT", NetworkPathConstants.MAX_NP_PER_AGENT);
						requestDetailsMap.put("MAX_SCRIPT_MONITOR_COUNT", AgentConstants.agent_MAX_SCRIPT_MONITOR_COUNT);
						
					}
					
					// MOID is sent as a string whenever present, for every request type.
					if(requestDetailsMap.get("MOID") != null){
							requestDetailsMap.put("MOID", requestDetailsMap.get("MOID").toString());
						}

					// Server-side bookkeeping columns are never sent to the agent.
					requestDetailsMap.remove("OID_LIST");
					requestDetailsMap.remove("CREATED_TIME");
					requestDetailsMap.remove("EXECUTION_RETRY");
					requestDetailsMap.remove("MODIFIED_TIME");
					requestListToSend.add(requestDetailsMap);
					
				} catch (Exception ex) {
					// A failure on one request is logged and the loop goes on with the next, so
					// one bad row does not block the rest of the list.
					AgentLogger.printErr(3, "AGENT REQUEST RESPONSE : Exception occured while processing the request "+ requestType + " for device : " + agentDevMoName + " Agent : " + agentKey, ex);
				}
			}
		     AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Fetched the Request List To Be Sent To The Agent : "+agentKey);
		 }
		 catch (Exception e)
		 {
			 AgentLogger.printErr(3, "AGENT REQUEST RESPONSE : ************************ Exception While Fetching Request List For device : " + agentDevMoName + " Agent : "+ agentKey + " ************************", e);
		 }
		 // An empty list means nothing is pending. The result is null only when the device lookup
		 // at the top throws before the list exists.
		 return requestListToSend;
	 }

	 public void sendRequestListToAgent(HttpServletRequest request, HttpServletResponse response)
	 {
	     try
	     {
	     String agentKey = request.getParameter("agentKey");
		 String operation = request.getParameter("operation");
		 String jsonString = null;
		 // File downloads are streamed and audited, and the method returns without writing any
		 // JSON. A null operation throws and is caught below.
		 if (operation.equals("DOWNLOAD_FILE") || operation.equals("AGENT_UPGRADE")) {
		 
		    String fileName = null;
		    boolean dldValidation = false;
		    Properties auditProps = new Properties();
			auditProps.put("TIME", ""+System.currentTimeMillis());
			auditProps.put("OPERATIONID", ""+OpManagerServerUtil.auditOperations.get("webclient.audit.agent.download"));
			auditProps.put("USERNAME", "System");
			auditProps.put("CLIENTADDRESS", request.getRemoteAddr());
			auditProps.put("LEVEL", 3);
		 
			if (operation.equals("AGENT_UPGRADE")) {
				fileName = "OpManagerAgent.zip";
			} else {
				fileName = request.getParameter("fileName");
			}
			AgentLogger.printLog(1, "AGENT REQUEST RESPONSE : Going to Initiate Agent download Process for "+fileName+" of Agentkey : "+agentKey);
			
			// The agent zip is served only after checkAndDownloadAgent validates it. Its canonical
			// path must also start with the canonical download directory, so the streamed file
			// resolves inside that directory.
			if (fileName.equals("OpManagerAgent.zip")) {
			
				try {
			
				dldValidation = AgentMsiHandler.getInstance().checkAndDownloadAgent();
				}catch (Exception ex) {
					ex.printStackTrace();
				}
				if(dldValidation){
					if(new File(AgentConstants.agent_DOWNLOAD_PATH).getCanonicalPath().startsWith(new File(AgentConstants.AGENT_DLD_DIR).getCanonicalPath())){
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.download.success"), fileName));
						XLUtil.saveFile(AgentConstants.agent_DOWNLOAD_PATH, "OpManagerAgent.zip", response, "application/zip", "AGENT_DOWNLOADER");
					}else{
						AgentLogger.printLog(1,"Downloading the Agent ZipFile Skipped, since filepath is invalid/outof scope");
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.download.failure"), fileName));
					}
				}
			} else if (fileName.equals("OpManagerAgentUpgrade.exe")){
				// Agents whose dotless version is below the fixed threshold receive the
				// alternative upgrade executable and path; the checksum is validated on that
				// chosen file name.
				boolean isOldCertCompatible = isOldCertCompatible(agentKey);
				String upgradeFileName = isOldCertCompatible ? "OpManagerAgentUpgrade_125583.exe" : "OpManagerAgentUpgrade.exe";
				String upgradeFilePath = isOldCertCompatible ? AgentConstants.AGENT_UPGRADER_OLDSIGN_PATH : AgentConstants.AGENT_UPGRADER_PATH;
				try {
					dldValidation = AgentMsiHandler.getInstance().validateChecksumForFile(upgradeFileName);
				}catch (Exception e) {
					e.printStackTrace();
				}
				if (dldValidation) {
					// The upgrade file must resolve, by canonical path, under the server.home
					// directory before it is streamed.
					if (new File(upgradeFilePath).getCanonicalPath().startsWith(new File(System.getProperty("server.home")).getCanonicalPath())) {
						XLUtil.saveFile(upgradeFilePath, upgradeFileName, response, "application/x-msdownload", "AGENT_UPGRADE");
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.download.success"), fileName));
					} else {
						AgentLogger.printLog(1, "Downloading the Agent Upgrade exe Skipped, since filepath is invalid/outof scope");
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.download.failure"), fileName));
					}
				}
			}
			// A failed validation, or a file name matching neither branch, replaces the
			// description with the checksum-failure text.
			if (!dldValidation) {
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.checksum.valid.failure"), fileName));
			}
			AuditUtil.getInstance().auditEntry(auditProps);
			return;
		 }else if(operation.equals("CHECKSUM")){
		 
		    String fileName = request.getParameter("fileName");
		    Properties auditProps = new Properties();
		    auditProps.put("TIME", ""+System.currentTimeMillis());
			auditProps.put("OPERATIONID", ""+OpManagerServerUtil.auditOperations.get("webclient.audit.agent.download.checksum"));
			auditProps.put("USERNAME", "System");
			auditProps.put("CLIENTADDRESS", request.getRemoteAddr());
			auditProps.put("LEVEL", 3);
			Map responseMap = new LinkedHashMap();
			AgentLogger.printLog(1, "AGENT REQUEST RESPONSE : Going to get checksum for the file "+fileName+" for Agentkey : "+agentKey);
			
			if(fileName.equals("OpManagerAgent.zip")){
			 
			 	// The zip checksum is wrapped in one space on each side.
			 	responseMap.put("Checksum", " "+AgentMsiHandler.getInstance().getExactFileChecksum(AgentConstants.agent_DOWNLOAD)+" ");
			 	responseMap.put("fileName", "OpManagerAgent.zip");
			}else if(fileName.equals("OpManagerAgentUpgrade.exe")){
				responseMap.put("fileName", "OpManagerAgentUpgrade.exe");
				// This file name gets a constant checksum string instead of a computed one.
				responseMap.put("Checksum", "e0d3831ece39cf5d50796a38d8e2e5e2");
			}else if(fileName.equals("OpManagerAgentUpgrade_SHA256")){
				// The SHA256 request checksums whichever upgrade executable isOldCertCompatible
				// selects for this agent.
				String upgradeFileName = isOldCertCompatible(agentKey) ? "OpManagerAgentUpgrade_125583.exe" : "OpManagerAgentUpgrade.exe";
				responseMap.put("fileName", "OpManagerAgentUpgrade_SHA256");
				responseMap.put("Checksum", AgentMsiHandler.getInstance().getExactFileChecksum(upgradeFileName));
			}else if(fileName.equals("queryconf.zip")){
				try {
					// remove means each archive checksum is answered once; a second call puts a
					// null value in the response map rather than throwing.
					responseMap.put("Checksum", queryconfChecksumMap.remove(agentKey));
					responseMap.put("fileName", "queryconf.zip");
				}catch (Exception e) {
					AgentLogger.printErr(1, "No checksum entry of queryconf.zip file found for the agentKey "+agentKey, e);
				}
			}else{
				// An unrecognized file name is audited as a failure and nothing is written to the
				// response.
				AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : The value of the parameter fileName is invalid :: "+fileName);
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.download.checksum.failure"), fileName, agentKey));
				AuditUtil.getInstance().auditEntry(auditProps);
				return;
			}
					
			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.download.checksum.success"), fileName, agentKey));
		    AuditUtil.getInstance().auditEntry(auditProps);

			jsonString = AgentUtil.mapToJSON(responseMap);	
			// The declared length counts two bytes per character; for example a 40-character JSON
			// string is declared as 80.
			response.setContentLength(jsonString.length()*2);
			
		} else if ("TroubleShoot".equals(operation)) {
            String requestType = null;
            // Only records the status; jsonString stays null, so setJsonDataInResponse writes no
            // body.
            if (request.getParameter("agentStatus") != null)
            {
                AgentStatusHandler.updateAgentStatus(agentKey, request.getParameter("agentStatus"));
            }
        } else if(operation.equals("VALIDATE_UID")){
            
            // The stored UID is decrypted first; if decryption fails, passInDB stays null and
            // validation can only return ERROR.
            String encPassInDB=AgentSecurityUtil.getAgentUID();
            String passInDB=null;
            String passInHeader=request.getHeader("AGENT_UID");
            String retCode = "ERROR";
            try
            {
                passInDB = AgentUtil.getAESDecryptStr(encPassInDB);
            }
            catch (Exception e)
            {
                AgentLogger.printErr(3, "AGENT REQUEST RESPONSE : Exception while validating Agent UID for the agentKey " + agentKey, e);
            }
                        
            // Decision order: access protection off gives SUCCESS; an absent or empty header gives
            // ERROR; an empty stored UID leaves ERROR; otherwise the result is the equality of
            // header and stored UID.
            if(!AgentConstants.isAgentAccessProtectionEnabled){
               //if Agent Access Protection is not enabled we can return success response
               retCode = "SUCCESS";
            }else if (passInHeader==null || passInHeader.isEmpty()){                       
                retCode="ERROR";
            }else if (passInDB==null || "".equals(passInDB)){                       
            }else{
                      
                if(passInHeader.equals(passInDB)){
                    retCode = "SUCCESS";
                                  
                }else{
                    retCode = "ERROR";
                }
            }
                       
                       
            // Every validation attempt is audited, with the agent key and, on failure, the return
            // code.
            Properties auditProps = new Properties();
            auditProps.put("TIME", ""+System.currentTimeMillis());
            auditProps.put("USERNAME", "System");
            auditProps.put("CLIENTADDRESS", request.getRemoteAddr());
            auditProps.put("OPERATIONID", ""+OpManagerServerUtil.auditOperations.get("webclient.audit.agent.uid.validate"));
            auditProps.put("LEVEL", 1);
            if(retCode == "SUCCESS"){

                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.uid.validation.success"), agentKey));
            }else{
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.uid.validation.failed"),agentKey,retCode));
            }
            AuditUtil.getInstance().auditEntry(auditProps);
            
            Map jsonMap = new HashMap();
            jsonMap.put("VALIDATION", retCode);
            jsonString = AgentUtil.mapToJSON(jsonMap);
            response.setContentLength(jsonString.length()*2);
        }else{

		 
		 	// Any other operation builds the pending request list; only MONITORING and WORKFLOW
		 	// produce a body, and other operations get null.
		 	jsonString = setMonConfigInJsonStr (agentKey, operation);
		  
		 }
		 
		 // Writes jsonString when non-null; for a null body it only logs.
		 setJsonDataInResponse(request, response, jsonString, operation);
		 }catch(Exception e){
		    AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception While Sending Request List To The Agent ******************* ");
		    e.printStackTrace();
		 }
		 
		 

	 }

	 private void handleAgentResponse(HttpServletRequest request, HttpServletResponse response)
	 {
		 // Read before the try so that the catch block can delete the request when processing
		 // fails.
		 String requestId = request.getParameter("requestId");
		 try
		 {
			 String agentKey = request.getParameter("agentKey");
			 String action = request.getParameter("action");
			 AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : --------------------------------- PROCESSING RESPONSE FROM THE AGENT : " + agentKey + " FOR THE REQUEST : " + action + " ---------------------------------");

			 // Both delete actions remove the parent row by id so the request is not offered to
			 // the agent again.
			 if (action.equals("DELETE_CRASH_REQUEST"))
			 {
				 AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Agent may be crashed because of this request, so deleting the request : request id is " + requestId);
				 deleteAgentRequestsFromDO(requestId);
			 }
			 else if (action.equals("DELETE_REQUEST"))
			 {
				 AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Agent Has Requested For Deleting Processed Request, Hence Deleting The Request With Request Id : " + requestId);
				 deleteAgentRequestsFromDO(requestId);
			 }
			 else if (action.equals("DOWNLOAD_QUERYCONF"))
			 {
				 String downloadStatus = request.getParameter("status");
				 // The moId parameter carries one or more comma-separated agent keys whose
				 // queryconf requests are removed together.
				 String agentKeys = request.getParameter("moId");
				 AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Download Query Conf Status From Agent : " + agentKey + " is "+downloadStatus);
				 AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Deleting Query Conf Requests For The Agent(s) : " + agentKeys);
				 // Only a success status (in any letter case) removes the requests; on any other
				 // status they stay queued for a retry.
				 if(downloadStatus != null && downloadStatus.equalsIgnoreCase("success")){
				 deleteAgentRequestsForReqType(new String[] {"DOWNLOAD_QUERYCONF"},agentKeys);	
				 }
			 }
			 else if (action.equals("UNMANAGE_DEVICE"))
			 {
				 // Records SUCCESS for any waiter and removes the request.
				 setAndDeleteAgentRequest(requestId, action);
				 }
			 else if (AgentConstants.SET_AGENT_INSTANT_DATA_REQUESTS.contains(action))
			 {
				
				 //Handling Instant Data
				 if (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
					 // These editions drop instant data without reading the body and only remove
					 // the request.
					 deleteAgentRequestsFromDO(requestId);
					 return;
				 }

				 // The body is read byte by byte and decoded as UTF-16LE; an empty body skips all
				 // parsing.
				 ByteArrayOutputStream boas = new ByteArrayOutputStream();
				  ServletInputStream inputStream = request.getInputStream();
				  int k;
				  while((k = inputStream.read()) != -1){
					  boas.write(k);
				  }
				  inputStream.close();
					  String jsonString = boas.toString("UTF-16LE");
					  AgentLogger.printLog(3, "AgentRequestHandler:: got Immediate response jsonString = "+jsonString);
					 if(jsonString.length() > 0){ 
					  Map map = AgentDetailsUtil.jsonToMap(jsonString);
					  // Workflow instant data is stored whole for the waiting caller; its request
					  // row is not removed here.
					  if ("INSTDATA_TYPE_WF".equals(action)) {
						  resultMap.put(requestId, map);
					  }else if(action.equals("DEVICE_INVENTORY_UPDATE")){
						  // Replies with a timeDiff header computed from the agent's reported time
						  // stamp.
						  if(map.containsKey("timeStamp")){
						     response.setHeader("timeDiff", AgentUtil.getInstance().updateAgentServerTimeDiff(agentKey,(String)map.get("timeStamp")));
						  }
						  // IP, RAM and disk inventory are updated only when dynamic IP update is
						  // allowed and the device is monitored through an agent.
						  if(map.containsKey("IpAddress") && AgentConstants.isDynamicIPUpdateAllowed){
		                            String deviceMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
		                            if(deviceMoName != null && APIUtil.getInstance().isAgentMonitoredDevice(deviceMoName)) {
                                      Properties devInvtProps = new Properties();
                                      devInvtProps.setProperty("IpAddress", (String)map.get("IpAddress"));
                                      devInvtProps.setProperty("ipAddressList", (String)map.get("ipAddressList"));
                                      String ramSize=(String)map.get("ramSize");
                                      String HardDiskSize=(String)map.get("diskSize");
                                      	if(ramSize!=null && !"".equals(ramSize)){
                                          // RAM is converted with size mode 0 and disk with mode 1
                                          // before being stored as text.
                                          devInvtProps.setProperty("ramSize", String.valueOf(AgentUtil.sizeConvertion(Long.parseLong(ramSize),0)));
                                      }

                                      if(HardDiskSize!=null && !"".equals(HardDiskSize)){
                                          devInvtProps.setProperty("diskSize",String.valueOf(AgentUtil.sizeConvertion(Long.parseLong(HardDiskSize),1)));
		                                }
		                            APIUtil.getInstance().UpdateDevInventProps(deviceMoName, devInvtProps);
		                          }
						  }
						
					  }else if(action.equals("INSTNOTIFY")){
					      AgentDetailsUtil.getInstance().processJSONString(map,null);
					  }else if("WF_SCRIPT_TASK".equals(action) || (action.equals("EXECUTE_SCRIPT") && map.containsKey("MONITOR_NAME") && "SCRIPT_TESTMONITOR".equals((String)map.get("MONITOR_NAME")))){
					      // The id was recorded when the NTP test was rewritten as a script;
					      // removing it here means a second response with the same id takes the
					      // generic script path.
					      if(ntpTestMonitorRequests.containsKey(requestId)){
					      	        String ntpMonName = ntpTestMonitorRequests.remove(requestId);
					      	        Properties ntpResult = new Properties();
						try {	
								// Output is taken from OUTPUTDATA, then "data", then from the
								// first map of a list stored under the monitor name, whose entries
								// are copied as properties.
								String outputData = (String) map.get("OUTPUTDATA");
								if (outputData == null) {
									outputData = (String) map.get("data");
								}
								if (outputData == null) {
									Object scriptOutput = map.get(ntpMonName);
									if (scriptOutput instanceof List && !((List) scriptOutput).isEmpty()) {
										Map dataMap = (Map) ((List) scriptOutput).get(0);
										if (dataMap != null && !dataMap.isEmpty()) {
											for (Object key : dataMap.keySet()) {
												ntpResult.setProperty(key.toString(), String.valueOf(dataMap.get(key)));
											}
										}
									}
								}
								// The agent error text comes from ERRORMSG, or from WMISTATUS when
								// ERRORMSG is absent.
								String errMsg = (String) map.get("ERRORMSG");
								if (errMsg == null) {
									errMsg = (String) map.get("WMISTATUS");
								}
								
								// Lines are scanned only when nothing was taken from the list. For
								// example, the line "NTPTimeDrift 0.35" yields property
								// NTPTimeDrift=0.35; lines with other prefixes are ignored.
								if (ntpResult.isEmpty() && outputData != null && !outputData.trim().isEmpty()) {
									String[] lines = outputData.split("\n");
									for (String line : lines) {
										line = line.trim();
										if (line.startsWith("NTPTimeDrift") || line.startsWith("NTPSyncStatus")) {
											String[] parts = line.split("\\s+");
											if (parts.length >= 2) {
												ntpResult.setProperty(parts[0], parts[1]);
											}
										}
									}
								}
								
								// An empty result gets the agent's error when one was reported and
								// is not "NO ERROR", and a generic message otherwise, so the
								// waiter never receives empty properties.
								if (ntpResult.isEmpty() && errMsg != null && !"NO ERROR".equalsIgnoreCase(errMsg)) {
									ntpResult.setProperty("ErrMsg", errMsg);
								} else if (ntpResult.isEmpty()) {
									ntpResult.setProperty("ErrMsg", "No valid NTP output received from agent");
								}
							} catch (Exception ntpEx) {
								AgentLogger.printErr(1, "[NTP-TestMonitor] Error parsing NTP test response for requestId=" + requestId + ", monitor=" + ntpMonName, ntpEx);
								ntpResult.setProperty("ErrMsg", "Error parsing NTP test monitor response");
							}
							AgentLogger.printLog(3, "[NTP-TestMonitor] Parsed response for requestId=" + requestId + ", monitor=" + ntpMonName + ", result=" + ntpResult);
							// Result stored, then the request removed, so the purge thread will
							// drop the result if nobody collects it.
							resultMap.put(requestId, ntpResult);
							deleteAgentRequestsFromDO(requestId);
					     } else {
						    		// processJSONString fills the vector; its first element
						    		// becomes the result, and an empty vector gives an empty map.
						    		Vector stResult = new Vector();
									AgentDetailsUtil.getInstance().processJSONString(map,stResult);
									if(stResult.isEmpty()){
									    resultMap.put(requestId, new HashMap());
									}else{
									    resultMap.put(requestId, (Map)stResult.get(0));  
									}
									// Only EXECUTE_SCRIPT removes its row here; workflow script
									// tasks leave their rows in place.
									if(action.equals("EXECUTE_SCRIPT")){
										deleteAgentRequestsFromDO(requestId);
									}
						     }
					  }else if(action.equals("WSBUFFER_DATATRANSFER")){
							// The agent key inside the payload identifies the data's source and is
							// removed before the remaining entries are processed as realtime data.
							String agentKeyInRTD=(String)map.remove("agentKey");
							Properties wsData = new Properties();
							wsData.putAll(map);
							processAgentRealTimeData(wsData, agentKeyInRTD);
							// The poster's pending monitoring requests go back in the same HTTP
							// response.
							String jsonReqString = setMonConfigInJsonStr(agentKey, "MONITORING");
							setJsonDataInResponse(request, response, jsonReqString, "MONITORING");
					  }else if(action.equals("INTERFACE_DISCOVERY")){
						String deviceMOName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
						if (deviceMOName != null) {
							   String monitorName = (String)map.remove("MONITOR_NAME");
							   TreeMap result = RediscoverInterfaces.getInstance().processInterfaceDiscoveryForAgent(map,deviceMOName, monitorName);
							   // A response without a request id comes from a scheduled discovery,
							   // so no result is stored and nothing is deleted.
							   if (requestId != null ) {
								   resultMap.put(requestId, result);
								   deleteAgentRequestsFromDO(requestId);
								   } else {
								   AgentLogger.printLog(3, "AGENT REQUEST RESPONSE :: Interface Scheduled Discovery completed for device "+deviceMOName);
								   }
							  }
					  } else {
					        Vector result = new Vector();
						  	// The request type is looked up using the AGENT_REQUEST_ID carried in
						  	// the payload; null when that row is already gone, in which case no
						  	// result is stored.
						  	String requestID = (String) map.remove("AGENT_REQUEST_ID");
						  	String requestTypeFromDO = getReqColumnDataFromDO(requestID,"REQUEST_TYPE");
						  	if(requestTypeFromDO != null){
							    String errorMsg = (String)map.get("ERRORMSG");
							    errorMsg = errorMsg == null ? (String) map.get("WMISTATUS") : errorMsg;
							    // A reported agent error takes priority over all parsing. For the
							    // TEST_MONITOR action nothing is stored, so that waiter ends by
							    // timeout.
							    if(errorMsg != null && !errorMsg.equalsIgnoreCase("NO ERROR")){
							    	if(!action.equals("TEST_MONITOR")){
								    	Map toRetProp = new HashMap();
								    	toRetProp.put("ErrMsg", errorMsg);
								    	resultMap.put(requestId, toRetProp);
									    }
								}else if (requestTypeFromDO.indexOf("DISCOVER_SERVICES") != -1) {
									// indexOf matching means any request type containing the
									// substring takes this branch.
									TreeMap servicesList = new TreeMap();
									if (map.containsKey("List_WindowsServices")) {
										List list = (List) map.get("List_WindowsServices");
										if (list != null) {
											Iterator it = list.iterator();
											while (it.hasNext()) {
												Map serviceInfo = (Map) it.next();
												Properties serviceProp = new Properties();
												// Name and DisplayName are trimmed; an entry without
												// them throws, and the outer catch removes the
												// request.
												String serviceName = ((String) serviceInfo.get("Name")).trim();
												String displayName = ((String) serviceInfo.get("DisplayName")).trim();
												String status = (String) serviceInfo.get("Started");
												// Disabled start mode wins; otherwise a service
												// counts as running unless its ProcessId is "0".
												if (((String) serviceInfo.get("StartMode")).equalsIgnoreCase("Disabled")) {
													status = "Disabled";
												} else {
													status = ((String) serviceInfo.get("ProcessId")).equals("0") ? "False" : "True";
												}
												serviceProp.setProperty("serviceName", serviceName);
												serviceProp.setProperty("displayName", displayName);
												serviceProp.setProperty("status", status);
												// Keys such as "Print Spooler::Spooler" keep the
												// TreeMap sorted by display name.
												servicesList.put(displayName + "::" + serviceName, serviceProp);
											}
										}
									} else if (map.containsKey("ListWindowsService_Rule")) {
										servicesList.put("ListWindowsService_Rule", map.get("ListWindowsService_Rule"));
									}

									AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Windows Services List From Agent : " + servicesList);
									resultMap.put(requestId, servicesList);
								} else if (requestTypeFromDO.indexOf("DISCOVER_PROCESS") != -1) {
								        Map processData = null;
								        // A full process list is sent back as a copy of the whole
								        // response map; a name-only list is sent on its own.
								        if(map.containsKey("Process_List")){
								            processData = (Map)((HashMap)map).clone();
							      	    }else if(map.containsKey("Process_NameList")){
							      	        processData = new HashMap();
								            processData.put("Process_NameList", (Object)map.get("Process_NameList"));
								        }
										resultMap.put(requestId, processData);
								}else if(action.equals("EXECUTE_SCRIPT")){
								      String fileObj = (String)map.get("FILEMONITOR");
								      String monName = "FILEMONITOR";
								      // FOLDERMONITOR is checked before FILEMONITORREGEX, and
								      // FILEMONITOR is the fallback; the chosen value is a JSON
								      // string whose inner map under the monitor name becomes the
								      // result.
								      if(map.containsKey("FOLDERMONITOR")){
								          fileObj = (String)map.get("FOLDERMONITOR");	  
								          monName = "FOLDERMONITOR";
								      }else if(map.containsKey("FILEMONITORREGEX")){
								          fileObj = (String)map.get("FILEMONITORREGEX");	  
								          monName = "FILEMONITORREGEX";
								      }
								      Map toRet = null;
								      // No payload, a payload starting with "Error::", and
								      // unparsable JSON each store a distinct ErrorMsg, so the
								      // waiter always gets a map.
								      if(fileObj == null){
								          toRet = new HashMap();
								          toRet.put("ErrorMsg","Error:: Missing File Monitor Data");
								          resultMap.put(requestId, toRet);
								      }else if(fileObj.startsWith("Error::")){
								          toRet = new HashMap();
								          toRet.put("ErrorMsg","Error Occured while getting File Data");
								          resultMap.put(requestId, toRet);
								          AgentLogger.printLog(4, "AgentRequestHandler::Response:FILEMONITOR:: Script Execution failed::"+fileObj);
								      }else{
								          try{
								              toRet = AgentDetailsUtil.jsonToMap(fileObj);
								              resultMap.put(requestId, (Map)toRet.get(monName));
								          }catch(Exception e){
								              toRet = new HashMap();
								              toRet.put("ErrorMsg","Error Occured while Parsing File Data");
								              resultMap.put(requestId, toRet);
								              e.printStackTrace();
								          }
								      }
						        }else if (requestTypeFromDO.indexOf("RESTART_SERVICE") != -1) {
									// Only the first action entry of the restart list is returned;
									// an absent or empty list stores nothing.
									List list = (List) map.get("RESTART_SERVICE");
									if(list != null && ! list.isEmpty()){
										Map servAction = (Map) list.get(0);
										resultMap.put(requestId, servAction);
									}
								} else if (requestTypeFromDO.indexOf("PROPERTY_UPDATE") != -1) {
									Map propMap = new HashMap();
									// The monitor name comes from the child WMI row, which is
									// still present because the request is removed only after this
									// branch.
									Criteria crit = new Criteria(new Column("WMIQUERYREQUESTDETAILS", "AGENT_REQUEST_ID"),new Long(requestId), 0);
									String monitorName = (String) agentRequestDO.getValue("WMIQUERYREQUESTDETAILS","MONITOR_NAME", crit);
									if(monitorName != null){
										List monData = (List)map.get(monitorName);
	
										// Domain controller properties combine the first WMI entry
										// with any FSMO properties the agent sent.
										if(monitorName.equals("DCObject_Properties")){
											if(monData != null && !monData.isEmpty()) {
											      propMap.put("ADPROPS_WMI", (Map)monData.get(0));
											 }
											if(map.containsKey("AD_FSMOPROPS")){
												propMap.put("ADPROPS_FSMO", map.get("AD_FSMOPROPS"));
											}
										} else if(monitorName.equals("EVTLOG_CUSTOM_RULE")){
											propMap.put(monitorName, monData);
										} else if(monitorName.equals("ACTIVE_PROCESS")){
											// For active processes the whole response map is
											// returned.
											propMap.put(monitorName, map);
										}else{
										if(monData != null && !monData.isEmpty()){
										     // A single value from the agent still arrives wrapped in an array;
										     // unwrap it so a plain value is returned.
										     if(monData.size() == 1 && ((Map)monData.get(0)).size() == 1 && ((Map)monData.get(0)).containsKey(monitorName)){
										         propMap.put(monitorName, ((Map)monData.get(0)).get(monitorName));
										     }else{
										         propMap.put(monitorName,monData );
										     }
										}else{
												// An empty value list produces an ErrMsg rather than
												// an empty result.
												propMap.put("ErrMsg", "Unable to Process the Value since of null data from agent for "+monitorName);
											}
										}
	
									}
									// An Update call applies the collected properties directly and
									// stores no result; ACTION_TO_CALL must be present in the
									// response, otherwise this throws.
									if (monitorName != null && monitorName.equals("DCObject_Properties") && ((String)map.get("ACTION_TO_CALL")).equals("Update"))
									{
									    AgentUtil.getInstance().queryAndSetPropertiesForDC(agentKey,propMap);
									}else{
									    resultMap.put(requestId, (Object) propMap);
									}
								} else if (requestTypeFromDO.indexOf("REAL_TIME_MONITOR") != -1) {
									// Realtime data is only processed for storage; no result is
									// stored.
									Boolean resCode = AgentDetailsUtil.getInstance().processJSONString(map,result);
								} else if (requestTypeFromDO.indexOf("TEST_MONITOR") != -1) {
									Boolean resCode = AgentDetailsUtil.getInstance().processJSONString(map,result);
									AgentLogger.printLog(3, "AgentRequestHandler: Test monitor result = "+result);
									Properties prop = new Properties();
									String errMSG = null;
									
									// ErrMsg is set when processing fails, when the first element
									// is an ERRORCODE string, when the result is empty, or when
									// nothing was collected.
									if(!resCode){
									    errMSG = "Error Occured on Processing the Agent Data";
									}else if(result != null && !result.isEmpty()){
									        if(result.firstElement() instanceof String && ((String)result.firstElement()).indexOf("ERRORCODE:") != -1){
									            errMSG = (String)result.firstElement();
									        }else{
									            // result holds CollectedInfo / PolledData pairs
									            for(int index = 0; index < result.size(); index += 2){
										               CollectedInfo info = (CollectedInfo)result.get(index);
										               AgentLogger.printLog(3, "AgentRequestHandler: instance = "+info);
										               PolledData pd = (PolledData)result.get(index+1);
										               // community is removed from a copy of the
										               // polled-data properties, used only for logging.
										               Properties pr = (Properties)pd.getProperties().clone();
										               pr.remove("community");
										               AgentLogger.printLog(3, "AgentRequestHandler: Polled Data props  = "+ pr);
										               if(info != null){
												           Vector instances = info.getInstances(pd.getKey());
			                                               Vector values = info.getValue(pd.getKey());
			                                               AgentLogger.printLog(3, "AgentRequestHandler: values = "+ values);
			                                               AgentLogger.printLog(3, "AgentRequestHandler: instances = "+ instances);
			                                               // Instances and values are paired by position, so
			                                               // both vectors are expected to have the same length.
			                                               if(instances != null && values != null ){
			                                                   for(int i = 0; i< instances.size(); i++){
			                                                       prop.setProperty(instances.get(i).toString(),values.get(i).toString());
			                                                    }
			                                           }
										            }
									        }
									        if(prop.size() < 1){
											    errMSG = "Error Occured on Storing the Agent data";
										    }
									    }
									}else{
										errMSG = "Error Occured on Processing the Agent Data";
									}
	
									if(errMSG != null){
										prop.setProperty("ErrMsg", errMSG);
									}
									resultMap.put(requestId, prop);
								}
						  	}

							// Every request handled in this fallback branch is removed, whether or
							// not a result was stored.
							deleteAgentRequestsFromDO(requestId);
					  }
				}
				
			 }
			 AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ------------------------------- PROCESSED RESPONSE SUCCESSFULLY, AGENT : " + agentKey + " --------------------------------");
		 }
		 catch (Exception e)
		 {
			 AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception while handling response from agent ******************* ");
			 // A failure also removes the request, so a response that cannot be processed is not
			 // offered again.
			 deleteAgentRequestsFromDO(requestId);
			 e.printStackTrace();
		 }
	 }

	public void handleRequest(HttpServletRequest request, HttpServletResponse response)
	{

		try
		{
			String agentKey = request.getParameter("agentKey");
			String action = request.getParameter("action");
			// A request with an action parameter is an agent response; without one it is a poll
			// for pending work.
			if (action != null)
			{
				AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Going To Process Response From Agent : " + agentKey);
				handleAgentResponse(request, response);
			}
			else
			{
				AgentLogger.printLog(3, "================================= AGENT REQUEST RESPONSE : MONITORING AGENT " + agentKey + " IS REQUESTING JOB =================================");
				sendRequestListToAgent(request, response);
			}
		}
		catch (Exception e)
		{
			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ****************** Exception While Handling Request From Agent ******************");
			e.printStackTrace();
		}
	}

	public Long addRequestDetails(Properties requestDetails) throws Exception
	{

		Long requestIdToReturn = null;
		Long moId = null;
		try
		{
			// MOID priority: snmpAgentKey, then snmpDeviceKey, then wmiAgentKey, then agentKey.
			// AGENT_KEY always comes from agentKey, which must be numeric.
			if (requestDetails.getProperty("snmpAgentKey") != null)
			{
				moId = Long.valueOf(requestDetails.getProperty("snmpAgentKey"));
			}
			else if (requestDetails.getProperty("snmpDeviceKey") != null)
			{
				moId = Long.valueOf(requestDetails.getProperty("snmpDeviceKey"));
			}
			else if (requestDetails.getProperty("wmiAgentKey") != null)
			{
				moId = Long.valueOf(requestDetails.getProperty("wmiAgentKey"));
			}
			else
			{
				moId = Long.valueOf(requestDetails.getProperty("agentKey"));
			}

			// A new id from the shared counter; child rows added by sendRequest reuse it.
			requestIdToReturn = getAgentRequestId();
			Row requestDetailsRow = new Row("AGENTREQUESTDETAILS");
			requestDetailsRow.set("AGENT_REQUEST_ID", requestIdToReturn);
			requestDetailsRow.set("REQUEST_TYPE", requestDetails.get("REQUEST_TYPE").toString());
			requestDetailsRow.set("MOID", moId);
			requestDetailsRow.set("AGENT_KEY", Long.valueOf(requestDetails.get("agentKey").toString()));
			// CREATED_TIME is the start point for the expiry thread's timeout check.
			requestDetailsRow.set("CREATED_TIME", System.currentTimeMillis());
			requestDetailsRow.set("MODIFIED_TIME", System.currentTimeMillis());
			requestDetailsRow.set("EXECUTION_RETRY", "1");
			if(requestDetails.getProperty("actionToCall") != null){
				requestDetailsRow.set("ACTION_TO_CALL", requestDetails.getProperty("actionToCall"));
			}else{
				// ACTION_TO_CALL defaults to the text "false" when the caller supplies none.
				requestDetailsRow.set("ACTION_TO_CALL", "false");
			}
			agentRequestDO.addRow(requestDetailsRow);
			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Row added in the Data Object For " + requestDetails.get("REQUEST_TYPE").toString() + " Request : " + requestDetailsRow);

			return requestIdToReturn;
		}
		catch (Exception e)
		{
			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ****************** Exception While Adding Request Details ******************");
			e.printStackTrace();
			throw e;
		}
	}

	private boolean checkRequestDuplicationAndProceed(Properties requestDetails)
	{

		String requestType = null;
		Long agentKey = null;

		try
		{
			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Check Request Duplication Input Properties For Comparison : " + requestDetails);

			requestType = requestDetails.get("REQUEST_TYPE").toString();
			agentKey = Long.valueOf((String) requestDetails.get("agentKey"));

			// Duplicates are checked for types without a child table and for types whose
			// duplicationAllowed is false; other types may queue any number of copies.
			if (agentREQTYPESNOCHILDTABLE.contains(requestType) || !Boolean.parseBoolean(((HashMap) (agentRequestTypes.get(requestType))).get("duplicationAllowed").toString()))
			{
				// A match requires the same MOID, compared with the agentKey value, and the same
				// request type among the queued rows.
				Criteria crit = new Criteria(new Column("AGENTREQUESTDETAILS", "MOID"), agentKey, 0);
				crit = crit.and(new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE"), requestType, 0);

				synchronized (agentRequestDO)
				{
					AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Locking The Data Object For Checking Whether The Request Is Duplicated ");
					if (agentRequestDO.getRows("AGENTREQUESTDETAILS", crit).hasNext())
					{
						AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Check Request Duplication and Proceed : false");
						AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Releasing The Data Object After Validating Request Duplication");
						return false;
					}
					AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Releasing The Data Object After Validating Request Duplication. Details : " + requestDetails);
				}
			}
		}
		catch (Exception e)
		{
			AgentLogger.printErr(3, "AGENT REQUEST RESPONSE : ****************** Exception While Validating Whether The Agent Request Is Duplicated ******************", e);
			// Any failure, including a type absent from agentRequestTypes, returns false, which
			// sendRequest reports as a duplicate.
			return false;
		}
		AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Check Request Duplication and Proceed : true");
		return true;
	}

	/**
	 * Synchronized on the handler, so the duplicate check and the row inserts of two callers never
	 * interleave.
	 */
	public synchronized String sendRequest(Properties requestDetails)
	{
		// On a central server no request is queued and null is returned.
		if(NmsUtil.isCentral){
			AgentLogger.printLog(3,"AgentRequestHandler.sendRequest() :: Restricting the agent requests for Central Edition");
			return null;
		}
		Long requestId = null;
		String agentKey = (String) requestDetails.get("agentKey");

		try
		{
			String requestType = (String) requestDetails.get("REQUEST_TYPE");
			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ---SEND " + requestType + " REQUEST FOR AGENT : " + agentKey + "---");

			// These lifecycle requests first remove every pending request for the agent, including
			// its queryconf file and checksum.
			if (requestType.equals("UNMANAGE_DEVICE") || requestType.equals("MANAGE_DEVICE")||requestType.equals("START_MONITORING")|| requestType.equals("DELETE_DEVICE") || requestType.equals("RESTART_AGENT")|| requestType.equals("REINSTALL_AGENT") || requestType.equals("DEVICE_DOWNTIME"))
			{
				deleteAgentRequests(agentKey);
			}

			// MANAGE_DEVICE is queued as DOWNLOAD_QUERYCONF, and the caller's properties are
			// changed to match, so the duplicate check and the child row use the new type.
			if (requestType.equals("MANAGE_DEVICE"))
			{
				requestType = "DOWNLOAD_QUERYCONF";
				requestDetails.setProperty("REQUEST_TYPE", requestType);
			}

			// The agent is still notified on a duplicate, so it polls and collects the request
			// already queued.
			if (!checkRequestDuplicationAndProceed(requestDetails))
			{
				notifyAgent(agentKey,requestType);
				AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : " + requestType + " REQUEST DUPLICATED FOR AGENT : " + agentKey);
				return "AGENT_REQUEST_DUPLICATED";
			}

			if (requestType != null)
			{
				// Test and realtime monitors add their parent row only after their child data is
				// known, so a failed lookup leaves no orphan parent row.
				if (!requestType.equals("TEST_MONITOR") && !requestType.equals("REAL_TIME_MONITOR"))
				{
					requestId = addRequestDetails(requestDetails);
					
					if(requestId == null){
						return null;
					}
				}

				if (requestType.equals("TEST_MONITOR") || requestType.equals("REAL_TIME_MONITOR"))
				{
					String graphKey = (String) requestDetails.get("graphKey");
					
					// NTP monitors need no WMI query, so the child row carries empty query and
					// namespace and only the monitor name.
					if (graphKey != null &&
							(graphKey.contains("WMI-NTPTimeDrift") || graphKey.contains("WMI-NTPSyncStatus"))) {
						requestId = addRequestDetails(requestDetails);
						if(requestId == null){
							return null;
						}
						
						Row wmiQueryRequestRow = new Row("WMIQUERYREQUESTDETAILS");
						wmiQueryRequestRow.set("AGENT_REQUEST_ID", requestId);
						wmiQueryRequestRow.set("WMIQUERY", "");
						wmiQueryRequestRow.set("MONITOR_NAME", graphKey);
						wmiQueryRequestRow.set("NAME_SPACE", "");
						agentRequestDO.addRow(wmiQueryRequestRow);
						AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : NTP Monitor test request added for " + graphKey);
					} else {

					List wmiQueries = AgentDetailsUtil.getInstance().deviceSpecificWMIMonitorList((String) requestDetails.get("agentDevMoName"),graphKey);

					// Returns null when the device has no WMI query for the graph, before any row
					// is added.
					if (wmiQueries.isEmpty())
					{
						AgentLogger.printLog(3, "AgentRequestHandler: Unable to get WMI query for device = " + agentKey + ", graphPDKey =" + graphKey);
						return null;
					}

					requestId = addRequestDetails(requestDetails);
					
					if(requestId == null){
						return null;
					}

					Map wmiQueryMap = (Map) wmiQueries.get(0);
					Row wmiQueryRequestRow = new Row("WMIQUERYREQUESTDETAILS");
					wmiQueryRequestRow.set("AGENT_REQUEST_ID", requestId);
					wmiQueryRequestRow.set("WMIQUERY", wmiQueryMap.get("WMIQUERY"));
					wmiQueryRequestRow.set("MONITOR_NAME", graphKey);
					wmiQueryRequestRow.set("NAME_SPACE", wmiQueryMap.get("NAMESPACE"));
					agentRequestDO.addRow(wmiQueryRequestRow);
					AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Row added in the Data Object For TEST_MONITOR Request : " + wmiQueryRequestRow);
				}
				}
				else if (requestType.equals("DISCOVER_PROCESS") || requestType.equals("DISCOVER_SERVICES")||requestType.equals("PROPERTY_UPDATE"))
				{
					// These discovery and property requests keep their query in the WMI child
					// table; the namespace defaults to ROOT\CIMV2.
					Row wmiQueryRequestRow = new Row("WMIQUERYREQUESTDETAILS");
					wmiQueryRequestRow.set("AGENT_REQUEST_ID", requestId);
					wmiQueryRequestRow.set("WMIQUERY", requestDetails.getProperty("WMIQUERY"));
					wmiQueryRequestRow.set("MONITOR_NAME", requestDetails.getProperty("MONITOR_NAME"));
					wmiQueryRequestRow.set("NAME_SPACE", requestDetails.getProperty("NAMESPACE","ROOT\\CIMV2"));
					agentRequestDO.addRow(wmiQueryRequestRow);
					AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Row added in the Data Object For " + requestType + " Request : " + wmiQueryRequestRow);
				}
				else if (requestType.equals("RESTART_SERVICE") || requestType.equals("INTERFACE_DISCOVERY"))
				{
					// Service restart and interface discovery share one child table, holding only
					// the service name.
					Row winActionRequestRow = new Row("WSMACTIONREQUESTDETAILS");
					winActionRequestRow.set("AGENT_REQUEST_ID", requestId);
					winActionRequestRow.set("SERVICE_NAME", requestDetails.get("SERVICE_NAME"));
					agentRequestDO.addRow(winActionRequestRow);
					AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Row added in the Data Object For RESTART_SERVICE Request : " + winActionRequestRow);
				}
				else if (requestType.equals("EXECUTE_SCRIPT"))
				{
					// FILENAME and ARGUMENTS are stored as given; fetchRequestListForAgent decodes
					// them when the request is sent.
					Row scriptRequestRow = new Row("SCRIPTREQUESTDETAILS");
					scriptRequestRow.set("AGENT_REQUEST_ID", requestId);
					scriptRequestRow.set("FILENAME", requestDetails.get("FILENAME"));
					scriptRequestRow.set("ARGUMENTS", requestDetails.get("ARGUMENTS"));
					agentRequestDO.addRow(scriptRequestRow);
					AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Row added in the Data Object For EXECUTE_SCRIPT Request : " + scriptRequestRow);
				}
				else if (requestType.equals("DOWNLOAD_QUERYCONF"))
				{
					String downloadUrl = (String) requestDetails.get("DOWNLOAD_URL");
					// Backslashes become forward slashes; for example "a\b\q.zip" is stored as
					// "a/b/q.zip". A null URL throws here.
					downloadUrl = downloadUrl.replace('\\', '/');

					Row queryConfRow = new Row("QUERYCONFREQUESTDETAILS");
					queryConfRow.set("AGENT_REQUEST_ID", requestId);
					queryConfRow.set("DOWNLOAD_URL", downloadUrl);
					// Set only for SNMP devices, so fetchRequestListForAgent can tell SNMP
					// queryconf requests apart.
					if (requestDetails.get("snmpDeviceKey") != null)
					{
						queryConfRow.set("IS_SNMP_QUERY_CONF", Boolean.TRUE);
						queryConfRow.set("SNMP_AGENT_KEY", (String)requestDetails.get("snmpDeviceKey"));
					}
					agentRequestDO.addRow(queryConfRow);
					AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Row added in the Data Object For DOWNLOAD_QUERYCONF Request : " + queryConfRow);
				}
				else if (requestType.equals("DELETE_DEVICE"))
				{
					Row deleteRequestRow = new Row("DELETEREQUESTDETAILS");
					deleteRequestRow.set("AGENT_REQUEST_ID", requestId);
					deleteRequestRow.set("DEVICE_NAME", (String)requestDetails.get("agentKey"));
					agentRequestDO.addRow(deleteRequestRow);
					AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Row added in the Data Object For DELETE_DEVICE Request : " + deleteRequestRow);
				}
				else if (requestType.equals("SEC_SERVER_INFO"))
				{
					String resourceType = (String)requestDetails.get("OS");
					// The secondary server child row is added only when OS is null or starts with
					// "Windows"; other agents get the parent row alone.
					if(resourceType == null || resourceType.startsWith("Windows")){
						Row secondaryServRequestRow = new Row("SECONDARYSERVERDETAILS");
						secondaryServRequestRow.set("AGENT_REQUEST_ID", requestId);
						secondaryServRequestRow.set("SEC_SERVER_NAME", (String) requestDetails.get("SEC_SERVER_NAME"));
						secondaryServRequestRow.set("SEC_SERVER_IPADDRESS", (String) requestDetails.get("SEC_SERVER_IPADDRESS"));
						secondaryServRequestRow.set("SEC_SERVER_PORT", (String) requestDetails.get("SEC_SERVER_PORT"));
						secondaryServRequestRow.set("SEC_SERVER_PROTOCOL", (String) requestDetails.get("SEC_SERVER_PROTOCOL"));
						agentRequestDO.addRow(secondaryServRequestRow);
					}
				}
				else if(ITOMAgentConstants.SET_REQ_TYPES_COMMON_CHILDTABLE.contains(requestType)){
				    // JSON_DATA is stored as one column and expanded into separate keys by
				    // populateMapWithRowData when the request is sent.
				    Row commonChildTableRow = new Row("MonAgentRequestChildDetails");
                    commonChildTableRow.set("AGENT_REQUEST_ID", requestId);
                    commonChildTableRow.set("JSON_DATA", requestDetails.get("JSON_DATA"));
                    agentRequestDO.addRow(commonChildTableRow);
                    AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Row added in the Data Object For "+requestType+", Request : " + commonChildTableRow);
				}

				AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Successfully Added The Request With Request Id : " + requestId);
				// Push notification so the agent polls now instead of waiting for its next poll.
				notifyAgent(agentKey,requestType);
				AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : SEND REQUEST SUCCESSFUL FOR AGENT : " + agentKey);
			}
		}
		catch (Exception e)
		{
			AgentLogger.printErr(3, "AGENT REQUEST RESPONSE : ********************** Exception While Sending Request To The Agent : " + agentKey + ". Details : " + requestDetails, e);
		}
			// Logs the queue under the lock, on success and on failure alike.
			synchronized (agentRequestDO)
			{
				AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Data Object in Send Request : " + agentRequestDO);
			}

		// The new id as a string, or null when nothing was queued or an exception occurred.
		if (requestId == null) {
			return null;
		}
		return (Long.toString(requestId));
	}

	public Object sendRequestAndFetchResponseFromAgent(Properties requestDetails)
	{
		Object toReturn = null;
		try
		{

			String requestId = sendRequest(requestDetails);
			if(requestId == null){
				return null;
			}
			String requestType = (String)requestDetails.get("REQUEST_TYPE");
			// A duplicate becomes an ErrMsg result: Properties for TEST_MONITOR and a HashMap for
			// other types, without waiting.
			if (requestId.equals("AGENT_REQUEST_DUPLICATED")){
			    if(requestType.equals("TEST_MONITOR")){
			        Properties prop = new Properties();
			        prop.put("ErrMsg", "AGENT_REQUEST_DUPLICATED");
			        return prop;
			    }else{
			    	Map toErrRet = new HashMap();
			    	toErrRet.put("ErrMsg", "AGENT_REQUEST_DUPLICATED");
			        return toErrRet;
			    	
			    }
			}

			String agentKey = requestDetails.getProperty("agentKey");
			long reqTimeOutInms = 0;
			// Workflow requests wait REQUEST_TIMEOUT minutes (an Integer) or 5 minutes by default;
			// for example 3 gives 180000 ms. All other types wait 50000 ms.
			if("EXECUTE_ITWORKFLOW".equals(requestType)){
			   if( requestDetails.containsKey("REQUEST_TIMEOUT")){
				 reqTimeOutInms = ((Integer)requestDetails.get("REQUEST_TIMEOUT")) * 60 * 1000;
			    }else{
                        reqTimeOutInms = 5 *60 * 1000;
                    }
			}else{
			   reqTimeOutInms = 50000;
			}
			long requestCreatedTime = System.currentTimeMillis();
			
			// Checks resultMap once a second and blocks the calling thread until a result arrives
			// or the timeout passes.
			while (true)
			{
				if (resultMap.containsKey(requestId))
				{
					// remove ensures each result is handed out once and is not seen by the purge
					// thread later.
					toReturn = resultMap.remove(requestId);
					AgentLogger.printLog(3, "Result Fetched From The Agent Device -AgentKey " + agentKey + " For the Request Id " + requestId + " is : " + toReturn);
					break;
				}
				else if ((System.currentTimeMillis() - requestCreatedTime) > reqTimeOutInms)
				{
					AgentLogger.printLog(3, "Agent Request Time Out. No Response From The Device " + agentKey + " For requestType " + requestType + " For the Past : " + (System.currentTimeMillis() - requestCreatedTime) / 1000 + " seconds.");
					break;
				}
				else
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (Exception e){OpManagerLogger.printErr(4, "AgentRequestHandler:: Waiting for Response-Ignore this error", e);}
				}
			}
			// On timeout, a domain controller property request returns its request id string
			// instead of null.
			if(toReturn == null && "DCObject_Properties".equals(requestDetails.getProperty("MONITOR_NAME"))){
			    toReturn = requestId;
			}
		}
		catch (Exception e)
		{
			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ********************** Exception While Sending Request And Fetching Response From Agent. Details :: " + requestDetails);
			e.printStackTrace();
			return null;
		}
		return toReturn;
	}


	public void setAndDeleteAgentRequest(String agentRequestID, String requestType) {
		setAndDeleteAgentRequest(agentRequestID, requestType, null, true);
	}
	
	public void setAndDeleteAgentRequest(String agentRequestID, String requestType, Map dataMap, boolean deleteRequest) {
		try {
			// With no data supplied, the result is {requestType: "SUCCESS"}.
			if(dataMap == null){
				dataMap = new HashMap();
				dataMap.put(requestType, "SUCCESS");
			}
			resultMap.put(agentRequestID, dataMap);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Callers pass false when the row was already removed or must stay queued.
		if (deleteRequest) {
			deleteAgentRequestsFromDO(agentRequestID);
		}
	}

	private boolean deleteAgentRequestsInDB()
	{

		try
		{
			// Deletes the matching AGENTREQUESTDETAILS rows directly in the database;
			// agentRequestDO is not touched.
			Criteria delCrit = new Criteria(new Column("AGENTREQUESTDETAILS", "AGENT_REQUEST_ID"), new Long(-1), 1);
			DataAccess.delete(delCrit);
			return true;
		}
		catch (Exception e)
		{
			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception while Deleting Agent Requests Present In DB ******************* ");
			e.printStackTrace();
			return false;
		}
	}

	public boolean deleteAgentRequestsFromDO(String requestId)
	{
		// A null id is a no-op returning false; a non-numeric id makes parseLong throw and also
		// returns false.
		if(requestId == null) 
		{
			return false;
		}
		try
		{
			// A probe row holding only the primary key identifies the parent row to delete.
			Row agentRequestRow = new Row("AGENTREQUESTDETAILS");
			agentRequestRow.set("AGENT_REQUEST_ID", Long.parseLong(requestId));

			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Locking The Data Object And Deleting The Request " + requestId);
			synchronized (agentRequestDO)
			{
				agentRequestDO.deleteRow(agentRequestRow);
			}
			AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Releasing The Data Object After Deleting The Request " + requestId);
			return true;
		}
		catch (Exception e)
		{
			AgentLogger.printErr(3, "AGENT REQUEST RESPONSE : Exception while Deleting Agent Requests Present In The Data Object", e);
			return false;
		}
	}

	public boolean deleteAgentRequests(String agentKey)
	{
		return deleteAgentRequestsForReqType(null, agentKey);
	}

	public boolean deleteAgentRequestsForReqType(String[] requestTypes, String agentKey)
	{
		return deleteAgentRequestsForReqType(requestTypes, agentKey, true);
	}
	
	public boolean deleteAgentRequestsForReqType(String[] requestTypes, String agentKeys, boolean deleteCache)
	{
		StringTokenizer st = null;
		Criteria crit = null;
		Column moIdColumn = null;
		Column agentKeyColumn = null;
		Column requestTypeColumn = null;

		// A null key list returns false; a null type array means every type.
		if (agentKeys == null)
		{
			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Unable To Delete Requests From DO. The Input Parameters(requestType, agentKey) Are Null ");
			return false;
		}
		try
		{
			// Keys are comma-separated and handled one at a time. If a later key fails to parse,
			// the earlier keys' requests are already deleted and false is returned.
			st = new StringTokenizer(agentKeys, ",");
			moIdColumn = new Column("AGENTREQUESTDETAILS", "MOID");
			agentKeyColumn = new Column("AGENTREQUESTDETAILS", "AGENT_KEY");
			requestTypeColumn = new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE");

			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Locking The Data Object And Deleting The " + Arrays.toString(requestTypes) + " Requests For The Agent(s) : " + agentKeys);
			while (st.hasMoreTokens())
			{
				String moId = st.nextToken();
				int agentResourceType = AgentUtil.getAgentResourceType(moId);
				
				// A non-zero agent resource type matches on AGENT_KEY, and resource type 0 matches
				// on MOID.
				if(agentResourceType != 0)
				{
					crit = new Criteria(agentKeyColumn, Long.valueOf(moId), 0);
				}
				else
				{
					crit = new Criteria(moIdColumn, Long.valueOf(moId), 0);
				}

				if (requestTypes != null)
				{
					crit = crit.and(requestTypeColumn, requestTypes, 8);
				}

				synchronized (agentRequestDO)
				{
					agentRequestDO.deleteRows("AGENTREQUESTDETAILS", crit);
				}
				// The queryconf file and checksum are dropped when all types are deleted or
				// DOWNLOAD_QUERYCONF is among them.
				if(deleteCache){
				    if(requestTypes == null || Arrays.asList(requestTypes).contains("DOWNLOAD_QUERYCONF")){
	                    AgentUtil.getInstance();
                        AgentUtil.deleteJsonFile(moId);
                        removeQueryconfChecksum(moId);
	                }
				}
			}
			AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Releasing The Data Object After Deleting The " + Arrays.toString(requestTypes) + " Requests For The Agent(s) : " + agentKeys);
			return true;
		}
		catch (Exception e)
		{
			AgentLogger.printErr(3, "AGENT REQUEST RESPONSE : *** Exception while Deleting Agent Requests Present In The Data Object for agents : " + agentKeys, e);
			return false;
		}
	}

	private String getReqColumnDataFromDO(String requestId, String column)
	{
		// Returns null for a null id or column, a non-numeric id, or no matching row; the value is
		// cast to String.
		if(requestId == null || column == null) 
		{
			return null;
		}
		try
		{

			Criteria crit = new Criteria(new Column("AGENTREQUESTDETAILS", "AGENT_REQUEST_ID"), Long.parseLong(requestId), 0);
			return (String)agentRequestDO.getValue("AGENTREQUESTDETAILS", column, crit);
		}
		catch (Exception e)
		{
			AgentLogger.printErr(3, "AGENT REQUEST RESPONSE : ********************** Exception While Fetching Request Type From DO for requestId : "+requestId, e);
		}
		return null;
	}

	public Map getRequestIdforAgentReqTypes(String[] reqTypes, String agentKey)
	{
		Map reqMap = new HashMap();
		Iterator itr =null;
		try
		{
			// Groups the agent's queued request ids by type; for example rows 5 and 9 of
			// EXECUTE_SCRIPT give {EXECUTE_SCRIPT=[5, 9]}.
			Criteria crit = new Criteria(new Column("AGENTREQUESTDETAILS", "AGENT_KEY"), Long.parseLong(agentKey), 0);
			Criteria crit1 = new Criteria(new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE"), reqTypes, 8);
			crit = crit.and(crit1);
			synchronized (agentRequestDO)
			{
				itr = agentRequestDO.getRows("AGENTREQUESTDETAILS", crit);
			}
			AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : UnLocking The Data Object to fetch the Request ID From DO for Request Types : " +Arrays.toString(reqTypes)); 
			while (itr.hasNext())
			{
				try {
					
					Row agentRequestDetailsRow = (Row) itr.next();
					String reqType = agentRequestDetailsRow.get("REQUEST_TYPE").toString();
					
					// The first id for a type creates its list; later ids append to it.
					ArrayList<String> reqIdList = (ArrayList<String>) reqMap.get(reqType);
					
					if(reqIdList == null){
						reqIdList = new ArrayList<String>();
						reqIdList.add(agentRequestDetailsRow.get("AGENT_REQUEST_ID").toString());
						reqMap.put(reqType, reqIdList);
					}else{
						reqIdList.add(agentRequestDetailsRow.get("AGENT_REQUEST_ID").toString());
					}
			}	catch(Exception re) {
					AgentLogger.printErr(1, "AGENT REQUEST RESPONSE : Exception occured while fetching request id from Agent DO Object", re);
				}
			}
		}
		catch (Exception e)
		{
			AgentLogger.printErr(3, "AGENT REQUEST RESPONSE : ********************** Exception While Fetching Request ID From DO for Request Types : " + Arrays.toString(reqTypes), e);
		}
		return reqMap;
	}
	
	private void notifyAgent(String agentKey,String requestType){
		// Only agents whose resource type is 1 receive a push message; others find the request on
		// their next poll.
		if(AgentUtil.getAgentResourceType(agentKey) == 1){
		    AgentLogger.printLog(4, "NS:: Going to Notify the Agent:: Agentkey :: "+agentKey);
		    Properties prop = new Properties();
		    // Workflow requests are flagged as WorkFlow content and all others as Monitoring.
		    if("EXECUTE_ITWORKFLOW".equals(requestType)){
		        prop.setProperty("content", "WorkFlow");
		    }else{
			    prop.setProperty("content", "Monitoring");
			}
			prop.setProperty("clientID", agentKey);
			NSProvider.getInstance().sendMessage(prop);
		}
	}

	public boolean persistAgentRequests()
	{

		ArrayList requestsToPersist = null;
		try
		{
			requestsToPersist = new ArrayList();
			// Types with a positive timeOut, plus the types without a child table, are removed
			// before persisting, so only the remaining requests survive a restart.
			for (Object key : agentRequestTypes.keySet())
			{
				if (Integer.parseInt(((HashMap) (agentRequestTypes.get(key))).get("timeOut").toString()) > 0)
				{
					requestsToPersist.add(key);
				}
			}

			requestsToPersist.addAll(agentREQTYPESNOCHILDTABLE);

			Criteria crit = new Criteria(new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE"), (String[]) requestsToPersist.toArray(new String[requestsToPersist.size()]), 8);
			synchronized (agentRequestDO)
			{
				// The removal happens on the live queue, so those requests are gone from memory as
				// well as kept out of the database.
				agentRequestDO.deleteRows("AGENTREQUESTDETAILS", crit);
				AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Persisting The Following Agent Requests " + agentRequestDO);
				DataAccess.add(agentRequestDO);
			}
			
			return true;
		}
		catch (Exception e)
		{
			AgentLogger.printErr(3, "AGENT REQUEST RESPONSE : ******************* Exception While Persisting Agent Requests ******************* ", e);
			return false;
		}
	}

	public void shutDown()
	{
		try
		{
			// Persisting comes first, while the worker threads and the queue are still intact.
			persistAgentRequests();
			isRunnable = false;
			// A restart sets isRunnable back to true, so this handler's threads are stopped here.
			doCleanUpThread.interrupt();
			resultMapCleanUpThread.interrupt();
			requestLoggerThread.interrupt();
			// Pending results are dropped, so callers still waiting end by timeout.
			if (!resultMap.isEmpty())
			{
				resultMap.clear();
			}

			if (!agentSettingsCache.isEmpty())
			{
				agentSettingsCache.clear();
			}

			// Clearing the singleton lets the next getInstance run init and start threads again.
			if (handler != null) {
				handler = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public String getWindowsVersion(String ver, String oid)
	{
		// An "xp professional" substring returns Windows XP without parsing.
		if (ver.toLowerCase().indexOf("xp professional") != -1)
		{
			return "Windows XP";
		}
		float version = 0;
		long buildNum = 0;
		String temp = null;
		StringTokenizer toks = new StringTokenizer(ver);
		while (toks.hasMoreTokens())
		{
			temp = toks.nextToken();
			// The token after "version" is parsed as a float; for 6.0 and above, the token after
			// that is skipped and the next one is read as a build number. For example "Version 6.1
			// (Build 7601" gives version 6.1 and build 7601.
			if (temp.compareToIgnoreCase("version") == 0)
			{
				Float f = new Float(toks.nextToken());
				version = f.floatValue();
				if (version >= 6.0)
				{
					if (toks.hasMoreTokens())
					{
						toks.nextToken();
						if (toks.hasMoreTokens())
						{
							buildNum = new Long(toks.nextToken()).longValue();
						}
					}
				}
				break;
			}
		}

		// Overwritten by every branch below. Text without a "version" token leaves version at 0
		// and ends as Windows NT.
		String type = "Windows 2000";
		if (version < 0)
		{
			type = "Windows 95";
		}
		else if (version >= 6.1f)
		{
			// At 6.1 or above, either of the two listed OIDs selects the server name; any other
			// OID gives the desktop name.
			if (oid.equals(".1.3.6.1.4.1.311.1.1.3.1.3") || oid.equals(".1.3.6.1.4.1.311.1.1.3.1.2"))
			{
				type = "Windows 2008 R2";
			}
			else
			{
				type = "Windows 7";
			}
		}
		else if (version >= 6.0)
		{
			if (oid.equals(".1.3.6.1.4.1.311.1.1.3.1.3") || oid.equals(".1.3.6.1.4.1.311.1.1.3.1.2"))
			{
				type = "Windows 2008";
			}
			else
			{
				type = "Windows Vista";
			}
		}
		else if (version >= 5.2f)
		{
			type = "Windows 2003";
		}
		else if (version >= 5.1f)
		{
			type = "Windows XP";
		}
		else if (version >= 5.0f)
		{
			type = "Windows 2000";
		}
		else
		{
			// Any version below 5.0, including the default 0, maps to Windows NT.
			type = "Windows NT";
		}
		return type;
	}

	public void populateInstanceData(Map mapFromAgent)
	{
		int oidCount = 0;
		Map displayColumnMap = null;
		Map indexColumnMap = null;
		Long pollId = null;
		DataObject dataObject = null;
		String displayColumn = null;
		String indexColumn = null;

		try 
		{
			dataObject = DataAccess.constructDataObject();
			// The first token is the display column OID; every later token overwrites indexColumn,
			// so with more than two tokens the last one wins. For example "A,B" gives display A
			// and index B.
			StringTokenizer st = new StringTokenizer(mapFromAgent.get("OID").toString(), ",");
			while (st.hasMoreTokens())
			{
				// First oid is the display column oid, the following one the index column oid.
				if (oidCount == 0)
				{
					displayColumn = st.nextToken();
				}
				else
				{
					indexColumn = st.nextToken();
				}
				oidCount++;
			}

			displayColumnMap = (Map) mapFromAgent.get(displayColumn);
			indexColumnMap = (Map) mapFromAgent.get(indexColumn);
			// A missing OID or ID entry throws and is caught below, so no rows are stored.
			pollId = Long.valueOf(mapFromAgent.get("ID").toString());

			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Following Are The Instance Data For The Poll Id " + pollId);
			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Display Column Oid : " + displayColumn + " Display Column Map : " + displayColumnMap);
			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Index Column Oid : " + indexColumn + " Index Column Map : " + indexColumnMap);

			if (displayColumnMap != null && indexColumnMap != null)
			{
				for (Object key : indexColumnMap.keySet())
				{
					// Each index value v becomes instance ".v", and the display value is looked up
					// under displayColumn plus that suffix; for example v=3 reads key "A.3".
					String indexValue = "." + indexColumnMap.get(key).toString();
					Object displayValue = displayColumnMap.get(displayColumn + indexValue);
					if(indexValue != null && displayValue != null){
						Row instanceDataRow = new Row("InstanceData");
						instanceDataRow.set("POLLID", pollId);
						instanceDataRow.set("INSTANCE", indexValue);
						instanceDataRow.set("VALUE", displayValue);
						dataObject.addRow(instanceDataRow);
						AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Populating Instance Data For The Poll Id " + pollId + " INSTANCE : " + indexValue + " VALUE : " + displayValue);
					}
				}
				// All rows are written in one add; an entry without a display value is skipped.
				DataAccess.add(dataObject);
				dataObject = null;
			}
			else
			{
				AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Unable to Populate Instance Data For The Poll Id " + pollId + " Since Response For The Index Or Display Oid is null");
			}
		}
		catch (Exception e)
		{
			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception While Populating Instance Data For The Poll Id : " + pollId + " ******************* ");
			e.printStackTrace();
			dataObject = null;
		}
	}

public void printDataObject(){

	// Locked so the dump is not taken while another thread changes the queue.
	synchronized (agentRequestDO)
	{
		AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : PRINTING THE DATA OBJECT FOR DEBUGGING : " + agentRequestDO);
	}
}


/**
 * Static and synchronized, so concurrent reloads do not interleave their writes to
 * agentSettingsCache. Entries already cached for keys no longer in the file keep their old values.
 */
public static synchronized void readTheConfFile(){
	String line = null;
	String proxyPass = null;
	boolean auditNeeded = false;
	boolean isCheckViolated = false;
	try{

		  File ff = new File(FileConstants.AGENT_SETTINGS_CONF);
		  // An absent file changes nothing and writes no audit entry.
		  if(! ff.exists())  return;
		  APIUtil util = APIUtil.getInstance();
		  // Only these keys are cached; a well-formed line with any other key is ignored without
		  // counting as a violation.
		  List<String> paramKeys = new ArrayList<>();
		  paramKeys.add("SERVER_NAME");
		  paramKeys.add("SERVER_IPADDRESS");
		  paramKeys.add("SERVER_PORT");
		  paramKeys.add("PROXY_ENABLED");
		  paramKeys.add("PROXY_BYPASS");
		  paramKeys.add("PROXY_SERVERNAME");
		  paramKeys.add("PROXY_USERNAME");
		  paramKeys.add("PROXY_PWD");
		  paramKeys.add("NSConnRefreshFlag");
		  paramKeys.add("NSConnRefreshInterval");
		  paramKeys.add("TimeFormat_timet");
		  paramKeys.add("DynamicIPUpdate");
		  paramKeys.add("TSAuditDisable");
		  paramKeys.add("InstantWSMNotifyFlag");
		  paramKeys.add("FolderMonTimeout");
		  paramKeys.add("IncludeMPInHarddisk");
		  
		  try (BufferedReader is = new BufferedReader (new InputStreamReader (new FileInputStream(ff)))) {

			while((line = is.readLine()) != null){
				     // Blank lines and lines starting with # are skipped.
				     if(line.trim().equals("") || line.startsWith("#")){
				     	continue;
				     }
				     	try{
				     	    StringTokenizer tok = new StringTokenizer(line);
				     	    // Each setting line must be exactly "key value" split on whitespace;
				     	    // any other token count counts as a violation, and any such line
				     	    // triggers the audit entry.
				     	    if (tok.countTokens() == 2)
				     	    {
				     	    	auditNeeded = true;
				     	    	if(!line.startsWith("PROXY_PWD"))AgentLogger.printLog(1, "[read AgentSettings Config]::line::" + line);
				     	    	String key = tok.nextToken();
				     	    	if(paramKeys.contains(key)){
				     	    		String value = tok.nextToken();
				     	    		
				     	    		// Limits: PROXY_USERNAME up to 100 characters and PROXY_PWD up
				     	    		// to 50. The password is held aside instead of being cached
				     	    		// here.
				     	    		if (key.equals("PROXY_USERNAME")||key.equals("PROXY_PWD")) {
				     	    			if (key.equals("PROXY_USERNAME") && value.length() > 100) {
				     	    				isCheckViolated = true;
				     	    				continue;
				     	    			} else if (key.equals("PROXY_PWD")) {
				     	    				if (value.length() > 50) {
					     	    				isCheckViolated = true;
					     	    				continue;
					     	    			}
				     	    				proxyPass = value;
				     	    				continue; // Password shouldn't be stored in local cache
				     	    			}
				     	    		} else if (util.isHTMLContentPresent(value)) {
				     	    			// Values containing HTML content are rejected for every
				     	    			// key other than the proxy username and password.
				     	    			isCheckViolated = true;
				     	    			continue;
				     	    		} else if (key.equals("SERVER_NAME") || key.equals("SERVER_IPADDRESS")) {
				     	    			// Server name and address must be a valid DNS name or IP
				     	    			// address.
				     	    			if (!util.isValidDnsNameOrIp(value)) {
				     	    				isCheckViolated = true;
									    	continue;
				     	    			}
				     	    		} else if(key.equals("SERVER_PORT")) {
				     	    			// The port must be numeric and within 1 to 65535.
				     	    			if (!util.isNumber(value) || (Integer.parseInt(value) > 65535 || Integer.parseInt(value) < 1)) {
				     	    				isCheckViolated = true;
									    	continue;
				     	    			}
				     	    		} else if (key.equals("PROXY_ENABLED")) {
				     	    			// YES or NO in any letter case.
				     	    			if (!value.equalsIgnoreCase("YES") && !value.equalsIgnoreCase("NO")) {
				     	    				isCheckViolated = true;
									    	continue;
				     	    			}
				     	    		} else if (key.equals("PROXY_BYPASS")) {
			     	    				// The semicolon list keeps only the valid entries,
			     	    				// re-joined with ";"; any invalid entry counts as a
			     	    				// violation, and if none remain the key is skipped.
			     	    				StringBuilder byPassStr = new StringBuilder();
			     	    				String byPassList[] = value.split(";");
			     	    				boolean isFirstValue = true;
			     	    				for(int listIter = 0 ; listIter < byPassList.length; listIter++) {
			     	    					if (util.isValidDnsNameOrIp(byPassList[listIter])) {
			     	    						if (isFirstValue) {
			     	    		    			isFirstValue = false;
			     	    		    		} else {
			     	    		    			byPassStr.append(";");
			     	    		    		}
			     	    						byPassStr.append(byPassList[listIter]);
			     	    					} else {
				    	     	    				isCheckViolated = true;
			     	    					}
			     	    				}

			     	    				if (byPassStr.length() > 0) {
				     	    				value = byPassStr.toString();
				     	    			} else {
				     	    				continue;
				     	    			}
				     	    		} else if (key.equals("PROXY_SERVERNAME")) {
				     	    			// Must be "host:port" with exactly one colon, a valid host
				     	    			// and a port from 1 to 65535.
				     	    			StringTokenizer proxyTok = new StringTokenizer(value,":");
										if (proxyTok.countTokens() == 2) {
											String proxyServer = proxyTok.nextToken();
											String proxyPort = proxyTok.nextToken();
											if (!util.isValidDnsNameOrIp(proxyServer) || !util.isNumber(proxyPort) || Integer.parseInt(proxyPort) > 65535 || Integer.parseInt(proxyPort) < 1) {
												isCheckViolated = true;
												continue;
											}
										} else {
			    	     	    				isCheckViolated = true;
											continue;
											}
				     	    		} else if (key.equals("NSConnRefreshFlag") || key.equals("TimeFormat_timet") || key.equals("TSAuditDisable")) {
				     	    			// These three flags accept only uppercase YES or NO.
				     	    			if(!value.matches("^(YES|NO)$")) {
				     	    				isCheckViolated = true;
									    	continue;
				     	    			}
				     	    		} else if (key.equals("NSConnRefreshInterval")) {
				     	    			// The refresh interval must be 5 to 60 inclusive.
				     	    			if (!util.isNumber(value) || (Integer.parseInt(value) < 5 || Integer.parseInt(value) > 60)) {
				     	    				isCheckViolated = true;
									    	continue;
				     	    			}
				     	    		} else if (key.equals("InstantWSMNotifyFlag")) {
				     	    			// Also sets the instant notify flag immediately, and the
				     	    			// value is still cached as text.
				     	    			if(!value.toLowerCase().matches("^(true|false)$")) {
				     	    				isCheckViolated = true;
									    	continue;
				     	    			} else {
				     	    				AgentConstants.wsm_INST_NotifyFlag = Boolean.valueOf(value);
				     	    			}
				     	    		} else if (key.equals("DynamicIPUpdate")) {
				     	    			// Applied directly to the dynamic IP flag and never
				     	    			// cached.
				     	    			if(value.toLowerCase().matches("^(true|false)$")) {
						     	            AgentConstants.isDynamicIPUpdateAllowed = Boolean.valueOf(value);
						     	            continue;
					     	    		} else {
					     	    			isCheckViolated = true;
									    	continue;
					     	    		}
				     	    		} else if (key.equals("FolderMonTimeout")) {
				     	    			// The folder monitor timeout must be 5 to 15 inclusive.
				     	    			if (!util.isNumber(value) || (Integer.parseInt(value) < 5 || Integer.parseInt(value) > 15)) {
				     	    				isCheckViolated = true;
									    	continue;
				     	    			}
				     	    		} else if (key.equals("IncludeMPInHarddisk")) {
				     	    			if(!value.toLowerCase().matches("^(true|false)$")) {
				     	    				isCheckViolated = true;
									    	continue;
				     	    			}
													     	    		}
				     	    	 // Reached only by values that passed their check; the proxy
				     	    	 // bypass value is stored in its filtered form.
				     	    	 agentSettingsCache.put(key,value);
				     	    }else{
			    	     	    isCheckViolated = true;
							    continue;
							}
				     	    
				     	}
				     	  }catch(Exception itrEx){
				     	  	 // A bad line is logged without its content when it starts with
				     	  	 // PROXY_PWD, and parsing continues with the next line.
				     	  	 if(!line.startsWith("PROXY_PWD"))AgentLogger.printLog(1, "[read AgentSettings Config]:: String line :: "+line);
				     	 	 AgentLogger.printErr(1, "[read AgentSettings Config]:: Error Occured on parsing the String line.",itrEx);
				     	  }
			 }
		  }catch(IOException e) {
		    OpManagerLogger.printErr(3, "Agent Config-File read Error:AgentSettings.conf : ",e);
		  }catch(SecurityException anye){
			anye.printStackTrace();
		  }

			 // One audit entry per read, at level 1 when any line was rejected and level 3
			 // otherwise.
			 if (auditNeeded) {
				 Properties auditProps = new Properties();
				 auditProps.put("TIME", ""+System.currentTimeMillis());
				 auditProps.put("OPERATIONID", ""+OpManagerServerUtil.auditOperations.get("webclient.audit.agent.conffile.update"));
				 auditProps.put("CLIENTADDRESS", NmsUtil.localhostDeviceName);
				 auditProps.put("USERNAME", "System");
				 if (isCheckViolated) {
					 auditProps.put("LEVEL", 1);
					 auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.agent.conffile.update.violation"));
				 } else {
					 auditProps.put("LEVEL", 3);
					 auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.agent.conffile.update.success"));
				 }
				 AuditUtil.getInstance().auditEntry(auditProps);
			 }
			 AgentLogger.printLog(4, "[read AgentSettings Config]:: Populated Configuaration details - "+agentSettingsCache.toString());
			// Put the password into the cache only after the cache has been logged
			if(proxyPass != null){
				agentSettingsCache.put("PROXY_PWD",  proxyPass);
			}
	}catch(Exception rEx){
		AgentLogger.printErr(1, "[read AgentSettings Config]:: Error Occured on populating the config file.",rEx);
	}
}

private static void populateAgentZipPasswordInDB() throws Exception{

		try {
			
			SelectQuery sqi = new SelectQueryImpl(new Table("AgentObject"));
			sqi.addSelectColumn(new Column("AgentObject", "*"));
			// Selects agents that pass the STATUS criteria and have no AGENTPASSWORD yet.
			sqi.setCriteria(new Criteria(new Column("AgentObject","STATUS"), 1, 1).and(new Criteria(new Column("AgentObject","AGENTPASSWORD"), null, 0)));
			
			DataObject agentObjDO = DataAccess.get(sqi);
			Iterator itr = agentObjDO.getRows("AgentObject");
			
			while(itr.hasNext()){
				
				Row agentObjRow = (Row) itr.next();
				Object agentKey = agentObjRow.get("AGENTKEY");
				
				if (agentKey != null) {
					
					try {
					
						UpdateQueryImpl updateQuery = new UpdateQueryImpl("AgentObject");
						updateQuery.setCriteria(new Criteria(new Column("AgentObject", "AGENTKEY"), Long.parseLong(agentKey.toString()), 0));
						// Each such agent gets its own secure random key in a separate update; a
						// failure for one agent is logged and the others continue.
						updateQuery.setUpdateColumn("AGENTPASSWORD", ITOMSecurityUtil.getInstance().getSecureRandomKey());
						DataAccess.update(updateQuery);
					} catch (Exception e) {
						AgentLogger.printLog(1, "Failed to populate the agent zip password for the agent " + agentKey + " with the message " + e.getLocalizedMessage());
					}
				}
			}
			
		} catch (Exception e) {
				AgentLogger.printErr(1, "Exception occured while populating the zip key for Agents in DB", e);
				throw e;
		}
	}


	public static boolean isOldCertCompatible(String agentKey) {
		boolean isOldCertCompatible = false;
		try {
			// Uses the dotless version cached at startup; an absent or non-numeric entry throws,
			// is logged, and gives false.
			long agentVersion = Long.parseLong(AgentConstants.agentKeyVsVersion.get(agentKey).toString());
			isOldCertCompatible = agentVersion < 91262;
		} catch (Exception e) {
			AgentLogger.printErr(1, "Exception occured while processing upgrade file", e);
		}
		return isOldCertCompatible;
	}

	public String setMonConfigInJsonStr (String agentKey, String operation) {
	
		String jsonString = null;
		try{
			// Fetching the list also deletes the sent rows whose type needs no response.
			List requestListToSend = fetchRequestListForAgent(agentKey, operation);
			if (!requestListToSend.isEmpty()) {
				 AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Request List To Send : " + requestListToSend.size() + " request(s)");
	
				 Map jsonMap = new LinkedHashMap();
				 // Workflow lists are encrypted under WorkFlowList; monitoring lists are sent
				 // plain under RequestList. Any other operation returns null.
				 if("WORKFLOW".equals(operation)){
						jsonMap.put("WorkFlowList", requestListToSend);
					 	jsonString = AgentUtil.mapToJSONEncrypted(jsonMap);
					 }else if("MONITORING".equals(operation)){
					 	jsonMap.put("RequestList", requestListToSend);
					 	jsonString = AgentUtil.mapToJSON(jsonMap);
					 }
			}
		}catch(Exception e){
			AgentLogger.printErr(3, "setMonConfigInJsonStr :: Exception thrown while fetching the requestList for the agent "+agentKey , e);
		}
		return jsonString;
	}
	
	public void setJsonDataInResponse(HttpServletRequest request, HttpServletResponse response, String jsonString, String operation) {
 	
 		String agentKey = request.getParameter("agentKey");
 		// A null string means nothing to send; only a log line is written.
 		if (jsonString != null) {
	 		try{
	
				 // Encodes the text as UTF-16LE and decodes it back; the resulting text is the
				 // same string.
				 jsonString = new String(jsonString.getBytes("UTF-16LE"), "UTF-16LE");
	
		 		// CHECKSUM only changes the log line; the body is written the same way.
		 		if (operation.equals("CHECKSUM")) {
		 			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Checksum for the file "+ request.getParameter("fileName") + " set in the response");
			 	} else {
				 	AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Request List String after converting to UTF-16LE charset, length : "+ jsonString.length());
			 	}
	
			 	PrintWriter out = response.getWriter();
			 	out.print(jsonString);
			 	out.flush();
	
				 AgentLogger.printLog(3, "================================= AGENT REQUEST RESPONSE : REQUEST LIST SENT SUCCESSFULLY : " + agentKey + " ================================= ");
			 }catch(Exception e){
			 	AgentLogger.printErr(3, "setJsonDataInResponse :: Exception thrown while setting JSON data in response for the agent "+agentKey , e);
			 }
		 } else {
			   AgentLogger.printLog(3, "================================= AGENT REQUEST RESPONSE : NO REQUEST AVAILABLE FOR THE AGENT : " + agentKey + " ================================= ");
		 }
 }
 
 public void processAgentRealTimeData(Properties wsData, String agentKey) {
	// Empty or null data is logged as an error and otherwise ignored.
	if(wsData == null || wsData.isEmpty()) {
	    AgentLogger.printErr(3, " :: Empty Data Received from the agent :: "+agentKey);
	}else{
	    AgentLogger.printLog(4, "ProcessAgentRealTimeData :: Received Realtime Data "+wsData+ " from agent - "+agentKey);
	    for(Object mapObj : wsData.keySet()){
	        // Only the interface availability key "IA" is handled; the first map of its list goes
	        // to the interface cache.
	        if(mapObj.equals("IA")){
	            Map intfAvailMap = (Map)((List)wsData.get(mapObj)).get(0);
	            AgentInterfaceUtil.getInstance().populateIntfDataInCache(intfAvailMap, agentKey);
	        }
	    }
	}
 }
 
 public static void incrementReqCount(){
	 // Called per agent request; the logger thread reports the count and resets it each minute.
	 agentReqCount++;
 }
 
	/**
	 * Expires queued requests whose type has a positive timeOut, checking every 75 seconds.
	 */
	static class CleanUpAgentRequestDO implements Runnable
	{
		@Override
		public void run()
		{
			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Started Agent Request Clean Up Thread");

			ArrayList requestsWithTimeOut = null;
			Criteria crit = null;
			Iterator itr = null;
			Row agentRequestTypeRow = null;

			long createdTime = 0;
			long requestTimeOutInterval = 0;
			long commIntervalLimit = 0;
			long timeTaken = 0;

			try
			{
				// The type list is built once at thread start, so types loaded later are not
				// expired.
				requestsWithTimeOut = new ArrayList();
				for (Object key : agentRequestTypes.keySet())
				{
					if (Integer.parseInt(((HashMap) (agentRequestTypes.get(key))).get("timeOut").toString()) > 0)
					{
						requestsWithTimeOut.add(key);
					}
				}

				crit = new Criteria(new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE"), (String[]) requestsWithTimeOut.toArray(new String[requestsWithTimeOut.size()]), 8);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			while (isRunnable)
			{
				try
				{
					// An interrupt during the sleep, as sent by shutDown, ends the thread.
					Thread.sleep(75000);
				}
				catch (InterruptedException e)
				{
					break;
				}
				catch (Exception e)
				{
					OpManagerLogger.printErr(4, "Ignore this error", e);
				}

				try
				{
					AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Executing Agent Request Clean Up Thread ");
					synchronized (agentRequestDO)
					{
						AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : DO Before CleanUp : " + agentRequestDO);
						// Rows are fetched under the lock and then walked outside it; each
						// deletion locks again.
						itr = agentRequestDO.getRows("AGENTREQUESTDETAILS", crit);
					}

					while (itr.hasNext())
					{
						agentRequestTypeRow = (Row) itr.next();

						// timeOut is in minutes. For example timeOut 5 gives a 300000 ms limit, so
						// a row created 301 seconds ago is removed.
						createdTime = Long.parseLong(agentRequestTypeRow.get("CREATED_TIME").toString());
						requestTimeOutInterval = Long.parseLong(((HashMap) (agentRequestTypes.get(agentRequestTypeRow.get("REQUEST_TYPE")))).get("timeOut").toString());
						commIntervalLimit = requestTimeOutInterval * 60 * 1000;
						timeTaken = System.currentTimeMillis() - createdTime;

						AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Communication Interval Limit : " + commIntervalLimit);
						AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Difference Between Current Time And Request Creation Time : " + timeTaken);

						// The row is removed without storing any result, so a caller still polling
						// for it ends by its own timeout.
						if (timeTaken > commIntervalLimit)
						{
							AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : TIME OUT : Cleaning Up The Following Request : " + agentRequestTypeRow);
							synchronized (agentRequestDO)
							{
								agentRequestDO.deleteRow(agentRequestTypeRow);
							}
						}
					}
					AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Releasing The Data Object After Deleting The Time Out Requests");
				}
				catch (Exception e)
				{
					AgentLogger.printErr(3, "AGENT REQUEST RESPONSE : ******************* Exception While Cleaning Up Timed Out Requests ******************* ", e);
				}
			}
		}
	}

	/**
	 * Every 30 minutes, removes results whose request id is no longer queued, so uncollected
	 * results do not pile up.
	 */
	static class CleanUpUnwantedResponsesFromAgent implements Runnable
	{

		@Override
		public void run()
		{

			AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Started Thread For Cleaning Up Unwanted Agent Response Present In The Result Map ");

			ArrayList<String> requestIdsInDO = null;
			Criteria crit = null;
			Iterator itr = null;
			Row agentRequestTypeRow = null;

			try
			{
				requestIdsInDO = new ArrayList();
				// Built once and used on every pass to select all queued parent rows.
				crit = new Criteria(new Column("AGENTREQUESTDETAILS", "AGENT_REQUEST_ID"), new Long(-1), 1);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			while (isRunnable)
			{
				try
				{
					// 1800000 ms is 30 minutes; an interrupt ends the thread.
					Thread.sleep(1800000);
				}
				catch (InterruptedException e)
				{
					break;
				}
				catch (Exception e)
				{
					OpManagerLogger.printErr(4, "Ignore this error", e);
				}

				try
				{
					AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Executing Thread For Cleaning Up Unwanted Agent Response Present In The Result Map ");
					AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Size Of ResultMap Before CleanUp : " + resultMap.size());
					synchronized (agentRequestDO)
					{
						AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Locking The Data Object While Fetching The Requests In Result Map Cleanup Thread");
						// The ids are collected under the lock so the snapshot is consistent while
						// the rows are read.
						itr = agentRequestDO.getRows("AGENTREQUESTDETAILS", crit);

						while (itr.hasNext())
						{
							agentRequestTypeRow = (Row) itr.next();
							String agentRequestId = agentRequestTypeRow.get("AGENT_REQUEST_ID").toString();
							requestIdsInDO.add(agentRequestId);
						}
						AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Releasing The Data Object After Fetching The Requests In Result Map Cleanup Thread");
					}

					// Iterating a ConcurrentHashMap's keys while removing entries does not throw;
					// entries added during the pass may or may not be seen.
					for (Enumeration e = resultMap.keys(); e.hasMoreElements();)
					{
						String requestId = (String) e.nextElement();
						// Most handlers remove the request when they store its result, so a result
						// that is not collected before the next pass is dropped then.
						if (!requestIdsInDO.contains(requestId))
						{
							AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Cleaning Up The Following Unwanted Agent Response Present In The Result Map : " + resultMap.get(requestId));
							resultMap.remove(requestId);
						}
					}

					AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Size Of ResultMap After CleanUp : " + resultMap.size());
					// Emptied after each pass so the next pass starts from a fresh snapshot.
					requestIdsInDO.clear();
				}
				catch (Exception e)
				{
					AgentLogger.printErr(3, "AGENT REQUEST RESPONSE : ******************* Exception While Cleaning Up Unwanted Agent Response Present In The Result Map ******************* ", e);
				}
			}
		}
	}
	
	/**
	 * Reports both request counters once a minute and resets them to zero.
	 */
	static class agentRequestLogger implements Runnable{
	
		@Override
		public void run(){
		
			while(isRunnable){
		
				try{
		
					// The log runs before the first sleep, so the first report, at thread start,
					// shows whatever was counted so far, usually zero.
					OpManagerLogger.printLog(1, "[Agent Scalability] : No of Request received from overall agent for last one minute :: OPM Agent - "+ agentReqCount+" : ITOM Agent - "+itomAgentReqCount);
					agentReqCount = 0;
					itomAgentReqCount = 0;
					
					// 60000 ms is one minute; an interrupt ends the thread.
					Thread.sleep(60000);
		
				}catch(InterruptedException ie){
					break;
				}catch(Exception ae){
						ae.printStackTrace();
				}
			}
		}
	}
	
	// Builds the consolidated JSON action list pending for an ITOM agent.
	public String fetchRequestListForITOMAgent(String agentKey){
		   // Built as a JSON array of action objects; the result is null when no actions are
		   // produced.
		   String agentDevMoName = null;
		    String requestType = null;
		    String consolidatedDataStr = null;
	        try
	        {
	            JSONArray reqArr = new JSONArray();
	            Iterator itr =null;
	            agentDevMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
	            ITOMAgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Fetching Request List For device : " + agentDevMoName + " Agent Key : " + agentKey);
	            Criteria crit = new Criteria(new Column("AGENTREQUESTDETAILS", "AGENT_KEY"), Long.parseLong(agentKey), 0);
    	    
                ITOMAgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Locking The Data Object For Fetching The Request List To Be Sent To The Agent : "+agentKey);
                // Rows are fetched under the lock and walked outside it, as in
                // fetchRequestListForAgent.
                synchronized (agentRequestDO) {
                    itr = agentRequestDO.getRows("AGENTREQUESTDETAILS", crit);
                }
                ITOMAgentLogger.printLog(4, "AGENT REQUEST RESPONSE : UnLocking The Data Object For Fetching The Request List To Be Sent To The Agent : "+agentKey);

                while (itr.hasNext()) {
                    try {
                        Row agentRequestDetailsRow = (Row) itr.next();
                        HashMap childTableDataMap = new HashMap();
                        requestType = (String) agentRequestDetailsRow.get("REQUEST_TYPE");
                        Long agentRequestId = (Long) agentRequestDetailsRow.get("AGENT_REQUEST_ID");
                        Map<String, String> additionalParams = new HashMap<String, String>();
                        boolean isconfigUpdtRequired = false;
                        boolean persistRequest = false;
                        // Child-table data is read only for types that have one; responseNeeded
                        // decides whether the row stays queued after this call.
                        if (!agentREQTYPESNOCHILDTABLE.contains(requestType)) {
                            String childTableName = (String)((HashMap)agentRequestTypes.get(requestType)).get("dbTable");
                            if (childTableName != null && !childTableName.equals("")){
                                Row critRow = new Row(childTableName);
                                critRow.set("AGENT_REQUEST_ID", agentRequestId);
                                synchronized(agentRequestDO){
                                    populateMapWithRowData(childTableDataMap, agentRequestDO.getRow(childTableName, critRow));
                                }
                            }
                            persistRequest = (Boolean)((HashMap)(agentRequestTypes.get(requestType))).get("responseNeeded");
                        }
                        // Without a mapped device, the queryconf request is skipped and left
                        // queued for a later call.
                        if (requestType.equals("DOWNLOAD_QUERYCONF")) {
                            if (agentDevMoName == null) {
                                AgentLogger.printErr(1, "AGENT REQUEST RESPONSE:: Request: " + requestType + "., Unable to fetch Agent Mapped Device MOName. Since skipping Monitor details Sync!!!. AgentKey-" + agentKey);
                                continue;
                            }

                            isconfigUpdtRequired = true;
                            // Script config sync takes a fresh request id rather than the queued
                            // row's id.
                            JSONObject monSyncJSON = ITOMAgentMonitorConfigUtil.getInstance().getScriptConfigSyncJSON(agentKey, getAgentRequestId(), agentDevMoName);
                            if(monSyncJSON != null && !monSyncJSON.isEmpty()){
                                reqArr.put(monSyncJSON);
                            }
                        }
                        // UPDATE_CONFIG rows use their own id; a queryconf sync adds an extra
                        // UPDATE_CONFIG action with another fresh id.
                        if(requestType.equals("UPDATE_CONFIG") || isconfigUpdtRequired) {
                            additionalParams.put(ServerAgentWMSActions.UPDATE_CONFIG.getRequestType(), "true");
                            if (isconfigUpdtRequired) {
                                reqArr.put(ServerAgentWMSActions.UPDATE_CONFIG.getActionJSON(agentKey, getAgentRequestId(), additionalParams));
                            }else {
                                reqArr.put(ServerAgentWMSActions.UPDATE_CONFIG.getActionJSON(agentKey, agentRequestId, additionalParams));
                            }
                        }
                        // Failover request types carry the primary server URL in their action
                        // parameters.
                        if (AgentConstants.SET_FAILOVER_CONFIG.contains(requestType)) {
                            additionalParams.put("primary_host", ITOMAgentRequestProcessor.getPrimaryServerWebUrl());
                        }
    					// Only SCRIPT_TESTMONITOR script executions produce an action here;
    					// ARGUMENTS is passed as the script id.
    					if ("EXECUTE_SCRIPT".equals(requestType)) {
    					    String actionType = (String)childTableDataMap.get("FILENAME");
    					    String scriptId = (String)childTableDataMap.get("ARGUMENTS");
                            if(actionType != null && "SCRIPT_TESTMONITOR".equals(actionType)){
                                JSONObject monSyncJSON = ITOMAgentMonitorConfigUtil.getInstance().getTestScriptConfigSyncJSON(agentKey, agentRequestId, agentDevMoName, scriptId);
                                if(monSyncJSON != null && !monSyncJSON.isEmpty()){
                                    reqArr.put(monSyncJSON);
                                }
                            }
    					}else if ("INFRA_SCRIPT_UPDATE_CONFIG".equals(requestType)) {
    					    // A script update is sent only when the child row holds a SCRIPT_OID.
    					    String scriptOID = (String)childTableDataMap.get("SCRIPT_OID");
    					    if(scriptOID != null) {
                                JSONObject monSyncJSON = ITOMAgentMonitorConfigUtil.getInstance().getScriptUpdateConfigSyncJSON(agentKey, agentRequestId, scriptOID);
                                if(monSyncJSON != null && !monSyncJSON.isEmpty()){
                                    reqArr.put(monSyncJSON);
                                }
                            }
    					}else if ("INFRA_SCRIPT_REMOVAL".equals(requestType)) {
    					    // The file list is stored comma-separated and split into individual
    					    // names for the delete action.
    					    String scriptFileArr = (String)childTableDataMap.get("SCRIPT_FILELIST");
    					    if(scriptFileArr != null) {
    					        JSONObject monSyncJSON =  ServerAgentWMSActions.getPluginFileDeleteAction(agentKey, agentRequestId, scriptFileArr.split(","));
    					        if(monSyncJSON != null && !monSyncJSON.isEmpty()){
                                    reqArr.put(monSyncJSON);
                                }
                            }
                        }else if ("AGENT_DUMMYREQUEST".equals(requestType)) {
                            // Records SUCCESS without deleting; the row is removed below because
                            // this type needs no response.
                            setAndDeleteAgentRequest(agentRequestId.toString(), requestType, null, false);
                        }else {
                           // Every type not matched in the chain above, including
                           // DOWNLOAD_QUERYCONF and UPDATE_CONFIG, also gets its mapped action
                           // here; a type without a mapping throws and is skipped by the catch.
                           reqArr.put(ITOMAgentActionConstants.OPMREQ_VS_ITOMREQ_MAP.get(requestType).getActionJSON(agentKey, agentRequestId, additionalParams));
                        }

                        // Device deletion removes the agent's details and always deletes the row,
                        // whatever responseNeeded says.
                        if (requestType.equals("DELETE_DEVICE")) {
                            AgentDetailsUtil.deleteAgentDetails(agentKey);
                            persistRequest = false;
                        }
                        // Rows that need no response are removed once their action is built.
                        synchronized (agentRequestDO) {
                            if (!persistRequest) {
                                agentRequestDO.deleteRow(agentRequestDetailsRow);
                            }
                        }
                        // Unmanage completes as soon as it is sent: SUCCESS is recorded for any
                        // waiter.
                        if (requestType.equals("UNMANAGE_DEVICE")) {
                            setAndDeleteAgentRequest(agentRequestId.toString(), requestType, null, false);
                        }
                    } catch (Exception ex) {
                        AgentLogger.printErr(1, "AGENT REQUEST RESPONSE : Exception occured while parsing the request " + requestType + " for device : " + agentDevMoName + " Linux Agent : " + agentKey, ex);
                    }
                }

                // An empty array yields null, so the caller sends no body.
                if (reqArr.length() > 0) {
                    consolidatedDataStr = reqArr.toString();
                }
                AgentLogger.printLog(4, "AGENT REQUEST RESPONSE: Consolidated request lists are fetched and sending to Linux Agent for Processing!!! devMoName: " + agentDevMoName + " AgentKey: " + agentKey  + " consolidatedDataStr: "+ consolidatedDataStr);
            }catch (Exception dx){
                AgentLogger.printErr(1, "AGENT REQUEST RESPONSE: Exception occured while preparing Consolidated request lists that needs to be send for device: " + agentDevMoName + " AgentKey: " + agentKey, dx);
            }
            return consolidatedDataStr;
    }
	
	private void setAgentServerType() {
	    ITOMFosUtil fosUtil = ITOMFosUtil.getInstance();
        // Codes: 0 primary, 2 primary that is also DR, 1 non-primary, 3 non-primary DR.
        if(fosUtil.isPrimary()) {
            AgentConstants.opm_FOS_TYPE = fosUtil.isDRServer() ? 2 : 0; 
        }else {
            AgentConstants.opm_FOS_TYPE = fosUtil.isDRServer() ? 3 : 1; 
        }
	}
}
