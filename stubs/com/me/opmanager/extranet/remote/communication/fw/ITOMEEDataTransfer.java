// Stands in for the central/probe messaging layer's sender; a server with no central peer has nowhere to send, so the message is logged.
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ITOMEEDataTransfer
{
    private static final Logger LOGGER = Logger.getLogger("ITOMEEDataTransfer");
    private static final ITOMEEDataTransfer INSTANCE = new ITOMEEDataTransfer();

    public static ITOMEEDataTransfer getInstance()
    {
        return INSTANCE;
    }

    public void sendData(String operation, DataObject dataObject, int notificationType, Object extra, int priority)
    {
        LOGGER.log(Level.INFO, "No central peer; not sent: {0} {1} {2}", new Object[]{operation, notificationType, dataObject.getUserProperties()});
    }
}
