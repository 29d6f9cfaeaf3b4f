package com.calvodex.itom.upgrade.handlers;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.appmanager.AppManagerProcess;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeManagerUtil {

	private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

	/**
	 * Shared by all instances. isSpecificProbeUpgradeRetryReq adds a probe id here, and
	 * checkForProbeUpgradeRetry consumes it.
	 */
	private static List<Long> probeUpgradeRetryRequest = null;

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
	
}
