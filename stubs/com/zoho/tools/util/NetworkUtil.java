// Stand-in for the maker's network helpers: HTTP downloads with the JDK, through the proxy of the system properties
// http.proxyHost/http.proxyPort when set.
package com.zoho.tools.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class NetworkUtil {

    public static ProxyProperties getProxy() {
        if (System.getProperty("http.proxyHost") == null) {
            return null;
        }
        ProxyProperties proxy = new ProxyProperties();
        proxy.host = System.getProperty("http.proxyHost");
        proxy.port = Integer.getInteger("http.proxyPort", 80);
        return proxy;
    }

    public static HttpURLConnection getConnection(String url, ProxyProperties proxy) throws IOException {
        URL target = new URL(url);
        return (HttpURLConnection) (proxy == null ? target.openConnection()
                : target.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.host, proxy.port))));
    }

    public static boolean urlReachable(String url, ProxyProperties proxy) {
        try {
            HttpURLConnection connection = getConnection(url, proxy);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("HEAD");
            return connection.getResponseCode() < 400;
        } catch (IOException e) {
            return false;
        }
    }

    public static void downloadFile(String target, HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
