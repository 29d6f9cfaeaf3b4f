/*
 * Contract for saving, listing and deleting a user's named time periods, where save and delete
 * return an int status code.
 */
package com.calvodex.ads.fw.common.calendar;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public interface TimePeriodOperationHandler {
    int saveTimePeriod(JSONObject requestJSON, long userId, TimeZone timeZone) throws Exception;
    JSONArray fetchTimeperiods(long userId) throws Exception;
    int deleteTimePeriods(JSONObject requestJSON, long userId) throws Exception;
}
