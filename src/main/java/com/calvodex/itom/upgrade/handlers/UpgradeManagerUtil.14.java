package com.calvodex.itom.upgrade.handlers;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentConstants;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.opmanager.OpManagerService;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeManagerUtil {

	private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
	
	private static AtomicBoolean isResetInProgress = null;

	private static List<Properties> failoverProperties = null;
	
	private static List<Long> postUpgradeCommunicationDownList = null;

	protected int ppmDownloadRequestedProbeCount = 0;
	
	private static ConcurrentHashMap<Long, Map<String, String>> lastProbeServingDetailsCache = null;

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

}
