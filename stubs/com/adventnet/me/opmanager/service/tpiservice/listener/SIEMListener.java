// Stand-in for the surrounding server's SIEM integration listener: it registers access-log listeners with ITOMValveAccessUtil.
package com.adventnet.me.opmanager.service.tpiservice.listener;

import com.calvodex.itom.webserver.util.ITOMValveAccessUtil;

import java.beans.PropertyChangeListener;

public class SIEMListener
{
    private static final SIEMListener INSTANCE = new SIEMListener();

    private volatile boolean accessLogListenerAdded = false;

    public static SIEMListener getInstance()
    {
        return INSTANCE;
    }

    public void addAccessLogListener(PropertyChangeListener listener)
    {
        ITOMValveAccessUtil.getInstance().addPropertyChangeListener(listener);
        accessLogListenerAdded = true;
    }

    public boolean isAccessLogListenerAdded()
    {
        return accessLogListenerAdded;
    }
}
