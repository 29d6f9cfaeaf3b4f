// Stand-in for the maker's upgrade helpers: a file of a patch written out (an existing target is replaced).
package com.zoho.tools.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class UpgradeUtil {

    public static void extractFileFromPatch(InputStream in, String targetPath) throws IOException {
        Path target = Paths.get(targetPath);
        Files.createDirectories(target.getParent());
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
