// Stand-in for the framework's file helpers (commons-io does the work).
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class FileUtils {

    public static void copyDirectory(File source, File target) {
        try {
            org.apache.commons.io.FileUtils.copyDirectory(source, target);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean deleteFile(File file) {
        return org.apache.commons.io.FileUtils.deleteQuietly(file);
    }
}
