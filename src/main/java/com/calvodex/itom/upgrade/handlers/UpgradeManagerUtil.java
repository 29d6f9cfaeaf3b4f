package com.calvodex.itom.upgrade.handlers;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentConstants;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentUtil;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;

public class UpgradeManagerUtil {
	private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
	
	private static volatile UpgradeManagerUtil upgradeManagerUtil = null;
	
	public static String currentServerMode 	= null;

	public static String activeServerMode 	= null;
	private static Map<String, List<Double>> ppmDownloadSpeed = null;
	
	private static AtomicBoolean isResetInProgress = null;
	
	private static AtomicBoolean stopFosListener = null;
	private static final AtomicBoolean IS_PATCH_RECOVERY_IN_PROGRESS = new AtomicBoolean(false);
	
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
	
	private static List<Long> probeUpgradeRetryRequest = null;
	
	protected int ppmDownloadRequestedProbeCount = 0;

	private static Map<Long, String> probePPMDownloadPercentage = null;
	
	private static Map<String, String> sessionUserLocaleMap = null;
	
	private static Map<String, PropertyResourceBundle> resourceBundleMap = null;
	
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


}
