// Stand-in for the migration tool's archiver, which unpacks the new PostgreSQL archive (zip4j does the work).
package com.zoho.postgres.migrate;

import net.lingala.zip4j.ZipFile;

public class Archiver {

    public void unzip(String archivePath, String destDir) throws Exception {
        try (ZipFile zipFile = new ZipFile(archivePath)) {
            zipFile.extractAll(destDir);
        }
    }
}
