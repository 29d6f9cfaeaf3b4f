package com.calvodex.itom.upgrade.handlers;

import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UpgradeManagerUtil {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    private void extractPPMFiles(String ppmName) {
        // Index i pairs each destination here with the archive entry at the same index in
        // fileLocationInPPM. Both arrays must keep the same length and order.
        final String baseFilesToBeExtracted[] = {
                UpgradeManagerConstants.UM_DIR + File.separator + "About.properties",
                UpgradeManagerConstants.UM_DIR + File.separator + "inf.xml",
                UpgradeManagerConstants.UM_DIR + File.separator + "PlugInDetails.properties",
                UpgradeManagerConstants.UM_DIR + File.separator + "build.properties",
                UpgradeManagerConstants.UM_DIR + File.separator + "emergencyPatch.properties",
                UpgradeManagerConstants.UM_DIR + File.separator + "fixes_id.properties" };

        final String fileLocationInPPM[] = { "html/About.properties", "inf.xml", "html/PlugInDetails.properties", "build.properties", "conf/emergencyPatch.properties", "conf/JarTracker/fixes_id.properties" };
        for (int i = 0; i < fileLocationInPPM.length; i++) {
            FileInputStream fileInputStream = null;
            BufferedInputStream bufferedInputStream = null;
            ZipInputStream zin = null;
            OutputStream out = null;
            try {
                String fileToBeExtracted = baseFilesToBeExtracted[i];
                if (new File(fileToBeExtracted).exists()) {
                    new File(fileToBeExtracted).delete();
                }
                String zipPackage = UpgradeManagerConstants.UM_DIR + File.separator + ppmName;
                String canonicalDestinationfilePath = new File(zipPackage).getCanonicalPath();
                String canonicalDestinationDirPath = new File(UpgradeManagerConstants.UM_DIR).getCanonicalPath();
                // The added separator rejects an empty ppmName, which resolves to UM_DIR itself,
                // and any sibling directory whose name merely begins with UM_DIR. Comparing
                // canonical paths resolves ".." and symbolic links before the check.
                if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
                    LOGGER.log(Level.SEVERE, "The ppm file name = {0} is malicious. So it will not be parsed", new Object[] { ppmName });
                    // This return ends the whole loop, not just this entry. By this point the
                    // current destination file has already been deleted.
                    return;
                }
                // The destination is opened before the archive is scanned. If the entry is not in
                // the archive, an empty file is left at this path.
                out = new FileOutputStream(fileToBeExtracted);
                fileInputStream = new FileInputStream(zipPackage);
                bufferedInputStream = new BufferedInputStream(fileInputStream);
                zin = new ZipInputStream(bufferedInputStream);
                ZipEntry ze = null;
                // The archive is read sequentially and reopened for each of the six files. Only
                // the first entry with a matching name is copied.
                while ((ze = zin.getNextEntry()) != null) {
                    if (ze.getName().equals(fileLocationInPPM[i])) {
                        byte[] buffer = new byte[9000];
                        int len;
                        while ((len = zin.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        // Closing here flushes the file before the loop stops. The second close in
                        // the finally block has no further effect on a FileOutputStream.
                        out.close();
                        break;
                    }
                }
            } catch (IOException e) {
                // An I/O failure is logged and the loop moves on to the next file.
                LOGGER.log(Level.SEVERE, "Exception while extracting the PPM file ", e);
            } finally {
                // Each close has its own try, so a failure on one stream still lets the others
                // close. Closing zin also closes the streams it wraps.
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while closing the output stream ", ex);
                }
                try {
                    if (zin != null) {
                        zin.close();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while closing the zip input stream ", ex);
                }
                try {
                    if (bufferedInputStream != null) {
                        bufferedInputStream.close();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while closing the buffered input stream ", ex);
                }
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while closing the file input stream ", ex);
                }
            }
        }
    }

    /**
     * Single-file form of the array overload.
     */
    protected void extractFiles(String ppmPathString, String fileToBeExtracted, String extractionPath) {
        extractFiles(ppmPathString, new String[] { fileToBeExtracted }, new String[] { extractionPath });
    }

    /**
     * fileToBeExtractedList[i] is the entry name, and extractionPaths[i] is where it is written.
     * Every failure is logged rather than thrown, so callers cannot tell success from failure.
     */
    protected void extractFiles(String ppmPathString, String[] fileToBeExtractedList, String[] extractionPaths) {
        // Log the start of the file extraction process
        LOGGER.log(Level.INFO, "UpgradeManagerUtil :: extractFiles :: Starting file extraction. PPM: {0}, Files to extract: {1}", new Object[] { ppmPathString, fileToBeExtractedList });
        // Check for null input arrays
        if (fileToBeExtractedList == null || extractionPaths == null) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Null input arrays");
            return;
        }

        // Ensure that the lengths of the input arrays match
        if (fileToBeExtractedList.length != extractionPaths.length) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Array length mismatch. Files: {0}, Destinations: {1}", new Object[] { fileToBeExtractedList.length, extractionPaths.length });
            return;
        }

        Path ppmPath = Paths.get(ppmPathString);
        // Check if the PPM file exists
        if (!Files.exists(ppmPath)) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: PPM file does not exist: {0}", ppmPathString);
            return;
        }

        if (!validateForPathTraversalViolation(ppmPathString)) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: path traversal found in ppm file path: {0}", ppmPathString);
            return;
        }

        // All destinations are validated before anything is written. One bad path therefore means
        // no files are extracted.
        if (!validateForPathTraversalViolation(extractionPaths)) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Path validation failed, return from extraction");
            return;
        }

        // Try to open the PPM file
        try (ZipFile zipFile = new ZipFile(ppmPathString)) {

            LOGGER.log(Level.INFO, "UpgradeManagerUtil :: extractFiles :: Opened zip file successfully: {0}", ppmPathString);
            for (int i = 0; i < fileToBeExtractedList.length; i++) {
                String fileEntry = fileToBeExtractedList[i];
                // Relative destinations resolve against the process working directory.
                Path fileDes = Paths.get(extractionPaths[i]);

                // Log the file to be extracted and its destination
                LOGGER.log(Level.INFO, "UpgradeManagerUtil :: extractFiles ::  entry: {0}, Destination: {1}", new Object[] { fileEntry, fileDes });

                // Get the entry from the zip file
                ZipEntry entry = zipFile.getEntry(fileEntry);

                // Check if the entry exists in the zip file
                if (entry == null) {
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: File not found in archive: {0}", fileEntry);
                    // A missing entry stops the remaining files. Files already extracted in
                    // earlier iterations stay on disk.
                    return;
                }

                try {
                    // Create parent directories if they don't exist
                    if (fileDes.getParent() != null) {
                        Files.createDirectories(fileDes.getParent());
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil :: extractFiles :: Created parent directories for: {0}", fileDes);
                    }
                } catch (IOException e) {
                    // Log error if parent directories cannot be created
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Failed to create parent directories for: {0}", fileDes);
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Exception details", e);
                    return;
                }
                // Files.newOutputStream with no options creates the file or truncates an existing
                // one.
                try (InputStream is = zipFile.getInputStream(entry); OutputStream os = Files.newOutputStream(fileDes)) {
                    // Log the start of the file extraction

                    LOGGER.log(Level.INFO, "UpgradeManagerUtil :: extractFiles :: Starting extraction of: {0}", fileEntry);
                    byte[] buffer = new byte[8192];
                    int len;
                    // With a non-empty buffer, read returns at least one byte or -1, so "> 0" ends
                    // the loop only at end of stream.
                    while ((len = is.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    // Log error if file extraction fails
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Failed to extract file: {0}", fileEntry);
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Exception details", e);
                    return;
                }
            }
            // Log the successful completion of the extraction process
            LOGGER.log(Level.INFO, "UpgradeManagerUtil :: extractFiles :: File extraction completed successfully");

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Exception while extracting from ppm: {0}", ppmPathString);
            // Log detailed exception information for debugging
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil :: extractFiles :: Exception details", e);
        }

    }

    private boolean validateForPathTraversalViolation(String path) {
        return validateForPathTraversalViolation(new String[] { path });
    }

    /**
     * Returns false for a null, empty or blank path, or when canonicalisation fails. An empty
     * array returns true.
     */
    private boolean validateForPathTraversalViolation(String[] pathList) {
        LOGGER.log(Level.INFO, "AppManagerUpgradeUtil :: validateForPathTraversalViolation :: Starting path validation");
        try {
            // rootDir is resolved on every call. If it is relative, it resolves against the
            // working directory.
            File rootDirFile = new File(UpgradeManagerConstants.rootDir);
            String canonicalRoot = rootDirFile.getCanonicalPath();
            LOGGER.log(Level.INFO, "AppManagerUpgradeUtil :: validateForPathTraversalViolation :: Canonical root directory: {0}", canonicalRoot);
            for (int i = 0; i < pathList.length; i++) {
                String path = pathList[i];
                if (path == null || path.trim().isEmpty()) {
                    LOGGER.log(Level.SEVERE, "AppManagerUpgradeUtil :: validateForPathTraversalViolation :: Null or empty path at index: {0}", i);
                    return false;
                }
                File pathFile = new File(path);
                String canonicalDest = pathFile.getCanonicalPath();
                LOGGER.log(Level.INFO, "AppManagerUpgradeUtil :: validateForPathTraversalViolation :: Validating path [{0}]: Canonical: {1}, Root: {2}", new Object[] { i, canonicalDest, canonicalRoot });
                if (!canonicalDest.startsWith(canonicalRoot)) {
                    LOGGER.log(Level.SEVERE, "AppManagerUpgradeUtil :: validateForPathTraversalViolation :: Path traversal violation found {0}", canonicalDest);
                    return false;
                }
            }
            LOGGER.log(Level.INFO, "AppManagerUpgradeUtil :: validateForPathTraversalViolation :: All paths validated successfully");
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "AppManagerUpgradeUtil :: validateForPathTraversalViolation :: Exception occurred while validating canonical paths", e);
        }
        return false;
    }

    /**
     * An existing directory returns true before the root check runs. The check therefore applies
     * only to directories about to be created.
     */
    public boolean createDirs(String dir) {
        File directory = new File(dir);
        if (directory.exists() && directory.isDirectory()) {
            LOGGER.log(Level.INFO, "The directory [ {0} ] already exists", directory.getAbsolutePath());
            return true;
        }
        try {
            String homeDir = new File(UpgradeManagerConstants.rootDir).getCanonicalPath();
            if (!directory.getCanonicalPath().startsWith(homeDir)) {
                LOGGER.log(Level.SEVERE, "The destination creation path is vulnerable [ {0} ]", directory);
                return false;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating the directory creation path ", ex);
            return false;
        }
        // mkdirs returns false if creation fails, or if the path already exists as a regular file.
        boolean created = directory.mkdirs();
        if (created) {
            // These permission setters run as part of building the log arguments. They apply only
            // to the leaf directory, not to parents created with it.
            LOGGER.log(Level.INFO, "Configuring the folder permissions [ [ {0} ]  [ {1} ] [ {2} ] ] ", new Object[] { directory.setExecutable(true), directory.setReadable(true), directory.setWritable(true) });
        }
        LOGGER.log(Level.INFO, "The directory [ {0} ] creation status [ {1} ]", new Object[] { dir, created });
        return created;
    }

    /**
     * This empties dir recursively, removing only regular files. Directories, including dir
     * itself, are left in place, and subdirectories are entered without the root check.
     */
    public void deleteFiles(File dir) {
        try {
            LOGGER.log(Level.INFO, "Cleaning up the directory [ {0} ] ", dir.getAbsolutePath());
            // listFiles returns null when dir is not a directory or cannot be read, in which case
            // nothing is deleted.
            File[] files = dir.listFiles();
            String homeDir = new File(UpgradeManagerConstants.rootDir).getCanonicalPath();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteFiles(file);
                    } else if (file.getCanonicalPath().startsWith(homeDir)) {
                        boolean deleted = false;
                        int retryCount = 0;
                        // The retry limit comes from a system property and defaults to 5. Retries
                        // run back to back with no pause. A limit of 0 or less skips deletion and
                        // only logs a warning. A non-numeric value throws, and the outer catch
                        // then abandons this directory level.
                        int maxRetryCount = Integer.parseInt(System.getProperty("max.upgrade.manager.folder.cleanup.limit", "5"));
                        while (!deleted && retryCount < maxRetryCount) {
                            LOGGER.log(Level.INFO, "Deleting the file [ {0} ] with retryCount [ {1} ]", new Object[] { file.getAbsolutePath(), retryCount });
                            if (file.delete()) {
                                deleted = true;
                            } else {
                                retryCount++;
                            }
                        }
                        if (!deleted) {
                            LOGGER.log(Level.WARNING, "Failed to delete the file [ {0} ] after {1} retries", new Object[] { file.getAbsolutePath(), maxRetryCount });
                        }
                    } else {
                        LOGGER.log(Level.SEVERE, "Skipping the file deletion [ {0} ] as it does not start with product home dir", file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while deleting the files ", ex);
        }
    }

    /**
     * Both paths must resolve under rootDir. On a violation the method logs and returns without
     * throwing.
     */
    public void copyFiles(String source, String destination) throws Exception {
        String homeDir = new File(UpgradeManagerConstants.rootDir).getCanonicalPath();
        File sourceDirectory = new File(source);
        File destDirectory = new File(destination);
        if (!destDirectory.getCanonicalPath().startsWith(homeDir)) {
            LOGGER.log(Level.SEVERE, "The destination path is vulnerable [ {0} ]", destDirectory);
            return;
        }
        if (!sourceDirectory.getCanonicalPath().startsWith(homeDir)) {
            LOGGER.log(Level.SEVERE, "The source path is vulnerable [ {0} ]", sourceDirectory);
            return;
        }
        String directoryPath = destDirectory.getAbsolutePath();
        // If the destination already exists as a file, its parent directory is prepared; otherwise
        // the destination path itself is passed to createDirs.
        if (destDirectory.isFile()) {
            directoryPath = destDirectory.getParent();
        }
        // createDirs runs while the log arguments are built, so it executes whatever the log level
        // is.
        LOGGER.log(Level.INFO, "Moving the file [ {0} ] to [ {1} ]. Creating destination directories if not exist[ {2} ]", new Object[] { source, destination, createDirs(directoryPath) });
        // REPLACE_EXISTING overwrites an existing target file.
        Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
    }

}
