/*
 * Stages and runs upgrades of the APM plugin that sits beside the main server, using a service
 * pack (PPM) file kept in Constants.APM_PPM_DIR. getServicePackProps reads size, build number,
 * checksum and patch type from that file, storePPMProperties saves them to ppm.properties, and
 * most other checks read them back through getStoredPPMProperties. Signature checks run the
 * installer jar's classes through reflection. When they fail, the code downloads a certificate,
 * pulls keystore files from a peer server, or fetches verifiers from central. startAPMUpgrade
 * marks each server's upgrade row and calls invokeAPMUpgrade, which runs the upgrade while a
 * background thread tails a status log, then asks each eligible probe to upgrade.
 */
package com.calvodex.itom.upgrade.handlers;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.appmanager.AppManagerProcess;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.enterprise.EEPatchVerificationUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.tools.update.UpdateData;
import com.calvodex.itom.backup.VssBackupHandler;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerService;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.itomee.OpmeeHandler;
import com.zoho.tools.CertificateUtil;
import com.zoho.tools.util.FileUtil;
import com.zoho.tools.util.NetworkUtil;
import com.zoho.tools.util.ProxyProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lazily created singleton that holds one piece of mutable state, the stop flag read by the
 * status-tail thread, plus timeout fields that setTimeout overwrites from system properties.
 */
public class AppManagerUpgradeUtil {
    
    private static Logger logger = Logger.getLogger("itom.upgrade.manager");
    
    /**
     * Volatile and assigned only inside the synchronized getInstance, so each caller gets the same
     * instance.
     */
    private static volatile AppManagerUpgradeUtil appManagerUpgradeUtil = null;
    /**
     * Written by the thread running invokeAPMUpgrade and read in the loop of checkAPMUpgradeStatus
     * on the scheduler thread; volatile lets the loop see the change without extra locking.
     */
    private volatile boolean stopAPMStatusCheck = false;
    
    private AppManagerUpgradeUtil() {
        
    }
    
    /**
     * Synchronized, so two threads calling at once cannot each build their own instance.
     */
    public static synchronized AppManagerUpgradeUtil getInstance() {
        if (appManagerUpgradeUtil == null) {
            appManagerUpgradeUtil = new AppManagerUpgradeUtil();
        }
        return appManagerUpgradeUtil;
    }
    
    /**
     * Returns true only when ppm.properties loads with at least one entry and the file named by
     * its PPM_NAME entry is present in the plugin's UpgradeManager directory.
     */
    public boolean isAPMPluginUpgrade() {
        boolean isAPMPluginUpgrade = false;
        Properties properties = getStoredPPMProperties();
        if (!properties.isEmpty()) {
            String ppmName = properties.getProperty("PPM_NAME", "");
            if (new File(Constants.APM_PPM_DIR + File.separator + ppmName).exists()) {
                isAPMPluginUpgrade = true;
            }
        }
        return isAPMPluginUpgrade;
    }
    
    /**
     * Runs the signature check before the checksum check; && means the checksum is never computed
     * when the signature check fails.
     */
    public boolean doPatchDownloadPreProcess(String ppmName) {
       boolean result = validatePatchIntegrity(Constants.APM_PPM_DIR + File.separator + ppmName) && validatePatchChecksum(ppmName);
       logger.log(Level.INFO, "Patch download pre process result is [ {0} ]", result);
       return result;
    }
    
