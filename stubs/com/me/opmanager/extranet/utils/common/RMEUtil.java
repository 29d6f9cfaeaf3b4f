// Stands in for the messaging layer's common helpers: a comma-separated list as an array.
package com.me.opmanager.extranet.utils.common;

public class RMEUtil
{
    public static String[] getArray(String text)
    {
        return text == null || text.isEmpty() ? new String[0] : text.split(",");
    }
}
