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
}
