// Stand-in for the surrounding server's licence store (Wield): no module licence is present, as a licence server stand-in always refuses.
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Wield {

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    public Properties getModuleProperties(String moduleName) {
        return null;
    }

    public boolean isModulePresent(String moduleName) {
        return false;
    }
}
