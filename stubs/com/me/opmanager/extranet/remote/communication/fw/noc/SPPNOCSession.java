// Stands in for the central/probe messaging layer's session with one probe: the probe is not part of this program, so a message is logged.
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SPPNOCSession
{
    private final String probeName;

    SPPNOCSession(String probeName)
    {
        this.probeName = probeName;
    }

    public void sendDataToPeer(DataObject dataObject, int notificationType, boolean isAsync)
    {
        Logger.getLogger(SPPNOCSession.class.getName()).log(Level.INFO, "To probe {0}: {1} {2}", new Object[]{probeName, notificationType, dataObject});
    }
}
