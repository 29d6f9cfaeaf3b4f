// Stand-in for the agent-communication framework: its settings, read from conf/agent_communication.conf under server.home.
package com.site24x7.plus.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class RequestServiceFactory {

    public static String getSetting(String key) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(System.getProperty("server.home"), "conf" + File.separator + "agent_communication.conf"))) {
            props.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props.getProperty(key);
    }

    public static ServerOpsConfig getServerOpsConfig() {
        return new ServerOpsConfig();
    }

    /** How often and how many data zips the agents may push. */
    public static class ServerOpsConfig {

        public boolean isForceDcPushDelay() {
            return Boolean.parseBoolean(getSetting("FORCE_DC_PUSH_DELAY"));
        }

        public int getDcPushDelayIntervalInSecs() {
            return Integer.parseInt(getSetting("DC_PUSH_DELAY_INTERVAL_SECS"));
        }

        public int getDcPushZipsCountLimit() {
            return Integer.parseInt(getSetting("DC_PUSH_ZIPS_COUNT_LIMIT"));
        }
    }
}
