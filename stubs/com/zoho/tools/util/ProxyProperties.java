// Stand-in for the maker's proxy settings (host and port of an HTTP proxy).
package com.zoho.tools.util;

public class ProxyProperties {

    String host;
    int port;
}
