// Stands in for the central/probe messaging layer's proxy settings: no proxy is configured on this machine.
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Map;
import java.util.Properties;

public class EEProxyServerUtil
{
    private static final EEProxyServerUtil INSTANCE = new EEProxyServerUtil();

    public static EEProxyServerUtil getInstance()
    {
        return INSTANCE;
    }

    public boolean isProxyEnabled()
    {
        return false;
    }

    public void setProxyPropsInJVM(Map<String, String> env)
    {
        getProxyProps().forEach((key, value) -> env.put(String.valueOf(key), String.valueOf(value)));
    }

    public static Properties getProxyProps()
    {
        return new Properties();
    }
}
