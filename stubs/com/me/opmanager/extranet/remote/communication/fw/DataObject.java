// Stands in for the central/probe messaging layer's message object (the messaging peer is not part of this program).
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Properties;
import java.io.NotSerializableException;
import java.io.Serializable;

public class DataObject
{
    private Properties userProperties;

    public void setUserProperties(Properties userProperties)
    {
        this.userProperties = userProperties;
    }

    public Properties getUserProperties()
    {
        return userProperties;
    }

    private Object objectData;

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
}
