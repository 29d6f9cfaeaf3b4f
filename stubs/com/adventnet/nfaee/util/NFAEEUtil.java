// Stands in for the flow-analyser add-on's role utility: neither reporting nor collector server.
package com.adventnet.nfaee.util;

public class NFAEEUtil
{
    private static final NFAEEUtil INSTANCE = new NFAEEUtil();

    public static NFAEEUtil getInstance()
    {
        return INSTANCE;
    }

    public boolean isReportingServer()
    {
        return false;
    }

    public boolean isCollectorServer()
    {
        return false;
    }
}
