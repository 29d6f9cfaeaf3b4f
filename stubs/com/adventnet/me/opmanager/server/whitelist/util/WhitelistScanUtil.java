// Stand-in for the surrounding monitoring server (WhitelistScanUtil): the SHA-256 checksum of a file under the product home.
package com.adventnet.me.opmanager.server.whitelist.util;

import com.adventnet.nms.util.PureUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class WhitelistScanUtil {

    private static final WhitelistScanUtil INSTANCE = new WhitelistScanUtil();

    public static WhitelistScanUtil getInstance() {
        return INSTANCE;
    }

    /** The checksum of the file, given relative to the product home; null when it cannot be read. */
    public String getFileChecksum(String relativePath) {
        try (InputStream in = Files.newInputStream(new File(PureUtils.rootDir, relativePath).toPath())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
