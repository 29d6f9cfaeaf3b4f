// Stand-in for the surrounding server's patch-verifier download: the verifiers and certificates come from the
// maker's site, which this machine cannot reach, so both downloads report failure.
package com.adventnet.me.itom.framework.enterprise;

public class EEPatchVerificationUtil {

    private static final EEPatchVerificationUtil INSTANCE = new EEPatchVerificationUtil();

    public static EEPatchVerificationUtil getInstance() {
        return INSTANCE;
    }

    public boolean downloadPatchVerifiers(int productType, String ppmPath) {
        return false;
    }

    public boolean downloadCertFromCentral(int productType, boolean force) {
        return false;
    }
}
