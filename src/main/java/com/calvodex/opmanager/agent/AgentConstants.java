/*
 * Holds the shared vocabulary and some process-wide state for server-side agent handling: request
 * and event tokens, numeric status, upgrade and validation codes, file names and paths built from
 * the install root, and several concurrent caches and flags. The static initializers run once, in
 * source order, when the class is first loaded. They fill the extension list and the date-time
 * pattern set, may override the script monitor limit from a server parameter, detect whether the
 * JVM runs on Windows, and finally canonicalize a list of allowed paths. The path fields are
 * computed at load from PureUtils.rootDir and FileConstants.BIN_DIR, so those must be ready before
 * any member here is first touched. String constants with literal values are compile-time
 * constants and are inlined into callers, so changing one means recompiling its users.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AgentConstants
{
	public static final String SUCCESS		= "success";
	public static final String FAILURE		= "failure";
	public static final String ZERO 		= "0";
	/**
	 * Small int codes for thread states. They are independent of java.lang.Thread.State ordinals
	 * and are only meaningful where they are compared with each other.
	 */
	public static final int THREAD_RUNNABLE	= 0;
	public static final int THREAD_WAITING	= 1;
	public static final int THREAD_TIMED_WAITING	= 2;
	public static final String ERR_UNAUTHORIZED_REQ	 = "UnAuthorised User";
	
	/**
	 * Validation results are numeric codes carried as strings, so they must be compared with
	 * equals, not ==. "0" is success, and "1" to "7" each flag one required field that was null.
	 */
	public static final String VALIDATION_SUCCESS	     = "0";
	public static final String AGENT_ID_IS_NULL          = "1";
	public static final String CUSTOMER_NAME_IS_NULL     = "2";
	public static final String IPADDRESS_IS_NULL		 = "3";
	public static final String OS_NAME_IS_NULL           = "4";
	public static final String TIME_STAMP_IS_NULL        = "5";
	public static final String AGENT_KEY_IS_NULL       = "6";
	public static final String DC_RESOURCEID_IS_NULL   = "7";
	
	/**
	 * "8" and "9" mean the value was present but invalid, as opposed to the null codes above. "10"
	 * and "11" close the range, and no other codes are defined here.
	 */
	public static final String CUSTOMER_NAME_INVALID     = "8";
	public static final String DC_RESOURCEID_INVALID     = "9";
	
	public static final String UNKNOWN	                  = "10";
	public static final String AGENT_INVALID              = "11";
	public static final String AGENT_UPGRADE 			 = "AGENT_UPGRADE";
	public static final String AGENT_DOWNLOADER 		 = "AGENT_DOWNLOADER";
	public static final String AGENT_OS 			 = "OS";
	public static final String AGENT_OS_WINDOWS 		 = "Windows";
	public static final String REQUEST_ID 		 = "REQUEST_ID";
	public static final String REQUEST_TYPE 		 = "REQUEST_TYPE";
	public static final String REQUEST_TIMEOUT 		 = "REQUEST_TIMEOUT";
	/**
	 * Most tokens from here on have a value equal to their field name. Where the value differs, as
	 * with AGENT_OS ("OS"), anything matching on the received text must use the value, not the
	 * field name.
	 */
	public static final String TEST_MONITOR             = "TEST_MONITOR";
	public static final String SNMP_TEST_MONITOR          = "SNMP_TEST_MONITOR";
	public static final String REAL_TIME_MONITOR          = "REAL_TIME_MONITOR";
	public static final String GET_INSTANCE_DATA          = "GET_INSTANCE_DATA";
	public static final String DISCOVER_INTERFACES          = "DISCOVER_INTERFACES";
	public static final String DISCOVER_SERVICES          = "DISCOVER_SERVICES";
	public static final String DISCOVER_DC_PROPS          = "DISCOVER_DC_PROPS";
	public static final String DOWNLOAD_QUERYCONF          = "DOWNLOAD_QUERYCONF";
	public static final String UNINSTALL	    			 = "UNINSTALL";
	public static final String REINSTALLED	    			 = "REINSTALLED";
	public static final String RESPONSE_NEEDED	    			 = "RESPONSE_NEEDED";
	public static final String DOWNLOAD_URL 	 = "DOWNLOAD_URL";
	public static final String WMIQUERY 			 = "WMIQUERY";
	public static final String AGENT_DOWN                 = "AGENT_DOWN";	
	public static final String AGENT_UP                   = "AGENT_UP"; 
	public static final String AGENT_CRASH                   = "AGENT_CRASH";
    public static final String DEVICE_DOWN                = "DEVICE_DOWN";
    public static final String DEVICE_UP                  = "DEVICE_UP";
    public static final String DEVICE_REBOOTED            = "DEVICE_REBOOTED";
    public static final String DEVICE_REBOOTED_ALERT	= "DEVICE_REBOOTED_ALERT";
    public static final String AGENT_COMMUNICATED         = "AGENT_COMMUNICATED";
    public static final String AGENT_NOT_COMMUNICATED     = "AGENT_NOT_COMMUNICATED";
    public static final String AGENT_REMOVAL_PENDING      = "AGENT_REMOVAL_PENDING";
	public static final String AGENT_REGISTER_FAILED 	  = "AGENT_REGISTER_FAILED";
    public static final String START_SERVICE       =  "START_SERVICE";
    public static final String STOP_SERVICE        =  "STOP_SERVICE";
    public static final String RESTART_SERVICE     =  "RESTART_SERVICE";
    public static final String DISCOVER_SNMP_DEVICES = "DISCOVER_SNMP_DEVICES";
    public static final String DISCOVER_WMI_DEVICE    = "DISCOVER_WMI_DEVICE";
    public static final String DELETE_DEVICE		  = "DELETE_DEVICE";
	public static final String DELETE_REQUEST		  = "DELETE_REQUEST";
    public static final String DISCOVER_PROCESS       = "DISCOVER_PROCESS";
    public static final String INSTNOTIFY       = "INSTNOTIFY";
    public static final String ZM_REMOTE_CONTROL = "ZM_REMOTE_CONTROL";
    public static final String AGENT_REQUEST_DUPLICATED = "AGENT_REQUEST_DUPLICATED";
    public static final String DELETE_CRASH_REQUEST = "DELETE_CRASH_REQUEST";
    public static final String SEC_SERVER_INFO	  = "SEC_SERVER_INFO";
    
    public static final String AGENT_AUTH_KEY = "AGENT_AUTH_KEY";
    public static final String PROPERTY_UPDATE = "PROPERTY_UPDATE";
    public static final String EXECUTE_SCRIPT = "EXECUTE_SCRIPT";
    public static final String FILEMONITOR = "FILEMONITOR";
    /**
     * The value differs from the field name in each of the next three: SERVERS_MONITORINGAGENT,
     * NTWKPATH_DC and SCRIPTMONITOR_DC. A text search for the transmitted form must use these
     * literals.
     */
    public static final String SERVER_MONITORINGAGENT_LIST = "SERVERS_MONITORINGAGENT";
    public static final String NTWKPATH_MONITOR             = "NTWKPATH_DC";
    public static final String SCRIPT_MONITOR             = "SCRIPTMONITOR_DC";
    public static final String SCRIPT_TEST_MONITOR             = "SCRIPT_TESTMONITOR";
    public static final String FOLDERMONITOR                 = "FOLDERMONITOR";
    public static final String WSBUFFERDATA                 = "WSBUFFER_DATATRANSFER";
    public static final String FILEMONITORREGEX             = "FILEMONITORREGEX";
    public static final String MONAGENT_ENCRYPTIONKEY	     = "monagentEncryptionKey";
    public static final String INSTDATA_TYPE_WF = "INSTDATA_TYPE_WF";
    public static final String WF_SCRIPT_TASK = "WF_SCRIPT_TASK";
    public static final String REQ_EXECUTE_ITWORKFLOW = "EXECUTE_ITWORKFLOW";
    public static final String AGENT_OPERATION_WF = "WORKFLOW";
    public static final String AGENT_OPERATION_MONITORING = "MONITORING";
    /**
     * The two workflow timeout levels: the larger, 15, is three times the default, 5.
     */
    public static final int AGENT_REQ_TIMEOUT_WF_HUGE = 15;
    public static final int AGENT_REQ_TIMEOUT_WF_DEFAULT = 5;
    public static final  String          PING          = "ping";
    public static final String AGENT_TABLE_MONAGENTREQUESTCHILDDETAILS = "MonAgentRequestChildDetails";
    public static final String AGENT_COLUMN_JSON_DATA = "JSON_DATA";
    public static final String AGENT_JSON_KEY_SCRIPTOID = "SCRIPT_OID";
    public static final String AGENT_JSON_KEY_SCRIPT_FILELIST = "SCRIPT_FILELIST";
    /**
     * Markup template with a positional {0} placeholder at the end of the link anchor. The strings
     * that follow are short lowercase words joined by underscores, the same form as that anchor
     * position.
     */
    public static final String AGENT_DEPLOY_FAILUREDOC = "<a href=\"https://docs.example/network-monitoring/kb/agent-installation-errors.html#{0}\" target=\"_blank\" class=\"blueLink\">Learn more.</a>";
    public static final String DEPLOY_AGENT_FAILURE_ACCESS = "access_denied";
    public static final String DEPLOY_AGENT_FAILURE_NETWORKPATH = "network_path_not_found";
    public static final String DEPLOY_AGENT_FAILURE_CREDENTIAL = "login_failure";
    public static final String DEPLOY_AGENT_FAILURE_NTWKPROVIDER = "network_path_not_accepted";
    public static final String DEPLOY_AGENT_FAILURE_STORAGE = "not_enough_server_storage";
    
    public static final String AT_MON_AGENT = "MON-AGENT";
    public static final String AT_LOGFILE_AGENT = "LOGFILE-AGENT";
    
    /**
     * Agent kinds 1 to 3, with 0 for all kinds. The OS codes that follow reuse 0 to 3 with other
     * meanings, so an int alone does not tell which group it belongs to.
     */
    public static final int IDLE_AGENT = 1;
    public static final int LOGFILE_AGENT = 2;
    public static final int MON_AGENT = 3;
    public static final int ALL_AGENTS = 0;
    public static final int AGENT_NOT 		= 0;
    public static final int AGENT_WINDOWS 	= 1;
    public static final int AGENT_LINUX 	= 2;
    public static final int AGENT_ALL 	= 3; 
    
	/**
	 * There is no status 7 in this group, so a switch or range check over 1 to 8 meets a gap at 7.
	 */
	public static final int STATUS_AGENT_UNINSTALL	= 1;
	public static final int STATUS_DEVICE_DOWN	= 2;
	public static final int STATUS_AGENT_DOWN	    = 3;
	public static final int STATUS_AGENT_NOT_COMMUNICATE =4;
	public static final int STATUS_AGENT_UP	    = 5;
	public static final int STATUS_AGENT_CRASH	= 6;
	public static final int STATUS_AGENT_REGISTER_FAILED	= 8;
	
	/**
	 * Sentinel values for the managed-object mapping, all negative. -2 and -3 are not defined
	 * here.
	 */
	public static final long AGENT_MO_NOTMAPPED = -1;
	public static final long AGENT_MO_UNKNOWN = -4;
	public static final long AGENT_MO_DELETED = -5;
   
	public static final int AGENTUPGRADE_REQUIRED = 1;
	public static final int AGENTUPGRADE_NOTREQUIRED = 2;
	public static final int AGENTUPGRADE_ELIGIBLE = 3;
	public static final int AGENTUPGRADE_RESTRICTED = 4;
	/**
	 * 1000*60*60 = 3,600,000 ms, one hour, and the next line is 21,600,000 ms, six hours. Each
	 * product is computed in int and only then widened to long, so it stays correct only while it
	 * fits in an int, which is up to about 596 hours.
	 */
	public static final long UPGRADETIMEINTERVAL_1 = 1000*60*60;
	public static final long UPGRADETIMEINTERVAL_2 = 1000*60*60*6;
	public static final int UPGRADECOUNT_1 = 5;
	public static final int UPGRADECOUNT_2 = 10;
	public static final int UPGRADE_TIMEOUT_MINUTES = 70;
	
	public static final int AGENT_DISKSIZE_BYTE_VERSION = 91323;
	
	public static final int SIZE_IN_MB = 0;
	public static final int SIZE_IN_GB = 1;
	    
    /**
     * Shared by every thread without external locking. ConcurrentHashMap rejects null keys and
     * null values, so storing a null agent key or session id throws NullPointerException.
     */
    public static ConcurrentHashMap<String,String> agentKeyVsSessionId = new ConcurrentHashMap<String,String>();
    /**
     * Plain mutable int that starts at 0, the same value as OPM_FOS_PRIMARY. It is meant to hold
     * one of the four codes below.
     */
    public static int opm_FOS_TYPE = 0;
    public static final int OPM_FOS_PRIMARY = 0;
    public static final int OPM_FOS_STANDBY = 1;
    public static final int OPM_FOS_DR_PRIMARY = 2;
    public static final int OPM_FOS_DR_STANDBY = 3;
    /**
     * The four name and IP key arrays list primary, standby, DR primary and DR standby in the same
     * order as the codes 0 to 3 above. The port array has only two entries, so only indexes 0 and
     * 1 are valid for it.
     */
    public static final String[] REG_FOS_SERVER_NAMELIST = {"PrimaryHostServer","SecondaryHostServer","DR_PrimaryHostServer","DR_SecondaryHostServer"};
    public static final String[] REG_FOS_SERVER_IPLIST = {"PrimaryServerIP","SecondaryServerIP","DR_PrimaryServerIP","DR_SecondaryServerIP"};
    public static final String[] REG_FOS_SERVER_PORTLIST = {"NATPort1","NATPort2"};
    
    public static final int AGENT_LAST_COMMUNICATED_DAY_LIMIT 			= 7;
    public static final long AGENT_FILE_COUNT_ALERT_INITIAL_DELAY 			= 2 * 60;//2mins
    public static final long AGENT_FILE_COUNT_ALERT_INTERVAL 			= 20;//20secs later
    /**
     * With the 20 second interval, a threshold of 3 corresponds to 3 × 20 = 60 seconds.
     */
    public static final int AGENT_FILE_COUNT_MAIL_ALERT_THRESHOLD       =   3;//ie 3* AGENT_FILE_COUNT_ALERT_INTERVAL secs
    public static final String AGENT_FILE_COUNT_ALERT_KEY 				= "Agent File Alert";
    public static boolean isAgentFileCountMailAlert = false;
    /**
     * Raw-typed maps: keys and values are Object, so readers must cast. Like every
     * ConcurrentHashMap, they refuse nulls.
     */
    public static ConcurrentHashMap fileMonitorCache = new ConcurrentHashMap();                        // For FileMonitor Monitor Properties
    public static ConcurrentHashMap folderMonitorCache = new ConcurrentHashMap();                          // For FolderMonitor Monitor Properties
    public static int wsm_INST_POLLINTERVAL=1;                                                                             //no.of minutes
    public static boolean wsm_INST_NotifyFlag = true;
    /**
     * Defaults. agent_MAX_SCRIPT_MONITOR_COUNT may be replaced once at class load by the static
     * block further down, and only with a value from 1 to 20.
     */
    public static int agent_FOLDER_MONITOR_MAX_COUNT=20;
    public static int agent_MAX_SCRIPT_MONITOR_COUNT=15;
    public static ConcurrentLinkedQueue agent_NPMonitorAddSyncCache = new ConcurrentLinkedQueue();//devId+":"+resId+":"+probeId
    /**
     * HashSet membership is case-sensitive: "WMI" is found, "wmi" is not. Every entry of this set
     * also appears in AGENT_SUPPORTED_POLL_PROTOCOLS.
     */
    public final static Set<String> SET_SUPPORTED_PERFMON_PROTOCOLS = new HashSet<String>(Arrays.asList(new String[]{"WMI" , "CLI"}));
    public final static Set<String> AGENT_SUPPORTED_POLL_PROTOCOLS = new HashSet<String>(Arrays.asList(new String[]{"CLI" ,"WMI","SCRIPT","INTF","NETWORKPATH"}));
    /**
     * Same null rules as agentKeyVsSessionId: no null agent key and no null version.
     */
    public static ConcurrentHashMap<String, String> agentKeyVsVersion = new ConcurrentHashMap<>();
    public static final String AGENTZIPPASSWORD = "AgentZipPassword";
    public static final long AGENT_BASICZIP_ALLOWEDVERSION = 9186;
    public static final String REDISCOVER_DEVICE = "REDISCOVER_DEVICE";
    public static final String UNMANAGE_DEVICE = "UNMANAGE_DEVICE";
    public static final String MANAGE_DEVICE = "MANAGE_DEVICE";
    public static final String MAPPING_DEVICE = "MAPPING_DEVICE";
    public static final String ACTIVE_PROCESS = "ACTIVE_PROCESS";
    public static final String REFRESH_DEVICE = "REFRESH_DEVICE";
    
	/**
	 * Mutable feature flags read and written without synchronization. Dynamic IP update and
	 * partition-detail clone update start enabled, while clone detection and the data scanner
	 * start disabled.
	 */
	public static boolean isDynamicIPUpdateAllowed = true;
	public static boolean isVMClonedAgentDetectionEnabled=false;
	
	public static boolean isVMCloneWithPartitionDetailsUpdateAllowed = true;
	
	public static boolean isAgentDataScannerEnabled = false;
	
	public static final String PROCESS_CPU = "proc_CPU";
	public static final String PROCESS_MEM = "proc_MEM";
	public static final String PROCESS_TVMS = "proc_TVMS";
    
    public static final String SIFFILE_AGENT                 = "SIFFILE_AGENT";
    public static final String RESTART_AGENT                 = "RESTART_AGENT";
    public static final String REINSTALL_AGENT                 = "REINSTALL_AGENT";
    public static final String FILETRANSFER_AGENT                 = "FILETRANSFER_AGENT";
    public static final String MONITOR_NAME               = "MONITOR_NAME";
    
    /**
     * Parameter name whose value is expected to be one of the two action words that follow.
     */
    public static final String ACTION_TO_CALL             = "actionToCall";
    public static final String REQACTION_TYPE_DISCOVER    = "discover";
    public static final String REQACTION_TYPE_UPDATE      = "update";
    public static final String NAMESPACE				 	 = "NAMESPACE";
    public static final String DEVICE_DOWNTIME			 = "DEVICE_DOWNTIME";
    public static final String DEVICE_INVENTORY_UPDATE	 = "DEVICE_INVENTORY_UPDATE";
    public static final String WEBPORT_UPDATE			 = "WEBPORT_UPDATE";
    public static final String SERVER_CONFIG_UPDATE		 = "SERVER_CONFIG_UPDATE";
    public static final String SERVER_VIP_UPDATE		 = "SERVER_VIP_UPDATE";
    public static final String SECURE_PROTOCOL_UPDATE = "SECURE_PROTOCOL_UPDATE";
    public static final String DOWNLOAD_FILE			 = "DOWNLOAD_FILE";
    public static final String EVTLOG_DISABLE            = "EVTLOG_DISABLE";
    public static final String EVTLOG_CUSTOM_RULE        = "EVTLOG_CUSTOM_RULE";
	public static final String AGENT_DUMMYREQUEST            = "AGENT_DUMMYREQUEST";
    public static final String URL_PARAMS_TROUBLESHOOT      = "TroubleShoot";
    public static final String URL_PARAMS_AGENTSTATUS     = "agentStatus";
    public static final String DC_INVENTY_UPDATE = "DCObject_Properties";
    public static final String SESSION_KEY	= "AGENTCOMKEY";
    public static final String DEF_AGENTKEY="OPMAGENT"; 
    /**
     * The doubled backslash is a Java escape, so the runtime value holds a single backslash
     * between ROOT and CIMV2.
     */
    public static final String DEF_NAMESPACE="ROOT\\CIMV2";
	public static final String AGENT_MODULE = "AgentMonitoring";
	public static final String UNIX_AGENT_MODULE = "Unix_AgentMonitoring";
    public static final String KEY_INTERFACE = "INTERFACE";
    public static final String INTERFACE_REQUEST = "INTERFACE_DISCOVERY";
    public static final String INTERFACE_DISCOVERY = "InterfaceDiscovery";
    public static final String INTERFACE_REDISCOVERY = "InterfaceReDiscovery";
    public static final String INTERFACE_AVAILABILITY = "INTERFACE_AVAILABILITY";
    public static final String INTERFACE_MONITORING = "INTERFACE_MONITORING";
    public static ConcurrentHashMap intfAvailabilityCache = new ConcurrentHashMap();
    /**
     * Database column names. COLUMN_DNS maps to the column FULLNAME, not DNS, and COLUMN_PASSWORD
     * to AGENTPASSWORD.
     */
    public static final String COLUMN_TYPE	= "TYPE";
    public static final String COLUMN_STATUS = "STATUS";
    public static final String COLUMN_TIMEDIFF = "TIMEDIFF";
    public static final String COLUMN_DNS   = "FULLNAME";
    public static final String COLUMN_HOSTNAME= "HOSTNAME";
    public static final String COLUMN_OS = "OS";
    public static final String COLUMN_LASTUPDATEDTIME = "LASTUPDATEDTIME";
    public static final String COLUMN_MACADDRESS  = "MAC_ADDRESS";
    public static final String COLUMN_PASSWORD="AGENTPASSWORD";
    public static final String CHECKSUM = "Checksum";
    public static final String FILENAME = "fileName";
	public static final String AGENT_MSI                  =  "OpManagerAgent.msi";
	public static final String AGENT_JSON                  =  "OPMAgentServerInfo.json";
	public static final String AGENT_DOWNLOAD_DEFAULT                  =  "OpManagerAgent.zip";
	/**
	 * Starts equal to AGENT_DOWNLOAD_DEFAULT. Being volatile, a new value becomes visible to other
	 * threads at once, but see agent_DOWNLOAD_PATH below.
	 */
	public static volatile String agent_DOWNLOAD                  =  "OpManagerAgent.zip";
	public static final String  ITOM_REMOTE_EXECUTOR                 =   "ITOMRemoteExecutor.exe"; 
	public static final String AGENT_UPGRADER             =  "OpManagerAgentUpgrade.exe";
	public static final String AGENT_QUERYCONF 			  =  "queryconf.zip";
	public static final String AGENT_UNIX_CUSTOMSCRIPT_FILE = "unixCustomScript.zip";
	public static final String AGENT_UPGRADER_SHA256             =  "OpManagerAgentUpgrade_SHA256";
	public static final String AGENT_TRACETCP    =  "tracetcp.exe";
	public static final String AGENT_FILEOPM_VBS    =  "FileOPM.vbs";
	public static final String AGENT_FOLDEROPM_VBS    =  "FolderOPM.vbs";
	
