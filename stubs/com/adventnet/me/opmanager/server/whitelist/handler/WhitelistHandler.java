// Stand-in for the surrounding monitoring server's file whitelist (WhitelistHandler): the checksum recorded
// for a shipped file, taken here from the file under the server home when it is first asked for.
package com.adventnet.me.opmanager.server.whitelist.handler;

import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WhitelistHandler {

    private static final WhitelistHandler INSTANCE = new WhitelistHandler();
    private final Map<String, String> recordedChecksums = new ConcurrentHashMap<>();

    public static WhitelistHandler getInstance() {
        return INSTANCE;
    }

    /** The recorded SHA-256 of the file in the directory (relative to the server home); "" for a missing file. */
    public String getFileChecksumFromDB(String directory, String fileName) {
        String path = directory + "/" + fileName;
        String checksum = recordedChecksums.get(path);
        if (checksum == null) {
            checksum = WhitelistScanUtil.getInstance().getFileChecksum(path);
            if (!checksum.isEmpty()) {
                recordedChecksums.put(path, checksum);
            }
        }
        return checksum;
    }
}
