package com.calvodex.itom.upgrade.handlers;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.OpmStartupUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class UpgradeManagerUtil {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
    private static List<Long> probeUpgradeRetryRequest = null;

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
}
