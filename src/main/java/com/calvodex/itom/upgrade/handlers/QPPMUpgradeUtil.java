package com.calvodex.itom.upgrade.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.enterprise.dc.DCManager;
import com.adventnet.la.enterprise.startup.StartUPUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.framework.um.UMCertificateUtil;
import com.adventnet.me.opmanager.operations.server.ppmaudit.QPMAuditUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nfaee.util.CollectorDetails;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlParser;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentConstants;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckProcessor;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.hotswap.HotSwapHandlerImpl;
import com.calvodex.itom.upgrade.hotswap.HotswapEngine;
import com.calvodex.itom.upgrade.hotswap.HotswapPolicy;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/***
 *
 * QPPM Upgrade Utility.
 *
 * Handles the QPPM upgrade process - supports selective instance upgrade
 *
 */

public class QPPMUpgradeUtil {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    private static volatile QPPMUpgradeUtil qppmUpgradeUtil = null;

    private static final String EMERGENCY_PATCH_CONFIG_FILE = "emergencyPatchConfig.properties";
    private static final String ALLOW_SERVICE_SELECTION_PROPERTY = "allow.service.selection";

    // system properties carrying the details of the QPM validation failure
    private static final String QPM_FAILURE_CODE_PROPERTY = "qpm.validation.failure.code";
    private static final String QPM_FAILURE_MESSAGE_PROPERTY = "qpm.validation.failure.message";
    private static final String QPM_FAILURE_PARAMS_PROPERTY = "qpm.validation.failure.params";
    // overall text message
    private static final String QPM_FAILURE_REASON_PROPERTY = "qpm.validation.failure.reason";
    // every failure, as records joined by the record separator
    private static final String QPM_FAILURES_PROPERTY = "qpm.validation.failures";
    // ctrl chars used to split the params, the fields of a record and the records
    private static final String QPM_FAILURE_PARAM_SEPARATOR = String.valueOf((char) 0x01);
    /**
     * Layout of one record in the failures property: code, message template and joined params,
     * separated by 0x02. The params are joined by 0x01, and records are joined by 0x03. For
     * example: code<0x02>template<0x02>p1<0x01>p2<0x03>code2<0x02>...
     */
    private static final String QPM_FAILURE_FIELD_SEPARATOR = String.valueOf((char) 0x02);
    private static final String QPM_FAILURE_RECORD_SEPARATOR = String.valueOf((char) 0x03);
    private static final String QPM_FAILURE_SOLUTION_TEMPLATE = "Please contact our support team with the SIF for further assistance.";
    /**
     * Codes that report the patch as already applied rather than as a validation failure.
     */
    private static final List<String> QPM_ALREADY_APPLIED_CODES = Arrays.asList("QPM_1004", "ALREADY_APPLIED");

    // top band key that surfaces the classes the hotswap could not revert
    private static final String HOTSWAP_REVERT_FAILURE_BAND_KEY = "QPMHotswapRevertFailure";

    /**
     * These fields hold the last hotswap applied in this JVM. They are cleared only by a revert
     * that does not throw.
     */
    private static volatile List<String> qpmHotswappedClasses = new ArrayList();
    private static volatile File qpmHotswappedPpmFile = null;

    /**
     * Static method to get the instance.
     *
     * @return QPPMUpgradeUtil instance.
     */
    public static synchronized QPPMUpgradeUtil getInstance() {
        // The method is synchronized, so concurrent first calls create a single instance.
        if (qppmUpgradeUtil == null) {
            qppmUpgradeUtil = new QPPMUpgradeUtil();
        }
        return qppmUpgradeUtil;
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private QPPMUpgradeUtil(){
    }

    /**
     * Method to check if the upgrading instance is QPPM or not,
     *
     * @param storedProperties   Properties to be checked.
     * @return true if the upgrading instance is QPPM, false otherwise.
     */
    public boolean isQPPMUpgrade(Properties storedProperties){
        // Null or empty properties are never a QPPM upgrade. PATCH_TYPE is compared
        // case-insensitively.
        boolean isQPPMUpgrade = storedProperties != null && !storedProperties.isEmpty()
                        && storedProperties.getProperty("PATCH_TYPE", "").equalsIgnoreCase("QUICK FIX PPM");
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isQPPMUpgrade() :: isQPPMUpgrade [ {0} ]", isQPPMUpgrade);
        return isQPPMUpgrade;
    }

    /**
     * Method to check if selective upgrade is enabled or not.
     *
     * @param storedProperties   Properties to be checked.
     * @return true if selective upgrade is enabled, false otherwise.
     */
    public boolean isSelectiveUpgradeEnabled(Properties storedProperties){
        if(!isQPPMUpgrade(storedProperties)) {
            return false;
        }
        // Either emergency flag disables the selective flow unless the emergency patch config opts
        // in. This is checked before the APM plugin check, so an opted-in emergency patch can
        // still be disabled by an APM plugin patch.
        if(("true".equalsIgnoreCase(storedProperties.getProperty("IS_EMERGENCY_PATCH_UPGRADE", "false")) ||
                "true".equalsIgnoreCase(storedProperties.getProperty("IS_EMERGENCY_PATCH", "false"))) &&
                !isServiceSelectionAllowedForEmergencyPatch()) {
            LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isSelectiveUpgradeEnabled() :: Emergency Patch without service-selection opt-in - selective flow disabled (automatic all-services).");
            return false;
        }
        boolean isSelectiveUpgradeEnabled = true;
        // an APM plugin patch is upgraded on all the services, so the selective flow is disabled
        if (new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR + File.separator + "ppm.properties").exists()
                && AppManagerUpgradeUtil.getInstance().isAPMPluginUpgrade()) {
            // Both conditions are needed: the APM ppm.properties file must exist and the APM
            // plugin upgrade check must agree.
            LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isSelectiveUpgradeEnabled() :: APM plugin patch present - selective flow disabled (automatic all-services).");
            return false;
        }
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isSelectiveUpgradeEnabled() :: isSelectiveUpgradeEnabled [ {0} ]", isSelectiveUpgradeEnabled);
        return isSelectiveUpgradeEnabled;
    }

