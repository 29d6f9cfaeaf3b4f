// Stand-in for the migration tool's engine: pipes pg_dump of the old database into psql on the new one, then
// calls the DBHandler and SanityTester plug-ins named by the install properties "db.handler" and "sanity.tester".
package com.zoho.postgres.migrate;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.ds.PGSimpleDataSource;

public class MigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(MigrationHandler.class.getName());

    public MigrationResult upgrade(MigrationConfig config) throws Exception {
        Properties oldDB = withPort(config.getOldDBProps());
        Properties newDB = withPort(config.getNewDBProps());
        MigrationStatus status = MigrationStatus.getStatus();
        if (config.getOldVersion() == null) {
            config.setOldVersion(new PGVersion(serverVersion(oldDB)));
        }
        if (config.getNewVersion() == null) {
            config.setNewVersion(new PGVersion(serverVersion(newDB)));
        }
        status.setOldVersion(config.getOldVersion());
        status.setNewVersion(config.getNewVersion());
        status.setTables(listTables(oldDB.getProperty("url"), oldDB.getProperty("username"), oldDB.getProperty("password")));
        status.setSkipTables(new ArrayList<>());
        status.setStartTime(System.currentTimeMillis());
        List<ProcessBuilder> pipe = List.of(command(oldDB, "pg_dump", "--no-owner", "--no-privileges"), command(newDB, "psql", "-q", "-o", "/dev/null", "-v", "ON_ERROR_STOP=1"));
        List<Process> processes = ProcessBuilder.startPipeline(pipe);
        int exitCode = 0;
        for (Process process : processes) {
            exitCode = Math.max(exitCode, process.waitFor());
        }
        status.setEndTime(System.currentTimeMillis());
        LOGGER.log(Level.INFO, "MigrationHandler.upgrade() :: pg_dump | psql exit code :: {0}", exitCode);
        if (exitCode != 0) {
            return new MigrationResult(false, "pg_dump | psql exited with " + exitCode);
        }
        Properties props = config.getProperties();
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(newDB.getProperty("url"));
        dataSource.setUser(newDB.getProperty("username"));
        dataSource.setPassword(newDB.getProperty("password"));
        ((DBHandler) Class.forName(props.getProperty("db.handler")).getDeclaredConstructor().newInstance()).postHandle(null, dataSource);
        DefaultSanityTester tester = (DefaultSanityTester) Class.forName(props.getProperty("sanity.tester")).getDeclaredConstructor().newInstance();
        if (!tester.testSanity(oldDB, newDB)) {
            return new MigrationResult(false, "sanity failed for " + status.getSanityFailedTables());
        }
        return new MigrationResult(true, status.getTables().size() + " tables migrated");
    }

    /**
     * Undoes upgrade: drops from the new database every table of the old one.
     */
    public void downgrade(MigrationConfig config) throws Exception {
        Properties oldDB = config.getOldDBProps();
        Properties newDB = config.getNewDBProps();
        try (Connection connection = DriverManager.getConnection(newDB.getProperty("url"), newDB.getProperty("username"), newDB.getProperty("password"));
             Statement statement = connection.createStatement()) {
            for (String table : listTables(oldDB.getProperty("url"), oldDB.getProperty("username"), oldDB.getProperty("password"))) {
                statement.execute("DROP TABLE IF EXISTS \"" + table + "\" CASCADE");
            }
        }
    }

    static List<String> listTables(String url, String user, String password) throws Exception {
        List<String> tables = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, user, password);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = 'public' AND table_type = 'BASE TABLE' ORDER BY table_name")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        return tables;
    }

    private static String serverVersion(Properties db) throws Exception {
        try (Connection connection = DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"))) {
            return connection.getMetaData().getDatabaseProductVersion();
        }
    }

    /**
     * The settings as the plug-ins take them: "url", "username", "password" and the "Port" of the url.
     */
    private static Properties withPort(Properties db) {
        Properties props = new Properties();
        props.putAll(db);
        props.put("Port", URI.create(db.getProperty("url").substring(5)).getPort());
        return props;
    }

    private static ProcessBuilder command(Properties db, String tool, String... options) {
        URI uri = URI.create(db.getProperty("url").substring(5));
        List<String> cmd = new ArrayList<>(List.of(tool, "-h", uri.getHost(), "-p", String.valueOf(uri.getPort()), "-U", db.getProperty("username"), "-d", uri.getPath().substring(1)));
        cmd.addAll(List.of(options));
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("PGPASSWORD", db.getProperty("password"));
        return builder;
    }
}
