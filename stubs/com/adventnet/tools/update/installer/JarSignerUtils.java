// Stand-in for the updater's signature check: an archive is trusted when every entry but the signature files is
// signed (java.util.jar verifies the signatures while reading).
package com.adventnet.tools.update.installer;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarSignerUtils {

    public static boolean isTrustedArchive(String path) {
        try (JarFile jar = new JarFile(path, true)) {
            boolean signed = false;
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) > 0) {
                        // reading verifies the entry
                    }
                }
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                if (entry.getCodeSigners() == null) {
                    return false;
                }
                signed = true;
            }
            return signed;
        } catch (Exception e) {
            return false;
        }
    }
}
