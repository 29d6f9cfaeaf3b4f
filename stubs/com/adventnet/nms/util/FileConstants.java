// Stands in for the surrounding server's file-path constants, under the product home (server.home), and the
// Windows system folder.
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants
{
    private static final String HOME = PureUtils.rootDir + File.separator;

    public static final String CONF_DIR = HOME + "conf" + File.separator;
    public static final String SYSTEM_PROPERTIES = CONF_DIR + "system_properties.conf";
    public static final String PATCH_DIR = HOME + "Patch" + File.separator;
    public static final String WIN_SYS_ROOT = System.getenv().getOrDefault("SystemRoot", "C:\\Windows") + File.separator;
    public static final String ARCHIVER_DIR = HOME + "bin" + File.separator + "archiver";
    public static final String DATABASE_SCHEMA_CONF = CONF_DIR + "DatabaseSchema.conf";
    public static final String DBPARAMS_CONF = CONF_DIR + "database_params.conf";
    public static final String PORT_PROPERTIES = CONF_DIR + "port.properties";
    public static final String RESTART_DBAACTION_PROPS = CONF_DIR + "restartDBAAction.properties";
    public static final String AGENTVERSION_PROPERTIES = CONF_DIR + "AgentVersion.properties";
    public static final String AGENT_SETTINGS_CONF = CONF_DIR + "AgentSettings.conf";
    public static final String MEINFRA_AGENTVERSION_PROPERTIES = HOME + "agent" + File.separator + "resources" + File.separator + "unix" + File.separator + "version.properties";
    public static final String BIN_DIR = HOME + "bin" + File.separator;
    public static final String LOGS_DIR = HOME + "logs" + File.separator;
    public static final String MONAGENT_CONF_DIR = HOME + "agent" + File.separator + "conf";
    public static final String CONF_ACTUALDIR = CONF_DIR;
    public static final String LIB_DIR = HOME + "lib" + File.separator;
    public static final String CLASSES_DIR = HOME + "classes" + File.separator;
    public static final String HTML_DIR = HOME + "html" + File.separator;
    public static final String SUPPORT_DIR = HOME + "support" + File.separator;
    public static final String UM_INSTANCE_CONFIG = CONF_DIR + "um_instance.config";
    public static final String CALVODEX_KEYSTORE = CONF_DIR + "um_keystore.p12";
    public static final String ITOM_FOS_CONF = CONF_DIR + "itom_fos.conf";
}
