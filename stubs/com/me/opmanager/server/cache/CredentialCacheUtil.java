// Stand-in for the surrounding monitoring server (CredentialCacheUtil).
package com.me.opmanager.server.cache;

public class CredentialCacheUtil {

    private static final CredentialCacheUtil INSTANCE = new CredentialCacheUtil();

    public static CredentialCacheUtil getInstance() {
        return INSTANCE;
    }

    public Object getCache(String mappedDevMoName, String arg1) {
        return null;
    }

    public void removeCache(String mappedDevMoName, String arg1) {}
}
