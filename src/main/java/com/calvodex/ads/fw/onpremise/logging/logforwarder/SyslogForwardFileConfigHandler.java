package com.calvodex.ads.fw.onpremise.logging.logforwarder;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the syslog forwarders configured in conf/SyslogForwarders.json under the server home and
 * sends messages to them. The file is read again whenever it changes.
 */
public class SyslogForwardFileConfigHandler
{
    private static Logger logger = Logger.getLogger("ADSLogger");

    private static SyslogForwardFileConfigHandler instance = null;

    private ArrayList<HashMap<String, String>> forwarderMap = null;

    private File loadedFile = null;

    private long loadedTime = -1;

    public static synchronized SyslogForwardFileConfigHandler getInstance()
    {
        if (instance == null)
        {
            instance = new SyslogForwardFileConfigHandler();
        }
        return instance;
    }

    private SyslogForwardFileConfigHandler()
    {
    }

    /**
     * Each forwarder as a map of FORWARDER_NAME, IS_ENABLED, ACCESS_LOGS, HOST, PORT and PROTOCOL;
     * null when no forwarder file can be read.
     */
    public synchronized ArrayList getForwarderMap()
    {
        File file = new File(System.getProperty("server.home", "server"), "conf" + File.separator + "SyslogForwarders.json");
        if (!file.equals(loadedFile) || file.lastModified() != loadedTime)
        {
            loadedFile = file;
            loadedTime = file.lastModified();
            forwarderMap = null;
            try
            {
                JSONArray forwarders = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < forwarders.length(); i++)
                {
                    JSONObject forwarder = forwarders.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    for (String key : forwarder.keySet())
                    {
                        map.put(key, String.valueOf(forwarder.get(key)));
                    }
                    list.add(map);
                }
                forwarderMap = list;
            }
            catch (Exception e)
            {
                logger.log(Level.WARNING, "Syslog forwarders could not be read from " + file, e);
            }
        }
        return forwarderMap;
    }

    /**
     * Sends msgMap's MESSAGE to the forwarder's HOST and PORT over its PROTOCOL (UDP unless TCP is
     * named). Failures are logged, never thrown, as this runs on the request thread.
     */
    public void initiateForwarding(String forwarderName, HashMap<String, String> msgMap, HashMap forwarderConfig)
    {
        try
        {
            String host = (String) forwarderConfig.get("HOST");
            int port = Integer.parseInt((String) forwarderConfig.get("PORT"));
            // user-level messages (facility 1) of severity informational (6)
            byte[] data = ("<14>" + msgMap.get("MESSAGE")).getBytes(StandardCharsets.UTF_8);
            if ("TCP".equalsIgnoreCase((String) forwarderConfig.get("PROTOCOL")))
            {
                try (Socket socket = new Socket())
                {
                    socket.connect(new InetSocketAddress(host, port), 2000);
                    // the message ends with its line break, which frames it on the stream
                    socket.getOutputStream().write(data);
                }
            }
            else
            {
                try (DatagramSocket socket = new DatagramSocket())
                {
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Message could not be forwarded to " + forwarderName, e);
        }
    }
}
