// Stand-in for the surrounding server's EEOPMTrustManager: the trust manager of the JVM's trust store (javax.net.ssl.trustStore).
package com.me.opmanager.itomee.fw;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EEOPMTrustManager implements X509TrustManager {

    private static EEOPMTrustManager instance;
    private final X509TrustManager trustManager;

    private EEOPMTrustManager() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                found = (X509TrustManager) manager;
            }
        }
        trustManager = found;
    }

    public static synchronized EEOPMTrustManager getInstance() throws Exception {
        if (instance == null) {
            instance = new EEOPMTrustManager();
        }
        return instance;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
