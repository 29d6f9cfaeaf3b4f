// Stand-in for the surrounding monitoring server (DCUtil).
package com.adventnet.me.opmanager.server.wmi;

import com.adventnet.me.opmanager.topodb.DCObject;
import java.util.Map;

public class DCUtil {

    public void queryAndSetPropertiesForDC(DCObject arg0) {}

    public void setPropertiesForDC(DCObject dcObj, Map dcProps) {}
}
