/*
 * Drives the quick-fix, emergency-patch and plug-in pack upgrades against the product home HOME.
 * The static initializer copies the project's server/conf into HOME once, before any test runs.
 * Each test builds its pack on disk, writes the properties files the upgrade utilities read, and
 * calls the utilities' singletons. It then checks the result through the running JVM's classes,
 * the database rows read with sql(), and the files left behind. Rows keyed by PROBE_ID are deleted
 * before and after use so reruns start clean, and the static NmsUtil.isProbe flag is reset in a
 * finally block.
 */
package com.calvodex.itom.upgrade.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentConstants;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentUtil;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.hotswap.HotswapJobsTest;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;

/**
 * Quick-fix patches and the plug-in product's upgrade in a JVM of their own, whose working folder is the product
 * home (target/pluginhome, as the server's bin/ is its home in the product), holding a copy of server/conf.
 */
class PluginUpgradeJobsTest {

    private static final File PROJECT = new File(System.getProperty("project.dir"));
    private static final File HOME = new File(UpgradeManagerConstants.rootDir);
    /**
     * Used as both the probe id and the patch build number, so cleanup deletes exactly the rows
     * these tests add.
     */
    private static final long PROBE_ID = 918001L;

    static {
        // A failed copy is rethrown unchecked, which makes the class fail to initialize, so no
        // test runs on a half-copied conf.
        try {
            copy(new File(PROJECT, "server/conf").toPath(), new File(HOME, "conf").toPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Files.walk visits a directory before its contents, so each target folder exists before its
     * files are copied. Existing files are replaced.
     */
    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** A class of the running JVM that the quick-fix patch changes. */
    static class QuickFixTarget {
        static String greet() {
            return "original";
        }
    }

    private static void run(String... command) throws Exception {
        // The child process shares this JVM's console, and any non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /**
     * Returns the first column of the first row, or null for a statement with no result set or a
     * query with no rows.
     */
    private static String sql(String query) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            if (!statement.execute(query)) {
                return null;
            }
            try (ResultSet rs = statement.getResultSet()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * keyValues must come in key, value pairs. Missing parent folders are created, and the file is
     * overwritten.
     */
    private static void store(File file, String... keyValues) throws Exception {
        Properties props = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
    }

    /** The signed quick fix is validated (remarks from the failure properties), hotswapped, reverted and audited. */
    @Test
    void quickFixIsValidatedHotswappedAndAudited() throws Exception {
        // Calling greet first loads the class into the JVM before the patch redefines it.
        QuickFixTarget.greet();
        File ppm = new File(UpgradeManagerConstants.UM_DIR, "qpm.ppm");
        ppm.getParentFile().mkdirs();
        // The pack carries QuickFixTarget's class changed to return "quick fix", inside core.ujar.
        Files.copy(HotswapJobsTest.patch("qpm.ppm", null, true, "core.ujar", QuickFixTarget.class.getName(),
                HotswapJobsTest.changed(QuickFixTarget.class.getName(), "quick fix")).toPath(), ppm.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String bin = System.getProperty("java.home") + "/bin/";
        File keystore = new File(HOME, "conf/um_keystore.p12");
        // The old keystore is deleted so keytool can create the qpm alias afresh.
        keystore.delete();
        run(bin + "keytool", "-genkeypair", "-alias", "qpm", "-keyalg", "RSA", "-dname", "CN=qpm", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit");
        // The pack is signed in place with the key just made, which the keystore check validates.
        run(bin + "jarsigner", "-keystore", keystore.getPath(), "-storepass", "changeit", ppm.getPath(), "qpm");
        store(new File(UpgradeManagerConstants.PPM_PROPERTIES), "PPM_NAME", "qpm.ppm", "PATCH_TYPE", "Quick Fix PPM");

        // the health checker is not installed yet: the check cannot run, its failure becomes the remarks
        new File(HOME, "bin/serverhealthchecker.sh").delete();
        Properties details = new Properties();
        assertNotEquals("", QPPMUpgradeUtil.getInstance().validateQPPM(details));
        // REMARKS is Base64 with '.' in place of '+'. Once the '+' is restored it decodes to a
        // serialized Properties holding healthCheckFailureList.
        byte[] remarks = Base64.getDecoder().decode(details.getProperty("REMARKS").replace('.', '+'));
        Properties decoded = (Properties) new ObjectInputStream(new ByteArrayInputStream(remarks)).readObject();
        assertEquals("SHC_1001", ((List<Properties>) decoded.get("healthCheckFailureList")).get(0).get("ErrorCode"));
        UpgradeManagerJobsTest.installHealthChecker(HOME, PROJECT);
        // With the health checker installed, validation passes, which this method signals by
        // returning "".
        assertEquals("", QPPMUpgradeUtil.getInstance().validateQPPM());

        assertTrue(QPPMUpgradeUtil.getInstance().applyQPMHotswap());
        assertEquals("quick fix", QuickFixTarget.greet());
        // The stored patch properties record that the hotswap was done.
        assertEquals("true", UpgradeManagerUtil.getInstance().getStoredPPMProps().getProperty("IS_QPM_HOTSWAP_DONE"));
        QPPMUpgradeUtil.getInstance().revertQPMHotswap();
        assertEquals("original", QuickFixTarget.greet());

        File applied = new File(PureUtils.rootDir, "qppm_applied_patches.properties");
        // An applied-patches file describing a successful quick fix. The audit must copy it into
        // InstalledPatchDetails and then delete the file.
        store(applied, "BUILD_NUMBER", "130100", "PPM_BUILD_NUMBER", String.valueOf(PROBE_ID), "SERVERMODE", "PRIMARY", "DESCRIPTION", "qpm.ppm",
                "APPLIED_DATE", String.valueOf(System.currentTimeMillis()), "STATUS", "SUCCESS", "BUILD_TYPE", "QPPM");
        // Any row from an earlier run is removed so the audit's row is the one found.
        sql("DELETE FROM InstalledPatchDetails WHERE PPM_BUILD_NUMBER = '" + PROBE_ID + "'");
        QPPMUpgradeUtil.getInstance().checkAndAuditQPMUpgradeDetails();
        assertEquals("SUCCESS", sql("SELECT STATUS FROM InstalledPatchDetails WHERE PPM_BUILD_NUMBER = '" + PROBE_ID + "' AND BUILD_TYPE = 'QPPM'"));
        assertFalse(applied.exists());
        sql("DELETE FROM InstalledPatchDetails WHERE PPM_BUILD_NUMBER = '" + PROBE_ID + "'");
    }

    /** A class of the running JVM that the emergency patch changes. */
    static class EmergencyTarget {
        static String greet() {
            return "original";
        }
    }

    /**
     * The quick fix as an emergency patch (no keystore check): a pack the health checker rejects ends 700 with the checker's
     * code; on a probe, the patch waiting in the delta patches folder is swapped in and audited.
     */
    @Test
    void emergencyPatchIsCheckedThenHotswappedOnAProbe() throws Exception {
        EmergencyTarget.greet();
        UpgradeManagerJobsTest.installHealthChecker(HOME, PROJECT);
        File ppm = new File(UpgradeManagerConstants.UM_DIR, "emergency.ppm");
        // A pack that is not a zip, which the health checker rejects, leaving status 700 for this
        // server (-1, PRIMARY).
        Files.write(ppm.toPath(), "not a zip".getBytes());
        store(new File(UpgradeManagerConstants.PPM_PROPERTIES), "PPM_NAME", "emergency.ppm", "PATCH_TYPE", "Quick Fix PPM", "QPM_AUDIT_FILE", "emergency.audit");
        store(new File(ITOMDeltaAgentConstants.DELTA_PATCHES_DIR, "patches.props"), "PATCH_ID", "7");
        ITOMDeltaAgentUtil.performDeltaBeforeUpgradeStartTasks();
        try {
            HealthCheckService.getInstance().startHealthCheckService("emergency.ppm");
            assertEquals("700", String.valueOf(UpgradeManagerUtil.getInstance().getUMDetailsForID(-1, "PRIMARY").get("STATUS")));
            assertEquals("SHC_1001", HealthCheckService.getInstance().getSHCFailureDetails(-1, "PRIMARY", "en_US").get(0).get("ErrorCode"));

            File patch = HotswapJobsTest.patch("emergency.ppm", null, true, "core.ujar", EmergencyTarget.class.getName(),
                    HotswapJobsTest.changed(EmergencyTarget.class.getName(), "emergency patch"));
            // The real patch replaces the broken pack and is also placed in the delta patches
            // folder, which is where the probe path takes it from.
            Files.copy(patch.toPath(), ppm.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(patch.toPath(), new File(ITOMDeltaAgentConstants.DELTA_PATCHES_DIR, "emergency.ppm").toPath());
            // isProbe is static and shared, so the finally block resets it. The emergency patch is
            // reverted there too.
            NmsUtil.isProbe = true;
            HealthCheckService.getInstance().startHealthCheckService("emergency.ppm");
            assertEquals("emergency patch", EmergencyTarget.greet());
            assertTrue(ITOMDeltaAgentConstants.isHotswapDone);
            // The audit file is the one QPM_AUDIT_FILE names, under logs/QPMAudit, and it records
            // the emergency patch.
            assertTrue(Files.readString(new File(HOME, "logs/QPMAudit/emergency.audit").toPath()).contains("EMERGENCY_PATCH"));
        } finally {
            NmsUtil.isProbe = false;
            ITOMDeltaAgentUtil.revertEmergencyPatchForProbeAndSecondary();
        }
    }

    /** The plug-in's service pack: its build in conf/About.properties, its patch type in inf.xml. */
    private static void pluginPack(File pack, String build) throws Exception {
        // The pack's build goes into About.properties and its version into inf.xml. build.type
        // Hotfix is what the assertions later read back as PATCH_TYPE MINOR.
        pack.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(pack.toPath()))) {
            zip.putNextEntry(new ZipEntry("conf/About.properties"));
            zip.write(("product.build.number=" + build + "\n").getBytes());
            zip.putNextEntry(new ZipEntry("inf.xml"));
            zip.write(("<Patch PatchVersion=\"" + build + "\"><Context Name=\"BE\"><PreInstall Class=\"com/adventnet/appmanager/sp/update/AMPrePostProcess.class\">"
                    + "<Property Name=\"build.type\" Value=\"Hotfix\"/></PreInstall></Context></Patch>").getBytes());
        }
    }

    /** The plug-in pack's properties, the mandatory and compatibility checks against the servers' plug-in builds, the update script run. */
    @Test
    void pluginPackIsCheckedAndUpgraded() throws Exception {
        File apm = new File(HOME, "AppManager");
        // The plug-in home needs working and bin folders, with the update script copied into bin.
        new File(apm, "working").mkdirs();
        new File(apm, "bin").mkdirs();
        Files.copy(new File(PROJECT, "server/bin/EasyUpdateManager.sh").toPath(), new File(apm, "bin/EasyUpdateManager.sh").toPath(), StandardCopyOption.REPLACE_EXISTING);
        pluginPack(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR, "apm.ppm"), "170600");
        sql("DELETE FROM EEUpgradeDetails WHERE PROBEID = " + PROBE_ID);
        // A probe row whose plug-in build is 170300, the same as this server's after the update
        // below.
        sql("INSERT INTO EEUpgradeDetails VALUES (" + PROBE_ID + ", 'PRIMARY', 500, '', '-', 'probe-p', 'PRIMARY', 'host-p', 'http://host-p:8060', '', '130000', '13.0', 'postgres', '2026-01-01 00:00:00', '170300', 'PLUGIN', true, false, null, '', '')");
        // this server (-1) and a probe have the plug-in's build 170300
        sql("UPDATE EEUpgradeDetails SET PLUGINBUILDNUMBER = '170300', ISAPMCOMPATIBLEWITHOPM = true WHERE PROBEID = -1");
        try {
            AppManagerUpgradeUtil util = AppManagerUpgradeUtil.getInstance();
            Properties props = util.getServicePackProps("apm.ppm");
            assertEquals("170600", props.getProperty("BUILD_NUMBER"));
            assertEquals("MINOR", props.getProperty("PATCH_TYPE"));
            // a pack without its build number still gives the rest of its properties
            File noBuild = new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR, "nobuild.ppm");
            pluginPack(noBuild, "");
            Properties noBuildProps = util.getServicePackProps("nobuild.ppm");
            // An empty build number comes back as -1, while the patch type is still read from
            // inf.xml.
            assertEquals("-1", noBuildProps.getProperty("BUILD_NUMBER"));
            assertEquals("MINOR", noBuildProps.getProperty("PATCH_TYPE"));
            noBuild.delete();
            util.storePPMProperties(props);
            // The checksum is checked against the properties just stored for the pack.
            assertTrue(util.validatePatchChecksum("apm.ppm"));

            // Installed build 170500 against pack 170600: not a mandatory upgrade, and compatible
            // while both servers are at 170300.
            store(new File(UpgradeManagerConstants.UM_DIR, "PlugInDetails.properties"), "APM_BUILD_NUMBER", "170500");
            assertEquals("", util.checkForMandatoryUpgrade());
            assertEquals("", util.doCompatibilityVerification());
            sql("UPDATE EEUpgradeDetails SET PLUGINBUILDNUMBER = '170600' WHERE PROBEID = " + PROBE_ID);
            // With the probe already at 170600, the compatibility check returns a message.
            assertNotEquals("", util.doCompatibilityVerification());
            sql("UPDATE EEUpgradeDetails SET PLUGINBUILDNUMBER = '170300' WHERE PROBEID = " + PROBE_ID);
            props.setProperty("BUILD_NUMBER", "170200");
            util.storePPMProperties(props);
            // A pack build of 170200, below the installed 170500, makes the mandatory check return
            // a message.
            assertNotEquals("", util.checkForMandatoryUpgrade());

            assertTrue(util.invokeAPMUpgrade());
            assertTrue(Files.readString(new File(UpgradeManagerConstants.APM_UPD_STATUS_LOG).toPath()).contains("100% Completed"));
            // The update script reports 100% and removes the upgrade key file from working.
            assertFalse(new File(apm, "working/EC_Upgrade_Key.properties").exists());
            // a pack that is not a zip fails the update script
            util.storePPMProperties(props);
            // The pack is overwritten with bytes that are not a zip, so the update script fails.
            Files.write(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR, "apm.ppm").toPath(), "broken".getBytes());
            assertFalse(util.invokeAPMUpgrade());
        } finally {
            // The probe row is removed even when an assertion fails.
            sql("DELETE FROM EEUpgradeDetails WHERE PROBEID = " + PROBE_ID);
        }
    }
}
