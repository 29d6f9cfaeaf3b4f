// Stand-in for the surrounding server's archive toolkit (ZipExtract): what to extract from an archive, built step by step.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;
import java.util.List;

public class ZipExtract {

    Path archiveFile;
    Path destination;
    char[] password;
    List<String> entriesToInclude;

    public ZipExtract archiveFile(Path archiveFile) {
        this.archiveFile = archiveFile;
        return this;
    }

    public ZipExtract destination(Path destination) {
        this.destination = destination;
        return this;
    }

    public ZipExtract password(String password) {
        this.password = password == null ? null : password.toCharArray();
        return this;
    }

    public ZipExtract ignoreWarningsWhileReadingFileSize(boolean ignore) {
        return this;
    }

    /** Null or empty: every entry. */
    public ZipExtract entriesToInclude(List<String> entriesToInclude) {
        this.entriesToInclude = entriesToInclude;
        return this;
    }

    public ZipExtract build() {
        return this;
    }
}
