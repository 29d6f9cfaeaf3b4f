// Stand-in for the surrounding server's custom-patch check: a probe needs the central's custom patch when the central
// has one (patch version ending in a custom-patch id list) whose ids the probe's list lacks.
package com.adventnet.me.opmanager.server.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PatchVersionChecker {

    private static final PatchVersionChecker INSTANCE = new PatchVersionChecker();

    public static PatchVersionChecker getInstance() {
        return INSTANCE;
    }

    /** True when the probe's custom patch ids (comma separated) hold every id of the central's patch version. */
    public boolean checkforCustomPatch(String nocPatchVersion, String probePatchVersion, String regionID, String customPatchIds) {
        if (nocPatchVersion == null || nocPatchVersion.isEmpty()) {
            return true;
        }
        Set<String> probeIds = new HashSet<>(Arrays.asList(String.valueOf(customPatchIds).split(",")));
        return probeIds.containsAll(Arrays.asList(nocPatchVersion.split(",")));
    }
}
