// Stands in for the archive toolkit's entry point; the archives are password-protected (AES) zip files written with zip4j.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public class SevenZip
{
    public static SevenZipArchiver archiverBaseDir(Path archiverDir)
    {
        return new SevenZipArchiver();
    }

    public static SevenZipCompress.Builder compressBuilder()
    {
        return new SevenZipCompress.Builder();
    }
}
