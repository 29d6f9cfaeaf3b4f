package com.calvodex.ads.fw.onpremise.util;

import javax.servlet.http.HttpServletRequest;

public class ProxyUtil {

    /**
     * The URL the client used to reach the server, e.g. "https://proxy.example.com:8443": the
     * X-Forwarded-Proto and X-Forwarded-Host headers of a reverse proxy when present, else the
     * request's own scheme, host and port.
     */
    public static String getProxyAccessUrl(HttpServletRequest request) {
        String scheme = request.getHeader("X-Forwarded-Proto");
        String host = request.getHeader("X-Forwarded-Host");
        if (scheme == null) {
            scheme = request.getScheme();
        }
        if (host == null) {
            host = request.getServerName() + ":" + request.getServerPort();
        }
        return scheme + "://" + host;
    }
}
