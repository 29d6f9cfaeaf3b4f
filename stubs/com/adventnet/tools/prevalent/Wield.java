// Stand-in for the surrounding server's tools (Wield).
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Wield {

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    public Properties getModuleProperties(String arg0) {
        return null;
    }

    public boolean isModulePresent(String arg0) {
        return false;
    }
}
