// Stands in for the archive toolkit's archiver: writes the entries of a compress request into a password-protected zip.
package com.zoho.toolkit.commons.archive;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class SevenZipArchiver
{
    public void compress(SevenZipCompress request) throws Exception
    {
        try (ZipFile zip = new ZipFile(request.archiveFile.toFile(), request.password))
        {
            for (String entry : request.entries)
            {
                ZipParameters parameters = new ZipParameters();
                if (request.password != null)
                {
                    parameters.setEncryptFiles(true);
                    parameters.setEncryptionMethod(EncryptionMethod.AES);
                    parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                }
                parameters.setFileNameInZip(request.baseDirectory.relativize(new File(entry).toPath().toAbsolutePath()).toString());
                zip.addFile(new File(entry), parameters);
            }
        }
    }
}
