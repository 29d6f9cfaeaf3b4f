/*
 * Checks how UpgradeManagerService reads progress lines and command-line arguments without running
 * it, by calling its private UpgradeStatus method and reading its private fields through
 * reflection. Before all tests UpgradeManagerConstants is initialized while user.dir points at a
 * class-wide temporary folder, so the runner's log goes there; the logger is closed after all
 * tests.
 */
package com.calvodex.itom.upgrade.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UpgradeManagerServiceParsingTest {

    @TempDir
    static Path root;

    /**
     * The runner's root, where its log goes, is fixed from user.dir when UpgradeManagerConstants
     * loads: load it with user.dir in a temporary folder.
     */
    @BeforeAll
    public static void rootInTemporaryFolder() throws Exception {
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", root.toString());
        try {
            // forName runs the class's static initialization now, with the temporary user.dir; it
            // does not run again later.
            Class.forName(UpgradeManagerConstants.class.getName());
        } finally {
            // user.dir is restored even if initialization throws.
            System.setProperty("user.dir", userDir);
        }
    }

    @AfterAll
    public static void closeLog() {
        UpgradeManagerLogger.closeLogger();
    }

    @Test
    public void progressLinesSetTheStatusAndThePercentage() throws Exception {
        UpgradeManagerService service = new UpgradeManagerService(new String[0]);
        // A line with "N% Completed" becomes the status, and N becomes percentCompleted as a
        // string.
        assertEquals("The upgrade is about to start. 0% Completed", status(service, "The upgrade is about to start. 0% Completed"));
        assertEquals("0", field(service, "percentCompleted"));
        // Text after "Completed" is cut: "Copying files 45% Completed lib/x.jar" gives status
        // "Copying files 45% Completed" and 45.
        assertEquals("Copying files 45% Completed", status(service, "Copying files 45% Completed lib/x.jar"));
        assertEquals("45", field(service, "percentCompleted"));
        // A line of dots keeps the last status and percentage.
        assertEquals("Copying files 45% Completed", status(service, "...."));
        assertEquals("45", field(service, "percentCompleted"));
        assertEquals("Updating 100% Completed", status(service, "Updating 100% Completed"));
        assertEquals("100", field(service, "percentCompleted"));
        // UpgradeCompleted leaves the percentage at 100.
        status(service, "UpgradeCompleted");
        assertEquals("100", field(service, "percentCompleted"));
        // A line with no percentage becomes the status and clears percentCompleted to null.
        assertEquals("Starting the service", status(service, "Starting the service"));
        assertNull(field(service, "percentCompleted"));
    }

    @Test
    public void argumentsAreReadAsFlagValuePairs() throws Exception {
        UpgradeManagerService defaults = new UpgradeManagerService(new String[0]);
        assertEquals(true, field(defaults, "isPrimaryUpgrade"));
        assertEquals(true, field(defaults, "isAPMUpgrade"));

        // Arguments pair strictly: -unknownFlag takes -isPrimaryUpgrade as its value, so
        // isPrimaryUpgrade keeps its default true, and the remaining flags each take the word
        // after them.
        UpgradeManagerService service = new UpgradeManagerService(new String[]{"-unknownFlag", "-isPrimaryUpgrade", "-localPort", "8061",
            "-isAPMUpgrade", "false", "-serverMode", "STANDBY", "-isFailover", "true", "-isSecondaryUpgradeStartup", "true"});
        assertEquals(8061, field(service, "localPort"));
        assertEquals(true, field(service, "isPrimaryUpgrade"));
        assertEquals(false, field(service, "isAPMUpgrade"));
        assertEquals("STANDBY", field(service, "serverMode"));
        // The -isFailover flag sets the field named isFOS.
        assertEquals(true, field(service, "isFOS"));
        assertEquals(true, field(service, "isSecondaryUpgradeStartup"));
    }

    private static String status(UpgradeManagerService service, String line) throws Exception {
        // Looked up on every call; setAccessible is needed because the method is private.
        Method method = UpgradeManagerService.class.getDeclaredMethod("UpgradeStatus", String.class);
        method.setAccessible(true);
        return (String) method.invoke(service, line);
    }

    private static Object field(UpgradeManagerService service, String name) throws Exception {
        Field field = UpgradeManagerService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }
}
