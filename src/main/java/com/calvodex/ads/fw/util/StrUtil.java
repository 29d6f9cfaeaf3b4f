/*
 * True for null or zero-length text; whitespace-only text counts as not empty.
 */
package com.calvodex.ads.fw.util;

public class StrUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