public static final String  AGENT_MSI_PATH                 = PureUtils.rootDir+File.separator+AgentConstants.AGENT_MSI;
/**
 * Concatenated with no separator, so the result is a proper path only if BIN_DIR already ends with
 * one.
 */
public static final String  ITOM_REMOTE_EXECUTOR_PATH                = FileConstants.BIN_DIR + AgentConstants.ITOM_REMOTE_EXECUTOR;
public static final String  AGENT_DLD_DIR                = PureUtils.rootDir+File.separator +"agent" +File.separator+"download";
public static final String  AGENT_JSON_PATH          = AGENT_DLD_DIR+File.separator + AGENT_JSON;
/**
 * Computed once, at class load, from the initial agent_DOWNLOAD. Reassigning agent_DOWNLOAD later
 * leaves this path pointing at the old file name, so the two must be updated together.
 */
public static volatile String  agent_DOWNLOAD_PATH                =  AGENT_DLD_DIR+File.separator +agent_DOWNLOAD;
public static final String  AGENT_UPGRADER_PATH            = PureUtils.rootDir+File.separator+AGENT_UPGRADER;
public static final String  AGENT_ZIPDUMP_PATH          =PureUtils.rootDir+"Patch"+File.separator+"AgentDCLeftOverFiles";

public static final String  AGENT_UPGRADER_OLDSIGN    ="OpManagerAgentUpgrade_125583.exe" ;
public static final String  AGENT_UPGRADER_OLDSIGN_PATH            = PureUtils.rootDir+File.separator+AgentConstants.AGENT_UPGRADER_OLDSIGN;
public static final String  AGENT_UPGRADER_OLDSIGN_MD5    = "e0d3831ece39cf5d50796a38d8e2e5e2" ;

