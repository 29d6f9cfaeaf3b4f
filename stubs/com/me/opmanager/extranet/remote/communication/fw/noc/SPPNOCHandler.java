// Stands in for the central/probe messaging layer's probe sessions and patch-version answers (the peers are not part of
// this program): a session logs what is sent, and the central's patch version is the PATCH_VERSION of conf/nms_params.conf.
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import java.util.Properties;

public class SPPNOCHandler
{
    private static final SPPNOCHandler INSTANCE = new SPPNOCHandler();

    public static SPPNOCHandler getInstance()
    {
        return INSTANCE;
    }

    public SPPNOCSession getSession(String probeName)
    {
        return new SPPNOCSession(probeName);
    }

    /** The answer to a probe's patch-version request. */
    public DataObject sendPatchVersionResponse(String response, String message)
    {
        Properties properties = new Properties();
        properties.setProperty("response", response);
        properties.setProperty("message", message);
        DataObject dataObject = new DataObject();
        dataObject.setUserProperties(properties);
        return dataObject;
    }

    public String getNocPatchVersion()
    {
        String version = NmsUtil.getParameter("PATCH_VERSION");
        return version == null ? "" : version;
    }
}
