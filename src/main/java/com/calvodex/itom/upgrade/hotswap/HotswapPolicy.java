/*
 * Decides whether a QPM upgrade is applied by hotswap, and stores the skip flag. Both
 * shouldAttempt and setHotswapSkip read the flag through isHotswapSkipped, which reads the file
 * again on each call, so the next check sees a value that setHotswapSkip has just stored.
 */
package com.calvodex.itom.upgrade.hotswap;

import com.adventnet.nms.util.FileConstants;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Whether a QPM is applied by hotswap; the skip flag is IS_ENABLED of conf/skip_qpm_hotswap.properties. */
public class HotswapPolicy {

    private static final Logger LOGGER = Logger.getLogger(HotswapPolicy.class.getName());
    private static final File SKIP_FILE = new File(FileConstants.CONF_DIR + "skip_qpm_hotswap.properties");

    private static boolean isHotswapSkipped() {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(SKIP_FILE)) {
            props.load(in);
        } catch (IOException e) {
            // A missing or unreadable file counts as not skipped, so hotswap is allowed by
            // default.
            return false;
        }
        // Only the text "true", in any letter case, skips; a missing key parses as false.
        return Boolean.parseBoolean(props.getProperty("IS_ENABLED"));
    }

    public static boolean shouldAttempt(boolean isQPPMUpgrade, File ppmFile) {
        // The cheap checks come first, so the file is read only for a QPPM upgrade whose package
        // is an existing regular file.
        return isQPPMUpgrade && ppmFile != null && ppmFile.isFile() && !isHotswapSkipped();
    }

    /** Stores the skip flag; true when it changed. */
    public static boolean setHotswapSkip(boolean isEnabled) {
        // Nothing is written when the stored value already matches; for example, with no file,
        // setHotswapSkip(false) returns false and creates nothing.
        if (isHotswapSkipped() == isEnabled) {
            return false;
        }
        Properties props = new Properties();
        props.setProperty("IS_ENABLED", String.valueOf(isEnabled));
        // The whole file is rewritten with IS_ENABLED alone, so any other keys it held are
        // dropped.
        try (OutputStream out = new FileOutputStream(SKIP_FILE)) {
            props.store(out, null);
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Hotswap skip flag not stored", e);
            return false;
        }
    }
}
