package com.calvodex.ads.fw.onpremise.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    /**
     * Copies the file into the directory under the given name, creating the directory and
     * replacing a file of that name.
     */
    public static void storeFile(File file, String fileName, String dir) throws IOException {
        Path target = Files.createDirectories(Paths.get(dir)).resolve(fileName);
        Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
    }
}
