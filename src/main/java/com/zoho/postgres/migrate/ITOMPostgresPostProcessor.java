/*
 * Runs the PostgreSQL migration steps of a patch install and revert, wrapping the parent
 * post-processor with product-specific setup before and cleanup after. install may switch to a
 * file-dump migration handler for a bundled database and may copy an ARM patch folder into
 * PostInstall. It then delegates to the parent and, for a non-bundled database, retries the
 * upgrade once when the not-compatible flag is set. It ends by restoring the initPgsql.bat backup
 * and setting or clearing flags in system properties. revert may apply an archive on a PROBE
 * server, delegates to the parent, marks the patch entry FAILURE, stops the database and clears
 * the same flags. The helper methods read the static serverHome, so install, or revert in PROBE
 * context, must set it before they run.
 */
package com.zoho.postgres.migrate;

import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.opmanager.dbmanager.ITOMPostgresDBAdapter;
import com.adventnet.me.opmanager.operations.server.ppmaudit.PPMAuditUtil;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.UpdateManagerUtil;
import com.me.opmanager.migration.UpgradeBackupHandler;
import com.zoho.postgres.PostgresPostProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class ITOMPostgresPostProcessor extends PostgresPostProcessor {

	private static final Logger LOGGER = Logger.getLogger(ITOMPostgresPostProcessor.class.getName());
	/**
	 * Shared by every method and null until install, or revert in PROBE context, assigns it.
	 * isBundledPgSQL, unzip and revertInitPgsqltmpChanges dereference it.
	 */
	private static File serverHome = null;

	@Override
	public int install(Properties properties) {
		OpmPostInvocationUtil.writeToCSV("ITOMPostgresPostProcessor.install() :: Started.");
		serverHome = new File(UpdateManagerUtil.getServerDir());
		// Boolean.getBoolean reads a JVM system property and is true only when its value equals
		// "true", ignoring case. An unset property gives false.
		boolean isFileDumpMigration = Boolean.getBoolean("file.dump.migration");
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: isFileDumpMigration :: {0}", isFileDumpMigration);
		// All three conditions must hold: the flag is set, the database is bundled, and the
		// AppManager check returns false.
		if(isFileDumpMigration && isBundledPgSQL() && !CommonUtil.isAppManagerInstalled()) {
			LOGGER.log(Level.WARNING, "ITOMPostgresPostProcessor.install() :: Going to reset properties for FileDumpMigration before calling super.install()");
			// Must happen before super.install, which receives these same properties, so the
			// parent uses this handler class.
			properties.setProperty("bundled.db.migration.handler", "com.zoho.postgres.migrate.FileDumpMigration");
			LOGGER.log(Level.WARNING, "ITOMPostgresPostProcessor.install() :: Going to set dump type as DB to DB");
			System.setProperty("dump.db", "true");
		}
		boolean isARMUpgrade =Boolean.getBoolean("is.arm.upgrade.without.dependents");
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: isARMUpgrade :: {0}", isARMUpgrade);
		if (isARMUpgrade) {
			// Source folder Patch/<patchversion>/pgsql_patch under the server home. If it is
			// missing, install stops with 9 before the parent runs.
			Path customBackupDir = Paths.get(serverHome.getAbsolutePath(), "Patch",properties.getProperty("patchversion"), "pgsql_patch");
			if (!customBackupDir.toFile().exists()) {
				LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.install() :: Custom backup directory for ARM upgrade does not exist :: {0}", customBackupDir.toString());
				return 9;
			}
			try {
				// The copy target PostInstall/pgsql_patch is the same folder the retry path below
				// reads the PostgreSQL archive from.
				Path backUpDir = Paths.get(serverHome.getAbsolutePath(), "Patch", properties.getProperty("patchversion"), properties.getProperty("context"), "PostInstall","pgsql_patch");
				FileUtils.copyDirectory(customBackupDir.toFile(), backUpDir.toFile());
				LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: Custom backup directory for ARM upgrade is copied to PostInstall pgsql_patch folder :: {0}", customBackupDir.toString());
			}catch(Exception e) {
				LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.install() :: Exception occurred while copying custom backup directory for ARM upgrade to PostInstall pgsql_patch folder ", e);
				return 9;
			}
		}
		// Defaults to "75" when pg.directory.move.retry is unset.
		properties.setProperty("move.retries", System.getProperty("pg.directory.move.retry","75"));
		OpmPostInvocationUtil.writeToCSV("ITOMPostgresPostProcessor.super.install() :: Started.");
		int status = super.install(properties);
		OpmPostInvocationUtil.writeToCSV("ITOMPostgresPostProcessor.super.install() :: Completed.");
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: status :: {0}", status);
		LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.install() :: installed.db.pg.migrate.not.compatible :: {0}", Boolean.getBoolean("installed.db.pg.migrate.not.compatible"));
		// The retry runs only when the flag is set, the parent returned 9 and the database is not
		// bundled. Any other combination keeps the parent's status.
		if (Boolean.getBoolean("installed.db.pg.migrate.not.compatible") && status == 9 && !isBundledPgSQL()) {
			OpmPostInvocationUtil.writeToCSV("ITOMPostgresPostProcessor.install() :: Going to retry PgSQL migration.");
			LOGGER.log(Level.WARNING, "ITOMPostgresPostProcessor.install() :: Going to retry migration for installed DB as the not compatible flag is set");
			try {
				LOGGER.log(Level.WARNING, "ITOMPostgresPostProcessor.install() :: disabling 'init.data.dir.installed.db' in recall flow");
				// Set before initialize builds the config from these properties.
				properties.setProperty("init.data.dir.installed.db", "false");
				MigrationConfig upgradeConfig = initialize(properties, 1);
				// Set only around setOldVersion and cleared right after. The finally block clears
				// it again in case an exception is thrown in between.
				System.setProperty("is.installed.db.fallback", "true");
				// The old version comes from the expected PG version and the new one from the
				// patch version, and each is also copied into the shared MigrationStatus.
				upgradeConfig.setOldVersion(new PGVersion(ITOMPostgresDBAdapter.getExpectedPGVersion()));
				MigrationStatus.getStatus().setOldVersion(upgradeConfig.getOldVersion());
				System.clearProperty("is.installed.db.fallback");
				upgradeConfig.setNewVersion(new PGVersion(ITOMPostgresDBAdapter.getPGPatchVersion()));
				MigrationStatus.getStatus().setNewVersion(upgradeConfig.getNewVersion());
				LOGGER.log(Level.WARNING, "ITOMPostgresPostProcessor.install() :: OldVersion :: {0}, NewVersion :: {1}", new Object[]{upgradeConfig.getOldVersion().version(), upgradeConfig.getNewVersion().version()});
				// Version strings are compared with equals. Identical strings skip the retry
				// without extracting anything.
				if(!upgradeConfig.getOldVersion().version().equals(upgradeConfig.getNewVersion().version())) {
					Path backUpDir = Paths.get(serverHome.getAbsolutePath(), "Patch", properties.getProperty("patchversion"), properties.getProperty("context"), "PostInstall");
					Path zipFilePath = Paths.get(backUpDir.toString(), "pgsql_patch", getZipFileName());
					if (!zipFilePath.toFile().exists()) {
						// Falls back to the .zip name when the .7z archive is absent. For example,
						// pg.7z becomes pg.zip; replace changes every ".7z" in the whole path.
						zipFilePath = Paths.get(zipFilePath.toString().replace(".7z", ".zip"));
					}
					LOGGER.log(Level.WARNING, "ITOMPostgresPostProcessor.install() :: Extracting the given PostgreSQL Archive file");
					// Unzipping the PostgreSQL archive into pg_migrate.
					upgradeConfig.getArchiver().unzip(zipFilePath.toFile().getAbsolutePath(), Paths.get(backUpDir.toFile().getAbsolutePath(), "pg_migrate").toFile().getAbsolutePath());
					// The result is only logged; it does not affect the returned status.
					MigrationResult migrationResult = upgradeConfig.getMigrationHandler().upgrade(upgradeConfig);
					LOGGER.log(Level.WARNING, "ITOMPostgresPostProcessor.install() :: migrationResult for retry migration for installed DB :: {0}", migrationResult);
				}else {
					LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.install() :: Skipping retry migration for installed DB as old and new version seems to be same");
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.install() :: Exception occurred while trying to retry migration for installed DB ", e);
			}finally {
				LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: Clearing is.installed.db.fallback system props");
				System.clearProperty("is.installed.db.fallback");
			}
			// Set whether the retry migrated, was skipped or threw. So this path always continues
			// with status 1.
			status = 1;
		}
		// Runs on every path that reaches here, but not on the two early returns of 9 above.
		revertInitPgsqltmpChanges();
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: pg.migration.applicable :: {0}", Boolean.getBoolean("pg.migration.applicable"));
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: returning status :: {0}", status);
		// Any status other than 1 sets pg.migration.install.failure. Status 1 clears
		// pg.migration.patch.id instead.
		if(status != 1) {
			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: Setting flag for InstalledPatchDetails update");
			System.setProperty("pg.migration.install.failure", "true");
		}else {
			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: clearing 'pg.migration.patch.id' props");
			System.clearProperty("pg.migration.patch.id");
		}
		OpmPostInvocationUtil.writeToCSV("ITOMPostgresPostProcessor.install() :: Completed.");
		return status;
	}
	@Override
	public int revert(Properties properties) {
		OpmPostInvocationUtil.writeToCSV("ITOMPostgresPostProcessor.revert() :: Started.");
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: context :: {0}", properties.getProperty("context"));
		// Only a PROBE context applies the archive. serverHome is assigned inside this branch
		// because isBundledPgSQL and unzip read it.
		if(properties.getProperty("context").equals("PROBE")) {
			LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: Current server is PROBE context, hence going to make ee communication disable changes");
			serverHome = new File(UpdateManagerUtil.getServerDir());
			File eeCommDisablePatchFile = new File(serverHome.getAbsolutePath() + File.separator + "Patch" + File.separator + properties.getProperty("patchversion") + File.separator + properties.getProperty("context") + File.separator + "PostInstall" + File.separator + "ee_comm_disable_patch_12_7_zip");
			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: ee_comm_disable_patch_12_7_zip path :: {0}, exists :: {1}", new Object[] {eeCommDisablePatchFile.getAbsolutePath(), eeCommDisablePatchFile.exists()});
			// The archive is extracted into lib/fix only when it exists and the database is
			// bundled.
			if (eeCommDisablePatchFile.exists() && isBundledPgSQL()) {
				LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: Performing ee communication disable changes");
				unzip(eeCommDisablePatchFile);
				LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: ee communication disable changes completed");
			}
		}else {
			LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: Current server is not PROBE context, hence not going to make ee communication disable changes");
		}
		// The parent's status is kept unless stopping the database below fails, which changes it
		// to 9.
		int status = super.revert(properties);
		try {
			LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: Going to set 'isPGPostProcessorRevert' props");
			// Stays set while properties are initialized and the patch entry is updated. It is
			// cleared in the finally block even when these steps throw.
			System.setProperty("isPGPostProcessorRevert", "true");
			LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: Initializing properties");
			UpdateManagerUtil.init(properties);
			LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: Initializing mickey");
			UpdateManagerUtil.initializeForRevert(properties);
			LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: Initializing mickey completed");
			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: Going to update Failure status in InstalledPatchDetails.");
			PPMAuditUtil.getInstance().updatePatchEntry("FAILURE");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.revert() :: Exception while updating Failure status in InstalledPatchDetails.", e);
		}finally {
			try {
				LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: Going to stop DB");
				// Runs even when the patch entry update failed, because it sits in the finally
				// block.
				PersistenceInitializer.stopDB();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.revert() :: Exception occurred while trying to stop DB ", e);
				status = 9;
			}
			LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: Clearing 'isPGPostProcessorRevert' props");
			System.clearProperty("isPGPostProcessorRevert");
		}
		LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: clearing 'pg.migration.install.failure' props");
		// Both flags that install may have left are cleared, whatever the status.
		System.clearProperty("pg.migration.install.failure");
		LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: clearing 'pg.migration.patch.id' props");
		System.clearProperty("pg.migration.patch.id");
		OpmPostInvocationUtil.writeToCSV("ITOMPostgresPostProcessor.super.revert() :: Started.");
		// The status after the parent revert and the DB stop is passed through
		// upgradeRevertListener, and its return value is what revert returns.
		status = UpgradeBackupHandler.upgradeRevertListener(status, ITOMPostgresPostProcessor.class.getName());
		return status;
	}
	
	/**
	 * Reads DBName and StartDBServer from conf/Persistence/persistence-configurations.xml. It
	 * returns true only for DBName "postgres" (any case) with StartDBServer parsing as true. For
	 * example, "Postgres" with "TRUE" gives true, while "yes" for StartDBServer gives false. Any
	 * exception, such as a missing file or absent DBName, leaves the result false.
	 */
	private boolean isBundledPgSQL() {
		boolean isBundledPgSQL = false;
		try {
			Path confFilePath = Paths.get(serverHome.getPath(), "conf", "Persistence", "persistence-configurations.xml");
			ConfigurationParser cp = new ConfigurationParser(confFilePath.toString());
			String dbName = cp.getConfigurationValue("DBName");
			boolean startDBServer = Boolean.parseBoolean(cp.getConfigurationValue("StartDBServer"));
			if (dbName.equalsIgnoreCase("postgres") && startDBServer) {
				isBundledPgSQL = true;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.isBundledPgSQL() :: Exception occurred while trying to check isBundledPgSQL ", e);
		}
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.isBundledPgSQL() :: isBundledPgSQL :: {0}", isBundledPgSQL);
		return isBundledPgSQL;
	}
	
	/*
	 * Extracts the given zip file into lib/fix under the server home.
	 */
	private void unzip(File zipFile) {
		String outputFolder = serverHome.getAbsolutePath()+File.separator+"lib"+File.separator+"fix";
		File folder = new File(outputFolder);
		if (!folder.exists()) {
			// mkdir creates only the fix folder itself, not missing parent folders.
			folder.mkdir();
		}
		FileInputStream is = null;
		ZipInputStream zis = null;
		try {
			is = new FileInputStream(zipFile);
			zis = new ZipInputStream(is);
			String fileName;
			// The canonical form of the target folder is the reference for the containment check
			// on each entry.
			String canonicalDestDirPath = folder.getCanonicalPath();
			byte[] buffer = new byte[1024];
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				fileName = ze.getName();
				String newFilePath = outputFolder + File.separator + fileName;
				LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.unzip() :: file unzip :: {0}", newFilePath);
				// Canonicalizing resolves ".." segments. For example, the entry "../x.jar"
				// resolves to lib/x.jar, which lacks the lib/fix prefix and fails the check below.
				String canonicalDestFilePath = new File(newFilePath).getCanonicalPath();
				// Zip Slip Mitigation
				if (!canonicalDestFilePath.startsWith(canonicalDestDirPath + File.separator)) {
					// The exception is caught below, so extraction stops and entries already
					// written stay in place.
					throw new Exception("Entry is outside of the target directory :: " + fileName);
				}

				if (ze.isDirectory()) {
					new File(canonicalDestFilePath).mkdirs();
				} else {
					try (FileOutputStream fos = new FileOutputStream(canonicalDestFilePath)) {
						int len;
						// read returns only the bytes of the current entry and -1 at its end, so
						// each file receives just its own contents.
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.unzip() :: Exception occurred while trying to unzip ", e);
		}finally {
			try {
				if(zis != null) {
					zis.closeEntry();
					zis.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.unzip() :: Exception occurred while trying to close ZipInputStream ", e);
			}
			try {
				if(is != null) {
					is.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.unzip() :: Exception occurred while trying to close FileInputStream ", e);
			}
		}

	}
	
	/**
	 * Restores bin/initPgsql.bat from bin/initPgsql_tmp_per_bkp.bat when that backup exists. The
	 * move replaces the current file and removes the backup, so a second call finds nothing to do.
	 * A failed move is only logged.
	 */
	private void revertInitPgsqltmpChanges() {
		String newInitPgsqlPath = serverHome.getPath() + File.separator + "bin" + File.separator + "initPgsql.bat";
		String oldInitPgsqlPath = serverHome.getPath() + File.separator + "bin" + File.separator + "initPgsql_tmp_per_bkp.bat";
		boolean isInitBkpExists = new File(oldInitPgsqlPath).exists();
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revertInitPgsqltmpChanges() :: isInitBkpExists :: {0}", isInitBkpExists);
		if (isInitBkpExists) {
			try {
				LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revertInitPgsqltmpChanges() :: Going revoke the pgsql\\tmp folder permission changes in initPgsql.bat");
				Files.move(Paths.get(oldInitPgsqlPath), Paths.get(newInitPgsqlPath), StandardCopyOption.REPLACE_EXISTING);
				LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revertInitPgsqltmpChanges() :: Successfully revoked the pgsql\\tmp folder permission changes in initPgsql.bat");
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.revertInitPgsqltmpChanges() :: Exception occurred while revoking the pgsql\\tmp folder permission changes in initPgsql.bat", e);
			}
		}else {
			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revertInitPgsqltmpChanges() :: Not going revoke the pgsql\\tmp folder permission changes in initPgsql.bat since isInitBkpExists is false");
		}
	}
}