public static final long  AGENT_NEWSIGN_ALLOWEDVERSION    = 91262l ;

public static final String  AGENT_AP_CACHENAME ="MonAgentAPCache";
public static final String  AGENT_SECURITY_TABLE ="MonAgentSecurityDetails";
public static final String  AGENT_UNINSTALL ="AGENT_UNINSTALL";
public static final String  AGENT_UID_REQ = "VALIDATE_UID";
public static final String  AGENT_UID = "AGENT_UID";
public static final String  MAIL_TO_SUPERADMIN = "SUPER_ADMIN";
public static final String  MAIL_TO_ALLADMINS = "ALL_ADMINS";
/**
 * Starts false. It is a plain static, so any writer changes it for every caller in the JVM.
 */
public static boolean isAgentAccessProtectionEnabled = false;
/**
 * Results of UID validation are the words SUCCESS and ERROR, not the numeric codes used for agent
 * validation above.
 */
public static final String UID_VALIDATION_SUCCESS = "SUCCESS";
public static final String UID_VALIDATION_INCORRECT_PWD = "ERROR";

public static final String COLUMN_KEY	= "KEY";
public static final String COLUMN_IS_ENABLED = "IS_ENABLED";
public static final String COLUMN_MAILTOSEND = "MAILTOSEND";
public static final String COLUMN_MODULE = "MODULE";
public static final String COLUMN_LASTREGENERATEDTIME = "LASTREGENERATEDTIME";

