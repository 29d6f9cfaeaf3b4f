// Stand-in for the surrounding server's update-manager certificate checks: a patch is verified when it is a signed
// archive whose signer certificates are all in the keystore conf/um_keystore.p12 (password in system property
// um.keystore.password, default "changeit"). The maker's certificate site cannot be reached here, so downloads fail.
package com.adventnet.me.itom.framework.um;

import com.adventnet.nms.util.PureUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class UMCertificateUtil {

    private static final UMCertificateUtil INSTANCE = new UMCertificateUtil();
    private boolean verifierDownloaded;

    public static UMCertificateUtil getInstance() {
        return INSTANCE;
    }

    public boolean verifyPatchFromKeyStore(String ppmPath) {
        return verifyPatchFromKeyStore(ppmPath, new AtomicBoolean());
    }

    /** corrupted is set when the keystore itself cannot be read. */
    public boolean verifyPatchFromKeyStore(String ppmPath, AtomicBoolean corrupted) {
        KeyStore keyStore;
        try (InputStream in = new FileInputStream(new File(PureUtils.rootDir, "conf" + File.separator + "um_keystore.p12"))) {
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, System.getProperty("um.keystore.password", "changeit").toCharArray());
        } catch (Exception e) {
            corrupted.set(true);
            return false;
        }
        try (JarFile jar = new JarFile(ppmPath, true)) {
            byte[] buffer = new byte[8192];
            boolean signed = false;
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) > 0) {
                        // reading verifies the entry
                    }
                }
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null || keyStore.getCertificateAlias(certificates[0]) == null) {
                    return false;
                }
                signed = true;
            }
            return signed;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean downloadCertificateFromME() {
        return false;
    }

    public void createTempDir() {
        new File(getUMVerifierTempDir()).mkdirs();
    }

    public void setVerifierDownloadStatus(boolean downloaded) {
        verifierDownloaded = downloaded;
    }

    /** A file the check can use: present and not empty. */
    public boolean doSanityCheck(String path) {
        return new File(path).length() > 0;
    }

    /** Makes an empty keystore in the folder when there is none. */
    public void generateKeystore(String instanceConfig, String confDir) {
        File store = new File(confDir, "um_keystore.p12");
        if (store.exists()) {
            return;
        }
        try (java.io.OutputStream out = new java.io.FileOutputStream(store)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.store(out, System.getProperty("um.keystore.password", "changeit").toCharArray());
        } catch (Exception e) {
            store.delete();
        }
    }

    public String getUMVerifierTempDir() {
        return PureUtils.rootDir + "UpgradeManager" + File.separator + "verifiers" + File.separator;
    }
}
