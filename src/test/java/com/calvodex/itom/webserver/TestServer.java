package com.calvodex.itom.webserver;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts the server program on a free loopback port with a copy of server/conf in a temporary
 * server home.
 */
public class TestServer
{
    public final File home;
    public final int port;
    private final ITOMWebServer server = new ITOMWebServer();

    public TestServer() throws Exception
    {
        home = copyHome();
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        Files.write(new File(home, "conf/port.properties").toPath(), ("WEBSERVER_PORT=" + port + "\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("server.home", home.getAbsolutePath());
        server.start();
    }

    /**
     * A temporary server home holding a copy of server/conf, server/html and of the shipped agent files.
     */
    public static File copyHome() throws Exception
    {
        File home = Files.createTempDirectory("itomhome").toFile();
        for (String name : new String[] {"conf", "html", "tools", "OpManagerAgent.msi", "OpManagerAgentUpgrade.exe", "OpManagerAgentUpgrade_125583.exe", "FileOPM.vbs", "FolderOPM.vbs"})
        {
            copy(new File("server", name).toPath(), home.toPath().resolve(name));
        }
        return home;
    }

    private static void copy(Path source, Path destination) throws Exception
    {
        try (Stream<Path> files = Files.walk(source))
        {
            for (Path p : (Iterable<Path>) files::iterator)
            {
                Path target = destination.resolve(source.relativize(p).toString());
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
    }

    public String get(String path) throws Exception
    {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestProperty("User-Agent", "test-agent");
        int code = connection.getResponseCode();
        connection.disconnect();
        return String.valueOf(code);
    }

    /**
     * The access log is written after the response is sent: waits up to two seconds for it.
     */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * The server for agent tests: the agent paths are fixed when first read in a JVM, so uploads are checked
     * against the server home of the first server started.
     */
    public static TestServer forAgents() throws Exception
    {
        TestServer server = new TestServer();
        System.setProperty("server.home", new File(com.adventnet.nms.util.PureUtils.rootDir).getPath());
        return server;
    }

    public void stop()
    {
        server.stop();
    }
}
