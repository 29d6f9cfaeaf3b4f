// Stand-in for the surrounding server's access-log valve base: Tomcat's ExtendedAccessLogValve does the writing.
package org.apache.catalina.valves;

import java.util.Collection;
import java.util.HashSet;

public class MEAccessLogValve extends ExtendedAccessLogValve
{
    /**
     * Request headers that are kept out of the access log.
     */
    protected static Collection<String> EXCLUDE_HEADERS = new HashSet<String>();

    protected void logData(String message)
    {
        containerLog.warn(message);
    }
}
