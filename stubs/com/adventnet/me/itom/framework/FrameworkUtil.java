// Stands in for the surrounding server's framework flags: a single (not distributed) installation.
package com.adventnet.me.itom.framework;

public class FrameworkUtil
{
    public static boolean isFWADistributed = false;
    public static boolean isOPM = true;

    public static int getProductContext()
    {
        return 0;
    }
    public static int getProductId()
    {
        return 0;
    }

    public static String getProductName(int productId)
    {
        return "ITOM";
    }
}
