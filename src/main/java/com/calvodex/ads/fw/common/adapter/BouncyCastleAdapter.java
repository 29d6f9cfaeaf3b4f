/*
 * Declares a provider of SecureRandom instances backed by the DRBG type chosen from the nested
 * enum.
 */
package com.calvodex.ads.fw.common.adapter;

import java.security.SecureRandom;

public interface BouncyCastleAdapter {

    public SecureRandom getDRBGSecureRandom(SecureRandomDRBGType secureRandomType);

    public enum SecureRandomDRBGType
    {
        HASH_DRBG,
        HMAC_DRBG,
        CTR_DRBG
    }
}
