package com.calvodex.itom.upgrade.handlers;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.appmanager.AppManagerProcess;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

/**
 * Keeps the EEUpgradeDetails rows in step with the failover details and pushes each server's
 * upgrade status to the UI. Rows are keyed by PROBEID and SERVERMODE together.
 */
public class UpgradeManagerUtil {
	private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
	
	/**
	 * Shared by all instances. While set, updateUMDetails drops statuses 600 to 3050 inclusive.
	 */
	private static AtomicBoolean isResetInProgress = null;
	/**
	 * Replaced whole on each refresh. The getters read it as is, so it must be loaded with
	 * updateFailoverPropertiesCache first.
	 */
	private static List<Properties> failoverProperties = null;
	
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
					properties.setProperty("SERVERMODE", serverMode);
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
	 
}
