package com.calvodex.itom.upgrade.handlers;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.appmanager.AppManagerProcess;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.itom.framework.fos.FOSConstants;
import com.adventnet.me.itom.framework.fos.ITOMFosDbUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.framework.um.UMCertificateUtil;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.operations.server.ppmaudit.QPMAuditUtil;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.OpmStartupUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.PatchVersionChecker;
import com.adventnet.me.opmanager.server.util.PdfEventHelper;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.adventnet.tools.sum.common.api.UpdateManagerAPIImpl;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlParser;
import com.adventnet.tools.update.installer.JarSignerUtils;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentConstants;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentUtil;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.calvodex.opmanager.OpManagerService;
import com.calvodex.server.pns.PNSProvider;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCSession;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.RMEUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEWSNotifier;
import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Helper for the upgrade manager. It pushes upgrade status to web clients over websockets, queues
 * requests for peer failover servers in the FOUpgradeTaskDetails table, polls that table for
 * requests addressed to this server, and maps status codes to resource keys. The static caches
 * below are shared by every instance.
 * <p>
 * Keeps the EEUpgradeDetails rows in step with the failover details and pushes each server's
 * upgrade status to the UI. Rows are keyed by PROBEID and SERVERMODE together.
 */
public class UpgradeManagerUtil {
	private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
	
	private static volatile UpgradeManagerUtil upgradeManagerUtil = null;
	
	public static String currentServerMode 	= null;

	public static String activeServerMode 	= null;
	private static Map<String, List<Double>> ppmDownloadSpeed = null;
	
	/**
	 * Shared by all instances. While set, updateUMDetails drops statuses 600 to 3050 inclusive.
	 */
	private static AtomicBoolean isResetInProgress = null;
	
	private static AtomicBoolean stopFosListener = null;
	private static final AtomicBoolean IS_PATCH_RECOVERY_IN_PROGRESS = new AtomicBoolean(false);
	
	/**
	 * Replaced whole on each refresh. The getters read it as is, so it must be loaded with
	 * updateFailoverPropertiesCache first.
	 * <p>
	 * Shared by all instances and null until set, so callers must treat null and empty the same.
	 */
	private static List<Properties> failoverProperties = null;
	private final static String EMERGENCY_PATCH_MARKER_FILE = "emergencyPatch.properties";
	private final static String FIXES_ID_FILE = "fixes_id.properties";
	private static final String JAR_TRACKER_DIR = UpgradeManagerConstants.rootDir + File.separator + "conf"
			+ File.separator + "JarTracker";
	
	public static final String SELECTED_PROBE_NAMES_KEY = "QPM_SELECTED_PROBE_NAMES";
	public static final String CENTRAL_SELECTED_KEY = "QPM_CENTRAL_SELECTED";
	private static final String SELECTIVE_UPGRADE_COMPLETED_KEY = "QPM_SELECTIVE_UPGRADE_COMPLETED";
	private static final String EXCLUDED_PATCH_VERSIONS = "EXCLUDEDPATCHVERSIONS";
	private static final String SELECTIVE_PROBE_UPGRADE_MESSAGE = "Selective upgrade: applying QPM on the selected probe without a central upgrade";
	
	private static long currentProbeID = -1;
	
	private static List<Long> postUpgradeCommunicationDownList = null;
	
	/**
	 * Shared by all instances. isSpecificProbeUpgradeRetryReq adds a probe id here, and
	 * checkForProbeUpgradeRetry consumes it.
	 */
	private static List<Long> probeUpgradeRetryRequest = null;
	
	protected int ppmDownloadRequestedProbeCount = 0;

	private static Map<Long, String> probePPMDownloadPercentage = null;
	
	private static Map<String, String> sessionUserLocaleMap = null;
	
	private static Map<String, PropertyResourceBundle> resourceBundleMap = null;
	
	/**
	 * Contains Map of Map containing lastServingStatus vs hostname vs probeId
	 */
	private static ConcurrentHashMap<Long, Map<String, String>> lastProbeServingDetailsCache = null;
	
	/**
	 * Lazily builds the singleton and, before the constructor runs, every static collection and
	 * flag. Those statics stay null until the first call, so instance methods must only be reached
	 * through this method. Being synchronized, the setup runs at most once.
	 */
	public static synchronized UpgradeManagerUtil getInstance(){
		if (upgradeManagerUtil == null) {
			failoverProperties = Collections.synchronizedList(new ArrayList<>());
			postUpgradeCommunicationDownList = Collections.synchronizedList(new ArrayList<Long>());
			probeUpgradeRetryRequest = Collections.synchronizedList(new ArrayList<Long>());
			isResetInProgress = new AtomicBoolean(false);
			stopFosListener = new AtomicBoolean(false);
			ppmDownloadSpeed = new HashMap<String, List<Double>>();
			probePPMDownloadPercentage = new HashMap<Long, String>();
			resourceBundleMap = new HashMap<String, PropertyResourceBundle>();
			sessionUserLocaleMap = new ConcurrentHashMap<String, String>();
			lastProbeServingDetailsCache = new ConcurrentHashMap<>();
			// The collections above are assigned first because the constructor reads and replaces
			// failoverProperties.
			upgradeManagerUtil = new UpgradeManagerUtil();
		}
		return upgradeManagerUtil;
	}

	private UpgradeManagerUtil() {
		// Boolean.getBoolean reads the JVM system property, so the description update is skipped
		// only when isSecondaryUpgrade is set to "true".
		if (UpgradeSHCCommonUtil.getInstance().isCentral() && !Boolean.getBoolean("isSecondaryUpgrade")) {
			checkAndUpdateDescriptionForCompatability();
		}
		failoverProperties = getFailoverProperties();
	}
	
	/**
	 * Looks only at the first PRIMARY entry with this ID. An entry whose ID or status cannot be
	 * read is skipped. Any other exception is logged and the method reports false.
	 */
	private boolean isActiveProbeUpgradeFailed(long id) 
	{
		boolean isActiveProbeUpgradeFailed = false;
		
		try
		{
			Properties properties = failoverProperties.stream().filter(props -> {
				try {
					return id == getLong(props.get("ID")) && "PRIMARY".equals(getString(props.get("SERVERSTATUS")));
				} catch (Exception e) {
					return false;
				}
			}).findFirst().orElse(new Properties());
			
			// Status 3100 (failed) or 3110 (halted) counts as a failed active upgrade.
			isActiveProbeUpgradeFailed = (getInt(properties.get("STATUS")) == 3100 || getInt(properties.get("STATUS")) == 3110);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isActiveProbeUpgradeFailed() :: Exception occurred while checking for probe primary upgrade failure ", e);
		}
		
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.isActiveProbeUpgradeFailed() :: isActiveProbeUpgradeFailed [ {0} ]", (isActiveProbeUpgradeFailed));
		
		return isActiveProbeUpgradeFailed;
	}
	
	/**
	 * Decides which EEUpgradeDetails rows for this id and mode move to which status. For another
	 * server or an inactive one, any early-return check below stops the update. Otherwise the
	 * success or failure touch file decides, and with neither file the status stays 500 but the
	 * description says interrupted.
	 */
	public void checkAndClearUpgradeStatus (long id, String serverMode, String buildNumber, boolean isStandbyProbeUpdateRequest, String remarks){
		
		boolean isProbe = UpgradeSHCCommonUtil.getInstance().isProbe();

		LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: id [ {0} ] serverMode [ {1} ] isProbe [ {2} ] buildNumber [ {3} ] isStandbyProbeUpdateRequest [ {4} ] remarks [ {5} ]", new Object[]{id, serverMode, isProbe, buildNumber, isStandbyProbeUpdateRequest, remarks});
		
		// Only rows currently in one of these statuses are overwritten; rows in any other status
		// keep it.
		List<Integer> statusToBeMatched = new ArrayList<Integer>();
		statusToBeMatched.add(3700);
		statusToBeMatched.add(3100);

		statusToBeMatched.add(3500);
		statusToBeMatched.add(3400);
		statusToBeMatched.add(3800);
		statusToBeMatched.add(3110);
		
		String statusToBeUpdated = String.valueOf(500);

		String description = "webclient.upgrade.manager.central.upgradeSuccess";
		File upgradeSuccess = new File( UpgradeManagerConstants.UM_UPGRADE_SUCCESS );
		File upgradeFailed = new File( UpgradeManagerConstants.UM_UPGRADE_FAILED );
		boolean isServerActive = this.isServerActive(getCurrentServerMode());
		
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: upgradeSuccess [ {0} ] upgradeFailed [ {1} ] current build number [ {2} ] isServerActive [ {3} ]", new Object[]{upgradeSuccess.exists(), upgradeFailed.exists(), NmsWrapperUtil.getBuildNumber(), isServerActive});
		
		if( (id != this.getCurrentServerId()) || !isServerActive )
		{
			try
			{
				// A null buildNumber skips the build comparison. If a check throws, it is logged
				// and the update still runs with the success defaults.
				if( buildNumber != null && getLong(buildNumber.trim()) != getLong(NmsWrapperUtil.getBuildNumber()) )
				{
					LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: Both central and probe build numbers are not equal. Hence returning without clearing the status.");
					return;
				}
				else if( upgradeFailed.exists() )
				{
					LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: The central upgrade has been failed. Hence returning without clearing the status.");
					return;
				}
				else if( QPPMUpgradeUtil.getInstance().isQPPMUpgrade(this.getStoredPPMProps()) && QPPMUpgradeUtil.getInstance().isProbeQPPMUpgradeFailed(OpmeeHandler.getInstance().getProbeName(String.valueOf(id)), String.valueOf( "PRIMARY".equals(serverMode) )) )
				{
					LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: The central patch version is different from probe patch version. Hence returning without clearing the status.");
					return;
				}
				else if( (id != -1) && (serverMode != null) && isStandbyProbeUpdateRequest && isActiveProbeUpgradeFailed(id) )
				{
					LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: The active probe upgrade has been failed. Hence returning without clearing the status.");
					return;
				}
			}
			catch( Exception e )
			{
				LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: Exception occurred while checking for build number mismatch ", e);
			}
		}
		else if(upgradeSuccess.exists())
		{
			// If the file cannot be deleted now, it is removed at JVM exit so later starts do not
			// see it again.
			if( !upgradeSuccess.delete() )
			{
				upgradeSuccess.deleteOnExit();
			}
			if(ITOMDeltaAgentUtil.isPrevUpgradeEmergency()) {
				ITOMDeltaAgentUtil.checkAndUpdateDeltaPatchApplied(false);
				ITOMDeltaAgentUtil.addAudit(ITOMDeltaAgentConstants.patchIDTobeApplied, "Patch Applied Successfully in self service.", null);
				ITOMDeltaAgentConstants.isProbeUpgradeInProgress = true;
			} else if(isBuildUpgrade()) {
				clearExcludedPatchVersions();
			}
		}
		else if(upgradeFailed.exists())
		{
			statusToBeUpdated = String.valueOf(3100);
			description = "webclient.upgrade.manager.probe.upgrade.failed";
			// On failure, rows already at 3100, 3110 or 3800 are left alone.
			statusToBeMatched = new ArrayList<Integer>();
			statusToBeMatched.add(3700);
			statusToBeMatched.add(3500);
			statusToBeMatched.add(3400);
			if(ITOMDeltaAgentUtil.isPrevUpgradeEmergency()) {
				ITOMDeltaAgentUtil.addAudit(ITOMDeltaAgentConstants.patchIDTobeApplied, "Patch application failure in self service.", null);
			}
			String upgradeFailureRemarks = this.getUpgradeFailureRemarks();
			if(upgradeFailureRemarks != null && !upgradeFailureRemarks.isEmpty())
			{
				remarks = upgradeFailureRemarks;
			}
		}
		else
		{
			// Only logged; the value does not affect the update.
			int probeMinBuildNumber = UpgradeManagerUtil.getInstance().getProbeBuild(false);
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: The upgrade status touch files does not exist :: probeMinBuildNumber [ {0} ]", probeMinBuildNumber);
			description = "webclient.upgrade.manager.upgrade.interrupted";
		}
		updateEEUpgradeDetailsStatus(statusToBeUpdated, description, statusToBeMatched, id, serverMode, isServerActive,
				remarks);
		updateUpgradeSkipForProbe(id, false);
	}
	private void updateEEUpgradeDetailsStatus(String statusToBeUpdated, String description, List<Integer> statusToBeMatched,
			long id, String serverMode, boolean isServerActive, String remarks) {
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateEEUpgradeDetailsStatus() :: statusToBeUpdated [ {0} ] :: description [ {1} ] :: statusToBeMatched [ {2} ] :: id [ {3} ] :: serverMode [ {4} ] isServerActive [ {5} ] remarks [ {6} ]", new Object[]{statusToBeUpdated, description, statusToBeMatched, id, serverMode, isServerActive, remarks});
		try
		  {
		   // Remarks are kept only if they parse as a non-empty JSON array. With remarks, 3100
		   // becomes 3110 (halted) and 500 becomes 3800 with the description unchanged. In every
		   // other case, including a parse error, remarks become "", so the remarks column is
		   // always written below.
		   if( (remarks != null) && !remarks.isEmpty() && !new JSONArray(remarks).isEmpty() && String.valueOf(3100).equals(statusToBeUpdated) )
		   {
		    statusToBeUpdated = String.valueOf(3110);
		    description = "webclient.upgrade.manager.probe.upgrade.halted";
		   }
		   else if( (remarks != null) && !remarks.isEmpty() && !new JSONArray(remarks).isEmpty() && String.valueOf(500).equals(statusToBeUpdated) )
		   {
		    statusToBeUpdated = String.valueOf(3800);
		   }
		   else
		   {
		    remarks = "";
		   }
		  }
		  catch( Exception e )
		  {
		   LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateEEUpgradeDetailsStatus() :: Exception occurred while setting remarks for upgrade status ", e);
		   
		   remarks = "";
		  }
		  
		  // Parameters must be added in the same order as their placeholders: status, optional
		  // description, remarks, id, serverMode, then the matched statuses.
		  StringBuilder query = new StringBuilder("UPDATE EEUpgradeDetails SET status = ?");
		  List<Object> params = new ArrayList<>();
		  params.add(Integer.parseInt(statusToBeUpdated));

		  if (description != null) {
		    query.append(", description = ?");
		    params.add(description);
		  }
		  if (remarks != null) {
		    query.append(", remarks = ?");
		    params.add(remarks);
		  }
		  query.append(" WHERE PROBEID = ? AND SERVERMODE = ? AND status IN (");
		  // One placeholder per matched status; three statuses give "?, ?, ?". The list must not
		  // be empty, or the IN list ends up empty.
		  String placeholders = IntStream.range(0, statusToBeMatched.size()).mapToObj(i -> "?").collect(Collectors.joining(", "));
		  query.append(placeholders).append(")");
		  
		  params.add(id);
		  params.add(serverMode);
		  params.addAll(statusToBeMatched);
		  LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateEEUpgradeDetailsStatus() :: query [ {0} ]", query.toString());

		  // Captured before the update so the comparison after it sees the state this row change
		  // replaced.
		  List<String> prevMasterStatus = new ArrayList<String>();
		  if (isServerActive)
		    prevMasterStatus = this.getMasterStatus();


		  try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query.toString())) {
		    for (int i = 0; i < params.size(); i++) {
		      ps.setObject(i + 1, params.get(i));
		    }
		    ps.executeUpdate();

		    if (isServerActive) {
		      List<String> masterStatus = getMasterStatus();
		      Properties properties = new Properties();
		        
		      Properties severProperties = this.getUMDetailsForID(id, serverMode);
		      properties.put("SERVERMODE", serverMode);
		      properties.put("ppmStatus", masterStatus);

		      LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateEEUpgradeDetailsStatus() :: masterStatus [ {0} ] prevMasterStatus [ {1} ]", new Object[]{masterStatus, prevMasterStatus});

		      // && binds tighter than ||, so a previous "self_upgrade_complete" alone is enough to
		      // keep the previous status.
		      if (masterStatus.contains("default") && prevMasterStatus.contains("all_probe_upgrade_complete") || prevMasterStatus.contains("self_upgrade_complete")) {
		        properties.put("ppmStatus", prevMasterStatus);
		      }
		      // "default" ends the probe upgrade phase. For an emergency patch, only the central
		      // server marks it applied, audits it and deletes the delta patch files. The reset
		      // runs on every server.
		      if (masterStatus.contains("default")) {
		        ITOMDeltaAgentConstants.isProbeUpgradeInProgress = false;
		        if (ITOMDeltaAgentUtil.isPrevUpgradeEmergency()) {
		          if (UpgradeSHCCommonUtil.getInstance().isCentral()) {
		            ITOMDeltaAgentUtil.checkAndUpdateDeltaPatchApplied(true);
		            ITOMDeltaAgentUtil.addAudit(ITOMDeltaAgentConstants.patchIDTobeApplied, "Patch Applied Successfully in all probe servers.", null);
		            deleteFiles(new File(ITOMDeltaAgentConstants.DELTA_PATCHES_DIR));
		          }
		            ITOMDeltaAgentUtil.resetEmergencyPatchDetails();
		        }
		      }

		      sendStatusToUI(severProperties, properties, id);
		    }
		  } catch (Exception e) {
		    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateEEUpgradeDetailsStatus() :: Exception occurred while clearing the upgrade status ", e);
		  }
		}
	/**
	 * A missing file gives empty properties. An IOException is retried for up to five attempts,
	 * with one second between them (at most four waits). Any other exception stops at once.
	 * Entries read before a failed attempt stay in the same object, and the next attempt loads on
	 * top of them.
	 */
	public Properties getStoredPPMProps() {
		Properties properties = new Properties();
		File file = new File( UpgradeManagerConstants.PPM_PROPERTIES );
		LOGGER.log(Level.FINE, "UpgradeManagerUtil.getStoredPPMProps() :: file exists :: {0}", file.exists());
		if( !file.exists() )
		{
			return properties;
		}
		int retries = 0;
	    final int MAX_RETRIES = 5;
	    final long RETRY_DELAY = 1000; // 1 second
	    while( retries < MAX_RETRIES )
	    {
	        try ( InputStream in = new FileInputStream(file) )
	        {
	            properties.load(in);
	            break; // If the file is loaded successfully, exit the loop
	        }
	        catch( IOException e )
	        {
	            LOGGER.log(Level.SEVERE, "Exception while loading properties from file: " + file.getAbsolutePath(), e);
	            retries++;
	            if ( retries < MAX_RETRIES )
	            {
	                try
	                {
	                    Thread.sleep(RETRY_DELAY);
	                }
	                catch ( Exception ex )
	                {
	                	LOGGER.log(Level.SEVERE, "Exception while sleeping the thread", ex);
	                }
	            }
	            else
	            {
	                LOGGER.log(Level.SEVERE, "Max retries reached. Unable to load properties from file: " + file.getAbsolutePath(), e);
	            }
	        }
	        catch( Exception e )
	        {
	            LOGGER.log(Level.SEVERE, "Exception while trying to read properties : ", e);
	            break;
	        }
	    }
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.getStoredPPMProps() :: properties [ {0} ]", properties);
		return properties;
	}
	
	public String validatePPM()
	{
		return validatePPM(false);
	}
	
	/**
	 * Returns "" when the package is usable, otherwise a localized message. The checks run in
	 * order: file present, then build or QPM compatibility (central only), then checksum. Each
	 * later check runs only if all earlier ones passed.
	 */
	public String validatePPM(boolean deferQPMCompatibilityValidation)
	{
		String result = "";
		if (isAPMOnlyUpgrade()) {
			LOGGER.log(Level.INFO, "APM only upgrade is in progress. Hence skipping the PPM validation.");
			return result;
		}
		Properties properties = getStoredPPMProps();
		String fileName = properties.getProperty( "PPM_NAME", "" );
		String checkSum = properties.getProperty( "CHECK_SUM", "" );
		// A missing BUILD_NUMBER defaults to -1 and is reported as a validation failure. A
		// non-numeric value throws and yields the general failure text without the file name.
		String buildNumber = properties.getProperty( "BUILD_NUMBER", "-1" );
		String buildVersion = properties.getProperty( "BUILD_VERSION", "-1" );
		try
		{
			if( (!new File( UpgradeManagerConstants.UM_DIR + File.separator + fileName ).exists()) || properties.isEmpty() )
			{
				result = MessageFormat.format( NmsUtil.GetString("webclient.ppm.does.not.exist"), fileName);
			}
			if( !UpgradeSHCCommonUtil.getInstance().isProbe() && result.isEmpty() )
			{
				if( QPPMUpgradeUtil.getInstance().isQPPMUpgrade( properties ) )
				{
					if(!deferQPMCompatibilityValidation) {
						result = QPPMUpgradeUtil.getInstance().validateQPPM();
					} else {
						result = QPPMUpgradeUtil.getInstance().validateQPPMBuildNumber(properties);
					}
				}
				else
				{
					long ppmBuildNumber = Long.parseLong( buildNumber );
					if( ppmBuildNumber == -1 )
					{
						result = MessageFormat.format( NmsUtil.GetString("webclient.opmanager.general.ppm.validation.failure"), fileName );
					}
					else if( Long.parseLong( NmsWrapperUtil.getBuildNumber() ) >= ppmBuildNumber )
					{
						result = MessageFormat.format( NmsUtil.GetString("webclient.opmanager.ppm.file.not.supported"), OpManagerUtil.getInstance().getBuildVersion(), buildVersion );
					}
				}
			}
			if( result.isEmpty() )
			{
				// The checksum is taken on the path relative to UpgradeManager and compared
				// exactly with CHECK_SUM.
				if( !WhitelistScanUtil.getInstance().getFileChecksum( "UpgradeManager"+File.separator+fileName ).equals( checkSum ))
				{
					result = MessageFormat.format( NmsUtil.GetString("webclient.ppm.service.pack.checksum.validation.failure"), fileName);
				}
			}
		}
		catch( Exception e )
		{
			LOGGER.log(Level.SEVERE, "Exception while validating the PPM", e);
			result = NmsUtil.GetString("webclient.opmanager.general.ppm.validation.failure");
		}
		LOGGER.log(Level.INFO, "Returning the current PPM validation result as  [ {0} ]", result);
		return result;
	}

	// Returns the mode of this server, resolving and caching it on first use.
	public String getCurrentServerMode() {
		// Cached in a static field shared by all callers. Resolution repeats only while the value
		// is null or empty. With multi-node FOS, the role reported for this server's IP replaces
		// PRIMARY/STANDBY.
		if( currentServerMode == null || currentServerMode.isEmpty() ) {
			currentServerMode = StartupHandlerUtil.getInstance().isPrimaryServer() ? "PRIMARY" : "STANDBY";
			if (ITOMFosUtil.getInstance().isMickeyMultiNodeFosEnabled()) {
				currentServerMode = ITOMFosUtil.getInstance().getMultiNodeServerRole(ITOMFosUtil.getInstance().getCurrentServerIP());
			}
		}
		return currentServerMode;
	}
	// Returns the mode of the active server, resolving and caching it on first use.
	public String getActiveServerMode() {
		if( activeServerMode == null || activeServerMode.isEmpty() ) {
			// With two nodes, the active server is taken to be the other mode. With multi-node
			// FOS, the role of the master server's IP is used instead.
			activeServerMode = getCurrentServerMode().equals("PRIMARY") ? "STANDBY" : "PRIMARY";

			  if (ITOMFosUtil.getInstance().isMickeyMultiNodeFosEnabled()) {
			    activeServerMode = ITOMFosUtil.getInstance().getMultiNodeServerRole(ITOMFosUtil.getInstance().getMasterServerIP());
			  }
		}
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.getActiveServerMode() :: activeServerMode [ {0} ]", activeServerMode);
		return activeServerMode;
	}

	public void storePPMProps(Properties props, String ppmPath, boolean isPatchIntegrityVerified)
	{
		if (props == null)
		{
			props = new Properties();
			try(RandomAccessFile raf = new RandomAccessFile(UpgradeManagerConstants.UM_DIR + File.separator + ppmPath, "r"))
			{
				extractPPMFiles(ppmPath);
				props.setProperty("SIZE", String.valueOf(raf.length()));
				props.setProperty("PPM_NAME", ppmPath);

				Properties ppmBasedProps = getPPMBuildNo();
				// If getPPMBuildNo could not read About.properties it returns empty props.
				// setProperty with a null value then throws, and the keys after this line are
				// skipped.
				props.setProperty("BUILD_NUMBER", ppmBasedProps.getProperty("BUILD_NUMBER"));
				props.setProperty("BUILD_VERSION", ppmBasedProps.getProperty("BUILD_VERSION"));
				props.setProperty("CHECK_SUM", WhitelistScanUtil.getInstance().getFileChecksum("UpgradeManager" + File.separator + ppmPath));
				ppmBasedProps = getPatchSpecificProps();
				props.setProperty("PATCH_TYPE", ppmBasedProps.getProperty("build.type", "MINOR"));
				props.setProperty("fosSyncExcludeFiles", ppmBasedProps.getProperty("toExcludeFiles", ""));
				props.setProperty("fosSyncExcludeFolders", ppmBasedProps.getProperty("toExclude", ""));
				props.setProperty("SHC_AUTO_RETRY_EXPIRY", ppmBasedProps.getProperty("shc.auto.retry.expiry.in.days", "10"));
				props.setProperty("SHC_AUTO_RETRY_DELAY", ppmBasedProps.getProperty("shc.auto.retry.delay.in.days", "1"));
				props.putAll(QPPMUpgradeUtil.getInstance().getQPPMUpgradeProperties(ppmPath));

				props.setProperty("IS_EMERGENCY_PATCH", String.valueOf(isEmergencyPatch()));
				if(ITOMDeltaAgentConstants.isEmergencyPatchAvailable)
				{
					props.setProperty("IS_EMERGENCY_PATCH_UPGRADE", "true");
					props.setProperty("EMERGENCY_PATCH_ID", String.valueOf(ITOMDeltaAgentConstants.patchIDTobeApplied));
					props.setProperty("DEFERRED_PERIOD", String.valueOf(ITOMDeltaAgentConstants.defferedPeriod));
					props.setProperty("DEFERRED_TIMES", String.valueOf(ITOMDeltaAgentConstants.defferedCount));
					props.setProperty("IS_SKIP_CHECK", String.valueOf(ITOMDeltaAgentConstants.isSkipCheck));
					props.setProperty("EMERGENCY_PATCH_VALIDATION_FAILED", String.valueOf(ITOMDeltaAgentConstants.isEmergencyPatchValidationFailed));
				}
			} catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception occurred while getting PPM properties", e);
			}
		}
		// Only the false case is written. When verified, the key is left absent, or as given in
		// caller-supplied props.
		if (!isPatchIntegrityVerified) {
			props.setProperty("IS_PATCH_INTEGRITY_VERIFIED", "false");
		}
		// This must run before ppm.properties is rewritten below, so the audit file stored by the
		// previous call can still be read and reused.
		checkAndSetQPMAuditFile(props);
		LOGGER.log(Level.INFO,"PPM file [ {0} ] properties [ {1} ]",new Object[]{ppmPath, props});
		try
		{
			File file = new File(UpgradeManagerConstants.PPM_PROPERTIES);
			// The createDirs, delete, createNewFile and setReadable/setWritable calls run as log
			// arguments, left to right, even when INFO logging is off. Moving them out of this
			// call must keep that order.
			LOGGER.log(Level.INFO,"Creating UpgradeManager directory [ {0} ] deleting file if exists [ {1} ] creating file if not exists [ {2} ] setting file permissions [ readable [ {3} ]  writable [ {4} ] ]"
					, new Object[]{createDirs(UpgradeManagerConstants.UM_DIR), file.delete(), file.createNewFile(), file.setReadable(true), file.setWritable(true)});
			// Replaces the whole file, so keys not in props are lost.
			try(FileOutputStream fos = new FileOutputStream(UpgradeManagerConstants.PPM_PROPERTIES))
			{
				props.store(fos, "PPM details to be downloaded");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occurred while storing PPM property file", e);
		}
	}

	// For QPM upgrades, sets QPM_AUDIT_FILE on the props, reusing the stored audit file or starting a new audit.
	private void checkAndSetQPMAuditFile(Properties props) {
		try {
			if (!QPPMUpgradeUtil.getInstance().isQPPMUpgrade(props)) {
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndSetQPMAuditFile() :: Not a QPM upgrade, skipping audit file handling.");
				return;
			}

			// Reuse the stored audit file if it still exists
			String existingAuditFile = getStoredPPMProps().getProperty("QPM_AUDIT_FILE", "");
			if (QPMAuditUtil.getInstance().auditFileExists(existingAuditFile)) {
				props.setProperty("QPM_AUDIT_FILE", existingAuditFile);
				return;
			}

			// Otherwise create a new audit file
			String ppmName = props.getProperty("PPM_NAME", "");
			String auditFile = QPMAuditUtil.getInstance().startAudit(ppmName, "QPM uploaded - " + ppmName);
			// If no audit file name is returned, QPM_AUDIT_FILE stays unset.
			if (!auditFile.isEmpty()) {
				props.setProperty("QPM_AUDIT_FILE", auditFile);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndSetQPMAuditFile() :: Exception while attempting QPM audit ", e);
		}
	}

	/**
	 * Persists a single key of the stored ppm.properties without disturbing the
	 * other stored keys. Does nothing if no stored properties exist.
	 */
	public void updateStoredPPMProperty(String key, String value) {
		// Rewrites the file with all previously stored keys plus this one. An empty result,
		// whether from a missing or an unreadable file, is treated as nothing stored.
		Properties ppmProps = getStoredPPMProps();
		if (ppmProps.isEmpty()) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateStoredPPMProperty() :: no stored ppm.properties, skipping update for [ {0} ]", key);
			return;
		}
		ppmProps.setProperty(key, value);
		try(FileOutputStream fos = new FileOutputStream(UpgradeManagerConstants.PPM_PROPERTIES)) {
			ppmProps.store(fos, "PPM details to be downloaded");
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateStoredPPMProperty() :: set [ {0} = {1} ]", new Object[]{key, value});
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateStoredPPMProperty() :: failed to persist [ " + key + " ]. ", e);
		}
	}

	public enum PatchIntegrityResult
	{
		SUCCESS, UNAUTHENTICATED, INTEGRITY_FAILED
	}

	/**
	 * Checks signing first, then verifies the content. Non-plugins try the existing certificate,
	 * then a freshly downloaded one.
	 */
	public PatchIntegrityResult verifyPatchIntegrity(String ppmPath, boolean isPlugin)
	{
		try
		{
			// Check for trusted archive
			if (!JarSignerUtils.isTrustedArchive(ppmPath)) {
				LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.verifyPatchIntegrity() :: Service pack [ {0} ] is unsigned or self-signed.", ppmPath);
				return PatchIntegrityResult.UNAUTHENTICATED;
			}
			// A plugin that fails validation falls through to INTEGRITY_FAILED without trying the
			// keystore or a certificate download.
			if(isPlugin)
			{
				if(AppManagerUpgradeUtil.getInstance().validatePatchIntegrity(ppmPath))
				{
					LOGGER.log(Level.INFO, "UpgradeManagerUtil.verifyPatchIntegrity() :: Service pack [ {0} ] validation successful for plugin.", ppmPath);
					return PatchIntegrityResult.SUCCESS;
				}
			}
			else
			{
				AtomicBoolean isPatchVerifiersCorrupted = new AtomicBoolean(false);

				// Try the certificate already in the keystore first. A download is attempted only
				// when this fails.
				if(UMCertificateUtil.getInstance().verifyPatchFromKeyStore(ppmPath, isPatchVerifiersCorrupted))
				{
					LOGGER.log(Level.INFO,"UpgradeManagerUtil.verifyPatchIntegrity() :: Service pack [ {0} ] validation successful using existing certificate.",ppmPath);
					return PatchIntegrityResult.SUCCESS;
				}
				if (isPatchVerifiersCorrupted.get()) {
					cleanupPatchVerifiers();
				}
				// Reset so the flag reflects only the second attempt. If the download fails, &&
				// skips the second verify and the flag stays false.
				isPatchVerifiersCorrupted = new AtomicBoolean(false);
				if(UMCertificateUtil.getInstance().downloadCertificateFromME() && UMCertificateUtil.getInstance().verifyPatchFromKeyStore(ppmPath, isPatchVerifiersCorrupted))
				{
					LOGGER.log(Level.INFO,"UpgradeManagerUtil.verifyPatchIntegrity() :: Service pack [ {0} ] validation successful after downloading certificate from ME.",ppmPath);
					return PatchIntegrityResult.SUCCESS;
				}
				if (isPatchVerifiersCorrupted.get()) {
					cleanupPatchVerifiers();
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.verifyPatchIntegrity() :: Exception while verifying integrity of [ " + ppmPath + " ] isPluginPPM [ " + isPlugin + " ]", e);
		}
		LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.verifyPatchIntegrity() :: Integrity verification failed for [ {0} ] isPluginPPM [ {1} ]",new Object[]{ppmPath, isPlugin});
		return PatchIntegrityResult.INTEGRITY_FAILED;
	}

	public void setPPMName(String ppmName)
	{
		// A non-null props skips the extraction path, so the stored file holds only PPM_NAME,
		// IS_PATCH_INTEGRITY_VERIFIED=false and any QPM_AUDIT_FILE.
		Properties props = new Properties();
		props.setProperty("PPM_NAME", ppmName);
		storePPMProps(props, "", false);
	}

	public Properties getPPMBuildNo()
	{
		File aboutFile = new File(UpgradeManagerConstants.UM_DIR + File.separator + "About.properties");
		// On a read failure the returned props are empty. The -1 and - defaults apply only when
		// the file loads but lacks the key.
		Properties prop = new Properties();
		try(FileInputStream aboutFileStream = new FileInputStream(aboutFile))
		{
			Properties aboutProp = new Properties();
			aboutProp.load(aboutFileStream);
			prop.setProperty("BUILD_NUMBER", aboutProp.getProperty("BUILD_NUMBER", "-1"));
			prop.setProperty("BUILD_VERSION", aboutProp.getProperty("BUILD_VERSION", "-"));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while reading the build number from PPM : ", e);
		}
		LOGGER.log(Level.INFO,"The build number of ppmBuildNo [ {0} ]", prop);
		return prop;
	}

	private Properties getPatchSpecificProps()
	{
		Properties patchProps = new Properties();
		String buildType = "MINOR";
		String toExclude = "";
		String toExcludeFiles = "";
		String shcAutoRetryDelay = "1";
		String shcAutoRetryExpiry = "10";
		try
		{
			String context;
			if (UpgradeSHCCommonUtil.getInstance().isCentral()) {
				context = "CENTRAL";
			} else {
				context = "BE";
			}
			UpdateData ud = getInfUpdationTagData(context,UpgradeManagerConstants.UM_DIR + File.separator + "inf.xml");
			// The empty props returned here carry none of the defaults below. Callers fall back to
			// their own getProperty defaults.
			if(ud == null)
			{
				LOGGER.log(Level.SEVERE,
								"UpgradeManagerUtil :: getPatchSpecificProps :: updateData : {0} ",
								ud);
				return patchProps;
			}
			Object[] preInstallArray = ud.getPreInstallArray();
			Properties prop = getPreInstallArrayForClass(preInstallArray,"com/me/opmanager/migration/UpgradeBackupHandler.class");
			// A missing or Hotfix build.type means MINOR. Any other value means MAJOR.
			if (prop.getProperty("build.type", "Hotfix").equals("Hotfix")) {
				buildType = "MINOR";
			} else {
				buildType = "MAJOR";
			}
			shcAutoRetryDelay = prop.getProperty("shc.auto.retry.delay.in.days", shcAutoRetryDelay);
			shcAutoRetryExpiry = prop.getProperty("shc.auto.retry.expiry.in.days", shcAutoRetryExpiry);

			prop = getPreInstallArrayForClass(ud.getPostInstallArray(),"com/adventnet/me/opmanager/operations/server/ITOMHAPpmPostProcessor.class");
			toExclude = prop.getProperty("toExclude", "");
			toExcludeFiles = prop.getProperty("toExcludeFiles", "");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception while getting build type from the PPM file ", e);
		}
		LOGGER.log(Level.INFO,"The build type of PPM [ {0} ]", buildType);
		patchProps.setProperty("build.type", buildType);
		patchProps.setProperty("toExclude", toExclude);
		patchProps.setProperty("toExcludeFiles", toExcludeFiles);
		patchProps.setProperty("shc.auto.retry.delay.in.days", shcAutoRetryDelay);
		patchProps.setProperty("shc.auto.retry.expiry.in.days", shcAutoRetryExpiry);
		return patchProps;
	}

	protected UpdateData getInfUpdationTagData(String context, String infPath){
		LOGGER.log(Level.SEVERE,"UpgradeManagerUtil :: getInfUpdationTagData :: Going to fetch Update tag data for context : {0} from inf path : {1}",
						new Object[]{context, infPath});
		// Only BE, CENTRAL and PROBE are accepted. A null context throws here, outside the try.
		if(!context.equals("BE") && !context.equals("CENTRAL") && !context.equals("PROBE")){
			LOGGER.log(Level.SEVERE,"UpgradeManagerUtil :: getInfUpdationTagData :: context does not match BE or CENTRAL or PROBE ");
			return null;
		}

		File ppmFile = new File(infPath);
		if (!ppmFile.exists()) {
			LOGGER.log(Level.SEVERE,"UpgradeManagerUtil :: getInfUpdationTagData :: inf.xml does not exists on path {0}", infPath);
			return null;
		}
		else {
			try {
				XmlParser xmlParser = new XmlParser(ppmFile.getAbsolutePath());
				return (UpdateData) xmlParser.getXmlData().getContextTable().get(context);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting build type from the PPM file ", e);
			}
		}
		return null;
	}

	// Entries are grouped in fours; returns the fourth entry of the group whose first entry matches the class.
	protected Properties getPreInstallArrayForClass(Object[] preInstallArray, String className) {
		// The array must hold groups of four with the wanted class first in one group. If no group
		// matches, the loop runs past the end and throws ArrayIndexOutOfBoundsException. Example:
		// a match at index 4 returns the Properties at index 7.
		int i = 0;
		String currentClass;
		do {
			currentClass = String.valueOf(preInstallArray[i]);
			i += 4;
		} while(!currentClass.equals(className));
		return (Properties) preInstallArray[i - 1];
	}

	// Reads the isEmergencyPatch flag from UM_DIR/emergencyPatch.properties, if present.
	private boolean isEmergencyPatch() {
		boolean emergencyPatch = false;
		File emergencyPatchFile = new File(UpgradeManagerConstants.UM_DIR + File.separator + "emergencyPatch.properties");
		if(emergencyPatchFile.exists()) {
			Properties emergencyPatchProps = new Properties();
			try(FileInputStream fis = new FileInputStream(emergencyPatchFile)) {
				emergencyPatchProps.load(fis);
				// Comparison ignores case, so TRUE and True also count. A missing file or key
				// means false.
				emergencyPatch = "true".equalsIgnoreCase(emergencyPatchProps.getProperty("isEmergencyPatch", "false"));
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.isEmergencyPatch() :: Exception while reading emergencyPatch.properties", e);
			}
		}
		LOGGER.log(Level.INFO,"UpgradeManagerUtil.isEmergencyPatch() :: isEmergencyPatch [ {0} ]", emergencyPatch);
		return emergencyPatch;
	}

	// Reads unique_id from UM_DIR/fixes_id.properties as the set of fix IDs delivered in this QPM.
	private Set<String> getDeliveredFixIds() {
		File fixIdFileDownloadPath = new File(UpgradeManagerConstants.UM_DIR + File.separator + "fixes_id.properties");
		if(!fixIdFileDownloadPath.exists()) {
			return new HashSet<>();
		}

		Properties qpmFixesIdProperties;
		try(FileInputStream fis = new FileInputStream(fixIdFileDownloadPath))
		{
			qpmFixesIdProperties = new Properties();
			qpmFixesIdProperties.load(fis);
			return splitFixIds(qpmFixesIdProperties.getProperty("unique_id", ""));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getDeliveredFixIds() :: Exception while reading fixes_id.properties", e);
		}
		return new HashSet<>();
	}

	// Splits a comma-separated list of fix IDs into a set of trimmed, non-empty IDs.
	private Set<String> splitFixIds(String uniqueId) {
		Set<String> fixIds = new HashSet<>();
		if(uniqueId == null || uniqueId.trim().isEmpty()) {
			return fixIds;
		}
		// Duplicates collapse. Example: " a, ,b,a " gives {a, b}.
		for(String id : uniqueId.trim().split(",")) {
			if(!id.trim().isEmpty()) {
				fixIds.add(id.trim());
			}
		}
		return fixIds;
	}

	// Reads unique_id from conf/JarTracker/fixes_id.properties as the set of applied fix IDs.
	private Set<String> getCentralAppliedFixIds() {
		File fixIdFileDownloadPath = new File(JAR_TRACKER_DIR + File.separator + "fixes_id.properties");
		if(!fixIdFileDownloadPath.exists()) {
			return new HashSet<>();
		}

		try(FileInputStream fis = new FileInputStream(fixIdFileDownloadPath))
		{
			Properties qpmFixesIdProperties = new Properties();
			qpmFixesIdProperties.load(fis);
			return splitFixIds(qpmFixesIdProperties.getProperty("unique_id", ""));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getCentralAppliedFixIds() :: Exception while reading fixes_id.properties ", e);
		}
		return new HashSet<>();
	}

	// Returns the full contents of conf/JarTracker/probesCustomPatchDetails.properties.
	private Properties getProbeAppliedFixIds() {
		File probesCustomPatchFileDownloadPath = new File(JAR_TRACKER_DIR + File.separator + "probesCustomPatchDetails.properties");
		Properties probeFixIdsProperties = new Properties();
		if(!probesCustomPatchFileDownloadPath.exists()) {
			return probeFixIdsProperties;
		}

		try(FileInputStream fis = new FileInputStream(probesCustomPatchFileDownloadPath))
		{
			// On a load failure, whatever entries were read before the error are returned.
			probeFixIdsProperties.load(fis);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getProbeAppliedFixIds() :: Exception while reading probesCustomPatchDetails.properties ", e);
		}
		return probeFixIdsProperties;
	}

	// Reads IS_ENABLED from conf/skip_qpm_pre_check.properties to know whether QPM pre-checks are skipped.
	private boolean isQPMPreCheckSkipped() {
		File skipQPMPreCheckFile = new File(UpgradeManagerConstants.rootDir + File.separator + "conf" + File.separator + "skip_qpm_pre_check.properties");
		if(!skipQPMPreCheckFile.exists()) {
			return false;
		}

		try(FileInputStream fis = new FileInputStream(skipQPMPreCheckFile))
		{
			Properties skipQPMPreCheckProperties = new Properties();
			skipQPMPreCheckProperties.load(fis);
			return "true".equalsIgnoreCase(skipQPMPreCheckProperties.getProperty("IS_ENABLED", "false"));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.isQPMPreCheckSkipped() :: Exception while reading skip_qpm_pre_check.properties ", e);
		}
		return false;
	}

	// True when a non-empty delivered fix ID set equals the applied fix ID set.
	private boolean isQPMAlreadyAppliedOnService(Set<String> deliveredFixIds, Set<String> appliedFixIds) {
		// Requires exact equality. If applied IDs are a superset of the delivered ones, this
		// returns false.
		return !deliveredFixIds.isEmpty() && deliveredFixIds.equals(appliedFixIds);
	}

    private void extractPPMFiles(String ppmName) {
        // Index i pairs each destination here with the archive entry at the same index in
        // fileLocationInPPM. Both arrays must keep the same length and order.
        final String baseFilesToBeExtracted[] = {
                UpgradeManagerConstants.UM_DIR + File.separator + "About.properties",
                UpgradeManagerConstants.UM_DIR + File.separator + "inf.xml",
                UpgradeManagerConstants.UM_DIR + File.separator + "PlugInDetails.properties",
                UpgradeManagerConstants.UM_DIR + File.separator + "build.properties",
                UpgradeManagerConstants.UM_DIR + File.separator + "emergencyPatch.properties",
                UpgradeManagerConstants.UM_DIR + File.separator + "fixes_id.properties" };

        final String fileLocationInPPM[] = { "html/About.properties", "inf.xml", "html/PlugInDetails.properties", "build.properties", "conf/emergencyPatch.properties", "conf/JarTracker/fixes_id.properties" };
        for (int i = 0; i < fileLocationInPPM.length; i++) {
            FileInputStream fileInputStream = null;
            BufferedInputStream bufferedInputStream = null;
            ZipInputStream zin = null;
            OutputStream out = null;
            try {
                String fileToBeExtracted = baseFilesToBeExtracted[i];
                if (new File(fileToBeExtracted).exists()) {
                    new File(fileToBeExtracted).delete();
                }
                String zipPackage = UpgradeManagerConstants.UM_DIR + File.separator + ppmName;
                String canonicalDestinationfilePath = new File(zipPackage).getCanonicalPath();
                String canonicalDestinationDirPath = new File(UpgradeManagerConstants.UM_DIR).getCanonicalPath();
                // The added separator rejects an empty ppmName, which resolves to UM_DIR itself,
                // and any sibling directory whose name merely begins with UM_DIR. Comparing
                // canonical paths resolves ".." and symbolic links before the check.
                if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
                    LOGGER.log(Level.SEVERE, "The ppm file name = {0} is malicious. So it will not be parsed", new Object[] { ppmName });
                    // This return ends the whole loop, not just this entry. By this point the
                    // current destination file has already been deleted.
                    return;
                }
                // The destination is opened before the archive is scanned. If the entry is not in
                // the archive, an empty file is left at this path.
                out = new FileOutputStream(fileToBeExtracted);
                fileInputStream = new FileInputStream(zipPackage);
                bufferedInputStream = new BufferedInputStream(fileInputStream);
                zin = new ZipInputStream(bufferedInputStream);
                ZipEntry ze = null;
                // The archive is read sequentially and reopened for each of the six files. Only
                // the first entry with a matching name is copied.
                while ((ze = zin.getNextEntry()) != null) {
                    if (ze.getName().equals(fileLocationInPPM[i])) {
                        byte[] buffer = new byte[9000];
                        int len;
                        while ((len = zin.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        // Closing here flushes the file before the loop stops. The second close in
                        // the finally block has no further effect on a FileOutputStream.
                        out.close();
                        break;
                    }
                }
            } catch (IOException e) {
                // An I/O failure is logged and the loop moves on to the next file.
                LOGGER.log(Level.SEVERE, "Exception while extracting the PPM file ", e);
            } finally {
                // Each close has its own try, so a failure on one stream still lets the others
                // close. Closing zin also closes the streams it wraps.
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while closing the output stream ", ex);
                }
                try {
                    if (zin != null) {
                        zin.close();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while closing the zip input stream ", ex);
                }
                try {
                    if (bufferedInputStream != null) {
                        bufferedInputStream.close();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while closing the buffered input stream ", ex);
                }
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while closing the file input stream ", ex);
                }
            }
        }
    }

    /**
     * Single-file form of the array overload.
     */
    protected void extractFiles(String ppmPathString, String fileToBeExtracted, String extractionPath) {
        extractFiles(ppmPathString, new String[] { fileToBeExtracted }, new String[] { extractionPath });
    }

    /**
     * fileToBeExtractedList[i] is the entry name, and extractionPaths[i] is where it is written.
     * Every failure is logged rather than thrown, so callers cannot tell success from failure.
     */
    protected void extractFiles(String ppmPathString, String[] fileToBeExtractedList, String[] extractionPaths) {
        // Log the start of the file extraction process
        LOGGER.log(Level.INFO, "UpgradeManagerUtil :: extractFiles :: Starting file extraction. PPM: {0}, Files to extract: {1}", new Object[] { ppmPathString, fileToBeExtractedList });
        // Check for null input arrays
        if (fileToBeExtractedList == null || extractionPaths == null) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Null input arrays");
            return;
        }

        // Ensure that the lengths of the input arrays match
        if (fileToBeExtractedList.length != extractionPaths.length) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Array length mismatch. Files: {0}, Destinations: {1}", new Object[] { fileToBeExtractedList.length, extractionPaths.length });
            return;
        }

        Path ppmPath = Paths.get(ppmPathString);
        // Check if the PPM file exists
        if (!Files.exists(ppmPath)) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: PPM file does not exist: {0}", ppmPathString);
            return;
        }

        if (!validateForPathTraversalViolation(ppmPathString)) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: path traversal found in ppm file path: {0}", ppmPathString);
            return;
        }

        // All destinations are validated before anything is written. One bad path therefore means
        // no files are extracted.
        if (!validateForPathTraversalViolation(extractionPaths)) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Path validation failed, return from extraction");
            return;
        }

        // Try to open the PPM file
        try (ZipFile zipFile = new ZipFile(ppmPathString)) {

            LOGGER.log(Level.INFO, "UpgradeManagerUtil :: extractFiles :: Opened zip file successfully: {0}", ppmPathString);
            for (int i = 0; i < fileToBeExtractedList.length; i++) {
                String fileEntry = fileToBeExtractedList[i];
                // Relative destinations resolve against the process working directory.
                Path fileDes = Paths.get(extractionPaths[i]);

                // Log the file to be extracted and its destination
                LOGGER.log(Level.INFO, "UpgradeManagerUtil :: extractFiles ::  entry: {0}, Destination: {1}", new Object[] { fileEntry, fileDes });

                // Get the entry from the zip file
                ZipEntry entry = zipFile.getEntry(fileEntry);

                // Check if the entry exists in the zip file
                if (entry == null) {
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: File not found in archive: {0}", fileEntry);
                    // A missing entry stops the remaining files. Files already extracted in
                    // earlier iterations stay on disk.
                    return;
                }

                try {
                    // Create parent directories if they don't exist
                    if (fileDes.getParent() != null) {
                        Files.createDirectories(fileDes.getParent());
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil :: extractFiles :: Created parent directories for: {0}", fileDes);
                    }
                } catch (IOException e) {
                    // Log error if parent directories cannot be created
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Failed to create parent directories for: {0}", fileDes);
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Exception details", e);
                    return;
                }
                // Files.newOutputStream with no options creates the file or truncates an existing
                // one.
                try (InputStream is = zipFile.getInputStream(entry); OutputStream os = Files.newOutputStream(fileDes)) {
                    // Log the start of the file extraction

                    LOGGER.log(Level.INFO, "UpgradeManagerUtil :: extractFiles :: Starting extraction of: {0}", fileEntry);
                    byte[] buffer = new byte[8192];
                    int len;
                    // With a non-empty buffer, read returns at least one byte or -1, so "> 0" ends
                    // the loop only at end of stream.
                    while ((len = is.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    // Log error if file extraction fails
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Failed to extract file: {0}", fileEntry);
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Exception details", e);
                    return;
                }
            }
            // Log the successful completion of the extraction process
            LOGGER.log(Level.INFO, "UpgradeManagerUtil :: extractFiles :: File extraction completed successfully");

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Exception while extracting from ppm: {0}", ppmPathString);
            // Log detailed exception information for debugging
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Exception details", e);
        }

    }

    private boolean validateForPathTraversalViolation(String path) {
        return validateForPathTraversalViolation(new String[] { path });
    }

    /**
     * Returns false for a null, empty or blank path, or when canonicalisation fails. An empty
     * array returns true.
     */
    private boolean validateForPathTraversalViolation(String[] pathList) {
        LOGGER.log(Level.INFO, "AppManagerUpgradeUtil :: validateForPathTraversalViolation :: Starting path validation");
        try {
            // rootDir is resolved on every call. If it is relative, it resolves against the
            // working directory.
            File rootDirFile = new File(UpgradeManagerConstants.rootDir);
            String canonicalRoot = rootDirFile.getCanonicalPath();
            LOGGER.log(Level.INFO, "AppManagerUpgradeUtil :: validateForPathTraversalViolation :: Canonical root directory: {0}", canonicalRoot);
            for (int i = 0; i < pathList.length; i++) {
                String path = pathList[i];
                if (path == null || path.trim().isEmpty()) {
                    LOGGER.log(Level.SEVERE, "AppManagerUpgradeUtil :: validateForPathTraversalViolation :: Null or empty path at index: {0}", i);
                    return false;
                }
                File pathFile = new File(path);
                String canonicalDest = pathFile.getCanonicalPath();
                LOGGER.log(Level.INFO, "AppManagerUpgradeUtil :: validateForPathTraversalViolation :: Validating path [{0}]: Canonical: {1}, Root: {2}", new Object[] { i, canonicalDest, canonicalRoot });
                if (!canonicalDest.startsWith(canonicalRoot)) {
                    LOGGER.log(Level.SEVERE, "AppManagerUpgradeUtil :: validateForPathTraversalViolation :: Path traversal violation found {0}", canonicalDest);
                    return false;
                }
            }
            LOGGER.log(Level.INFO, "AppManagerUpgradeUtil :: validateForPathTraversalViolation :: All paths validated successfully");
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "AppManagerUpgradeUtil :: validateForPathTraversalViolation :: Exception occurred while validating canonical paths", e);
        }
        return false;
    }

    /**
     * An existing directory returns true before the root check runs. The check therefore applies
     * only to directories about to be created.
     */
    public boolean createDirs(String dir) {
        File directory = new File(dir);
        if (directory.exists() && directory.isDirectory()) {
            LOGGER.log(Level.INFO, "The directory [ {0} ] already exists", directory.getAbsolutePath());
            return true;
        }
        try {
            String homeDir = new File(UpgradeManagerConstants.rootDir).getCanonicalPath();
            if (!directory.getCanonicalPath().startsWith(homeDir)) {
                LOGGER.log(Level.SEVERE, "The destination creation path is vulnerable [ {0} ]", directory);
                return false;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating the directory creation path ", ex);
            return false;
        }
        // mkdirs returns false if creation fails, or if the path already exists as a regular file.
        boolean created = directory.mkdirs();
        if (created) {
            // These permission setters run as part of building the log arguments. They apply only
            // to the leaf directory, not to parents created with it.
            LOGGER.log(Level.INFO, "Configuring the folder permissions [ [ {0} ]  [ {1} ] [ {2} ] ] ", new Object[] { directory.setExecutable(true), directory.setReadable(true), directory.setWritable(true) });
        }
        LOGGER.log(Level.INFO, "The directory [ {0} ] creation status [ {1} ]", new Object[] { dir, created });
        return created;
    }

    /**
     * This empties dir recursively, removing only regular files. Directories, including dir
     * itself, are left in place, and subdirectories are entered without the root check.
     */
    public void deleteFiles(File dir) {
        try {
            LOGGER.log(Level.INFO, "Cleaning up the directory [ {0} ] ", dir.getAbsolutePath());
            // listFiles returns null when dir is not a directory or cannot be read, in which case
            // nothing is deleted.
            File[] files = dir.listFiles();
            String homeDir = new File(UpgradeManagerConstants.rootDir).getCanonicalPath();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteFiles(file);
                    } else if (file.getCanonicalPath().startsWith(homeDir)) {
                        boolean deleted = false;
                        int retryCount = 0;
                        // The retry limit comes from a system property and defaults to 5. Retries
                        // run back to back with no pause. A limit of 0 or less skips deletion and
                        // only logs a warning. A non-numeric value throws, and the outer catch
                        // then abandons this directory level.
                        int maxRetryCount = Integer.parseInt(System.getProperty("max.upgrade.manager.folder.cleanup.limit", "5"));
                        while (!deleted && retryCount < maxRetryCount) {
                            LOGGER.log(Level.INFO, "Deleting the file [ {0} ] with retryCount [ {1} ]", new Object[] { file.getAbsolutePath(), retryCount });
                            if (file.delete()) {
                                deleted = true;
                            } else {
                                retryCount++;
                            }
                        }
                        if (!deleted) {
                            LOGGER.log(Level.WARNING, "Failed to delete the file [ {0} ] after {1} retries", new Object[] { file.getAbsolutePath(), maxRetryCount });
                        }
                    } else {
                        LOGGER.log(Level.SEVERE, "Skipping the file deletion [ {0} ] as it does not start with product home dir", file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while deleting the files ", ex);
        }
    }

    /**
     * Both paths must resolve under rootDir. On a violation the method logs and returns without
     * throwing.
     */
    public void copyFiles(String source, String destination) throws Exception {
        String homeDir = new File(UpgradeManagerConstants.rootDir).getCanonicalPath();
        File sourceDirectory = new File(source);
        File destDirectory = new File(destination);
        if (!destDirectory.getCanonicalPath().startsWith(homeDir)) {
            LOGGER.log(Level.SEVERE, "The destination path is vulnerable [ {0} ]", destDirectory);
            return;
        }
        if (!sourceDirectory.getCanonicalPath().startsWith(homeDir)) {
            LOGGER.log(Level.SEVERE, "The source path is vulnerable [ {0} ]", sourceDirectory);
            return;
        }
        String directoryPath = destDirectory.getAbsolutePath();
        // If the destination already exists as a file, its parent directory is prepared; otherwise
        // the destination path itself is passed to createDirs.
        if (destDirectory.isFile()) {
            directoryPath = destDirectory.getParent();
        }
        // createDirs runs while the log arguments are built, so it executes whatever the log level
        // is.
        LOGGER.log(Level.INFO, "Moving the file [ {0} ] to [ {1} ]. Creating destination directories if not exist[ {2} ]", new Object[] { source, destination, createDirs(directoryPath) });
        // REPLACE_EXISTING overwrites an existing target file.
        Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
    }

    public void startUpgrade(String ppmName, boolean isProbe, boolean isFOS, boolean isPrimaryUpgrade, boolean isSecondaryUpgradeStartup, Properties primaryServiceProps) throws Exception {
        try {
            LOGGER.log(Level.INFO, "Starting the upgrade ppmName [ {0} ] isProbe [ {1} ] isFOS [ {2} ] isPrimaryUpgrade [ {3} ] isSecondaryUpgradeStartup [ {4} ]", new Object[]{ppmName, isProbe, isFOS, isPrimaryUpgrade, isSecondaryUpgradeStartup});
            String peerUrl = "localhost";
            String dcStandbyURL = "localhost";
            boolean isMultiNodeDCStandbyExists = false;
            if (isPrimaryUpgrade && !isSecondaryUpgradeStartup) {
                // The status is recorded for this server before any cleanup or file work, so a
                // failure later in this method leaves that status in place.
                updateUMDetails(getCurrentServerId(), getCurrentServerMode(), 3400, "", "");
            }
            cleanupResidualUMTouchFiles();
            // Each call replaces the shared retry list with a fresh synchronized list, discarding
            // entries from any earlier call.
            probeUpgradeRetryRequest = Collections.synchronizedList(new ArrayList());
            // If secondary startup, the peerurl is not required
            if (isFOS && !isSecondaryUpgradeStartup) {
                // An active server under Mickey FOS finds its peer through the role of the peer DC
                // service IP. Any other server uses the active server mode. Without FOS, or on
                // secondary startup, peerUrl stays "localhost".
                if (isServerActive(getCurrentServerMode()) && ITOMFosUtil.getInstance().isMickeyFosEnabled()) {
                    peerUrl = getString(getFosServerProperties(getCurrentServerId(), ITOMFosUtil.getInstance().getMultiNodeServerRole(getPeerDCServiceIP())).get("HOSTURL"));
                } else {
                    peerUrl = getString(getFosServerProperties(getCurrentServerId(), getActiveServerMode()).get("HOSTURL"));
                }
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.startUpgrade() :: The peerUrl for upgrade is [ {0} ]", peerUrl);
            }
            Properties storedPPMProperties = getStoredPPMProps();
            //A probe upgrade is treated as standalone when the stored PPM properties flag it so
            boolean isStandaloneProbeUpgrade = UpgradeSHCCommonUtil.getInstance().isProbe() && "true".equalsIgnoreCase(storedPPMProperties.getProperty("IS_STANDALONE_PROBE_UPGRADE"));
            // The QPPM copies happen only on the first startup. A secondary startup instead clears
            // the dependents left by an earlier run.
            if (!isSecondaryUpgradeStartup && QPPMUpgradeUtil.getInstance().isQPPMUpgrade(storedPPMProperties)) {
                LOGGER.log(Level.INFO, "Copying the dependents to initiate the QPPM upgrade");
                // Back up the jars needed by the upgrade manager into the dependents folder and place the PPM in the patch directory
                copyFiles(FileConstants.LIB_DIR + File.separator + "ITOMUpgradeManager.jar", UpgradeManagerConstants.UM_DIR + File.separator + "dependents" + File.separator + "ITOMUpgradeManager.jar");
                copyFiles(FileConstants.CLASSES_DIR + File.separator + "OpManagerDistribution.jar", UpgradeManagerConstants.UM_DIR + File.separator + "dependents" + File.separator + "OpManagerDistribution.jar");
                copyFiles(UpgradeManagerConstants.UM_DIR + File.separator + ppmName, FileConstants.PATCH_DIR + File.separator + ppmName);
                // The JDBC driver jars are copied only for failover setups, which are also the
                // only ones that receive DB connection details in the environment.
                if (isFOS) {
                    copyFiles(FileConstants.LIB_DIR + File.separator + "postgresql-42.7.13.jar", UpgradeManagerConstants.UM_DIR + File.separator + "dependents" + File.separator + "postgresql-42.7.13.jar");
                    copyFiles(FileConstants.LIB_DIR + File.separator + "mssql-jdbc-12.10.2.jre11.jar", UpgradeManagerConstants.UM_DIR + File.separator + "dependents" + File.separator + "mssql-jdbc-12.10.2.jre11.jar");
                    copyFiles(FileConstants.LIB_DIR + File.separator + "kingbase8-9.0.0.jar", UpgradeManagerConstants.UM_DIR + File.separator + "dependents" + File.separator + "kingbase8-9.0.0.jar");
                }
            } else if (isSecondaryUpgradeStartup) {
                cleanupOlderDependents();
            }
            if (!isSecondaryUpgradeStartup) {
                File file = new File(UpgradeManagerConstants.INSDET_PATH);
                // The delete and create run inside the log arguments, so dropping this log call
                // would also drop them. Each non-secondary start resets this file before the PPM
                // name is written into it.
                LOGGER.log(Level.INFO, "Deleting the older insdent.tmp [ {0} ]  and creating new file [ {1} ]", new Object[]{file.delete(), file.createNewFile()});
                try (FileOutputStream fos = new FileOutputStream(file); DataOutputStream dos = new DataOutputStream(fos);) {
                    // writeBytes keeps only the low byte of each char, so the file holds the name
                    // as single-byte text with no length prefix or line end.
                    dos.writeBytes(ppmName);
                }
            }

            //Call standby server to start upgrade
            if (isFOS && isPrimaryUpgrade && !isSecondaryUpgradeStartup) {
                //Set the flag to skip the probe failover switch
                checkAndSetProbeFailoverSwitchSkip(true);
                LOGGER.log(Level.INFO, "Going to send upgrade request to standby service");
                Properties properties = new Properties();
                properties.setProperty("subTaskCode", String.valueOf(400));
                properties.setProperty("ppmFilename", ppmName);
                //Required only for probe
                if (isProbe) {
                    LOGGER.log(Level.INFO, "Including the additional properties to send to standby");
                    properties.setProperty("nocServer", NOCServerCommAPI.getInstance().getNOCServerName());
                    properties.setProperty("nocPort", String.valueOf(NOCServerCommAPI.getInstance().getNOCServerPort()));
                    properties.setProperty("nocProtocol", NOCServerCommAPI.getInstance().getNOCProtocol());
                    properties.setProperty("regionID", NOCServerCommAPI.getInstance().getRegionID());
                    // The standby reads this value back as "upgradeID" and passes it to its script
                    // as "authKey".
                    properties.setProperty("upgradeID", NOCServerCommAPI.getInstance().getAuthKey());
                    properties.setProperty("probeID", NmsUtil.getProbeKey());
                }

               /*
                 *   Send the VHN DNS credentials to the standby server
                 *
                 */
				if (ITOMFosUtil.getInstance().isVirtualHNEnabled()) {
					Properties dnsProps = ITOMFosUtil.getInstance().getDNSCredentialProps();

					if (dnsProps != null && !dnsProps.isEmpty()) {
						properties.setProperty("VHN_USERKEY", dnsProps.getProperty("USERKEY"));
						properties.setProperty("VHN_USERVALUE", dnsProps.getProperty("USERVALUE"));
					}
				}

                sendRequestToStandByServer(propertiesToString(properties), null);
                // Every standby mode of this server is marked as started, one record per mode.
                List<String> serverModes = getStandByServer(getCurrentServerId());
                for (String serverMode : serverModes) {
                    updateUMDetails(getCurrentServerId(), serverMode, 3400, "webclient.upgrade.manager.primary.start.upgrade", "");
                }

                checkAndUpdateFOTrackStatus(-1);
                if (ITOMFosUtil.getInstance().isMickeyMultiNodeFosEnabled()) {
                    String peerDCServiceIP = getPeerDCServiceIP();
                    // The DC standby URL is set only when a peer DC service IP exists. Otherwise
                    // dcStandbyURL stays "localhost" and isMultiNodeDCStandbyExists stays false.
                    if (peerDCServiceIP != null && !peerDCServiceIP.isEmpty()) {
                        isMultiNodeDCStandbyExists = true;
                        dcStandbyURL = getString(getFosServerProperties(getCurrentServerId(), ITOMFosUtil.getInstance().getMultiNodeServerRole(peerDCServiceIP)).get("HOSTURL"));
                    }
                }
            }

            //Command to be executed to start the upgrade
            List<String> commandToBeExecuted = new ArrayList();
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                commandToBeExecuted.add("cmd.exe");
                commandToBeExecuted.add("/C");
                commandToBeExecuted.add(UpgradeManagerConstants.WIN_UPGRADE_BAT);
            } else {
                commandToBeExecuted.add("sh");
                commandToBeExecuted.add(UpgradeManagerConstants.LIN_UPGRADE_SH);
            }
            commandToBeExecuted.add("-isSecondaryUpgradeStartup");
            commandToBeExecuted.add(String.valueOf(isSecondaryUpgradeStartup));
            commandToBeExecuted.add("-localPort");
            commandToBeExecuted.add(NmsUtil.getWebServerPort());
            commandToBeExecuted.add("-isSSLEnabled");
            commandToBeExecuted.add(String.valueOf(OpmStartupUtil.getInstance().isHttpsEnabled()));
            commandToBeExecuted.add("-isProbe");
            commandToBeExecuted.add(String.valueOf(isProbe));
            commandToBeExecuted.add("-isFailover");
            if (isFOS) {
                commandToBeExecuted.add("true");
            } else {
                commandToBeExecuted.add("false");
            }
            commandToBeExecuted.add("-isMickeyFO");
            commandToBeExecuted.add(String.valueOf(ITOMFosUtil.getInstance().isMickeyFosEnabled()));
            commandToBeExecuted.add("-isAPMUpgrade");
            commandToBeExecuted.add(String.valueOf(AppManagerUpgradeUtil.getInstance().isAPMPluginUpgrade()));
            commandToBeExecuted.add("-isPrimaryUpgrade");
            commandToBeExecuted.add(String.valueOf(isPrimaryUpgrade));
            commandToBeExecuted.add("-peerUrl");
            commandToBeExecuted.add(peerUrl);
            commandToBeExecuted.add("-dcStandbyURL");
            commandToBeExecuted.add(dcStandbyURL);
            commandToBeExecuted.add("-isQPPMUpgrade");
            commandToBeExecuted.add(String.valueOf(QPPMUpgradeUtil.getInstance().isQPPMUpgrade(storedPPMProperties)));
            commandToBeExecuted.add("-isSecondaryUpgradeStartup");
            commandToBeExecuted.add(String.valueOf(isSecondaryUpgradeStartup));
            commandToBeExecuted.add("-isMultiNodeFOS");
            commandToBeExecuted.add(String.valueOf(ITOMFosUtil.getInstance().isMickeyMultiNodeFosEnabled()));
            commandToBeExecuted.add("-serverMode");
            commandToBeExecuted.add(String.valueOf(getCurrentServerMode()));
            commandToBeExecuted.add("-isStandaloneProbeUpgrade");
            commandToBeExecuted.add(String.valueOf(isStandaloneProbeUpgrade));
            LOGGER.log(Level.INFO, "Command to be executed is to start upgrade [ {0} ]", commandToBeExecuted);

            ProcessBuilder probuilder = new ProcessBuilder(commandToBeExecuted);
            // Environment passed to the upgrade process
            Map<String, String> env = probuilder.environment();
            env.put("isSmartUpgrade", "true");
			env.put("isFIPSModeEnabled", String.valueOf(OpmCommonUtil.isFIPSModeEnabled()));
            env.put("isNCMEE", String.valueOf(NmsUtil.isNCMEE));

            //Set proxy details for probe in env
            if (isProbe) {
                //On the standby service, use the details sent by the primary service
                if (isFOS && !isPrimaryUpgrade && primaryServiceProps != null) {
                    LOGGER.log(Level.INFO, "Configuring the additional server details obtained from primary service");
                    env.put("nocServer", primaryServiceProps.getProperty("nocServer"));
                    env.put("nocPort", primaryServiceProps.getProperty("nocPort"));
                    env.put("nocProtocol", primaryServiceProps.getProperty("nocProtocol"));
                    env.put("regionID", primaryServiceProps.getProperty("regionID"));
                    // The primary sends the auth key under "upgradeID", but the script reads it as
                    // "authKey". Both names must stay matched.
                    env.put("authKey", primaryServiceProps.getProperty("upgradeID"));
                    env.put("probeID", primaryServiceProps.getProperty("probeID"));
                } else {
                    // A secondary startup passes empty NOC values, because the environment map
                    // rejects null values and the script still expects the keys.
                    env.put("nocServer", isSecondaryUpgradeStartup ? "" : NOCServerCommAPI.getInstance().getNOCServerName());
                    env.put("nocPort", isSecondaryUpgradeStartup ? "" : String.valueOf(NOCServerCommAPI.getInstance().getNOCServerPort()));
                    env.put("nocProtocol", isSecondaryUpgradeStartup ? "" : NOCServerCommAPI.getInstance().getNOCProtocol());
                    env.put("regionID", isSecondaryUpgradeStartup ? "" : NOCServerCommAPI.getInstance().getRegionID());
                    env.put("authKey", isSecondaryUpgradeStartup ? "" : NOCServerCommAPI.getInstance().getAuthKey());
                    env.put("probeID", isSecondaryUpgradeStartup ? "" : NmsUtil.getProbeKey());
                }
                // The proxy settings are added to the same env map, so they reach the child
                // process.
                EEProxyServerUtil.getInstance().setProxyPropsInJVM(env);
            }
            if (isFOS) {
                //Use empty values when the DB params are null
                DBParamsParser dbParamsParser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
                // ProcessBuilder's environment map throws NullPointerException on null values, so
                // each missing DB parameter becomes an empty string.
                String userName = dbParamsParser.getUserName() == null ? "" : dbParamsParser.getUserName();
                String password = (dbParamsParser.getPassword() == null) ? "" : dbParamsParser.getPassword();
                String driverName = (dbParamsParser.getDriverName() == null) ? "" : dbParamsParser.getDriverName();
                String url = (dbParamsParser.getURL() == null) ? "" : dbParamsParser.getURL();

                env.put("driverName", driverName);
                env.put("url", url);
                env.put("userName", userName);
                env.put("password", password);

                if (ITOMFosUtil.getInstance().isMickeyMultiNodeFosEnabled()) {
                    boolean isDRService = ITOMFosUtil.getInstance().isRunningAsDR();
                    boolean isPgsqlMultiNodeHA = ITOMDBParamUtil.getInstance().isPgSQL();
                    env.put("isRunningAsDR", String.valueOf(isDRService));
                    env.put("isMultiNodeDCStandbyExists", String.valueOf(isMultiNodeDCStandbyExists));
                    env.put("isPgsqlMultiNodeHA", String.valueOf(isPgsqlMultiNodeHA));
                    // Only a DR service that did not start the upgrade gets the master node's
                    // location and the sync exclusion lists.
                    if (!isPrimaryUpgrade && isDRService) {
                        if (UpgradeSHCCommonUtil.getInstance().isProbe()) {
                            updateUMDetails(getCurrentServerId(), getCurrentServerMode(), 3400, "webclient.upgrade.manager.dr.service.upgrade", "");
                        }
                        String masterIP = ITOMFosUtil.getInstance().getMasterServerIP();
                        env.put("masterIP", masterIP);
                        env.put("masterInstallationDir", ITOMFosUtil.getInstance().getOPMFolderPath(masterIP));
                        env.put("fosSyncExcludeFiles", storedPPMProperties.getProperty("fosSyncExcludeFiles"));
                        env.put("fosSyncExcludeFolders", storedPPMProperties.getProperty("fosSyncExcludeFolders"));
                    }
                }
				if(ITOMFosUtil.getInstance().isVirtualHNEnabled()) {
					// A failure while reading VHN settings is only logged. The upgrade still
					// starts, possibly with only some of the VHN_* entries set.
					try{
						Properties fosProps = ITOMFosUtil.getInstance().getFosParams();
						env.put("isVHNConfigured", "true");
						env.put("VHN_DNS_TYPE", fosProps.getProperty("DNS_TYPE", ""));
						env.put("VHN_DNS_ZONE", fosProps.getProperty("DNS_ZONE", ""));
						env.put("VHN_DOMAIN_CONTROLLER", fosProps.getProperty("DOMAIN_CONTROLLER", ""));
						env.put("VHN_VIRTUAL_HOSTNAME", fosProps.getProperty("VIRTUAL_HOSTNAME", ""));
						env.put("VHN_LOCAL_IPV4", ITOMFosUtil.getInstance().getLocalIPV4Address());

						if(isPrimaryUpgrade) {
							Properties dnsProps = ITOMFosUtil.getInstance().getDNSCredentialProps();
							env.put("VHN_USERKEY", dnsProps.getProperty("USERKEY"));
							env.put("VHN_USERVALUE", dnsProps.getProperty("USERVALUE"));
						} else if (primaryServiceProps != null) {
							env.put("VHN_USERKEY", primaryServiceProps.getProperty("VHN_USERKEY", ""));
							env.put("VHN_USERVALUE", primaryServiceProps.getProperty("VHN_USERVALUE", ""));
						}

					} catch(Exception e) {
						LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.startUpgrade() :: Error while setting the VHN properties in upgrade manager ", e);
					}
				}
            }

            // sslValues and sslNaming are paired by index and must keep the same order and length.
            // For example, index 0 maps javax.net.ssl.trustStore to SSL_TRUSTSTORE. Only
            // properties set in this JVM are copied.
            List<String> sslValues = Arrays.asList("javax.net.ssl.trustStore", "javax.net.ssl.keyStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.keyStorePassword", "https.protocols");
            List<String> sslNaming = Arrays.asList("SSL_TRUSTSTORE", "SSL_KEYSTORE", "SSL_TRUSTSTORE_PASSWORD", "SSL_KEYSTORE_PASSWORD", "HTTPS_PROTOCOL");
            for (int i = 0; i < sslValues.size(); i++) {
                if (System.getProperty(sslValues.get(i)) != null) {
                    env.put(sslNaming.get(i), System.getProperty(sslValues.get(i)));
                }
            }

            //Set the working directory
            probuilder.directory(new File(PureUtils.rootDir));
            File logFile = new File(UpgradeManagerConstants.UM_LOGS_DIR + File.separator + "upgradeController.log");
            File errFile = new File(UpgradeManagerConstants.UM_LOGS_DIR + File.separator + "upgradeController.err");
            // Old controller logs are removed so each run's output starts fresh.
            if (logFile.exists()) {
                logFile.delete();
            }
            if (errFile.exists()) {
                errFile.delete();
            }
            probuilder.redirectOutput(logFile);
            probuilder.redirectError(errFile);
            probuilder.start();
            if (isSecondaryUpgradeStartup) {
                // On secondary startup this JVM exits almost at once. The upgrade script runs as
                // its own process, and its output goes to files rather than pipes, so it does not
                // depend on this JVM staying up.
                Thread.sleep(1000);
                LOGGER.log(Level.INFO, "Invoking the immediate shutdown");
                System.exit(0);

            } else {
                //Shut down this server after a short delay
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                // The primary path waits 5 seconds before exiting. The caller can return first,
                // and the daemonless executor thread is ended by System.exit.
                executor.schedule(() -> {
                    System.exit(0);
                }, 5, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            // The failure is logged and rethrown unchanged, so callers still see the original
            // exception.
            LOGGER.log(Level.SEVERE, "Error occurred while initiating the upgrade manager", e);
            throw e;
        }
    }
  
    /**
     * An id of 0 means no probe filter, and a null status means no status filter. When both are
     * given, they are ANDed. Each probe id appears once, in the order first returned. On a query
     * error the list found so far is returned, never null.
     */
    public List getProbeInfo(long id, Object[] status) {
        //Lists the distinct probe ids matching the given id and statuses
        List<Long> serverList = new ArrayList();
        SelectQuery sq = new SelectQueryImpl(new Table("EEUpgradeDetails"));
        sq.addSelectColumn(new Column("EEUpgradeDetails", "*"));
        boolean isCriteriaAdded = false;
        if(id != 0l){
            Criteria probeIDCriteria = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), id, 0);
            sq.setCriteria(probeIDCriteria);
            isCriteriaAdded = true;
        }
        if (status != null) {
            Criteria statusCriteria = new Criteria(new Column("EEUpgradeDetails", "STATUS"), status, 8);
            if (isCriteriaAdded) {
                sq.setCriteria(sq.getCriteria().and(statusCriteria));
            } else {
                sq.setCriteria(statusCriteria);
            }
        }

        LOGGER.log(Level.INFO, "Going to execute query [ {0} ]", sq);
        try (DataSet ds = RelationalAPI.getInstance().executeQuery(sq, NmsUtil.relapi.getConnection());) {
            while (ds.next()) {
                // contains compares boxed Longs with equals, so duplicate ids are caught by value.
                long probeId = getLong(ds.getValue("PROBEID"));
                if (!serverList.contains(probeId)) {
                    serverList.add(probeId);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching probe info data", e);
        }
        LOGGER.log(Level.INFO, "Returning the server details [ {0} ]", serverList);
        return serverList;
    }

    //Default status update without a probe name
    public void updateStatus(int status, String desc){
        updateStatus(null, status, desc);
    }

    public void updateStatus(String probeName, int status, String desc){
        String serverMode = null;
        // On a probe, any probeName passed in is replaced by the region ID and the status is tied
        // to the current server mode. Elsewhere serverMode stays null.
        if(UpgradeSHCCommonUtil.getInstance().isProbe()){
            probeName = NOCServerCommAPI.getInstance().getRegionID();
            //For probe, the updation is for mode the process was initiated from
            serverMode = getCurrentServerMode();
        }
        updateStatus(probeName, serverMode, status, desc);
    }

    //Update status for the particular serverMode
    public void updateStatus(String probeName, String serverMode, int status, String desc){
        updateUMDetails(probeName, serverMode, status, desc, "");
    }

    /**
     * The properties are wrapped under a single key, for example
     * {"opm_ShowEnterpriseUpgradeStatus": {...probe status fields...}}.
     */
    private String getJsonObjectString(Properties probeStatus) throws Exception {
        JSONObject dataObj = DistributedNocUtil.getInstance().propertiesToJSONObject(probeStatus);
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("opm_ShowEnterpriseUpgradeStatus", dataObj);
        return jsonObject.toString();
    }

    /**
     * Falls back to "en_US" when no row is found or the lookup throws.
     */
    private String getUserLanguage(String userID) {
        String lang = "en_US";
        try {
            Criteria searchCriteria = new Criteria(new Column("USERWEBCLIENTSTATEPROPS", "USERID"), userID, 0);
            DataObject obj = DataAccess.get("USERWEBCLIENTSTATEPROPS", searchCriteria);
            if (obj != null) {
                Row row = obj.getRow("USERWEBCLIENTSTATEPROPS");
                lang = (String) row.get("LANGUAGE");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUserLanguage() :: Exception while getting the user language ", ex);
        }
        return lang;
    }

    /**
     * Returns the key itself whenever translation fails, so the client still gets a value. A null
     * or empty key is replaced by the key for the given status. Bundles are loaded lazily and
     * cached per locale. A file that fails to load is not cached, so it is retried on the next
     * call.
     */
    private String getNMSResourceBundleValue(String key, String locale, int status, String probeName) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getNMSResourceBundleValue() :: key [ {0} ] locale [ {1} ]", new Object[]{key, locale});

        // Backup value in case of failure, the same will be sent to webclient.
        String value = key;

        value = (value != null && !value.isEmpty()) ? value : getNmsKey(status, probeName);

        try {

            // For locale "fr_FR" this reads HTML_DIR + "EnglishToNative_fr_FR.properties".
            if (!resourceBundleMap.containsKey(locale)) {
                String fileName = FileConstants.HTML_DIR + "EnglishToNative_" + locale + ".properties";

                try (InputStream inputStream = new FileInputStream(new File(fileName).getAbsolutePath())) {
                    resourceBundleMap.put(locale, new PropertyResourceBundle(inputStream));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getNMSResourceBundleValue() :: Exception while updating the resource bundle map ", e);
                }

            }

            // If the bundle could not be loaded, get(locale) returns null; the generic catch then
            // leaves the untranslated key in value.
            value = resourceBundleMap.get(locale).getString(value);
        } catch (MissingResourceException e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getNMSResourceBundleValue() :: The key {0} does not exist in I18N resource", value);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getNMSResourceBundleValue() :: Exception while getting value for the key ", e);
        }

        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getNMSResourceBundleValue() :: The I18Ned value to be sent is :: {0}", new Object[]{value});

        return value;
    }

    /**
     * Only the active server sends anything. With a STATUS entry and an id other than -2, each
     * session gets a message built in its user's language. Otherwise one identical JSON is
     * broadcast to everyone. A probe also forwards the message to central sessions registered
     * under "UpgradeManager". An exception from any session ends the whole send and is only
     * logged.
     */
    public void sendStatusToUI(Properties serverProps, Properties probeStatus, long id) {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.sendStatusToUI() :: serverProps [ {0} ] probeStatus [ {1} ] id [ {2} ]", new Object[]{serverProps, probeStatus, id});
            if (!isServerActive(getCurrentServerMode())) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.sendStatusToUI() :: Current server is not active. Hence not going to send status to webclient");
                return;
            }
            if (serverProps != null && id != -2 && serverProps.containsKey("STATUS")) {

                // The flags are computed once and shared by every session in this call.
                Properties statusForUI = addSecurityFixFlags(probeStatus);

                for (Session session : PNSProvider.getAllSessions().values()) {
                    HttpSession httpSession = (HttpSession) session.getUserProperties().get("httpSession");
                    String sessionUserId = (String) httpSession.getAttribute("userId");
                    // This costs one database lookup per connected session, because each user may
                    // have a different language.
                    String sessionUserLocale = getUserLanguage(sessionUserId);
                    String jsonObjectString = getJsonObjectString(getUpdatedPropsForWS(serverProps, statusForUI, sessionUserLocale, id));
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.sendStatusToUI() :: jsonObjectString [ {0} ] sessionUserLocale [ {1} ]", new Object[]{jsonObjectString, sessionUserLocale});
                    PNSProvider.sendToSession(session, jsonObjectString);
                }
                if (UpgradeSHCCommonUtil.getInstance().isProbe()) {
                    for (String centralSessionID : EEWSNotifier.getSessions("UpgradeManager")) {
                        Properties properties = new Properties();
                        properties.putAll(statusForUI);
                        properties.put(id, serverProps);
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.sendStatusToUI() :: properties to send to central client [ {0} ] :: [ {1} ]", new Object[]{properties, centralSessionID});
                        // Central sessions resolve their locale through the central session ID,
                        // not through an HTTP session.
                        PNSProvider.sendToSessionByModule(getJsonObjectString(getUpdatedPropsForWS(serverProps, statusForUI, getUserSessionLocale(centralSessionID), id)), "UpgradeManager", centralSessionID);
                    }
                }
            } else {
                String jsonObjectString = getJsonObjectString(addSecurityFixFlags(probeStatus));
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.sendStatusToUI() :: jsonObjectString [ {0} ]", jsonObjectString);
                PNSProvider.sendToAllConnectedSessions(jsonObjectString);
                if (UpgradeSHCCommonUtil.getInstance().isProbe()) {
                    for (String centralSessionID : EEWSNotifier.getSessions("UpgradeManager")) {
                        PNSProvider.sendToSessionByModule(jsonObjectString, "UpgradeManager", centralSessionID);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.sendStatusToUI() :: Exception while sending the status to client via websocket ", e);
        }
    }

    /**
     * Works on a copy, so the caller's properties are not modified. Null in gives null out. Both
     * flags are stored as strings.
     */
    private Properties addSecurityFixFlags(Properties probeStatus) {
        if (probeStatus == null) {
            return null;
        }
        Properties statusForUI = new Properties();
        statusForUI.putAll(probeStatus);
        // The service pack check runs only when an emergency patch is available.
        boolean isServicePackLoaded = ITOMDeltaAgentConstants.isEmergencyPatchAvailable && ITOMDeltaAgentUtil.checkAndReturnIsServicePackLoaded();
        statusForUI.put("isServicePackLoaded", String.valueOf(isServicePackLoaded));        
        statusForUI.put("isHotswapDone", String.valueOf(ITOMDeltaAgentConstants.isHotswapDone));
        return statusForUI;
        
    }

    /**
     * Returns MAX(ID) + 1. An empty table gives a null maximum, which getInt reads as 0, so the
     * result is 1; a failed query also yields 1. A maximum of 41 gives 42.
     */
    private int getFOUpgradeTaskUniqueID() {
        int id = 0;
        String sql = "SELECT MAX(ID) AS MaxId FROM FOUpgradeTaskDetails;";
        // try-with-resources block with PreparedStatement and ResultSet
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(sql);
                ResultSet resultSet = ps.executeQuery()) {

            // Check if the result set contains a row
            if (resultSet.next()) {
                id = resultSet.getInt("MaxId");  // Get the max id from the result set
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching previous unique id from FOUpgradeTaskDetails ", e);
        }
        // Increment id by 1
        id++;
        LOGGER.log(Level.INFO, "Sending the unique ID as [ {0} ]", id);
        return id;
    }

    /**
     * Reads only the cached failoverProperties, which must already be loaded. Returns every
     * SERVERMODE recorded for this ID other than the current one, or an empty list.
     */
    public List<String> getStandByServer(long id) throws Exception {

        List<String> standByServers = new ArrayList<>();

        String currentServerMode = getCurrentServerMode();

        for (Properties properties : failoverProperties) {
            if (getLong(properties.get("ID")) == id) {
                String serverMode = getString(properties.get("SERVERMODE"));
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.getStandByServer() :: currentServerMode [ {0} ] and serverMode [ {1} ]", new Object[]{currentServerMode, serverMode});
                if (!serverMode.equals(currentServerMode)) {
                    standByServers.add(serverMode);
                }
            }
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getStandByServer() :: standByServers [ {0} ] for id [ {1} ]", new Object[]{standByServers, id});
        return standByServers;
    }

    /**
     * Nothing is sent directly. A row is inserted with REQUESTTO set to the peer's server mode,
     * and the peer's fosUpgradeTaskListener picks it up. A non-empty mode targets only that
     * server; otherwise every peer of the current server ID is targeted. Peers whose SERVERSTATUS
     * is "DOWN", or any peer when this is not an FOS service, are skipped.
     */
    protected void sendRequestToStandByServer(String params, String standByServerMode) {

        boolean isFosService = isFosService();
        boolean isServiceDown = false;

        try {
            if (UpgradeSHCCommonUtil.getInstance().isProbe()) {
                // A probe refreshes the cache first so getStandByServer sees current peers.
                updateFailoverPropertiesCache();
            }
            List<String> standByServers = new ArrayList<>();
            if (standByServerMode != null && !standByServerMode.isEmpty()) {
                standByServers.add(standByServerMode);
            } else {
                standByServers.addAll(getStandByServer(getCurrentServerId()));
            }

            for (String standByServer : standByServers) {
                // This is re-evaluated for each peer. A failed lookup throws to the outer catch
                // and ends the loop for the remaining peers.
                isServiceDown = getString(getFosServerProperties(getCurrentServerId(), standByServer).get("SERVERSTATUS")).equals("DOWN");
                LOGGER.log(Level.INFO, "Going to send request to peer server :: fosDetails [ {0} ] toServerType [ {1} ] params [ {2} ] isServiceDown [ {3} ]", new Object[]{isFosService, standByServer, params, isServiceDown});
                if (isFosService && !isServiceDown) {
                    try {
                        // Insert statement using PreparedStatement with try-with-resources block
                        String sql = "INSERT INTO FOUpgradeTaskDetails (ID, REQUESTTIME, REQUESTPARAMS, REQUESTTO) VALUES (?, ?, ?, ?);";
                        // An insert failure is logged, and the loop still continues with the next
                        // peer.
                        try (PreparedStatement statement = NmsUtil.relapi.getConnection().prepareStatement(sql)) {
                            statement.setInt(1, getFOUpgradeTaskUniqueID());
                            statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                            statement.setString(3, params);
                            statement.setString(4, standByServer);
                            statement.executeUpdate();

                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception while sending the status to active server ", e);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception occurred while sending the request to peer server ", e);

                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.sendRequestToStandByServer() :: Exception occurred while checking peer server down status ", e);
        }
    }

    /**
     * stopFosListener starts as null, so it must hold an AtomicBoolean before this is called.
     */
    public void setStopFosListener() {
        LOGGER.log(Level.INFO, "Going to stop the fos listener as the server has been started completely");
        stopFosListener.set(true);
    }

    /**
     * Each call starts a new polling thread. Rows addressed to the current server mode are handled
     * in request order and deleted only after their action returns. The stop flag is checked once
     * per cycle, so a running batch always finishes.
     */
    public void fosUpgradeTaskListener() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LOGGER.log(Level.INFO, "Initializing the fos smart upgrade listener for current server mode [ {0} ]", getCurrentServerMode());
                try {
                    while (!stopFosListener.get()) {
                        ResultSet rs = null;
                        try {
                            String sql = "SELECT * FROM FOUpgradeTaskDetails WHERE REQUESTTO = ? ORDER BY REQUESTTIME ASC";
                            try (PreparedStatement stmt = NmsUtil.relapi.getConnection().prepareStatement(sql)) {
                                // The mode is re-read on every poll, so a mode change alters which
                                // rows are picked up.
                                stmt.setString(1, getCurrentServerMode()); // Set the parameter value

                                rs = NmsUtil.relapi.executeQuery(stmt);

                                while (rs.next()) {

                                    String requestParams = rs.getString("REQUESTPARAMS");
                                    long id = rs.getLong("ID");
                                    // If an action throws, the rest of the batch is abandoned and
                                    // this row is not deleted, so it is processed again on the
                                    // next poll.
                                    doFOSUpgradeAction(stringToProperties(requestParams), id);
                                    // A failed delete only returns false, and the same row will be
                                    // acted on again.
                                    LOGGER.log(Level.INFO, "deleting the action performed id [ {0} ]", deleteRecord(id));

                                }
                            }

                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception occurred while performing failover smart update actions ", e);
                        } finally {
                            if (rs != null) {
                                try {
                                    rs.close();
                                } catch (Exception e) {
                                    LOGGER.log(Level.SEVERE, "Exception occurred while closing the result set", e);
                                }
                            }
                        }

                        // The property is in seconds: "10" sleeps 10000 ms. A non-numeric value
                        // throws before sleeping; the exception is logged and the next poll starts
                        // at once.
                        try {
                            // Sleep for the configured polling time (5 seconds by default)
                            Thread.sleep(Integer.parseInt(System.getProperty("fos.upgrade.listener.pooling.time", "5")) * 1000L);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception occurred while performing thread sleep", e);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while listening for fos upgrade status", e);
                }
            }
        }, "FOSUpgradeTaskListenerThread").start();
    }

    /**
     * Returns true only if at least one row was removed. Any exception gives false.
     */
    private boolean deleteRecord(long idToDelete) {
        LOGGER.log(Level.INFO, "Going to delete the record ID [ {0} ]", idToDelete);
        String sql = "DELETE FROM FOUpgradeTaskDetails WHERE ID = ?";
        try {
            int rowsAffected = executeUpdateWithRetry(sql, idToDelete);
            return rowsAffected > 0;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while deleting the action performed ID ", e);
            return false;
        }
    }

    /**
     * Returns the lowest, or with isMax the highest, build among rows with PROBEID other than -1,
     * or -1 if the query fails. With no matching rows the aggregate is null, which getLong reads
     * as 0, so 0 is returned rather than -1.
     */
    public int getProbeBuild(boolean isMax) {
        int probeBuildNumber = -1;
        String condition = "MIN";
        String query = "";
        if (isMax) {
            condition = "MAX";
        }
        // condition can only be "MIN" or "MAX", so no caller text reaches the SQL.
        query = "SELECT " + condition + "(BUILD_NUMBER) AS build_number FROM EEUpgradeDetails where PROBEID != -1;";
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                probeBuildNumber = (int) rs.getLong("build_number");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting probe build number", e);
        }
        LOGGER.log(Level.INFO, "Returning the probe build number [ {0} ]", probeBuildNumber);
        return probeBuildNumber;
    }

    /**
     * Fills the message pattern with {0} as the PPM file name, {1} as the download path and {2} as
     * the host name of the first status 1300 row for the probe. After any failure the unfilled
     * fields stay "" and the message is still formatted.
     */
    private String getDescriptionForDownloadStop(String probeName, boolean isRequestFromWebSocket, String locale) {

        String hostName = "";
        String ppmName = "";
        String path = "";

        try {
            // With no handler for the probe, the next line throws and all three fields stay empty.
            PPMProvider centralPPMHandler = (PPMProvider) PPMProvider.probeHandlers.get(OpmeeHandler.getInstance().getProbeIDForProbeName(probeName));
            path = centralPPMHandler.getDownloadPath();
            ppmName = centralPPMHandler.getDownloadFileName();

            String query = "SELECT HOSTNAME FROM EEUPGRADEDETAILS WHERE STATUS = ? AND PROBENAME = ?";
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
                ps.setInt(1, 1300);
                ps.setString(2, probeName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        hostName = rs.getString("HOSTNAME");
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the download stop description ", e);
        }

        String message = NmsUtil.GetString("webclient.upgrade.manager.manual.ppm.file.placement");

        if (isRequestFromWebSocket && locale != null && !locale.isEmpty()) {
            // The key is passed explicitly so getNMSResourceBundleValue never calls getNmsKey,
            // which for status 1300 would lead back here.
            message = getNMSResourceBundleValue("webclient.upgrade.manager.manual.ppm.file.placement", locale, 1300, "");
        }

        // MessageFormat treats single quotes in the pattern as quoting characters, so a
        // translation containing an apostrophe can drop its placeholders.
        message = MessageFormat.format(message, ppmName, path, hostName);

        LOGGER.log(Level.INFO, "The constructed ppm download message is [ {0} ]", message);

        return message;
    }

    /**
     * The stored PPM properties are read only for status 1000.
     */
    public String getDescription(int status, String probeName) {
        return getDescription(status, probeName, (status == 1000 && isCentralAwaitingServiceSelection(getStoredPPMProps())));
    }

    private String getDescription(int status, String probeName, boolean isCentralAwaitingSelection) {

        LOGGER.log(Level.INFO, "Going to get description for status [ {0} ] probeName [ {1} ]", new Object[]{status, probeName});

        String desc = "";
        String failedLogLoc = FileConstants.SUPPORT_DIR + File.separator + probeName + "_failed.zip";
        File logFile = new File(failedLogLoc);

        desc = NmsUtil.GetString(getNmsKey(status, probeName, isCentralAwaitingSelection));

        return desc;
    }

    private String getNmsKey(int status, String probeName) {
        return getNmsKey(status, probeName, (status == 1000 && isCentralAwaitingServiceSelection(getStoredPPMProps())));
    }

    /**
     * Maps a status to a resource key. An unknown status gives "". Status 1000 gives "" while
     * central awaits service selection. Status 1300 returns an already formatted message, not a
     * key. Statuses 775 and 800 share one key.
     */
    private String getNmsKey(int status, String probeName, boolean isCentralAwaitingSelection) {

        String desc = "";

        switch (status) {

            case 1800 -> {
                desc = "webclient.upgrade.manager.probe.download.completed";
            }
            case 650 -> {
                desc = "webclient.upgrade.manager.probe.download.partialcompleted";
            }
            case 600 -> {
                desc = "webclient.upgrade.manager.service.pack.download.failed";
            }
            case 3700 -> {
                desc = "webclient.upgrade.manager.upgradeSuccess";
            }
            case 3100 -> {
                desc = "webclient.upgrade.manager.probe.upgrade.failed";
            }
            case 3120 -> {
                desc = "webclient.upgrade.manager.apm.upgrade.failed";
            }
            case 2000 -> {
                desc = "webclient.upgrade.manager.health.check.about.to.start";
            }
            case 700 -> {
                desc = "webclient.upgrade.manager.health.check.failed";
            }
            case 3050 -> {
                desc = "webclient.upgrade.manager.health.check.success";
            }
            case 750 -> {
                desc = "webclient.upgrade.manager.health.check.timeout";
            }
            case 3300 -> {
                desc = "webclient.upgrade.manager.sameVersion";
            }
            case 1200 -> {
                desc = "webclient.upgrade.manager.probe.ppm.download.inprogress";
            }
            case 1300 -> {
                desc = getDescriptionForDownloadStop(probeName, false, "");
            }
            case 850 -> {
                desc = "webclient.upgrade.manager.probedown";
            }
            case 3110 -> {
                desc = "webclient.upgrade.manager.probe.upgrade.halted";
            }
            case 1000 -> {
                desc = "webclient.upgrade.manager.probe.download.request.yet.to.sent";
                if (isCentralAwaitingSelection) {
                    desc = "";
                }
            }
            case 1600 ->
                desc = "webclient.upgrade.manager.probe.ppm.download.request.sent";
            case 1500 -> {
                desc = "webclient.upgrade.manager.probe.ppm.download.request.received";
            }
            case 3400 -> {
                desc = "webclient.upgrade.manager.upgrade.is.about.to.start";
            }
            case 3500 -> {
                desc = "webclient.upgrade.manager.upgrade.is.in.progress";
            }

            case 3410 -> {
                desc = "webclient.upgrade.manager.apm.upgrade.about.to.start";
            }
            case 3510 -> {
                desc = "webclient.upgrade.manager.apm.upgrade.in.progress";
            }
            case 775, 800 -> {
                desc = "webclient.upgrade.manager.health.check.restart.required";
            }
            case 3800 -> {
                desc = "webclient.upgrade.manager.central.upgradeSuccess";
            }
            case 2400 -> {
                desc = "webclient.upgrade.manager.health.check.restarting";
            }
            case 1700 -> {
                desc = "webclient.upgrade.manager.ppm.file.placed";
            }
            case 500 -> {
                desc = "webclient.upgrade.manager.service.has.been.installed";
            }
            case 3900 -> {
                desc = "webclient.fos.resync.started.header";
            }
            default -> {
            }
        }
        LOGGER.log(Level.INFO, "Returning the description as [ {0} ]", desc);
        return desc;
    }

  public void resetUpgradeStatus() {

    isResetInProgress.set(true);

    // A failure in any step skips every later step, including the final status update; it is only
    // logged, and the closing log line still runs.
    try {

      LOGGER.log(Level.INFO,"Going to reset the upgrade manager status [ {0} ]",isResetInProgress.get());

      if (UpgradeSHCCommonUtil.getInstance().isCentral()) {
        // Probe stop requests run on their own thread, so the reset does not wait for each probe
        // session; failures there are logged in that thread and do not stop the reset.
        Runnable r = () -> stopPPMDownloadInAllProbes();
        Thread stopPPMThread = new Thread(r, "StopPPMDownloadThread");
        stopPPMThread.start();
      }

      // Read before the upgrade directories below are deleted, and passed to the final status
      // update.
      boolean isStandaloneProbeUpgrade = isStandaloneProbeUpgrade();

      HealthCheckService.getInstance().shutdownHealthCheckExecutor(false);

      QPPMUpgradeUtil.getInstance().auditQPMPhase("QPM_CANCELLED", "QPM cancelled");

      QPPMUpgradeUtil.getInstance().revertQPMHotswap();

      deleteFiles(new File(UpgradeManagerConstants.UM_DIR));

      deleteFiles(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR));

      sendResetStatusToStandby();

      LOGGER.log(Level.INFO,"UpgradeManagerUtil.resetUpgradeStatus() :: Restoring trayicon state");
      OpmPostInvocationUtil.getInstance().restoreTrayIcon();

      HealthCheckService.getInstance().cancelSHCAutoRetrySchedule();

      // This runs last, so the stored status is reset only when every cleanup step above got
      // through.
      updateUMDetails(-2L, null, 500, "", "", isStandaloneProbeUpgrade);

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE,"Exception occurred while resetting the SUM status", e);

    }

    LOGGER.log(Level.INFO,"The upgrade manager status has been restored [ {0} ]",isResetInProgress.get());

  }

  public void sendResetStatusToStandby() {

    /**
     * Clean old FOSUpgrade table rows
     * Send the reset signal
     */

    cleanupOldFOSRequest();

    java.util.Properties properties = new java.util.Properties();
    properties.setProperty("subTaskCode", String.valueOf(300));

    sendRequestToStandByServer(propertiesToString(properties), null);

  }

  private void cleanupOldFOSRequest() {

    try {

      Criteria condition = new Criteria(new Column("FOUpgradeTaskDetails", "ID"), -1, 1);
      DataAccess.delete(condition);

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE,"Exception occurred while cleaning old fos upgrade action requests", e);

    }

  }

  private void stopPPMDownloadInAllProbes() {

    try {

      // Each name is cast to String; a non-String element throws and ends the loop, so later
      // probes get no stop request.
      List probeNames = OpmeeHandler.getInstance().getAllProbeNames();

      for (Object probeName : probeNames) {

        stopPPMDownloadInProbe((String) probeName, null, true);

      }

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE,"Exception occurred while sending stop PPM request to all probes", e);

    }

  }

  public void stopPPMDownloadInProbe(String probeName,String serverMode,boolean doCompleteCleanup) {

    try {

      LOGGER.log(Level.INFO,"Going to invoke stop PPM for probeName [ {0} ] :: doCompleteCleanup [ {1} ]",new Object[]{probeName,doCompleteCleanup});

      // Only a partial cleanup records a status row for the probe; a complete cleanup from the
      // reset path sends the request without it.
      if(!doCompleteCleanup){

        updateStatus(probeName, serverMode, 1300, "");

      }

      java.util.Properties serializeProperties = new java.util.Properties();

      serializeProperties.setProperty("doCompleteCleanup", String.valueOf(doCompleteCleanup));

      serializeProperties.setProperty("probeName", probeName);

      com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject(serializeProperties);

      dataObject.setNotificationType(574);

      java.util.Properties userProperties = new java.util.Properties();

      userProperties.put("operation", "add");

      dataObject.setUserProperties(userProperties);

      SPPNOCHandler.getInstance().getSession(probeName).sendDataToPeer(dataObject, 574, true);

      LOGGER.log(Level.INFO,"PPM download request has been sent successfully for [ {0} ] with ID [ {1} ]",new Object[]{probeName,574});

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE,"Exception occurred while sending stop PPM request", e);

    }

  }

  public boolean isUpgradeSkipEnabledForProbe(String probeName) {

    LOGGER.log(Level.INFO,"Going to check upgrade skip status for probe name [ {0} ]",probeName);

    long probeID;

    // Stays false when the probe has no row, or when the ID lookup or query fails.
    boolean isUpgradeSkipEnabledForProbe = false;

    try {

      probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
      LOGGER.log(Level.INFO,"ProbeID to check for upgrade skip [ {0} ]",probeID);

      SelectQuery statusSelectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));

      statusSelectQuery.addSelectColumn(new Column("EEUpgradeDetails","*"));

      statusSelectQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails","PROBEID"),probeID,0));

      DataObject statusDataObject = DataAccess.get(statusSelectQuery);

      @SuppressWarnings("unchecked")
      Iterator<Row> statusRows = statusDataObject.getRows("EEUpgradeDetails");

      LOGGER.log(Level.INFO,"UpgradeManagerUtil.isUpgradeSkipEnabledForProbe() :: statusRows [ {0} ]",statusRows);

      if(statusRows.hasNext()) {

        Row row = statusRows.next();

        // A null column becomes "null", which parses to false, so a missing value counts as skip
        // not enabled. Only the first row of the probe is read.
        isUpgradeSkipEnabledForProbe = Boolean.parseBoolean(String.valueOf(row.get("UPGRADESKIPENABLED")));

        LOGGER.log(Level.INFO,"UpgradeManagerUtil.isUpgradeSkipEnabledForProbe() :: isUpgradeSkipEnabledForProbe [ {0} ]",isUpgradeSkipEnabledForProbe);

      }

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE,"Exception occurred while checking for upgrade skip ", e);

    }

    return isUpgradeSkipEnabledForProbe;

  }

  private boolean isExcludedFromInstalledPatch(String probeName, String installedPatchVersion) {

    /**
     * Checks whether the installed patch version is one of the excluded patch versions recorded for the probe.
     */

    boolean isExcluded = false;

    try {

      long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);

      SelectQuery statusSelectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));

      statusSelectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));

      statusSelectQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), probeID, 0));

      DataObject statusDataObject = DataAccess.get(statusSelectQuery);

      @SuppressWarnings("unchecked")
      Iterator<Row> statusRows = statusDataObject.getRows("EEUpgradeDetails");

      // Any row of the probe, primary or standby, can exclude it; the scan stops at the first row
      // that lists the version.
      while (statusRows.hasNext() && !isExcluded) {

        isExcluded = getExcludedPatchVersions(statusRows.next()).contains(installedPatchVersion);

      }

      LOGGER.log(Level.INFO, "UpgradeManagerUtil.isExcludedFromInstalledPatch() :: probe [ {0} ] probeID [ {1} ] installedPatchVersion [ {2} ] isExcluded [ {3} ]", new Object[] { probeName, probeID, installedPatchVersion, isExcluded });

    } catch (Exception e) {

      /**
       * Treat the probe as excluded on error.
       */
      isExcluded = true;

      LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.isExcludedFromInstalledPatch() :: Exception while reading the exclusions of probe [ " + probeName + " ]. Hence treating it as excluded.", e);

    }

    // A true result here makes canPushInstalledCustomPatch refuse the installed patch, so a failed
    // read withholds the patch from the probe rather than serving it.
    return isExcluded;

  }

  private Set<String> getExcludedPatchVersions(Row row) {

    /**
     * Parse the comma separated excluded patch versions of a probe into a set of patch versions.
     */

    Set<String> excludedPatchVersions = new LinkedHashSet<>();

    Object value = row.get("EXCLUDEDPATCHVERSIONS");

    if (value != null) {

      // Example: " 12.1 , ,12.2,12.1" gives {"12.1", "12.2"}; blanks are dropped, duplicates
      // collapse and first-seen order is kept.
      for (String patchVersion : String.valueOf(value).split(",")) {

        if (! patchVersion.trim().isEmpty()) {

          excludedPatchVersions.add(patchVersion.trim());

        }

      }

    }

    LOGGER.log(Level.INFO, "UpgradeManagerUtil.getExcludedPatchVersions() :: Retrieved excluded patch versions :: {0}", excludedPatchVersions);

    return excludedPatchVersions;

  }

  private boolean isBuildUpgrade() {

    /*
     * A build upgrade is a staged upgrade that is neither a QPPM upgrade nor an APM only upgrade.
     */

    try {

      java.util.Properties ppmProperties = getStoredPPMProps();

      // Empty stored properties mean nothing is staged, so this is false; a read failure is also
      // false.
      return !ppmProperties.isEmpty() && !QPPMUpgradeUtil.getInstance().isQPPMUpgrade(ppmProperties) && !isAPMOnlyUpgrade();

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isBuildUpgrade() :: Exception while reading the upgrade type. Hence treating it as not a build upgrade.", e);

      return false;

    }

  }

  private boolean clearExcludedPatchVersions() {

    /**
     * Clears the recorded selective upgrade exclusions of all the probes.
     */

    try {

      UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");

      updateQuery.setUpdateColumn("EXCLUDEDPATCHVERSIONS", null);

      // No probe filter is applied, so exclusions are cleared for every probe row. The returned
      // flag tells the caller whether the update went through.
      updateQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "EXCLUDEDPATCHVERSIONS"), null, 1));

      DataAccess.update(updateQuery);

      LOGGER.log(Level.INFO, "UpgradeManagerUtil.clearExcludedPatchVersions() :: Cleared the selective upgrade exclusions after the build upgrade.");

      return true;

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.clearExcludedPatchVersions() :: Exception occurred while clearing the selective upgrade exclusions ", e);

      return false;

    }

  }

  private void checkAndMarkSelectiveUpgradeCompleted() {

    /**
     * On the central server, records the completion of the selective upgrade cycle in the stored upgrade properties.
     */

    try {

      if (! UpgradeSHCCommonUtil.getInstance().isCentral()) {
        return;
      }

      java.util.Properties ppmProperties = getStoredPPMProps();

      // The completion flag is written once, and only when a selective probe list was stored;
      // non-central servers return above without writing.
      if (ppmProperties.containsKey("QPM_SELECTED_PROBE_NAMES") && ! Boolean.parseBoolean(ppmProperties.getProperty("QPM_SELECTIVE_UPGRADE_COMPLETED", "false"))) {

        updateStoredPPMProperty("QPM_SELECTIVE_UPGRADE_COMPLETED", "true");

      }

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndMarkSelectiveUpgradeCompleted() :: Exception while recording the selective upgrade completion ", e);

    }

  }

  private boolean isSelectiveUpgradeCompleted() {

    try {

      // A failure returns false, which canPushInstalledCustomPatch treats as a cycle still in
      // progress and so withholds the installed patch.
      return Boolean.parseBoolean(getStoredPPMProps().getProperty("QPM_SELECTIVE_UPGRADE_COMPLETED", "false")) || getMasterStatus().contains("all_probe_upgrade_complete");

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isSelectiveUpgradeCompleted() :: Exception while reading the master status. Hence treating the cycle as in progress.", e);

      return false;

    }

  }

  private boolean canPushInstalledCustomPatch(String probeName, String nocPatchVersion, String probePatchVersion) {

    java.util.Properties ppmProperties = getStoredPPMProps();

    String stagedPatchVersion = ppmProperties.getProperty("QPPM_PATCH_VERSION", "");

    // This block applies only while a selective upgrade is enabled and the staged version differs
    // from the installed one; the exclusion check below runs in every case.
    if (QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(ppmProperties) && ! stagedPatchVersion.equals(nocPatchVersion)) {

      /**
       * While a selective upgrade stages a patch other than the installed one, the installed patch is not served when
       * - the probe holds the staged patch and the central is not selected for upgrade, or
       * - the selective upgrade cycle is not completed yet.
       */

      boolean isHoldingStagedPatch = stagedPatchVersion.equalsIgnoreCase(probePatchVersion) && ! isCentralSelectedForUpgrade();

      // Example: staged "B", installed "A". A probe already on "B" is refused while the central is
      // not selected. A probe on "A" is refused until the cycle completes.
      if (isHoldingStagedPatch || ! isSelectiveUpgradeCompleted()) {

        OpManagerLogger.DISTOUT.log("UpgradeManagerUtil.canPushInstalledCustomPatch() :: staged [ " + stagedPatchVersion + " ] differs from the installed [ " + nocPatchVersion + " ] and the probe patch version is [ " + probePatchVersion + " ]. Hence not serving the installed patch to the probe :: " + probeName, 1);

        return false;

      }

    }

    /**
     * A probe excluded from the installed patch in a selective upgrade is not served that patch.
     */

    if (isExcludedFromInstalledPatch(probeName, nocPatchVersion)) {

      OpManagerLogger.DISTOUT.log("UpgradeManagerUtil.canPushInstalledCustomPatch() :: The probe was excluded from the installed patch [ " + nocPatchVersion + " ] in a selective upgrade. Hence not serving it to the probe :: " + probeName, 1);

      return false;

    }

    return true;

  }

  /**
   * Returns whether the on-going upgrade is a selective QPM upgrade.
   */
  public boolean isSelectiveUpgradeInProgress() {

    return QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps());

  }

  /**
   * Returns whether the central server itself is selected for the on-going selective QPM upgrade.
   */
  public boolean isCentralSelectedForUpgrade() {

    return isSelectedForUpgrade(getCurrentServerId());

  }

  /**
   * Marks the central server, when it is selected, and every selected probe with the "Upgrade will be started" status.
   */
  public void markSelectedServicesForUpgradeStart() {

    try {

      if (isSelectedForUpgrade(getCurrentServerId())) {

        updateUMDetails(getCurrentServerId(), getCurrentServerMode(), 3400, "", "");

      }

      List<Long> selectedProbeIDs = new ArrayList<>();
      List allProbeIDs = getProbeInfo(0L, null);

      for (Object probeObj : allProbeIDs) {

        // Unboxing needs a Long element; any other type throws, which skips the bulk probe update,
        // although the central may already be marked above.
        long probeID = (long) probeObj;

        // The central is left out here because it was handled by its own update above.
        if (probeID != getCurrentServerId() && isSelectedForUpgrade(probeID)) {

          selectedProbeIDs.add(probeID);

        }

      }

      // With no selected probes the update query is never built, so no empty ID list reaches the
      // criteria.
      if (! selectedProbeIDs.isEmpty()) {

        /**
         * All the selected probes are updated in one bulk query.
         */

        UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");

        updateQuery.setUpdateColumn("STATUS", 3400);
        updateQuery.setUpdateColumn("DESCRIPTION", "");

        updateQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), selectedProbeIDs.toArray(), 8));

        DataAccess.update(updateQuery);

        LOGGER.log(Level.INFO, "UpgradeManagerUtil.markSelectedServicesForUpgradeStart() :: Selected probes {0} marked as upgrade will be started.", selectedProbeIDs);

      }

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.markSelectedServicesForUpgradeStart() :: Exception while marking selected services for upgrade ", e);

    }

  }

  /**
   * Determines whether the staged patch has to be pushed to the primary server of the given probe for the on-going selective QPM upgrade.
   */
  public boolean shouldPushSelectiveProbeUpgrade(String probeName) {

    return shouldPushSelectiveProbeUpgrade(probeName, "true");

  }

  public boolean shouldPushSelectiveProbeUpgrade(String probeName, String isPrimaryServer) {

    /**
     * isPrimaryServer selects whether the PRIMARY or the STANDBY row of the probe is checked.
     */

    try {

      if (! QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps())) {
        return false;
      }

      /**
       * Nothing is pushed when the central itself is selected for upgrade.
       */
      if (isSelectedForUpgrade(getCurrentServerId())) {
        return false;
      }

      long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);

      String serverMode = Boolean.parseBoolean(isPrimaryServer) ? "PRIMARY" : "STANDBY";

      SelectQuery sq = new SelectQueryImpl(new Table("EEUpgradeDetails"));

      sq.addSelectColumn(new Column("EEUpgradeDetails", "*"));

      Criteria probeIDCriteria = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), probeID, 0); //NO I18N

      Criteria serverModeCriteria = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), serverMode, 0); //NO I18N

      sq.setCriteria(probeIDCriteria.and(serverModeCriteria));

      DataObject dataObject = DataAccess.get(sq);

      @SuppressWarnings("unchecked")
      Iterator<Row> rows = dataObject.getRows("EEUpgradeDetails"); //NO I18N

      // A probe with no row for the requested server mode is not pushed.
      if (! rows.hasNext()) {
        return false;
      }

      Row row = rows.next();

      Object selVal = row.get("ISSELECTEDFORUPGRADE");

      /**
       * A probe without a selection flag is treated as selected.
       */
      boolean isSelected = (selVal == null) || Boolean.parseBoolean(String.valueOf(selVal));

      int status = getInt(row.get("STATUS"));

      /**
       * Only selected probes already marked as "Upgrade will be started" are pushed with the staged patch.
       */
      boolean shouldPush = isSelected && (status == 3400);

      LOGGER.log(Level.INFO, "UpgradeManagerUtil.shouldPushSelectiveProbeUpgrade() :: probe [ {0} ] serverMode [ {1} ] isSelected [ {2} ] status [ {3} ] shouldPush [ {4} ]", new Object[]{probeName, serverMode, isSelected, status, shouldPush});

      return shouldPush;

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.shouldPushSelectiveProbeUpgrade() :: Exception while evaluating the selective probe-upgrade trigger ", e);

      return false;

    }

  }

  /**
   * Sends a patch version request to every connected probe that should receive the staged patch of the on-going selective QPM upgrade.
   */
  public void triggerSelectiveProbeUpgrade(Hashtable commTable) {

    try {

      // Keys are copied first so changes to the table during the loop do not break the iteration.
      // Each key is cast to String; a non-String key throws and stops the remaining regions.
      Object[] regionIDs = commTable.keySet().toArray();

      for (Object regionObj : regionIDs) {

        String regionID = (String) regionObj;

        // The region ID is used as the probe name, and the one-argument overload checks only the
        // probe's PRIMARY row.
        if (regionID != null && ! regionID.trim().equals("") && shouldPushSelectiveProbeUpgrade(regionID)) {

          SPPNOCSession perfComm = (SPPNOCSession) commTable.get(regionID);

          if (perfComm != null) {

            com.me.opmanager.extranet.remote.communication.fw.DataObject dataObj = SPPNOCHandler.getInstance().sendPatchVersionResponse("Send PatchVersion Request", "");

            perfComm.sendDataToPeer(dataObj, 14, true);

            OpManagerLogger.DISTOUT.log("UpgradeManagerUtil.triggerSelectiveProbeUpgrade() :: Sent PATCH_VERSION request to selected probe :: " + regionID, 1);

          } else {

            OpManagerLogger.DISTOUT.log("UpgradeManagerUtil.triggerSelectiveProbeUpgrade() :: No active session for selected probe :: " + regionID, 1);

          }

        }

      }

    } catch (Exception e) {

      OpManagerLogger.DISTERR.fail("UpgradeManagerUtil.triggerSelectiveProbeUpgrade() :: Exception while triggering the selective probe upgrade ", e);

    }

  }

    /**
     * Picks the response code for a probe's patch version request. Equal build numbers go through
     * the custom patch, QPPM and selective upgrade checks, and differing ones go through
     * isCompatible. The probe and addUpgradeDetailsToPatchVersionResponse both act on the response
     * and message strings.
     */
    public com.me.opmanager.extranet.remote.communication.fw.DataObject processPatchVersionRequest(Element elem, String nocPatchVersion, UpdateManagerAPIImpl update) {
        String productContext = elem.getAttribute("productContext");
        String[] productContextArray = RMEUtil.getArray(productContext);
        String fpVersions = elem.getAttribute("fpVersions");
        String[] fpVersionArray = RMEUtil.getArray(fpVersions);
        String indfpVersions = elem.getAttribute("indfpVersions");
        String[] indfpVersionArray = RMEUtil.getArray(indfpVersions);
        String patchVersion = elem.getAttribute("patchVersion");
        String patchDisplayVersion = elem.getAttribute("patchDisplayVersion");
        String productName = elem.getAttribute("productName");
        String productVersion = elem.getAttribute("productVersion");
        elem.getAttribute("moduleName");
        String probeBuildNumber = elem.getAttribute("buildNumber");
        String centralBuildNumber = NmsWrapperUtil.getBuildNumber();
        String regionID = elem.getAttribute("regionIdStr");
        String customPathIdsStr = elem.getAttribute("customPatchIssueIds");
        String isModulesPopulated = elem.getAttribute("isModulesPopulated");
        String isWarmStart = elem.getAttribute("warmStart");
        String isPrimaryServer = elem.getAttribute("isPrimaryServer");
        int status;
        // An empty patch version from the probe is treated as no patch version.
        if (patchVersion != null && patchVersion.equalsIgnoreCase("")) {
            patchVersion = null;
        }
        // Default response to be sent to the probe
        String response = "Acknowledged";
        String message = "";
        // DOM getAttribute returns an empty string for a missing attribute, so a probe without a
        // buildNumber takes the compatibility path below.
        if ((probeBuildNumber != null) && (probeBuildNumber.trim().equals(centralBuildNumber.trim()))) {
            response = "OK";
            message = "Both the central and probe having same build number";
            if ((nocPatchVersion != null && !nocPatchVersion.equals("")) || (patchVersion != null)) {
                // warmStart must be exactly "true" or "false" for one of these two checks to
                // apply; any other value leaves the response at OK. A warm start yields NEEDPATCH
                // only once modules are populated, while a cold start yields NEEDRESTART.
                if ("true".equalsIgnoreCase(isModulesPopulated) && PatchVersionChecker.getInstance().checkforCustomPatch(nocPatchVersion, patchVersion, regionID, customPathIdsStr)
                        && ("true".equalsIgnoreCase(isWarmStart))
                        && canPushInstalledCustomPatch(regionID, nocPatchVersion, patchVersion)) {
                    response = "NEEDPATCH";
                    // This text is compared verbatim in addUpgradeDetailsToPatchVersionResponse,
                    // so changing it stops the ppm attributes from being attached.
                    message = "Custom Patch applied in the central";
                }
                if (PatchVersionChecker.getInstance().checkforCustomPatch(nocPatchVersion, patchVersion, regionID, customPathIdsStr)
                        && ("false".equalsIgnoreCase(isWarmStart))
                        && canPushInstalledCustomPatch(regionID, nocPatchVersion, patchVersion)) {
                    response = "NEEDRESTART";
                    message = "Custom Patch applied in the central";
                }

                OpManagerLogger.DISTOUT.log("Going to check for upgrade manager QPPM failure", 1);
                // This runs after both custom-patch checks, so a QPPM failure or skip overrides
                // NEEDPATCH and NEEDRESTART.
                if (QPPMUpgradeUtil.getInstance().isProbeQPPMUpgradeFailed(regionID, isPrimaryServer)) {
                    // The probe has had a QPPM failure.
                    response = "QPPMFAILEDINPROBE";
                    message = "QPPM has failed in probe, stopping further communication";
                } else {
                    try {
                        OpManagerLogger.DISTOUT.log("Going to check for the upgrade manager skip status", 1);
                        // On this same-build path a skipped upgrade reuses QPPMFAILEDINPROBE, so
                        // the probe stops just as it does on a failure; only the message differs.
                        // If the check throws, the earlier response stands.
                        if (isUpgradeSkipEnabledForProbe(regionID)) {
                            response = "QPPMFAILEDINPROBE";
                            message = "QPPM upgrade has been skipped in probe, stopping further communication";
                        }
                    } catch (Exception e) {
                        OpManagerLogger.DISTOUT.log("Exception occurred while checking for upgrade skip enabling status :: " + e.getMessage(), 1);
                    }
                }
            }
            // Selective upgrade can replace OK, NEEDPATCH or NEEDRESTART, but never
            // QPPMFAILEDINPROBE. It is checked even when neither side has a patch version.
            if (!"QPPMFAILEDINPROBE".equals(response) && shouldPushSelectiveProbeUpgrade(regionID, isPrimaryServer)) {
                response = "NEEDPATCH";
                // This text must stay identical to the string checked in
                // addUpgradeDetailsToPatchVersionResponse.
                message = "Selective upgrade: applying QPM on the selected probe without a central upgrade";
            }
        } else {
            // Any status other than 0 or 3 means NEEDPATCH, unless the probe has upgrade skip
            // enabled. On this path that yields UPGRADESKIPENABLED instead of QPPMFAILEDINPROBE.
            status = update.isCompatible(productName, productVersion, patchVersion, patchDisplayVersion, productContextArray, fpVersionArray, indfpVersionArray);
            if (status == 0) {
                response = "OK";
            } else if (status == 3) {
                response = "UNKNOWN";
            } else {
                response = "NEEDPATCH";
                try {
                    OpManagerLogger.DISTOUT.log("Going to check for upgrade manager skip status", 1);
                    if (isUpgradeSkipEnabledForProbe(regionID)) {
                        response = "UPGRADESKIPENABLED";
                    }
                } catch (Exception e) {
                    OpManagerLogger.DISTOUT.log("Exception occurred while checking for upgrade skip enabling status :: " + e.getMessage(), 1);
                }
            }
            // On this path the message always comes from the compatibility check.
            message = update.getMessage();
            // A range-based patch on the probe turns an UNKNOWN result into NEEDPATCH; other
            // statuses are left as they are.
            if ((status == 3) && (patchVersion != null) && (patchVersion.contains("_range_"))) {
                response = "NEEDPATCH";
                String centralCurrentPatchVersion = update.getCurrentPatchDisplayVersion();
                message = patchVersion + " is installed in the current application and " + centralCurrentPatchVersion + " is installed in the Central";
                OpManagerLogger.DISTOUT.log("Build version range based QPM is applied in the Probe..", 4);
            }
        }
        OpManagerLogger.DISTOUT.log("Patch Version response message to be sent to DMS  is  " + message + " response : " + response, 4);
        return SPPNOCHandler.getInstance().sendPatchVersionResponse(response, message);
    }

    /**
     * Adds upgrade attributes to the response element. A missing or unreadable
     * upgrade_config.properties only skips the two script-upgrade attributes, and the rest still
     * runs. When the file lacks the keys, script upgrade defaults to "true" and its build number
     * defaults to buildNumber.
     */
    public void addUpgradeDetailsToPatchVersionResponse(Element request, String response, String message, String buildNumber, String nocPatchVersion) {
        try {
            File upgradeConfigFile = new File(PureUtils.rootDir + "conf" + File.separator + "upgrade_config.properties");
            if (upgradeConfigFile.exists() && upgradeConfigFile.isFile()) {
                Properties upgradeConfigProps = new Properties();
                try (InputStream upgradeConfigIn = new FileInputStream(upgradeConfigFile)) {
                    upgradeConfigProps.load(upgradeConfigIn);
                }
                String allowScriptUpgrade = upgradeConfigProps.getProperty("allow.itom.script.upgrade", "true");
                String allowScriptUpgradeBuildNumber = upgradeConfigProps.getProperty("allow.itom.script.upgrade.buildnumber", buildNumber);
                request.setAttribute("allow.itom.script.upgrade", allowScriptUpgrade);
                request.setAttribute("allow.itom.script.upgrade.buildnumber", allowScriptUpgradeBuildNumber);
                OpManagerLogger.DISTOUT.log("UpgradeManagerUtil.addUpgradeDetailsToPatchVersionResponse() :: allow.itom.script.upgrade : " + allowScriptUpgrade + " :: allow.itom.script.upgrade.buildnumber : " + allowScriptUpgradeBuildNumber, 4);
            } else {
                OpManagerLogger.DISTOUT.log("UpgradeManagerUtil.addUpgradeDetailsToPatchVersionResponse() :: upgrade_config.properties file does not exist in the expected location :: " + upgradeConfigFile.getAbsolutePath(), 4);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTOUT.log("UpgradeManagerUtil.addUpgradeDetailsToPatchVersionResponse() :: Exception while reading upgrade_config.properties :: " + e.getMessage(), 4);
        }
        if ("NEEDPATCH".equals(response) || "NEEDRESTART".equals(response)) {
            request.setAttribute("customPatchMismatch", "true");
            OpManagerLogger.DISTOUT.log("UpgradeManagerUtil.addUpgradeDetailsToPatchVersionResponse() :: Setting customPatchMismatch=true for QPM response :: " + response, 4);
        }
        Properties ppmProps = getStoredPPMProps();
        String[] upgradeStatus = getUpgradeStatus();
        List<String> masterUpgradeStatus = getMasterStatus();
        OpManagerLogger.DISTOUT.log("The stored service pack properties :: " + ppmProps + " :: upgrade status :: " + Arrays.toString(upgradeStatus) + " :: master upgrade status :: " + masterUpgradeStatus + " :: noc patch version :: " + nocPatchVersion + " :: build number ::" + buildNumber, 1);
        // ppm attributes are considered only when stored PPM properties exist and at least one
        // current upgrade status appears in the master status list.
        if (!ppmProps.isEmpty() && Arrays.stream(upgradeStatus).anyMatch(masterUpgradeStatus::contains)) {
            try {
                // A probe gets ppmName and ppmSize through any one of three checks: the
                // custom-patch message with a QPPM upgrade whose QPPM_PATCH_VERSION equals the
                // central patch version, the selective-upgrade message with selective upgrade
                // enabled, or a stored BUILD_NUMBER equal to buildNumber. The messages are matched
                // verbatim against the ones set in processPatchVersionRequest. buildNumber is
                // parsed only when the first two checks fail; a non-numeric value then lands in
                // the catch and no ppm attributes are added. A missing BUILD_NUMBER defaults to -1
                // and matches only a buildNumber of -1.
                if ((message.equals("Custom Patch applied in the central")
                        && QPPMUpgradeUtil.getInstance().isQPPMUpgrade(ppmProps)
                        && nocPatchVersion != null
                        && nocPatchVersion.equals(ppmProps.getProperty("QPPM_PATCH_VERSION", "")))
                        || (("Selective upgrade: applying QPM on the selected probe without a central upgrade").equals(message)
                        && QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(ppmProps))
                        || (Long.parseLong(ppmProps.getProperty("BUILD_NUMBER", "-1")) == Long.parseLong(buildNumber))) {
                    request.setAttribute("ppmName", (String) ppmProps.get("PPM_NAME"));
                    request.setAttribute("ppmSize", (String) ppmProps.get("SIZE"));
                } else {
                    OpManagerLogger.DISTOUT.log("Sending the patch version response for upgrading probes via old sum model", 1);
                }
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Exception occurred while validating the current build number with stored build number ", e);
            }
        }
    }

    /**
     * True only when selective upgrade is enabled and the central's STATUS is exactly 1000. A
     * missing STATUS fails to parse and, like any other exception, yields false.
     */
    public boolean isAwaitingServiceSelection() {
        boolean isAwaiting = false;
        try {
            if (QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps())) {
                Properties centralDetails = getUMDetailsForID(getCurrentServerId(), getCurrentServerMode());
                int status = Integer.parseInt(String.valueOf(centralDetails.get("STATUS")));
                isAwaiting = status == 1000;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isAwaitingServiceSelection() :: Exception while checking selection state ", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.isAwaitingServiceSelection() :: isAwaiting [ {0} ]", isAwaiting);
        return isAwaiting;
    }

// Read the central ee details based on current server id and current server mode
    private boolean isCentralAwaitingServiceSelection(Properties storedPpmProps) {
        try {
            if (!QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(storedPpmProps)) {
                return false;
            }

            // Only the first matching row counts; no row or a null STATUS gives false.
            SelectQuery sq = new SelectQueryImpl(new Table("EEUpgradeDetails"));
            sq.addSelectColumn(new Column("EEUpgradeDetails", "STATUS"));
            Criteria probeIDCriteria = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), getLong(getCurrentServerId()), 0);
            Criteria serverModeCriteria = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), getCurrentServerMode(), 0);
            sq.setCriteria(probeIDCriteria.and(serverModeCriteria));

            try (DataSet ds = RelationalAPI.getInstance().executeQuery(sq, NmsUtil.relapi.getConnection())) {
                if (ds.next()) {
                    Object val = ds.getValue("STATUS");
                    boolean retVal = val != null && getInt(val) == 1000;
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.isCentralAwaitingServiceSelection() :: Returning [ {0} ]", retVal);
                    return retVal;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isCentralAwaitingServiceSelection() :: Exception while reading central status ", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.isCentralAwaitingServiceSelection() :: Returning false as default.");
        return false;
    }

    /**
     * Sets the flag on every EEUpgradeDetails row for the probe. Failures are only logged, so
     * callers cannot tell whether the flag was stored.
     */
    private void updateUpgradeSkipForProbe(long probeID, boolean isUpgradeSkipEnabled) {
        try {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUpgradeSkipForProbe() :: Updating the upgrade skip for probe [ {0} ] isUpgradeSkipEnabled [ {1} ]", new Object[]{probeID, isUpgradeSkipEnabled});
            UpdateQuery updQuery = new UpdateQueryImpl("EEUpgradeDetails");
            updQuery.setUpdateColumn("UPGRADESKIPENABLED", isUpgradeSkipEnabled);
            updQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), getLong(probeID), 0));
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateUpgradeSkipForProbe() :: updQuery :: {0}", updQuery);
            DataAccess.update(updQuery);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUpgradeSkipForProbe() :: Exception occurred while updating probe upgrade status ", e);
        }
    }

    public void updateProbeUpgradeStatus(String skipForProbeID) {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateProbeUpgradeStatus() :: Probe upgrade skip list : {0} ", skipForProbeID);
            List<String> probeNamesToBeSkipped = new ArrayList<String>();
            if (skipForProbeID != null && !skipForProbeID.isEmpty()) {
                String[] probeIDs = skipForProbeID.split(",");
                // Each ID is handled on its own, so a bad ID is logged and the rest still go
                // through. The skip flag is written first, so a failure in getProbeName leaves it
                // set without the status update or the audit entry.
                for (String probeID : probeIDs) {
                    try {
                        long probeId = getLong(probeID);
                        updateUpgradeSkipForProbe(probeId, true);
                        probeNamesToBeSkipped.add(OpmeeHandler.getInstance().getProbeName(probeID));
                        updateUMDetails(probeId, null, 500, "webclient.upgrade.manager.topband.skip.upgrade", "");
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateProbeUpgradeStatus() :: Exception occurred while updating probe upgrade skip status ", e);
                    }
                }
            }
            // The audit log is updated even when the input is null or empty, with an empty name
            // list.
            HealthCheckService.getInstance().updateProbeSkipInAuditLog(probeNamesToBeSkipped);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateProbeUpgradeStatus() :: Exception occurred while updating probe upgrade status with ProbeID: '{0}'", new Object[]{skipForProbeID, e});
        }
    }

    /**
     * Returns false only when building or running the update throws.
     */
    private boolean updateSelectedForUpgrade(long probeID, boolean isSelectedForUpgrade) {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateSelectedForUpgrade() :: Updating selection for probe [ {0} ] isSelectedForUpgrade [ {1} ]", new Object[]{probeID, isSelectedForUpgrade});
            UpdateQuery updQuery = new UpdateQueryImpl("EEUpgradeDetails");
            updQuery.setUpdateColumn("ISSELECTEDFORUPGRADE", isSelectedForUpgrade);
            updQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), getLong(probeID), 0));
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateSelectedForUpgrade() :: updQuery :: {0}", updQuery);
            DataAccess.update(updQuery);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateSelectedForUpgrade() :: Exception occurred while updating probe selection status ", e);
            return false;
        }
    }

    /*
     * Marks the probes other than the central as selected or not selected for upgrade,
     * according to the selection scope
     */
    private boolean updateProbesSelectedForUpgrade(QPPMUpgradeUtil.SelectionScope selectionScope, List<Long> selectedProbes) {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateProbesSelectedForUpgrade() :: Updating selection for probes :: scope [ {0} ] selectedProbeIDs {1}", new Object[]{selectionScope, selectedProbes});
            Column probeIDColumn = new Column("EEUpgradeDetails", "PROBEID");
            long centralID = getLong(getCurrentServerId());
            boolean isProbeListScope = selectionScope == QPPMUpgradeUtil.SelectionScope.CENTRAL_AND_SELECTED
                    || selectionScope == QPPMUpgradeUtil.SelectionScope.SELECTED_PROBES_ONLY;
            // A probe-list scope with an empty list falls to the else branch, so every probe other
            // than the central is deselected.
            if (isProbeListScope && !selectedProbes.isEmpty()) {
                Object[] selected = selectedProbes.toArray();
                // Clear the selection for the unselected probes, and then set it for the selected ones
                updateSelectedForUpgrade(
                        new Criteria(probeIDColumn, Long.valueOf(centralID), 1)
                                .and(new Criteria(probeIDColumn, selected, 9)), false);
                updateSelectedForUpgrade(
                        new Criteria(probeIDColumn, Long.valueOf(centralID), 1)
                                .and(new Criteria(probeIDColumn, selected, 8)), true);
            } else {
                // Every probe other than the central is selected only for the all-probes scope
                updateSelectedForUpgrade(
                        new Criteria(probeIDColumn, Long.valueOf(centralID), 1),
                        selectionScope == QPPMUpgradeUtil.SelectionScope.CENTRAL_AND_ALL_PROBES);
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateProbesSelectedForUpgrade() :: Exception occurred while updating probe selection status ", e);
            return false;
        }
    }

    /*
     * Updates the excluded patch versions of the probes other than the central, so that
     * the staged patch is excluded for the probes that are not selected
     */
    private boolean updateProbesExcludedPatchVersions(QPPMUpgradeUtil.SelectionScope selectionScope, List<Long> selectedProbes) {
        try {
            // A missing QPPM_PATCH_VERSION gives "", and then no staged exclusion is added for any
            // probe.
            String stagedPatchVersion = getStoredPPMProps().getProperty("QPPM_PATCH_VERSION", "");
            String installedPatchVersion = SPPNOCHandler.getInstance().getNocPatchVersion();
            boolean isProbeListScope = selectionScope == QPPMUpgradeUtil.SelectionScope.CENTRAL_AND_SELECTED
                    || selectionScope == QPPMUpgradeUtil.SelectionScope.SELECTED_PROBES_ONLY;
            SelectQuery selectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));
            selectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));
            selectQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"),
                    getLong(getCurrentServerId()), 1));
            DataObject dataObject = DataAccess.get(selectQuery);
            // Probes that already exclude the installed patch version, when it differs from
            // the staged one, keep excluding it
            Set<Long> excludedFromInstalled = new HashSet<>();
            for (Iterator<Row> i = dataObject.getRows("EEUpgradeDetails"); i.hasNext(); ) {
                Row row = i.next();
                // A probe keeps its installed-version exclusion only while the installed and
                // staged versions differ. Once they match, the old exclusion is cleared. This pass
                // reads every row before the next loop changes any of them.
                if (installedPatchVersion != null && !installedPatchVersion.equals(stagedPatchVersion)
                        && getExcludedPatchVersions(row).contains(installedPatchVersion)) {
                    excludedFromInstalled.add(getLong(row.get("PROBEID")));
                }
            }
            for (Iterator<Row> i = dataObject.getRows("EEUpgradeDetails"); i.hasNext(); ) {
                Row row = i.next();
                long probeID = getLong(row.get("PROBEID"));
                boolean isSelected = selectionScope == QPPMUpgradeUtil.SelectionScope.CENTRAL_AND_ALL_PROBES
                        || (isProbeListScope && selectedProbes.contains(probeID));
                // LinkedHashSet keeps the installed version ahead of the staged one and drops a
                // duplicate.
                Set<String> excludedPatchVersions = new LinkedHashSet<>();
                if (excludedFromInstalled.contains(probeID)) {
                    excludedPatchVersions.add(installedPatchVersion);
                }
                if (!isSelected && !stagedPatchVersion.isEmpty()) {
                    excludedPatchVersions.add(stagedPatchVersion);
                }
                // Every exclusion list is rebuilt from scratch, so any version other than the
                // installed and staged ones drops out. For example, with installed P1 and staged
                // P2, a probe that already excluded P1 ends with "P1,P2" if not selected and "P1"
                // if selected. When nothing applies, the column is set to null rather than an
                // empty string.
                row.set("EXCLUDEDPATCHVERSIONS", excludedPatchVersions.isEmpty() ? null : String.join(",", excludedPatchVersions));
                dataObject.updateRow(row);
            }
            // All rows are written in one update after both passes.
            DataAccess.update(dataObject);
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateProbesExcludedPatchVersions() :: Updated the probe exclusions :: scope [ {0} ] staged [ {1} ] installed [ {2} ]", new Object[]{selectionScope, stagedPatchVersion, installedPatchVersion});
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateProbesExcludedPatchVersions() :: Exception occurred while updating the probe exclusions ", e);
            return false;
        }
    }

    /**
     * Every row matching the criteria gets the same flag value.
     */
    private void updateSelectedForUpgrade(Criteria criteria, boolean isSelectedForUpgrade) throws Exception {

        UpdateQuery updQuery = new UpdateQueryImpl("EEUpgradeDetails");
        updQuery.setUpdateColumn("ISSELECTEDFORUPGRADE", isSelectedForUpgrade);
        updQuery.setCriteria(criteria);

        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateSelectedForUpgrade() :: updQuery :: {0}", updQuery);
        DataAccess.update(updQuery);
    }

    /**
     * Resolves the human readable names of the services that were selected for upgrade. Central appears as-is
     * while probes are resolved through the probe handler, falling back to the probe ID.
     *
     * @param selectionScope Selection scope
     * @param selectedProbes Selected probe IDs
     * @return Comma separated selected service names
     */
    private String buildSelectedServiceNames(QPPMUpgradeUtil.SelectionScope selectionScope, List<Long> selectedProbes) {

        List<String> names = new ArrayList<>();

        try {
            if (selectionScope.isCentralIncluded()) {
                names.add("Central");
            }
            // For all probes, one "All probes" entry stands in for the individual probe names.
            if (selectionScope == QPPMUpgradeUtil.SelectionScope.CENTRAL_AND_ALL_PROBES) {
                names.add("All probes");
            }
            else if (selectedProbes != null) {
                for (Long probeID : selectedProbes) {
                    // A lookup exception ends the loop, and the names gathered so far are still
                    // returned.
                    String probeName = OpmeeHandler.getInstance().getProbeName(String.valueOf(probeID));
                    names.add(probeName != null && !probeName.trim().isEmpty() ? probeName : String.valueOf(probeID));
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.buildSelectedServiceNames() :: Exception while resolving the selected service names ", e);
        }

        // An empty selection yields "-" rather than an empty string.
        return names.isEmpty() ? "-" : String.join(", ", names);
    }

    private void resetAllServiceSelection() {
        try {
            // Every service is marked selected. The current server is skipped in the loop because
            // it was set just above.
            updateSelectedForUpgrade(getCurrentServerId(), true);
            List allProbeIDs = getProbeInfo(0, null);
            for (Object probeObj : allProbeIDs) {
                long probeID = (long) probeObj;
                if (probeID == getCurrentServerId()) {
                    continue;
                }
                updateSelectedForUpgrade(probeID, true);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.resetAllServiceSelection() :: Exception occurred while resetting service selection ", e);
        }
    }

    /**
     * Is the given server part of the current upgrade.
     *
     * @param probeID ServerID to be checked
     * @return <code>true</code> if the given server is part of the upgrade / <code>false</code> otherwise
     */
    public boolean isSelectedForUpgrade(long probeID) {

        boolean isSelected = true;
        SelectQuery sq;

        try {
            sq = new SelectQueryImpl(new Table("EEUpgradeDetails"));

            sq.addSelectColumn(new Column("EEUpgradeDetails", "ISSELECTEDFORUPGRADE"));
            sq.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), getLong(probeID), 0));

            try(DataSet ds = RelationalAPI.getInstance().executeQuery(sq, NmsUtil.relapi.getConnection())) {
                if (ds.next()) {
                    Object val = ds.getValue("ISSELECTEDFORUPGRADE");
                    // A null column value counts as selected. So do a missing row and a failed
                    // query, because isSelected starts as true.
                    isSelected = val == null || Boolean.parseBoolean(String.valueOf(val));
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isSelectedForUpgrade() :: Exception while reading selection for probe [ {0} ]", new Object[]{probeID, e});
        }

        return isSelected;
    }

    /**
     * Applies the service selection made by the user in the UI and starts the selective upgrade.
     *
     * @param scope                Selection scope (refer {@link QPPMUpgradeUtil.SelectionScope})
     * @param selectedProbeIDsCsv  Comma separated probe IDs that are included in the upgrade (applicable only for selected probes)
     * @return <code>true</code> if the selection is applied successfully / <code>false</code> otherwise
     */
    public boolean applyServiceSelection(String scope, String selectedProbeIDsCsv) {
        try {
            QPPMUpgradeUtil.SelectionScope selectionScope = QPPMUpgradeUtil.SelectionScope.getSelectionScope(Integer.parseInt(scope));
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.applyServiceSelection() :: scope [ {0} ] selectedProbeIDs [ {1} ]", new Object[]{scope, selectedProbeIDsCsv});

            if (selectionScope == null) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.applyServiceSelection() :: Unknown selection scope [ {0} ]. Hence not starting the selective upgrade.", scope);
                return false;
            }

            // One unparsable ID rejects the whole selection before anything is written.
            List<Long> selectedProbes = new ArrayList<>();
            if (selectedProbeIDsCsv != null && !selectedProbeIDsCsv.trim().isEmpty()) {
                for (String probeID : selectedProbeIDsCsv.split(",")) {
                    try {
                        selectedProbes.add(getLong(probeID.trim()));
                    }
                    catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.applyServiceSelection() :: Exception while parsing probe ID [ {0} ]. Hence not starting the selective upgrade.", probeID);
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.applyServiceSelection() :: Exception details: ", e);
                        return false;
                    }
                }
            }

            List allProbeIDs = getProbeInfo(0, null);

            // At least one listed ID must be a known probe other than central. Unknown IDs are
            // otherwise ignored.
            if (selectionScope == QPPMUpgradeUtil.SelectionScope.SELECTED_PROBES_ONLY) {
                boolean found = selectedProbes.stream().anyMatch(probe ->  probe != getCurrentServerId() && allProbeIDs.contains(probe));
                if(!found) {
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.applyServiceSelection() :: No probe of this setup is selected [ {0} ]. Hence not starting the selective upgrade.", selectedProbeIDsCsv);
                    return false;
                }
            }

            boolean isSelectionPersisted = updateSelectedForUpgrade(getCurrentServerId(), selectionScope.isCentralIncluded());

            List<String> selectedProbeNames = new ArrayList<>();
            // This loop only collects names for the stored property; the probe rows are written by
            // updateProbesSelectedForUpgrade.
            for (Object probeObj : allProbeIDs) {
                long probeID = (long)probeObj;
                if (probeID == getCurrentServerId()) {
                    continue;
                }

                boolean isSelected;
                switch (selectionScope) {
                    case CENTRAL_AND_ALL_PROBES:
                        isSelected = true;
                        break;
                    case CENTRAL_ONLY:
                        isSelected = false;
                        break;
                    default:
                        // Covers SELECTED_PROBES_ONLY and any other scope without its own case.
                        isSelected = selectedProbes.contains(probeID);
                        break;
                }

                if (isSelected) {
                    String probeName = OpmeeHandler.getInstance().getProbeName(String.valueOf(probeID));
                    if (probeName != null && !probeName.trim().isEmpty()) {
                        selectedProbeNames.add(probeName.trim());
                    }
                }
            }

            // Short-circuits, so if the central row was not persisted, no probe rows or excluded
            // patch versions are written.
            isSelectionPersisted = isSelectionPersisted && updateProbesSelectedForUpgrade(selectionScope, selectedProbes) && updateProbesExcludedPatchVersions(selectionScope, selectedProbes);

            if (!isSelectionPersisted) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.applyServiceSelection() :: One or more services could not be persisted. Hence not starting the selective upgrade.");
                return false;
            }

            // The stored properties are written only after every selection row is persisted. Probe
            // names are trimmed and blank names are left out.
            updateStoredPPMProperty("QPM_SELECTED_PROBE_NAMES", String.join(",", selectedProbeNames));
            // Read back from the table rather than from the scope, so the property matches what
            // was actually persisted.
            updateStoredPPMProperty("QPM_CENTRAL_SELECTED", String.valueOf(isSelectedForUpgrade(getCurrentServerId())));

            QPPMUpgradeUtil.getInstance().auditQPMPhase("QPM_SERVICE_SELECTION", "Service selection done - scope [ " + selectionScope + " ] services [ " + buildSelectedServiceNames(selectionScope, selectedProbes) + " ]");

            // Runs only after persistence and the audit entry. Any earlier failure returns false
            // without starting the upgrade.
            startSelectiveUpgradeProcess();
            return true;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.applyServiceSelection() :: Exception while applying service selection ", e);
            return false;
        }
    }

    /**
     * Starts the upgrade process for the selected servers. Central, if selected, does the health check;
     * otherwise its health check is marked as skipped. On central, the PPM download request is sent to the probes.
     */
    private void startSelectiveUpgradeProcess() {

        boolean isCentralSelected = isSelectedForUpgrade(getCurrentServerId());
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.startSelectiveUpgradeProcess() :: isCentralSelected [ {0} ]", isCentralSelected);

        if (isCentralSelected) {
            updateUMDetails(getCurrentServerId(), getCurrentServerMode(), 2000, "", "");
            // The health check runs on its own thread, so applyServiceSelection returns without
            // waiting for it.
            Runnable centralHealthCheck = () -> {
                startHealthCheckInPeer(null);
                HealthCheckService.getInstance().startHealthCheckService(getStoredPPMProps().getProperty("PPM_NAME", ""));
            };
            new Thread(centralHealthCheck, "CentralHealthCheckThread").start();
        }
        else {
            updateUMDetails(getCurrentServerId(), getCurrentServerMode(), 3050, "", "");
        }

        // The probe download request is sent from central whether or not central itself is
        // selected.
        if (UpgradeSHCCommonUtil.getInstance().isCentral()) {
            Runnable runnable = () -> sendPPMDownloadRequestToProbe(0L);
            Thread ppmDownloadRequestThread = new Thread(runnable,"PPMDownloadRequestThread");
            ppmDownloadRequestThread.start();
        }

    }

    public static String getProductHome() {

        String productHome = UpgradeManagerConstants.rootDir;
        try {
            productHome = new File(productHome).getCanonicalPath();
            // Backslashes are doubled, e.g. C:\Prod becomes C:\\Prod. If the canonical path fails,
            // the raw rootDir is returned unchanged.
            productHome = productHome.replace("\\" , "\\\\");
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.getProductHome() :: Exception occurred while getting the product canonical path ", e);
        }

        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getProductHome() :: productHome [ {0} ]", productHome);
        return productHome;
    }

    public static boolean isSmartUpgradeStart() {
        File file = new File(UpgradeManagerConstants.UM_DIR + File.separator + "smartupgradestart.txt");
        boolean isStatusFilePresent = file.exists();
        LOGGER.log(Level.INFO, "Is smartupgradestart file exsits [ {0} ]", isStatusFilePresent);
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.isSmartUpgradeStart() :: Current server role [ {0} ]", NmsUtil.getServerRole());
        // Always false on a probe, even when the status file exists.
        return !(UpgradeSHCCommonUtil.getInstance().isProbe()) && isStatusFilePresent;
    }

    public List fetchCheckListForUpgradeFromDB(long buildNumber, boolean isPre) {
        LOGGER.log(Level.INFO, "fetchCheckListForUpgradeFromDB() :: buildNumber : {0} isPre : {1}", new Object[]{buildNumber, isPre});

        List<String> checkList = new ArrayList<>();

        if (QPPMUpgradeUtil.getInstance().isQPPMUpgrade(upgradeManagerUtil.getStoredPPMProps())) {
            // addAll copies into a modifiable list, so the remove below works even though the
            // build properties list is fixed-size.
            checkList.addAll(fetchCheckListFromBuildProperties());
            checkList.addAll(UpgradeSHCCommonUtil.getInstance().getPreCheckList());

            // The probe cascade message is removed when central is excluded or no other probe is
            // selected.
            if (QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(upgradeManagerUtil.getStoredPPMProps()) && !shouldShowProbeCascadeChecklistMessage()) {
                checkList.remove("webclient.upgrade.manager.checklist.probe.automatic.upgrade");
            }
        }
        else if (isAPMOnlyUpgrade()) {
            LOGGER.log(Level.INFO, "fetchCheckListForUpgradeFromDB() :: Updating the checklist from APM only upgrade");

            // The message is added only for server role 1; the list stays empty otherwise.
            if (NmsUtil.getServerRole() == 1) {
                checkList.add("webclient.upgrade.manager.checklist.probe.automatic.upgrade");
            }

        } else {

            try {
                SelectQueryImpl sq = new SelectQueryImpl(new Table("UpgradeCheckList"));
                sq.addSelectColumn(new Column("UpgradeCheckList", "*"));
                Criteria isPreCriteria = new Criteria(new Column("UpgradeCheckList", "ISPRE"), isPre, 0);
                Criteria buildNoCriteria = new Criteria(new Column("UpgradeCheckList", "BUILDNUMBER"), buildNumber, 0);
                // A row must match both the pre/post flag and the build number.
                sq.setCriteria(isPreCriteria.and(buildNoCriteria));

                DataObject dataObj = DataAccess.get(sq);
                Iterator itr = dataObj.getRows("UpgradeCheckList");

                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    checkList.add((String) row.get("CHECKLISTMESSAGE"));
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while fetchCheckListForUpgradeFromDB. ", ex);
            }

        }

        LOGGER.log(Level.INFO, "fetchCheckListForUpgradeFromDB() :: checkList : {0}", checkList);
        return checkList;

    }

    private boolean shouldShowProbeCascadeChecklistMessage() {
        try {
            // With central excluded, the probe cascade message is never shown.
            if (!isSelectedForUpgrade(getCurrentServerId())) {
                return false;
            }
            List allProbeIDs = getProbeInfo(0, null);
            for (Object probeObj : allProbeIDs) {
                long probeID = (long) probeObj;
                if (probeID == getCurrentServerId() || !isSelectedForUpgrade(probeID)) {
                    continue;
                }
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "shouldShowProbeCascadeChecklistMessage() :: Defaulting to show. Exception while evaluating selection ", e);
            // On failure the message is shown rather than hidden.
            return true;
        }
        return false;
    }

    /**
     * Fetches checklist messages from build.properties file.
     *
     * @return List of checklist message keys
     */
    private List<String> fetchCheckListFromBuildProperties() {
        List<String> checkList = new ArrayList<>();

        try {
            Properties buildProps = new Properties();

            try (InputStream inputStream = new FileInputStream(UpgradeManagerConstants.UM_DIR + File.separator+ "build.properties")) {
                buildProps.load(inputStream);

                String checklist = buildProps.getProperty("CHECKLIST");
                if(checklist !=null && !checklist.isEmpty()) {
                    // All whitespace is stripped before splitting, so "a, b" gives ["a", "b"].
                    // Arrays.asList returns a fixed-size list, so callers copy it before adding or
                    // removing.
                    checklist = checklist.replaceAll("\\s+", "");
                    checkList = Arrays.asList(checklist.split(","));
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading checklist from build.properties", e);
        }

        LOGGER.log(Level.INFO, "fetchCheckListFromBuildProperties() :: checkList from build.properties : {0}", checkList);
        return checkList;
    }

    public void sendCurrentPPMStatus() {
        try {
            Properties toSend = new Properties();
            toSend.put("ppmStatus", getMasterStatus());
            sendStatusToUI(null, toSend, -2L);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.sendCurrentPPMStatus() :: Exception occurred while sending current PPM status to UI.", e);
        }
    }

    public JSONObject getPPMIntegrityFailureJSONObject() throws Exception {
        // A missing property counts as verified, so only an explicit false is a failure.
        boolean isOPMIntegrityFailure = !Boolean.parseBoolean(getStoredPPMProps().getProperty("IS_PATCH_INTEGRITY_VERIFIED", "true"));
        boolean isApmIntegrityFailure = AppManagerUpgradeUtil.getInstance().isAPMPatchIntegrityFailed();
        Map<String, Object> toRet = new HashMap<>();
        // Code 15000 and the message are always set. The integrity keys are added only for the
        // side or sides that failed.
        toRet.put("code", 15000);
        toRet.put("message", NmsUtil.GetString("webclient.upgrade.manager.ppm.validation.failure"));

        if (isOPMIntegrityFailure && isApmIntegrityFailure) {
            toRet.put("opm_ppm_integrity_failed", UpdateManagerUtil.CERT_URL);
            toRet.put("apm_ppm_integrity_failed", AppManagerUpgradeUtil.getInstance().getPPMVerificationCertificateURL());
        } else if (isOPMIntegrityFailure) {
            toRet.put("opm_ppm_integrity_failed", UpdateManagerUtil.CERT_URL);
        }
        else if (isApmIntegrityFailure) {
            toRet.put("apm_ppm_integrity_failed", AppManagerUpgradeUtil.getInstance().getPPMVerificationCertificateURL());
        }
        return convertMapToJson(toRet);
    }

    public void doPrevSUMSkipDeletion() {
        // This is the same file canSkipProbeUpgrade reads, so after deletion the probe upgrade
        // skip reads as disabled.
        File sumSkipFile = new File(UpgradeManagerConstants.UM_PPM_PROPS);
        LOGGER.log(Level.INFO, "Going to check and delete sum skip file :: sumSkipFile [ {0} ] :: isExists [ {1} ]", new Object[]{sumSkipFile.getAbsolutePath(), sumSkipFile.exists()});

        if (sumSkipFile.exists()) {
            // delete() is evaluated as a log argument, so it runs whatever the log level is. Keep
            // it unconditional if this line is changed.
            LOGGER.log(Level.INFO, "Deleting the sum skip file [ {0} ]", sumSkipFile.delete() );
        }

    }

    public boolean canSkipProbeUpgrade() {
        boolean canSkip = false;

        File umPPMPropsFile = new File(UpgradeManagerConstants.UM_PPM_PROPS);
        // A missing file or one that can't be read means the skip is not allowed.
        if (umPPMPropsFile.exists()) {
            try (InputStream inputStream = new FileInputStream(umPPMPropsFile)) {
                Properties umPPMProps = new Properties();
                umPPMProps.load(inputStream);
                canSkip = Boolean.parseBoolean(umPPMProps.getProperty("probe.upgrade.skip.enabled", "false"));
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.canSkipProbeUpgrade() :: Exception occurred while probe upgrade skip check." ,e);
            }
        }

        LOGGER.log(Level.INFO, "UpgradeManagerUtil.canSkipProbeUpgrade() :: is option to skip Probe upgrade enabled :: {0}", canSkip);
        return canSkip;
    }

    public Properties getPPMBuildNumberForResponse(List<String> masterStatus) {
        Properties ppmProps = new Properties();
        try {
            String [] status = { "awaiting_service_selection", "self_health_check_inprogress", "self_upload_completed", "self_upload_failed", "any_probe_upload_started", "any_probe_upload_failed", "all_probe_upload_complete", "shc_timeout", "self_upgrade_complete", "any_probe_upgrade_inprogress", "any_probe_upgrade_failed", "all_probe_upgrade_complete", "any_probe_upgrade_inprogress_central_excluded", "all_probe_upgrade_complete_central_excluded","self_fos_upgrade_in_progress","apm_upgrade_in_progress"};
            // The stored PPM properties are returned only while one of these statuses is present;
            // otherwise the result is empty.
            if(Arrays.stream(status).anyMatch(masterStatus :: contains)){
                ppmProps = getStoredPPMProps();
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getPPMBuildNumberForResponse() :: Exception occurred while getting PPM build number from stored PPM Props." ,e);
        }
        return ppmProps;
    }

    /**
     * Expects a desc such as "Downloading ## 40 :: webclient.upgrade.probe.ppm.download.speed = 2
     * MB/s". That example stores DOWNLOADSPEED "2 MB/s" and percentage "40", and returns
     * "Downloading". If an exception is thrown, desc is returned as far as it was trimmed.
     */
    private String updateDownloadSpeedDetails(Properties probePPMStatus, long probeid, String desc) {
        try {
            if (desc.contains(" :: ")) {

                boolean isDownloadSlow = checkForPPMDownloadSlowness(OpmeeHandler.getInstance().getProbeName(String.valueOf(probeid)), desc);
                if (isDownloadSlow) {
                    probePPMStatus.setProperty("PPM_DOWNLOAD_SLOW", String.valueOf(true));
                }

                // The speed suffix is cut off before the " ## " split, so the stored percentage
                // does not carry the speed text.
                String separator = "webclient.upgrade.probe.ppm.download.speed = ";
                String downloadSpeedInfo = desc.substring(desc.indexOf(separator) + separator.length());
                probePPMStatus.setProperty("DOWNLOADSPEED", downloadSpeedInfo);
                desc = desc.substring(0, desc.indexOf(" :: "));
            }

            if (desc.contains(" ## ")) {
                String[] message = desc.split(" ## ");
                desc = message[0];

                // The percentage is stored only when there is exactly one " ## " part after the
                // message.
                if(message.length == 2) {
                    probePPMDownloadPercentage.put(probeid, message[1]);
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateDownloadSpeedDetails() :: Exception occurred while updating download speed details." , e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateDownloadSpeedDetails() :: desc [ {0} ]", desc);
        return desc;
    }

    private String updateUpgradePercentageDetails(Properties probePPMStatus, String desc) {
        LOGGER.log(Level.INFO, "Going to check and update the upgrade progress from description [ {0} ] :: probe status [ {1} ]", new Object[]{desc, probePPMStatus});
        String progressString = desc;
        try {
            String regex = "(\\d+)%\\s*(Completed)";
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(desc);
            // With no percentage in desc, it is returned unchanged and UPGRADEPROGRESSPERCENTAGE
            // is not touched. Only the first match supplies the percentage.
            if (!matcher.find()) {
                return progressString;
            }
            String percentageCompleted = matcher.group(1);
            // Both the capitalised and the lowercase forms are stripped. For "Downloading 45%
            // Completed" the percentage property becomes "45" and "Downloading" is returned.
            progressString = desc.replaceAll("(\\d+)%\\s*(Completed)", "").trim();
            progressString = progressString.replaceAll("(\\d+)%\\s*(completed)", "").trim();
            probePPMStatus.setProperty("UPGRADEPROGRESSPERCENTAGE", percentageCompleted);
            LOGGER.log(Level.INFO, "Upgrade percentage [ {0} ] :: percentageCompleted [ {1} ] :: probePPMStatus [ {2} ]", new Object[]{desc, progressString, probePPMStatus});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUpgradePercentageDetails() :: Exception occurred while updating probe upgrade prgress. ", e);
            return desc;
        }
        return progressString;
    }

    private boolean checkForPPMDownloadSlowness(String probeName, String desc) {
        boolean isDownloadSlow = false;
        try {
            List<Double> downloadSpeedList = new ArrayList<>();
            String strCompare = "webclient.upgrade.probe.ppm.download.speed = ";
            boolean speedInMbps = desc.contains(" MB/s");
            String downloadSpeedUnit = speedInMbps ? " MB/s" : " KB/s";
            String downloadSpeedStr = desc.substring(desc.indexOf(strCompare) + strCompare.length(), desc.indexOf(downloadSpeedUnit));
            double downloadSpeed = Double.parseDouble(downloadSpeedStr);
            if (speedInMbps) {
                // MB/s is converted to KB/s so every stored sample and the 128.0 default threshold
                // share one unit. For example, 0.5 MB/s is stored as 512.0.
                downloadSpeed *= 1024;
            }
            // The first report for a probe is only recorded. A verdict needs history, so it always
            // returns false.
            if (!ppmDownloadSpeed.containsKey(probeName)) {
                downloadSpeedList.add(downloadSpeed);
                ppmDownloadSpeed.put(probeName, downloadSpeedList);
                return isDownloadSlow;
            }
            double thresholdSpeed = Double.parseDouble(System.getProperty("sum.ppm.threshold.downloadspeed", "128.0"));
            int thresholdTimeInterval = Integer.parseInt(System.getProperty("sum.ppm.threshold.timeinterval", "120"));
            int statusTimeInterval = Integer.parseInt(System.getProperty("upgrade.manager.ppm.downloadstatus.timeinterval", "5"));
            downloadSpeedList = ppmDownloadSpeed.get(probeName);
            downloadSpeedList.add(downloadSpeed);
            ppmDownloadSpeed.put(probeName, downloadSpeedList);
            // With the defaults this is 120 / 5 = 24 consecutive slow status reports. A status
            // interval of 0 throws here, the catch handles it, and the method returns false.
            int thresholdCount = thresholdTimeInterval / statusTimeInterval;
            if (thresholdCount > downloadSpeedList.size()) {
                return isDownloadSlow;
            }
            int count = 0;
            // The result is true only when the latest unbroken run of samples at or below the
            // threshold is at least thresholdCount long. A faster sample resets both the run and
            // the flag, so an earlier slow stretch is forgotten.
            for (Double speed : downloadSpeedList) {
                if (speed <= thresholdSpeed) {
                    count++;
                } else {
                    count = 0;
                    isDownloadSlow = false;
                }
                if (count >= thresholdCount) {
                    isDownloadSlow = true;
                }
            }
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkForPPMDownloadSlowness() :: PPM download speed details. Threshold download speed: {0} :: Threshold time interval: {1} :: Download status interval: {2} :: Download speed of Probes: {3}.", new Object[]{thresholdSpeed, thresholdTimeInterval, statusTimeInterval, ppmDownloadSpeed});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkForPPMDownloadSlowness() :: Exception occurred while checking PPM download slowness.", e);
        }
        return (isDownloadSlow);
    }

    private String getLastUpgradeTime(String serverMode) {
        String lastUpgradeTime = "-";
        try {
            String query = "select MAX(APPLIED_DATE) as APPLIED_DATE from InstalledPatchDetails where status = 'SUCCESS'";
            // The server mode filter applies only under OPM FOS. PRIMARY matches primary rows and
            // any other mode matches non-primary rows. serverMode selects only the branch and is
            // never put into the SQL.
            if (BEFailOverManager.getInstance().isOpmFos()) {
                if (!serverMode.equalsIgnoreCase("PRIMARY")) {
                    query = query + " AND SERVERMODE != 'PRIMARY'";
                } else {
                    query = query + " AND SERVERMODE = 'PRIMARY'";
                }
            }
            query = query + ";";
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.getLastUpgradeTime() :: Going to execute query [ {0} ]", query);
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query); ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String appliedDate = getString(rs.getString("APPLIED_DATE"));
                    // MAX over no matching rows still yields one row with a null date, so null,
                    // empty and "null" text all leave the result as "-". Any exception also
                    // returns "-".
                    if (appliedDate != null && !appliedDate.isEmpty() && !appliedDate.equalsIgnoreCase("null")) {
                        lastUpgradeTime = appliedDate;
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getLastUpgradeTime() :: Exception ", ex);
        }
        return lastUpgradeTime;
    }

    public void updatePatchIntegrityProperty(String directory) {
        try {
            String key = "IS_PATCH_INTEGRITY_VERIFIED";
            LOGGER.log(Level.INFO, "Going to check and remove key [ {0} ]", key);
            Properties props = new Properties();
            Path path = Paths.get(directory + File.separator + "ppm.properties");
            try (BufferedReader reader = Files.newBufferedReader(path)) {
                props.load(reader);
            }
            // The file is rewritten only when the key is present, otherwise it is left as is.
            // store drops the file's original comments and adds a timestamp header. A missing file
            // is logged and no file is created.
            if (props.containsKey(key)) {
                props.remove(key);
                try (BufferedWriter writer = Files.newBufferedWriter(path)) {
                    props.store(writer, null);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating the patch integrity property", e);
        }
    }

    public boolean isFosService() {
        return (BEFailOverManager.getInstance().isOpmFos() || ITOMFosUtil.getInstance().isMickeyFosEnabled());
    }

    public void doFOSUpgradeAction(Properties paramData, long id) {
        try {
            // A missing subTaskCode becomes -1 and falls to the default branch. A non-numeric one
            // throws here and is logged by the outer catch.
            int subTaskCode = Integer.parseInt(paramData.getProperty("subTaskCode", "-1"));
            LOGGER.log(Level.INFO, "Going to perform fos upgrade action for subTaskCode [ {0} ] id [ {1} ]", new Object[]{subTaskCode, id});
            switch (subTaskCode) {
                case 100: // pull the service pack files from the peer and start the health check
                    try {
                        updateFailoverPropertiesCache();
                        createDirs(UpgradeManagerConstants.UM_DIR);
                        //pulling ppm.properties from active service
                        String filePath = "UpgradeManager";
                        // ppm.properties is pulled first because getStoredPPMProps is read later
                        // in this case for the emergency patch and PPM_NAME checks. Without it the
                        // case aborts.
                        boolean opmPPMPropsResult = pullFileFromPeerServer(filePath, filePath, "ppm.properties", getActiveServerMode());
                        LOGGER.log(Level.INFO, "Going to pull ppm.properties from peer server for service pack [ {0} ]", opmPPMPropsResult);
                        if (!opmPPMPropsResult) {
                            throw new Exception("Failed to pull ppm.properties from active service");
                        }
                        //Updating hotswap property
                        updateStoredPPMProperty("IS_QPM_HOTSWAP_DONE", "false");
                        //Storing emergency patch details for secondary
                        ITOMDeltaAgentUtil.storeEmergencyPatchDetailsForSecondary();
                        //pulling the service pack file from active service
                        getPPMFileFromPeerServer();
                        //pulling APM files
                        if (CommonUtil.isAppManagerInstalled()) {
                            createDirs(AppManagerUpgradeUtil.Constants.APM_PPM_DIR);
                            //pulling ppm.properties from active service
                            filePath = "AppManager" + File.separator + "UpgradeManager";
                            boolean apmPPMPropsResult = pullFileFromPeerServer(filePath, filePath, "ppm.properties", getActiveServerMode());
                            // A failed APM ppm.properties pull is fatal only for an OPM-with-APM
                            // or an APM-only upgrade. Otherwise the flow continues with whatever
                            // APM properties are stored.
                            if (isOPMWithAPMUpgrade() && !apmPPMPropsResult) {
                                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.doFOSUpgradeAction() :: unable to pull ppm.properties from peer server for APM with OPM upgrade");
                                throw new Exception("Failed to pull ppm.properties from active service for APM with OPM upgrade");
                            }
                            if (isAPMOnlyUpgrade() && !apmPPMPropsResult) {
                                LOGGER.log(Level.INFO, "Current upgrade is for APM plugin alone. So skipping OPM PPM pull from peer server.");
                                throw new Exception("Failed to pull ppm.properties from active service for APM only upgrade");
                            }
                            LOGGER.log(Level.INFO, "Going to pull ppm.properties from peer server for apm plugin service pack [ {0} ]", apmPPMPropsResult);
                            //Pulling APM ppm files from active service
                            if (AppManagerUpgradeUtil.getInstance().getStoredPPMProperties().isEmpty()) {
                                LOGGER.log(Level.INFO, "The pulled Applications Manager PPM properties are empty. Hence cleaning up the folder");
                                deleteFiles(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR));
                            } else {
                                AppManagerUpgradeUtil.getInstance().checkAndPullPPMFromPeerServer(getActiveServerMode());
                            }
                        }
                        //emergency patch specific operations
                        if (ITOMDeltaAgentConstants.isEmergencyPatchAvailable) {
                            // create deltapatches dir
                            createDirs(ITOMDeltaAgentConstants.DELTA_PATCHES_DIR);
                            // create skip qpm check file
                            ITOMDeltaAgentUtil.checkAndCreateSkipQPMCheckFile();
                            Thread.sleep(5000);
                            //pulling patches.props from active service
                            String patchPropFilePath = "patches";
                            // The pull result is only logged, and a failed patches.props pull does
                            // not stop the flow.
                            LOGGER.log(Level.INFO, "pull status of patches.props from peer server : {0}", pullFileFromPeerServer(patchPropFilePath, patchPropFilePath, "patches.props", getActiveServerMode()));
                            //checking whether the emergency patch is QPM
                            if (QPPMUpgradeUtil.getInstance().isQPPMUpgrade(getStoredPPMProps())) {
                                LOGGER.log(Level.INFO, "Emergency patch is a QPM. Hence deferring the hotswap to the health check.");
                            } else {
                                //hotswap check
                                if (ITOMDeltaAgentUtil.checkAndInitiateHotswap()) {
                                    LOGGER.log(Level.INFO, "Hotswap done successfully.");
                                } else {
                                    //pre post handler invocation for normal patches/hotswap failure
                                    LOGGER.log(Level.INFO, "Hotswap returned false. Going to invoke pre and post handlers for non-hotswappable patches.");
                                    ITOMDeltaAgentUtil.prePostHandlerForEmergencyPatches(false);
                                }
                            }
                        } else {
                            LOGGER.log(Level.INFO, "Skipping emergency patch specific operations.");
                        }
                        // checking that the pulled service pack is available
                        String pulledPPMName = getStoredPPMProps().getProperty("PPM_NAME", "");
                        // An APM-only upgrade has no OPM service pack, so the name and file check
                        // applies only to other upgrades.
                        if (!isAPMOnlyUpgrade() && (pulledPPMName.isEmpty() || !new File(UpgradeManagerConstants.UM_DIR + File.separator + pulledPPMName).exists())) {
                            throw new Exception("The service pack [ " + pulledPPMName + " ] is not available after pulling from the peer service");
                        }
                        //health check invocation
                        LOGGER.log(Level.INFO, "Service pack files are pulled. Going to invoke server health check");
                        // The health check runs on its own thread, so this action returns without
                        // waiting. The lambda captures pulledPPMName, which is never reassigned.
                        Runnable r = () -> {
                            HealthCheckService.getInstance().startHealthCheckService(pulledPPMName);
                        };
                        Thread healthCheckReqThread = new Thread(r, "FOSHealthCheckThread");
                        healthCheckReqThread.start();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception occurred while starting the health check service", e);
                        // Every failure in this case is reported to the health check service as
                        // status 600 instead of being rethrown.
                        HealthCheckService.getInstance().updateStatus(600, "", "");
                    }
                    break;
                case 200: // restart the current context
                    // The task record is deleted, and the result logged, before the pause and
                    // restart.
                    LOGGER.log(Level.INFO, "Restarting the current context [ {0} ]", deleteRecord(id));
                    Thread.sleep(2000);
                    ShutDownServer.restartService();
                    break;
                case 300: // stop the upgrade on this service and clean up
                    //Shutting down the health check executor
                    HealthCheckService.getInstance().shutdownHealthCheckExecutor(false);
                    //Reverting the emergency patch
                    if (Boolean.parseBoolean(getStoredPPMProps().getProperty("IS_EMERGENCY_PATCH_UPGRADE", "false"))) {
                        ITOMDeltaAgentUtil.revertEmergencyPatchForProbeAndSecondary();
                    }
                    QPPMUpgradeUtil.getInstance().revertQPMHotswap();
                    deleteFiles(new File(UpgradeManagerConstants.UM_DIR));
                    deleteFiles(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR));
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.doFOSUpgradeAction() :: Restoring secondary trayicon."); // No I18N
                    OpmPostInvocationUtil.getInstance().restoreTrayIcon();
                    break;
                case 400: // start the upgrade
                    updateFailoverPropertiesCache();
                    // PPM_NAME has no default here, so null is passed when the stored properties
                    // lack it.
                    startUpgrade(getStoredPPMProps().getProperty("PPM_NAME"), UpgradeSHCCommonUtil.getInstance().isProbe(), isFosService(), false, false, paramData);
                    break;
                case 410: // start the APM upgrade
                    updateFailoverPropertiesCache();
                    AppManagerUpgradeUtil.getInstance().invokeAPMUpgrade();
                    break;
                case 1000: // resync the HA files
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.doFOSUpgradeAction() :: Going to check and perform HA pending files resync operation");
                    final File fileSyncFailurePropFile = new File(PureUtils.rootDir + File.separator + FOSConstants.FileSyncDetails.FAILURE_DETAILS_PROP_FILE);
                    // Resync runs only when failure details were recorded. The sync status is
                    // reset before the resync so the retry starts clean.
                    if (fileSyncFailurePropFile.exists()) {
                        // Reset the file sync status for retry
                        resetFileSyncStatusForRetry();
                        // Delete the scheduled task record
                        deleteRecord(id);
                        // Perform the HA pending files resync operation
                        int resyncResult = ITOMFosUtil.getInstance().upgradeFileSyncFailureHandler();
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.doFOSUpgradeAction() :: RESYNC_HA_FILES resync result [ {0} ]", resyncResult);
                        // The service restarts only when the resync result is 0. Any other result
                        // leaves it running.
                        if (resyncResult == 0) {
                            ShutDownServer.restartService();
                        }
                    } else {
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.doFOSUpgradeAction() :: No file sync failure details found. So skipping resync operation.");
                    }
                    break;
                default:
                    LOGGER.log(Level.SEVERE, "Invalid subTaskCode is obtained from request");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the failover upgrade action", e);
        }
    }

    /**
     * Checks whether the central server is out of scope for upgrade.
     *
     * @param ppmProperties Properties containing the upgrade details.
     * @return True if central server is out of scope for upgrade. Otherwise, false.
     */
    public boolean isCentralOutOfSelectiveScope(Properties ppmProperties) {
        if (UpgradeSHCCommonUtil.getInstance().isCentral() && QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(ppmProperties)) {
            // An explicit QPM_CENTRAL_SELECTED decides the result. Without it, the central server
            // is out of scope only when no QPM_SELECTED_PROBE_NAMES key is present. Outside a
            // central server with selective upgrade, the result is always false.
            return ppmProperties.containsKey("QPM_CENTRAL_SELECTED") ? !Boolean.parseBoolean(ppmProperties.getProperty("QPM_CENTRAL_SELECTED")) : !ppmProperties.containsKey("QPM_SELECTED_PROBE_NAMES");
        }
        return false;
    }

    /**
     * Checks and starts the patch recovery from the peer service.
     * The patch recovery task starts by pulling the ppm.properties file from the peer service.
     * If ppm.properties is available, then the service pack recovery starts.
     * Otherwise, the service pack recovery is not performed.
     *
     * @return boolean Returns true if the service pack recovery is started or already in progress. Otherwise, false.
     */
    public boolean checkAndRecoverPatchFromPeer() {
        // Recovery task should be started only if the server is running under FOS.
        if (!isFosService()) {
            return false;
        }
        // Only one recovery may run at a time. A concurrent caller gets true because a recovery is
        // already under way, not because it started one.
        if (!IS_PATCH_RECOVERY_IN_PROGRESS.compareAndSet(false, true)) {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndRecoverPatchFromPeer() :: A service pack recovery is already in progress. Hence skipping this one.");
            return true;
        }
        boolean isRecoveryStarted = false;
        try {
            // Create the "UpgradeManager" directory if it does not exist already
            createDirs(UpgradeManagerConstants.UM_DIR);
            // Update the failover properties cache
            updateFailoverPropertiesCache();
            // Pull ppm.properties from the active service
            String filePath = "UpgradeManager";
            boolean isPPMPropsReceived = pullFileFromPeerServer(filePath, filePath, "ppm.properties", getActiveServerMode());

            String ppmName = getStoredPPMProps().getProperty("PPM_NAME", "");

            LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndRecoverPatchFromPeer() :: isPPMPropsReceived [ {0} ] ppmName [ {1} ]", new Object[]{isPPMPropsReceived, ppmName});

            if (!isPPMPropsReceived || ppmName.isEmpty()) {
                return false;
            }
            // Update the hotswap property
            updateStoredPPMProperty("IS_QPM_HOTSWAP_DONE", "false");
            // subTaskCode 100 (pull the files from the peer) is triggered for the service pack recovery
            Properties properties = new Properties();
            properties.setProperty("subTaskCode", String.valueOf(100));
            Runnable recovery = () -> {
                try {
                    // The id of -1 is harmless because case 100 never deletes a task record.
                    doFOSUpgradeAction(properties, -1);
                } finally {
                    IS_PATCH_RECOVERY_IN_PROGRESS.set(false);
                }
            };
            new Thread(recovery, "PeerPatchRecoveryThread").start();
            isRecoveryStarted = true;
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndRecoverPatchFromPeer() :: Exception occurred while recovering the service pack from the peer service ", e);
            return false;
        } finally {
            // The flag is cleared here only when no worker thread was started, including the early
            // return on a missing ppm.properties or PPM_NAME. Once the thread starts, its own
            // finally clears it.
            if (!isRecoveryStarted) {
                IS_PATCH_RECOVERY_IN_PROGRESS.set(false);
            }
        }
    }

    /**
     * Starts the takeover actions.
     */
    public void doTakeOverStartupActions() {
        // Runs on a separate thread so takeover startup is not blocked. Any failure is only
        // logged.
        Runnable takeOverActions = () -> {
            try {
                // Perform health check task on startup
                HealthCheckService.getInstance().doHealthCheckTaskOnStartup();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.doTakeOverStartupActions() :: Exception occurred while performing the takeover startup actions ", e);
            }
        };
        new Thread(takeOverActions, "TakeOverStartupActionsThread").start();
    }

    private void getPPMFileFromPeerServer() throws Exception {
        if (isAPMOnlyUpgrade()) {
            LOGGER.log(Level.INFO, "Current upgrade is for APM plugin alone. So skipping OPM PPM pull from peer server.");
            return;
        }
        Properties initProps = getStoredPPMProps();
        String ppmFilename = initProps.getProperty("PPM_NAME", "");
        File ppmFile = new File(UpgradeManagerConstants.UM_DIR + File.separator + ppmFilename);
        LOGGER.log(Level.INFO, "Going to check and pull PPM from peer server ppmFilename [ {0} ]", new Object[]{ppmFilename});
        if (ppmFilename != null && !ppmFilename.isEmpty()) {

            // Pre-validate the local service pack before pulling PPM from peer to avoid an unwanted pull
            UMCertificateUtil umCertificateUtil = UMCertificateUtil.getInstance();
            boolean localPackValidationSuccess = umCertificateUtil.verifyPatchFromKeyStore(ppmFile.getAbsolutePath());
            LOGGER.log(Level.INFO, "getPPMFileFromPeerServer() :: Pre existing service pack integrity validation status: [ {0} ]", localPackValidationSuccess);
            if (!localPackValidationSuccess) {
                umCertificateUtil.createTempDir();
                localPackValidationSuccess = downloadCertFromPeer() && umCertificateUtil.verifyPatchFromKeyStore(ppmFile.getAbsolutePath());
                LOGGER.log(Level.INFO, "getPPMFileFromPeerServer() :: Re validation after pulling certificate from peer. Status : [ {0} ]", localPackValidationSuccess);
            }
            if (localPackValidationSuccess && validatePPM().isEmpty()) {
                LOGGER.log(Level.INFO, "getPPMFileFromPeerServer() :: PPM file [ {0} ] already exists, checksum matches and signature is verified. So skipping PPM pull", new Object[]{ppmFilename});
                return;
            }

            deleteExistingPPMFiles(UpgradeManagerConstants.UM_DIR);
            if (ITOMFosUtil.getInstance().isMickeyFosEnabled()) {
                boolean isPPMReceived = ITOMFosUtil.getInstance().pullUMFilesFromPeer("UpgradeManager", "UpgradeManager", ppmFilename) && ppmFile.exists();
                if (!isPPMReceived) {
                    throw new Exception("PPM file [ " + ppmFilename + " ] does not exist in UpgradeManager folder after pulling from peer server.");
                }
            } else {
                initProps.setProperty("fileName", ppmFilename);
                initProps.setProperty("serverType", getActiveServerMode());
                initProps.put("isApmPluginPPM", false);
                initProps.put("isSecondaryDownload", true);
                initProps.setProperty("loggerName", "itom.upgrade.manager");
                initProps.setProperty("directory", UpgradeManagerConstants.UM_DIR);
                new RegionalPPMDownloader(initProps).run();
            }

            if (!ppmFile.exists()) {
                throw new Exception("PPM file [ " + ppmFilename + " ] does not exist in UpgradeManager folder.");
            }
            umCertificateUtil.setVerifierDownloadStatus(false);
            boolean certificateValidationSuccess = umCertificateUtil.verifyPatchFromKeyStore(ppmFile.getAbsolutePath());
            if (!certificateValidationSuccess) {
                LOGGER.log(Level.INFO, "Going to pull certificate from peer server [ {0} ]", new Object[]{ppmFile.getAbsolutePath()});
                int retryCount = 0;
                int retryDelayInSecs = Integer.parseInt(System.getProperty("um.verifier.retry.delay", "2"));
                int retryMaxCount = Integer.parseInt(System.getProperty("um.verifier.retry.max.count", "3"));
                umCertificateUtil.createTempDir();
                while (!certificateValidationSuccess && retryCount < retryMaxCount) {
                    try {
                        certificateValidationSuccess = downloadCertFromPeer() && umCertificateUtil.verifyPatchFromKeyStore(ppmFile.getAbsolutePath());
                        retryCount++;
                        TimeUnit.SECONDS.sleep(retryDelayInSecs);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getPPMFileFromPeerServer() :: Exception occurred while trying to sleep ", e);
                    }
                }
            }
            if (!certificateValidationSuccess && umCertificateUtil.downloadCertificateFromME()) {
                certificateValidationSuccess = umCertificateUtil.verifyPatchFromKeyStore(ppmFile.getAbsolutePath());
            }

            if (!certificateValidationSuccess) {
                deleteFiles(new File(UpgradeManagerConstants.UM_DIR));
                deleteFiles(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR));
                throw new RuntimeException("Certificate validation has been failed for pulled service pack");
            }
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.getPPMFileFromPeerServer() :: Integrity verification successful for the service pack [ {0} ] pulled from peer server.", ppmFilename);
        }
    }

    private boolean downloadCertFromPeer() {
        try {
            UMCertificateUtil umCertificateUtil = UMCertificateUtil.getInstance();
            String fromCalvoDexKeystore = "conf";
            String toCalvoDexKeystore = "Patch" + File.separator + "um_verifier_temp";
            if (!pullFileFromPeerServer(fromCalvoDexKeystore, toCalvoDexKeystore, "calvodex.keystore", getActiveServerMode())) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.downloadCertFromPeer() :: Failed to pull [ {0} ] file from peer server to [ {1} ] status [ {2} ]", new Object[]{fromCalvoDexKeystore, toCalvoDexKeystore, new File(UpgradeManagerConstants.rootDir + File.separator + toCalvoDexKeystore).delete()});
                return false;
            }
            String fromUMInstanceConfig = "conf";
            String toUMInstanceConfig = "Patch" + File.separator + "um_verifier_temp";
            if (!pullFileFromPeerServer(fromUMInstanceConfig, toUMInstanceConfig, "um_instance.config", getActiveServerMode())) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.downloadCertFromPeer() :: Failed to pull [ {0} ] file from peer server to [ {1} ]", new Object[]{fromUMInstanceConfig, toUMInstanceConfig});
                return false;
            }
            if (!(umCertificateUtil.doSanityCheck(umCertificateUtil.getUMVerifierTempDir() + "calvodex.keystore") && umCertificateUtil.doSanityCheck(umCertificateUtil.getUMVerifierTempDir() + "um_instance.config"))) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.downloadCertFromPeer() :: Invalid patch verification temporary files. Hence returning without further process.");
                return false;
            }
            umCertificateUtil.generateKeystore(FileConstants.UM_INSTANCE_CONFIG, UpgradeManagerConstants.rootDir + File.separator + "conf");
            if (!(umCertificateUtil.doSanityCheck(FileConstants.CALVODEX_KEYSTORE) && umCertificateUtil.doSanityCheck(FileConstants.UM_INSTANCE_CONFIG))) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.downloadCertFromPeer() :: Invalid patch verification files. Hence returning without further process.");
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.downloadCertFromPeer() :: Exception occurred downloading certificate from peer server.", e);
            deleteFiles(new File(UpgradeManagerConstants.UM_DIR));
            return false;
        }
    }

    protected boolean pullFileFromPeerServer(final String relSourcePath, final String relDestinationPath, String fileName, String serverType) {
        try {
            LOGGER.log(Level.INFO, "Going to pull [ {0} ] file from peer server and store it in [ {1} ]", new Object[]{relSourcePath, relDestinationPath});
            if (ITOMFosUtil.getInstance().isMickeyFosEnabled()) {
                final boolean isFileReceived = ITOMFosUtil.getInstance().pullUMFilesFromPeer(relSourcePath, relDestinationPath, fileName);
                LOGGER.log(Level.INFO, "pullFileFromPeerServer :: isFileReceived [ {0} ]", isFileReceived);
                return isFileReceived;
            }
            Properties fosDetails = getFosServerProperties(getCurrentServerId(), serverType);
            LOGGER.log(Level.INFO, "pullFileFromPeerServer :: fosDetails [ {0} ]", fosDetails);
            String server = fosDetails.getProperty("HOSTNAME", "");
            String port = fosDetails.getProperty("PORTNUMBER", "");
            String protocol = fosDetails.getProperty("PROTOCOL", "");
            boolean isHTTPS = "https".equalsIgnoreCase(protocol);
            if (server.isEmpty() || port.isEmpty() || protocol.isEmpty()) {
                LOGGER.log(Level.INFO, "Peer server details not available. Hence skipping file pull");
                return true;
            }
            String[] params = {"operation=copyfile", "fileName=" + relSourcePath + File.separator + fileName};
            LOGGER.log(Level.INFO, "Sending request to pull file from peer server with param [ {0} ] server [ {1} ] port [ {2} ] isHttps [ {3} ]", new Object[]{Arrays.asList(params), server, port, isHTTPS});
            HttpURLConnection conn = BEFailOverManager.getInstance().sendRequestToRemoteServer(server, port, params, "POST", isHTTPS);
            File file = new File(UpgradeManagerConstants.rootDir + File.separator + relDestinationPath + File.separator + fileName);
            try (FileOutputStream output = new FileOutputStream(file)) {
                int contentLength = conn.getContentLength();
                byte[] data = new byte[contentLength];
                int bytesRead = 0;
                int totalRead = 0;
                try (InputStream in = conn.getInputStream()) {
                    while (totalRead < contentLength) {
                        bytesRead = in.read(data, totalRead, data.length - totalRead);
                        if (bytesRead == -1) {
                            break;
                        } else {
                            totalRead += bytesRead;
                        }
                    }
                }
                if (totalRead != contentLength) {
                    LOGGER.log(Level.SEVERE, "Read [ {0} ] bytes of [ {1} ] file but expected [ {2} ] bytes", new Object[]{totalRead, fileName, contentLength});
                    return false;
                }
                output.write(data);
                output.flush();
            }
            LOGGER.log(Level.INFO, "File pull successfully completed to [ {0} ]", file.length());
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting pulling file from peer server", e);
            return false;
        }
    }

    private Properties stringToProperties(final String propertiesString) {
        LOGGER.log(Level.INFO, "Going to convert string to properties [ {0} ]", propertiesString);
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(propertiesString));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while converting the string to properties ", e);
        }
        return properties;
    }

    protected String propertiesToString(final Properties properties) {
        StringWriter writer = new StringWriter();
        try {
            properties.store(writer, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while converting the properties to string ", e);
        }
        final String s = writer.toString();
        LOGGER.log(Level.INFO, "Returning the string as [ {0} ]", s);
        return s;
    }

    public void checkAndUpdateFOTrackStatus(int status) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateFOTrackStatus() :: Entered into checkAndUpdateFOTrackStatus. [ {0} ]", status);

        final String checkQuery = "SELECT COUNT(*) FROM FOUpgradeTrackerDetails;";
        try (PreparedStatement checkStatement = NmsUtil.relapi.getConnection().prepareStatement(checkQuery); ResultSet resultSet = checkStatement.executeQuery()) {
            if (resultSet.next() && resultSet.getInt(1) > 0) {
                final String updateQuery = "UPDATE FOUpgradeTrackerDetails SET CURRENT_STATUS = ?;";
                try (PreparedStatement updateStatement = NmsUtil.relapi.getConnection().prepareStatement(updateQuery)) {
                    updateStatement.setInt(1, status);
                    int rowsAffected = updateStatement.executeUpdate();
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateFOTrackStatus() :: rowsAffected [ {0} ]", rowsAffected);
                }
            } else {
                final String insertQuery = "INSERT INTO FOUpgradeTrackerDetails (CURRENT_STATUS) VALUES (?);";
                try (PreparedStatement insertStatement = NmsUtil.relapi.getConnection().prepareStatement(insertQuery)) {
                    insertStatement.setInt(1, status);
                    int rowsAffected = insertStatement.executeUpdate();
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateFOTrackStatus() :: Inserting the status :: rowsAffected [ {0} ]", rowsAffected);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndUpdateFOTrackStatus() :: Exception while trying to checkAndUpdateFOTrackStatus ", e);
        } finally {
            if (status == 800) {
                cleanupOlderDependents();
            }
        }
    }

    public boolean isServerActive(String serverMode) {
        try {
            serverMode = serverMode == null ? "PRIMARY" : serverMode;
            if (!isFosService()) {
                return true;
            }
            final Properties serverDetails = getFosServerProperties(getCurrentServerId(), serverMode);
            return "PRIMARY".equals(serverDetails.get("SERVERSTATUS"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isServerActive() :: Exception occurred while checking for server active.", e);
            return false;
        }
    }

    public JSONObject convertMapToJson(Map<String, Object> map) throws Exception {
        JSONObject jsonObject = new JSONObject(map);
        return jsonObject;
    }

    private void checkAndSetProbeFailoverSwitchSkip(final boolean value) {
        LOGGER.log(Level.INFO, "Going to check and skip probe failover switch skip with value [ {0} ] :: properties [ {1} ] :: isCentral [ {2} ]", new Object[]{value, isFosService(), NmsUtil.isCentral});
        if (isFosService() && UpgradeSHCCommonUtil.getInstance().isCentral()) {
            try {
                com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject(String.valueOf(value));
                dataObject.setNotificationType(578);
                Properties prop = new Properties();
                prop.put("operation", "add");
                dataObject.setUserProperties(prop);
                for (Object probeName : OpmeeHandler.getInstance().getAllProbeNames()) {
                    String probe = (String) probeName;
                    SPPNOCHandler.getInstance().getSession(probe).sendDataToPeer(dataObject, 578, true);
                    LOGGER.log(Level.INFO, "Request has been set to [ {0} ]", new Object[]{probe});
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while sending the probe failover switch skip ", e);
            }
        }
    }

    /**
     * Resynchronizes HA failure
     *
     * @param contextID The unique context ID
     * @param serverMode The server mode
     */
    public String resyncHAFailure(long contextID, String serverMode) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.resyncFOSFailedFiles() :: contextID [ {0} ] :: serverMode [ {1} ]", new Object[]{contextID, serverMode});
        try {
            updateHAResyncStatus(contextID, serverMode, 1);
            if (contextID == getCurrentServerId()) {
                String params = "subTaskCode=1000";
                final String sql = "INSERT INTO FOUpgradeTaskDetails (ID, REQUESTTIME, REQUESTPARAMS, REQUESTTO) VALUES (?, ?, ?, ?);";
                try (PreparedStatement statement = NmsUtil.relapi.getConnection().prepareStatement(sql)) {
                    statement.setInt(1, getFOUpgradeTaskUniqueID());
                    statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                    statement.setString(3, params);
                    statement.setString(4, serverMode);
                    statement.executeUpdate();
                }
            } else {
                final String probeName = OpmeeHandler.getInstance().getProbeName(String.valueOf(contextID));
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.resyncFOSFailedFiles() :: Sending FOS resync request to probe [ {0} ]", new Object[]{probeName});
                Properties requestData = new Properties();
                requestData.put("contextID", String.valueOf(contextID));
                requestData.put("serverMode", serverMode);
                com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject(requestData);
                dataObject.setNotificationType(614);
                ITOMEEDataTransfer.getInstance().sendData("HA_RESYNC_REQUEST", dataObject, 614, probeName, 1);
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.resyncFOSFailedFiles() :: HA resync request sent to probe [ {0} ]", new Object[]{probeName});
            }
            return "success";

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.resyncFOSFailedFiles() :: Exception occurred while resyncing FOS failed files ", e);
            return "failure:" + e.getMessage();
        }

    }

    /**
     *
     * @param probeID               -  Probe id for which refresh has to be called
     * @param serverMode            - server mode of the probe
     */
    public void refreshPPMDownload(long probeID, String serverMode)
    {
        LOGGER.log(Level.INFO, "Going to perform PPM download refresh operation  probeID [ {0} ] :: serverMode [ {1} ]", new Object[]{probeID, serverMode});
        try {
            String probeName = OpmeeHandler.getInstance().getProbeName(String.valueOf(probeID));

            int prevStatus = -1;
            String prevDescription = "";

            Properties probeInfo = getUMDetailsForID(probeID, serverMode);
            if(probeInfo != null){
                if(probeInfo.containsKey("STATUS") && probeInfo.containsKey("DESCRIPTION")){
                    prevStatus = getInt(probeInfo.get("STATUS"));
                    prevDescription = getString(probeInfo.get("DESCRIPTION"));
                }
            }

            LOGGER.log(Level.INFO, "prevStatus [ {0} ] :: prevDescription [ {1} ]", new Object[]{prevStatus, prevDescription});
            // Status 1600 means a download is already recorded. It is stopped and requested again,
            // with no wait and no status comparison.
            if(prevStatus == 1600)
            {
                LOGGER.log(Level.INFO, "Stopping the previous ppm download and sending a fresh request");
                stopPPMDownloadInProbe(probeName, serverMode, true);
                sendPPMDownloadRequestToProbe(probeID);
                return;
            }

            com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject("");
            dataObject.setNotificationType(575);
            Properties prop = new Properties();
            prop.put("operation", "add");
            dataObject.setUserProperties(prop);

            // Notification type 575 with operation "add" asks the probe to start the download. A
            // missing session throws and ends up in the outer catch.
            SPPNOCHandler.getInstance().getSession(probeName).sendDataToPeer(dataObject, 575, true);
            LOGGER.log(Level.INFO, "PPM download request has been sent to probe [ {0} ]", probeName);

            try {
                // Wait for the probe to process the request before reading the status again
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE,"Exception occurred while sleeping in refresh request", e);
            }

            int currStatus = -1;
            String currDescription = "";

            probeInfo = getUMDetailsForID(probeID, serverMode);
            if(probeInfo != null){
                if(probeInfo.containsKey("STATUS") && probeInfo.containsKey("DESCRIPTION")){
                    currStatus = getInt(probeInfo.get("STATUS"));
                    currDescription = getString(probeInfo.get("DESCRIPTION"));
                }
            }

            LOGGER.log(Level.INFO, "currStatus [ {0} ] :: currDescription [ {1} ]", new Object[]{currStatus, currDescription});
            // The stored status is rewritten only if the probe left both status and description
            // unchanged across the wait and both hold real values. A probe that moved on keeps its
            // own newer status.
            if(prevStatus == currStatus && Objects.equals(prevDescription, currDescription) && currStatus != -1 && !currDescription.isEmpty())
            {
                updateStatus(probeName, serverMode, currStatus, currDescription);
            }
            else
                LOGGER.log(Level.INFO, "Status before request and after request are not same. Hence the status is not updated");

        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while performing the refresh request", e);
        }
    }

    public void deleteExistingPPMFiles(String directory){
        LOGGER.log(Level.INFO, "Deleting the existing service pack file [ {0} ] doValidationAndDelete [ {1} ]", new Object[]{directory});
        Long masterNodeId = -1L;
        try {
            File dir = new File(directory);
            if(dir.exists())
            {
                // Matches names ending in ".ppm" built from letters, digits, whitespace, '_', '\',
                // '.', '-', '(', ')' and ':'.
                FileFilter fileFormat = RegionalUpgradeManagerUtil.getInstance().getFileFilterForRegex("([a-zA-Z0-9\\s_\\\\.\\-\\(\\):])+(\\.ppm)$");
                File[] fileList = dir.listFiles(fileFormat);
                // listFiles gives null when the path is not a readable directory, in which case
                // nothing is deleted.
                if(fileList != null){
                    for (File currFile : fileList) {
                        LOGGER.log(Level.INFO, "Deleting the service pack file [ {0} ]", currFile.delete());
                        // A file that is still present after the first attempt gets one more try
                        // after a 2 second pause. A second failure is only logged through the
                        // delete result.
                        if (currFile.exists()) {
                            Thread.sleep(2000);
                            LOGGER.log(Level.INFO, "Deleting the service pack file after sleep [ {0} ]", currFile.delete());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while deleting the existing service pack files ", e);
        }
    }

    public void sendHealthCheckFOSRequest(Properties properties, String standByServerMode) {
        LOGGER.log(Level.INFO, "Going to send health check request [ {0} ]", properties);
        // Null or empty properties send nothing to the standby server.
        if(properties != null && !properties.isEmpty())
            sendRequestToStandByServer(propertiesToString(properties), standByServerMode);
    }

    /**
     * Checks whether the service of the given row is left out of a selective upgrade.
     * @param row - the service being checked
     * @param isSelective Boolean value of whether the upgrade is selective
     * @return true if the upgrade is selective and the service is not selected for upgrade, otherwise false
     */
    private boolean isServiceOutOfUpgradeScope(Row row, boolean isSelective) {
        // When the upgrade is not selective, every service is in scope.
        if (!isSelective) return false;
        try {
            Object isSelected = row.get("ISSELECTEDFORUPGRADE");
            // A missing ISSELECTEDFORUPGRADE value counts as selected. Any value other than a
            // case-insensitive "true" counts as out of scope.
            if (isSelected == null || Boolean.parseBoolean(String.valueOf(isSelected))) {
                return false;
            }

            LOGGER.log(Level.INFO,"UpgradeManagerUtil.isServiceOutOfUpgradeScope() :: service [ {0} ] is not selected for upgrade.", row.get("PROBENAME"));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.isServiceOutOfUpgradeScope() :: Exception occurred while checking service scope for row [ {0} ]",row);
            return false;
        }
    }


    /**
     * Checking if any service within the upgrade scope is down
     * @return boolean value depending on if any service is Down
     */
    private boolean isAnyServiceDown() {
        try
        {
            // Looks for services whose SERVERSTATUS is DOWN, further filtered on STATUS against
            // 2400. Only rows that stay in upgrade scope are counted.
            SelectQuery selectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));
            selectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));
            Criteria criteria1 = new Criteria(new Column("EEUpgradeDetails", "SERVERSTATUS"), "DOWN", 0);
            Criteria criteria2 = new Criteria(new Column("EEUpgradeDetails", "STATUS"), 2400, 1);
            selectQuery.setCriteria(criteria1.and(criteria2));
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator<Row> rows = dataObject.getRows("EEUpgradeDetails");
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.isAnyServiceDown() :: down status selectQuery [ {0} ] rows [ {1} ]", new Object[]{selectQuery, rows.hasNext()});

            boolean isSelective = QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps());
            while (rows.hasNext()) {
                Row row = rows.next();
                if (isServiceOutOfUpgradeScope(row, isSelective)) {
                    continue;
                }
                // Stops at the first in-scope down service. Any failure below gives false, so a
                // failed query reads as no service down.
                return true;
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.isAnyServiceDown() :: Exception occurred while getting the service down details ", e);
        }

        return false;
    }

    /**
     * Checks whether HA file resync failed for any probe or specific probe.
     *
     * @param probeId    probe id, can be null
     * @param serverMode server mode, can be null
     * @return true if HA file resync failed, otherwise false
     */
    public boolean isFileResyncFailed(Long probeId, String serverMode) {
        try {
            LOGGER.log(Level.INFO,
                    "UpgradeManagerUtil.isFileResyncFailed() :: probeId [ {0} ] :: serverMode [ {1} ]",
                    new Object[]{probeId, serverMode});

            List<Properties> currentDetails = getCurrentUMDetails();
            
            for (Properties props : currentDetails) {
                // A null probeId matches every probe, and a null or blank serverMode matches every
                // mode. The mode is trimmed and compared ignoring case.
                if (probeId != null && getLong(props.get("PROBEID")) != probeId) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.isFileResyncFailed() :: Skipping probeId [ {0} ] as it does not match with provided probeId [ {1} ]",
                            new Object[]{getLong(props.get("PROBEID")), probeId});
                    continue;
                }
                if (serverMode != null && !serverMode.trim().isEmpty()
                        && !serverMode.trim().equalsIgnoreCase(getString(props.get("SERVERMODE")))) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.isFileResyncFailed() :: Skipping serverMode [ {0} ] as it does not match with provided serverMode [ {1} ]",
                            new Object[]{getString(props.get("SERVERMODE")), serverMode.trim()});
                    continue;
                }

                int status = getInt(props.get("STATUS"));
                String remarks = getString(props.get("REMARKS"));

                // Only records at 3800 are examined. REMARKS must be a JSON array, and an entry
                // whose ErrorCode equals FOS_1000, ignoring case, marks the resync as failed.
                if (status == 3800
                        && remarks != null && !remarks.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(remarks);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null && "FOS_1000".equalsIgnoreCase(jsonObject.optString("ErrorCode", ""))) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isFileResyncFailed() :: Exception occurred while checking HA file resync failure status ", e);
            return false;
        }
    }

    /**
     * Returns the current upgrade status for the given probe and server mode.
     * If the probe selection is missing, the current probe id is used.
     * If the server mode selection is missing, the current server mode is used.
     * Returns -1 if no matching upgrade record is found.
     *
     * @param probeId    target probe id, can be null
     * @param serverMode target server mode, can be null
     * @return upgrade status, or -1 if not found
     */
    public int getServerUpgradeStatus(Long probeId, String serverMode) {
        try {
            LOGGER.log(Level.INFO,
                    "UpgradeManagerUtil.getServerUpgradeStatus() :: Entered with probeId [ {0} ] serverMode [ {1} ]",
                    new Object[]{probeId, serverMode});

            // Missing selections fall back to the current server's id and mode. A serverMode that
            // is only blanks counts as missing.
            long targetProbeId = (probeId == null) ? getCurrentServerId() : probeId;
            String targetServerMode = (serverMode != null && !serverMode.trim().isEmpty())
                    ? serverMode.trim()
                    : getCurrentServerMode();

            Properties properties = getUMDetailsForID(targetProbeId, targetServerMode);
            if (properties == null || properties.isEmpty()) {
                // -1 is used both when no record exists and when the lookup throws, so callers
                // cannot tell the two apart.
                return -1;
            }

            int status = getInt(properties.get("STATUS"));

            LOGGER.log(Level.INFO,
                    "UpgradeManagerUtil.getServerUpgradeStatus() :: Returning status [ {0} ] for targetProbeId [ {1} ] targetServerMode [ {2} ]",
                    new Object[]{status, targetProbeId, targetServerMode});

            return status;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                    "UpgradeManagerUtil.getServerUpgradeStatus() :: Exception while fetching status for probeId [ {0} ] serverMode [ {1} ]",
                    new Object[]{probeId, serverMode});
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getServerUpgradeStatus() :: Exception details", e);
            return -1;
        }
    }

    /*
     * FOS_1000 - File resync failed.
     * Indicates whether the file resync has failed and requires a file resync action.
     */
    private boolean isHAFileResyncRequired(Properties properties) {
        try {
            if (properties == null || properties.isEmpty()) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.isHAFileResyncRequired() :: properties is null or empty.");
                return false;
            }

            // Same rule as isFileResyncFailed, but for one record: status 3800 plus a FOS_1000
            // entry in the REMARKS array. Remarks that are only blanks count as empty.
            int status = getInt(properties.get("STATUS"));
            if (status != 3800) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.isHAFileResyncRequired() :: resync status not found , hence returing.", status);
                return false;
            }

            String remarks = getString(properties.get("REMARKS"));
            if (remarks == null || remarks.trim().isEmpty()) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.isHAFileResyncRequired() :: remarks is null or empty.");
                return false;
            }

            JSONArray jsonArray = new JSONArray(remarks);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject == null) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.isHAFileResyncRequired() :: jsonObject at index [ {0} ] is null.", i);
                    continue;
                }

                String errorCode = jsonObject.optString("ErrorCode", "");
                if ("FOS_1000".equalsIgnoreCase(errorCode)) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.isHAFileResyncRequired() :: FOS_1000 error code found. File resync action required.");
                    return true;
                }
            }

            LOGGER.log(Level.INFO, "UpgradeManagerUtil.isHAFileResyncRequired() :: No FOS_1000 error code found in remarks.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isHAFileResyncRequired() :: Exception occurred while checking HA file resync requirement ", e);
        }

        return false;
    }

    /**
     * Get the master status of the upgrade. The status is derived based on the overall upgrade process
     * @return master status
     */
    public List<String> getMasterStatus()
    {
        boolean isAnyServiceDown = isAnyServiceDown();
        boolean isSHCTimeout = false;
        boolean isSelective = false;
        List<String> masterStatus = new ArrayList<String>();
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: Going to get the master status :: isAnyServiceDown [ {0} ]", isAnyServiceDown);
        // Starts at Integer.MAX_VALUE so the first counted row always replaces it. If no row is
        // counted, or the query fails, no case matches, the list stays empty and "default" is
        // returned.
        int maxStatus = Integer.MAX_VALUE;
        // A missing IS_PATCH_INTEGRITY_VERIFIED property counts as verified. Only an explicit
        // non-true value or a failed APM integrity check gives ppm_integrity_failed.
        if(Boolean.parseBoolean(getStoredPPMProps().getProperty("IS_PATCH_INTEGRITY_VERIFIED", "true")) && !AppManagerUpgradeUtil.getInstance().isAPMPatchIntegrityFailed())
        {
            // Returns before reading any rows, so none of the upgrade labels, the down-service
            // flag or the selective completion mark apply while selection is pending.
            if (isAwaitingServiceSelection()) {
                masterStatus.add("awaiting_service_selection");
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: Selective QPM awaiting service selection. masterStatus [ {0} ]", masterStatus);
                return masterStatus;
            }

            try
            {
                SelectQuery statusSelectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));
                statusSelectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));
                DataObject statusDataObject = DataAccess.get(statusSelectQuery);
                Iterator<Row> statusRows = statusDataObject.getRows("EEUpgradeDetails");
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: statusRows [ {0} ]", statusRows);

                isSelective = QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps());

                while (statusRows.hasNext()) {
                    Row row = statusRows.next();
                    if (isServiceOutOfUpgradeScope(row, isSelective)) {
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: Skipping out-of-scope service. row [ {0} ]", row);
                        continue;
                    }

                    int status = getInt(row.get("STATUS"));
                    // Any in-scope row at 750 sets the flag even when a lower status wins. This
                    // lets the 600 to 850 upload-failure group also report shc_timeout.
                    if (status == 750) {
                        isSHCTimeout = true;
                    }

                    // Despite its name, maxStatus ends up as the lowest STATUS among in-scope
                    // rows, skipping 500, so the least advanced service decides the master status.
                    // With rows at 3400 and 3700 the result is 3400, the in-progress group.
                    if (status != 500 && status < maxStatus) {
                        maxStatus = status;
                    }

                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: maxStatus [ {0} ]", maxStatus);
                }
            }
            catch (Exception e){
                LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getMasterStatus() :: Exception occurred while forming the master status", e);
            }

            // Replaces the list, leaving only the labels chosen by the switch below.
            masterStatus = new ArrayList<String>();
            switch(maxStatus){
                case 600:
                case 650:
                case 700:
                case 775:
                case 800:
                case 850:
                    masterStatus.add("any_probe_upload_failed");
                    if(isSHCTimeout)
                        masterStatus.add("shc_timeout");
                    if(isAnyServiceDown)
                        masterStatus.add("any_probe_down");
                    break;

                case 750:
                    masterStatus.add("shc_timeout");
                    if(isAnyServiceDown)
                        masterStatus.add("any_probe_down");
                    break;

                case 1000:
                case 1200:
                case 1300:
                case 1500:
                case 1600:
                case 1700:
                case 1800:
                case 2000:
                case 2400:
                    masterStatus.add("any_probe_upload_started");
                    if(isAnyServiceDown)
                        masterStatus.add("any_probe_down");
                    break;

                // An upload counts as complete only if no in-scope service is down. Otherwise it
                // is still reported as started.
                case 3050:
                    if(isAnyServiceDown)
                    {
                        masterStatus.add("any_probe_upload_started");
                        masterStatus.add("any_probe_down");
                    }
                    else
                        masterStatus.add("all_probe_upload_complete");
                    break;

                // Unlike 3110, these statuses never add any_probe_down.
                case 3100:
                case 3120:
                    masterStatus.add("any_probe_upgrade_failed");
                    break;

                case 3110:
                    masterStatus.add("any_probe_upgrade_failed");
                    if(isAnyServiceDown)
                        masterStatus.add("any_probe_down");
                    break;

                case 3400:
                case 3410:
                case 3500:
                case 3510:
                    if (isAPMOnlyUpgrade()) {
                        masterStatus.add("apm_upgrade_in_progress");
                    } else if (UpgradeSHCCommonUtil.getInstance().isCentral()) {
                        masterStatus.add("any_probe_upgrade_inprogress");
                        if (isSelectiveUpgradeInProgress() && !isCentralSelectedForUpgrade()) {
                            masterStatus.add("any_probe_upgrade_inprogress_central_excluded");
                        }
                    } else if (isFosService()) {
                        masterStatus.add("self_fos_upgrade_in_progress");
                    }
                    // Set for every status in this group, whichever branch added a label. Nothing
                    // in this class sets it back to false.
                    ITOMDeltaAgentConstants.isProbeUpgradeInProgress = true;
                    break;

                case 3700:
                    if (UpgradeSHCCommonUtil.getInstance().isCentral()) {
                        masterStatus.add("all_probe_upgrade_complete");
                        if (isSelectiveUpgradeInProgress() && !isCentralSelectedForUpgrade()) {
                            masterStatus.add("all_probe_upgrade_complete_central_excluded");
                        }
                    } else {
                        masterStatus.add("self_upgrade_complete");
                    }
                    // falls through to the file resync check
                case 3800:
                    if (isFileResyncFailed(null, null)) {
                        masterStatus.add("file_resync_failed");
                    } else {
                        masterStatus.add("all_probe_upgrade_complete");
                    }
                    break;

                case 3900:
                    masterStatus.add("file_resync_failed");
                    break;
            }
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: masterStatus [ {0} ]", masterStatus);

            // Runs before "default" is added, and only when the row scan ran in selective mode and
            // the result holds all_probe_upgrade_complete. This covers the 3700 and 3800 paths and
            // a 3050 with no service down.
            if (isSelective && masterStatus.contains("all_probe_upgrade_complete")) {
                checkAndMarkSelectiveUpgradeCompleted();
            }

            if(masterStatus.isEmpty())
                masterStatus.add("default");

            return masterStatus;
        }
        else
        {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: patch integrity validation has been failed. Hence retruning the master status as [ {0} ]", "ppm_integrity_failed");
            masterStatus.add("ppm_integrity_failed");
            return masterStatus;
        }
    }

    public void updateUMDetails(String probeName, String serverMode, int status, String description, String remarks)
    {
        // The name is resolved to an id first, so the id lookup decides which record is written.
        long probeId = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
        updateUMDetails(probeId, serverMode, status, description, remarks);
    }

    /**
     * Update the upgrade details for the servers
     */
    public void updateUMDetails(long id, String serverMode, int status, String description, String remarks)
    {
        // The standalone flag comes from the current state on every call, not from the caller.
        updateUMDetails(id, serverMode, status, description, remarks, isStandaloneProbeUpgrade());
    }
	
	public synchronized void updateUMDetails(long id, String serverMode, int status, String description, String remarks, boolean isStandaloneProbeUpgrade) {
		LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUMDetails() :: id [ {0} ] serverMode [ {1} ] status [ {2} ] description [ {3} ] remarks [ {4} ]", new Object[] {id, serverMode, status, description, remarks});
		try{
			// A probe that is not running a standalone upgrade is never skipped here. Its statuses
			// still have to reach central through the branch further down.
			if(isResetInProgress.get() && status >= 600 && status <= 3050 && !(UpgradeSHCCommonUtil.getInstance().isProbe() && !isStandaloneProbeUpgrade)) {
				LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUMDetails() :: Skipping the status update as the reset is executed");
				return;
			}
			
			// False on a probe that is not running a standalone upgrade. Such an update skips the
			// local row write and the UI push, and is only forwarded to central.
			boolean isUpdateRequired = !(UpgradeSHCCommonUtil.getInstance().isProbe() && !isStandaloneProbeUpgrade);
			
			Properties additionalParams = new Properties();
			// Download speed and communication-down handling apply only when central records a
			// status for another server, never its own.
			if(UpgradeSHCCommonUtil.getInstance().isCentral() && id != getCurrentServerId()) {
				if(status == 1200) {
					description = updateDownloadSpeedDetails(additionalParams, id, description);
				}
				
				if(status == 3700) {
					checkAndAddEntryForCommunicationDown(id);
				}
			}
			
			if((status == 3500 || status == 3510) && isUpdateRequired) {
				description = updateUpgradePercentageDetails(additionalParams, description);
			}
			
			// For 3050 the caller's remarks are replaced by the health-check remarks. The auto
			// retry is scheduled unless selective upgrade is on and this id was not selected.
			if(status == 3050) {
				remarks = HealthCheckService.getInstance().updateAndGetRemarks(id, serverMode);	
				
				if(!QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps()) || isSelectedForUpgrade(id)) {
					HealthCheckService.getInstance().scheduleAutoSHCRetry(id, serverMode, remarks);
				}
			}
			
			UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");
			Criteria idCriteria = null, serverModeCriteria = null;
			// -2 means no id filter. With serverMode also null the update has no criteria and
			// touches every row.
			if(id != -2L) {
				idCriteria = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), id, 0);
				updateQuery.setCriteria(idCriteria);
			}
			
			if(serverMode != null) {
				serverModeCriteria = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), serverMode, 0);
				updateQuery.setCriteria(serverModeCriteria);
			}
			
			// Each setCriteria call above replaces the previous one, so when both filters are
			// present they are combined here.
			if(idCriteria != null && serverModeCriteria != null) {
				updateQuery.setCriteria(idCriteria.and(serverModeCriteria));
			}
			
			updateQuery.setUpdateColumn("STATUS", status);
			if(description == null) {
				description = "";
			}
			
			// Empty or null remarks leave the stored REMARKS untouched. DESCRIPTION is always
			// written, as "" when null.
			if(remarks != null && !remarks.isEmpty()) {
				updateQuery.setUpdateColumn("REMARKS", remarks);
			}
			updateQuery.setUpdateColumn("DESCRIPTION", description);
			
			if(isUpdateRequired) {
				// The values are rendered into the SQL text by the generator, so the statement
				// runs without bound parameters.
				String plainUpdateQuery = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForUpdate(updateQuery.getTableName(), updateQuery.getUpdateColumns(), updateQuery.getCriteria());
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateUMDetails() :: Going to execute update [ {0} ]", plainUpdateQuery);
				
				try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(plainUpdateQuery);) {
					ps.executeUpdate();
				}
			}
			
			if(UpgradeSHCCommonUtil.getInstance().isProbe()) {
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateUMDetails() :: Sending the row data to central");
				// Status -2 is never forwarded to central.
				if(status != -2 && !isStandaloneProbeUpgrade) {
					Properties properties = new Properties();
					properties.setProperty("SERVERMODE", serverMode == null ? getCurrentServerMode() : serverMode);
					properties.setProperty("STATUS", String.valueOf(status));
					properties.setProperty("DESCRIPTION", description == null ? "" : description);
					properties.setProperty("REMARKS", remarks == null ? "" : remarks);
					RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(properties);
				}
			}			

			// Only an active server pushes to the UI, and only for a concrete id whose row was
			// written here.
			if (isServerActive(getCurrentServerMode()) && isUpdateRequired && id != -2L) {
				// A null mode updated every mode of this id. Each of the four modes is pushed only
				// if a row exists for it.
				if(serverMode == null) {
					Properties primaryServerProperties = new Properties();
					Properties serverProperties = getUMDetailsForID(id, "PRIMARY");
					if(!serverProperties.isEmpty()) {
						// Carries the download speed or percentage computed above into the UI
						// payload.
						serverProperties.putAll(additionalParams);
						primaryServerProperties.put("SERVERMODE", "PRIMARY");
						primaryServerProperties.put("ppmStatus", getMasterStatus());
						sendStatusToUI(serverProperties, primaryServerProperties, id);
					}				

					Properties secondaryServerProperties = new Properties();
					serverProperties = getUMDetailsForID(id, "STANDBY");
					if(!serverProperties.isEmpty()) {
						serverProperties.putAll(additionalParams);
						secondaryServerProperties.put("SERVERMODE", "STANDBY");
						secondaryServerProperties.put("ppmStatus", getMasterStatus());
						sendStatusToUI(serverProperties, secondaryServerProperties, id);
					}

					Properties drPrimaryServerProperties = new Properties();
					serverProperties = getUMDetailsForID(id, "DR_PRIMARY");
					if(!serverProperties.isEmpty()) {
						serverProperties.putAll(additionalParams);
						drPrimaryServerProperties.put("SERVERMODE", "DR_PRIMARY");
						drPrimaryServerProperties.put("ppmStatus", getMasterStatus());
						sendStatusToUI(serverProperties, drPrimaryServerProperties, id);
					}

					Properties drSecondaryServerProperties = new Properties();
					serverProperties = getUMDetailsForID(id, "DR_STANDBY");
					if(!serverProperties.isEmpty()) {
						serverProperties.putAll(additionalParams);
						drSecondaryServerProperties.put("SERVERMODE", "DR_STANDBY");
						drSecondaryServerProperties.put("ppmStatus", getMasterStatus());
						sendStatusToUI(serverProperties, drSecondaryServerProperties, id);
					}
				}
				else {
					// Unlike the null-mode path, this pushes even when no row matches and the
					// properties are empty.
					Properties properties = new Properties();
					Properties severProperties = getUMDetailsForID(id, serverMode);
					severProperties.putAll(additionalParams);
					properties.put("SERVERMODE", serverMode);
					properties.put("ppmStatus", getMasterStatus());
					sendStatusToUI(severProperties, properties, id);
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUMDetails() :: Exception occurred while updating the upgrade manager details ", e);
		}
	}
	
	/**
	 * Returns the first row matching both id and mode, or an empty Properties. Rows whose values
	 * fail to convert are passed over, and a null mode matches nothing.
	 */
	public Properties getUMDetailsForID(long id, String serverMode) {
		Properties matchingProperties = getCurrentUMDetails().stream().filter(props -> {
			try {
				return id == getLong(props.get("PROBEID")) && serverMode.equals(getString(props.get("SERVERMODE")));
			} catch (Exception e) {
				return false;
			}
		}).findFirst().orElse(new Properties());
		
		return matchingProperties;
	}
	
	/**
	 * Reads the cached failover list, keyed by "ID" rather than "PROBEID". The result is empty
	 * when nothing matches.
	 */
	public Properties getFosServerProperties(long id, String serverMode) {
		Properties matchingProperties = failoverProperties.stream().filter(props -> {
			try {
				return id == getLong(props.get("ID")) && serverMode.equals(getString(props.get("SERVERMODE")));
			} catch (Exception e) {
				return false;
			}
		}).findFirst().orElse(new Properties());
		
		return matchingProperties;
	}	
	 
	 /**
	  * Null, blank or "-" input is returned unchanged. Other input must fit Timestamp.valueOf,
	  * e.g. "2020-01-31 10:05:00", or it is returned unformatted.
	  */
	 private String getFormattedLastUpgradeTime(String time) {
		 LOGGER.log(Level.INFO, "UpgradeManagerUtil.getFormattedLastUpgradeTime() :: time [ {0} ]", time);
		 
		 try {
			 if(time != null && !time.trim().isEmpty() && !time.trim().equalsIgnoreCase("-")) {
				 time = ReportUtil.getInstance().getDefaultDateTimeformat().format(Timestamp.valueOf(time.trim()));
			 }
		 }
		 catch(Exception e) {
			 LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getFormattedLastUpgradeTime() :: Exception while formatting the last upgrade time ", e);
		 }
		 
		 LOGGER.log(Level.INFO, "UpgradeManagerUtil.getFormattedLastUpgradeTime() :: Formatted time [ {0} ]", time);
		 return time;
	 }
	 
	 public void updateFailoverPropertiesCache() {
		 LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateFailoverPropertiesCache() :: Updating the failover cache details");
		 failoverProperties = getFailoverProperties();
	 }
	 
	 public void doUpgradeManagerDBSync() {
		 doUpgradeManagerDBSync(true);
	 }
	 
	 /**
	  * Exits silently for id -1, an empty mode, a non-central server, or when no PPM properties
	  * are stored.
	  */
	 public void sendServiceStatusToUI(long id, String serverMode) {
		 // This method sends the service status only
		 
		 try {
			 if(id == -1L || serverMode == null || serverMode.isEmpty() || !UpgradeSHCCommonUtil.getInstance().isCentral()) {
				 return;
			 }
			 
			 if(getStoredPPMProps().isEmpty()) {
				 return;
			 }
			 
			 // The cheap single-row sync is tried first. Falling back to the full sync without
			 // additional details covers a missing row or failover entry.
			 if(!syncServiceRow(id, serverMode)) {
				 doUpgradeManagerDBSync(false);
			 }
			 
			 Properties serverProps = getUMDetailsForID(id, serverMode);
			 LOGGER.log(Level.INFO, "UpgradeManagerUtil.sendServiceStatusToUI() :: id [ {0} ] serverMode [ {1} ] serverProps [ {2} ]", new Object[] {id, serverMode, serverProps});
			 if(serverProps.isEmpty()) {
				 return;
			 }
			 
			 Properties probeStatus = new Properties();
			 probeStatus.put("SERVERMODE", serverMode);
			 probeStatus.put("ppmStatus", getMasterStatus());
			 sendStatusToUI(serverProps, probeStatus, id);
		 }
		 catch(Exception e) {
			 LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.sendServiceStatusToUI() :: Exception occurred while sending the service status to the client ", e);
		 }
	 }
	 
	 /**
	  * Reloads the failover cache on every call. Returns true only if at least one row was
	  * updated, so false tells the caller a full sync is needed.
	  */
	 private boolean syncServiceRow(long id, String serverMode) {
		 try {
			 updateFailoverPropertiesCache();
			 Properties failoverDetails = getFosServerProperties(id, serverMode);
			 if(failoverDetails.isEmpty()) {
				 return false;
			 }

			 UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");
			 updateQuery.setUpdateColumn("PROBENAME", failoverDetails.get("PROBENAME"));
			 updateQuery.setUpdateColumn("SERVERSTATUS", failoverDetails.get("SERVERSTATUS"));
			 updateQuery.setUpdateColumn("HOSTURL", failoverDetails.get("HOSTURL"));
			 updateQuery.setUpdateColumn("CUSTOMERNAME", failoverDetails.get("CUSTOMERNAME"));
			 updateQuery.setUpdateColumn("HOSTNAME", failoverDetails.get("HOSTNAME"));

			 Criteria idCriteria = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), id, 0);
			 Criteria serverModeCriteria = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), serverMode, 0);
			 updateQuery.setCriteria(idCriteria.and(serverModeCriteria));
			 return DataAccess.update(updateQuery) > 0;
		 }
		 catch(Exception e) {
			 LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.syncServiceRow() :: Exception while syncing the service row. Hence doing the full sync ", e);
		 }

		 return false;
	 }

	 /**
	  * Additional server details are synced only when the table sync succeeded. The build number
	  * must be numeric or parseLong throws.
	  */
	 public void doUpgradeManagerDBSync(boolean syncAdditionalServerDetails) {
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.doUpgradeManagerDBSync() :: Performing upgrade manager DB sync [ {0} ]", syncAdditionalServerDetails);
		 
		if(performUpgradeManagerDBSync()) {
			String apmServerType = CommonUtil.getAPMservertype();
			if(apmServerType == null) {
				apmServerType = "NOT INSTALLED";
			}
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.doUpgradeManagerDBSync() :: Performing upgrade manager additional server details sync");
			syncAdditionalServerDetails(getCurrentServerId(), getCurrentServerMode(), Long.parseLong(NmsWrapperUtil.getBuildNumber()), getCurrentDBType(), 
					getLastUpgradeTime(getCurrentServerMode()), CommonUtil.fetchBuildNumber(), AppManagerProcess.isApmPluginCompatible(), null, 
					apmServerType, OpManagerUtil.getInstance().getBuildVersion(), syncAdditionalServerDetails);
		}
	 }
	 
	 /**
	  * Inserts rows for failover entries that have none and refreshes host details of matched
	  * rows. It then deletes rows left with no failover entry.
	  */
	 private boolean performUpgradeManagerDBSync() {
		 LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Going to perform upgrade manager DB sync");
		 
		 try {
			 updateFailoverPropertiesCache();
			 List<Properties> propertiesToBeUpdated = new ArrayList<>(failoverProperties);
			
			 List<Properties> propertiesInCurrent = new ArrayList<>(getCurrentUMDetails());
			 for(Properties properties : propertiesToBeUpdated) {
				 // The match is searched again on each pass because matched entries are removed
				 // from propertiesInCurrent below.
				 int matchIndex = IntStream.range(0, propertiesInCurrent.size())
						 .filter(i -> {
							 try {
								 long id = getLong(propertiesInCurrent.get(i).get("PROBEID"));
								 String serverMode = getString(propertiesInCurrent.get(i).get("SERVERMODE"));
								 return id == getLong(properties.get("ID")) && serverMode.equals(getString(properties.get("SERVERMODE")));
							 }
							 catch(Exception e) {
								 LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Exception while filtering the upgrade manager properties ", e);
							 }
							 
							 return false;
						 })
						 .findFirst().orElse(-1);
				 LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: matchIndex [ {0} ]", matchIndex);

				 // A new row starts at status 500 with an empty description. DBTYPE is filled only
				 // for id -1.
				 if (matchIndex == -1) {
					 Row row = new Row("EEUpgradeDetails");
					 row.set("PROBEID", properties.get("ID"));
					 row.set("STATUS", 500);
					 row.set("DESCRIPTION", "");
					 row.set("SERVERMODE", properties.get("SERVERMODE"));
					 row.set("PROBENAME", properties.get("PROBENAME"));
					 row.set("SERVERSTATUS", properties.get("SERVERSTATUS"));
					 row.set("HOSTNAME", properties.get("HOSTNAME"));
					 row.set("HOSTURL", properties.get("HOSTURL"));
					 row.set("CUSTOMERNAME", properties.get("CUSTOMERNAME"));
					 row.set("BUILD_NUMBER", NmsWrapperUtil.getBuildNumber());
					 
					 if(getLong(properties.get("ID")) == -1L) {
						 row.set("DBTYPE", getCurrentDBType());
					 }

					 LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Inserting the row [ {0} ]", row);
					 DataObject dobj = new WritableDataObject();	
					 dobj.addRow(row);
					 DataAccess.add(dobj);
				 }
				 else  {
					 // STATUS and DESCRIPTION are left as they are, so a resync does not reset
					 // upgrade progress.
					 UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");
					 Criteria criteria1 = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), getLong(properties.get("ID")), 0);
					 Criteria criteria2 = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), getString(properties.get("SERVERMODE")), 0);

					 updateQuery.setUpdateColumn("PROBENAME", properties.get("PROBENAME"));
					 updateQuery.setUpdateColumn("SERVERSTATUS", properties.get("SERVERSTATUS"));
					 updateQuery.setUpdateColumn("HOSTURL", properties.get("HOSTURL"));
					 updateQuery.setUpdateColumn("CUSTOMERNAME", properties.get("CUSTOMERNAME"));
					 updateQuery.setUpdateColumn("HOSTNAME", properties.get("HOSTNAME"));
					 updateQuery.setCriteria(criteria1.and(criteria2));

					 LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: updateQuery [ {0} ]", updateQuery);
					 DataAccess.update(updateQuery);
					 // After the loop, only rows with no failover entry remain in this list.
					 propertiesInCurrent.remove(matchIndex);
				 }
			 }

			 LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: propertiesInCurrent after DB sync [ {0} ]", propertiesInCurrent);

			 // An empty failover list deletes nothing, so a failed or empty load cannot wipe the
			 // table.
			 if(!propertiesInCurrent.isEmpty() && !propertiesToBeUpdated.isEmpty()) {
				 for(Properties properties : propertiesInCurrent) {
					 LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Going to check and remove the additional entries [ {0} ]", properties);
					 String serverMode = getString(properties.get("SERVERMODE"));
					 long id = getLong(properties.get("PROBEID"));
					 // The id -1 STANDBY row is kept whenever isMickeyFosEnabled is true, without
					 // checking FailOverDetails.
					 if(id == -1L && serverMode.equalsIgnoreCase("STANDBY") && ITOMFosUtil.getInstance().isMickeyFosEnabled()) {
						 LOGGER.log(Level.WARNING, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: server details are exist in failover details. Hence skipping the details deletion from upgrade manager");
						 continue;
					 }

					 ResultSet rs = null;
					 String query = "select * from FailOverDetails where ID = ? and ServerMode = ?";
					 // On MSP or RMM central, IDs of Region managed objects with status 7 count as
					 // absent, so their rows are deleted.
					 if(NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {
						 query = "SELECT * FROM FAILOVERDETAILS WHERE ID = ? AND SERVERMODE = ? AND ID NOT IN (SELECT MOID FROM MANAGEDOBJECT WHERE STATUS = 7 AND TYPE = 'Region');";
					 }
					 try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query);) {
						 ps.setLong(1, id);
						 ps.setString(2, serverMode);
						 rs = ps.executeQuery();

						 // Rows are deleted only when FailOverDetails has no matching entry at
						 // all.
						 if(!rs.next()) {
							 Criteria condition = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), id, 0)
									 .and(new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), serverMode, 0));
							 DataAccess.delete(condition);
							 LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: entries has been deleted successfully");
						 }
						 else {
							 LOGGER.log(Level.WARNING, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: server details are exist in failover details. Hence skipping the details deletion from upgrade manager");
						 }
					 }
					 catch (Exception e) {
						 LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Exception while deleting the upgrade manager entries ", e);
					 }
					 finally {
						 if(rs != null) {
							 try {
								 rs.close();
							 } catch (Exception e) {
								 LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Exception while closing the result set ", e);
							 }
						 }
					 }
				 }
			 }
			 
			 return true;
		 }
		 catch(Exception e) {
			 LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Exception while performing upgrade manager DB sync ", e);
			 LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: upgrade manager DB sync has been completed");
		 }
		 
		 return false;
	 }
	 
	 /**
	  * Order is fixed: index 0 is in progress, 1 failed, 2 complete.
	  */
	 public String[] getUpgradeStatus(){
		 String inprogress = "any_probe_upgrade_inprogress";
		 String failed = "any_probe_upgrade_failed";
		 String completed = "all_probe_upgrade_complete";
		 return new String[]{inprogress,failed,completed};
	 }

    private static final String DEMO_HOST_PREFIX = "demo.upgrade.manager.server.prefix";
    private static final String DEMO_HOST_PREFIX_DEFAULT = "ITOM_SERVER_";

    public void doStandbyStartupActions() {
        try {
            sendAdditionalServerDetailsToActiveNode();
            checkAndClearUpgradeStatus(getCurrentServerId(), getCurrentServerMode(), null, false, getUMRemarks());
            // This flag is set only after the status has been cleared, and before the listener,
            // health check and delta tasks start.
            ITOMDeltaAgentConstants.isSecondaryServer = true;
            fosUpgradeTaskListener();
            HealthCheckService.getInstance().doHealthCheckTaskOnStartup();
            ITOMDeltaAgentUtil.performDeltaBeforeUpgradeStartTasks();
            QPPMUpgradeUtil.getInstance().checkAndReapplyQPMHotswapOnStartup();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.doStandbyStartupActions() :: Exception occurred while performing the standby startup actions ", e);
        }
    }

    public void doPrimaryStartupActions() {
        try {
            cleanupJNANativeLibrary();
            // Passed to the emergency patch status update at the end of startup.
            boolean isPrimaryUpgradeStartup = false;
            // touch file left behind by an upgrade start/stop of the primary
            File file = new File(UpgradeManagerConstants.PRIMARY_START_STOP_TEMP_FILE);
            if (file.exists()) {
                isPrimaryUpgradeStartup = true;
                checkAndUpdateFOTrackStatus(800);
                // If the delete fails, removal waits until JVM exit, so the next startup does not
                // treat itself as an upgrade startup again.
                if (file.delete()) {
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.doPrimaryStartupActions() :: The primary startup touch file has been deleted successfully");
                } else {
                    file.deleteOnExit();
                }
                if (!UpgradeSHCCommonUtil.getInstance().isProbe() && ITOMFosUtil.getInstance().isMickeyMultiNodeFosEnabled()) {
                    // Runs on its own thread so startup does not wait. It starts only on a
                    // non-probe server with multi-node FOS enabled.
                    new Thread(this::updateDRUpgradeStatus, "DRUpgradeStatusThread").start();
                }
            }
            file = new File(UpgradeManagerConstants.PRIMARY_UPGRADE_INTERRUPTED_TEMP_FILE);
            if (file.exists()) {
                checkAndUpdateFOTrackStatus(900);
                if (file.delete()) {
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.doPrimaryStartupActions() :: The primary upgrade interrupted touch file has been deleted successfully");
                } else {
                    file.deleteOnExit();
                }
            }
            setStopFosListener();
            doUpgradeManagerDBSync();
            checkAndClearUpgradeStatus(getCurrentServerId(), getCurrentServerMode(), null, false, getUMRemarks());
            checkAndUpdateEmergencyPatchAppliedManually();
            HealthCheckService.getInstance().doHealthCheckTaskOnStartup();
            if (new File(FileConstants.PATCH_DIR + "UpgradePreCheckBlocked.properties").exists()) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.doPrimaryStartupActions() :: Startup after upgrade precheck block in central. Hence going to revert failover switch flag.");
                checkAndSetProbeFailoverSwitchSkip(false);
            }
            if (!isFosService()) {
                // Boolean.getBoolean is true only when the system property equals "true", ignoring
                // case. Older dependents are cleaned only when both flags are set and this is not
                // a FOS service.
                boolean isUMUpgradeStartup = Boolean.getBoolean("isUMUpgradeStartup");
                boolean isPPMFirstStartup = Boolean.getBoolean("isPPMFirstStart");
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.doPrimaryStartupActions() :: isUMUpgradeStartup [ {0} ] :: isPPMFirstStartup [ {1} ]", new Object[]{isUMUpgradeStartup, isPPMFirstStartup});
                if (isPPMFirstStartup && isUMUpgradeStartup) {
                    cleanupOlderDependents();
                }
            }
            checkAndInvokeProbeUpgradeRetryListener();
            HealthCheckService.getInstance().initHealthCheckScheduler(true);
            ITOMDeltaAgentUtil.updateEmergencyPatchStatusOnStartup(isPrimaryUpgradeStartup);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.doPrimaryStartupActions() :: Exception occurred while performing the primary startup actions");
        }
    }

    private void checkAndUpdateDescriptionForCompatability() {
        try {
            LOGGER.log(Level.INFO, "Going to check and update the SUM compatbilbe changes");
            File file = new File(UpgradeManagerConstants.rootDir + File.separator + "SUM" + File.separator + "ppm.properties");
            if (file.exists()) {
                Properties properties = new Properties();
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while getting the stored PPM properties", e);
                }
                // If the file could not be read, properties stays empty and the build falls back
                // to -1. A non-numeric value throws into the outer catch.
                long buildNumber = Long.parseLong(properties.getProperty("BUILD_NUMBER", "-1"));
                // Runs only when the stored build equals the running build and the probe build is
                // older.
                if (buildNumber == Long.parseLong(NmsWrapperUtil.getBuildNumber()) && getProbeBuild(true) < buildNumber) {
                    doUpgradeManagerDBSync();
                    if (getInt(getUMDetailsForID(getCurrentServerId(), getCurrentServerMode()).get("STATUS")) == 500) {
                        LOGGER.log(Level.INFO, "Updating the status for central service");
                        updateUMDetails(-2L, "PRIMARY", 3400, "", "");
                        updateUMDetails(getCurrentServerId(), "PRIMARY", 3700, "webclient.upgrade.manager.central.upgradeSuccess", "");
                        boolean isFOS = isFosService();
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateDescriptionForCompatability() :: isFosService() :: {0}", isFOS);
                        if (isFOS) {
                            String status = ITOMFosUtil.getInstance().isMickeyFosEnabled()
                                    ? "webclient.upgrade.manager.secondary.default.newfos.status"
                                    : "webclient.upgrade.manager.secondary.default.oldfos.status";
                            LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateDescriptionForCompatability() :: Going to update status {0} for STANDBY.", status);
                            // Both the -2 row and the current server's row get the same STANDBY
                            // status.
                            updateUMDetails(-2L, "STANDBY", 3400, status, "");
                            updateUMDetails(getCurrentServerId(), "STANDBY", 3400, status, "");
                        }
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "The smart upgrade file does not exist [ {0} ]", file.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating the description for central ", e);
        }
    }

    public void sendDataToActiveServer(String[] params) {
        LOGGER.log(Level.INFO, "The current server is not active hence sending the status to peer server");
        HttpURLConnection httpURLConnection = null;
        try {
            // The peer is looked up with this server's id and the active server mode. A missing
            // field becomes an empty string.
            Properties serverDetails = getFosServerProperties(getCurrentServerId(), getActiveServerMode());
            String server = serverDetails.getProperty("HOSTNAME", "");
            String port = serverDetails.getProperty("PORTNUMBER", "");
            String protocol = serverDetails.getProperty("PROTOCOL", "");
            boolean isHTTPS = "https".equalsIgnoreCase(protocol);
            LOGGER.log(Level.INFO, "HealthCheckService.updateStatus() :: server [ {0} ] port [ {1} ] protocol [ {2} ] isHTTPS [ {3} ]", new Object[]{server, port, protocol, isHTTPS});
            httpURLConnection = BEFailOverManager.getInstance().sendRequestToRemoteServer(server, port, params, "POST", isHTTPS);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))) {
                String s;
                // The response body is only logged. Failures are logged and not retried.
                while ((s = reader.readLine()) != null) {
                    LOGGER.log(Level.INFO, "HealthCheckService.updateStatus() :: The peer responce is [ {0} ]", s);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while sending the status to peer server ", e);
        } finally {
            try {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while closing the http url connection ", e);
            }
        }
    }

    /**
     * Same as the full overload, with sendDataToCentral set to true.
     */
    public void syncAdditionalServerDetails(long id, String serverMode, long buildNumber, String dbType, String lastUpgradeTime, int apmPluginBuildNumber, boolean isApmPluginCompatible, String remarks, String apmPluginServerMode, String buildVersion) {
        syncAdditionalServerDetails(id, serverMode, buildNumber, dbType, lastUpgradeTime, apmPluginBuildNumber, isApmPluginCompatible, remarks, apmPluginServerMode, buildVersion, true);
    }

    public void syncAdditionalServerDetails(long id, String serverMode, long buildNumber, String dbType, String lastUpgradeTime, int apmPluginBuildNumber, boolean isApmPluginCompatible, String remarks, String apmPluginServerMode, String buildVersion, boolean sendDataToCentral) {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.syncAdditionalServerDetails() :: id [ {0} ] serverMode [ {1} ] buildNumber [ {2} ] dbType [ {3} ] lastUpgradeTime [ {4} ] apmPluginBuildNumber [ {5} ] isApmPluginCompatible [ {6} ] remarks [ {7} ] ApmPluginservermode [ {8}] buildVersion [ {9} ] sendDataToCentral [ {10} ]",
                    new Object[]{id, serverMode, buildNumber, dbType, lastUpgradeTime, apmPluginBuildNumber, isApmPluginCompatible, remarks, apmPluginServerMode, buildVersion, sendDataToCentral});
            Properties umProps = getUMDetailsForID(id, serverMode);
            // An update only changes existing rows, so a full sync runs first when no row exists
            // for this id and mode.
            if (umProps.isEmpty()) {
                performUpgradeManagerDBSync();
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");
            Criteria probeCriteria = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), id, 0);
            Criteria serverModeCriteria = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), serverMode, 0);
            updateQuery.setUpdateColumn("BUILD_NUMBER", buildNumber);
            updateQuery.setUpdateColumn("DBTYPE", dbType);
            // A null time keeps the stored value.
            if (lastUpgradeTime != null) {
                updateQuery.setUpdateColumn("LASTUPGRADETIME", lastUpgradeTime);
            }
            // -1 marks the plugin as not installed. Both plugin columns get "NOT INSTALLED", and
            // ISAPMCOMPATIBLEWITHOPM keeps its stored value.
            if (apmPluginBuildNumber != -1) {
                updateQuery.setUpdateColumn("PLUGINBUILDNUMBER", String.valueOf(apmPluginBuildNumber));
                updateQuery.setUpdateColumn("PLUGINSERVERMODE", String.valueOf(apmPluginServerMode));
                updateQuery.setUpdateColumn("ISAPMCOMPATIBLEWITHOPM", isApmPluginCompatible);
            } else {
                updateQuery.setUpdateColumn("PLUGINBUILDNUMBER", "NOT INSTALLED");
                updateQuery.setUpdateColumn("PLUGINSERVERMODE", "NOT INSTALLED");
            }
            if (buildVersion != null && !buildVersion.isEmpty()) {
                updateQuery.setUpdateColumn("BUILD_VERSION", buildVersion);
            }
            // The row is matched on PROBEID and SERVERMODE together.
            updateQuery.setCriteria(probeCriteria.and(serverModeCriteria));
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.syncAdditionalServerDetails() :: updateQuery [ {0} ]", updateQuery);
            DataAccess.update(updateQuery);
            if (UpgradeSHCCommonUtil.getInstance().isProbe()) {
                if (sendDataToCentral) {
                    Properties properties = new Properties();
                    properties.setProperty("PROBEID", String.valueOf(id));
                    properties.setProperty("SERVERMODE", serverMode);
                    properties.setProperty("DBTYPE", dbType);
                    properties.setProperty("BUILD_NUMBER", String.valueOf(buildNumber));
                    // On this path lastUpgradeTime, serverMode and dbType must be non-null.
                    // Properties rejects null values, and the outer catch would then drop the send
                    // after the local update has already run.
                    properties.setProperty("LASTUPGRADETIME", lastUpgradeTime);
                    // Central receives the raw -1 here, while the local row stores "NOT
                    // INSTALLED".
                    properties.setProperty("PLUGINBUILDNUMBER", String.valueOf(apmPluginBuildNumber));
                    properties.setProperty("PLUGINSERVERMODE", String.valueOf(apmPluginServerMode));
                    properties.setProperty("ISAPMCOMPATIBLEWITHOPM", String.valueOf(isApmPluginCompatible));
                    // Remarks must be JSON array text. An empty array "[]" is not sent, and text
                    // that is not an array throws into the outer catch.
                    if (remarks != null && !remarks.isEmpty() && !new JSONArray(remarks).isEmpty()){
                        properties.setProperty("REMARKS",remarks);
                    }
                    if (buildVersion != null && !buildVersion.isEmpty()) {
                        properties.setProperty("BUILD_VERSION", buildVersion);
                    }
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.syncAdditionalServerDetails() :: Sending the data to central service [ {0} ]", properties);
                    ITOMEEDataTransfer.getInstance().sendData("ADD", DataObjectUtil.getDataObject(properties, true), 576, null, 1);
                }
            } else if (remarks != null && !remarks.isEmpty() && !new JSONArray(remarks).isEmpty()){
                // Status is read after the update above. Remarks move a server only from 3700 to
                // 3800, and any other status is left alone.
                int currentStatus = getInt(getUMDetailsForID(id, serverMode).get("STATUS"));
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.syncAdditionalServerDetails() :: currentStatus [ {0} ]", currentStatus);
                if (currentStatus == 3700) {
                    updateUMDetails(id, serverMode, 3800, "", remarks);
                }
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.syncAdditionalServerDetails() :: Exception while performing upgrade manager additional server details sync ",e);
        }
    }

    /**
     * Converts each entry with isRequestFromWebSocket false. If an exception occurs, the entries
     * converted so far are returned unsorted.
     */
    public List<Properties> getClient(List<Properties> props, String locale) {
        List<Properties> ret = new ArrayList<>();
        try {
            int serverCount = 0;
            // The prefix can be overridden through this system property.
            String demoHostPrefix = System.getProperty(DEMO_HOST_PREFIX, DEMO_HOST_PREFIX_DEFAULT);
            for (Properties p : props) {
                Properties properties = getClient(p, locale, false);
                // masking the hostname and hosturl if it is online demo server.
                if (OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndMaskDetailsForDemo() :: Masking the server name and server url for demo server");
                    if (properties.containsKey("HOSTNAME") && properties.containsKey("HOSTURL")) {
                        // Numbering counts only entries that carry both keys and follows input
                        // order, before the sort. The first such entry becomes ITOM_SERVER_1 with
                        // the default prefix.
                        serverCount++;
                        properties.put("HOSTNAME", demoHostPrefix + serverCount);
                        properties.put("HOSTURL", demoHostPrefix + serverCount);
                    } else {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndMaskDetailsForDemo() :: The properties does not contain the server name and server url");
                    }
                }
                ret.add(properties);
            }
            if (!ret.isEmpty()) {
                // String.valueOf turns a missing key into the text "null". Both keys compare as
                // text, so SERVERID "10" sorts before "9".
                ret.sort(Comparator.comparing((Properties p1) -> String.valueOf(p1.get("SERVERID"))).thenComparing(p1 -> String.valueOf(p1.get("SERVERSTATUS"))));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getClient() :: Exception while performing client changes ",e);
        }
        return ret;
    }

    /**
     * Mutates the given Properties in place and returns the same object. Upper-case column keys
     * are renamed to the client keys, and the original key is removed. Any failure is logged and
     * the partly converted object is still returned.
     */
    public Properties getClient(Properties properties, String locale, boolean isRequestFromWebSocket) {
        final String jsonProbeID = "PROBEID";
        final String jsonServerID = "SERVERID";
        final String jsonBuildNumber = "BUILDNUMBER";
        final String jsonProbeDisplayName = "probeDisplayName";
        final String jsonBuildVersion = "BUILD_VERSION";
        final String jsonProbeDisplayNameCap = "PROBEDISPLAYNAME";
        final String jsonAPMPluginBuildNumberCap = "PLUGINBUILDNUMBER";
        final String jsonAPMPluginServerModeCap = "PLUGINSERVERMODE";
        final String jsonAPMPluginBuildNumber = "APMPLUGINVERSION";
        final String jsonAPMPluginServerMode = "APMPLUGINMODE";
        final String jsonLastUpgradeTime = "LASTUPGRADETIME";
        final String jsonIsServiceDown = "ISSERVICEDOWN";
        final String jsonProbeStatus = "STATUS";
        final String jsonProbeDescription = "DESCRIPTION";
        final String jsonProbeName = "PROBENAME";
        final String jsonServerStatus = "SERVERSTATUS";
        LOGGER.log(Level.INFO,"UpgradeManagerUtil.getClient() :: locale [ {0} ] isRequestFromWebSocket [ {1} ]",new Object[]{locale,isRequestFromWebSocket});
        try {
            if (properties.containsKey(jsonProbeID)) {
                properties.put(jsonServerID, properties.get(jsonProbeID));
                properties.remove(jsonProbeID);
            }
            if (properties.containsKey(jsonBuildVersion)) {
                properties.put(jsonBuildNumber, properties.get(jsonBuildVersion));
                properties.remove(jsonBuildVersion);
            }
            if (properties.containsKey(jsonProbeDisplayNameCap)) {
                properties.put(jsonProbeDisplayName, properties.get(jsonProbeDisplayNameCap));
                properties.remove(jsonProbeDisplayNameCap);
            }
            if (properties.containsKey(jsonAPMPluginBuildNumberCap)) {
                properties.put(jsonAPMPluginBuildNumber, properties.get(jsonAPMPluginBuildNumberCap));
                properties.remove(jsonAPMPluginBuildNumberCap);
            }
            if (properties.containsKey(jsonAPMPluginServerModeCap)) {
                properties.put(jsonAPMPluginServerMode, properties.get(jsonAPMPluginServerModeCap));
                properties.remove(jsonAPMPluginServerModeCap);
            }
            if (properties.containsKey(jsonLastUpgradeTime)) {
                // Unlike the key renames above, this rewrites the value in place. Running
                // getClient twice on the same object formats the time twice.
                properties.put(jsonLastUpgradeTime, getFormattedLastUpgradeTime(getString(properties.get(jsonLastUpgradeTime))));
            }
            if (properties.containsKey(jsonProbeStatus)) {
                int status = getInt(properties.get(jsonProbeStatus));
                String description = getString(properties.get(jsonProbeDescription));
                if (status == 2000 && locale != null && !locale.isEmpty()) {
                    description = HealthCheckService.getInstance().getProcessedProgress(description, locale);
                    properties.put(jsonProbeDescription, description);
                }
                //For WebSocket work
                try {
                    if(status == 1300) {
                        description = getString(properties.get(jsonProbeDescription));
                        LOGGER.log(Level.INFO,"UpgradeManagerUtil.getClient() :: updating description for status [ {0} ]",description);
                        // The Java literal "\\\\" is two backslashes, so each doubled backslash
                        // becomes one. For example, a\\b becomes a\b.
                        description = description.replace("\\\\","\\");
                        properties.put(jsonProbeDescription, description);
                    }
                    if(status == 1200){
                        description = getString(properties.get(jsonProbeDescription));
                        // If no percentage map has been assigned yet, the lookup throws and the
                        // inner catch leaves the description unchanged.
                        description += " "+probePPMDownloadPercentage.get(getLong(properties.get(jsonServerID)))+"%";
                        properties.put(jsonProbeDescription,description);
                        LOGGER.log(Level.INFO,"UpgradeManagerUtil.getClient() :: updating description for download progress [ {0} ]",description);
                    }
                    // For WebSocket requests, a 1300 description is replaced completely, so the
                    // backslash collapse above only reaches other callers.
                    if(status == 1300 && isRequestFromWebSocket){
                        properties.put(jsonProbeDescription, getDescriptionForDownloadStop(getString(properties.get(jsonProbeName)),true,locale));
                    }
                }catch (Exception ex){
                    LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getClient() :: Exception while updating the description ",ex);
                }
            }
            if(properties.containsKey(jsonServerStatus) && properties.containsKey(jsonProbeStatus)) {
                // ISSERVICEDOWN must hold a Boolean whenever SERVERSTATUS and STATUS are both
                // present. If it is missing, the unboxing throws outside the inner try, the outer
                // catch takes it, and the HA resync check below is skipped.
                if ((Boolean) properties.get(jsonIsServiceDown)) {
                    try {
                        int status = getInt(properties.get(jsonProbeStatus));
                        // When the service is down, any status outside this list is replaced by
                        // 850. 3700 is in the list, so it is replaced only when the communication
                        // check reports the server as down.
                        if ((status != 2400
                                && status != 3400
                                && status != 3100
                                && status != 3110
                                && status != 3700
                                && status != 3800
                                && status != 3500
                                && status != 3900
                                && status != 500)
                                || (status == 3700 && checkForCommunicationDown(getLong(properties.get(jsonServerID))))) {
                            properties.put(jsonProbeStatus, 850);
                            properties.put(jsonProbeDescription, NmsUtil.GetString("webclient.upgrade.manager.probedown"));
                            if (isRequestFromWebSocket) {
                                // For WebSocket requests, this overwrites the description set just
                                // above with the text for the request's locale.
                                properties.put(jsonProbeDescription, getNMSResourceBundleValue(getNmsKey(850, ""), locale, 850, ""));
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getClient() :: Exception occurred while checking the probe communication status ", ex);
                    }
                }
            }
            if(isHAFileResyncRequired(properties)){
                properties.put("FOSFileSyncActionRequired", true);
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getClient() :: Exception occurred while updating the client status",e);
        }
        return properties;
    }

	private void checkAndAddEntryForCommunicationDown(final long id) {
		try {
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndAddEntryForCommunicationDown() :: postUpgradeCommunicationDownList [ {0} ] id [ {1} ]", new Object[]{postUpgradeCommunicationDownList, id});
			// The delayed check is only scheduled when the id has no STANDBY row and is not
			// already listed as down.
			if (getUMDetailsForID(id, "STANDBY").isEmpty() && !postUpgradeCommunicationDownList.contains(id)) {
				ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
				// The delay is given in minutes and defaults to 10. A non-numeric property throws,
				// the exception is logged below, and nothing is scheduled.
				scheduler.schedule(() -> addEntryForCommunicationDown(id), Integer.parseInt(System.getProperty("communication.down.post.upgrade.time.limit", "10")), TimeUnit.MINUTES);
			}
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndAddEntryForCommunicationDown() :: Exception occurred while trying to add entry for communication down  ", e);
		}
	}
	
	private void addEntryForCommunicationDown(final long id) {
		try {
			Properties params = getUMDetailsForID(id, "PRIMARY");
			// The entry is only added if the PRIMARY row is still at 3700 when the delay ends. A
			// status that moved on meanwhile cancels it.
			if (getInt(params.get("STATUS")) == 3700) {
				postUpgradeCommunicationDownList.add(id);
				updateUMDetails(id, "PRIMARY", 3700, "webclient.upgrade.manager.probedown" ,"");
			} else {
				LOGGER.log(Level.WARNING, "UpgradeManagerUtil.addEntryForCommunicationDown() :: Status has been updated. Hence skipping the request");
			}
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.addEntryForCommunicationDown() :: Exception occurred while updating the post upgrade communication down status ", e);
		}
	}

	private boolean checkForCommunicationDown(final long probeID) {
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkForCommunicationDown() :: probeID [ {0} ]", probeID);
		boolean isCommunicationDown = false;
		try {
			// Id -1 is this server's own row, so it never counts as communication down.
			if (probeID != -1L && postUpgradeCommunicationDownList.contains(probeID)) {
				isCommunicationDown = true;
			}
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkForCommunicationDown() :: Exception occurred while communication down after upgrade ", e);
		}
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkForCommunicationDown() :: isCommunicationDown [ {0} ]", isCommunicationDown);
		return isCommunicationDown;
	}

	private boolean isAnyNodeActive(final long id) {
		try {
			// An exception while reading failoverProperties is treated as no active node.
			for (Properties properties : failoverProperties) {
				if (getLong(properties.get("ID")) == id && getString(properties.get("SERVERSTATUS")).equals("PRIMARY")) {
					return true;
				}
			}
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isAnyNodeActive() :: Exception while checking if any node is active ", e);
		}
		return false;
	}

	public List<Properties> getCurrentUMDetails() {
		List<Properties> propertiesList = new ArrayList<Properties>();
		Properties storedPpmProps = getStoredPPMProps();
		String isQpmHotswapDone = QPPMUpgradeUtil.getInstance().isQPPMUpgrade(storedPpmProps) ?
				storedPpmProps.getProperty("IS_QPM_HOTSWAP_DONE", "false") : "false";
		// the fix-id lookups are done only for a selective QPM upgrade whose pre-check is not skipped
		boolean isSelectiveQPM = QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(storedPpmProps)
				&& !isQPMPreCheckSkipped();
		Set<String> deliveredFixIds = isSelectiveQPM ? getDeliveredFixIds() : new HashSet<String>();
		Set<String> centralAppliedFixIds = isSelectiveQPM ? getCentralAppliedFixIds() : new HashSet<String>();
		Properties probeAppliedFixIds = isSelectiveQPM ? getProbeAppliedFixIds() : new Properties();
		Boolean isCentralAwaitingSelection = null;
		
		try {
			Connection connection = NmsUtil.relapi.getConnection();
			try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM EEUPGRADEDETAILS;");
					ResultSet rs = ps.executeQuery();) {

				Properties properties = null;
				while (rs.next()) {
					properties = new Properties();
					try {
						String originalDescription = rs.getString("DESCRIPTION");
						// The value passed through NmsUtil.GetString is shown, while the raw
						// column value is kept under ORIGINALDESCRIPTION for the hot-swap check
						// below.
						String description = originalDescription == null ? "" : NmsUtil.GetString(getString(originalDescription));
						long probeId = rs.getLong("PROBEID");
						properties.put("ORIGINALDESCRIPTION", originalDescription == null ? "" : originalDescription);
						properties.put("PROBEID", probeId);
						properties.put("PROBENAME", rs.getString("PROBENAME"));
						String displayName = rs.getString("PROBENAME");
						
						// -1 marks the server's own row. Probe display names are only looked up
						// once the server has fully started, and PROBENAME is used when none is
						// found.
						if(probeId != -1){
							properties.put("ISSELF", "false");
							if(OpManagerService.isServerStartedCompletely()){
								String probeDisplayName=OpmeeHandler.getInstance().getProbeDisplayName(probeId);
								displayName=(probeDisplayName==null)?displayName:probeDisplayName;
							}
						}
						else{
							properties.put("ISSELF", "true");
						}
						String serverMode = getString(rs.getString("SERVERMODE"));
						String serverStatus = rs.getString("SERVERSTATUS");
						boolean isServiceDown = false;
						
						// For a DOWN row, STANDBY is shown when another node with the same id is
						// PRIMARY. Otherwise SERVERMODE is shown, with both DR modes reported as
						// STANDBY. A NULL SERVERSTATUS throws here, and the row is dropped.
						if (serverStatus.equalsIgnoreCase("DOWN")) {
							if(isAnyNodeActive(probeId)){
								LOGGER.log(Level.INFO, "UpgradeManagerUtil.getCurrentUMDetails() :: Other node is active. Hence marking the server as standby.");
								serverStatus = "STANDBY";
							}else{
								serverStatus = serverMode;
								if(serverStatus.equalsIgnoreCase("DR_PRIMARY") || serverStatus.equalsIgnoreCase("DR_STANDBY")){
									serverStatus = "STANDBY";
								}
							}
							isServiceDown = true;
						}

						int status = getInt(rs.getString("STATUS"));
						// For a probe at 3400 or 3500, the status is taken from
						// lastProbeServingDetailsCache, looked up by probe id and then by
						// lower-cased hostname. This overrides the DOWN handling above. Only the
						// four HA roles are matched, and the match is case-sensitive. Any other
						// cached value falls back to SERVERMODE.
						if(probeId != -1 && (status == 3400 || status == 3500)){
							LOGGER.log(Level.INFO, "UpgradeManagerUtil.getCurrentUMDetails() :: The upgrade is in progress or will be started for probeId [ {0} ]. Hence marking the service down until the upgrade is completed.", probeId);
							isServiceDown = true;
							String hostname = rs.getString("HOSTNAME");
							Map<String, String> hostnameMap = lastProbeServingDetailsCache.get(probeId);
							if (hostnameMap != null && hostname != null) {
								String lastServingStatus = hostnameMap.get(hostname.toLowerCase());
								if (lastServingStatus != null && !lastServingStatus.isEmpty()) {
									Set<String> haRoles = new HashSet<>(Arrays.asList("PRIMARY",
											"STANDBY", "DR_PRIMARY", "DR_STANDBY"));
									if (haRoles.contains(lastServingStatus)) {
										serverStatus = lastServingStatus;
									} else {
										serverStatus = serverMode;
									}
									LOGGER.log(Level.INFO, "UpgradeManagerUtil.getCurrentUMDetails() :: "
											+ "Restored serverStatus to lastServingStatus [ {0} ] for probeId [ {1} ] hostname [ {2} ]",
											new Object[]{lastServingStatus, probeId, hostname});
								}
							}
						}
						
						properties.put("ISSERVICEDOWN", isServiceDown);
						properties.put("PROBEDISPLAYNAME", displayName);
						properties.put("BUILD_NUMBER", rs.getLong("BUILD_NUMBER"));
						properties.put("PPMNAME", rs.getString("PPMNAME") == null ? "" : rs.getString("PPMNAME"));
						// The raw column string is stored. The parsed int is used only for the
						// decisions in this method.
						properties.put("STATUS", rs.getString("STATUS"));

						// an empty description falls back to the status-based one; whether the
						// central awaits service selection is looked up only once
						if (description.isEmpty() && status == 1000
								&& isCentralAwaitingSelection == null) {
							isCentralAwaitingSelection = isCentralAwaitingServiceSelection(storedPpmProps);
						}
						// isCentralAwaitingSelection stays null unless some row has an empty
						// description and status 1000. Boolean.TRUE.equals turns that null into
						// false.
						description = description.isEmpty()
								? getDescription(status, getString(rs.getString("PROBENAME")),
										Boolean.TRUE.equals(isCentralAwaitingSelection))
								: description;
						LOGGER.log(Level.INFO, "UpgradeManagerUtil.getCurrentUMDetails() :: description [ {0} ]", description);
						properties.put("DESCRIPTION", description);
						properties.put("SERVERMODE", serverMode);
						properties.put("SERVERSTATUS", serverStatus);
						// Only an exact "PRIMARY" counts as live primary; DR_PRIMARY and every
						// other value give STANDBY.
						properties.put("LIVESERVERMODE", ("PRIMARY".equals(serverStatus)) ? "PRIMARY" : "STANDBY");
						properties.put("HOSTNAME", rs.getString("HOSTNAME"));
						properties.put("HOSTURL", rs.getString("HOSTURL"));
						properties.put("PLUGINBUILDNUMBER", rs.getString("PLUGINBUILDNUMBER"));
						properties.put("PLUGINSERVERMODE", rs.getString("PLUGINSERVERMODE"));
						properties.put("ISAPMCOMPATIBLEWITHOPM", rs.getBoolean("ISAPMCOMPATIBLEWITHOPM"));
						properties.put("DBTYPE", rs.getString("DBTYPE"));
						properties.put("CUSTOMERNAME", rs.getString("CUSTOMERNAME"));
						properties.put("LASTUPGRADETIME", rs.getString("LASTUPGRADETIME"));
						properties.put("REMARKS", rs.getString("REMARKS") == null ? "" : rs.getString("REMARKS"));
						properties.put("BUILD_VERSION", rs.getString("BUILD_VERSION"));
						properties.put("UPGRADESKIPENABLED", rs.getBoolean("UPGRADESKIPENABLED"));

						// defaults to selected when the column is NULL
						Object selectedForUpgrade = rs.getObject("ISSELECTEDFORUPGRADE");
						properties.put("ISSELECTEDFORUPGRADE",
								selectedForUpgrade == null || Boolean.parseBoolean(String.valueOf(selectedForUpgrade)));
						// a row counts as hot-swapped when its description is the hot-swap success
						// message or, for the central's own row, when the stored PPM props say so
						boolean rowHotswapDone = "webclient.upgrade.manager.hotswap.success".equals(originalDescription)
								|| (probeId == -1 && Boolean.parseBoolean(isQpmHotswapDone));
						properties.put("IS_QPM_HOTSWAP_DONE", String.valueOf(rowHotswapDone));
						// compare the delivered fix ids with those applied on the central (id == -1)
						// or on the probe; a probe without an entry is checked against an empty list
						boolean isAlreadyApplied = false;
						if (isSelectiveQPM
								&& status == 1000) {
							// Probe fix ids are keyed by PROBENAME, not by probe id.
							Set<String> appliedFixIds = probeId == -1 ? centralAppliedFixIds
									: splitFixIds(probeAppliedFixIds
											.getProperty(getString(rs.getString("PROBENAME")), ""));
							isAlreadyApplied = isQPMAlreadyAppliedOnService(deliveredFixIds, appliedFixIds);
						}
						properties.put("IS_QPM_ALREADY_APPLIED", String.valueOf(isAlreadyApplied));
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE,
								"UpgradeManagerUtil.getCurrentUMDetails() :: Exception while getting the upgrade manager row details ",
								e);
						// A row that fails part-way is replaced with empty properties. The check
						// below then leaves it out instead of adding a half-filled entry.
						properties = new Properties();
					}
					if (!properties.isEmpty()) {
						propertiesList.add(properties);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getCurrentUMDetails() :: Exception while getting the upgrade manager details ", e);
		}
		
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.getCurrentUMDetails() :: propertiesList [ {0} ]", propertiesList);
		return propertiesList;
	}

	// on the central, retries the health check of a probe whose status allows a retry
	public boolean checkAndSendHealthCheckRequestToProbes(long serverID, String serverMode) {
		LOGGER.log(Level.INFO, "Going to check and send health check request to probe [ {0} ] serverMode [ {1} ]", new Object[]{serverID, serverMode});
		// Only the central retries, and never for its own id.
		if (UpgradeSHCCommonUtil.getInstance().isCentral() && (serverID != getCurrentServerId())) {
			try {
				Properties properties = getUMDetailsForID(serverID, serverMode);
				if (properties.isEmpty()) {
					return false;
				}
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndSendHealthCheckRequestToProbes() :: properties fetched for probe [ {0} ]", properties);

				int status = getInt(properties.get("STATUS"));
				// Only 2000 and 1600 are retried; every other status returns false.
				if (status == 2000 || status == 1600) {
					return HealthCheckService.getInstance().retryHealthCheck(serverID, serverMode);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndSendHealthCheckRequestToProbes() :: Exception while sending the health check retry request to probe ", e);
			}
		}
		return false;
	}

	// sends the PPM download request from the central to the probes
	public void sendPPMDownloadRequestToProbe(long serverID) {
		LOGGER.log(Level.INFO, "Going to send download request to probe [ {0} ]", serverID);
		// Only probes at one of these statuses are returned by getProbeInfo.
		Integer[] status = new Integer[] {
			1000, 650, 1200, 1300, 1700
		};
		Properties ppmProp = getStoredPPMProps();
		Properties apmPluginProperties = AppManagerUpgradeUtil.getInstance().getStoredPPMProperties();
		List<Properties> propertiesList = new ArrayList<Properties>();
		
		// The APM plugin properties are added before the main PPM properties, so they come first
		// in the data object.
		if(!apmPluginProperties.isEmpty()){
			apmPluginProperties.setProperty("isApmPluginPPM", "true");
			if(isAPMOnlyUpgrade()){
				apmPluginProperties.setProperty("IS_UPGRADE_FOR_APM_ALONE", "true");
			}
			propertiesList.add(apmPluginProperties);
		}
		List probInfo = getProbeInfo(serverID, status);
		// The stored properties are read once more before giving up.
		if(ppmProp==null || ppmProp.isEmpty()){
			ppmProp = getStoredPPMProps();
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.sendPPMDownloadRequestToProbe() :: PPM properties fetched again [ {0} ]", ppmProp);
		}
		if(ppmProp==null || ppmProp.isEmpty() || probInfo==null || probInfo.isEmpty()){
			LOGGER.log(Level.WARNING, "The probe service is not in the status of receiving the PPM download. Hence returning without sending the download request");
		} else {
			LOGGER.log(Level.INFO, "sendPPMDownloadRequestToProbe() :: emergencyPatchProps {0} : isEmergencyPatchAvailable :: {1}" , new Object[]{ITOMDeltaAgentConstants.emergencyPatchProps, ITOMDeltaAgentConstants.isEmergencyPatchAvailable});
			// Emergency patch properties ride inside the main PPM properties and are only added
			// when the flag is set and the map is non-empty.
			if (ITOMDeltaAgentConstants.isEmergencyPatchAvailable && (ITOMDeltaAgentConstants.emergencyPatchProps != null) && (!ITOMDeltaAgentConstants.emergencyPatchProps.isEmpty())) {
				ppmProp.put("EmergencyPatchProps", ITOMDeltaAgentConstants.emergencyPatchProps);
			}
			propertiesList.add(ppmProp);
			// Defaults to 5 concurrent downloads. A non-numeric value throws out of this method.
			int maxPPMDownloadableProbes = Integer.parseInt(System.getProperty("max.ppm.downloadable.probe.limit", "5"));
			String ppmName = (String) ppmProp.get("PPM_NAME");
			// unselected probes get no QPPM; if the selection cannot be read, nothing is sent
			List<Long> unselectedProbeIDs = new ArrayList<Long>();
			// The whole selection is read before any probe is touched. Any failure aborts the
			// send, so no probe is marked or contacted.
			try {
				if (QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(ppmProp)) {
					for (Object probeDetails : probInfo) {
						long probeID = (long)probeDetails;
						if (probeID != getCurrentServerId() && !isSelectedForUpgrade(probeID)) {
							unselectedProbeIDs.add(probeID);
						}
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while reading the probe selection. Hence returning without sending the download request", e);
				return;
			}
			// Unselected probes are moved to 3050 before the selected ones are contacted.
			markUnselectedProbesHealthCheckSuccess(unselectedProbeIDs);
			for (Object probeDetails : probInfo) {
				try {
					long probeID = (long)probeDetails;
					// The server's own id is skipped, since the request only goes to remote
					// probes.
					if (probeID != getCurrentServerId()) {
						if (unselectedProbeIDs.contains(probeID)) {
							LOGGER.log(Level.INFO, "Skipping QPPM transfer to unselected probe [ {0} ]", probeID);
							continue;
						}
						String probeName = OpmeeHandler.getInstance().getProbeName(String.valueOf(probeID));
						LOGGER.log(Level.INFO, "Sending the ppm download request to probe [ {0} ] probeID [ {1} ] ", new Object[] {probeName, probeID});
						// This method never changes ppmDownloadRequestedProbeCount, so the wait
						// only ends once the count is lowered elsewhere. The loop polls every 5 s
						// and holds back every later probe meanwhile. The row is reset to 1000 on
						// each pass.
						while (true) { // Put in the while loop in order to retry if the max probe limit is reached
							updateUMDetails(probeID, null, 1000, "", ppmName);
							if (ppmDownloadRequestedProbeCount < maxPPMDownloadableProbes) {
								com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject(propertiesList);
								// Type 230 is also passed to sendDataToPeer below, and the two
								// must match.
								dataObject.setNotificationType(230);
								Properties p = new Properties();
								p.put("operation", "add");
								dataObject.setUserProperties(p);
								// The status is set to 1600 before sending, so a probe whose send
								// fails stays at 1600. That is one of the statuses
								// checkAndSendHealthCheckRequestToProbes retries.
								updateUMDetails(probeID, null, 1600, "", ppmName);
								SPPNOCHandler.getInstance().getSession(probeName).sendDataToPeer(dataObject, 230, true);
								break;
							} else {
								LOGGER.log(Level.INFO, "Waiting to send PPM download request as the max probe download limit is reached [ {0} ] :: max limit [ {1} ]", new Object[]{ppmDownloadRequestedProbeCount, maxPPMDownloadableProbes});
								// An interrupt here is caught by the per-probe catch below, and
								// the loop moves on to the next probe.
								Thread.sleep(5000L);
							}
						}

					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception occurred while sending the ppm download request to probe", e);
				}
			}
		}
	}

	/**
	 * Marks the given unselected probes as having passed the health check, with the
	 * remarks fetched for the first of them, unless a reset is in progress. When this
	 * server is active, the refreshed rows of those probes are sent to the UI.
	 */
	private synchronized void markUnselectedProbesHealthCheckSuccess(List<Long> unselectedProbeIDs) {
		// An empty list returns before the reset flag or the database is touched.
		if (unselectedProbeIDs.isEmpty()) {
			return;
		}
		try {
			if (isResetInProgress.get()) {
				LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.markUnselectedProbesHealthCheckSuccess() :: Skipping the status update as the reset is executed");
				return;
			}
			UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");
			updateQuery.setUpdateColumn("STATUS", 3050);
			updateQuery.setUpdateColumn("DESCRIPTION", "");
			// The remarks fetched for the first probe are written to every listed probe.
			updateQuery.setUpdateColumn("REMARKS", HealthCheckService.getInstance().updateAndGetRemarks(unselectedProbeIDs.get(0), null));
			updateQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), unselectedProbeIDs.toArray(), 8));
			DataAccess.update(updateQuery);
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.markUnselectedProbesHealthCheckSuccess() :: Unselected probes {0} marked as health check success.", unselectedProbeIDs);
			// push the refreshed rows to the UI
			if (isServerActive(getCurrentServerMode())) {
				List<String> ppmStatus = getMasterStatus();
				for (Properties serverProps : getCurrentUMDetails()) {
					long probeID = getLong(serverProps.get("PROBEID"));
					if (unselectedProbeIDs.contains(probeID)) {
						Properties probeStatus = new Properties();
						probeStatus.put("SERVERMODE", serverProps.get("SERVERMODE"));
						probeStatus.put("ppmStatus", ppmStatus);
						sendStatusToUI(serverProps, probeStatus, probeID);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.markUnselectedProbesHealthCheckSuccess() :: Exception while marking the unselected probes ", e);
		}
	}


    /**
     * Builds one FOS node's details from ITOM_FOS_CONF and its DB health status. CUSTOMERNAME is
     * always "-". If anything fails, the Properties filled so far are returned, possibly empty,
     * never null.
     */
    private Properties getMickeyFOServerProperties(String server, String serverMode) {
        LOGGER.log(Level.INFO, "Going to get mickey server properties server [ {0} ] serverMode [ {1} ]", new Object[]{server, serverMode});
        Properties properties = new Properties();
        try {
            Properties itomFosConfProps = StartupHandlerUtil.loadProperties(FileConstants.ITOM_FOS_CONF);
            String serverHost = itomFosConfProps.getProperty(server);
            String serverPort = itomFosConfProps.getProperty("http.poll.connectorport");
            String serverProtocol = itomFosConfProps.getProperty("http.poll.protocol");
            // Only the first element of the health-status list is used as the node's current
            // status.
            String currentStatus = (String) ITOMFosDbUtil.getHealthStatus(serverHost).get(0);
            String serverStatus = "DOWN";
            // A "serving" node is reported as PRIMARY and an "alive" one as STANDBY. Anything
            // else, including no status, is DOWN.
            if (currentStatus != null && currentStatus.equalsIgnoreCase("serving")) {
                serverStatus = "PRIMARY";
            } else if (currentStatus != null && currentStatus.equalsIgnoreCase("alive")) {
                serverStatus = "STANDBY";
            }
            properties.put("ID", getCurrentServerId());
            properties.put("SERVERMODE", serverMode);
            properties.put("HOSTNAME", serverHost);
            properties.put("PROTOCOL", serverProtocol);
            properties.put("PORTNUMBER", serverPort);
            String hostURL = "-";
            String customerName = "-";
            String serviceName = (FrameworkUtil.getProductName(FrameworkUtil.getProductId()) + (NmsUtil.isCentral ? " CENTRAL" : "")).trim();
            if (NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) {
                serviceName = "MSP Central";
            }
            serviceName = serviceName.replace("OPMPLUS", "OPMNEXUS");
            try {
                hostURL = String.format("%s://%s:%s", serverProtocol, serverHost, serverPort);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUMDetailsForID() :: Exception while forming the host url ", e);
            }
            properties.put("PROBENAME", serviceName);
            properties.put("SERVERSTATUS", serverStatus);
            properties.put("HOSTURL", hostURL);
            properties.put("CUSTOMERNAME", customerName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting mickey fo properties", e);
        }
        LOGGER.log(Level.INFO, "Mickey server properties server [ {0} ]", properties);
        return properties;
    }

    /**
     * Records the last serving status of the given probe host in the cache.
     * A null serving status is stored as an empty string.
     */
    private void updateLastProbeServingDetailsCache(long probeId, String hostname, String lastServingStatus) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateLastProbeServingDetailsCache() :: probeId [ {0} ] hostname [ {1} ] lastServingStatus [ {2} ]"
                , new Object[]{probeId, hostname, lastServingStatus});
        // Central rows carry id -1 and are never cached. Nothing is stored before the cache map
        // has been created.
        if (lastProbeServingDetailsCache == null || probeId == -1L || hostname == null || hostname.isEmpty()) {
            LOGGER.log(Level.WARNING, "UpgradeManagerUtil.updateLastProbeServingDetailsCache() :: Cache is not initialized or invalid probeId or hostname. Hence returning without updating the cache");
            return;
        }
        String value = lastServingStatus != null ? lastServingStatus : "";
        // Host names are lowercased, so the same host in different case maps to one entry. The
        // merge always ends with the newest value. Each probe's inner map is created on first use.
        lastProbeServingDetailsCache.computeIfAbsent(probeId, k -> new ConcurrentHashMap<>()).merge(hostname.toLowerCase(), value, (existingVal, newVal) -> !existingVal.equals(newVal) ? newVal : existingVal);
    }

    private List<Properties> getFailoverProperties() {
        List<Properties> propertiesList = new ArrayList<Properties>();
        try {
            // The LEFT JOIN keeps failover rows that have no managed object. COALESCE gives them
            // MOSTATUS 0.
            String query = "SELECT f.HOSTNAME, f.PROTOCOL, f.PORTNUMBER, f.STATUS, f.SERVERMODE, f.ID, COALESCE(m.STATUS, 0) AS MOSTATUS FROM FAILOVERDETAILS f LEFT JOIN MANAGEDOBJECT m ON f.id = m.MOID;";
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    try {
                        Properties properties = new Properties();
                        long id = rs.getLong("ID");
                        properties.put("ID", id);
                        // When Mickey FOS is enabled, the current server's row is replaced by
                        // entries read from the FOS conf file. That is primary and standby, plus
                        // DR primary and DR standby in multi-node mode. The DB values for this row
                        // are not used.
                        if (id == getCurrentServerId() && ITOMFosUtil.getInstance().isMickeyFosEnabled()) {
                            propertiesList.add(getMickeyFOServerProperties("fos.primary.server", "PRIMARY"));
                            propertiesList.add(getMickeyFOServerProperties("fos.secondary.server", "STANDBY"));
                            if (ITOMFosUtil.getInstance().isMickeyMultiNodeFosEnabled()) {
                                propertiesList.add(getMickeyFOServerProperties("fos.dr.primary.server", "DR_PRIMARY"));
                                Properties drStandbyProperties = getMickeyFOServerProperties("fos.dr.secondary.server", "DR_STANDBY");
                                if (drStandbyProperties != null && !drStandbyProperties.isEmpty()) {
                                    propertiesList.add(drStandbyProperties);
                                }
                            }
                            continue;
                        }
                        properties.put("SERVERMODE", rs.getString("SERVERMODE"));
                        properties.put("HOSTNAME", rs.getString("HOSTNAME"));
                        properties.put("PROTOCOL", rs.getString("PROTOCOL") == null ? "" : rs.getString("PROTOCOL"));
                        properties.put("PORTNUMBER", rs.getString("PORTNUMBER"));
                        String status = rs.getString("STATUS");
                        String moStatus = rs.getString("MOSTATUS");
                        // Only ACTIVE and STANDBY are recognised; every other status is DOWN. A
                        // null STATUS throws here, and the catch below skips just that row.
                        String serverStatus = status.equals("ACTIVE") ? "PRIMARY" : status.equals("STANDBY") ? "STANDBY" : "DOWN";
                        // LASTSERVINGSTATUS and the cache keep the status taken from
                        // FAILOVERDETAILS alone, before the managed-object override below can turn
                        // it into DOWN.
                        properties.put("LASTSERVINGSTATUS", new String(serverStatus));
                        updateLastProbeServingDetailsCache(id, rs.getString("HOSTNAME"), serverStatus);
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUMDetailsForID() :: ID [ {0} ] clear [ {1} ] moStatus [ {2} ]", new Object[]{id, SeverityInfo.getInstance().getClear(), moStatus});
                        // For probe rows, any managed-object status other than the clear severity
                        // shows the server as DOWN, even if FAILOVERDETAILS says ACTIVE or
                        // STANDBY. A missing managed object arrives here as "0" from the COALESCE
                        // and is compared the same way.
                        if (id != -1L && !Integer.toString(SeverityInfo.getInstance().getClear()).equals(String.valueOf(moStatus))) {
                            serverStatus = "DOWN";
                        }
                        // Probe rows whose managed-object status is "7" are left out of the result
                        // entirely. They still update the serving-status cache above.
                        if (id != -1L && moStatus != null && moStatus.equals("7")) {
                            continue;
                        }
                        String hostURL = "-";
                        String customerName = "-";
                        String serviceName = (FrameworkUtil.getProductName(FrameworkUtil.getProductId()) + (NmsUtil.isCentral ? " CENTRAL" : "")).trim();
                        if (NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) {
                            serviceName = "MSP Central";
                        }
                        serviceName = serviceName.replace("OPMPLUS", "OPMNEXUS");
                        try {
                            hostURL = String.format("%s://%s:%s", rs.getString("PROTOCOL"), rs.getString("HOSTNAME"), rs.getString("PORTNUMBER"));
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getFailoverProperties() :: Exception while forming the host url ", e);
                        }
                        // For probes, the customer and probe name come from OpmeeHandler and
                        // replace the product-based service name built above.
                        if (rs.getLong("ID") != -1L) {
                            long customerID = OpmeeHandler.getInstance().getCustomerIDForProbe(rs.getLong("ID"));
                            customerName = OpmeeHandler.getInstance().getCustomerName(String.valueOf(customerID));
                            serviceName = OpmeeHandler.getInstance().getProbeName(getString(rs.getLong("ID")));
                        }
                        properties.put("PROBENAME", serviceName);
                        properties.put("SERVERSTATUS", serverStatus);
                        properties.put("HOSTURL", hostURL);
                        properties.put("CUSTOMERNAME", customerName);
                        propertiesList.add(properties);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getFailoverProperties() :: Exception while getting the individual server details ", e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getFailoverProperties() :: Exception while getting the server details ", e);
            // An outer failure, such as the connection or query, discards any rows already built
            // and returns an empty list.
            return new ArrayList<Properties>();
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getFailoverProperties() :: propertiesList [ {0} ]", propertiesList);
        return propertiesList;
    }

    public void startHealthCheckInPeer(String serverMode) {
        // Records status 2000 for this server before sending subtask 100 to the peer.
        updateUMDetails(getCurrentServerId(), serverMode, 2000, "", "");
        Properties properties = new Properties();
        properties.setProperty("subTaskCode", String.valueOf(100));
        sendRequestToStandByServer(propertiesToString(properties), serverMode);
    }

    public void postUploadPPMProcess() {
        // Resets download tracking on every upload, so speeds and percentages from an earlier PPM
        // are not carried over.
        isResetInProgress.set(false);
        probePPMDownloadPercentage = new HashMap<>();
        ppmDownloadSpeed = new HashMap<>();
        postUpgradeCommunicationDownList = Collections.synchronizedList(new ArrayList<>());
        boolean isAPMOnlyUpgrade = isAPMOnlyUpgrade();
        if (isAPMOnlyUpgrade) {
            AppManagerUpgradeUtil.getInstance().updatePPMDownloadStatus();
        } else {
            updateUMDetails(-2L, null, 1000, "", "-");
            if (QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps())) {
                updateSelectedForUpgrade(getCurrentServerId(), true);
            } else {
                resetAllServiceSelection();
            }
        }

        // On Central with selective upgrade, health checks and probe distribution wait until
        // service selection is submitted. Otherwise they start right away.
        if (UpgradeSHCCommonUtil.getInstance().isCentral() && QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps())) {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.postUploadPPMProcess() :: Selective QPM upgrade detected - deferring Central validation and probe distribution until service selection is submitted.");
        } else {
            startHealthCheckInPeer(null);
            HealthCheckService.getInstance().startHealthCheckService(getStoredPPMProps().getProperty("PPM_NAME", ""));
            if (UpgradeSHCCommonUtil.getInstance().isCentral()) {
                // Probe distribution runs on its own thread so this call does not wait for it.
                Runnable runnable = () -> {
                    sendPPMDownloadRequestToProbe(0L);
                };
                Thread ppmDownloadRequestThread = new Thread(runnable, "PPMDownloadRequestThread");
                ppmDownloadRequestThread.start();
            }
        }


    }

    /**
     * The probe id is looked up once and kept. If the query fails or finds no Region row, it stays
     * -1 and the lookup is retried on the next call. Non-probe servers always get -1.
     */
    public long getCurrentServerId() {
        if (UpgradeSHCCommonUtil.getInstance().isProbe()) {
            if (currentProbeID == -1L) {
                try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("Select PROBEID from MANAGEDOBJECT where type = 'Region';"); ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        currentProbeID = rs.getLong(1);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while getting the probeID from DB ", e);
                }
            }
            return currentProbeID;
        } else {
            return -1L;
        }
    }

    /**
     * String.valueOf turns null into "null", so a null argument throws NumberFormatException here
     * and in getInt.
     */
    private long getLong(Object o) throws Exception {
        return Long.parseLong(String.valueOf(o));
    }

    private int getInt(Object o) throws Exception {
        return Integer.parseInt(String.valueOf(o));
    }

    /**
     * A null argument yields the string "null", not null.
     */
    private String getString(Object o) throws Exception {
        return String.valueOf(o);
    }

    public void handleMSPLinuxProbePPMStartupRequest(Properties properties) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.handleMSPLinuxProbePPMStartupRequest() :: properties [ {0} ]", properties);
        // All five keys are required. If any is missing, nothing is updated and nothing is logged
        // beyond the entry line.
        if (properties.containsKey("NATNAME") && properties.containsKey("NATPROTOCOL") && properties.containsKey("NATPORT") && properties.containsKey("PROBEID") && properties.containsKey("SERVERMODE")) {
            String sql = "UPDATE FAILOVERDETAILS SET HOSTNAME=?, PROTOCOL=?, PORTNUMBER=? WHERE ID=? AND SERVERMODE=?;";
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(sql)) {
                ps.setString(1, properties.getProperty("NATNAME"));
                ps.setString(2, properties.getProperty("NATPROTOCOL"));
                // A non-numeric NATPORT or PROBEID throws, and the catch below leaves the row
                // unchanged.
                ps.setInt(3, Integer.parseInt(properties.getProperty("NATPORT")));
                ps.setLong(4, Long.parseLong(properties.getProperty("PROBEID")));
                ps.setString(5, properties.getProperty("SERVERMODE"));
                ps.executeUpdate();
                // The cache is refreshed after the update so that later reads see the new NAT
                // host, protocol and port.
                updateFailoverPropertiesCache();
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.handleMSPLinuxProbePPMStartupRequest() :: Update completed for [ {0} ]", properties);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.handleMSPLinuxProbePPMStartupRequest() :: Exception while trying to update the linux probe details in central ", e);
            }
        }
    }

    public void updateSHCAnalyzerName(String analyzerName) {
        try {
            String key = "SHC_ANALYZER_NAME";
            Properties props = new Properties();
            Path path = Paths.get(UpgradeManagerConstants.PPM_PROPERTIES);
            try (BufferedReader reader = Files.newBufferedReader(path)) {
                props.load(reader);
            }
            if (props.containsKey(key)) props.remove(key);
            props.setProperty(key, analyzerName);
            // Properties.store rewrites the whole file with a timestamp comment. Any earlier
            // comments and the original key order are lost.
            try (BufferedWriter writer = Files.newBufferedWriter(path)) {
                props.store(writer, "");
            }
            LOGGER.log(Level.INFO, "The key [ {0} ] has been updated successfully", key);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating the server health check property ", e);
        }
    }

    /**
     * Returns null if building the request fails, so callers must check before using the
     * connection.
     */
    protected HttpURLConnection getHTTPURLConnection(String fromFileName, String serverType) {
        HttpURLConnection urlc = null;
        LOGGER.log(Level.INFO, "getHTTPURLConnection() :: Going to pull PPM file from peer server.");
        try {
            Properties fosDetails = getFosServerProperties(getCurrentServerId(), serverType);
            LOGGER.log(Level.INFO, "getHTTPURLConnection() :: pullFileFromPeerServer :: fosDetails [ {0} ]", fosDetails);
            String server = fosDetails.getProperty("HOSTNAME", "");
            String port = fosDetails.getProperty("PORTNUMBER", "");
            String protocol = fosDetails.getProperty("PROTOCOL", "");
            boolean isHTTPS = "https".equalsIgnoreCase(protocol);
            String params[] = {"operation=copyfile", "fileName=" + fromFileName};
            LOGGER.log(Level.INFO, "getHTTPURLConnection() :: Sending request to pull file from peer server with param [ {0} ] server [ {1} ] port [ {2} ] isHttps [ {3} ]", new Object[]{Arrays.asList(params), server, port, isHTTPS});
            urlc = BEFailOverManager.getInstance().sendRequestToRemoteServerForSPTransfer(server, port, params, "POST", isHTTPS, fromFileName);
            urlc.setRequestProperty("Content-Type", "application/octet-stream");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "getHTTPURLConnection() :: Exception while updating the server health check property ", ex);
        }
        return urlc;
    }

    public String getUMRemarks() {
        JSONArray jsonArray = new JSONArray();
        File productHome = new File(UpgradeManagerConstants.rootDir);

        // Handle APM upgrade failed remarks
        try {
            File apmUpgradeFailed = new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR + File.separator + "apm_plugin_upd_failed.txt");
            // The APM remark is added only when the failure marker file exists and App Manager is
            // installed.
            if (apmUpgradeFailed.exists() && CommonUtil.isAppManagerInstalled()) {
                File apmHomeDirectory = new File(AppManagerUpgradeUtil.Constants.APM_HOME_DIR);
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.getUMRemarks() :: APM upgrade failed remarks file exists at [ {0} ]", apmUpgradeFailed.getAbsolutePath());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ErrorCode", "APM_1000");
                jsonObject.put("ErrorMessage", "webclient.upgrade.manager.apm.upgrade.failed");
                jsonObject.put("ErrorPlaceHolders", "");
                jsonObject.put("Solution", "webclient.upgrade.manager.apm.upgrade.failed.solution");
                jsonObject.put("SolutionPlaceHolders", apmHomeDirectory.getCanonicalPath());
                jsonArray.put(jsonObject);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the APM upgrade failed remarks ", e);
        }

        // Handle FileSync verification failed remarks
        try {
            List<String> fileList = new ArrayList<>();
            boolean isUpgradeSyncFailed = ITOMFosUtil.getInstance().isUpgradeSyncFailed(fileList);
            if (isUpgradeSyncFailed) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.getUMRemarks() :: fileList :: [ {0} ]", fileList);
                // The display limit defaults to 5. A non-numeric value throws, and the catch below
                // drops the whole file-sync remark.
                int displayLimit = Integer.parseInt(System.getProperty("file.sync.failure.display.limit", "5"));
                int totalFiles = fileList.size();
                int count = Math.min(displayLimit, totalFiles);

                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    sb.append(i + 1).append(". ").append(fileList.get(i));
                    // With 8 files and limit 5, lines 1 to 5 are listed and the fifth ends with "
                    // + 3 other files".
                    if (i == count - 1 && totalFiles > displayLimit) {
                        sb.append("  + ").append(totalFiles - displayLimit).append(" other files");
                    }
                    sb.append("\n");
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ErrorCode", "FOS_1000");
                jsonObject.put("ErrorMessage", "webclient.upgrade.manager.filesync.failed");
                jsonObject.put("ErrorPlaceHolders", sb.toString());
                jsonObject.put("Solution", "webclient.upgrade.manager.filesync.failed.solution");
                jsonObject.put("SolutionPlaceHolders", productHome.getCanonicalPath());
                jsonArray.put(jsonObject);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the file sync failure remarks ", e);
        }

        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getUMRemarks() :: jsonArray [ {0} ]", jsonArray);
        return jsonArray.toString();
    }

    public boolean isUpgradeRemarksReq(long contextId, String serverMode) {
        boolean isUpgradeRemarksReq = false;
        try {
            int currentStatus = getInt(getUMDetailsForID(contextId, serverMode).get("STATUS"));
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.isUpgradeRemarksReq() :: currentStatus [ {0} ]", currentStatus);
            // Remarks are needed only for status 3800 or 3110. A missing STATUS becomes "null",
            // fails to parse and gives false.
            isUpgradeRemarksReq = currentStatus == 3800 || currentStatus == 3110;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking the upgrade remarks requirement ", e);
        }
        return isUpgradeRemarksReq;
    }

    public List<Properties> getUpgradeRemarksReq(long contextId, String serverMode) {
        List<Properties> upgradeRemarksList = new ArrayList<>();
        try {
            Properties umDetailsForID = getUMDetailsForID(contextId, serverMode);
            String remarks = getString(umDetailsForID.get("REMARKS"));
            // For status 3110 the remarks hold a Base64 encoded, serialized Properties instead of
            // a JSON array. This branch returns early, so the JSON parsing below never runs for
            // that status.
            if (getInt(umDetailsForID.get("STATUS")) == 3110) {
                if (remarks != null && !remarks.isEmpty()) {
                    // Remarks are stored with '.' in place of '+', so this restores '+' before
                    // Base64 decoding. For example, "ab.c" becomes "ab+c"; without it the decoder
                    // rejects the '.' and no remarks come back.
                    remarks = remarks.replaceAll("\\.", "+");
                    byte[] data = Base64.getDecoder().decode(remarks);
                    try (ITOMObjectInputStream ois = new ITOMObjectInputStream(new ByteArrayInputStream(data))) {
                        // A missing "preCheckFailureList" makes the loop throw. The outer catch
                        // then returns whatever list was built so far. Only ErrorCode,
                        // ErrorMessage and Solution are copied, and they are not run through
                        // placeholder formatting.
                        List<Properties> remarksList = (List<Properties>) ((Properties) ois.readObject()).get("preCheckFailureList");
                        for (Properties props : remarksList) {
                            Properties properties = new Properties();
                            properties.put("ErrorCode", props.getProperty("ErrorCode"));
                            properties.put("ErrorMessage", props.getProperty("ErrorMessage"));
                            properties.put("Solution", props.getProperty("Solution"));
                            upgradeRemarksList.add(properties);
                        }
                    }
                }
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.getUpgradeRemarksReq() :: upgrade remarks [ {0} ]", upgradeRemarksList);
                return upgradeRemarksList;
            }
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.getUpgradeRemarksReq() :: remarks [ {0} ]", remarks);

            if (remarks != null && !remarks.isEmpty()) {
                JSONArray jsonArray = new JSONArray(remarks);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // All five keys must be present. JSONObject.getString throws on a missing key,
                    // which ends parsing for the remaining entries.
                    String errorCode = obj.getString("ErrorCode");
                    String errorMessage = obj.getString("ErrorMessage");
                    String errorPlaceHolders = obj.getString("ErrorPlaceHolders");
                    String solution = obj.getString("Solution");
                    String solutionPlaceHolders = obj.getString("SolutionPlaceHolders");

                    Properties properties = new Properties();
                    properties.put("ErrorCode", errorCode);
                    properties.put("ErrorMessage", getParsedString(errorMessage, errorPlaceHolders));
                    properties.put("Solution", getParsedString(solution, solutionPlaceHolders));

                    upgradeRemarksList.add(properties);
                }
            }
        } catch (Exception e) {
            // Never returns null. On any failure, the entries collected before the error are
            // returned.
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUpgradeRemarksReq() :: Exception while getting the upgrade remarks ", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getUpgradeRemarksReq() :: upgradeRemarksList [ {0} ]", upgradeRemarksList);
        return upgradeRemarksList;
    }


    private String getParsedString(String message, String placeHolders) {
        String result = "";
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getParsedString() :: message [ {0} ] :: placeHolders [ {1} ]", new Object[]{message, placeHolders});
        try {
            // message is a resource key, placeholders are separated by " :: "
            Object[] placeHolderValues = placeHolders.split(" :: ");
            // Backslash pairs are collapsed before "\n" sequences become real newlines. Because of
            // this order, a doubled backslash followed by n also ends up as a newline.
            // MessageFormat treats single quotes in the resource text as escape characters.
            result = MessageFormat.format(NmsUtil.GetString(message), placeHolderValues).replace("\\\\", "\\").replace("\\n", "\n");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getParsedString() :: Exception while parsing the message [ {0} ]", message);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getParsedString() :: result [ {0} ]", result);
        return result;
    }

    /**
     * Deletes the older dependencies from upgrade manager folder
     */
    private void cleanupOlderDependents() {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupOlderDependents() :: Cleaning up older dependents");
            // All three deletions share one try block, so a failure on one folder skips the
            // folders after it.
            deleteFiles(new File(UpgradeManagerConstants.UM_DIR + File.separator + "dependents"));
            deleteFiles(new File(UpgradeManagerConstants.UM_DIR + File.separator + "jre"));
            deleteFiles(new File(UpgradeManagerConstants.UM_DIR + File.separator + "jre_shc"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.cleanupOlderDependents() :: Exception while cleaning up older dependents ", e);
        }
    }

    public void copyPPMFiles() {
        File sourceFolder = new File(ITOMDeltaAgentConstants.DELTA_PATCHES_DIR);
        File destFolder = new File(UpgradeManagerConstants.UM_DIR);

        try {
            if (!destFolder.exists()) {
                LOGGER.log(Level.INFO, "copyPPMFiles() :: destFolder {0} does not exist. Going to create.", destFolder.getAbsolutePath());
                destFolder.mkdirs();
            }
            // The match is case-insensitive, so ".PPM" files are included. listFiles returns null
            // when the patches directory is missing or is not a directory.
            File[] ppmFiles = sourceFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".ppm"));
            if (ppmFiles != null) {
                LOGGER.log(Level.INFO, "copyPPMFiles() :: No. of ppm files ::  {0}", ppmFiles.length);
                for (File ppmFile : ppmFiles) {
                    Path sourcePath = ppmFile.toPath();
                    Path destPath = Paths.get(destFolder.getAbsolutePath(), ppmFile.getName());
                    LOGGER.log(Level.INFO, "copyPPMFiles() :: Going to copy file {0}", ppmFile.getAbsolutePath());
                    // Overwrites a same-named file in the upgrade manager folder. An exception on
                    // one file stops copying of the remaining ones.
                    Files.copy(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
                    LOGGER.log(Level.INFO, "copyPPMFiles() :: File {0} copied successfully.", ppmFile.getName());
                    storePPMProps(null, ppmFile.getName(), true);
                }
            } else {
                LOGGER.log(Level.INFO, "copyPPMFiles() :: No ppm files found in the patches directory.");
            }
        } catch (Exception ex){
            LOGGER.log(Level.SEVERE, "copyPPMFiles() :: Exception while trying to copyPPMFiles for emergency patching ",ex);
        }
    }

    public void storeEmergencyPatchProps(Properties props) {
        try {
            File file = new File(ITOMDeltaAgentConstants.DELTA_PATCHES_DIR + File.separator + "patches.props");
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // Rewrites patches.props completely each time. Properties.store also writes the
                // comment line and a timestamp line.
                props.store(fos, "Emergency Patch Properties");
                LOGGER.log(Level.INFO, "storeEmergencyPatchProps() :: Emergency patch properties stored successfully at {0}", file.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "storeEmergencyPatchProps() :: Exception occurred while storing emergency patch properties", e);
        }
    }

    /**
     * Checks whether the emergency patch is applied manually and updates the status in DB
     */
    private void checkAndUpdateEmergencyPatchAppliedManually(){
        // Boolean.getBoolean reads a JVM system property, so this runs only off a probe and only
        // when -Dis.emergency.patch.applied.manually=true is set.
        if(!UpgradeSHCCommonUtil.getInstance().isProbe() && Boolean.getBoolean("is.emergency.patch.applied.manually")){
            LOGGER.log(Level.INFO,"checkAndUpdateEmergencyPatchAppliedManually() :: Going to check if emergency patch applied manually.");
            try{
                /**
                 * SELECT *
                 * FROM EEUpgradeDetails
                 * WHERE PROBEID = ? AND STATUS != 500;
                 */
                SelectQuery selectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));
                selectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));
                // Criteria comparator 0 is equality and 1 is inequality, matching the SQL above.
                // Only the presence of a matching row matters; the rows themselves are not read.
                selectQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), getCurrentServerId(), 0).and(new Criteria(new Column("EEUpgradeDetails", "STATUS"), 500, 1)));
                DataObject dataObject = DataAccess.get(selectQuery);
                Iterator<Row> statusRows = dataObject.getRows("EEUpgradeDetails");
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateEmergencyPatchAppliedManually() :: statusRows [ {0} ]",statusRows);
                if(statusRows.hasNext()){
                    LOGGER.log(Level.INFO,"checkAndUpdateEmergencyPatchAppliedManually() :: Emergency patch applied manually. Updating the status in DB.");
                    /**
                     * UPDATE EEUpgradeDetails
                     * SET STATUS = 500;
                     */
                    UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");
                    updateQuery.setUpdateColumn("STATUS", 500);
                    LOGGER.log(Level.INFO, "checkAndUpdateEmergencyPatchAppliedManually() :: updateQuery [ {0} ]",updateQuery);
                    DataAccess.update(updateQuery);
                    LOGGER.log(Level.INFO,"checkAndUpdateEmergencyPatchAppliedManually() :: Emergency patch applied manually. Updated the status in DB to DEFAULT for all services.");
                }
            } catch (Exception e){
                LOGGER.log(Level.SEVERE, "checkAndUpdateEmergencyPatchAppliedManually() :: Exception while checking the emergency patch applied manually", e);
            }
        }
    }

    private void cleanupJNANativeLibrary() {
        try {
            File jnaNativeLibDir = new File(UpgradeManagerConstants.rootDir + File.separator + "temp" + File.separator + "jna");
            // Canonical paths let the loaded DLL be matched even when the property holds a
            // relative or differently written path.
            String jnaNativeLoaded = System.getProperty("jnidispatch.path") == null ? null : new File(System.getProperty("jnidispatch.path")).getCanonicalPath();
            // Locale.ENGLISH keeps lowercasing independent of the default locale; under a Turkish
            // locale, "WINDOWS" would not lowercase to "windows".
            boolean isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).contains("windows");
            if (isWindows && jnaNativeLibDir.exists() && jnaNativeLibDir.isDirectory()) {
                // Matches names like "jna123.dll"; other DLLs in the folder are left untouched.
                File[] dllFiles = jnaNativeLibDir.listFiles((dir, name) -> name.matches("jna\\d+\\.dll"));
                if (dllFiles != null) {
                    for (File dllFile : dllFiles) {
                        // Compared case-insensitively because Windows paths are case-insensitive.
                        // The DLL this JVM has loaded is locked and is never deleted here.
                        if(jnaNativeLoaded != null && !jnaNativeLoaded.isEmpty() && dllFile.getCanonicalPath().equalsIgnoreCase(jnaNativeLoaded)) {
                            LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupJNANativeLibrary() :: Skipping deletion of JNA DLL: "+dllFile.getAbsolutePath()+" as it is in use.");
                        } else if (dllFile.delete()) {
                            LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupJNANativeLibrary() :: Deleted JNA DLL: "+dllFile.getAbsolutePath());
                        } else {
                            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.cleanupJNANativeLibrary() :: Failed to delete JNA DLL: "+dllFile.getAbsolutePath());
                            // A DLL that cannot be deleted now, typically one locked by another
                            // process, is queued for deletion when the JVM exits.
                            dllFile.deleteOnExit();
                        }
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupJNANativeLibrary() :: Either current service is linux or JNA native library directory does not exist: "+jnaNativeLibDir.getAbsolutePath());
            }
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.cleanupJNANativeLibrary() :: Exception while cleaning up JNA native library", e);
        }
    }

    /**
     * Sends the DR service upgrade status so the UI can be updated.
     */
    private void updateDRUpgradeStatus() {
        try {
            boolean checkStatus;
            /*
             * The loop below repeatedly retrieves the upgrade status of the other servers
             * and sends it to the UI.
             * It stops when none of the other servers reports a status that still needs tracking.
             */

            do {
                // Reset on every pass. Another pass runs only if some other server reported a
                // tracked status other than 3700 or 3100. Those two are still sent once but do not
                // keep the loop alive.
                checkStatus = false;
                /*
                 * SELECT *
                 * FROM EEUpgradeDetails
                 * WHERE PROBEID = ?;
                 */

                SelectQuery statusSelectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));
                statusSelectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));
                statusSelectQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), getCurrentServerId(), 0));
                DataObject statusDataObject = DataAccess.get(statusSelectQuery);
                Iterator<Row> statusRows = statusDataObject.getRows("EEUpgradeDetails");
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateDRUpgradeStatus() :: statusRows [ {0} ]", statusRows);

                while (statusRows.hasNext()) {
                    Row row = statusRows.next();
                    int status = getInt(row.get("STATUS"));
                    String serverMode = String.valueOf(row.get("SERVERMODE"));
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateDRUpgradeStatus() :: serverMode [ {0} ] status [ {1} ]", new Object[]{serverMode, status});
                    // The current server's own row is skipped; only other server modes are
                    // reported.
                    if (serverMode.equals(getCurrentServerMode())) {
                        continue;
                    }
                    /*
                     * Only the other servers with status 3500, 3400, 3700, 3100, 3110 or 3800 are sent to the UI
                     */

                    if (status == 3500 || status == 3400 || status == 3700 || status == 3100 || status == 3110 || status == 3800) {
                        long serviceID = getCurrentServerId();
                        Properties properties = new Properties();
                        Properties severProperties = getUMDetailsForID(serviceID, serverMode);
                        /**
                         * Adding ppm status so that the web-socket client receives it along with the status
                         */
                        properties.put("SERVERMODE", serverMode);
                        properties.put("ppmStatus", getMasterStatus());
                        sendStatusToUI(severProperties, properties, serviceID);
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateDRUpgradeStatus() :: Sending status to UI for serverMode [ {0} ]", serverMode);
                        /*
                         * Keep checking unless the status is 3700 or 3100
                         */

                        if (status != 3700 && status != 3100) {
                            checkStatus = true;
                        }
                    }
                }
                try {
                    /**
                     * The below VM property sets the delay (in seconds) between checks of the upgrade
                     * status of the other server from DB.
                     */
                    Thread.sleep(Integer.parseInt(System.getProperty("um.dr.status.check.delay", "10")) * 1000L);
                } catch (InterruptedException ie) {
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateDRUpgradeStatusInterrupted during sleep", ie);
                    // Restores the interrupt flag for the caller and stops polling.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            while (checkStatus);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateDRUpgradeStatus() :: Exception while checking the DR service upgrade status ", e);
        }
    }

    public void syncUpgradeRemarksForMaintenance() {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.syncUpgradeRemarksForMaintenance() :: Going to sync upgrade remarks for maintenance");
        try {
            String remarks = getUMRemarks();
            // Remarks must parse as a JSON array; anything else throws and is only logged. Details
            // are sent only when the array has at least one entry.
            if (remarks != null && !remarks.isEmpty() && !new JSONArray(remarks).isEmpty()) {
                //If remarks are not empty and this server is not the primary, then send additional server details to active node
                Properties serverDetails = getFosServerProperties(getCurrentServerId(), getCurrentServerMode());
                // A missing SERVERSTATUS counts as not primary, so the details are still sent.
                if(!"PRIMARY".equals(serverDetails.get("SERVERSTATUS"))) {
                    sendAdditionalServerDetailsToActiveNode();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.syncUpgradeRemarksForMaintenance() :: Exception while syncing upgrade remarks for maintenance ", e);
        }
    }

    private String getPeerDCServiceIP(){
        /**
         * select IP from FOSNODEDETAILS;
         */

        String query = "select IP from FOSNODEDETAILS;";
        String peerDCServiceIP = "";
        try {
            String currentServerIP = ITOMFosUtil.getInstance().getCurrentServerIP();
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query); ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    String ip = resultSet.getString("IP");
                    // Takes the first IP that differs from this server's IP, ignoring case.
                    // Returns "" when no other node exists or on any error. A row with a null IP
                    // throws and also leaves "".
                    if (!ip.equalsIgnoreCase(currentServerIP)) {
                        peerDCServiceIP = ip;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getPeerDCServiceIP() :: Exception while fetching peer DC service ip ", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getPeerDCServiceIP() :: Peer DC service IP [ {0} ]", peerDCServiceIP);
        return peerDCServiceIP;
    }

    public boolean isOldFOSecondary() {
        // True only in an OpManager FOS setup when the current server mode is not active.
        boolean isOldFOSecondary = BEFailOverManager.getInstance().isOpmFos() && !isServerActive(getCurrentServerMode());
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.isOldFOSecondary() :: isOldFOSecondary [ {0} ]", isOldFOSecondary);
        return isOldFOSecondary;
    }

    public boolean isAPMOnlyUpgrade() {
        // Absent key defaults to false; "TRUE" in any letter case counts as true.
        boolean isAPMOnlyUpgrade = "true".equalsIgnoreCase(getStoredPPMProps().getProperty("IS_UPGRADE_FOR_APM_ALONE", "false"));
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.isAPMOnlyUpgrade() :: isAPMOnlyUpgrade [ {0} ]", isAPMOnlyUpgrade);
        return isAPMOnlyUpgrade;
    }

    public void addUserSessionLocale(String wsId, String sessionLocale) {
        // Blank ids or locales are ignored, so getUserSessionLocale falls back to en_US for them.
        if (wsId != null && !wsId.isEmpty() && sessionLocale != null && !sessionLocale.isEmpty()) {
            sessionUserLocaleMap.put(wsId, sessionLocale);
        }
    }

    public String getUserSessionLocale(String wsId) {
        if (wsId != null && !wsId.isEmpty() && sessionUserLocaleMap.containsKey(wsId)) {
            return sessionUserLocaleMap.get(wsId);
        }
        return "en_US";
    }

    private Properties getUpdatedPropsForWS(Properties serverProps, Properties probeStatus, String sessionUserLocale, long id) {
        Properties updatedProbeStatus = new Properties();
        Properties updatedServerProps = new Properties();
        try {
            // Working on copies leaves the caller's serverProps and probeStatus unmodified. On an
            // exception, the copy of probeStatus is returned, possibly without an entry for id.
            updatedServerProps.putAll(serverProps);
            updatedProbeStatus.putAll(probeStatus);
            String originalDescription = getString(updatedServerProps.get("ORIGINALDESCRIPTION"));
            int status = getInt(updatedServerProps.get("STATUS"));
            String probeName = getString(updatedServerProps.get("PROBENAME"));
            String description = getNMSResourceBundleValue(originalDescription, sessionUserLocale, status, probeName);
            updatedServerProps.put("DESCRIPTION", description);
            // The result is keyed by id (autoboxed to Long). An empty or null locale falls back to
            // en_US for the client payload, but the description lookup receives the locale as
            // given.
            updatedProbeStatus.put(id, getClient(updatedServerProps, sessionUserLocale == null || sessionUserLocale.isEmpty() ? "en_US" : sessionUserLocale, true));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUpdatedPropsForWS() :: Exception while updating the properties for web socket ", e);
        }
        return updatedProbeStatus;
    }

    public boolean getAllowStandaloneProbeUpgrade() {
        // Allowed either through DistributedProbeUtil or by setting the JVM system property
        // -Dum.allow.standalone.probe.upgrade=true.
        boolean isAllowed = DistributedProbeUtil.isBlockedAtPreCheckWithCentralUpgraded() || Boolean.getBoolean("um.allow.standalone.probe.upgrade");
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getAllowStandaloneProbeUpgrade() :: Getting the allowStandaloneProbeUpgrade as [ {0} ]", isAllowed);
        return isAllowed;
    }

	public void updateBuildDetailsInDB(String probeName, String serverMode, String buildNumber, String buildVersion) {
		try {
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateBuildDetailsInDB() :: Going to update the build details in DB for probeName [ {0} ] serverMode [ {1} ] buildNumber [ {2} ] buildVersion [ {3} ]", new Object[] {probeName,serverMode,buildNumber,buildVersion});
			UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");
			
			Criteria idCriteria = new Criteria(new Column("EEUpgradeDetails", "PROBEID"),OpmeeHandler.getInstance().getProbeIDForProbeName(probeName), 0);
			Criteria serverModeCriteria = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"),serverMode, 0);
			updateQuery.setCriteria(idCriteria.and(serverModeCriteria));
			updateQuery.setUpdateColumn("BUILD_NUMBER",buildNumber);
			updateQuery.setUpdateColumn("BUILD_VERSION",buildVersion);
			
			
			// The update runs as the generated SQL text, and no parameters are bound to the
			// statement. Failures are only logged, so callers get no signal.
			String plainUpdateQuery = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForUpdate(updateQuery.getTableName(), updateQuery.getUpdateColumns(), updateQuery.getCriteria());
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateBuildDetailsInDB() :: Going to execute update [ {0} ]", plainUpdateQuery);
			
			try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(plainUpdateQuery)) {
				ps.executeUpdate();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateBuildDetailsInDB() :: Exception while updating the build details in DB ", e);
		}
	}

	private String getUpgradeFailureRemarks() {
		
		File file = new File(UpgradeManagerConstants.UPGRADE_FAILURE_REMARKS_FILE);
		
		String content = "";
		
		if(!file.exists() || !file.isFile()) {
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.getUpgradeFailureRemarks() :: The upgrade failure remarks file is not found at the location :: [ {0} ]",file.getAbsolutePath());
			return content;
		}
		
		// If the file cannot be read, this empty list is still encoded. The result is then a
		// non-empty string holding an empty failure list, not "".
		List<Properties> preCheckFailureList = new ArrayList<>();
		
		try (ITOMObjectInputStream inputStream = new ITOMObjectInputStream(new FileInputStream(file.getAbsolutePath()))) {
			
			inputStream.setClassName(Properties.class.getName());
			// The file must hold a serialized Properties whose "ErrorDetailsList" entry is a List.
			preCheckFailureList = (List)((Properties) inputStream.readObject()).get("ErrorDetailsList");
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUpgradeFailureRemarks() :: Exception occurred while reading the upgrade failure remarks file ", e);
		}

		Properties properties = new Properties();
		properties.put("preCheckFailureList",preCheckFailureList);
		
		try(ByteArrayOutputStream baos = new ByteArrayOutputStream();ObjectOutputStream stringOutputStream = new ObjectOutputStream(baos)){
			stringOutputStream.writeObject(properties);
			content = Base64.getEncoder().encodeToString(baos.toByteArray());
			// Base64's '+' is swapped for '.', which standard Base64 never emits, so a reader must
			// map '.' back to '+' before decoding.
			content = content.replaceAll("\\+", ".");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUpgradeFailureRemarks() :: Exception occurred while reading the upgrade failure remarks ", e);
		} finally {
			// The remarks file is read only once: it is deleted whether or not reading or encoding
			// succeeded. If deletion fails, deleteOnExit removes it when the JVM exits.
			boolean isDeleted = file.delete();
			if(!isDeleted) {
				file.deleteOnExit();
			}
		}
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.getUpgradeFailureRemarks() :: content [ {0} ]",content);
		return content;
	}

	private void startUpgradeRetryChecker() {
		
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.startUpgradeRetryChecker() :: Starting upgrade retry request handler thread.");
		
		// Each poll's exceptions are logged and polling continues. The loop ends only when an
		// upgrade is started or the thread is interrupted.
		Runnable task = () -> {

			while (true) {

				HttpURLConnection urlc = null;
				
				try {

					Properties requestProp = new Properties();
					requestProp.put("requestType", "3");

					urlc = RegionalUpgradeManagerUtil.getInstance()
							.getConnection("/servlet/UpgradeManagerServlet", requestProp);

					PPMObject ppmObject = new PPMObject();
					ppmObject.setId(1100);

					byte[] ppmData = PPMObject.serializeObject(ppmObject);

					try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(bos);) {
						// The body is framed as a 4-byte big-endian length followed by the
						// serialized object, so the receiver reads the length first.
						dos.writeInt(ppmData.length);
						dos.write(ppmData);
						dos.flush();
						byte[] data = bos.toByteArray();
						
						try(OutputStream os = urlc.getOutputStream()){
							os.write(data);
							os.flush();
						}
					}
					
					// The body must be fully written before getInputStream, which sends the
					// request and waits for the response.
					try(InputStream is = urlc.getInputStream()){
						
						PPMObject receivedppmObject = PPMObject.deSerializeObject(is);

						if (receivedppmObject != null && receivedppmObject.getId() == 1200) {

							String ppmName = getStoredPPMProps().getProperty("PPM_NAME", "");

							if (ppmName != null && !ppmName.isEmpty()) {

								LOGGER.log(Level.INFO,
										"UpgradeManagerUtil.startUpgradeRetryChecker() :: Retry response received. Starting upgrade with PPM :: {0}",
										ppmName);

								File file = new File(UpgradeManagerConstants.UM_UPGRADE_FAILED);
								// The failure marker from the blocked attempt is removed before
								// the retried upgrade starts.
								if (file.exists()) {
									boolean isDeleted = file.delete();
									if (!isDeleted) {
										file.deleteOnExit();
									}
								}
								startUpgrade(ppmName, UpgradeSHCCommonUtil.getInstance().isProbe(), isFosService(), true, false, null);
								// Once a retry has started the upgrade, the polling thread ends.
								// It does not keep polling.
								return;
							} else {
								LOGGER.log(Level.WARNING,
										"UpgradeManagerUtil.startUpgradeRetryChecker() :: Retry response received but no PPM found to start the upgrade.");
							}
						} else {
							LOGGER.log(Level.INFO,
									"UpgradeManagerUtil.startUpgradeRetryChecker() :: No retry request found.");
						}
					}
					

				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,
							"UpgradeManagerUtil.startUpgradeRetryChecker() :: Exception in checkForRetryRequest", e);
				} finally {
					if (urlc != null) {
						urlc.disconnect();
					}
				}

				try {
					// The interval is given in minutes by the system property and defaults to 5,
					// so 5 * 60 * 1000 = 300000 ms. A non-numeric value throws
					// NumberFormatException out of the task and ends the thread.
					Thread.sleep(Integer.parseInt(System.getProperty("upgrade.retry.request.check", "5")) * 60 * 1000L);
				} catch (InterruptedException e) {
					// Restores the interrupt flag before the thread ends.
					Thread.currentThread().interrupt();
					LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.startUpgradeRetryChecker() :: Upgrade retry request handler thread interrupted" ,e);
					return;
				}
			}
		};

		Thread retryThread = new Thread(task, "UpgradeRetryThread");
		retryThread.start();
	}

	public boolean checkForProbeUpgradeRetry(long probeId) {
		
		boolean retryUpgradeForProbe = false;
		try {
			retryUpgradeForProbe = probeUpgradeRetryRequest.contains(probeId);
			
			if(retryUpgradeForProbe) {
				// probeId is boxed to Long here. This selects List.remove(Object), so the entry is
				// removed by value, not by index. A true result is therefore returned only once
				// for each id that was added.
				probeUpgradeRetryRequest.remove(probeId);
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkForProbeUpgradeRetry() :: Exception while checking for probe upgrade retry ", e);
		}
		
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkForProbeUpgradeRetry() :: probeId [ {0} ] retryUpgradeForProbe [ {1} ]",new Object[] {probeId,retryUpgradeForProbe});
		
		return retryUpgradeForProbe;
	}

	private boolean isStandaloneProbeUpgrade() {
		boolean isStandaloneProbeUpgrade = false;
		
		try {
			String isOPMStandaloneProbeUpgrade = getStoredPPMProps().getProperty("IS_STANDALONE_PROBE_UPGRADE");
			String isAPMStandaloneProbeUpgrade = AppManagerUpgradeUtil.getInstance().getStoredPPMProperties().getProperty("IS_STANDALONE_PROBE_UPGRADE");
			// This is true only on a probe and only if either stored property set says "true",
			// ignoring case. A missing property counts as false.
			isStandaloneProbeUpgrade = UpgradeSHCCommonUtil.getInstance().isProbe() && ("true".equalsIgnoreCase(isOPMStandaloneProbeUpgrade) || "true".equalsIgnoreCase(isAPMStandaloneProbeUpgrade));
		}  catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isStandaloneProbeUpgrade() :: Exception while checking for standalone probe upgrade ",e);
		}
		
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.isStandaloneProbeUpgrade() :: isStandaloneProbeUpgrade [ {0} ]",isStandaloneProbeUpgrade);
		return isStandaloneProbeUpgrade;
	}

	public void sendAdditionalServerDetailsToActiveNode() {
		try {

			String apmServerType = CommonUtil.getAPMservertype();

			if (apmServerType == null) {
				// Without this placeholder, string concatenation would send the literal text
				// "null".
				apmServerType = "NOT INSTALLED";
			}

			String[] params = {
					"operation=syncUpgradeManagerAdditionalServerDetails",
					"serverID=" + getCurrentServerId(),
					"serverMode=" + getCurrentServerMode(), "buildNumber=" + NmsWrapperUtil.getBuildNumber(),
					"lastUpgradeTime="+ getLastUpgradeTime(getCurrentServerMode()),
					"apmPluginBuildNumber="
							+ CommonUtil.fetchBuildNumber(),
					"isApmPluginCompatible=" + AppManagerProcess.isApmPluginCompatible(), "umRemarks=" + getUMRemarks(),
					"apmPluginServerMode=" + apmServerType, "buildVersion=" + OpManagerUtil.getInstance().getBuildVersion()
			};

			LOGGER.log(Level.INFO, "UpgradeManagerUtil.sendAdditionalServerDetailsToActiveNode() :: params [ {0} ]",
					params);
			sendDataToActiveServer(params);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"UpgradeManagerUtil.sendAdditionalServerDetailsToActiveNode() :: Exception while sending additional server details to active node ",
					e);
		}
	}

	public boolean isSpecificProbeUpgradeRetryReq(String contextId, String serverMode) {
		boolean isSpecificProbeUpgradeRetry = false;

		try {
			
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.isSpecificProbeUpgradeRetryReq() :: contextId [ {0} ] :: serverMode [ {1} ]",
					new Object[] { contextId, serverMode });

			if (UpgradeSHCCommonUtil.getInstance().isCentral()) {

				// contextId must be numeric. Otherwise NumberFormatException is caught and false
				// is returned. -1 is never treated as a probe id.
				long probeId = Long.parseLong(contextId);
				if (probeId != -1) {
					
					Properties probeInfo = getUMDetailsForID(probeId, serverMode);
					LOGGER.log(Level.INFO, "UpgradeManagerUtil.isSpecificProbeUpgradeRetryReq() :: probeInfo [ {0} ]",probeInfo);
					
					// Only a probe whose recorded status is 3110 is eligible for a retry. A
					// missing row or a missing STATUS leaves the result false.
					if (probeInfo != null && probeInfo.containsKey("STATUS")
							&& getInt(probeInfo.get("STATUS")) == 3110) {
						
						// The status is moved off 3110 and the id is cached, so the retry is
						// reported once to checkForProbeUpgradeRetry.
						updateUMDetails(probeId, serverMode, 3400, "", "");
						// Cache the probe id so that checkForProbeUpgradeRetry can pick up the retry
						probeUpgradeRetryRequest.add(probeId);
						isSpecificProbeUpgradeRetry = true;
					}

				}

			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"UpgradeManagerUtil.sendAdditionalServerDetailsToActiveNode() :: Exception while checking for processing the specific probe upgrade retry request ",
					e);
		}

		LOGGER.log(Level.INFO, "UpgradeManagerUtil.isSpecificProbeUpgradeRetryReq() :: isSpecificProbeUpgradeRetry [ {0} ]", isSpecificProbeUpgradeRetry);
		
		return isSpecificProbeUpgradeRetry;
	}

	private void checkAndInvokeProbeUpgradeRetryListener() {
		
		try {
			
			if(UpgradeSHCCommonUtil.getInstance().isProbe()) {
				
				boolean isProbeUpgradeBlocked = DistributedProbeUtil.isBlockedAtPreCheckWithCentralUpgraded();
				
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndInvokeProbeUpgradeRetryListener() :: isProbeUpgradeBlocked [ {0} ]", isProbeUpgradeBlocked);
				
				if(isProbeUpgradeBlocked) {
					
					String centralBuildNumberStr = DistributedProbeUtil.getCentralBuildNumber();
					
					int centralBuildNumber = 0;
					// A missing BUILD_NUMBER gives -1, and a missing central build leaves 0, so
					// neither case can match. The checker starts only when central already runs
					// the exact build of the stored PPM. For example, central 1234 with PPM 1234
					// starts it, but PPM 1233 does not.
					int probeUpgradeBuildNumber = getInt((getStoredPPMProps().getProperty("BUILD_NUMBER","-1")));
					
					if(centralBuildNumberStr != null && !centralBuildNumberStr.isEmpty()) {
						centralBuildNumber = Integer.parseInt(centralBuildNumberStr.trim());
					}
					
					LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndInvokeProbeUpgradeRetryListener() :: centralBuildNumber [ {0} ] :: probeUpgradeBuildNumber [ {1} ]",new Object[]{centralBuildNumber,probeUpgradeBuildNumber});
					
					if(centralBuildNumber != 0 && centralBuildNumber == probeUpgradeBuildNumber) {
						
						// Regional properties are initialised before the checker thread makes its
						// first request.
						HealthCheckService.getInstance().initializeRegionalProps();
						startUpgradeRetryChecker();
					}
					
				}
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndInvokeProbeUpgradeRetryListener() :: Exception occurred while validating the probe upgrade retry listener ",e);
		}
	}

	/**
	 * Both upgrade marker files are removed. A file that cannot be deleted now is scheduled for
	 * deletion at JVM exit.
	 */
	private void cleanupResidualUMTouchFiles() {

		try {
			File file = new File(UpgradeManagerConstants.UM_UPGRADE_FAILED);
			if (file.exists()) {
				boolean isDeleted = file.delete();
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupResidualUMTouchFiles() :: file path [ {0} ] :: deletion status [ {1} ]",new Object[] {file.getAbsolutePath(),isDeleted});
				if (!isDeleted) {
					file.deleteOnExit();
				}
			}

			file = new File(UpgradeManagerConstants.UPGRADE_FAILURE_REMARKS_FILE);
			if (file.exists()) {
				boolean isDeleted = file.delete();
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupResidualUMTouchFiles() :: file path [ {0} ] :: deletion status [ {1} ]",new Object[] {file.getAbsolutePath(),isDeleted});
				if (!isDeleted) {
					file.deleteOnExit();
				}
			}
			
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupResidualUMTouchFiles() :: The residual touch files were cleaned up successfully");

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"UpgradeManagerUtil.cleanupResidualUMTouchFiles() :: Exception occurred while cleaning up the residual touch files ",
					e);
		}
	}
	
	private boolean isCurrentUpgradeBlockedAtPreCheck() {
		
		boolean isCurrentUpgradeBlockedAtPreCheck = false;
		try {
			
			// On a probe, only a standalone probe upgrade looks up its own status. Any other probe
			// always gets false.
			if(!UpgradeSHCCommonUtil.getInstance().isProbe() || isStandaloneProbeUpgrade()) {
				
				Properties probeInfo=getUMDetailsForID(getCurrentServerId(),getCurrentServerMode());
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.isCurrentUpgradeBlockedAtPreCheck() :: probeInfo [ {0} ]",probeInfo );
				
				if(probeInfo!=null && probeInfo.containsKey("STATUS") && getInt(probeInfo.get("STATUS")) == 3110) {
					isCurrentUpgradeBlockedAtPreCheck=true;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isCurrentUpgradeBlockedAtPreCheck() :: Exception occurred while checking the current upgrade status " ,e);
		}
	
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.isCurrentUpgradeBlockedAtPreCheck() :: isCurrentUpgradeBlockedAtPreCheck [ {0} ]" ,isCurrentUpgradeBlockedAtPreCheck);
		return isCurrentUpgradeBlockedAtPreCheck;
	}
	
	/**
	 * An empty map means the upgrade is not blocked at pre-check or no PPM build is stored. When
	 * present, values are strings.
	 */
	public Map checkAndGetUpgradePreCheckBlockDetails() {
		
		Map toRet = new HashMap();
		
		try {
			
			boolean isUpgradeBlockedAtPreCheck = getInstance().isCurrentUpgradeBlockedAtPreCheck();
			// A missing BUILD_NUMBER gives -1, and no details are returned. A non-numeric value
			// throws, is logged, and leaves the map empty.
			long buildNumber = Long.parseLong(getStoredPPMProps().getProperty("BUILD_NUMBER","-1"));
			
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndGetUpgradePreCheckBlockDetails() :: isUpgradeBlockedAtPreCheck [ {0} ] :: buildNumber [ {1} ]",new Object[] {isUpgradeBlockedAtPreCheck,buildNumber});
			
			if(buildNumber != -1 && isUpgradeBlockedAtPreCheck) {
				toRet.put("isUpgradeBlockedAtPreCheck", String.valueOf(getInstance().isCurrentUpgradeBlockedAtPreCheck()));
				toRet.put("ppmBuildNumber", String.valueOf(buildNumber));
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndGetUpgradePreCheckBlockDetails() :: Exception occurred while checking the upgrade pre-check blocked status ",e);
		}
		
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndGetUpgradePreCheckBlockDetails() :: toRet [ {0} ]",toRet);
		return toRet;
	}

	public String getCurrentDBType() {
		// PostgreSQL is always reported as "POSTGRESQL". Other databases use the name from
		// getDBType(true).
		return ITOMDBParamUtil.getInstance().isPgSQL() ? ("POSTGRESQL")
				: ITOMDBParamUtil.getInstance().getDBType(true);
	}

	/**
	 * JDBC parameter indices start at 1, so params[0] binds to index 1. A null array binds
	 * nothing.
	 */
	private void setParameters(PreparedStatement ps, Object... params) throws Exception {

		if (params != null) {

			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
		}
	}
    
    /**
     * Runs the update once and, on any exception, once more with a newly fetched connection. If
     * the second attempt also fails, the exception is rethrown. The count returned comes from
     * whichever attempt succeeded.
     */
    private int executeUpdateWithRetry(String query, Object... params) throws Exception {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.executeUpdateWithRetry() :: Executing update with retry :: Query [ {0} ]", query);
        int updateCount = 0;
        try (PreparedStatement preparedStatement = NmsUtil.relapi.getConnection().prepareStatement(query)) {
            setParameters(preparedStatement, params);
            updateCount = NmsUtil.relapi.executeUpdate(preparedStatement);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.executeUpdateWithRetry() :: Exception while executing update, retrying with a new connection ", e);
            try (PreparedStatement preparedStatement = NmsUtil.relapi.getConnection().prepareStatement(query)) {
                setParameters(preparedStatement, params);
                updateCount = NmsUtil.relapi.executeUpdate(preparedStatement);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.executeUpdateWithRetry() :: Exception while retrying update execution ", ex);
                throw ex;
            }
        }
        return updateCount;
    }

    public void updateLastServingProbesDetails(Properties props) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateLastServingProbesDetails() :: Going to update the last serving probe details with properties [ {0} ]", props);
        try {
            if(props == null) {
                LOGGER.log(Level.WARNING, "UpgradeManagerUtil.updateLastServingProbesDetails() :: Properties is either null or empty. Hence, skipping update.");
                return;
            }
            // A missing count means zero entries, so an empty Properties updates nothing. A
            // non-numeric count throws and is only logged.
            String countStr = props.getProperty("LAST_SERVING_PROBE_COUNT", "0");
            int count = Integer.parseInt(countStr);
            String sql = "UPDATE FailOverDetails SET STATUS = ? WHERE ID = ? AND HOSTNAME = ?";
            for (int i = 0; i < count; i++) {
                String hostname = props.getProperty("LAST_SERVING_PROBE_" + i + "_HOSTNAME", "");
                String lastServingStatus = props.getProperty("LAST_SERVING_PROBE_" + i + "_STATUS", "");
                // Every entry uses the same top-level ProbeID. A missing or non-numeric ProbeID
                // throws here, which ends the loop in the outer catch, and only entries already
                // written stay updated.
                long probeId = Long.parseLong(props.getProperty("ProbeID", ""));
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateLastServingProbesDetails() :: Updating STATUS to [{0}] for PROBEID [{1}] and HOSTNAME [{2}]", 
                    new Object[]{lastServingStatus, probeId, hostname});
                executeUpdateWithRetry(sql, new Object[]{lastServingStatus, probeId, hostname});
                // This is reached only after the update returns without throwing, so the cache
                // never gets ahead of a failed write.
                updateLastProbeServingDetailsCache(probeId, hostname, lastServingStatus);
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateLastServingProbesDetails() :: Exception occurred while updating last serving probe details ", e);
        }
    }

    /**
     * Returns false to block the upgrade. Only DOWN nodes can block. Under selective upgrade,
     * unselected nodes are ignored, and a node may be skipped only when both the global and the
     * per-node skip flags are set. Any exception also blocks.
     */
    public boolean preValidateCommunication() {
        boolean status = true;
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.preValidateCommunication() :: Going to check the communication status before starting the upgrade");
            this.performUpgradeManagerDBSync();
            // Reads the shared static list after the sync call, so this check sees whatever that
            // sync left there.
            List<Properties> currentUMDetails = failoverProperties;
            if(currentUMDetails == null || currentUMDetails.isEmpty()) {
                // With no known servers there is nothing to block on.
                return true;
            }
            boolean canSkip = canSkipProbeUpgrade();
            boolean isSelective = QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps());
            for( Properties properties : currentUMDetails) {
                String serverStatus = getString(properties.get("SERVERSTATUS"));
                if(!"DOWN".equalsIgnoreCase(serverStatus)) {
                    continue;
                }
                if(isSelective && !isSelectedForUpgrade(getLong(properties.get("ID")))) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.preValidateCommunication() :: Ignoring down node not selected for upgrade [ {0} ]", properties);
                    continue;
                }
                // A missing flag becomes the string "null", which parses as false, so the node is
                // treated as not skippable.
                boolean isSkipEnabledForNode = Boolean.parseBoolean(String.valueOf(properties.get("UPGRADESKIPENABLED")));
                if(canSkip && isSkipEnabledForNode) {
                    continue;
                }    
                status = false;
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.preValidateCommunication() :: Blocking upgrade due to non-skippable down node [ {0} ]", properties);
                break;
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.preValidateCommunication() :: Exception while validating the communication status :: ", e);
            status = false;
        } 
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.preValidateCommunication() :: Communication validation status [ {0} ]", status);
        return status;
    }

    public void syncCurrentUMDetails(Long contextID) {
        try {
            // The master status is fetched once and shared by every probe's message.
            List<String> ppmStatus = getMasterStatus();
            for( Properties serverProps : getCurrentUMDetails() ) {
                Properties probeStatus = new Properties();
                probeStatus.put("SERVERMODE", serverProps.getProperty("SERVERMODE", ""));
                probeStatus.put("ppmStatus", ppmStatus);
                // A missing PROBEID parses "null" and throws, which stops the remaining probes in
                // the outer catch.
                long probeId = Long.parseLong(String.valueOf(serverProps.get("PROBEID")));
                // A null contextID sends status for every probe; otherwise only the matching probe
                // is sent.
                if(contextID != null && probeId != contextID) {
                    continue;
                }
                this.sendStatusToUI(serverProps, probeStatus, probeId);
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.syncCurrentUMDetails() :: Exception occurred while syncing current UM details :: ", e);
        }
    }

    private void resetFileSyncStatusForRetry() {
        try {
            File fileSyncFailurePropFile = new File(PureUtils.rootDir + File.separator + FOSConstants.FileSyncDetails.FAILURE_DETAILS_PROP_FILE);
            if (fileSyncFailurePropFile.exists()) {
                Properties fileSyncProps = new Properties();
                try (FileInputStream fis = new FileInputStream(fileSyncFailurePropFile)) {
                    fileSyncProps.load(fis);
                }
                // Only the value 100 is rewritten to 1. Any other value, a missing key (read as 0)
                // or a missing file leaves the file untouched.
                int currentStatus = Integer.parseInt(fileSyncProps.getProperty("fos.filesync.reSyncStatus", "0"));
                if(currentStatus == 100) {
                    fileSyncProps.setProperty("fos.filesync.reSyncStatus", String.valueOf(1));
                    // Rewrites the whole file with the loaded keys plus the changed one.
                    // Properties.store does not keep comments that were in the original file.
                    try (FileOutputStream fos = new FileOutputStream(fileSyncFailurePropFile)) {
                        fileSyncProps.store(fos, "Reset status to RETRY_MIRRORING for resync retry");
                    }
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.resetFileSyncStatusForRetry() :: Status reset from RESYNC_FAILED to YET_TO_START");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.resetFileSyncStatusForRetry() :: Exception occurred while resetting file sync status for retry ", e);
        }
    }

    public String exportUMDetailsAsPDF() {
        String fileName = null;
        try {
            List<Properties> currentUMDetails = getCurrentUMDetails();
            if(currentUMDetails == null || currentUMDetails.isEmpty()) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.exportUMDetailsAsPDF() :: Server details are not available to export the report. Hence, skipping the export.");
                return null;
            }
            // PROBEID is compared as text, so "10" sorts before "9". This sorts the list returned
            // by getCurrentUMDetails in place.
            currentUMDetails.sort(Comparator
                .comparing( (Properties properties ) -> 
                     String.valueOf(properties.get("PROBEID"))
                )
                .thenComparing(
                    (Properties properties) -> 
                        String.valueOf(properties.get("SERVERSTATUS"))
                )
            );
            String reportName = "UMDetails_" + System.currentTimeMillis() + ".pdf";
            fileName = NmsUtil.AIM_ROOT + "temp" + File.separator + reportName;
            // The path is checked before anything is written, and a failed check returns null with
            // no file created.
            if (!ReportUtil.getInstance().checkLFI(fileName, "Temp Reports")) {
                LOGGER.log(Level.WARNING, "UpgradeManagerUtil.exportUMDetailsAsPDF() :: File path doesn't match with directory path");
                return null;
            }
            List<String> masterStatus = getMasterStatus();
            // When any probe upload failed, the last column shows Description instead of the
            // plugin build number, in both the header and the rows.
            boolean showDescription = masterStatus.contains("any_probe_upload_failed");
            PDFUtil pdfUtil = new PDFUtil();
            Document pdfDoc = new Document(PageSize.A3, 10, 10, 40, 20);
            PdfWriter writer = PdfWriter.getInstance(pdfDoc, new FileOutputStream(fileName));
            writer.setPageEvent(new PdfEventHelper(pdfDoc, pdfUtil.getPDFFont(), pdfUtil.getPDFHeaderFont(), pdfUtil.getHeaderFontStyle(), "Upgrade Manager Report"));
            pdfDoc.open();
            BaseFont bFont = pdfUtil.getPDFFont();
            BaseFont boldBFont = pdfUtil.getPDFHeaderFont();
            int boldStyle = pdfUtil.getHeaderFontStyle();
            float tableWidth = 90f;
            Color cellBorder = new Color(218, 222, 224);
            Font subGridHeaderFont = new Font(boldBFont, 8.5f, boldStyle, new Color(49, 46, 46));
            Font subGridValueFont = new Font(bFont, 8.5f, Font.NORMAL, new Color(49, 46, 46));
            Font remarkValueFont = new Font(bFont, 8f, Font.ITALIC, new Color(80, 80, 90));
            Color subGridHeaderBg = new Color(224, 228, 235);
            Color rowEvenBg = new Color(248, 249, 250);
            Color rowOddBg = new Color(238, 241, 245);
            // Relative widths 17+20+9+9+11+14+20 add up to 100 across the seven header columns.
            PdfPTable overviewTable = createPDFTable(7, new int[]{17, 20, 9, 9, 11, 14, 20}, tableWidth, 10f, 15f);
            String[] overviewHeaders = {"Name", "Server", "Server Type", "Version", "Database Type", "Last Upgraded Time", showDescription ? "Description" : "Application Manager Plugin"};
            for (String hdr : overviewHeaders) {
                // Border 2 is Rectangle.BOTTOM, so header cells draw only a bottom rule.
                overviewTable.addCell(createPDFCell(hdr, subGridHeaderFont, subGridHeaderBg, cellBorder, 6f, 0.8f, 2, 1, com.lowagie.text.Element.ALIGN_LEFT));
            }
            // The header row repeats on every page the table spans.
            overviewTable.setHeaderRows(1);

            int rowIndex = 0;
            for (Properties serverProps : currentUMDetails) {
                String probeName = String.valueOf(serverProps.getOrDefault("PROBEDISPLAYNAME", serverProps.getOrDefault("PROBENAME", "-")));
                String serverMode = String.valueOf(serverProps.getOrDefault("SERVERMODE", "-"));
                String serverStatus = String.valueOf(serverProps.getOrDefault("SERVERSTATUS", "-"));
                String hostUrl = String.valueOf(serverProps.getOrDefault("HOSTURL", "-"));
                int status = getInt(serverProps.get("STATUS"));
                String description = String.valueOf(serverProps.getOrDefault("DESCRIPTION", "-"));
                String remarks = String.valueOf(serverProps.getOrDefault("REMARKS", ""));
                String probeId = String.valueOf(serverProps.getOrDefault("PROBEID", "-1"));
                String buildVersion = String.valueOf(serverProps.getOrDefault("BUILD_VERSION", "-"));
                String dbType = String.valueOf(serverProps.getOrDefault("DBTYPE", "-"));
                String lastUpgradeTime = getFormattedLastUpgradeTime(String.valueOf(serverProps.getOrDefault("LASTUPGRADETIME", "-")));
                String pluginBuildNumber = String.valueOf(serverProps.getOrDefault("PLUGINBUILDNUMBER", "-"));
                Color rowBg = (rowIndex % 2 == 0) ? rowEvenBg : rowOddBg;
                rowIndex++;
                String[] rowValues = {probeName, hostUrl, serverStatus, buildVersion, dbType, lastUpgradeTime, showDescription ? description : pluginBuildNumber};
                for (String val : rowValues) {
                    overviewTable.addCell(createPDFCell(val, subGridValueFont, rowBg, null, 5.5f, 0, Rectangle.NO_BORDER, 1, -1));
                }
                List<Properties> failureDetails = decodeRemarksForReport(remarks, status, probeId, serverMode);
                if (failureDetails != null && !failureDetails.isEmpty()) {
                    // The row counter also advances for each failure block, so a block takes the
                    // next stripe colour and the following server row alternates against it. For
                    // example, server row 0 is even, its failures use index 1 (odd), and the next
                    // server row is index 2 (even).
                    rowBg = (rowIndex % 2 == 0) ? rowEvenBg : rowOddBg;
                    // Columns 1 and 5 are empty spacers that indent the three data columns inside
                    // the full-width row.
                    PdfPTable nested = createPDFTable(5, new int[]{3, 14, 43, 37, 3}, 100f, 0f, 0f);
                    nested.addCell(createPDFCell("", subGridHeaderFont, subGridHeaderBg, null, 0f, 0f, Rectangle.NO_BORDER, 1, -1));
                    for (String hdr : new String[]{"Error Code", "Error Message", "Solution"}) {
                        nested.addCell(createPDFCell(hdr, subGridHeaderFont, subGridHeaderBg, cellBorder, 5f, 0.8f, 2, 1, com.lowagie.text.Element.ALIGN_LEFT));
                    }
                    nested.addCell(createPDFCell("", subGridHeaderFont, subGridHeaderBg, null, 0f, 0f, Rectangle.NO_BORDER, 1, -1));
                    for (Properties prop : failureDetails) {
                        String errorCode = prop.getProperty("ErrorCode", "");
                        String errorMessage = prop.getProperty("ErrorMessage", "");
                        String solution = prop.getProperty("Solution", "");
                        nested.addCell(createPDFCell("", remarkValueFont, rowBg, null, 0f, 0f, Rectangle.NO_BORDER, 1, -1));
                        for (String val : new String[]{errorCode, errorMessage, solution}) {
                            nested.addCell(createPDFCell(val, remarkValueFont, rowBg, rowBg, 4.5f, 0.4f, Rectangle.NO_BORDER, 1, -1));
                        }
                        nested.addCell(createPDFCell("", remarkValueFont, rowBg, null, 0f, 0f, Rectangle.NO_BORDER, 1, -1));
                    }
                    PdfPCell wrapCell = new PdfPCell(nested);
                    // Spans all overview columns so the failure block sits under its server row as
                    // one full-width row.
                    wrapCell.setColspan(overviewHeaders.length);
                    wrapCell.setPadding(0);
                    wrapCell.setBorder(Rectangle.NO_BORDER);
                    wrapCell.setBackgroundColor(rowBg);
                    overviewTable.addCell(wrapCell);
                    rowIndex++;
                }
            }
            pdfDoc.add(overviewTable);
            pdfDoc.close();
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.exportUMDetailsAsPDF() :: Consolidated PDF generated successfully at [ {0} ]", fileName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.exportUMDetailsAsPDF() :: Exception while generating consolidated UM details report :: ", e);
            // Any failure after the name was built still returns null, so callers cannot get back
            // a path for a report that failed.
            fileName = null;
        }
        return fileName;
    }

    /**
     * Never returns null. The result is empty for blank or "null" remarks and for unlisted
     * statuses. On a decode failure it keeps whatever entries were added before the exception.
     * Statuses 700/750/775/800 and 3110 carry a Base64 serialized Properties under different list
     * keys, while 3800 carries a JSON array.
     */
    private List<Properties> decodeRemarksForReport(String remarks, int status, String probeId, String serverMode) {
        List<Properties> failureDetails = new ArrayList<>();
        try {
            if (remarks == null || remarks.isEmpty() || "null".equalsIgnoreCase(remarks)) {
                return failureDetails;
            }
            if (status == 700 || status == 750 || status == 800 || status == 775) {
                // The stored remarks have '+' replaced by '.', so it is restored before decoding;
                // without this, Base64 decoding rejects the '.' characters.
                String decoded = remarks.replaceAll("\\.", "+");
                byte[] data = Base64.getDecoder().decode(decoded);
                try (ITOMObjectInputStream ois = new ITOMObjectInputStream(new ByteArrayInputStream(data))) {
                    List<Properties> remarksList = (List<Properties>) ((Properties) ois.readObject()).get("healthCheckFailureList");
                    if (remarksList != null) {
                        for (Properties prop : remarksList) {
                            Properties entry = new Properties();
                            entry.put("ErrorCode", prop.getProperty("ErrorCode", ""));
                            entry.put("ErrorMessage", prop.getProperty("ErrorMessage", ""));
                            entry.put("Solution", prop.getProperty("Solution", ""));
                            failureDetails.add(entry);
                        }
                    }
                }
            } else if (status == 3110) {
                String decoded = remarks.replaceAll("\\.", "+");
                byte[] data = Base64.getDecoder().decode(decoded);
                try (ITOMObjectInputStream ois = new ITOMObjectInputStream(new ByteArrayInputStream(data))) {
                    List<Properties> remarksList = (List<Properties>) ((Properties) ois.readObject()).get("preCheckFailureList");
                    if (remarksList != null) {
                        for (Properties prop : remarksList) {
                            Properties entry = new Properties();
                            entry.put("ErrorCode", prop.getProperty("ErrorCode", ""));
                            entry.put("ErrorMessage", prop.getProperty("ErrorMessage", ""));
                            entry.put("Solution", prop.getProperty("Solution", ""));
                            failureDetails.add(entry);
                        }
                    }
                }
            } else if (status == 3800) {
                // JSON entries carry separate placeholder strings that getParsedString merges into
                // the message and the solution.
                JSONArray jsonArray = new JSONArray(remarks);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    Properties entry = new Properties();
                    entry.put("ErrorCode", obj.optString("ErrorCode", ""));
                    entry.put("ErrorMessage", getParsedString(obj.optString("ErrorMessage", ""), obj.optString("ErrorPlaceHolders", "")));
                    entry.put("Solution", getParsedString(obj.optString("Solution", ""), obj.optString("SolutionPlaceHolders", "")));
                    failureDetails.add(entry);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "UpgradeManagerUtil.decodeRemarksForReport() :: Exception decoding remarks for probeId [ {0} ] serverMode [ {1} ]", new Object[]{probeId, serverMode});
        }
        return failureDetails;
    }

    /**
     * Column widths are relative. A width array whose length differs from numColumns makes
     * setWidths throw; that is logged, and the table keeps equal widths. A null or empty array
     * also leaves widths equal.
     */
    private static PdfPTable createPDFTable(int numColumns, int[] columnWidths, float widthPercentage, float spacingBefore, float spacingAfter) {
        PdfPTable table = new PdfPTable(numColumns);
        table.setWidthPercentage(widthPercentage);
        if (columnWidths != null && columnWidths.length > 0) {
            try {
                table.setWidths(columnWidths);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.createPDFTable() :: Exception while setting column widths", e);
            }
        }
        table.setSpacingBefore(spacingBefore);
        table.setSpacingAfter(spacingAfter);
        return table;
    }

    /**
     * A null bg or borderColor keeps the library default. Colspan 1 or less is not applied, and a
     * negative alignment keeps the default alignment.
     */
    private static PdfPCell createPDFCell(String text, Font font, Color bg, Color borderColor, float padding, float borderWidth, int border, int colspan, int horizontalAlignment) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        if (bg != null) {
            cell.setBackgroundColor(bg);
        }
        cell.setPadding(padding);
        if (borderColor != null) {
            cell.setBorderColor(borderColor);
        }
        cell.setBorderWidth(borderWidth);
        cell.setBorder(border);
        if (colspan > 1) {
            cell.setColspan(colspan);
        }
        if (horizontalAlignment >= 0) {
            cell.setHorizontalAlignment(horizontalAlignment);
        }
        return cell;
    }

    public void forwardFileSyncNotificationToCentral(int reSyncStatus, String standby) {
        try{
            Properties notiProperties = new Properties();
            notiProperties.setProperty("RE_SYNC_STATUS", String.valueOf(reSyncStatus));
            // Properties rejects a null value, so a null standby throws here and nothing is sent.
            notiProperties.setProperty("STANDBY_IP", standby);
            com.me.opmanager.extranet.remote.communication.fw.DataObject dObj = DataObjectUtil.getDataObject(notiProperties, true);
            dObj.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
            ITOMEEDataTransfer.getInstance().sendData("HA_RESYNC_STATUS_UPDATE", dObj, 614, null, 1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.forwardFileSyncNotificationToCentral() :: Exception while forwarding file sync notification to central",e);
        }
    }

    /**
     * This method helps to find the server mode of a server by probeId and hostname
     *
     * @param probeId  probe id to which the server belongs
     * @param hostName hostname of the server
     * @return server mode (or server status when no mode is stored) as string, empty if not found
     */
    public String findServerModeByProbeIdAndHostName(long probeId, String hostName) {

        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: probeId [ {0} ] :: hostName [ {1} ]", new Object[]{probeId, hostName});

            for (Properties properties : getCurrentUMDetails()) {

                long rowProbeId;
                // A row whose PROBEID cannot be read as a long is skipped, so one bad row does not
                // stop the scan of the others.
                try {
                    rowProbeId = getLong(properties.get("PROBEID"));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: Exception occurred while parsing probe id ", e);
                    continue;
                }
                if (rowProbeId != probeId) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: rowProbeId [ {0} ] does not match probeId [ {1} ] :: skipping row", new Object[]{rowProbeId, probeId});
                    continue;
                }

                String rowHostName = (String) properties.get("HOSTNAME");
                // A null hostName never matches, so the method returns "" for it. A matched row
                // with neither SERVERMODE nor SERVERSTATUS does not end the search, and later rows
                // with the same probe and host are still checked.
                if (hostName != null && hostName.equals(rowHostName)) {
                    String mode = (String) properties.get("SERVERMODE");
                    if (mode != null) {
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: Found SERVERMODE [ {0} ] for probeId [ {1} ] :: hostName [ {2} ]", new Object[]{mode, probeId, hostName});
                        return mode;
                    }
                    String status = (String) properties.get("SERVERSTATUS");
                    if (status != null) {
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: SERVERSTATUS [ {0} ] for probeId [ {1} ] :: hostName [ {2} ]", new Object[]{status, probeId, hostName});
                        return status;
                    }
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: Matched row for probeId [ {0} ] :: hostName [ {1} ] but SERVERMODE and SERVERSTATUS both absent", new Object[]{probeId, hostName});
                } else {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: hostName [ {0} ] does not match rowHostName [ {1} ] :: skipping row", new Object[]{hostName, rowHostName});
                }
            }
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: No matching row found for probeId [ {0} ] :: hostName [ {1} ] :: returning empty string", new Object[]{probeId, hostName});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: Exception while finding server mode", e);
        }
        // Reached both when no row matches and when an exception occurs, so callers cannot tell
        // these cases apart.
        return "";
    }

    /**
     * This method helps to update the HA resync status in the central DB, or forwards it to central when running on a probe
     *
     * @param reSyncStatus status of reSync
     * @param standby      standby server host name
     */
    public void updateHAStatusInCentralDB(int reSyncStatus, String standby) {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateHAStatusInCentralDB() :: reSyncStatus [ {0} ] :: standby [ {1} ]", new Object[]{reSyncStatus, standby});

            // On a probe, nothing is written locally and the status is passed on to central.
            if (UpgradeSHCCommonUtil.getInstance().isProbe()) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateHAStatusInCentralDB() :: Forwarding resycn status to central");
                forwardFileSyncNotificationToCentral(reSyncStatus, standby);
            } else {
                long currentServerId = getCurrentServerId();
                String standbyServerMode = findServerModeByProbeIdAndHostName(currentServerId, standby);

                // The HA status is written only when the current upgrade status is 3900 (the value
                // updateHAResyncStatus stores for reSyncStatus 1) or a file resync has failed. Any
                // other state leaves the UM details untouched and skips the sync.
                if (getServerUpgradeStatus(currentServerId, standbyServerMode) == 3900 || isFileResyncFailed(currentServerId, standbyServerMode)) {
                    updateHAResyncStatus(currentServerId, standbyServerMode, reSyncStatus);

                    // The sync runs only after the status update in the same branch, so the synced
                    // details include the new resync status.
                    syncCurrentUMDetails(currentServerId);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateHAStatusInCentralDB() :: Exception while updating HA status in central DB", e);
        }
    }

    /**
     * This method maps the reSync status to an upgrade status and stores it in the UM details
     *
     * @param probeId      probe id to which the server belongs
     * @param serverMode   server mode of the server
     * @param reSyncStatus status of reSync
     */
    public void updateHAResyncStatus(long probeId, String serverMode, int reSyncStatus) {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateHAResyncStatus() :: probeId [ {0} ] :: serverMode [ {1} ] :: reSyncStatus [ {2} ]", new Object[]{probeId, serverMode, reSyncStatus});

            // MIN_VALUE marks that no mapping was found and is checked before the update. The
            // mapping is 1 to 3900, 0 to 500 and 100 to 3800.
            int status = Integer.MIN_VALUE;
            // An empty mode is what findServerModeByProbeIdAndHostName returns when no row
            // matches, so an unknown standby never triggers an update.
            if (serverMode == null || serverMode.trim().isEmpty()) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateHAResyncStatus() :: serverMode is null or empty for probeId [ {0} ] :: skipping update", probeId);
                return;
            }
            // Unknown reSync values leave status at MIN_VALUE and skip the update
            if (reSyncStatus == 1) {
                status = 3900;
            } else if (reSyncStatus == 0) {
                status = 500;
            } else if (reSyncStatus == 100) {
                status = 3800;
            }

            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateHAResyncStatus() :: probeId [ {0} ] :: serverMode [ {1} ] :: status [ {2} ]", new Object[]{probeId, serverMode, status});

            if (status != Integer.MIN_VALUE) {
                updateUMDetails(probeId, serverMode, status, "", "");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateHAResyncStatus() :: Exception while updating HA resync status", e);
        }
    }

    public void cleanupOldProbeUMLogFolders() {
        try {
            File probeUMLogDir = new File(UpgradeManagerConstants.PROBE_UMLOG_DIR);
            if (!probeUMLogDir.exists() || !probeUMLogDir.isDirectory()) {
                return;
            }

            File[] buildFolders = probeUMLogDir.listFiles(File::isDirectory);
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupOldProbeUMLogFolders() :: Found {0} build folders in probe UM log directory.", buildFolders != null ? buildFolders.length : 0);
            // listFiles returns null if the directory cannot be read. With 10 or fewer build
            // folders nothing is removed.
            if (buildFolders == null || buildFolders.length <= 10) {
                return;
            }

            // Newest first; the 10 most recently modified folders are kept
            Arrays.sort(buildFolders, Comparator.comparingLong(File::lastModified).reversed());
            // Only indices from 10 upward are deleted. For example, with 13 folders the three
            // oldest (indices 10, 11 and 12) are removed.
            for (int index = 10; index < buildFolders.length; index++) {
                File oldFolder = buildFolders[index];
                boolean deleted = deleteDirectory(oldFolder);
                if (deleted) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupOldProbeUMLogFolders() :: Deleted old probe UM log folder :: {0}", oldFolder.getAbsolutePath());
                } else {
                    LOGGER.log(Level.WARNING, "UpgradeManagerUtil.cleanupOldProbeUMLogFolders() :: Failed to delete old probe UM log folder :: {0}", oldFolder.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "UpgradeManagerUtil.cleanupOldProbeUMLogFolders() :: Exception occurred while cleaning up old probe UM log folders", e);
        }
    }

    /**
     * Deletes the whole tree under directory and reports whether it is gone. Files already missing
     * are ignored through deleteIfExists.
     */
    private boolean deleteDirectory(File directory) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.deleteDirectory() :: Attempting to delete directory :: {0}", directory);

        if (directory == null) {
            return false;
        }

        Path root = directory.toPath();
        try {
            // walkFileTree visits children before postVisitDirectory, so files are removed before
            // their directory. An entry that cannot be visited stays behind, its parent's delete
            // then throws, and the walk stops at the catch below.
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    LOGGER.log(Level.WARNING, "UpgradeManagerUtil.deleteDirectory() :: Unable to visit for deletion :: {0}", file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.deleteIfExists(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "UpgradeManagerUtil.deleteDirectory() :: Exception occurred while deleting directory", e);
        }

        // Success is judged by whether the root still exists, not by exceptions. A partial delete
        // therefore returns false, and a root that was already absent returns true.
        return !Files.exists(root);
    }

    /**
     * Each file is deleted on its own, so a missing or undeletable keystore does not stop the
     * removal of the instance config.
     */
    public void cleanupPatchVerifiers() {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupPatchVerifiers() :: Going to cleanup patch verifiers");

            File keystore = new File(UpgradeManagerConstants.rootDir + File.separator + "conf" + File.separator + "calvodex.keystore");
            if (keystore.exists()) {
                boolean deleted = keystore.delete();
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupPatchVerifiers() :: Keystore file deletion status [ {0} ]", deleted);
            }
            File instanceConfig = new File(UpgradeManagerConstants.rootDir + File.separator + "conf" + File.separator + "um_instance.config");
            if (instanceConfig.exists()) {
                boolean deleted = instanceConfig.delete();
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupPatchVerifiers() :: Instance config file deletion status [ {0} ]", deleted);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.cleanupPatchVerifiers() :: Exception occurred while cleaning up patch verifiers ", e);
        }
    }

    private boolean isOPMWithAPMUpgrade() {
        // Only a value of "true", in any letter case, enables this. A missing property counts as
        // false.
        boolean isOPMWithAPMUpgrade = "true".equalsIgnoreCase(getStoredPPMProps().getProperty("OPM_WITH_APM_UPGRADE", "false"));
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.isOPMWithAPMUpgrade() :: isOPMWithAPMUpgrade [ {0} ]", isOPMWithAPMUpgrade);
        return isOPMWithAPMUpgrade;
    }
}
