// Stand-in for the server's reader of a database_params.conf file: its password.
package com.adventnet.opm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DBParamsParser {

    private final Properties params = new Properties();

    private DBParamsParser(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            params.load(in);
        }
    }

    public static DBParamsParser getInstance(File file) throws IOException {
        return new DBParamsParser(file);
    }

    public String getPassword() {
        return params.getProperty("password");
    }

    public String getUserName() {
        return params.getProperty("username");
    }

    public String getDriverName() {
        return params.getProperty("driverName");
    }

    public String getURL() {
        return params.getProperty("url");
    }
}
