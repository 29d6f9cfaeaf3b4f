// Stand-in for the updater's jar extraction: the named entries of the jar into the folder.
package com.adventnet.tools.update.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JarFileUtil {

    public static void extractJarFile(String jarPath, List<String> entries, File destDir) throws IOException {
        try (ZipFile jar = new ZipFile(jarPath)) {
            for (String name : entries) {
                ZipEntry entry = jar.getEntry(name);
                Path target = destDir.toPath().resolve(name).normalize();
                if (entry == null || !target.startsWith(destDir.toPath().normalize())) {
                    throw new IOException("No entry " + name + " in " + jarPath);
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = jar.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
