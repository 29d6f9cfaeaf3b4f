package com.calvodex.itom.upgrade.hotswap;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.util.JarFileUtil;
import com.zoho.toolkit.commons.file.FileHandler;
import com.zoho.toolkit.commons.file.NIOHandler;
import com.zoho.tools.util.UpgradeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Orchestrates the full hotswap lifecycle for a single java-patch.
 *
 * <p>Responsibilities:</p>
 * <ol>
 *   <li>Extract the inner {@code .ujar} files matching the current webserver variant
 *       (Tomcat or TongWeb) from the PPM archive.</li>
 *   <li>Rename extracted {@code .ujar} files to {@code .fjar} and copy them into the
 *       hotswap working directory.</li>
 *   <li>Delegate to {@link HotSwapUpdaterUtil#loadPatches} to load the patched classes
 *       via the Java hotswap agent.</li>
 *   <li>On failure, restore the original classes via
 *       {@link HotSwapUpdaterUtil#loadOriginalClasses}.</li>
 * </ol>
 *
 * <p><strong>Tomcat vs TongWeb filtering:</strong> When extracting {@code .ujar} files,
 * entries belonging to the webserver variant that is not running are filtered out by
 * {@link #isForInactiveAppServer}.</p>
 *
 * <p><strong>Cleanup:</strong> {@link #cleanup()} removes temp files and staged fjars, and
 * restores the hotswap file from its {@code .old} backup when present.</p>
 */
public class HotSwapInstaller {

    private final String home_dir;
    private final File ppmFile;

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
    private final Path hotswapDirectory;
    private final FileHandler handler;
    /**
     * Starts empty, so cleanup before applyHotswap deletes no fjars. applyHotswap reassigns it,
     * and cleanup clears it.
     */
    private List<File> fJarsList = new ArrayList<>(1);
    private static final String FJAR = ".fjar";
    private static final String UJAR = ".ujar";

    // Path prefixes used to classify ujars as TongWeb- or Tomcat-variant builds.
    // Patches may contain both variants; only the one matching the running server is applied.
    private static final String[] TONGWEB_VARIANT_PATHS = {"tools/TongWeb/", "lib/tongweb/"};
    /**
     * Matched with startsWith against zip entry names, which always use '/'. The match is
     * case-sensitive.
     */
    private static final String[] TOMCAT_VARIANT_PATHS  = {"WEB-INF/", "lib/tomcat/"};

    /**
     * Creates a new instance for the given home directory and patch file.
     *
     * @param home_dir product installation directory; all working paths are relative to this
     * @param ppmFile  the java-patch PPM file to process
     */
    public HotSwapInstaller(String home_dir, File ppmFile) {
        this.home_dir = home_dir;
        // Each patch file gets its own working directory, named after the file.
        this.hotswapDirectory = Paths.get(home_dir, "patches", "hotswap", ppmFile.getName());
        this.ppmFile = ppmFile;
        this.handler = new NIOHandler();
    }

    /**
     * Cleans up temp directories and staged fjars.
     *
     * <p>Steps performed:</p>
     * <ol>
     *   <li>Delete the {@code patchtemp} working directory.</li>
     *   <li>Delete the fjars staged by {@link #applyHotswap()}.</li>
     *   <li>If a {@code .old} backup of the hotswap file exists, move it back to the hotswap
     *       file and revert the classes it carries.</li>
     * </ol>
     */
    public void cleanup() {
        LOGGER.log(Level.INFO, "Cleaning up the temp directories");

        // Step 1: Remove the patchtemp working directory.
        handler.delete(Paths.get(home_dir + File.separator + "patchtemp"));

        // Remove any staged fjars from this patch run so subsequent runs start clean.
        if (!fJarsList.isEmpty()) {
            for (File file : fJarsList) {
                LOGGER.log(Level.INFO, "File : {0} deleted success", file.toPath());
                handler.delete(file.toPath());
            }
            fJarsList.clear();
        }

        // Restore the hotswap file from its .old backup and revert the classes it carries.
        Path path = hotswapDirectory.resolve(PatchHotswapUtil.hotswapFile.concat(".old"));
        Path destinationPath = hotswapDirectory.resolve(PatchHotswapUtil.hotswapFile);
        if (Files.exists(path)) {
            handler.move(path, destinationPath);
            try {
                revert(PatchHotswapUtil.getClassFilesFromFjars(Arrays.asList(destinationPath.toFile()), hotswapDirectory, FJAR));
            } catch (IOException e) {
                // A failure here is only logged, so cleanup never throws from this step.
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }



    /**
     * Executes the full hotswap sequence for this installer's patch file.
     *
     * <ol>
     *   <li>Extract matching {@code .ujar} files from the PPM archive into
     *       {@code patchtemp/jarpatch/}.</li>
     *   <li>Rename each {@code .ujar} to {@code .fjar} and copy it to the
     *       hotswap directory.</li>
     *   <li>Call {@link HotSwapUpdaterUtil#loadPatches} to load the fjars.</li>
     *   <li>On failure: call {@link #revert} to restore original class bytecode,
     *       then rethrow.</li>
     * </ol>
     *
     * @return list of hotswapped class file paths on success
     * @throws Exception if fjar preparation yields no deltas, or if the hotswap agent fails
     */
    public List<String> applyHotswap() throws Exception {

        LOGGER.log(Level.INFO, "Applying hotswap for : {0}.", ppmFile.getName());

        Path fjarFileLoc = Paths.get(home_dir, "patchtemp", "jarpatch");
        // Order matters: extract into patchtemp, rename and stage into the hotswap directory, then
        // list the staged fjars.
        extractUjarFile(ppmFile, fjarFileLoc);
        replaceFjars(fjarFileLoc);
        // This reassignment decides which fjars cleanup will delete.
        fJarsList = PatchHotswapUtil.getFilesWithExtension(hotswapDirectory, FJAR);
        // Getting class list of hotswap embedded class files
        List<String> hotswapClasses = PatchHotswapUtil.getClassFilesFromFjars(fJarsList, hotswapDirectory, FJAR);
        LOGGER.log(Level.INFO, "Prepared {0} fjar(s) carrying {1} class(es) for hotswap in {2}.",
                   new Object[]{fJarsList.size(), hotswapClasses.size(), hotswapDirectory});

        // Fails before the agent is called, so there is nothing to revert. The staged files remain
        // for cleanup.
        if (fJarsList.isEmpty() || hotswapClasses.isEmpty()) {
            throw new Exception("No hotswap deltas were prepared for the patch : " + ppmFile.getName()
                + ". Verify ujar extraction from the patch into " + fjarFileLoc + ".");
        }
        try {
            initiateHotswap();
        } catch (Exception | NoClassDefFoundError e) {
            LOGGER.log(Level.SEVERE, "Hotswap failed for the patch : " + ppmFile.getName()
                + ". Reverting " + hotswapClasses.size() + " class(es).", e);
            // Reverts before rethrowing, so the caller sees the original failure. Revert problems
            // are only logged.
            revert(hotswapClasses);
            throw e;
        }
        // "original" has 8 characters plus one separator, hence +9. For ".../original/com/A.class"
        // the log shows "com/A.class".
        LOGGER.log(Level.INFO, "Classes hotswapped : {0}", hotswapClasses.stream().map(classFile -> classFile.substring(classFile.indexOf("original" + File.separator) + 9)).collect(Collectors.toList()));
        return hotswapClasses;
    }

    /**
     * Reverses previously hotswapped classes by loading their original bytecode back
     * from the hotswap directory.
     *
     * @param hotswappedClassFiles class file paths of the hotswapped classes
     * @return list of class file paths that could not be reverted
     */
    public List<String> revert(List<String> hotswappedClassFiles) {

        List<String> failedClasses = new ArrayList<>();

        // Empty input returns an empty list without calling the loader.
        if (!hotswappedClassFiles.isEmpty()) {
            LOGGER.log(Level.INFO, "Going to revert HotSwapped classes :{0}.", hotswappedClassFiles.stream().map(classFile -> classFile.substring(classFile.indexOf("original" + File.separator) + 9)).collect(Collectors.toList()));
            try {
                failedClasses = HotSwapUpdaterUtil.loadOriginalClasses(hotswapDirectory, hotswappedClassFiles.toArray(new String[0]));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                // Any exception from the loader counts every requested class as failed.
                failedClasses = new ArrayList<>(hotswappedClassFiles);
            }
            if (failedClasses.isEmpty()) {
                LOGGER.log(Level.INFO, "Hotswapped classes reverted");
            } else {
                LOGGER.log(Level.SEVERE, "Hotswapped classes {0} could not be reverted.", failedClasses);
            }
        }
        return failedClasses;
    }



    /**
     * Delegates to {@link HotSwapUpdaterUtil#loadPatches} which loads the staged fjars
     * using the Java hotswap agent.
     *
     * @throws Exception if the hotswap agent throws or a {@link NoClassDefFoundError} occurs
     */
    private void initiateHotswap() throws Exception {
        try {
            HotSwapUpdaterUtil.loadPatches(hotswapDirectory);
        } catch (Exception | NoClassDefFoundError e) {
            LOGGER.log(Level.SEVERE, "Error occurred when loading fjars from " + hotswapDirectory + " using the java hotswap agent.", e);
            throw e;
        }
    }

    /**
     * Renames every {@code .ujar} extracted from the PPM archive to {@code .fjar} and copies
     * it into the hotswap directory, making it ready for the hotswap agent.
     *
     * @param fjarFileLoc directory containing the extracted {@code .ujar} files
     */
    private void replaceFjars(Path fjarFileLoc) {
        // A missing directory only warns. applyHotswap's empty check then turns it into an
        // exception.
        if (Files.exists(fjarFileLoc)) {
            List<File> fjarsList = new ArrayList<>();
            try {
                // On an I/O error the list stays empty and nothing is staged.
                fjarsList = PatchHotswapUtil.getFilesWithExtension(fjarFileLoc, UJAR);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
            for (File ujarFile : fjarsList) {
                // For example, "patchtemp/jarpatch/a.ujar" becomes "patchtemp/jarpatch/a.fjar".
                // The renamed file stays under patchtemp, which cleanup deletes, and only a copy
                // goes to the hotswap directory.
                Path path = new File(ujarFile.getPath().replace(UJAR, FJAR)).toPath();
                handler.move(ujarFile.toPath(), path);
                handler.copyIntoDirectory(path, hotswapDirectory);
            }
        } else {
            LOGGER.log(Level.WARNING, "Unable to find the file path {0}.", fjarFileLoc.toString());
        }
    }

    // -----------------------------------------------------------------------------------------
    // Tomcat vs TongWeb ujar filtering helpers
    // -----------------------------------------------------------------------------------------

    /**
     * Returns {@code true} if the given zip entry path belongs to a webserver variant
     * that is NOT currently running, meaning the entry should be skipped during extraction.
     *
     * <p>The active webserver is read from {@link com.adventnet.nms.util.NmsUtil#webserver}.</p>
     *
     * <p>Classification rules:</p>
     * <ul>
     *   <li>If TongWeb is active: entries starting with {@code WEB-INF/} or
     *       {@code lib/tomcat/} are inactive and must be skipped.</li>
     *   <li>Otherwise: entries starting with {@code tools/TongWeb/} or
     *       {@code lib/tongweb/} are inactive and must be skipped.</li>
     * </ul>
     *
     * @param entryName zip entry path inside the PPM archive
     * @return {@code true} if the entry should be skipped (belongs to inactive variant)
     */
    private static boolean isForInactiveAppServer(String entryName) {
        // Only the exact lowercase value "tongweb" selects TongWeb. Any other value, including
        // null, is treated as Tomcat.
        boolean tongWebActive = "tongweb".equals(NmsUtil.webserver);
        // Picks the prefixes of the variant that is not running.
        String[] inactivePaths = tongWebActive ? TOMCAT_VARIANT_PATHS : TONGWEB_VARIANT_PATHS;
        for (String prefix : inactivePaths) {
            if (entryName.startsWith(prefix)) {
                return true;
            }
        }
        // Entries matching neither variant are kept whichever server runs.
        return false;
    }

    /**
     * Extracts all {@code .ujar} entries from {@code jarFilePath} into {@code destDir},
     * skipping ujars that belong to the webserver variant that is NOT currently running.
     *
     * @param jarFilePath Path to the PPM archive to read from
     * @param destDir     Directory to extract the {@code .ujar} files into
     * @throws Exception if any I/O error occurs during extraction
     */
    private static void extractUjarFile(File jarFilePath, Path destDir) throws Exception {
        ArrayList<String> filesList = new ArrayList<>();
        try (JarFile jarFile = new JarFile(jarFilePath)) {
            Enumeration<? extends JarEntry> jarEntry = jarFile.entries();
            while (jarEntry.hasMoreElements()) {
                JarEntry entry = jarEntry.nextElement();
                // Suffix match is case-sensitive, and ujars in any directory of the archive
                // qualify.
                if (entry.getName().endsWith(".ujar")) {
                    if (isForInactiveAppServer(entry.getName())) {
                        LOGGER.log(Level.INFO,
                                "Skipping ujar {0} as it belongs to the NOT in use webserver variant (active webserver : {1}).",
                                new Object[]{entry.getName(), NmsUtil.webserver});
                        continue;
                    }
                    filesList.add(entry.getName());
                }
            }
            LOGGER.log(Level.INFO,
                    "Extracting {0} ujar(s) for appserver [ {1} ] from {2} into {3}.",
                    new Object[]{filesList.size(), NmsUtil.webserver, jarFilePath.getName(), destDir});
            JarFileUtil.extractJarFile(String.valueOf(jarFilePath), filesList, destDir.toFile());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to extract ujars from the patch : " + jarFilePath + " into " + destDir + ".", e);
            throw e;
        }
    }

    /**
     * Extracts the handler dependents listed in inf.xml into the hotswap file, hotswaps them, then
     * renames the file to .old so cleanup can revert them. Throws if the list is null or empty, or
     * if an entry is missing. A missing entry aborts after the earlier entries were already
     * extracted.
     */
    public void loadHotSwapHandlerClassFromPatch(String patchName) throws Exception {
        XmlData infXmlData = UpdateManagerUtil.getInfXmlData(this.ppmFile.toString());
        Path hotswapFile = hotswapDirectory.resolve(PatchHotswapUtil.hotswapFile);
        List<String> dependentClassesList = infXmlData.getHotSwapHandlerDependents();
        LOGGER.log(Level.INFO, "Loading hotswap handler dependents {0} from the patch {1}.", new Object[]{dependentClassesList, patchName});
        if (dependentClassesList != null && !dependentClassesList.isEmpty()) {
            try (ZipFile ppmFile = new ZipFile(this.ppmFile.toString())) {
                for (String dependentFile : dependentClassesList) {
                    ZipEntry zipEntry = ppmFile.getEntry(dependentFile);
                    if (zipEntry != null) {
                        try (InputStream dependentStream = ppmFile.getInputStream(zipEntry)) {
                            // Every dependent is written to the same hotswap file path.
                            UpgradeUtil.extractFileFromPatch(dependentStream, hotswapFile.toString());
                        }
                    } else {
                        throw new Exception("Dependent file " + dependentFile + " is missing in the patch " + patchName);
                    }
                }
            }

            try {
                initiateHotswap();
                LOGGER.log(Level.INFO, "HotSwapHandlerImpl bundled in the patch {0} is hotswapped successfully.", new Object[]{patchName});
                Path path = hotswapDirectory.resolve(PatchHotswapUtil.hotswapFile.concat(".old"));
                // The file is renamed only after a successful swap. After a failure no .old
                // exists, so cleanup does not revert these classes.
                handler.move(hotswapFile, path);
            } catch (Exception e) {
                // Wraps the failure and keeps it as the cause.
                throw new Exception("Error occurred when hotswapping the HotSwapHandler class bundled in the patch " + patchName + " at runtime.", e);
            }

        } else {
            throw new Exception("HotSwap listener dependent classpath should be included in inf.xml.");
        }
    }
}
