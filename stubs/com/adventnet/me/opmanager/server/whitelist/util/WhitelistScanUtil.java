// Stand-in for the surrounding monitoring server's file whitelist scan (WhitelistScanUtil): the SHA-256 of a
// file under the server home.
package com.adventnet.me.opmanager.server.whitelist.util;

import com.adventnet.nms.util.PureUtils;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class WhitelistScanUtil {

    private static final WhitelistScanUtil INSTANCE = new WhitelistScanUtil();

    public static WhitelistScanUtil getInstance() {
        return INSTANCE;
    }

    /** The lowercase hex SHA-256 of the file at the path relative to the server home; "" when there is none. */
    public String getFileChecksum(String relativePath) {
        File file = new File(PureUtils.rootDir, relativePath);
        if (!file.isFile()) {
            return "";
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
