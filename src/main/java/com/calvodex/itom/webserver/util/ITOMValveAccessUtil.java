/*
 * Lazily created singleton that relays finished access-log lines to property-change listeners as
 * "ACCESS_LOG" events, each carrying a map with the line's text under the "MESSAGE" key. Listeners
 * register and unregister through the singleton, but the PropertyChangeSupport holding them is
 * static, so every caller shares one listener list. Events are fired only while SIEMListener
 * reports that an access-log listener is added, and any exception during firing is logged rather
 * than passed back to the caller.
 */
package com.calvodex.itom.webserver.util;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.listener.SIEMListener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.CharArrayWriter;
import java.util.HashMap;

public class ITOMValveAccessUtil
{

    /**
     * Created on the first getInstance call; the synchronized getter keeps concurrent first calls
     * from building two instances.
     */
    private static ITOMValveAccessUtil instance = null;
    private static PropertyChangeSupport observerable = new PropertyChangeSupport(
            ITOMValveAccessUtil.class);

    public static synchronized ITOMValveAccessUtil getInstance()
    {
        if (instance == null)
        {
            instance = new ITOMValveAccessUtil();
        }

        return instance;
    }

    private ITOMValveAccessUtil()
    {

    }

    public void addPropertyChangeListener(final PropertyChangeListener pcl)
    {
        if (observerable != null)
        {
            observerable.addPropertyChangeListener(pcl);
        }
        TPIConstants.getDebugLogger().log("TPISIEM : Listener added for Access logs");
    }

    public void removePropertyChangeListener(final PropertyChangeListener pcl)
    {
        if (observerable != null)
        {
            observerable.removePropertyChangeListener(pcl);
        }
        TPIConstants.getDebugLogger().log("TPISIEM : Listener removed for Access logs");
    }

    public void logToSIEMLogger(CharArrayWriter message)
    {
        try
        {
            // Without a registered access-log listener, no map is built and no event is fired.
            if (SIEMListener.getInstance().isAccessLogListenerAdded())
            {
                HashMap<String, String> msgMap = new HashMap<String, String>();
                msgMap.put("MESSAGE", message.toString());
                // A null old value means PropertyChangeSupport never treats the event as
                // unchanged, so identical consecutive lines are still delivered.
                observerable.firePropertyChange("ACCESS_LOG", null, msgMap);
            }
        }
        catch (Exception e)
        {
            // Swallowing the failure keeps a listener error from reaching the valve that is
            // writing the access log.
            TPIConstants.getDebugLogger().debugLog(
                    "TPISIEM : Error while firing property change event for Audit logs, exception : " + e);
            e.printStackTrace();
        }
    }
}
