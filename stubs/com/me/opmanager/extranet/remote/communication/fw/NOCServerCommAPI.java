// Stands in for the central/probe messaging layer's peer settings; a server with no central peer has no region.
package com.me.opmanager.extranet.remote.communication.fw;

public class NOCServerCommAPI
{
    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    public static NOCServerCommAPI getInstance()
    {
        return INSTANCE;
    }

    public String getRegionID()
    {
        return "";
    }

    public long getProbeID() {
        return 0;
    }

    public String getRegionDisplayName() {
        return null;
    }
}
