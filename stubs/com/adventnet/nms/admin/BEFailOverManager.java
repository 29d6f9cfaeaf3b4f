// Stand-in for the surrounding server's failover manager: a POST to the peer server's failover servlet
// (/servlet/FailOverServlet) with the parameters as a form; this server runs without the old failover.
package com.adventnet.nms.admin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class BEFailOverManager {

    private static final BEFailOverManager INSTANCE = new BEFailOverManager();

    public static BEFailOverManager getInstance() {
        return INSTANCE;
    }

    public boolean isOpmFos() {
        return false;
    }

    /** params are name=value pairs. */
    public HttpURLConnection sendRequestToRemoteServer(String host, String port, String[] params, String method, boolean isHttps) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL((isHttps ? "https" : "http") + "://" + host + ":" + port + "/servlet/FailOverServlet").openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        for (String param : params) {
            int eq = param.indexOf('=');
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(eq < 0 ? param : param.substring(0, eq), StandardCharsets.UTF_8));
            if (eq >= 0) {
                form.append('=').append(URLEncoder.encode(param.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    public HttpURLConnection sendRequestToRemoteServerForSPTransfer(String host, String port, String[] params, String method, boolean isHttps, String fileName) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL((isHttps ? "https" : "http") + "://" + host + ":" + port + "/servlet/UpgradeManagerServlet").openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("fileName", fileName);
        return connection;
    }
}
