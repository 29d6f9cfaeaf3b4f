// Stand-in for the migration tool's helpers: whether the process runs as root on Linux.
package com.zoho.postgres.migrate;

public class MigrationUtil {

    public static boolean isCurrentUserLinuxRootUser() {
        return System.getProperty("os.name").toLowerCase().contains("linux") && "root".equals(System.getProperty("user.name"));
    }
}