/**
 * Built from literals rather than the constants above, so each entry must be kept equal to its
 * constant by hand. For example, "INTERFACE_DISCOVERY" here equals INTERFACE_REQUEST, not the
 * constant named INTERFACE_DISCOVERY, whose value is "InterfaceDiscovery". "WSBUFFER_DATATRANSFER"
 * equals WSBUFFERDATA.
 */
public static final Set<String> SET_AGENT_INSTANT_DATA_REQUESTS = new HashSet<String>(Arrays.asList(new String[]{"TEST_MONITOR","SNMP_TEST_MONITOR", "DISCOVER_PROCESS", "START_SERVICE", "DISCOVER_SERVICES", "PROPERTY_UPDATE", "EXECUTE_SCRIPT", "DEVICE_INVENTORY_UPDATE", "RESTART_SERVICE", "INSTNOTIFY", "INTERFACE_DISCOVERY", "WSBUFFER_DATATRANSFER","INSTDATA_TYPE_WF", "WF_SCRIPT_TASK"}));

/**
 * Filled by the static block below. Entries are lowercase with a leading dot, so a contains check
 * only matches ".exe" if the caller has already lowercased and extracted the suffix; ".EXE" or
 * "exe" would miss.
 */
public static final List<String> EXTENSION_LIST = new ArrayList<String>();
static{
	EXTENSION_LIST.add(".bin");
	EXTENSION_LIST.add(".iso");
	EXTENSION_LIST.add(".exe");
	EXTENSION_LIST.add(".sh");
	EXTENSION_LIST.add(".bat");
	EXTENSION_LIST.add(".dll");
	EXTENSION_LIST.add(".jar");
	EXTENSION_LIST.add(".exec");
	EXTENSION_LIST.add(".pl");
	EXTENSION_LIST.add(".vbs");
	EXTENSION_LIST.add(".as");
	EXTENSION_LIST.add(".mx");
	EXTENSION_LIST.add(".asm");
	EXTENSION_LIST.add(".bash");
	EXTENSION_LIST.add(".bsh");
	EXTENSION_LIST.add(".csh");
	EXTENSION_LIST.add(".cmd");
	EXTENSION_LIST.add(".nt");
	EXTENSION_LIST.add(".win");
	EXTENSION_LIST.add(".ini");
	EXTENSION_LIST.add(".ps1");
}

