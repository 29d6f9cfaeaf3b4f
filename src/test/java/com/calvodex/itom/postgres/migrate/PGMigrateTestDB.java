/*
 * Sets up the migration tests' databases and homes from server/conf/database_params.conf, which is
 * read once when the class loads. url swaps the database name at the end of that URL, so OLD, NEW
 * and the product database all sit on the same server with the same credentials. connect, exec and
 * query each open a new connection per call. home copies server/conf into a fresh temporary folder
 * and points the server.home and server.dir system properties at it, so each call replaces the
 * home that later code sees.
 */
package com.calvodex.itom.postgres.migrate;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * The migration tests' own databases on the server's PostgreSQL, and a server home whose
 * conf/database_params.conf names the new one and Patch/bkp/conf/database_params.conf the old one.
 */
public class PGMigrateTestDB
{
    public static final String OLD = "pgmig_old";
    public static final String NEW = "pgmig_new";
    /**
     * Loaded once in the static block; every URL and credential below comes from it.
     */
    private static final Properties PARAMS = new Properties();
    /** The server's own database, where the post-migration steps work. */
    public static final String PRODUCT;

    static
    {
        try (FileInputStream in = new FileInputStream("server/conf/database_params.conf"))
        {
            PARAMS.load(in);
            PRODUCT = PARAMS.getProperty("url").replaceAll(".*/", "");
        }
        catch (Exception e)
        {
            // Any failure to read the file fails class initialisation, and with it every test that
            // uses this class.
            throw new IllegalStateException(e);
        }
    }

    public static String url(String db)
    {
        return PARAMS.getProperty("url").replaceAll("/[^/]*$", "/" + db);
    }

    /**
     * Holds only url, username and password; callers add anything else, such as Port.
     */
    public static Properties props(String db)
    {
        Properties props = new Properties();
        props.setProperty("url", url(db));
        props.setProperty("username", PARAMS.getProperty("username"));
        props.setProperty("password", PARAMS.getProperty("password"));
        return props;
    }

    public static Connection connect(String db) throws Exception
    {
        return DriverManager.getConnection(url(db), PARAMS.getProperty("username"), PARAMS.getProperty("password"));
    }

    public static void recreate(String... dbs) throws Exception
    {
        // Connects to the product database because PostgreSQL cannot drop the database a session
        // is using; WITH (FORCE) ends other sessions on each target first.
        try (Connection connection = DriverManager.getConnection(PARAMS.getProperty("url"), PARAMS.getProperty("username"), PARAMS.getProperty("password"));
             Statement statement = connection.createStatement())
        {
            for (String db : dbs)
            {
                statement.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
                statement.execute("CREATE DATABASE " + db);
            }
        }
    }

    public static void exec(String db, String... sqls) throws Exception
    {
        // Runs the statements in order on one connection; if one fails, it throws and the
        // remaining statements are not run.
        try (Connection connection = connect(db); Statement statement = connection.createStatement())
        {
            for (String sql : sqls)
            {
                statement.execute(sql);
            }
        }
    }

    public static String query(String db, String sql) throws Exception
    {
        try (Connection connection = connect(db); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql))
        {
            // Returns the first column of the first row as a string, or null when there are no
            // rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * A copy of server/conf in a temporary server home, its database the new one and the backup's the old one.
     */
    public static File home(String oldDB, String newDB) throws Exception
    {
        // Overwrites the copied conf/database_params.conf to name the new database, and writes the
        // backup's copy to name the old one.
        File home = home();
        writeParams(new File(home, "conf/database_params.conf"), newDB);
        writeParams(new File(home, "Patch/bkp/conf/database_params.conf"), oldDB);
        return home;
    }

    /**
     * A copy of server/conf in a temporary server home, with the backup folder Patch/bkp/conf and the database
     * binaries of server/pgsql.
     */
    public static File home() throws Exception
    {
        File home = Files.createTempDirectory("pgmighome").toFile();
        Path conf = new File("server/conf").toPath();
        // Files.walk visits a folder before its contents, starting with server/conf itself, so
        // each target folder exists before files are copied into it; try-with-resources closes the
        // stream.
        try (var files = Files.walk(conf))
        {
            // Iterating through an Iterable instead of calling forEach lets Files.copy throw its
            // checked IOException out of the method.
            for (Path p : (Iterable<Path>) files::iterator)
            {
                // conf.relativize(p) is empty for server/conf itself, which maps to home/conf.
                Path target = home.toPath().resolve("conf").resolve(conf.relativize(p).toString());
                if (Files.isDirectory(p))
                {
                    Files.createDirectories(target);
                }
                else
                {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The backup conf folder must exist before home(oldDB, newDB) writes its
        // database_params.conf there.
        new File(home, "Patch/bkp/conf").mkdirs();
        // Links to the real server/pgsql rather than copying the database binaries.
        Files.createSymbolicLink(home.toPath().resolve("pgsql"), Paths.get("server/pgsql").toRealPath());
        // These properties are JVM-wide, so the latest call to home wins for all code that reads
        // them.
        System.setProperty("server.home", home.getAbsolutePath());
        System.setProperty("server.dir", home.getAbsolutePath());
        // PGMigrateStatusProcessorTest expects this value back in the pgmigrate_129.properties
        // that install writes.
        System.setProperty("12.9.mig.bkp.dir", "bkp");
        return home;
    }

    private static void writeParams(File file, String db) throws Exception
    {
        // Plain properties text holding the url for db and the shared credentials.
        String text = "url=" + url(db) + "\nusername=" + PARAMS.getProperty("username") + "\npassword=" + PARAMS.getProperty("password") + "\n";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
