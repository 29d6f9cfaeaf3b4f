// Stand-in for the migration tool's delete helper: deletes a file or a folder with its contents.
package com.zoho.postgres.migrate;

import java.io.IOException;
import java.nio.file.Path;

public class DeleteUtil {

    public static void delete(Path path) throws IOException {
        org.apache.commons.io.FileUtils.forceDelete(path.toFile());
    }
}