/**
 * Case distinguishes entries: "MM" and "mm", "M" and "m", and "S" forms are all separate members.
 * A lookup must use the exact case written in the pattern.
 */
public static final Set<String> SUPPORTED_DATETIME_PATTERNS = new HashSet<String>();
static{
	SUPPORTED_DATETIME_PATTERNS.add("YYYY");
	SUPPORTED_DATETIME_PATTERNS.add("YY");
	SUPPORTED_DATETIME_PATTERNS.add("MMMM");
	 SUPPORTED_DATETIME_PATTERNS.add("MMM");
	 SUPPORTED_DATETIME_PATTERNS.add("MM");
	 SUPPORTED_DATETIME_PATTERNS.add("M");
	 SUPPORTED_DATETIME_PATTERNS.add("DD");
	 SUPPORTED_DATETIME_PATTERNS.add("D");
	 SUPPORTED_DATETIME_PATTERNS.add("HH");
	 SUPPORTED_DATETIME_PATTERNS.add("H");
	 SUPPORTED_DATETIME_PATTERNS.add("mm");
	 SUPPORTED_DATETIME_PATTERNS.add("m");
	 SUPPORTED_DATETIME_PATTERNS.add("ss");
	 SUPPORTED_DATETIME_PATTERNS.add("s");
	 SUPPORTED_DATETIME_PATTERNS.add("SSS");
}

