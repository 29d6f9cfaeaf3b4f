// Stand-in for the surrounding server's archive toolkit (Zip): password zip files through zip4j.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public class Zip {

    public static ZipArchiver archiverBaseDir(Path baseDir) {
        return new ZipArchiver();
    }

    public static ZipExtract extractBuilder() {
        return new ZipExtract();
    }
}
