// Stand-in for the surrounding monitoring server (CustomFieldsDBUtil): a device's serial number kept in its
// CustomFieldsForDevices row, in the column that OpManagerServerUtil.fieldAlaisNames names for SerialNumber.
package com.adventnet.me.opmanager.server.util;

public class CustomFieldsDBUtil {

    private static final CustomFieldsDBUtil INSTANCE = new CustomFieldsDBUtil();

    public static CustomFieldsDBUtil getInstance() {
        return INSTANCE;
    }

    private static String serialColumn() {
        return OpManagerServerUtil.fieldAlaisNames.get("SerialNumber");
    }

    /** The device that holds the serial number (any case); null when none does. */
    public String getMONameUsingSerialNo(String serialNo) {
        if (serialNo == null || "".equals(serialNo.trim())) {
            return null;
        }
        return MODBUtil.firstValue("SELECT c.DEVICENAME FROM CustomFieldsForDevices c JOIN ManagedObject m ON m.NAME = c.DEVICENAME"
                + " WHERE UPPER(c." + serialColumn() + ") = UPPER(?) ORDER BY m.MOID", serialNo.trim());
    }

    /** The serial number the device holds; null when it holds none. */
    public String getSerialNoCFsForDevice(String devMoNameInDB) {
        return MODBUtil.firstValue("SELECT " + serialColumn() + " FROM CustomFieldsForDevices WHERE DEVICENAME = ?", devMoNameInDB);
    }
}
