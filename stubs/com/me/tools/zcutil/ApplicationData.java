// Stand-in for the usage-tracking client's form data: named records of properties.
package com.me.tools.zcutil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class ApplicationData {

    final Map<String, Properties> records = new LinkedHashMap<>();

    public void addRecord(String formName, Properties record) {
        records.put(formName, record);
    }
}
