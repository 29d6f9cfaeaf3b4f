// Stand-in for the surrounding server's security filter: the request being served, held per thread.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil
{
    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();

    public static HttpServletRequest getCurrentRequest()
    {
        return CURRENT_REQUEST.get();
    }

    public static void setCurrentRequest(HttpServletRequest request)
    {
        CURRENT_REQUEST.set(request);
    }
}
