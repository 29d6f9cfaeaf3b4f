// Stands in for the central/probe messaging layer's message builder.
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Properties;

public class DataObjectUtil
{
    public static DataObject getDataObject(Properties properties, boolean isCompressed)
    {
        DataObject dataObject = new DataObject();
        dataObject.setUserProperties(properties);
        return dataObject;
    }
}
