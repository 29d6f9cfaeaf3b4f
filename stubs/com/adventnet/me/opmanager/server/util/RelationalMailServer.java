// Stand-in for the surrounding monitoring server's mail server settings (RelationalMailServer), plain:
// no mail server is configured here, so no mail is sent.
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class RelationalMailServer {

    private static final RelationalMailServer INSTANCE = new RelationalMailServer();

    public static RelationalMailServer getInstance() {
        return INSTANCE;
    }

    /** The settings of the mail server of the given type; none is configured here. */
    public Properties getMailServerSettings(int serverType) {
        return null;
    }
}