    /**
     * Checks the {@code conf/emergencyPatchConfig.properties} file for the
     * {@code allow.service.selection} flag, which lets an emergency patch opt in to the selective
     * (per-instance) upgrade. The file is read on every call.
     *
     * @return    true if the file declares {@code allow.service.selection=true}, false otherwise
     *            (also when absent or unreadable)
     */
    public boolean isServiceSelectionAllowedForEmergencyPatch() {
        File configFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + EMERGENCY_PATCH_CONFIG_FILE);
        if (!configFile.exists()) {
            return false;
        }
        Properties props = new Properties();
        // The file is read fresh on every call, so editing it takes effect without a restart. A
        // read error is treated the same as "not allowed".
        try (FileInputStream fis = new FileInputStream(configFile)) {
            props.load(fis);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.isServiceSelectionAllowedForEmergencyPatch() :: error reading emergencyPatchConfig.properties, treating as not allowed.", e);
            return false;
        }
        boolean allowed = "true".equalsIgnoreCase(props.getProperty(ALLOW_SERVICE_SELECTION_PROPERTY, "false"));
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isServiceSelectionAllowedForEmergencyPatch() :: allowed [ {0} ]", allowed);
        return allowed;
    }

    /**
     * Records a phase of the QPM upgrade process into the per-patch QPM audit. Best effort: a failure
     * here is caught and logged. No-op when no QPM patch is currently being upgraded.
     *
     * @param phaseCode    short constant identifying the phase
     * @param description  human readable description of the phase
     */
    public void auditQPMPhase(String phaseCode, String description) {
        try {
            // Audits are recorded only for a QPPM upgrade. QPM_AUDIT_FILE defaults to "", and the
            // audit utility decides what that means.
            Properties ppmProperties = UpgradeManagerUtil.getInstance().getStoredPPMProps();
            if (!isQPPMUpgrade(ppmProperties)) {
                // phase audit is recorded only for a QPM patch
                return;
            }
            QPMAuditUtil.getInstance().addQPMAudit(ppmProperties.getProperty("QPM_AUDIT_FILE", ""), phaseCode, description);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.auditQPMPhase() :: Exception while recording phase [ " + phaseCode + " ] ", e);
        }
    }

    /**
     * Applies a hotswap for the downloaded QPPM and records it, so the running JVM picks up the
     * patched classes without a restart. Whether it is attempted is decided by
     * {@link HotswapPolicy#shouldAttempt}. Any failure is caught, so the default (restart based)
     * upgrade can be used instead.
     *
     * @return true if the hotswap was applied and the restart is not required, false otherwise.
     */
    public boolean applyQPMHotswap() {
        Properties properties = UpgradeManagerUtil.getInstance().getStoredPPMProps();
        String ppmName = properties.getProperty("PPM_NAME", "");
        File ppmFile = new File(UpgradeManagerConstants.UM_DIR + File.separator + ppmName);
        // The PPM file is resolved from PPM_NAME under the upgrade manager directory. An absent
        // name gives the directory path itself, and the policy decides what that means.
        if (!HotswapPolicy.shouldAttempt(isQPPMUpgrade(properties), ppmFile)) {
            LOGGER.log(Level.INFO, "QPPMUpgradeUtil.applyQPMHotswap() :: hotswap not attempted for [ {0} ]. Will fall back to default upgrade.", ppmName);
            auditQPMPhase("QPM_HOTSWAP_NOT_APPLICABLE", "QPM hotswap not applicable - will fall back to the restart based upgrade");
            return false;
        }
        try {
            List<String> swappedClasses = HotswapEngine.apply(ppmFile);
            // The swapped classes and the PPM file are kept in memory for revertQPMHotswap. They
            // are lost on restart, so the stored IS_QPM_HOTSWAP_DONE flag is what lets startup
            // re-apply the hotswap.
            qpmHotswappedClasses = swappedClasses;
            qpmHotswappedPpmFile = ppmFile;
            UpgradeManagerUtil.getInstance().updateStoredPPMProperty("IS_QPM_HOTSWAP_DONE", "true");
            LOGGER.log(Level.INFO, "QPPMUpgradeUtil.applyQPMHotswap() :: hotswap applied successfully for [ {0} ]; restart not required.", ppmName);
            auditQPMPhase("QPM_HOTSWAP_DONE", "QPM hotswap done - restart not required");
            auditQPMPhase("QPM_HOTSWAP_CLASSES", QPMAuditUtil.getInstance().buildClassListMessage("Hotswapped classes", swappedClasses));
            return true;
        } catch (Throwable e) {
            // on failure the default restart based upgrade is used
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.applyQPMHotswap() :: hotswap failed for [ " + ppmName + " ], falling back to default upgrade.", e);
            // Throwable is caught, not just Exception, so that Errors raised while redefining
            // classes also fall back to the restart-based upgrade instead of escaping.
            auditQPMPhase("QPM_HOTSWAP_NOT_APPLICABLE", "QPM hotswap failed - falling back to the restart based upgrade : " + e);
            return false;
        }
    }

    /**
     * Re-applies the QPM hotswap on startup when the hotswap was done for the stored QPPM upgrade on
     * this service. Any failure is caught and logged.
     */
    public void checkAndReapplyQPMHotswapOnStartup() {
        try {
            Properties properties = UpgradeManagerUtil.getInstance().getStoredPPMProps();
            // Re-applies only when the stored properties still describe a QPPM upgrade and record
            // a hotswap on this service. Without this check, a stale PPM file could be swapped in
            // on an unrelated restart.
            if (!isQPPMUpgrade(properties) || !Boolean.parseBoolean(properties.getProperty("IS_QPM_HOTSWAP_DONE", "false"))) {
                LOGGER.log(Level.INFO, "QPPMUpgradeUtil.checkAndReapplyQPMHotswapOnStartup() :: hotswap not applicable for re-attempt. NOT a QPPM upgrade, or hotswap was not applied on this service.");
                return;
            }
            String ppmName = properties.getProperty("PPM_NAME", "");
            File ppmFile = new File(UpgradeManagerConstants.UM_DIR + File.separator + ppmName);
            // Uses the same policy gate as applyQPMHotswap, so a skip configured after the first
            // hotswap also stops the re-apply.
            if (!HotswapPolicy.shouldAttempt(isQPPMUpgrade(properties), ppmFile)) {
                LOGGER.log(Level.INFO, "QPPMUpgradeUtil.checkAndReapplyQPMHotswapOnStartup() :: hotswap not applicable for [ {0} ] on re-attempt.", ppmName);
                return;
            }
            LOGGER.log(Level.INFO, "QPPMUpgradeUtil.checkAndReapplyQPMHotswapOnStartup() :: About to attempt hotswap for [ {0} ] isSecondaryServer [ {1} ].", new Object[]{ppmName, ITOMDeltaAgentConstants.isSecondaryServer});
            List<String> swappedClasses = HotswapEngine.apply(ppmFile);
            qpmHotswappedClasses = swappedClasses;
            qpmHotswappedPpmFile = ppmFile;
            LOGGER.log(Level.INFO, "QPPMUpgradeUtil.checkAndReapplyQPMHotswapOnStartup() :: QPM hotswap re-applied for [ {0} ].", ppmName);
            auditQPMPhase("QPM_HOTSWAP_DONE_AFTER_RESTART", "QPM hotswap done after restart");
            auditQPMPhase("QPM_HOTSWAP_CLASSES", QPMAuditUtil.getInstance().buildClassListMessage("Hotswapped classes after restart", swappedClasses));
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.checkAndReapplyQPMHotswapOnStartup() :: Hotswap reapplication attempt failed. ", e);
        }
    }

    /**
     * Reverts the QPM hotswap applied on this service and audits the reverted and the failed classes.
     * A top band is shown when any class could not be reverted.
     */
    public void revertQPMHotswap() {
        // Each volatile field is read once into a local, so the null and empty checks and the
        // revert below use the same values even if another thread replaces the fields meanwhile.
        List<String> classesToRevert = qpmHotswappedClasses;
        File ppmFile = qpmHotswappedPpmFile;

        if (classesToRevert == null || classesToRevert.isEmpty() || ppmFile == null) {
            LOGGER.log(Level.INFO, "QPPMUpgradeUtil.revertQPMHotswap() :: No QPM hotswap done on this service.");
            return;
        }
        try {
            // The returned list holds the classes that could not be reverted. A non-empty list
            // raises the admin-only top band.
            List<String> revertFailedClasses = HotswapEngine.revert(ppmFile, classesToRevert);

            HotSwapHandlerImpl hotSwapHandler = new HotSwapHandlerImpl();
            // The post-revert hook runs even when some classes failed to revert.
            hotSwapHandler.revertPostInvoke(null);

            List<String> revertedClasses = new ArrayList<String>(classesToRevert);
            // Reverted classes are the hotswapped classes minus those reported as failed. Both
            // lists are audited separately.
            revertedClasses.removeAll(revertFailedClasses);
            auditQPMPhase("QPM_HOTSWAP_REVERTED_CLASSES", QPMAuditUtil.getInstance().buildClassListMessage("Hotswap successfully reverted", revertedClasses));
            if (!revertFailedClasses.isEmpty()) {
                auditQPMPhase("QPM_HOTSWAP_REVERT_FAILED_CLASSES", QPMAuditUtil.getInstance().buildClassListMessage("Hotswap failed to revert", revertFailedClasses));
                showHotswapRevertFailureBand();
            }

            // ensure no double application
            qpmHotswappedClasses = new ArrayList();
            // Reached only when the revert did not throw. On an exception both fields keep their
            // values, so a later call reverts the same classes again.
            qpmHotswappedPpmFile = null;

            LOGGER.log(Level.INFO, "QPPMUpgradeUtil.revertQPMHotswap() :: reverted QPM hotswap for [ {0} ] :: reverted [ {1} ] failed [ {2} ].", new Object[]{ppmFile.getName(), revertedClasses.size(), revertFailedClasses.size()});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.revertQPMHotswap() :: failed to revert QPM hotswap for [ " + ppmFile.getName() + " ]. ", e);
        }
    }

    /**
     * Notifies the admin through a top band that one or more hotswapped classes could not be
     * reverted. Best effort: any failure is caught and logged.
     */
    private void showHotswapRevertFailureBand() {
        try {
            Properties bandProps = new Properties();
            bandProps.setProperty("message", NmsUtil.GetString("webclient.upgrade.manager.hotswap.revert.failed"));
            bandProps.setProperty("noClose", "true");
            JSONObject bandData = new JSONObject();
            bandData.put("showWebSocketErrorMessage", APIUtil.getInstance().propertiesToJSONObject(bandProps));

            Properties notifProps = new Properties();
            notifProps.put("data", bandData.toString());
            notifProps.put("showAdminOnly", Boolean.TRUE);
            OpManagerInfoFetcher.getInstance().addInstantAlert(HOTSWAP_REVERT_FAILURE_BAND_KEY, notifProps);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.showHotswapRevertFailureBand() :: Exception while showing the hotswap revert failure top band ", e);
        }
    }

    /**
     * Enum with Selection Scope details.
     */
    public enum SelectionScope {
        /**
         * Scope IDs run from 1 to 4. Only SELECTED_PROBES_ONLY leaves out the central server.
         */
        CENTRAL_AND_ALL_PROBES(1, true),
        CENTRAL_AND_SELECTED(2, true),
        CENTRAL_ONLY(3, true),
        SELECTED_PROBES_ONLY(4, false);

        private static final Map<Integer, SelectionScope> LOOKUP = new HashMap<Integer, SelectionScope>();

        static {
            for (SelectionScope s : values()) {
                LOOKUP.put(s.scopeID, s);
            }
        }

        private final int scopeID;
        private final boolean centralIncluded;

        SelectionScope(int scopeID, boolean centralIncluded) {
            this.scopeID = scopeID;
            this.centralIncluded = centralIncluded;
        }

        public boolean isCentralIncluded() {
            return this.centralIncluded;
        }

        /**
         * An unknown ID returns null, not an exception.
         */
        public static SelectionScope getSelectionScope(int scopeID){
            return LOOKUP.get(scopeID);
        }
    }

    /**
     * Gets the canonical path of the path string
     *
     * @param path   path to be formatted
     *
     * @return      the canonical path
     */
    private String getCanonicalPath(String path){
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.getCanonicalPath() :: Path to be formatted [ {0} ]", path);
        // A null or empty path is returned unchanged. If canonicalization fails, the original path
        // is returned.
        if(path != null && !path.isEmpty()) {
            try {
                path = new File(path).getCanonicalPath();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.getCanonicalPath() :: Exception occurred while formating the canonical path ", e);
            }
        }
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.getCanonicalPath() :: The canonical path [ {0} ]", path);
        return path;
    }

    /**
     * Method to validate QPPM.
     *
     * @return	empty string if patch is validated, the validation failure message otherwise.
     */
    public String validateQPPM() {
        return validateQPPM(null);
    }

    /**
     * Method to validate QPPM.
     *
     * When the patch validation fails, the failure details (healthcheckup error id, message and
     * parameter values of every failure) are set as REMARKS into the supplied properties.
     *
     * @param failureDetails    properties to which the failure details are to be set, may be null.
     *
     * @return	empty string if patch is validated, the validation failure message otherwise.
     */
    public String validateQPPM(Properties failureDetails) {
        String result = "";
        // on a probe the validation runs only for a QPPM upgrade or when "validate.qpm.in.probe.service" is set
        Properties ppmProperties = UpgradeManagerUtil.getInstance().getStoredPPMProps();
        // A non-probe service validates whenever stored PPM properties exist. A probe validates
        // only for a QPPM upgrade or when the validate.qpm.in.probe.service system property is
        // true. With empty properties nothing runs and "" (validated) is returned.
        if((!NmsUtil.isProbe || Boolean.getBoolean("validate.qpm.in.probe.service") || isQPPMUpgrade(ppmProperties)) && !ppmProperties.isEmpty()) {
            try {
                LOGGER.log(Level.INFO, "QPPMUpgradeUtil.validateQPPM() :: Going to validate the QPPM for upgrade");
                String ppmName = ppmProperties.getProperty("PPM_NAME", "");

                // Verify against the keystore before any HC plugin executes. Skipped for emergency patches.
                if (!(ITOMDeltaAgentConstants.isEmergencyPatchAvailable) && !UMCertificateUtil.getInstance().verifyPatchFromKeyStore(UpgradeManagerConstants.UM_DIR + File.separator + ppmName)) {
                    // This path returns the generic validation failure message and sets no REMARKS
                    // into failureDetails. Emergency patches never reach this check.
                    LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.validateQPPM() :: Service pack failed keystore signature verification. Aborting QPM.");
                    return MessageFormat.format(NmsUtil.GetString("webclient.opmanager.general.ppm.validation.failure"), ppmName);
                }

                // setting unique analyzer name, so that each execution is independent of the re-attempts
                String analyzerName = "serverhealth_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMMd_HHmmss"));
                // The analyzer name carries the month abbreviation, day of month and time to the
                // second, so attempts started within the same second share one name.
                System.setProperty("server.health.check.analyzer.name", analyzerName);
                HealthCheckService.getInstance().setAnalyzerName(analyzerName);
                // clear any stale failure details produced by a previous validation attempt in this JVM
                clearQPMValidationFailureProperties();
                // Stale failure details are cleared just before this call, so the failure
                // properties read afterwards come only from this execution and not from an earlier
                // attempt in the same JVM.
                boolean invocationResult = HealthCheckProcessor.getInstance().executePatch((UpgradeManagerConstants.UM_DIR + File.separator + ppmName), true);
                if(ITOMDeltaAgentConstants.isEmergencyPatchAvailable) {
                    // With an emergency patch available, any file under the lib fix directory
                    // fails validation even when the health check plugins passed.
                    invocationResult = invocationResult && !isComPatchExists();
                }
                if (!invocationResult) {
                    // Message precedence: an already-applied code wins, then a non-blank failure
                    // reason, then the generic validation failure text.
                    result = getQPMValidationFailureMessage();
                    if (failureDetails != null) {
                        // The REMARKS are built before the finally block clears the failure system
                        // properties they are read from.
                        failureDetails.setProperty("REMARKS", buildQPMValidationFailureRemarks(result));
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.validateQPPM() :: Exception occurred while validating QPPM ", e);
                result = NmsUtil.GetString("webclient.upgrade.manager.qpm.validation.failure");
            } finally {
                // The finally block also runs on the early return after a failed keystore check.
                // The REMARKS have already been built from the failure properties before they are
                // cleared here.
                System.clearProperty("server.health.check.analyzer.name");
                // the failure details have already been set into the failure details at this point (if any)
                clearQPMValidationFailureProperties();
            }
        }
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.validateQPPM() :: result [ {0} ]", result);

        return result;
    }

    /**
     * Method to validate the QPPM build number against the product build number
     *
     * @param ppmProperties    QPPM build info properties
     *
     * @return	empty string if the current build matches the QPPM build, the failure message otherwise.
     */
    public String validateQPPMBuildNumber(Properties ppmProperties) {
        String result = "";
        try {
            // When this marker file exists, both the exact and the range checks are skipped and ""
            // (validated) is returned.
            File skipQpmCheck = new File(FileConstants.PATCH_DIR + "skipQPMCheck.txt");
            if (skipQpmCheck.exists()) {
                LOGGER.log(Level.WARNING, "QPPMUpgradeUtil.validateQPPMBuildNumber() :: skipQPMCheck.txt file exists. Hence skipping the QPPM build number validation.");
                return result;
            }
            String ppmName = ppmProperties.getProperty("PPM_NAME", "");
            long productBuildNo = Long.parseLong(NmsWrapperUtil.getBuildNumber());
            // A missing BUILDNO becomes -1, which matches no real build in the exact check. A
            // non-numeric value throws and yields the generic failure message.
            long qpmBuildNo = Long.parseLong(ppmProperties.getProperty("BUILDNO", "-1"));

            if ("true".equalsIgnoreCase(ppmProperties.getProperty("GENFORBUILDVERRANGE", "false"))) {
                long buildRangeFromVer = Long.parseLong(ppmProperties.getProperty("BUILDRANGEFROMVERNUM", String.valueOf(qpmBuildNo)));
                long buildRangeToVer = Long.parseLong(ppmProperties.getProperty("BUILDRANGETOVERNUM", String.valueOf(qpmBuildNo)));
                // The bounds are inclusive and each defaults to BUILDNO when absent. For example,
                // with bounds 12000 and 12100, product build 12100 passes and 12101 fails.
                if (productBuildNo < buildRangeFromVer || productBuildNo > buildRangeToVer) {
                    result = MessageFormat.format(NmsUtil.GetString("webclient.upgrade.manager.qpm.range.failure"), String.valueOf(productBuildNo), ppmName, String.valueOf(buildRangeFromVer), String.valueOf(buildRangeToVer));
                }
            } else {
                if (productBuildNo != qpmBuildNo) {
                    result = MessageFormat.format(NmsUtil.GetString("webclient.upgrade.manager.qpm.build.number.failure"), String.valueOf(productBuildNo), ppmName, String.valueOf(qpmBuildNo));
                }
            }
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.validateQPPMBuildNumber() :: Exception occurred while validating the QPPM build number ", e);
            result = NmsUtil.GetString("webclient.upgrade.manager.qpm.validation.failure");
        }
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.validateQPPMBuildNumber() :: result [ {0} ]", result);
        return result;
    }

    /**
     * Clears the system properties that carry the QPM validation failure details, so
     * that a subsequent validation starts from a clean slate.
     */
    private void clearQPMValidationFailureProperties() {
        System.clearProperty(QPPMUpgradeUtil.QPM_FAILURE_REASON_PROPERTY);
        System.clearProperty(QPPMUpgradeUtil.QPM_FAILURE_CODE_PROPERTY);
        System.clearProperty(QPPMUpgradeUtil.QPM_FAILURE_MESSAGE_PROPERTY);
        System.clearProperty(QPPMUpgradeUtil.QPM_FAILURE_PARAMS_PROPERTY);
        System.clearProperty(QPPMUpgradeUtil.QPM_FAILURES_PROPERTY);
    }

    /**
     * Resolves the error id of the reported QPM validation failure. Falls back to a generic
     * error code when none has been captured.
     *
     * @return the healthcheckup error id of the QPM validation failure.
     */
    private String getQPMValidationFailureCode() {
        // Blank or absent codes map to QPM_1000, so every fallback entry carries a code.
        String failureCode = System.getProperty(QPPMUpgradeUtil.QPM_FAILURE_CODE_PROPERTY, "").trim();
        return failureCode.isEmpty() ? "QPM_1000" : failureCode;
    }

    /**
     * Resolves the message of the reported QPM validation failure. When the patch is already applied
     * or no specific failure has been reported, the corresponding generic message is returned.
     *
     * @return the message of the QPM validation failure.
     */
    private String getQPMValidationFailureMessage() {
        // Either code in QPM_ALREADY_APPLIED_CODES reports the patch as already applied. The
        // comparison is exact and case-sensitive, and the code is not trimmed.
        if (QPPMUpgradeUtil.QPM_ALREADY_APPLIED_CODES.contains((System.getProperty(QPPMUpgradeUtil.QPM_FAILURE_CODE_PROPERTY, "")))) {
            return NmsUtil.GetString("webclient.upgrade.manager.qpm.already.applied.failure");
        }
        String failureReason = System.getProperty(QPPMUpgradeUtil.QPM_FAILURE_REASON_PROPERTY, "");
        if (!(failureReason.trim().length() == 0)) {
            return failureReason;
        }
        return NmsUtil.GetString("webclient.upgrade.manager.qpm.validation.failure");
    }

    /**
     * Builds the remarks - the encoded form of every failure raised during the QPM patch
     * validation - from the validation failure details captured as system properties. The failure
     * list is serialized within a Properties object and Base64 encoded, with '+' replaced by '.'.
     *
     * @param failureMessage    the overall failure message, used when no per-failure records are captured.
     *
     * @return the encoded validation failure remarks, or "" when it can not be built.
     */
    private String buildQPMValidationFailureRemarks(String failureMessage) {
        try {
            List<Properties> failureList = new ArrayList<Properties>();
            // every failure raised during the validation, in order (one record each)
            String failureRecords = System.getProperty(QPPMUpgradeUtil.QPM_FAILURES_PROPERTY, "");
            // When no per-failure records were captured, one entry is built from the single code,
            // message and params properties, with the overall message used as-is.
            if (failureRecords.trim().isEmpty()) {
                // no per-failure records captured - fall back to a single item with the overall message
                failureList.add(buildQPMFailureEntry(getQPMValidationFailureCode(), System.getProperty(QPPMUpgradeUtil.QPM_FAILURE_MESSAGE_PROPERTY, ""),
                        System.getProperty(QPPMUpgradeUtil.QPM_FAILURE_PARAMS_PROPERTY, ""), failureMessage));
            } else {
                // Records are split with a limit of -1, so a trailing record separator yields a
                // final empty record. That record has one field, so it is logged and skipped.
                for (String eachFailureRecord : failureRecords.split(QPM_FAILURE_RECORD_SEPARATOR, -1)) {
                    // The limit of -1 keeps empty trailing fields, so a record with no params
                    // still splits into three fields. For example, "QPM_1001<0x02>Patch {0}
                    // invalid<0x02>" gives ["QPM_1001", "Patch {0} invalid", ""]. Without the
                    // limit it would give two fields and the record would be skipped as malformed.
                    String[] failureFields = eachFailureRecord.split(QPM_FAILURE_FIELD_SEPARATOR, -1);
                    if (failureFields.length < 3) {
                        LOGGER.log(Level.WARNING, "QPPMUpgradeUtil.buildQPMValidationFailureRemarks() :: Skipping malformed failure record [ {0} ]", eachFailureRecord);
                        continue;
                    }
                    // the failure message is derived from the message template and its params
                    failureList.add(buildQPMFailureEntry(failureFields[0], failureFields[1], failureFields[2], null));
                }
            }

            Properties remarks = new Properties();
            // Everything stored here must be serializable for the ObjectOutputStream below: an
            // ArrayList of Properties holding Strings, a String[] and an Object[]. Any
            // serialization failure returns "".
            remarks.put("healthCheckFailureList", failureList);

            try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(baos)) {
                oos.writeObject(remarks);
                oos.flush();
                // The encoded text uses '.' in place of '+'. Standard Base64 never emits '.', so a
                // reader maps every '.' back to '+' and then decodes the result as a serialized
                // Properties object.
                return Base64.getEncoder().encodeToString(baos.toByteArray()).replaceAll("\\+", ".");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.buildQPMValidationFailureRemarks() :: Exception while encoding the validation failure ", e);
            return "";
        }
    }

    /**
     * Builds a single healthcheckup failure entry. The solution is the generic QPM validation solution.
     *
     * @param code                the healthcheckup error id
     * @param messageTemplate     the healthcheckup message template with {@code {index}} placeholders
     * @param joinedParams        the message params joined by the param separator
     * @param literalErrorMessage when not null, used as-is for the error message
     *
     * @return the healthcheckup failure entry properties
     */
    private Properties buildQPMFailureEntry(String code, String messageTemplate, String joinedParams, String literalErrorMessage) {
        // An empty joinedParams splits into one empty param [""], not an empty array. The limit of
        // -1 keeps empty params at the end, so "a<0x01><0x01>" gives three params: "a", "", "".
        String[] params = joinedParams.split(QPM_FAILURE_PARAM_SEPARATOR, -1);
        // The ErrorMessage entry doubles every single quote before MessageFormat runs, because
        // MessageFormat treats a lone quote as the start of literal text. For example, "Can't
        // apply {0}" with params ["X"] gives "Can't apply X". Without the doubling it gives "Cant
        // apply {0}".
        Properties failure = new Properties();
        failure.put("ErrorCode", code);
        failure.put("DefaultHealthCheckErrorMessage", messageTemplate);
        failure.put("HealthCheckErrorMessageParams", params);
        failure.put("DefaultHealthCheckErrorSolution", QPM_FAILURE_SOLUTION_TEMPLATE);
        failure.put("HealthcareErrorSolutionParams", new Object[0]);

        // the message is the MessageFormat expansion of the template (single quotes escaped) with its params
        failure.put("ErrorMessage", literalErrorMessage != null ? literalErrorMessage
                : MessageFormat.format(messageTemplate.replace("'","''"), (Object[]) params));
        failure.put("Solution", NmsUtil.GetString("webclient.upgrade.manager.qpm.validation.failed.solution"));
        return failure;
    }

    /**
     * The method which checks the com patch is present or not
     *
     * @return boolean
     */
    private boolean isComPatchExists(){
        boolean isExists = false;
        File file = new File(FileConstants.LIB_DIR +"fix");
        if(file.exists()){
            // listFiles returns null when the path is not a readable directory. Both that case and
            // an empty directory count as no com patch.
            File[] files = file.listFiles();
            if(files != null && files.length > 0){
                isExists = true;
            }
        }
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isComPatchExists() :: isExists {0}", isExists);
        return isExists;
    }

    /**
     * Method to get the QPPM upgrade properties.
     *
     * @param ppmName   name of the QPPM patch file.
     *
     * @return properties of the QPPM upgrade.
     */
    protected Properties getQPPMUpgradeProperties(String ppmName) {
        Properties properties = new Properties();
        File file = new File(UpgradeManagerConstants.UM_DIR +File.separator+ "build.properties");
        if(file.exists()){
            try (InputStream in = new FileInputStream(file)){
                properties.load(in);
                // An empty build.properties leaves PATCH_TYPE unset, so isQPPMUpgrade is false for
                // the returned properties. A missing file gives the same result.
                if(!properties.isEmpty()) {
                    String patchVersion = UpdateManagerUtil.getInfXmlData(UpgradeManagerConstants.UM_DIR + File.separator + ppmName).getPatchVersion();
                    String buildNo = properties.getProperty("BUILDNO", "-1");
                    // When the QPPM build number equals the running build, the product's build
                    // version is used. Otherwise the build number itself serves as the version.
                    String buildVersion = buildNo.equals(NmsWrapperUtil.getBuildNumber()) ? OpManagerUtil.getInstance().getBuildVersion() : buildNo;

                    properties.setProperty("BUILD_NUMBER", buildNo);
                    properties.setProperty("BUILD_VERSION", buildVersion);
                    properties.setProperty("PATCH_TYPE", "QUICK FIX PPM");
                    properties.setProperty("QPPM_PATCH_VERSION", patchVersion);

                    // FOS sync exclude files and folders taken from the HAPostProcessor entry of the inf.xml
                    Properties qpmFOSProps = getQPMFOSProps();
                    // The exclude values default to "" when inf.xml has no HAPostProcessor entry
                    // or cannot be parsed.
                    properties.setProperty("fosSyncExcludeFiles", qpmFOSProps.getProperty("toExcludeFiles",""));
                    properties.setProperty("fosSyncExcludeFolders", qpmFOSProps.getProperty("toExclude",""));
                }
            }
            catch (Exception e){
                LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.getQPPMUpgradeProperties() :: Exception occurred while fetching the QPPM upgrade properties ", e);
            }
        }
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.getQPPMUpgradeProperties() :: properties [ {0} ]", properties);
        return properties;
    }

    /**
     * Method to check if QPPM upgrade in probe failed or not.
     *
     * @param probeName     name of the probe
     * @param isPrimaryServer   whether this is primary server
     *
     * @return true if QPPM upgrade failed, false otherwise.
     */
    public boolean isProbeQPPMUpgradeFailed(String probeName, String isPrimaryServer){
        boolean isProbeQPPMUpgradeFailed = false;
        boolean isQPPMUpgrade = isQPPMUpgrade(UpgradeManagerUtil.getInstance().getStoredPPMProps());
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isProbeQPPMUpgradeFailed() :: regionID [ {0} ] :: isPrimaryServer [ {1} ] :: isQPPMUpgrade [ {2} ]", new Object[]{probeName, isPrimaryServer, isQPPMUpgrade});
        if(isQPPMUpgrade) {
            try {
                long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName.trim());
                // Any value other than a case-insensitive "true", including null, selects the
                // STANDBY details.
                String serverMode = Boolean.parseBoolean(isPrimaryServer) ? "PRIMARY" : "STANDBY";
                LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isProbeQPPMUpgradeFailed() :: probeID [ {0} ]", probeID);
                int status = getInt(UpgradeManagerUtil.getInstance().getUMDetailsForID(probeID, serverMode).get("STATUS"));
                LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isProbeQPPMUpgradeFailed() :: status [ {0} ]", status);
                // Only these two status values count as failed. Any other status, a missing
                // STATUS, or an exception while looking it up returns false.
                isProbeQPPMUpgradeFailed = status == 3100 || status == 3110;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.isProbeQPPMUpgradeFailed() :: Exception occurred while validating QPPM upgrade status ", e);
            }
        }
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isProbeQPPMUpgradeFailed() :: isProbeQPPMUpgradeFailed [ {0} ]", isProbeQPPMUpgradeFailed);
        return isProbeQPPMUpgradeFailed;
    }

    /**
     * Gets the integer value from the input object.
     *
     * @param obj   input object
     *
     * @return the int value of the input object.
     *
     * @throws Exception
     */
    private int getInt(Object obj) throws Exception{
        // A null argument becomes the text "null" and throws NumberFormatException.
        return Integer.parseInt(String.valueOf(obj));
    }

    /**
     * The method to skip the QPM pre check without ID service implementation
     */
    public boolean skipQPMIDCheckForUpgrade() {
        return skipQPMIDCheckForUpgrade(null, null);
    }

    /**
     * The method to skip the QPM pre check without ID service implementation
     *
     * @param failedServices    collects the unavailable services when the skip can not be configured
     * @param skippedServices    collects the unavailable services skipped from the probe upgrade
     */
    public boolean skipQPMIDCheckForUpgrade(List<String> failedServices, List<String> skippedServices) {
        boolean isUpdated = false;
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.skipQPMIDCheckForUpgrade() :: failedServices [ {0} ] :: skippedServices [ {1} ]",new Object[]{failedServices, skippedServices});
        // Availability is checked only on a central, reporting or admin server. Other roles go
        // straight to writing the skip file.
        if(isCentral()) {
            List<String> serviceList = isAllServicesAvailable();
            LOGGER.log(Level.INFO, "QPPMUpgradeUtil.skipQPMIDCheckForUpgrade() :: serviceList [ {0} ]", serviceList);
            if (!serviceList.isEmpty()) {
                // Unavailable services are added to skippedServices only when the caller passes
                // that list and probe upgrade skip is enabled. In that case the skip file is still
                // written.
                if(skippedServices != null && UpgradeManagerUtil.getInstance().canSkipProbeUpgrade()) {
                    LOGGER.log(Level.INFO, "QPPMUpgradeUtil.skipQPMIDCheckForUpgrade() :: probe upgrade skip has been currently enabled");
                    skippedServices.addAll(serviceList);
                }
                else if(failedServices != null) {
                    // With unavailable services and no allowed skip, the skip file is not written
                    // and false is returned. When both lists are null, as in the no-argument
                    // overload, this branch is not taken and the file is written anyway.
                    failedServices.addAll(serviceList);
                    return isUpdated;
                }
            }
        }

        try{
            File file = new File(FileConstants.CONF_ACTUALDIR+"skip_qpm_pre_check.properties");
            if(!file.exists()){
                LOGGER.log(Level.INFO, "QPPMUpgradeUtil.skipQPMIDCheckForUpgrade() :: file creation status :: {0}",file.createNewFile());
            }
            Properties properties = new Properties();
            try(FileInputStream fis = new FileInputStream(file)) {
                properties.load(fis);
                // Existing keys in the file are kept and only IS_ENABLED is set. The file is
                // rewritten as a whole while the input stream is still open.
                properties.setProperty("IS_ENABLED", "true");
                try(FileOutputStream fos = new FileOutputStream(file)) {
                    properties.store(fos, "");
                }
                isUpdated = true;
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.skipQPMIDCheckForUpgrade() :: Exception occurred while configuring QPM pre check skip in skip_qpm_pre_check.properties ", e);
            }
            // Probes are told only after the local file was updated. Probes listed in
            // skippedServices are left out.
            if(isUpdated && isCentral()) {
                sendRequestToProbes(skippedServices);
            }
            // sync the configuration with the other FOS nodes
            if(isUpdated && ITOMFosUtil.getInstance().isMickeyFosEnabled()){
                // The standby nodes receive the skip only after a successful local update.
                sendQPMSkipReqToStandby(true);
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.skipQPMIDCheckForUpgrade() :: Exception occurred while configuring QPM pre check skip ", e);
        }

        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.skipQPMIDCheckForUpgrade() :: isUpdated :: {0}", isUpdated);
        return isUpdated;
    }

    /**
     * This method is invoked to send the QPM pre check skip request to the probes
     *
     * @param skipServiceList   List of services to skip
     */
    private void sendRequestToProbes(List<String> skipServiceList){
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.sendRequestToProbes() :: skipServiceList [ {0} ]", skipServiceList);
        if(NmsUtil.getServerRole() == 1){
            List<String> probeNames = OpmeeHandler.getInstance().getAllProbeNames();
            for (String probeName : probeNames) {
                try {
                    // skippedServices holds display names as collected by isAllServicesAvailable,
                    // so each probe is matched by its display name.
                    if(skipServiceList != null && skipServiceList.contains(OpmeeHandler.getInstance().getProbeDisplayName(probeName))){
                        LOGGER.log(Level.WARNING, "QPPMUpgradeUtil.sendRequestToProbes() :: Skipping the request to probe [ {0} ]", probeName);
                        continue;
                    }
                    LOGGER.log(Level.INFO, "QPPMUpgradeUtil.sendRequestToProbes() :: Sending request to probe [ {0} ]", probeName);
                    ITOMEEDataTransfer.getInstance().sendData("QPM_PRE_CHECK_REQUEST", DataObjectUtil.getDataObject(""), 578, probeName, 1);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.isAllServicesAvailable() :: Exception while sending request to probe [ " + probeName + " ] ", e);
                }
            }
        }
        else if(StartUPUtil.getInstance().isAdminServer()){
            DCManager.getInstance().sendQPMIDSkipToAllCollectors();
        }
        else if(NFAEEUtil.getInstance().isReportingServer()) {
            // No request is sent here. Only thread-local values are set, and they affect whatever
            // reads them later on this thread.
            NFAEEThreadLocal.setVal("sendConf", "true");
            NFAEEThreadLocal.setVal("ApplyConfTo", "All");
        }
        else{
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.sendRequestToProbes() :: Invalid server role to send request to probes");
        }
    }

    /**
     * Enables or disables the hot swap skip through {@link HotswapPolicy#setHotswapSkip}. On a
     * successful update, the same is propagated to the probes (or marked for the collectors on a
     * reporting server) and to the other FOS nodes.
     *
     * @param isEnabled true to skip the hot swap, false otherwise
     * @return true if the flag was updated, false otherwise
     */
    public boolean configureHotswapSkip(boolean isEnabled) {
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.configureHotswapSkip() :: isEnabled [ {0} ]", isEnabled);
        // Propagation to probes, collectors and standby nodes happens only when the local flag was
        // actually updated.
        boolean isUpdated = HotswapPolicy.setHotswapSkip(isEnabled);
        if(isUpdated && NmsUtil.getServerRole() == 1) {
            sendHotswapSkipRequestToProbes(isEnabled);
        } else if(isUpdated && NFAEEUtil.getInstance().isReportingServer()) {
            NFAEEThreadLocal.setVal("sendConf", "true");
            NFAEEThreadLocal.setVal("ApplyConfTo", "All");
        }
        // sync the configuration with the other FOS nodes
        if(isUpdated && ITOMFosUtil.getInstance().isMickeyFosEnabled()) {
            sendHotswapSkipReqToStandby(isEnabled);
        }
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.configureHotswapSkip() :: isUpdated [ {0} ]", isUpdated);
        return isUpdated;
    }

    /** Propagates the hot swap skip ON/OFF flag to every probe. */
    private void sendHotswapSkipRequestToProbes(boolean isEnabled) {
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.sendHotswapSkipRequestToProbes() :: isEnabled [ {0} ]", isEnabled);
        List<String> probeNames = OpmeeHandler.getInstance().getAllProbeNames();
        for (String probeName : probeNames) {
            try {
                LOGGER.log(Level.INFO, "QPPMUpgradeUtil.sendHotswapSkipRequestToProbes() :: Sending request to probe [ {0} ]", probeName);
                ITOMEEDataTransfer.getInstance().sendData("HOTSWAP_SKIP_REQUEST", DataObjectUtil.getDataObject(String.valueOf(isEnabled)), 578, probeName, 1);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.sendHotswapSkipRequestToProbes() :: Exception while sending request to probe [ " + probeName + " ] ", e);
            }
        }
    }

    /**
     * A small boolean check to know whether the current server is a central server or not.
     *
     * @return true if it is a central server, false otherwise.
     */
    private boolean isCentral() {
        boolean isCentral = false;
        try {
            // Any exception while reading the role is logged and treated as not central.
            isCentral = NmsUtil.getServerRole() == 1 || NFAEEUtil.getInstance().isReportingServer() || StartUPUtil.getInstance().isAdminServer() ;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.isCentral() :: Exception occurred while checking the server role ", e);
        }
        return isCentral;
    }

    /**
     * A small util method to check if the probes / collectors are available or not.
     *
     * @return the names of the services that are not available.
     */
    private List<String> isAllServicesAvailable(){
        List<String> failedServices = new ArrayList<String>();
        try{
            if(NmsUtil.getServerRole() == 1){
                try {
                    List<String> probeNames = OpmeeHandler.getInstance().getAllProbeNames();
                    for (String probeName : probeNames) {
                        try{
                            if (!DistributedNocUtil.getInstance().isProbeUp(probeName)) {
                                failedServices.add(OpmeeHandler.getInstance().getProbeDisplayName(probeName));
                            }
                        }
                        catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.isAllServicesAvailable() :: Exception while checking probe availability [ "+probeName+" ] ", e);
                            // When the availability check throws, the probe counts as unavailable
                            // and is recorded under its internal name, not its display name.
                            failedServices.add(probeName);
                        }
                    }
                }
                catch (Exception e){
                    LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.isAllServicesAvailable() :: Exception while checking all services availability ", e);
                }
            }
            else if(NFAEEUtil.getInstance().isReportingServer()){
                try {
                    LinkedHashMap<Long, CollectorDetails> collDetails = CollectorDetails.getAllCollDetails();
                    for (Iterator<?> collIterator = collDetails.keySet().iterator(); collIterator.hasNext(); ) {
                        try {
                            CollectorDetails coll = collDetails.get(collIterator.next());
                            String collID = Long.toString(coll.getCollID());
                            // A collector counts as unavailable when any one of these holds: it is
                            // invalid, has no entry in oneMinuteHash, is incompatible, or is down.
                            if (NFAEEConstants.inValidCollectors.contains(collID) || !NFAEEConstants.oneMinuteHash.containsKey(collID)
                                    || NFAEEConstants.inCompatibleCollectors.contains(collID) || NFAEEConstants.downCollectors.contains(collID)) {
                                failedServices.add(coll.getCollectorName());
                            }
                        }
                        catch (Exception e){
                            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.isAllServicesAvailable() :: Exception while checking collector services availability ", e);
                        }
                    }
                }
                catch (Exception e){
                    LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.isAllServicesAvailable() :: Exception while checking all collector services availability ", e);
                }
            }
            else if(StartUPUtil.getInstance().isAdminServer()){
                try{
                    SelectQueryImpl sql = new SelectQueryImpl(new Table("Collectors"));
                    Column col = new Column("Collectors", "*");
                    sql.addSelectColumn(col);
                    DataObject dataObject = DataAccess.get(sql);
                    for(Iterator iterator = dataObject.getRows("Collectors"); iterator.hasNext();) {
                        try {
                            Row colPropRow = (Row) iterator.next();
                            // A row whose COLLECTOR_STATUS cannot be read is logged and not
                            // counted as unavailable.
                            boolean colStatus = (boolean) colPropRow.get("COLLECTOR_STATUS");
                            if (!colStatus) {
                                failedServices.add(colPropRow.getString("DISPLAYNAME"));
                            }
                        }
                        catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.isAllServicesAvailable() :: Exception occurred while fetching the FWA Collector IDs  ", e);
                        }
                    }
                }
                catch (Exception e){
                    LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.isAllServicesAvailable() :: Exception while checking all collector services availability ", e);
                }
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.isAllServicesAvailable() :: Exception while checking all services availability ", e);
        }
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isAllServicesAvailable() :: Failed services :: {0}", failedServices);
        return failedServices;
    }

    /**
     * A util method to load the contents of the properties file
     *
     * @param file      file to be loaded
     * @return Properties
     */
    private Properties loadProperties(String file){
        Properties props = new Properties();

        //Check for file existence
        File propsFile = new File(file);
        // A missing or unreadable file gives empty properties, never null.
        if(propsFile.exists()) {
            try (FileInputStream fs = new FileInputStream(propsFile)) {
                props.load(fs);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "PPMPreCheckHandler.loadProperties() :: Error occurred.", e);
            }
        }

        return props;
    }

    /**
     * Method to check and audit the QPM upgrade contents.
     */
    public void checkAndAuditQPMUpgradeDetails(){
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.checkAndAuditQPMUpgradeDetails() :: Going to check and audit the QPM upgrade details");
        try{
            File file = new File(PureUtils.rootDir + File.separator + "qppm_applied_patches.properties");
            if(file.exists()){
                DataObject dataObj = new WritableDataObject();
                Properties properties = loadProperties(file.getAbsolutePath());
                LOGGER.log(Level.INFO, "QPPMUpgradeUtil.checkAndAuditQPMUpgradeDetails() :: properties :: [ {0} ]", properties);
                Row row = new Row("InstalledPatchDetails");
                // A missing or non-numeric numeric property throws before the insert. The whole
                // audit is then skipped and the file is kept for the next call.
                row.set("BUILD_NUMBER", Integer.parseInt(properties.getProperty("BUILD_NUMBER")));
                row.set("PPM_BUILD_NUMBER", Integer.parseInt(properties.getProperty("PPM_BUILD_NUMBER")));
                row.set("SERVERMODE", properties.getProperty("SERVERMODE"));
                row.set("DESCRIPTION", properties.getProperty("DESCRIPTION"));
                row.set("APPLIED_DATE", new Timestamp(Long.parseLong(properties.getProperty("APPLIED_DATE"))));
                row.set("STATUS", properties.getProperty("STATUS"));
                row.set("BUILD_TYPE", properties.getProperty("BUILD_TYPE"));
                dataObj.addRow(row);
                LOGGER.log(Level.INFO, "QPPMUpgradeUtil.checkAndAuditQPMUpgradeDetails() :: dataObj :: [ {0} ]", dataObj);
                DataAccess.add(dataObj);
                // dump the qpm audit with the id of the persisted patch details row
                try {
                    // The patch ID is read back from the same data object passed to add. If
                    // dumping the audit fails, the row stays added and the file is still deleted.
                    Row addedRow = dataObj.getFirstRow("InstalledPatchDetails");
                    long patchId = Long.parseLong(String.valueOf(addedRow.get("ID")));
                    String auditFile = UpgradeManagerUtil.getInstance().getStoredPPMProps().getProperty("QPM_AUDIT_FILE", "");
                    QPMAuditUtil.getInstance().dumpAudit(patchId, auditFile, properties.getProperty("STATUS"), properties.getProperty("DESCRIPTION"));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.checkAndAuditQPMUpgradeDetails() :: Exception while dumping the QPM audit ", e);
                }
                // Deleting the file keeps the details from being added again on the next call. If
                // deletion fails, it is retried when the JVM exits.
                if(!file.delete()){
                    LOGGER.log(Level.WARNING, "QPPMUpgradeUtil.checkAndAuditQPMUpgradeDetails() :: The file [ {0} ] was failed to delete. Hence marking to delete on exit", file.getAbsolutePath());
                    file.deleteOnExit();
                }
                LOGGER.log(Level.INFO, "QPPMUpgradeUtil.checkAndAuditQPMUpgradeDetails() :: The QPM upgrade details has been audited successfully");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.checkAndAuditQPMUpgradeDetails() :: Exception occurred while processing the qppm_applied_patches file ", e);
        }
    }

    /**
     * This method sends the request to standby servers for skipping the QPM preCheck via ITOM UM FOS.
     *
     * @param isEnabled     flag which denotes if the qpm check should be skipped or not.
     */
    public void sendQPMSkipReqToStandby(boolean isEnabled){
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.sendQPMSkipReqToStandby() :: isEnabled [ {0} ]", isEnabled);
        try{
            List<String> standByServices = ITOMFosUtil.getInstance().getOtherActivatedNodes();
            // Every node returned by getOtherActivatedNodes is contacted, whatever its mode. The
            // mode only selects which server details are used.
            for( String standByService: standByServices) {
                HttpURLConnection httpURLConnection =  null;
                try{
                    String[] params = new String[]{"operation=skipQPMOperation","isEnabled="+isEnabled};
                    long currentServiceId = UpgradeManagerUtil.getInstance().getCurrentServerId();
                    String standbyServiceMode = ITOMFosUtil.getInstance().getMultiNodeServerRole(standByService);
                    Properties serverDetails = UpgradeManagerUtil.getInstance().getFosServerProperties(currentServiceId,standbyServiceMode);

                    String server = serverDetails.getProperty("HOSTNAME", "");
                    String port = serverDetails.getProperty("PORTNUMBER", "");
                    String protocol = serverDetails.getProperty("PROTOCOL", "");
                    boolean isHTTPS = "https".equalsIgnoreCase(protocol);

                    LOGGER.log(Level.INFO, "QPPMUpgradeUtil.sendQPMSkipReqToStandby() :: server [ {0} ] port [ {1} ] protocol [ {2} ] isHTTPS [ {3} ]", new Object[]{server, port, protocol,isHTTPS});

                    // Each standby node gets its own request. A failure for one node is logged and
                    // the loop goes on to the others.
                    httpURLConnection = BEFailOverManager.getInstance().sendRequestToRemoteServer(server, port, params, "POST", isHTTPS);

                    // The response is read to the end and logged line by line. The connection is
                    // always disconnected in the finally block.
                    try(BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))){
                        String line;
                        while ((line = reader.readLine()) != null) {
                            LOGGER.log(Level.INFO, "QPPMUpgradeUtil.sendQPMSkipReqToStandby() :: The standby response is [ {0} ]", line);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.sendQPMSkipReqToStandby() :: Exception while sending the status to peer server ", e);
                }
                finally {
                    if(httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.sendQPMSkipReqToStandby() :: Exception while sending the status to peer server ", e);
        }
    }

    /**
     * This method sends the request to standby servers for flipping the hot swap skip flag via ITOM UM FOS.
     *
     * @param isEnabled     flag which denotes if the hot swap should be skipped or not.
     */
    public void sendHotswapSkipReqToStandby(boolean isEnabled) {
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.sendHotswapSkipReqToStandby() :: isEnabled [ {0} ]", isEnabled);
        try {
            List<String> standByServices = ITOMFosUtil.getInstance().getOtherActivatedNodes();
            for(String standByService: standByServices) {
                HttpURLConnection httpURLConnection =  null;
                try {
                    String[] params = new String[]{"operation=skipHotswapOperation","isEnabled="+isEnabled};
                    long currentServiceId = UpgradeManagerUtil.getInstance().getCurrentServerId();
                    String standbyServiceMode = ITOMFosUtil.getInstance().getMultiNodeServerRole(standByService);
                    Properties serverDetails = UpgradeManagerUtil.getInstance().getFosServerProperties(currentServiceId,standbyServiceMode);

                    String server = serverDetails.getProperty("HOSTNAME", "");
                    String port = serverDetails.getProperty("PORTNUMBER", "");
                    String protocol = serverDetails.getProperty("PROTOCOL", "");
                    boolean isHTTPS = "https".equalsIgnoreCase(protocol);

                    LOGGER.log(Level.INFO, "QPPMUpgradeUtil.sendHotswapSkipReqToStandby() :: server [ {0} ] port [ {1} ] protocol [ {2} ] isHTTPS [ {3} ]", new Object[]{server, port, protocol,isHTTPS});

                    httpURLConnection = BEFailOverManager.getInstance().sendRequestToRemoteServer(server, port, params, "POST", isHTTPS);

                    try(BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))){
                        String line;
                        while ((line = reader.readLine()) != null) {
                            LOGGER.log(Level.INFO, "QPPMUpgradeUtil.sendHotswapSkipReqToStandby() :: The standby response is [ {0} ]", line);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.sendHotswapSkipReqToStandby() :: Exception while sending the status to peer server ", e);
                } finally {
                    if(httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.sendHotswapSkipReqToStandby() :: Exception while sending the status to peer server ", e);
        }
    }

    /**
     * Gets the FOS exclude files and folders configured for the HAPostProcessor in the
     * post install array of the inf.xml for the current context.
     *
     * @return properties with the toExclude and toExcludeFiles values
     */
    private Properties getQPMFOSProps(){
        Properties properties = new Properties();
        File file = new File(UpgradeManagerConstants.UM_DIR + File.separator + "inf.xml");
        try {
            XmlParser xmlParser = new XmlParser(file.getAbsolutePath());
            Object context ;
            if(NmsUtil.isCentral){
                context = "CENTRAL";
            }else{
                context = "BE";
            }
            // The context key follows NmsUtil.isCentral, not this class's isCentral(). A missing
            // context entry throws, is logged, and leaves both exclude values empty.
            UpdateData updateData = (UpdateData)xmlParser.getXmlData().getContextTable().get(context);
            Object[] postInstallArray = updateData.getPostInstallArray();
            Properties fosProp = UpgradeManagerUtil.getInstance().getPreInstallArrayForClass(postInstallArray,"com/zoho/mickey/ha/migration/HAPostProcessor.class");
            properties.setProperty("toExclude",fosProp.getProperty("toExclude",""));
            properties.setProperty("toExcludeFiles",fosProp.getProperty("toExcludeFiles",""));
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.getQPMFOSProps() :: Exception occurred while getting the fos specific properties ",e);
        }
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.getQPMFOSProps() :: properties [ {0} ]", properties);
        return properties;
    }

    /**
     * This method is to check if the current or last QPM upgrade was failed.
     *
     * @return True if current or last QPM upgrade failed.
     */
    public boolean isCurrentOrLastQPPMUpgradeFailed() {
        boolean isQPPMUpgradeFailed = false;
        try {
            // first check the applied patch details file which is yet to be audited
            File file = new File(PureUtils.rootDir + File.separator + "qppm_applied_patches.properties");
            LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isCurrentOrLastQPPMUpgradeFailed() :: qppm_applied_patches.properties [ {0} ]", file.exists());
            // A pending, not yet audited file takes precedence over the database record. Its
            // STATUS is compared case-insensitively with FAILURE.
            if (file.exists()) {
                Properties properties = loadProperties(file.getAbsolutePath());
                isQPPMUpgradeFailed = properties.getProperty("STATUS", "").equalsIgnoreCase("FAILURE");
            } else {
                // if not then, check with recent record with the QPPM details.
                SelectQuery selectQuery = new SelectQueryImpl(new Table("InstalledPatchDetails"));
                selectQuery.addSelectColumn(new Column("InstalledPatchDetails", "ID"));
                selectQuery.addSelectColumn(new Column("InstalledPatchDetails", "STATUS"));
                selectQuery.setCriteria(new Criteria(new Column("InstalledPatchDetails", "BUILD_TYPE"), "QPPM", 0));
                // The sort is by descending ID, so the first row is the most recently added QPPM
                // record.
                selectQuery.addSortColumn(new SortColumn(new Column("InstalledPatchDetails", "ID"), false));
                DataObject dataObject = DataAccess.get(selectQuery);
                // With no QPPM record at all, the result stays false.
                if(!dataObject.isEmpty()){
                    Row row = dataObject.getFirstRow("InstalledPatchDetails");
                    String status = (String) row.get("STATUS");
                    isQPPMUpgradeFailed = "FAILURE".equalsIgnoreCase(status);
                }
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.isCurrentOrLastQPPMUpgradeFailed() :: Exception occurred while checking the QPPM upgrade status ",e);
        }
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isCurrentOrLastQPPMUpgradeFailed() :: isQPPMUpgradeFailed [ {0} ]", isQPPMUpgradeFailed);
        return isQPPMUpgradeFailed;
    }
}
