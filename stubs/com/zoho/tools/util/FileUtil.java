// Stand-in for the maker's file helpers.
package com.zoho.tools.util;

import java.io.File;

public class FileUtil {

    public static void deleteFiles(String[] paths) {
        for (String path : paths) {
            new File(path).delete();
        }
    }
}