static{
	// Reads the server parameter once, at class load. A null or empty value keeps the default of
	// 15; "12" replaces it; "25" or "0" fail the range check and keep 15; "abc" throws
	// NumberFormatException, which is caught and printed, and 15 stays. Changing the parameter
	// later has no effect on this value.
	try
    {
        String agentMaxScriptCount = NmsUtil.getParameter("AGENT_MAX_SCRIPT_MONITOR_COUNT");
        if(agentMaxScriptCount != null && !"".equals(agentMaxScriptCount))
        {
            int scriptCount = Integer.parseInt(agentMaxScriptCount);
            if(scriptCount > 0 && scriptCount < 21)
            {
                AgentConstants.agent_MAX_SCRIPT_MONITOR_COUNT = scriptCount;
            }
        }
    }
    catch(Exception sc){
        //ie custom parameter not applied
        sc.printStackTrace();
    }
}
/**
 * Defaults to true. The block below replaces it with a case-sensitive check for "Windows" in the
 * os.name property: "Linux" gives false, and a name containing "Windows" gives true.
 */
public static boolean isOPMWindows = true;
static{
    try{
        // If os.name were null, indexOf would throw NullPointerException, the catch would print
        // it, and the default true would remain.
        isOPMWindows = (System.getProperty("os.name").indexOf("Windows") == -1)?false:true;
    }
    catch(Exception win){
        //default stays Windows
        win.printStackTrace();
    }
}

