// Stand-in for the surrounding monitoring server (OnLineDemoXMLParser).
package com.adventnet.me.opmanager.server.util;

public class OnLineDemoXMLParser {

    private static final OnLineDemoXMLParser INSTANCE = new OnLineDemoXMLParser();

    public static OnLineDemoXMLParser getInstance() {
        return INSTANCE;
    }

    public boolean isOnLineDemo() {
        return false;
    }
}
