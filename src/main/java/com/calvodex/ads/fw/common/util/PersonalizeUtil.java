package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Each user's display settings, kept in ADSPersonalizeSettings.
 */
public class PersonalizeUtil {

    private static final Logger LOGGER = Logger.getLogger(PersonalizeUtil.class.getName());

    /**
     * TIME_ZONE and DATE_TIME_FORMAT of the user, or null when the user has none.
     */
    public static JSONObject getPersonalizeSettings(Long userId) {
        try {
            DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSPersonalizeSettings",
                    new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, 0));
            Row row = dataObject.getRow("ADSPersonalizeSettings");
            if (row != null) {
                JSONObject settings = new JSONObject();
                settings.putOpt("TIME_ZONE", row.get("TIME_ZONE"));
                settings.putOpt("DATE_TIME_FORMAT", row.get("DATE_TIME_FORMAT"));
                return settings;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading the settings of user " + userId, e);
        }
        return null;
    }

    /**
     * The user's date format as TIME_FORMAT and zone as TIMEZONE; empty when the user has none.
     */
    public static JSONObject getDateTimeFormat(long userId) {
        JSONObject format = new JSONObject();
        JSONObject settings = getPersonalizeSettings(userId);
        if (settings != null) {
            format.putOpt("TIME_FORMAT", settings.opt("DATE_TIME_FORMAT"));
            format.putOpt("TIMEZONE", settings.opt("TIME_ZONE"));
        }
        return format;
    }
}
