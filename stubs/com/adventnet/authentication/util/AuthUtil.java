// Stand-in for the surrounding server's authentication: the signed-in user of the current thread.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

public class AuthUtil
{
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<Credential>();

    /**
     * Null when no user is signed in on this thread.
     */
    public static Credential getUserCredential()
    {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential)
    {
        CREDENTIAL.set(credential);
    }
}
