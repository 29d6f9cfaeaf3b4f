// Stand-in for the surrounding server's authentication: the signed-in user's ids.
package com.adventnet.authentication;

public class Credential
{
    private final Long loginId;

    private final Long userId;

    public Credential(Long loginId, Long userId)
    {
        this.loginId = loginId;
        this.userId = userId;
    }

    public Long getLoginId()
    {
        return loginId;
    }

    public Long getUserId()
    {
        return userId;
    }
}
