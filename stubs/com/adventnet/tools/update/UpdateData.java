// Stand-in for the updater's per-context data of a patch's inf.xml: the pre- and post-install steps, in groups
// of four (class path, two unused slots, the step's properties).
package com.adventnet.tools.update;

import java.util.ArrayList;
import java.util.List;

public class UpdateData {

    final List<Object> preInstall = new ArrayList<>();
    final List<Object> postInstall = new ArrayList<>();

    public Object[] getPreInstallArray() {
        return preInstall.toArray();
    }

    public Object[] getPostInstallArray() {
        return postInstall.toArray();
    }
}
