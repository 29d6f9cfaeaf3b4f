package com.calvodex.ads.fw.common.util;

import java.util.regex.Pattern;

public class FileUtil {

    private static final Pattern IMAGE_FILE_NAME = Pattern.compile("[\\w\\- .]+\\.(png|jpe?g|gif|bmp)", Pattern.CASE_INSENSITIVE);

    /**
     * True for a plain file name (no path) of at most maxLength characters with an image
     * extension, e.g. "logo.png".
     */
    public static boolean validateImageFileExtension(String fileName, long maxLength) {
        return fileName != null && fileName.length() <= maxLength && IMAGE_FILE_NAME.matcher(fileName).matches();
    }
}
