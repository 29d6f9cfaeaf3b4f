// Stands in for the archive toolkit's compress request and its builder.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class SevenZipCompress
{
    Path archiveFile;
    Path baseDirectory;
    List<String> entries = new ArrayList<>();
    char[] password;

    public static class Builder
    {
        private final SevenZipCompress request = new SevenZipCompress();

        public Builder archiveFile(Path archiveFile)
        {
            request.archiveFile = archiveFile;
            return this;
        }

        public Builder baseDirectory(Path baseDirectory)
        {
            request.baseDirectory = baseDirectory.toAbsolutePath();
            return this;
        }

        public Builder entriesToInclude(List<String> entries)
        {
            request.entries = new ArrayList<>(entries);
            return this;
        }

        public Builder validateExtension(boolean validate)
        {
            return this;
        }

        public Builder password(char[] password)
        {
            request.password = password;
            return this;
        }

        public Builder baseDirInclusion(BaseDirInclusion inclusion)
        {
            return this;
        }

        public SevenZipCompress build()
        {
            return request;
        }
    }
}
