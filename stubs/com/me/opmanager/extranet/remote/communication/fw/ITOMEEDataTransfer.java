// Stands in for the central/probe messaging layer's sender; a server with no central peer has nowhere to send, so the message is logged.
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.Criteria;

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

    /** Answers false: nothing was handed over. */
    public boolean sendData(DataObject dataObject, int notificationType, int priority)
    {
        LOGGER.log(Level.INFO, "No central peer; not sent: {0} {1}", new Object[]{notificationType, dataObject.getUserProperties()});
        return false;
    }

    public void sendData(com.adventnet.persistence.DataObject dataObject, int operation, int notificationType, int priority)
    {
        LOGGER.log(Level.INFO, "No central peer; rows not sent: {0} {1}", new Object[]{operation, notificationType});
    }

    public void sendDeleteCriteria(Criteria criteria, int notificationType, int priority)
    {
        LOGGER.log(Level.INFO, "No central peer; delete not sent: {0}", criteria);
    }

    public void sendFileFolderAlarm(Long moId, Long time, int severity, Object message, Object entity, Object extra)
    {
        LOGGER.log(Level.INFO, "No central peer; file-monitor alarm not sent: {0} {1}", new Object[]{moId, message});
    }

    public void sendUpdateQuery(UpdateQuery updateQuery, int notificationType, int priority)
    {
        LOGGER.log(Level.INFO, "No central peer; update not sent: {0}", notificationType);
    }
}