    /**
     * A missing IS_PATCH_INTEGRITY_VERIFIED key defaults to "true", so the method reports failure
     * only when the key is stored with a value that Boolean.parseBoolean does not read as true,
     * such as "false".
     */
    public boolean isAPMPatchIntegrityFailed() {
        boolean isAPMPatchIntegrityFailed = false;
        try {
            isAPMPatchIntegrityFailed = !Boolean.parseBoolean(getStoredPPMProperties().getProperty("IS_PATCH_INTEGRITY_VERIFIED", "true"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while verifying Applications Manager plugin service pack integrity status", e);
        }
        return isAPMPatchIntegrityFailed;
    }

    /**
     * Compares the stored CHECK_SUM with a fresh checksum of the same file. A missing CHECK_SUM
     * makes equals fail, and an exception from the checksum call is logged; both fall through to
     * false.
     */
    public boolean validatePatchChecksum(String ppmName) {
        try {
            String expectedChecksum = getStoredPPMProperties().getProperty("CHECK_SUM");
            // The relative path here is the same one getServicePackProps uses when it records
            // CHECK_SUM, so both checksums are computed in the same way.
            String currentChecksum = WhitelistScanUtil.getInstance().getFileChecksum("AppManager" + File.separator + "UpgradeManager" + File.separator + ppmName);
            logger.log(Level.INFO, "Validating service pack with expectedChecksum [ {0} ] and currentChecksum [ {1} ]", new Object[] {expectedChecksum, currentChecksum});
            if (currentChecksum.equals(expectedChecksum)) {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while validating the patch checksum", e);
        }
        logger.log(Level.WARNING, "Failure in validating the Applications Manager plugin service pack checksum");
        return false;
    }
    
    /**
     * Always returns a Properties object. It is empty when ppm.properties is absent, and it may
     * hold only part of the file if reading fails partway, since the IOException is only logged.
     */
    public Properties getStoredPPMProperties() {
        Properties properties = new Properties();
        File storedProps = new File(Constants.APM_PPM_DIR + File.separator + "ppm.properties");
        if (storedProps.exists()) {
            try (FileInputStream fis = new FileInputStream(storedProps.getAbsolutePath())) {
                properties.load(fis);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Exception occurred while getting the stored PPM properties", e);
            }
        } else {
            logger.log(Level.WARNING, "The apm plugin ppm.properties file does not exists [ {0} ]", storedProps.getAbsolutePath());
        }
        logger.log(Level.INFO, "The stored service pack properties are [ {0} ]", properties);
        return properties;
    }
    
    /**
     * Overwrites ppm.properties with exactly the given set, so any key not in the argument is
     * lost. Callers must pass the full set they want kept.
     */
    public void storePPMProperties(Properties properties) {
        File ppmPropsFile = new File(Constants.APM_PPM_DIR + File.separator + "ppm.properties");
        File parentDir = ppmPropsFile.getParentFile();
        // Creates the UpgradeManager directory on first use; the log line records the boolean that
        // mkdirs returns.
        if (!parentDir.exists()) {
            logger.log(Level.INFO, "Creating the parent directories [ {0} ]", parentDir.mkdirs());
        }
        try (FileOutputStream fos = new FileOutputStream(ppmPropsFile.getAbsolutePath())) {
            properties.store(fos, "APM plugin service pack properties");
            logger.log(Level.INFO, "The service pack properties are stored successfully");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while storing PPM properties", e);
        }
    }
    
    /**
     * Builds the property set that describes a staged PPM: SIZE, PPM_NAME, BUILD_NUMBER, CHECK_SUM
     * and, when known, PATCH_TYPE. Whatever was set before an exception stays in the returned
     * object.
     */
    public Properties getServicePackProps(String ppmName) {
        Properties ppmProps = new Properties();
        String ppmPath = Constants.APM_PPM_DIR + File.separator+ppmName;
        logger.log(Level.INFO, "Going to get service pack properties from [ {0} ]", ppmPath);
        // inf.xml has to be extracted before getPatchType runs below, because getPatchType reads
        // this exact file and returns an empty type when it is absent.
        UpgradeManagerUtil.getInstance().extractFiles(ppmPath, "inf.xml", Constants.APM_PPM_DIR + File.separator + "inf.xml");
        File infXMLFile = new File(Constants.APM_PPM_DIR + File.separator + "inf.xml");
        // Opening the PPM read-only gives its byte length for SIZE. If the PPM is missing, the
        // constructor throws, and the method returns with no keys set.
        try (RandomAccessFile raf = new RandomAccessFile(ppmPath, "r")) {
            ppmProps.setProperty("SIZE", String.valueOf(raf.length()));
            ppmProps.setProperty("PPM_NAME", ppmName);
            // getAPMBuildNumFromPPM extracts its own About.properties and yields -1 on any
            // failure, so BUILD_NUMBER can be stored as "-1".
            ppmProps.setProperty("BUILD_NUMBER", String.valueOf(getAPMBuildNumFromPPM(ppmName)));
            ppmProps.setProperty("CHECK_SUM", WhitelistScanUtil.getInstance().getFileChecksum("AppManager" + File.separator + "UpgradeManager" + File.separator + ppmName));
           	// An empty result means inf.xml was missing, could not be parsed or had no build.type,
           	// and PATCH_TYPE is then left out.
           	String ppmBuildType=getPatchType();
           	if(!ppmBuildType.isEmpty()) {
           		ppmProps.setProperty("PATCH_TYPE", ppmBuildType);
           	}
              // infXMLFile shouldn't be null.
			if (infXMLFile.exists() && !infXMLFile.delete()) {
				// If the delete fails, deleteOnExit queues the file for removal when the JVM
				// stops, so a stale inf.xml does not linger into the next getServicePackProps
				// call.
				infXMLFile.deleteOnExit();
			}
		} catch (Exception e) {
			// Cleanup repeats on the failure path so inf.xml is removed whether or not reading the
			// properties succeeded.
			try {
              // infXMLFile shouldn't be null.
				if (infXMLFile.exists() && !infXMLFile.delete()) {
					infXMLFile.deleteOnExit();
				}
			} catch (Exception ig) {
				logger.log(Level.SEVERE,"Exception occurred during deleting inf.xml ", ig);
			}
            logger.log(Level.SEVERE, "Exception occurred while retrieving the APM plugin ppm props", e);
        }
        logger.log(Level.INFO, "The service pack properties are [ {0} ]", ppmProps);
        return ppmProps;
    }
    
    /**
     * Returns the product.build.number from the PPM's conf/About.properties, or -1 when the path
     * escapes the PPM directory, extraction fails or the value is not a valid long.
     */
    public long getAPMBuildNumFromPPM(String ppmName) {
        long buildNumber = -1;
        String PPMPath = Constants.APM_PPM_DIR + File.separator+ppmName;
        // Any About.properties left from an earlier call is deleted first; otherwise a failed
        // extraction would leave the old file, and its build number would be returned for the
        // wrong PPM.
        File aboutFile = new File(Constants.APM_PPM_DIR + File.separator + "About.properties");
        if (aboutFile.exists()) {
            logger.log(Level.INFO, "Deleting the old About.properties file [ {0} ]", aboutFile.delete());
        }
        try {
            // Canonical paths resolve ".." segments. A ppmName of "../x.ppm" resolves to the
            // parent of APM_PPM_DIR, fails the startsWith check and returns -1 before anything is
            // extracted.
            String destinationFile = new File(PPMPath).getCanonicalPath();
            String destinationDir = new File(Constants.APM_PPM_DIR).getCanonicalPath();

            // Check if unzipped file is created outside targeted directory
            if (!destinationFile.startsWith(destinationDir + File.separator)) {
                logger.log(Level.SEVERE, "The service pack file name [ {0} ] is outside the [ {1} ] directory. Hence returning without unzipping.", new Object[]{destinationFile, destinationDir});
                return buildNumber;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while validating supplied service pack path ", e);
            return buildNumber;
        }
        // Only the one entry is extracted, into APM_PPM_DIR, which is the same path aboutFile
        // points to.
        UpgradeManagerUtil.getInstance().extractFiles(PPMPath, "conf/About.properties", Constants.APM_PPM_DIR + File.separator + "About.properties");
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(aboutFile.getAbsolutePath())) {
            properties.load(fis);
            // A missing key passes null to parseLong, which throws NumberFormatException; that is
            // caught below and leaves -1.
            buildNumber = Long.parseLong(properties.getProperty("product.build.number"));
        } catch (IOException | NumberFormatException e) {
            logger.log(Level.SEVERE, "Exception occurred while loading the about.properties file ", e);
        }
        return buildNumber;
    }
    
    /**
     * Reads APM_BUILD_NUMBER from PlugInDetails.properties. It returns -1 when the file is absent,
     * when SKIP_APM_MANDATORY_CHECK holds anything other than "false" (case ignored), or when
     * parsing fails.
     */
    private int getApmPluginMandatoryVersion(File file) {
        int apmPluginMandatoryVersion = -1;
        Properties properties = new Properties();
        if (file.exists()) {
            try {
                try (
                     InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                }
                logger.log(Level.INFO, "The apm Plugin details properties are [ {0} ]", properties);
                // A missing SKIP_APM_MANDATORY_CHECK key counts as "false", so the mandatory build
                // number is read unless skipping is stated explicitly.
                if (properties.getProperty("SKIP_APM_MANDATORY_CHECK", "false").equalsIgnoreCase("false")) {
                    apmPluginMandatoryVersion = Integer.parseInt(properties.getProperty("APM_BUILD_NUMBER", "-1"));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while getting the stored PPM properties", e);
            }
        }
        logger.log(Level.INFO, "Returning the apm Plugin mandatory version as [ {0} ]", apmPluginMandatoryVersion);
        return apmPluginMandatoryVersion;
    }
    
    /**
     * Returns an empty string when no mandatory-upgrade block applies. Otherwise it returns a
     * localized message naming the required build. Every early exit below also yields "".
     */
    public String checkForMandatoryUpgrade() {
        String result = "";
        File apmPluginPropsFile = new File(UpgradeManagerConstants.UM_DIR + File.separator + "PlugInDetails.properties");
        // The mandatory check is meaningful only where the plugin is installed locally and the
        // plugin details file exists.
        if (!CommonUtil.isAppManagerInstalled()) {
            logger.log(Level.WARNING, "The apm plugin is not installed in the service");
            return result;
        }
        if (!apmPluginPropsFile.exists()) {
            logger.log(Level.WARNING, "The apm plugin details files does not exist in [ {0} ]" , apmPluginPropsFile.getAbsolutePath());
            return result;
        }
        // First check the mandatory build number
        int apmPluginMandatoryVersion = this.getApmPluginMandatoryVersion(apmPluginPropsFile);
        // A value of 0 or less comes from a missing file, a skip flag or a parse failure, and each
        // of these turns the mandatory check off.
        if (apmPluginMandatoryVersion <= 0) {
            return result;
        }
        // Collects the names of servers whose installed plugin build is already at or above the
        // mandatory build, or whose ISAPMCOMPATIBLEWITHOPM flag is not "true".
        List<String> incompatibleServerList = new ArrayList<>();
        // Get the server details in UM page
        for (Properties serverPluginProps : UpgradeManagerUtil.getInstance().getCurrentUMDetails()) {
            try {
                // Rows marked "NOT INSTALLED" are skipped. A row whose build cannot be parsed
                // throws inside this try, is logged, and is left out of the list.
                if (!getString(serverPluginProps.get("PLUGINBUILDNUMBER")).trim().equalsIgnoreCase("NOT INSTALLED")) {
                    if (getLong(serverPluginProps.get("PLUGINBUILDNUMBER")) >= apmPluginMandatoryVersion || !Boolean.parseBoolean(String.valueOf(serverPluginProps.get("ISAPMCOMPATIBLEWITHOPM")))) {
                        incompatibleServerList.add(getString(serverPluginProps.get("NAME")));
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while validating the build number compatibility", e);
            }
        }
        // If any server was listed, the method returns no message, so the mandatory block is not
        // raised.
        if (!incompatibleServerList.isEmpty()) {
            logger.log(Level.WARNING, "The Applications Manager plugin installed in servers [ {0} ] are not compatible for mandatory upgrade", incompatibleServerList);
            return "";
        }
        // Uses the BUILD_NUMBER saved in ppm.properties, with -1 when no PPM has been staged.
        int suppliedAPMVersion = Integer.parseInt(getStoredPPMProperties().getProperty("BUILD_NUMBER", "-1"));
        // Boolean.getBoolean reads the named JVM system property, so starting the JVM with that
        // property set to true turns this block off.
        if (suppliedAPMVersion < apmPluginMandatoryVersion && !Boolean.getBoolean("skip.apm.plugin.mandatory.upgrade.version")) {
            // Example: mandatory 170300 and supplied 170100 give the message naming both builds.
            // With no staged PPM, supplied is -1 and the message without a supplied build is
            // chosen.
            if (suppliedAPMVersion > -1) {
                result = MessageFormat.format(NmsUtil.GetString("webclient.upgrade.manager.apm.mandatory.upgrade.failure.for.given.ppm"), 
                    UpgradeManagerUtil.getInstance().getStoredPPMProps().getProperty("BUILD_VERSION", "-1"), apmPluginMandatoryVersion, suppliedAPMVersion);
            } else {
                result = MessageFormat.format(NmsUtil.GetString("webclient.upgrade.manager.apm.mandatory.upgrade.failure"), 
                    UpgradeManagerUtil.getInstance().getStoredPPMProps().getProperty("BUILD_VERSION","-1"), apmPluginMandatoryVersion);
            }
        }
        return result;
    }
    
    /**
     * Returns "" when the staged PPM can be applied to every server that has the plugin installed.
     * Otherwise it returns a localized failure message; any exception yields the generic PPM
     * validation failure.
     */
    public String doCompatibilityVerification() {
        List<String> incompatibleServerList = new ArrayList<>();
        Properties stordPPMProperties = getStoredPPMProperties();
        try {
            // A BUILD_NUMBER below 1, including the -1 default or the -1 stored by
            // getServicePackProps, means the staged PPM could not be read.
            long ppmBuildNumber = Long.parseLong(stordPPMProperties.getProperty("BUILD_NUMBER", "-1"));
            if (ppmBuildNumber < 1) {
                return MessageFormat.format(NmsUtil.GetString("webclient.opmanager.general.ppm.validation.failure"), stordPPMProperties.getProperty("PPM_NAME", ""));
            }
            // Get the server details in UM page
            for (Properties properties : UpgradeManagerUtil.getInstance().getCurrentUMDetails()) {
                // Stays -1 for rows marked "NOT INSTALLED" or whose build cannot be parsed, and
                // such rows are then ignored by the check below.
                long buildNumber = -1;
                try {
                    if (!getString(properties.get("PLUGINBUILDNUMBER")).trim().equalsIgnoreCase("NOT INSTALLED")) {
                    buildNumber = getLong(properties.get("PLUGINBUILDNUMBER"));
                    } 
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while getting the installed apm plugin build number", e);
                }
                if (buildNumber != -1) {
                    // Example: the staged PPM has build 170500. A server already at 170500 or
                    // higher is listed, as is a server whose ISAPMCOMPATIBLEWITHOPM is not "true";
                    // a server at 170400 with the flag "true" passes.
                    if (buildNumber >= ppmBuildNumber || !Boolean.parseBoolean(getString(properties.get("ISAPMCOMPATIBLEWITHOPM")))) {
                        incompatibleServerList.add(getString(properties.get("NAME")));
                    }
                }
                
            }
            if (incompatibleServerList.isEmpty()) {
                return "";
            }
            logger.log(Level.WARNING, "The Applications Manager plugin installed in servers [ {0} ] are not compatible for upgrade", incompatibleServerList);
            // The message names the PPM build and the product name from FrameworkUtil; the list of
            // server names is only logged.
            return MessageFormat.format(NmsUtil.GetString("webclient.apm.plugin.is.not.compatible.for.upgrade"), 
                    String.valueOf(ppmBuildNumber), FrameworkUtil.getProductName(FrameworkUtil.getProductId()));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while validating the build number compatibility", e);
            return MessageFormat.format(NmsUtil.GetString("webclient.opmanager.general.ppm.validation.failure"), stordPPMProperties.getProperty("PPM_NAME", ""));
        }
    }
    
    /**
     * Returns the staged build number only when IS_PATCH_INTEGRITY_VERIFIED is absent or exactly
     * the lower-case string "true" and BUILD_NUMBER is present; otherwise it returns -1.
     */
    public int getAppManagerPPMBuildNumber() {
        int buildNumber = -1;
        Properties properties = getStoredPPMProperties();
        if (properties != null){
            try {
                if (properties.getProperty("IS_PATCH_INTEGRITY_VERIFIED", "true").equals("true") && properties.containsKey("BUILD_NUMBER")) {
                    buildNumber = getInt(properties.get("BUILD_NUMBER"));
                } 
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getting the apm service pack build number ", e);
            }
        }
        logger.log(Level.INFO, "Returning Applications Manager plugin ppm buildnumber as [ {0} ]", buildNumber);
        return buildNumber;
    }
    
    /**
     * Returns "" after a successful import and a user-facing message otherwise. A self-signed
     * certificate is never imported.
     */
    public String importCertificate(String certFile) {
        String result = "";
        try {
            if (!CertificateUtil.isSelfSigned(certFile)) {
                logger.log(Level.INFO, "Going to import certificate file in keystore [ {0} ]", certFile);
                // Passing null makes getKeystorePassword open and close its own class loader over
                // the installer jar.
                String keyStorePass = getKeystorePassword(null);
                // The keystore used is the one under the plugin's conf directory, the same
                // directory the PPM signature check is given.
                CertificateUtil.importCertificate(certFile, Constants.APM_CONF_DIR, keyStorePass);
                String alias = CertificateUtil.getAlias(certFile, Constants.APM_CONF_DIR, keyStorePass);
                logger.log(Level.INFO, "Certificate imported successfully with alias :: [ {0} ]", alias);
                return result;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while importing the certificate ", e);
            result = "Problem in importing the certificate for Applications Manager plugin service pack validation. Please try again with proper certificate and if the issue persists, Please contact our support team";
            return result;
        }

        result = "The provided APM plugin PPM validation certificate is self signed. Please import the proper certificate to retry the validation and proceed with the upgrade.";
        return result;
    }
    
    /**
     * Loads the installer's update classes by name from Constants.APM_ADV_JAR, asks for the
     * instance config at getAPMUMInstanceConfigPath, and returns its keystore password. Any
     * failure yields "".
     */
    private String getKeystorePassword(URLClassLoader classLoader) {
        String keystorePassword = "";
        try {
            if (classLoader == null) {
                // Only a null argument creates a loader here, but the finally block closes
                // whatever loader was used, including one passed in by a caller.
                classLoader = new URLClassLoader(new URL[]{new URL("file:" + Constants.APM_ADV_JAR)});
            }
            Class<?> updateManagerClass = classLoader.loadClass("com.adventnet.tools.update.UpdateManagerUtil");
            Class<?> instanceConfigClass = classLoader.loadClass("com.adventnet.tools.update.installer.InstanceConfig");  
            Class<?>[] parameterTypes = {String.class};
            Object[] arguments = {getAPMUMInstanceConfigPath()};
            // getInstanceConfig is invoked as a static method: Method.invoke ignores the target
            // object for static methods, so passing the Class works.
            Method instanceConfigMethod = updateManagerClass.getMethod("getInstanceConfig", parameterTypes);
            Object output = instanceConfigClass.cast(instanceConfigMethod.invoke(updateManagerClass, arguments));
            Method resultMethod = instanceConfigClass.getMethod("getKeyStorePassword");
            keystorePassword = (String) resultMethod.invoke(output);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting the keystore password ", e);
        } finally {
            // The loader holds the jar open, so it is closed once the reflective calls are
            // finished.
            try {
                if (classLoader != null) {
                    classLoader.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while closing the classloader ", e);
            }
        }
        return keystorePassword;
    }
    
    /**
     * Runs the installer's verifyPatch on the given PPM with the plugin keystore, and returns true
     * only when the result is the SUCCESS constant of the state class.
     */
    private boolean isPatchIntegritySuccess(String ppmPath) {
        boolean isPatchIntegritySuccess = false;
        logger.log(Level.INFO, "Going to verify the patch integrity status of ppm [ {0} ]", ppmPath);
        URLClassLoader classLoader = null;
        try {
           // A fresh loader on each call means a certificate imported since the last call is read
           // again when the keystore is opened.
           classLoader = new URLClassLoader(new URL[] {new URL("file:" + Constants.APM_ADV_JAR)});
           Class<?> patchIntegrityStateClass = classLoader.loadClass("com.adventnet.tools.update.installer.PatchIntegrityState");
           Class<?> patchIntegrityVerifierClass = classLoader.loadClass("com.adventnet.tools.update.installer.PatchIntegrityVerifier");
           Class<?>[] patchVerifierParams = {String.class, String.class, String.class};
           // getKeystorePassword is given no loader, so it creates and closes its own, and this
           // one stays open for verifyPatch.
           Object[] patchVerifierArgs = {ppmPath, Constants.APM_CONF_DIR, getKeystorePassword(null)};
           Method patchIntegrityVerifierClassMethod = patchIntegrityVerifierClass.getMethod("verifyPatch", patchVerifierParams);
           // verifyPatch is static, and the cast checks that the result is an instance of the
           // state class from this same loader.
           Object patchOutput = patchIntegrityStateClass.cast(patchIntegrityVerifierClassMethod.invoke(patchIntegrityVerifierClass, patchVerifierArgs));
           // The SUCCESS constant is read from the same loaded class as the result, so the
           // reference comparison below matches when verifyPatch returned that constant.
           Field field = patchIntegrityStateClass.getDeclaredField("SUCCESS");
           Object fieldValue = field.get(patchIntegrityStateClass);
           if (fieldValue == patchOutput) {
               isPatchIntegritySuccess = true;
           }
        } catch (Exception e) {
           logger.log(Level.SEVERE, "Exception occurred while validating the patch integrity ", e);
        } finally {
            try {
                if (classLoader != null) {
                    classLoader.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while closing the classloader ", e);
            }
        }
        logger.log(Level.INFO, "isPatchIntegritySuccess is [ {0} ]", isPatchIntegritySuccess);
        return isPatchIntegritySuccess;
    }
    
    /**
     * Returns the certificate download URL. For plugin builds of 170000 or above, it reads
     * CERT_URL from the installer jar and then lets the plugin's UI resource file override it.
     * Older builds get a fixed address, and failures leave "".
     */
    public String getPPMVerificationCertificateURL() {
        logger.log(Level.INFO, "Fetching the certificate url from UpdateManager");
        String certificateURL = "";
        try {
            // The build number decides which source holds the certificate URL, since older builds
            // take the fixed address in the else branch.
            if (CommonUtil.fetchBuildNumber() >= 170000) {
                Class<?> updateManagerClass;
                try (URLClassLoader classLoader = new URLClassLoader(new URL[]{new URL("file:" + Constants.APM_ADV_JAR)})) {
                    updateManagerClass = classLoader.loadClass("com.adventnet.tools.update.UpdateManagerUtil");
                    // The value is read through a new instance, which works for both static and
                    // instance fields.
                    Field field = updateManagerClass.getDeclaredField("CERT_URL");
                    Object instance = updateManagerClass.getDeclaredConstructor().newInstance();
                    certificateURL =(String) field.get(instance);
                }
                // check the properties file and replace the certificate download link  
                try {
                    File apmUMResource = new File(Constants.APM_UM_RESOURCE);
                    if (apmUMResource.exists()) {
                        Properties properties = new Properties();
                        try (InputStream input = new FileInputStream(apmUMResource)){
                            properties.load(input);
                            // When the resource file holds this key, it wins over the jar's
                            // CERT_URL. A missing file or key keeps the jar value.
                            if (properties.containsKey("applications.manager.upgrade.certificate.link")) {
                                certificateURL = properties.getProperty("applications.manager.upgrade.certificate.link");
                                logger.log(Level.INFO, "The certificate url fetched from properties is [ {0} ]", certificateURL);
                            }
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Exception occurred while getting the certificate url from the properties ", ex);
                        }
                    } else {
                        logger.log(Level.WARNING, "The [ {0} ] file does not exists", apmUMResource.getAbsolutePath());
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while checking for certificate url from the properties ", e);
                }
            } else {
                certificateURL = "https://www.vendor.example/certificate/ppmsigner_publickey.crt";
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting the PPM ", e);
        }
        logger.log(Level.INFO, "The certificate url fetched is [ {0} ]", certificateURL);
        return certificateURL;
    }
    
    /**
     * Tries up to four ways to verify the PPM signature, stopping at the first success: the
     * current keystore; a certificate downloaded from getPPMVerificationCertificateURL and
     * imported; keystore files pulled from the active peer when this server is not active; or
     * verifiers from central when this is an active probe.
     */
    public boolean validatePatchIntegrity(String ppmPath) {
        File ppmFile = new File(ppmPath);
        // A missing PPM returns false at once, before any certificate download or peer pull is
        // tried.
        if (!ppmFile.exists()) {
            logger.log(Level.INFO, "The Applications Manager plugin service pack does not exist in the supplied [ {0} ] directory.", ppmFile.getAbsolutePath());
            return false;
        }
        try {
            // Check patch verification with the existing certificate in Applications Manager plugin
            if (isPatchIntegritySuccess(ppmPath)) {
                return true;
            }
            // Reached only when the current keystore failed, so the certificate download costs
            // network time only in that case.
            String certificateURL = getPPMVerificationCertificateURL();
            String certFile;
            // The certificate goes to a dedicated temp directory under the patch directory, and
            // the finally block deletes it whether or not the import worked.
            Path certTempDir = Paths.get(FileConstants.PATCH_DIR, "apm_plugin_certificate_temp_dir");
            Path certFileFilePath = Paths.get(certTempDir.toString(), "latest.crt");
            certFile = certFileFilePath.toString(); 
            HttpURLConnection conn = null;
            try {
                logger.log(Level.INFO,"The certificate temporary directory created [ {0} ]" ,certTempDir.toFile().mkdirs());

                // A direct connection is tried first. The proxy is used only when the URL is
                // unreachable directly and a proxy is configured.
                ProxyProperties properties = NetworkUtil.getProxy();
                if (NetworkUtil.urlReachable(certificateURL, null)) {
                    logger.log(Level.INFO, "Proceeding to download certificate without proxy");
                    conn = NetworkUtil.getConnection(certificateURL, null);
                    setTimeout(conn);
                    conn.connect();
                    NetworkUtil.downloadFile(certFile, conn);
                    logger.log(Level.INFO, "The status of certificate downloaded without proxy [ {0} ]", Files.exists(certFileFilePath));
                } else if (properties != null && NetworkUtil.urlReachable(certificateURL, properties)) {
                    logger.log(Level.INFO, "Going to download certificate with proxy");
                    conn = NetworkUtil.getConnection(certificateURL, NetworkUtil.getProxy());
                    setTimeout(conn);
                    conn.connect();
                    NetworkUtil.downloadFile(certFile, conn);
                    logger.log(Level.INFO, "The status of certificate downloaded with proxy [ {0} ]", Files.exists(certFileFilePath));
                } else {
                    logger.info("The net connection is not active or the site not reachable, so skipping auto import of certificate from vendor site");
                }
                // The import's result message is not checked; the second isPatchIntegritySuccess
                // call below shows whether the import helped.
                if (Files.exists(certFileFilePath)) {
                    logger.log(Level.INFO, "The certificate file is present. Hence going to import it in keystore :: certFileFilePath [ {0} ]", certFile);
                    this.importCertificate(certFile);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while downloading certificate from configured URL ", e);
            } finally {
                // The connection is released and the downloaded certificate removed even when the
                // download or import threw.
                if (conn != null) {
                    conn.disconnect();
                }
                if (Files.exists(certTempDir)) {
                    try {
                        logger.log(Level.INFO, "Going to delete the temporary folder where the certificate file was downloaded :: certTempDir [ {0} ]", certTempDir);
                        FileUtil.deleteFiles(new String[]{certTempDir.toString()});
                        logger.log(Level.INFO, "Temporary folder where the certificate file was downloaded was deleted :: status [ {0} ]", Files.exists(certTempDir));
                    } catch(Exception e) {
                        logger.log(Level.INFO, "Exception occurred while deleting the temporary folder", e);
                    }
                }
            }
            // The second check reads the keystore again, now that the downloaded certificate may
            // have been imported.
            if (isPatchIntegritySuccess(ppmPath)) {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while validating the Applications manager plugin service pack", e);
        }
        // A server that is not active copies keystore files from the active peer. An active server
        // goes to central only when it is a probe, and downloadPatchVerifiers retries there with a
        // delay. Either route ends with a third signature check.
        if (!UpgradeManagerUtil.getInstance().isServerActive(UpgradeManagerUtil.getInstance().getCurrentServerMode())) {
            if (pullCertificateFromPeerServer()) {
                return isPatchIntegritySuccess(ppmPath);
            }
        } else if (NmsUtil.isProbe && downloadPatchVerifiers()) {
            logger.log(Level.INFO, "The patch verifiers are successfully downloaded from central server");
            return isPatchIntegritySuccess(ppmPath);
        }
        return false;
    }
    
    /**
     * Copies calvodex.keystore and um_instance.config from the active server into the same
     * relative paths here. It returns true when neither pull threw, but does not confirm that the
     * files arrived.
     */
    private boolean pullCertificateFromPeerServer() {
        try {
            String peerServerType = UpgradeManagerUtil.getInstance().getActiveServerMode();
            String calvoDexKeystore = "AppManager" + File.separator + "conf";
            // This must match the folder that getAPMUMInstanceConfigPath reads: conf for builds of
            // 170000 or above, working/conf for older ones.
            String umInstanceConfig = "AppManager" + File.separator + (CommonUtil.fetchBuildNumber() >= 170000 ? "conf" : ("working" + File.separator + "conf"));            
            UpgradeManagerUtil.getInstance().pullFileFromPeerServer(calvoDexKeystore, calvoDexKeystore, "calvodex.keystore", peerServerType);
            UpgradeManagerUtil.getInstance().pullFileFromPeerServer(umInstanceConfig, umInstanceConfig, "um_instance.config", peerServerType);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred downloading apm plugin ppm validation certificate from peer server ", e);
            return false;
        }
    }
    
    /**
     * Asks central for the plugin certificate up to um.verifier.retry.max.count times, sleeping
     * um.verifier.retry.delay seconds between attempts. It returns true on the first success.
     */
    public boolean downloadPatchVerifiers() {
        int retryCount = 0;
        int productType = 1;
        // A system property that is not an integer makes parseInt throw here, and the exception
        // leaves this method.
        int retryDelayInSecs = Integer.parseInt(System.getProperty("um.verifier.retry.delay", "2"));
        int retryMaxCount = Integer.parseInt(System.getProperty("um.verifier.retry.max.count", "3"));
        logger.log(Level.INFO, "The Application manager plugin certificate download configuration :: retryDelayInSecs [ {0} ] :: retryMaxCount [ {1} ] :: productType [ {2} ]", new Object[]{retryDelayInSecs, retryMaxCount, productType});
        // With the defaults of 2 and 3, the attempts are made at roughly 0, 2 and 4 seconds. After
        // the third failure, the max-count branch logs and the loop ends without sleeping.
        while (retryCount < retryMaxCount) {
            boolean certFromCentralStatus = EEPatchVerificationUtil.getInstance().downloadCertFromCentral(productType, true);
            // retryCount is increased inside the log call, so the logged count is 1-based and the
            // comparison below sees the updated value.
            logger.log(Level.INFO, "The Application manager plugin certificate download status [ {0} ] :: retry count [ {1} ]", new Object[]{certFromCentralStatus, ++retryCount});
            if (certFromCentralStatus) {
                return true;
            }
            if (retryCount == retryMaxCount) {
                logger.log(Level.SEVERE, "The Application manager plugin certificate download has reached maximum retry count [ {0} ], hence giving up.", retryMaxCount);
            } else {
                try {
                    logger.log(Level.INFO, "The Application manager plugin certificate download will be retried in [ {0} ] seconds", retryDelayInSecs);
                    TimeUnit.SECONDS.sleep(retryDelayInSecs);
                } catch (InterruptedException e) {
                    logger.log(Level.SEVERE, "The Application manager plugin certificate download has been interrupted ", e);
                }
            }
        }
        return false;
    }
    
    /**
     * Makes sure this server holds the PPM named in the local ppm.properties, pulling it from the
     * peer when missing, then checks its signature and checksum. Any failure is logged and
     * rethrown to the caller.
     */
    public void checkAndPullPPMFromPeerServer(String peerServerType) throws Exception {
       Properties apmProps = getStoredPPMProperties();
       String apmPluginPPMFileName = apmProps.getProperty("PPM_NAME", "");
       logger.log(Level.INFO, "Going to check and pull APM plugin service pack from peer server :: apmPluginPPMFileName [ {0} ] :: peerServerType [ {1} ]", new Object[]{apmPluginPPMFileName, peerServerType});
       // Returns quietly when the plugin is not installed here, since there is nothing to upgrade.
       if (!CommonUtil.isAppManagerInstalled()) { // standby server don't have the Applications Manage plugin
           logger.log(Level.WARNING, "The Application manager plugin is not installed in standby server");
           return;
       }
       try {
           // An empty PPM_NAME means no PPM was staged on the primary, so there is nothing to
           // pull.
           if (apmPluginPPMFileName == null || apmPluginPPMFileName.isEmpty()) {
               logger.log(Level.INFO, "The Application manager plugin upgrade is skipped in primary server Hence skipping the service pack pull");
               return;
           }
           // Only the file's presence is checked before skipping; its checksum is compared later,
           // by doPatchDownloadPreProcess, only on the pull path.
           File ppmFile = new File(Constants.APM_PPM_DIR + File.separator + apmPluginPPMFileName);
           if (ppmFile.exists()) {
               logger.log(Level.INFO, "The apm plugin [ {0} ] PPM file already exist and check-sum matches with the peer server PPM file. So skipping PPM pull.", ppmFile.getAbsolutePath());
               return;
           }
           // Other PPM files in the directory are removed before the pull, so only the named PPM
           // is left to be used.
           UpgradeManagerUtil.getInstance().deleteExistingPPMFiles(Constants.APM_PPM_DIR);
           // Two transports: the FOS pull copies the file into the same relative folder, and the
           // other branch runs RegionalPPMDownloader with the stored properties plus the download
           // parameters set below.
           if(ITOMFosUtil.getInstance().isMickeyFosEnabled()){
               String relAPMUMDirectoryPath = "AppManager" + File.separator + "UpgradeManager";
               logger.log(Level.INFO, "checkAndPullPPMFromPeerServer() :: The relative APM UM directory path is [ {0} ]", relAPMUMDirectoryPath);
               // Success needs both a true return from the pull and the file actually present
               // afterwards.
               boolean isPPMReceived = ITOMFosUtil.getInstance().pullUMFilesFromPeer(relAPMUMDirectoryPath, relAPMUMDirectoryPath, apmPluginPPMFileName) && ppmFile.exists();
               if (!isPPMReceived) {
                   throw new Exception("Unable to pull the Applications Manager plugin service pack from peer server");
               }
           } else {
                // These keys are added only to the in-memory copy handed to the downloader and are
                // never stored back to ppm.properties.
                apmProps.setProperty("fileName", apmPluginPPMFileName);
                apmProps.setProperty("serverType", peerServerType);
                apmProps.put("isApmPluginPPM", true);
                apmProps.put("isSecondaryDownload", true);
                apmProps.setProperty("loggerName", "itom.upgrade.manager");
                apmProps.setProperty("directory", Constants.APM_PPM_DIR);
               // run() is called directly, so the download finishes on this thread before the
               // checks below.
               new RegionalPPMDownloader(apmProps).run();
           }
           // The downloader path reports no result itself, so the file's presence is the check
           // here.
           if (!ppmFile.exists()) {
               throw new Exception(new StringBuilder().append("Invalid [ ").append(apmPluginPPMFileName).append(" ] file present in UpgradeManager folder.").toString());
           }
           // Runs the signature check, with its certificate fallbacks, and then the checksum check
           // against the stored CHECK_SUM.
           if (!doPatchDownloadPreProcess(apmPluginPPMFileName)) {
               throw new Exception("Unable to pull certificate file from peer server.");
           }
       } catch (Exception e) {
           logger.log(Level.SEVERE, "Exception occurred while pulling the Applications Manager plugin service pack from peer server ", e);
           throw e;
       }
    }
    
    /**
     * File locations under the product root. The PPM folder and ppm.properties paths built in the
     * methods above resolve to the same places as APM_PPM_DIR and APM_PPM_PROPERTIES.
     */
    public static class Constants {
        public static final String OPM_HOME_DIR = PureUtils.rootDir;
        public static final String APM_HOME_DIR = OPM_HOME_DIR + File.separator + "AppManager";
        public static final String APM_CONF_DIR = APM_HOME_DIR + File.separator + "conf";
        public static final String APM_ME_KEYSTORE_PATH = APM_CONF_DIR + File.separator + "calvodex.keystore";
        public static final String APM_PPM_DIR = OPM_HOME_DIR + File.separator + "AppManager" + File.separator + "UpgradeManager";
        /**
         * The jar whose classes are loaded by name for keystore password, certificate URL and
         * signature checks.
         */
        public static final String APM_ADV_JAR = APM_HOME_DIR + File.separator + "working" + File.separator + "classes" + File.separator + "AdventNetUpdateManagerInstaller.jar";
        public static final String APM_UM_RESOURCE = APM_HOME_DIR + File.separator + "working"+ File.separator + "html" + File.separator + "UpdateManagerResources_en_US.properties";
        public static final String APM_PPM_PROPERTIES = APM_PPM_DIR + File.separator + "ppm.properties";
    }
    
    /**
     * Builds the um_instance.config path, which lives in conf for plugin builds of 170000 or above
     * and in working/conf for older ones.
     */
    public String getAPMUMInstanceConfigPath() {
        return Constants.APM_HOME_DIR + File.separator + (CommonUtil.fetchBuildNumber() >= 170000 ? "conf" : ("working" + File.separator + "conf")) + File.separator + "um_instance.config";
    }
    
    /**
     * String.valueOf turns null into "null", which parseLong rejects, so a missing map value
     * throws NumberFormatException instead of a null pointer error.
     */
    private long getLong(Object o) throws Exception
    {
        return Long.parseLong(String.valueOf(o));
    }
    
    private int getInt(Object o) throws Exception
    {
        return Integer.parseInt(String.valueOf(o));
    }
    
    /**
     * Returns "null" for a null value, which then fails every "NOT INSTALLED" comparison in the
     * callers.
     */
    private String getString(Object o) throws Exception
    {
        return String.valueOf(o);
    }
    
    /**
     * Both timeouts default to 60000 ms (60 seconds). setTimeout overwrites them with any valid
     * system property values, and the new values stay for later calls.
     */
    private int connectTimeout = 60000;
    private int readTimeout = 60000;
    
    /**
     * Applies connect and read timeouts to a certificate download connection. If the connect
     * property is not a number, the read property is not parsed on that call, and the stored
     * values are used.
     */
    private void setTimeout(HttpURLConnection con){
        try {
            String connectTimeoutProp = System.getProperty("http.upgrade.connecttimeout.milliseconds");
            String readTimeOutProp = System.getProperty("http.upgrade.readtimeout.milliseconds");
            if (connectTimeoutProp != null && !connectTimeoutProp.isEmpty()){
                connectTimeout = Integer.parseInt(connectTimeoutProp);
            }
            if (readTimeOutProp != null && !readTimeOutProp.isEmpty()){
                readTimeout = Integer.parseInt(readTimeOutProp);
            }
        } catch (NumberFormatException ex) {
            logger.log(Level.SEVERE, "AppManagerUpgradeUtil ::: setTimeout() ::: Invalid format for 'http.upgrade.timeout.milliseconds' " + "using default timeout", ex);
        }
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
    }
    
    /**
     * Method to update SUCCESS status on PPM download success
     */
    protected void updatePPMDownloadStatus() {
        // Marks each server row after a PPM download: servers without the plugin get status 500
        // with the not-installed description, and every other server gets status 1000 with no
        // description.
        logger.log(Level.INFO, "AppManagerUpgradeUtil.updatePPMDownloadStatus() :: Going to update the APM PPM download status");
        for (Properties serverPluginProps : UpgradeManagerUtil.getInstance().getCurrentUMDetails()) {
            try {
                long serviceId = getLong(serverPluginProps.get("PROBEID"));
                String serverMode = getString(serverPluginProps.get("SERVERMODE"));
                String pluginBuildNumber = getString(serverPluginProps.get("PLUGINBUILDNUMBER")).trim();
                logger.log(Level.INFO, "AppManagerUpgradeUtil.updatePPMDownloadStatus() :: serviceId [ {0} ] :: serverMode [ {1} ] :: pluginBuildNumber [ {2} ]", new Object[]{serviceId, serverMode, pluginBuildNumber});
                // A row that fails to parse is logged and skipped, and the loop goes on with the
                // next row.
                if (pluginBuildNumber.equalsIgnoreCase("NOT INSTALLED")) { // APM plugin is not installed in this server
                    UpgradeManagerUtil.getInstance().updateUMDetails(serviceId, serverMode, 500, "webclient.upgrade.manager.apm.not.installed", "");
                    continue;
                }
                UpgradeManagerUtil.getInstance().updateUMDetails(serviceId, serverMode, 1000, "", "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "AppManagerUpgradeUtil.updatePPMDownloadStatus() :: Exception occurred while updating the APM PPM download status ", e);
            }
        }
    }
    
    /**
     * Method to start the APM plugin upgrade
     * 
     * @param probeUpgradeSkipList comma separated server modes to skip
     */
    public void startAPMUpgrade(String probeUpgradeSkipList) {
        // Stays empty when no list is given, so no server is skipped for that reason.
        List<String> probeSkipList = new ArrayList<>();
        if (probeUpgradeSkipList != null && !probeUpgradeSkipList.isEmpty()) {
            // Splits on commas only, without trimming: "a,b" skips modes "a" and "b", but "a, b"
            // skips "a" and " b", so mode "b" is not skipped. Arrays.asList returns a fixed-size
            // list, which is only read here.
            probeSkipList = Arrays.asList(probeUpgradeSkipList.split(","));
        }
        // get the server details from UM for APM plugin upgrade in OPS server
        for (Properties serverPluginProps : UpgradeManagerUtil.getInstance().getCurrentUMDetails()) {
            try {
                long serviceId = getLong(serverPluginProps.get("PROBEID"));
                String serverMode = getString(serverPluginProps.get("SERVERMODE"));
                String pluginBuildNumber = getString(serverPluginProps.get("PLUGINBUILDNUMBER")).trim();
                logger.log(Level.INFO, "AppManagerUpgradeUtil.startAPMUpgrade() :: serviceId [ {0} ] :: serverMode [ {1} ] :: pluginBuildNumber [ {2} ]", new Object[]{serviceId, serverMode, pluginBuildNumber});
                // Skipped and not-installed servers are both given the same status 500 with the
                // not-installed description.
                if (pluginBuildNumber.equalsIgnoreCase("NOT INSTALLED") || probeSkipList.contains(serverMode)) { // APM plugin is not installed in this server or it is skipped
                    UpgradeManagerUtil.getInstance().updateUMDetails(serviceId, serverMode, 500, "webclient.upgrade.manager.apm.not.installed", "");
                    continue;
                }
                // When the server role is 1, rows with a real probe id get the probe-upgrade
                // description with status 3410; every other row gets 3410 with no description.
                if (NmsUtil.getServerRole() == 1 && serviceId != -1) {
                    UpgradeManagerUtil.getInstance().updateUMDetails(serviceId, serverMode, 3410, "webclient.upgrade.manager.apm.probe.upgrade", "");
                } else {
                    UpgradeManagerUtil.getInstance().updateUMDetails(serviceId, serverMode, 3410, "", "");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "AppManagerUpgradeUtil.startAPMUpgrade() :: Exception occurred while updating the APM upgrade status ", e);
            }
        }
        // invoke APM upgrade in active node
        boolean isAPMUpgradeSuccess = invokeAPMUpgrade();
        // The probe requests below are sent only if the local upgrade succeeded.
        logger.log(Level.INFO, "AppManagerUpgradeUtil.startAPMUpgrade() :: isAPMUpgradeSuccess [ {0} ]", isAPMUpgradeSuccess);
        // send probe upgrade request to all probes
        if (NmsUtil.getServerRole() == 1 && isAPMUpgradeSuccess) {
            // One notification object with operation=add is built once and reused for every probe
            // request.
            try {
                DataObject dataObject = DataObjectUtil.getDataObject("");
                dataObject.setNotificationType(614);
                Properties p = new Properties();
                p.put("operation", "add");
                dataObject.setUserProperties(p);
                // Server-mode rows can repeat a probe id, so this list ensures each probe gets
                // only one request.
                List<Long> serviceList = new ArrayList<>();
                for (Properties serverPluginProps : UpgradeManagerUtil.getInstance().getCurrentUMDetails()) {
                    try {
                        long serviceId = getLong(serverPluginProps.get("PROBEID"));
                        String serverMode = getString(serverPluginProps.get("SERVERMODE"));
                        String pluginBuildNumber = getString(serverPluginProps.get("PLUGINBUILDNUMBER")).trim();
                        // Rows with id -1, missing plugins or skipped modes are passed over, using
                        // the same tests as the first loop.
                        if (serviceId == -1 || pluginBuildNumber.equalsIgnoreCase("NOT INSTALLED") || probeSkipList.contains(serverMode)) { // not a probe, APM plugin not installed, or skipped
                            logger.log(Level.INFO, "The probe [ {0} ] is skipped for APM plugin upgrade as it is either not installed or present in skip list", serviceId);
                            continue;
                        }
                        if (serviceList.contains(serviceId)) {
                            logger.log(Level.INFO, "The APM upgrade request has already been sent to probe [ {0} ]", serviceId);
                            continue;
                        }
                        serviceList.add(serviceId);
                        logger.log(Level.INFO, "AppManagerUpgradeUtil.startAPMUpgrade() :: Sending APM upgrade request to probe [ {0} ] serverMode [ {1} ]", new Object[]{serviceId, serverMode});
                        String probeName = OpmeeHandler.getInstance().getProbeName(String.valueOf(serviceId));
                        // The probe is addressed by the name looked up from its id. A failed send
                        // is logged, and the loop moves on to the next probe.
                        ITOMEEDataTransfer.getInstance().sendData("APM_UPGRADE_REQUEST", dataObject, 614, probeName, 1);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "AppManagerUpgradeUtil.startAPMUpgrade() :: Exception occurred while sending APM upgrade request ", e);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "AppManagerUpgradeUtil.startAPMUpgrade() :: Exception occurred while sending APM upgrade request to probes ", e);
            }
        }
    }
    
    /**
     * Runs the local plugin upgrade synchronously while a background task reports progress,
     * restarts the plugin on the active server, and records the result. Returns false when the
     * plugin is absent or anything throws.
     */
    public boolean invokeAPMUpgrade(){
        boolean isAPMUpgradeSuccess = false;
        // A single-thread scheduler holds the status-tail task. The finally block always shuts it
        // down, even when the plugin is not installed.
        ScheduledExecutorService upgradeStatusExecutor = Executors.newScheduledThreadPool(1);
        Future<?> statusFuture = null;
        try {
            if (CommonUtil.isAppManagerInstalled()) {
                logger.log(Level.INFO, "AppManagerUpgradeUtil.invokeAPMUpgrade() :: Going to invoke the APM plugin upgrade");
                String serverMode = UpgradeManagerUtil.getInstance().getCurrentServerMode();
                if (UpgradeManagerUtil.getInstance().isServerActive(serverMode)) {
                    Properties properties = new Properties();
                    // The active server first tells the standby, with sub-task code 410, that a
                    // plugin upgrade is starting.
                    properties.setProperty("subTaskCode", String.valueOf(410)); // sending APM plugin upgrade intimation to standby server
                    UpgradeManagerUtil.getInstance().sendRequestToStandByServer(UpgradeManagerUtil.getInstance().propertiesToString(properties), null);
                }
                // The backup is taken before the upgrade starts.
                VssBackupHandler.getInstance().vssBackup();// take VSS backup before the upgrade
                // Reset before scheduling, because the finally block of an earlier call left the
                // flag true, and the tail loop would otherwise exit at once.
                stopAPMStatusCheck = false;
                // The 5-second delay gives the upgrade time to start writing its status log before
                // the tail task opens it.
                statusFuture = upgradeStatusExecutor.schedule(this::checkAPMUpgradeStatus, 5, TimeUnit.SECONDS); // check the APM upgrade status and updated in patch summary page 
                // This call blocks until the upgrade finishes, and the status task keeps reporting
                // while it runs.
                isAPMUpgradeSuccess = new UpgradeManagerService(new String[]{}).startAPMUpgrade();
                // The server's role is read again here, and only an active server starts the
                // plugin after the upgrade.
                if (UpgradeManagerUtil.getInstance().isServerActive(UpgradeManagerUtil.getInstance().getCurrentServerMode())) {
                    logger.log(Level.INFO, "AppManagerUpgradeUtil.invokeAPMUpgrade() :: Going to start the Applications manager plugin");
                    new AppManagerProcess().callMain(new String[]{});
                }
                if (isAPMUpgradeSuccess) {
                    // A server that is not active sends its details to the active node. An active
                    // probe instead sends a status 500 success row with its new plugin build to
                    // central.
                    if (!UpgradeManagerUtil.getInstance().isServerActive(serverMode)) {
                        UpgradeManagerUtil.getInstance().sendAdditionalServerDetailsToActiveNode();
                    } else if (NmsUtil.isProbe) {
                        Properties properties = new Properties();
                        properties.setProperty("SERVERMODE", serverMode);
                        properties.setProperty("STATUS", String.valueOf(500));
                        properties.setProperty("DESCRIPTION", "webclient.upgrade.manager.apm.upgrade.success");
                        properties.setProperty("REMARKS", "");
                        properties.setProperty("PLUGINBUILDNUMBER", String.valueOf(CommonUtil.fetchBuildNumber()));
                        RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(properties);
                    }
                    // The final status overwrites the in-progress 3510 entries written by the tail
                    // task: 500 with the success key, or 3120 on failure.
                    updateAPMUpgradeStatus(500, "webclient.upgrade.manager.apm.upgrade.success");
                } else {
                    updateAPMUpgradeStatus(3120, "");
                }
            } else {
                logger.log(Level.WARNING, "AppManagerUpgradeUtil.invokeAPMUpgrade() :: The Application manager plugin is not installed in the service");
            }            
        } catch (Exception e) {
           logger.log(Level.SEVERE, "AppManagerUpgradeUtil.invokeAPMUpgrade() :: Exception occurred while invoking the APM upgrade ", e);
        } finally {
            try {
                // The flag is set before the cancel, so when the interrupt wakes the tail task
                // from its sleep, its loop sees true and exits.
                stopAPMStatusCheck = true;
                if (statusFuture != null) {
                    statusFuture.cancel(true);
                }
                // awaitTermination waits up to 30 seconds for the tail thread to stop, and its
                // result is only logged.
                upgradeStatusExecutor.shutdownNow();
                logger.log(Level.INFO, "AppManagerUpgradeUtil.invokeAPMUpgrade() :: Termination status [ {0} ]", upgradeStatusExecutor.awaitTermination(30, TimeUnit.SECONDS));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "AppManagerUpgradeUtil.invokeAPMUpgrade() :: Exception occurred while shutting down the APM upgrade status thread ", e);
            } 
        }
        logger.log(Level.INFO, "AppManagerUpgradeUtil.invokeAPMUpgrade() :: isAPMUpgradeSuccess [ {0} ]", isAPMUpgradeSuccess);
        return isAPMUpgradeSuccess;
    }
    
    /**
     * Tails the upgrade status log until the stop flag is set. It reads every new line, remembers
     * the last one, and at end of file publishes it as status 3510, then sleeps before reading on
     * from the same position.
     */
    private void checkAPMUpgradeStatus() {
        try {
            logger.log(Level.INFO, "AppManagerUpgradeUtil.checkAPMUpgradeStatus() :: Going to check the APM upgrade status from log file [ {0} ]", UpgradeManagerConstants.APM_UPD_STATUS_LOG);
            File statusFile = new File(UpgradeManagerConstants.APM_UPD_STATUS_LOG);
            // Creating an empty file lets the reader open, so the loop waits for the upgrade to
            // write lines instead of failing at once.
            if (!statusFile.exists()) {
                logger.log(Level.WARNING, "AppManagerUpgradeUtil.checkAPMUpgradeStatus() :: The APM upgrade status log file does not exist in [ {0} ]", statusFile.createNewFile());
            }
            try (BufferedReader br = new BufferedReader(new FileReader(statusFile))) {
                String currentStatus = "";
                // The BufferedReader keeps its position, so after each sleep readLine returns only
                // the lines added since the last read.
                while (!stopAPMStatusCheck) {
                    String line = br.readLine();
                    // At end of file, the newest line is published, so a burst of lines results in
                    // a single status update.
                    if (line == null) {
                        logger.log(Level.INFO, "AppManagerUpgradeUtil.checkAPMUpgradeStatus() :: currentStatus [ {0} ]", currentStatus);
                        if (!currentStatus.isEmpty()) {
                            updateAPMUpgradeStatus(3510, "APM Plugin Upgrade: "+ getProcessedStatus(currentStatus));
                        }
                        try {
                            // The delay is read on each pass, in seconds: the default "5" gives a
                            // 5000 ms sleep.
                            Thread.sleep(getInt(System.getProperty("upgrade.manager.apm.upgrade.status.delay", "5"))*1000L);
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "AppManagerUpgradeUtil.checkAPMUpgradeStatus() :: Exception occurred while checking the APM upgrade status with delay ", e);
                        }
                    } else {
                        currentStatus = line;
                    }
                }
            }
        } catch (Exception e) {
           logger.log(Level.SEVERE, "AppManagerUpgradeUtil.checkAPMUpgradeStatus() :: Exception occurred while checking the APM upgrade status ", e);
        }
    }
    
    /**
     * Cuts the status line just after "% Completed". For example, "Copying files 45% Completed
     * (12/30)" becomes "Copying files 45% Completed". Lines without that text are returned
     * unchanged.
     */
    private String getProcessedStatus(String currentStatus) {
        try {
            if (currentStatus != null && currentStatus.contains("% Completed")) {
                int index = currentStatus.indexOf("% Completed");
                currentStatus = currentStatus.substring(0, index+"% Completed".length()).trim();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "AppManagerUpgradeUtil.getProcessedStatus() :: Exception occurred while processing the APM upgrade status ", e);
        }
        logger.log(Level.INFO, "AppManagerUpgradeUtil.getProcessedStatus() :: currentStatus [ {0} ]", currentStatus);
        return currentStatus;
    }
    
    /**
     * The active server writes the status straight into its own upgrade row. Any other server
     * forwards it to the active server as a health-check progress update.
     */
    private void updateAPMUpgradeStatus(int status, String description) {
        try {
            logger.log(Level.INFO, "AppManagerUpgradeUtil.updateAPMUpgradeStatus() :: Going to update the APM upgrade status [ {0} ] :: description [ {1} ]", new Object[]{status, description});
            long serverId = UpgradeManagerUtil.getInstance().getCurrentServerId();
            String serverMode = UpgradeManagerUtil.getInstance().getCurrentServerMode();
            if (UpgradeManagerUtil.getInstance().isServerActive(serverMode)) {
                UpgradeManagerUtil.getInstance().updateUMDetails(serverId, serverMode, status, description, "");
            } else {
                if (description != null && !description.isEmpty()) {
                    // Percent signs are replaced only on the forwarded path: "APM Plugin Upgrade:
                    // 45% Completed" is sent as "APM Plugin Upgrade: 45 ::  Completed".
                    description = description.replace("%", " :: ");
                }
                UpgradeManagerUtil.getInstance().sendDataToActiveServer(new String[]{"operation=updateHealthCheckProgress", "progress=" + description, "healthCheckFailure=", "serverMode=" + serverMode, "healthStatusCode=" + status});
            }
        } catch (Exception e) {
           logger.log(Level.SEVERE, "AppManagerUpgradeUtil.updateAPMUpgradeStatus() :: Exception occurred while updating the APM upgrade status ", e);
        }
    } 
    
    /**
     * Returns false only when IS_CENTRAL_APM_UPGRADE_REQ equals "true", ignoring case; a missing
     * key or empty ppm.properties allows a standalone probe upgrade.
     */
    public boolean getAllowStandaloneProbeUpgrade() {
        boolean isAllowStandaloneProbeUpgrade = !Boolean.TRUE.toString().equalsIgnoreCase(getStoredPPMProperties().getProperty("IS_CENTRAL_APM_UPGRADE_REQ"));
        logger.log(Level.INFO, "AppManagerUpgradeUtil.getAllowStandaloneProbeUpgrade() ::isAllowStandaloneProbeUpgrade [ {0} ]", isAllowStandaloneProbeUpgrade);
        return isAllowStandaloneProbeUpgrade;
    }
    
    /**
     * Sets PLUGINBUILDNUMBER in the EEUpgradeDetails row that matches both the probe id for the
     * name and the server mode. Errors are logged and not thrown.
     */
    public void updateBuildDetailsInDB(String probeName, String serverMode, String buildNumber) {
        try {
            logger.log(Level.INFO, "AppManagerUpgradeUtil.updateBuildDetailsInDB() :: Going to update the build details in DB for probeName [ {0} ] serverMode [ {1} ] buildNumber [ {2} ]", new Object[]{probeName, serverMode, buildNumber});
            // updating the APM plugin build number in DB
            UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");
            // The probe name is turned into its id here, so an unknown name yields criteria that
            // update no row.
            Criteria idCriteria = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), OpmeeHandler.getInstance().getProbeIDForProbeName(probeName), 0);
            Criteria serverModeCriteria = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), serverMode, 0);
            updateQuery.setCriteria(idCriteria.and(serverModeCriteria));
            updateQuery.setUpdateColumn("PLUGINBUILDNUMBER", buildNumber);
            // The SQL text is produced by the database adapter's generator from the query object,
            // and the statement is then run with no parameters bound.
            String plainUpdateQuery = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForUpdate(updateQuery.getTableName(), updateQuery.getUpdateColumns(), updateQuery.getCriteria());
            logger.log(Level.INFO, "AppManagerUpgradeUtil.updateBuildDetailsInDB() :: Going to execute update [ {0} ]", plainUpdateQuery);
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(plainUpdateQuery)) {
                ps.executeUpdate();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "AppManagerUpgradeUtil.updateBuildDetailsInDB() :: Exception while updating the build details in DB ", e);
        }
    }
	/**
	 * Reads build.type from the pre-install settings that inf.xml gives the plugin's
	 * pre/post-process class. "Hotfix" maps to MINOR, any other non-empty value to MAJOR, and a
	 * missing file, value or error to "".
	 */
	private String getPatchType() {
		logger.log(Level.INFO, "AppManagerUpgradeUtil.getPatchType() :: Going to fetch apm patch type ");
		String buildType = "";
		// This inf.xml exists only while getServicePackProps runs, between its extraction and
		// deletion, so calling this at any other time returns "".
		File infFile = new File(Constants.APM_PPM_DIR + File.separator + "inf.xml");
		logger.log(Level.INFO, "AppManagerUpgradeUtil.getPatchType() :: inf.xml exists : {0} ", infFile.exists());
		if (!infFile.exists()) {
			return buildType;
		}
		try {
			// Returns null when the tag data is not found, and the type then stays empty.
			UpdateData updateData = UpgradeManagerUtil.getInstance().getInfUpdationTagData("BE", String.valueOf(infFile) );
			logger.log(Level.INFO, "AppManagerUpgradeUtil.getPatchType() :: updateData : {0} ", updateData);
			if (updateData != null) {
				Object[] preInstallArray = updateData.getPreInstallArray();
				Properties prop = UpgradeManagerUtil.getInstance().getPreInstallArrayForClass(preInstallArray, "com/adventnet/appmanager/sp/update/AMPrePostProcess.class");
				// Example: build.type "Hotfix" gives MINOR, "ServicePack" gives MAJOR, and an
				// empty or missing value gives "".
				buildType = prop.getProperty("build.type", "").isEmpty() ? "" : (prop.getProperty("build.type", "").equals("Hotfix") ? "MINOR" : "MAJOR" );
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "AppManagerUpgradeUtil.getPatchType() :: Exception while getting patch type from the inf file ", e);
		}
		logger.log(Level.INFO, "AppManagerUpgradeUtil.getPatchType() :: buildType :: {0}", buildType);
		return buildType;
    }

    /**
     * Returns true as soon as any server row with a different server mode, case ignored, shows a
     * plugin build above 0.
     */
    public boolean isAPMInstalledInPeer() {
        boolean isAPMInstalledInPeer = false;
        try {
            String currentServerMode = UpgradeManagerUtil.getInstance().getCurrentServerMode();
            for (Properties properties : UpgradeManagerUtil.getInstance().getCurrentUMDetails()) {
                try {
                    // The checks run left to right, so the build number is parsed only for peer
                    // rows not marked "NOT INSTALLED". A parse failure is logged, and the loop
                    // goes on.
                    if (!currentServerMode.equalsIgnoreCase(getString(properties.get("SERVERMODE"))) && !getString(properties.get("PLUGINBUILDNUMBER")).trim().equalsIgnoreCase("NOT INSTALLED") && getLong(properties.get("PLUGINBUILDNUMBER")) > 0) {
                        logger.log(Level.INFO, "AppManagerUpgradeUtil.isAPMInstalledInPeer() :: APM plugin installed in peer server [ {0} ]", properties);
                        isAPMInstalledInPeer = true;
                        break;
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "AppManagerUpgradeUtil.isAPMInstalledInPeer() :: Exception occurred while fetching apm plugin build number from peer server ", e);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "AppManagerUpgradeUtil.isAPMInstalledInPeer() :: Exception while fetching the PPM properties from peer server ", e);
        }
        logger.log(Level.INFO, "AppManagerUpgradeUtil.isAPMInstalledInPeer() :: isAPMInstalledInPeer [ {0} ]", isAPMInstalledInPeer);
        return isAPMInstalledInPeer;
    }
}
