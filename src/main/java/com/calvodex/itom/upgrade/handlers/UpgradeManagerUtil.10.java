package com.calvodex.itom.upgrade.handlers;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.framework.um.UMCertificateUtil;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class UpgradeManagerUtil {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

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


}
