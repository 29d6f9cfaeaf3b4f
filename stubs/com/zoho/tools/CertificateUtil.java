// Stand-in for the maker's certificate tools: a certificate file read with the JDK, imported into a PKCS12 keystore
// (keystore.p12 in the folder).
package com.zoho.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateUtil {

    private static X509Certificate read(String certFile) throws Exception {
        try (InputStream in = new FileInputStream(certFile)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    public static boolean isSelfSigned(String certFile) throws Exception {
        X509Certificate cert = read(certFile);
        return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
    }

    public static String getAlias(String certFile, String keystoreDir, String password) throws Exception {
        return read(certFile).getSubjectX500Principal().getName();
    }

    public static void importCertificate(String certFile, String keystoreDir, String password) throws Exception {
        File store = new File(keystoreDir, "keystore.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (store.exists()) {
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, password.toCharArray());
            }
        } else {
            keyStore.load(null, null);
        }
        keyStore.setCertificateEntry(getAlias(certFile, keystoreDir, password), read(certFile));
        try (OutputStream out = new FileOutputStream(store)) {
            keyStore.store(out, password.toCharArray());
        }
    }
}
