// Stand-in for the service-pack manager's compatibility check: a probe is compatible when its product version and
// patch version equal the central's; an unknown product gives 3.
package com.adventnet.tools.sum.common.api;

import java.util.Arrays;

public class UpdateManagerAPIImpl {

    private final String centralVersion;
    private final String centralPatchVersion;
    private String message = "";
    private String currentPatchDisplayVersion = "";

    public UpdateManagerAPIImpl(String centralVersion, String centralPatchVersion) {
        this.centralVersion = centralVersion;
        this.centralPatchVersion = centralPatchVersion;
    }

    /** 0 compatible, 3 unknown product, 1 the probe needs the central's patch. */
    public int isCompatible(String product, String version, String patchVersion, String patchDisplayVersion, String[] contexts, String[] fpVersions, String[] indfpVersions) {
        currentPatchDisplayVersion = patchDisplayVersion;
        if (product == null || product.isEmpty()) {
            message = "Unknown product";
            return 3;
        }
        if (centralVersion.equals(version) && centralPatchVersion.equals(patchVersion)) {
            message = "";
            return 0;
        }
        message = "Patch " + centralPatchVersion + " needed (" + Arrays.toString(contexts) + ")";
        return 1;
    }

    public String getMessage() {
        return message;
    }

    public String getCurrentPatchDisplayVersion() {
        return currentPatchDisplayVersion;
    }
}
