// Stands in for the central/probe messaging layer's message object (the messaging peer is not part of this program).
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.Properties;

public class DataObject implements Serializable
{
    private Properties userProperties;
    private Object objectData;
    private int notificationType;
    private String regionID;

    public void setUserProperties(Properties userProperties)
    {
        this.userProperties = userProperties;
    }

    public Properties getUserProperties()
    {
        return userProperties;
    }

    public void setObjectData(Object objectData) throws NotSerializableException {
        if (!(objectData instanceof Serializable)) {
            throw new NotSerializableException(String.valueOf(objectData));
        }
        this.objectData = objectData;
    }

    private int operationType;

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public Object getObjectData()
    {
        return objectData;
    }

    public void setNotificationType(int notificationType)
    {
        this.notificationType = notificationType;
    }

    public int getNotificationType()
    {
        return notificationType;
    }

    public void setRegionID(String regionID)
    {
        this.regionID = regionID;
    }

    @Override
    public String toString()
    {
        return "DataObject[" + notificationType + ", " + (userProperties != null ? userProperties : objectData) + "]";
    }
}