public static final String START_MONITORING = "START_MONITORING";
public static final String POLL_INTERVAL = "POLL_INTERVAL";
public static final String DELETE_MONITORING = "DELETE_MONITORING";
public static final String UPDATE_CONFIG = "UPDATE_CONFIG";
public static final String UPDATE_METRIC_PROFILE = "UPDATE_METRIC_PROFILE";
public static final String FETCH_FAILOVER_CONFIG = "FETCH_FAILOVER_CONFIG";
public static final String REQ_METRIC_PROFILE = "METRIC_PROFILE";
public static final String REQ_FAILOVER_CONFIG = "FAILOVER_CONFIG";
/**
 * Unlike SET_AGENT_INSTANT_DATA_REQUESTS, this set is built from the constants themselves, so it
 * follows any change to their values. It holds six tokens.
 */
public static final Set<String> SET_FAILOVER_CONFIG = new HashSet<String>(Arrays.asList(new String[]{FETCH_FAILOVER_CONFIG, SERVER_CONFIG_UPDATE, SEC_SERVER_INFO,
		 WEBPORT_UPDATE, SERVER_VIP_UPDATE, SECURE_PROTOCOL_UPDATE}));

//Unix installer and upgrader file names
public static final String AGENT_UNIX_INSTALLER_ZIP = "OpManager_FullStack_UnixAgent_v22100.zip";
public static final String AGENT_UNIX_INSTALLER_LINUX_32 = "OpManagerFullStackAgent_x86Linux.install";
public static final String AGENT_UNIX_INSTALLER_LINUX_64 = "OpManagerFullStackAgent_x64Linux.install";
public static final String AGENT_UNIX_INSTALLER_ARM_64 = "OpManagerFullStackAgent_x64Linux.install";
public static final String AGENT_UNIX_INSTALLER_HYBRID = "OpManagerFullStackAgent_CrossPlatform.install";
public static final String AGENT_UNIX_INSTALLER_SCRIPT = "OpManagerFullStackAgent_LinuxIns.sh";
public static final String AGENT_UNIX_UPGRADER_LINUX_32 = "OpManager_Linux_32bit_Upgrade.tar.gz";
public static final String AGENT_UNIX_UPGRADER_LINUX_64 = "OpManager_Linux_64bit_Upgrade.tar.gz";
public static final String AGENT_UNIX_UPGRADER_ARM_64 = "OpManager_Linux_64bit_Upgrade.tar.gz";
public static final String AGENT_UNIX_UPGRADER_HYBRID = "OpManager_Hybrid_Upgrade.tar.gz";

