// Stand-in for the surrounding monitoring server (CustomGraphInfoParser).
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class CustomGraphInfoParser {

    private static final CustomGraphInfoParser INSTANCE = new CustomGraphInfoParser();

    public static CustomGraphInfoParser getInstance() {
        return INSTANCE;
    }

    public Properties getSingleGraphInfo(String graphName) {
        return null;
    }
}
