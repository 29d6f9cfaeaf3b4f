package com.calvodex.itom.upgrade.handlers;

import com.adventnet.me.itom.framework.um.UMCertificateUtil;
import com.adventnet.me.opmanager.operations.server.ppmaudit.QPMAuditUtil;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;
import com.adventnet.tools.update.installer.JarSignerUtils;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentConstants;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeManagerUtil
{
	private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
	private static final String JAR_TRACKER_DIR = UpgradeManagerConstants.rootDir + File.separator + "conf"
			+ File.separator + "JarTracker";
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
		patchProps.setProperty("toExclude", toExcludeFiles);
		patchProps.setProperty("toExcludeFiles", toExclude);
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
}
