// Stands in for the surrounding server's security utility: random keys.
package com.adventnet.me.itom.framework;

import java.security.SecureRandom;
import java.util.Base64;
import com.adventnet.nms.util.NmsUtil;
import java.util.HexFormat;

public class ITOMSecurityUtil
{
    private static final ITOMSecurityUtil INSTANCE = new ITOMSecurityUtil();
    private final SecureRandom random = new SecureRandom();

    public static ITOMSecurityUtil getInstance()
    {
        return INSTANCE;
    }

    public String getBase64RandomKey()
    {
        byte[] key = new byte[24];
        random.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    public String getExternalAuthKey(String module, String name) {
        return NmsUtil.getParameter(module + "." + name);
    }

    public String getSecureRandomKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return HexFormat.of().formatHex(key);
    }
}
