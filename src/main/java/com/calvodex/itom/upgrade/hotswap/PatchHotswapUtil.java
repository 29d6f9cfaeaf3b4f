package com.calvodex.itom.upgrade.hotswap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** File helpers of the hotswap: the bundle of the handler's dependents and the class entries of the fjars. */
public class PatchHotswapUtil {

    public static String hotswapFile = "hotswaphandler.fjar";

    public static List<File> getFilesWithExtension(Path dir, String ext) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(path -> path.toString().endsWith(ext)).map(Path::toFile).collect(Collectors.toList());
        }
    }

    /** For each class entry of the fjars, its path under the hotswap folder's original/ backup. */
    public static List<String> getClassFilesFromFjars(List<File> fjars, Path hotswapDir, String ext) throws IOException {
        List<String> classFiles = new ArrayList<>();
        for (File fjar : fjars) {
            try (ZipFile zip = new ZipFile(fjar)) {
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                    String name = entries.nextElement().getName();
                    if (name.endsWith(".class")) {
                        classFiles.add(hotswapDir.resolve("original").resolve(name).toString());
                    }
                }
            }
        }
        return classFiles;
    }
}
