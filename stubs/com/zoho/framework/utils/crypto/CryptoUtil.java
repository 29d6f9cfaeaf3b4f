// Stand-in for the framework's crypto helper: the database passwords of this server's settings files are kept
// in plain text, so decrypting one gives it back as it is.
package com.zoho.framework.utils.crypto;

public class CryptoUtil {

    public static String decrypt(String text, int mode) {
        return text;
    }
}
