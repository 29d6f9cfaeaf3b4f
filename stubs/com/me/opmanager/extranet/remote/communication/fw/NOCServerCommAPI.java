// Stands in for the central/probe messaging layer's peer settings: on a probe, the central server's host, port,
// protocol, this probe's region name and key, from the NOC_* keys of conf/nms_params.conf; a server with no central peer has none.
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.nms.util.NmsUtil;

public class NOCServerCommAPI
{
    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    public static NOCServerCommAPI getInstance()
    {
        return INSTANCE;
    }

    public String getRegionID()
    {
        return value("NOC_REGION_ID", "");
    }

    public long getProbeID() {
        return 0;
    }

    public String getRegionDisplayName() {
        return null;
    }

    public String getNOCServerName()
    {
        return value("NOC_SERVER", null);
    }

    public int getNOCServerPort()
    {
        return Integer.parseInt(value("NOC_PORT", "-1"));
    }

    public String getNOCProtocol()
    {
        return value("NOC_PROTOCOL", "http");
    }

    public String getAuthKey()
    {
        return value("NOC_AUTH_KEY", null);
    }

    private static String value(String key, String defaultValue)
    {
        String value = NmsUtil.getParameter(key);
        return value == null ? defaultValue : value;
    }
}
