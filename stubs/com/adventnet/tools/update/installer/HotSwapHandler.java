// Stand-in for the updater's hotswap handler contract.
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.XmlData;

public interface HotSwapHandler {

    void preInvoke();

    void postInvoke();

    void revertPreInvoke(Throwable throwable);

    void revertPostInvoke(Throwable throwable);

    boolean allowPatchUpgrade(XmlData xmlData);
}
