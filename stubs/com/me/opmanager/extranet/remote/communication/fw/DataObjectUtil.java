// Stands in for the central/probe messaging layer's message builder.
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.NotSerializableException;
import java.util.Properties;

public class DataObjectUtil
{
    public static DataObject getDataObject(Properties properties, boolean isCompressed)
    {
        DataObject dataObject = new DataObject();
        dataObject.setUserProperties(properties);
        return dataObject;
    }

    /** A message carrying the object (text, properties or a list of properties). */
    public static DataObject getDataObject(Object data)
    {
        DataObject dataObject = new DataObject();
        try
        {
            dataObject.setObjectData(data);
        }
        catch (NotSerializableException e)
        {
            throw new IllegalArgumentException(e);
        }
        return dataObject;
    }
}
