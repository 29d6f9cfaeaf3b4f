// Stand-in for the surrounding monitoring server's mail server settings (RelationalMailServer), plain:
// the settings are read from conf/mail_server.conf under the server home.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.PureUtils;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RelationalMailServer {

    private static final RelationalMailServer INSTANCE = new RelationalMailServer();

    public static RelationalMailServer getInstance() {
        return INSTANCE;
    }

    /** The settings of the mail server (host, port, fromemailid); null when none is configured. */
    public Properties getMailServerSettings(int serverType) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(PureUtils.rootDir + "conf/mail_server.conf")) {
            props.load(in);
        } catch (IOException e) {
            return null;
        }
        return props;
    }
}
