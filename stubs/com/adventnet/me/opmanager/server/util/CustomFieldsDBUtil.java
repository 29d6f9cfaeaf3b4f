// Stand-in for the surrounding monitoring server (CustomFieldsDBUtil).
package com.adventnet.me.opmanager.server.util;

public class CustomFieldsDBUtil {

    private static final CustomFieldsDBUtil INSTANCE = new CustomFieldsDBUtil();

    public static CustomFieldsDBUtil getInstance() {
        return INSTANCE;
    }

    public String getMONameUsingSerialNo(String serialNo) {
        return null;
    }

    public String getSerialNoCFsForDevice(String devMoNameInDB) {
        return null;
    }
}