//PATH
public static final String AGENT_UNIX_OLD_PATH 		= PureUtils.rootDir + File.separator + "agent" + File.separator + "resources" + File.separator + "unix_old";
/**
 * Derived at class load from PureUtils.rootDir. The installer and upgrader directories sit under
 * this unix path, and each has its own arm subdirectory.
 */
public static final String AGENT_UNIX_PATH 		= PureUtils.rootDir + File.separator + "agent" + File.separator + "resources" + File.separator + "unix";
public static final String AGENT_UNIX_INSTALLER_PATH 		= AGENT_UNIX_PATH + File.separator + "installer";
public static final String AGENT_UNIX_INSTALLER_ARM_PATH 	= AGENT_UNIX_INSTALLER_PATH + File.separator + "arm";
public static final String AGENT_UNIX_UPGRADER_PATH 		= AGENT_UNIX_PATH + File.separator + "upgrader";
public static final String AGENT_UNIX_UPGRADER_ARM_PATH 	= AGENT_UNIX_UPGRADER_PATH + File.separator + "arm";

//URL
public static final String AGENT_UNIX_INSTALLER_URL 	= "/agent/resources/unix/installer";
public static final String AGENT_UNIX_UPGRADER_URL 	= "/agent/resources/unix/upgrader";

public static final String CMD_DDAGENTURL 	= "cmd_ddAgentUrl";
public static final String CMD_DDINSTALLER 	= "cmd_ddInstaller";
public static final String CMD_RUN 			= "cmd_Run";

public static final String UNIX_LINUX	= "linux";
public static final String UNIX_OSX = "osx";
public static final String UNIX_FREEBSD   = "freebsd";

/**
 * Integer integrity outcomes. The strings below name the same three outcomes in the same order, 1
 * to 3.
 */
public static final int INTEGRITY_SUCCESS = 1;
public static final int INTEGRITY_FAILED = 2;
public static final int INTEGRITY_FAILED_FILENOTFOUND = 3;

public static final String INTEGRITY_RESULT_SUCCESS = "INTEGRITY_SUCCESS";
public static final String INTEGRITY_RESULT_FAILED = "INTEGRITY_FAILED";
public static final String INTEGRITY_RESULT_FAILED_FILENOTFOUND = "INTEGRITY_FAILED_FILENOTFOUND";

/**
 * Holds canonical forms: getCanonicalPath resolves "." and "..", symbolic links and trailing
 * separators. Any path compared against this list needs the same treatment to match.
 */
public static final List<String> AGENT_WHITELISTED_PATHS = new ArrayList<String>();
static{
	// One try covers every add, so if any call throws, for example an IOException from
	// getCanonicalPath, the entries after it are never added. The list is then left partial and
	// the stack trace is printed.
	try {
		AGENT_WHITELISTED_PATHS.add((new File(AGENT_MSI_PATH)).getCanonicalPath());
		AGENT_WHITELISTED_PATHS.add((new File(ITOM_REMOTE_EXECUTOR_PATH)).getCanonicalPath());
		AGENT_WHITELISTED_PATHS.add((new File(AGENT_JSON_PATH)).getCanonicalPath());
		AGENT_WHITELISTED_PATHS.add((new File(AGENT_DLD_DIR)).getCanonicalPath());
		AGENT_WHITELISTED_PATHS.add((new File(AGENT_UPGRADER_PATH)).getCanonicalPath());
		AGENT_WHITELISTED_PATHS.add((new File(AGENT_UPGRADER_OLDSIGN_PATH)).getCanonicalPath());
		// If the server.home property is null, string concatenation yields "null" followed by the
		// agent and conf parts. That relative path is canonicalized against the working directory,
		// and the trailing separator is dropped in the canonical form.
		AGENT_WHITELISTED_PATHS.add((new File(System.getProperty("server.home")+File.separator+"agent"+File.separator+"conf"+File.separator)).getCanonicalPath());
		//Unix
		AGENT_WHITELISTED_PATHS.add((new File(AGENT_UNIX_INSTALLER_PATH)).getCanonicalPath());
		AGENT_WHITELISTED_PATHS.add((new File(AGENT_UNIX_UPGRADER_PATH)).getCanonicalPath());
		// getParentFile of AGENT_UNIX_PATH is the agent resources directory. Adding it covers
		// everything under that directory, including unix_old and unix itself, not only the two
		// unix subdirectories added just above.
		AGENT_WHITELISTED_PATHS.add((new File(AGENT_UNIX_PATH)).getParentFile().getCanonicalPath());
		
	} catch (Exception e) {
		e.printStackTrace();
	}
}

}
