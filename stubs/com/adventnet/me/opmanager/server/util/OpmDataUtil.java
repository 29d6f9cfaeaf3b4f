// Stand-in for the surrounding monitoring server (OpmDataUtil): text substitution in alarm messages.
package com.adventnet.me.opmanager.server.util;

public class OpmDataUtil {

    private static final OpmDataUtil INSTANCE = new OpmDataUtil();

    public static OpmDataUtil getInstance() {
        return INSTANCE;
    }

    /** Replaces every match of the regular expression; a null text stays null. */
    public String findAndReplaceAll(String text, String regex, String replacement) {
        return text == null ? null : text.replaceAll(regex, replacement);
    }
}
