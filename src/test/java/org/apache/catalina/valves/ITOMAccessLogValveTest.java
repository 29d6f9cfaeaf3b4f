/*
 * Tests ITOMAccessLogValve through one TestServer that all tests in the class share: requests go
 * to paths that answer 404, and the tests check the resulting access-log line. The line is checked
 * in the first file under the server's logs folder and as it reaches syslog forwarders listed in
 * conf/SyslogForwarders.json, over UDP and TCP. Because the server and its conf folder are shared,
 * a forwarders file written by one test stays in place for the next.
 */
package org.apache.catalina.valves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.itom.webserver.TestServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ITOMAccessLogValveTest
{
    private static TestServer server;

    @BeforeAll
    public static void start() throws Exception
    {
        server = new TestServer();
    }

    @AfterAll
    public static void stop()
    {
        server.stop();
    }

    @Test
    public void requestWritesOneAccessLogLine() throws Exception
    {
        server.get("/valve/page?secret=1");
        // The first regular file listed in logs is taken as the access log; with none, the index
        // throws.
        File log = new File(server.home, "logs").listFiles(File::isFile)[0];
        // Polls rather than reading once, since the line may be written after get returns.
        assertTrue(TestServer.await(() -> log.length() > 0 && read(log).contains("/valve/page")));
        String line = read(log).lines().filter(l -> l.contains("/valve/page")).findFirst().get();
        // Date, time with milliseconds, method, the path twice, a dash, two spaces and the status;
        // the query string "?secret=1" must not appear.
        assertTrue(line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} GET /valve/page /valve/page -  404"), line);
    }

    @Test
    public void lineReachesOnlyEnabledAccessLogForwarders() throws Exception
    {
        // Port 0 lets the system choose a free port for each socket.
        try (DatagramSocket enabled = new DatagramSocket(0); DatagramSocket disabled = new DatagramSocket(0);
             DatagramSocket noAccessLogs = new DatagramSocket(0))
        {
            // Enabled with access logs, disabled, and enabled without access logs; only the first
            // may receive the line.
            String forwarders = "[" + forwarder("on", "true", "true", enabled) + "," + forwarder("off", "false", "true", disabled)
                    + "," + forwarder("other", "true", "false", noAccessLogs) + "]";
            File conf = new File(server.home, "conf/SyslogForwarders.json");
            Files.write(conf.toPath(), forwarders.getBytes(StandardCharsets.UTF_8));
            // A modification time 5 s in the future makes this write newer than the file's
            // previous time, even where the file system's time granularity would hide it.
            conf.setLastModified(System.currentTimeMillis() + 5000);
            server.get("/forwarded?q=2");
            // endsWith allows for a header before the line.
            assertTrue(receive(enabled).endsWith("GET /forwarded /forwarded -  404"));
            // null means no datagram arrived within receive's one-second wait.
            assertEquals(null, receive(disabled));
            assertEquals(null, receive(noAccessLogs));
        }
    }

    @Test
    public void tcpForwarderGetsTheLineAsOneFrame() throws Exception
    {
        try (java.net.ServerSocket listener = new java.net.ServerSocket(0))
        {
            File conf = new File(server.home, "conf/SyslogForwarders.json");
            Files.write(conf.toPath(), ("[{\"FORWARDER_NAME\":\"tcp\",\"IS_ENABLED\":\"true\",\"ACCESS_LOGS\":\"true\",\"HOST\":\"127.0.0.1\",\"PORT\":\""
                    + listener.getLocalPort() + "\",\"PROTOCOL\":\"TCP\"}]").getBytes(StandardCharsets.UTF_8));
            conf.setLastModified(System.currentTimeMillis() + 10000);
            server.get("/tcp/page");
            // accept then waits at most 5 s and throws SocketTimeoutException if no forwarder
            // connects.
            listener.setSoTimeout(5000);
            try (java.net.Socket socket = listener.accept())
            {
                // readAllBytes returns only when the forwarder closes its side, so the frame is
                // everything it sent.
                String frame = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // A syslog priority of 14 is facility 1 times 8 plus severity 6.
                assertTrue(frame.startsWith("<14>") && frame.endsWith("GET /tcp/page /tcp/page -  404\n"), frame);
            }
        }
    }

    private static String read(File log)
    {
        try
        {
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        }
        catch (java.io.IOException e)
        {
            // Rethrown unchecked so callers, the await lambda included, need not handle
            // IOException.
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static String forwarder(String name, String enabled, String accessLogs, DatagramSocket socket)
    {
        // Every value, the port included, is written as a JSON string.
        return "{\"FORWARDER_NAME\":\"" + name + "\",\"IS_ENABLED\":\"" + enabled + "\",\"ACCESS_LOGS\":\"" + accessLogs
                + "\",\"HOST\":\"127.0.0.1\",\"PORT\":\"" + socket.getLocalPort() + "\",\"PROTOCOL\":\"UDP\"}";
    }

    private static String receive(DatagramSocket socket) throws Exception
    {
        socket.setSoTimeout(1000);
        // A datagram longer than 2048 bytes is cut to the buffer length by receive.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        try
        {
            socket.receive(packet);
        }
        catch (SocketTimeoutException e)
        {
            return null;
        }
        // getLength counts only the bytes received, and trim drops the trailing newline or
        // padding.
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
    }
}
