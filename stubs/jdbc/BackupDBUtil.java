// Stands in for the backup tool's database utility: the JDBC parameters of a database_params.conf.
package jdbc;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

public class BackupDBUtil
{
    private static final BackupDBUtil INSTANCE = new BackupDBUtil();

    public static BackupDBUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * Keys driverName, url, userName, password and dbServerName (the host of the url).
     */
    public Properties getDBProps(String confPath) throws Exception
    {
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream(confPath))
        {
            conf.load(in);
        }
        Properties props = new Properties();
        props.setProperty("driverName", conf.getProperty("driverName"));
        props.setProperty("url", conf.getProperty("url"));
        props.setProperty("userName", conf.getProperty("username", conf.getProperty("userName", "")));
        props.setProperty("password", conf.getProperty("password", ""));
        props.setProperty("dbServerName", URI.create(conf.getProperty("url").substring("jdbc:".length())).getHost());
        return props;
    }
}
