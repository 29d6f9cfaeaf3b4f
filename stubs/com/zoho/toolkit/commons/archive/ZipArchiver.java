// Stand-in for the surrounding server's archive toolkit (ZipArchiver): reads and extracts zip files with zip4j.
package com.zoho.toolkit.commons.archive;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class ZipArchiver {

    public void extract(ZipExtract zipExtract) throws IOException {
        try (ZipFile zip = new ZipFile(zipExtract.archiveFile.toFile(), zipExtract.password)) {
            if (zipExtract.entriesToInclude == null || zipExtract.entriesToInclude.isEmpty()) {
                zip.extractAll(zipExtract.destination.toString());
            } else {
                for (String entry : zipExtract.entriesToInclude) {
                    zip.extractFile(entry, zipExtract.destination.toString());
                }
            }
        }
    }

    public ArrayList<Entry> getArchiveEntries(Path zipPath) throws IOException {
        ArrayList<Entry> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipPath.toFile())) {
            for (FileHeader header : zip.getFileHeaders()) {
                entries.add(new Entry(header.getFileName(), header.isEncrypted()));
            }
        }
        return entries;
    }

    public boolean isEncrypted(Path zipPath) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath.toFile())) {
            return zip.isEncrypted();
        }
    }

    /** Whether the password opens the first encrypted entry (an archive without one opens with any). */
    public boolean isPasswordCorrect(Path zipPath, char[] password) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath.toFile(), password)) {
            for (FileHeader header : zip.getFileHeaders()) {
                if (header.isEncrypted() && !header.isDirectory()) {
                    try (java.io.InputStream in = zip.getInputStream(header)) {
                        in.readAllBytes();
                    } catch (ZipException e) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return true;
    }
}
