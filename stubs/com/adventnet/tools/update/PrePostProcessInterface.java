// Stand-in for the patch installer's contract of the post-processors it loads by class name.
package com.adventnet.tools.update;

import java.util.Properties;

public interface PrePostProcessInterface {

    int install(Properties props);

    int revert(Properties props);

    String getErrorMsg();

    Object[] getFilesToModify();

    boolean isFilesToBeBackedUp();
}
