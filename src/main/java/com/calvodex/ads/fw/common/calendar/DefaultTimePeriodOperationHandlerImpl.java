/*
 * Saves, lists and deletes a user's named date ranges, backed by the FwDateRanges table and a
 * mapping table that links each range to a user id. Saving adds a range row and a mapping row to
 * one data object and writes both in a single update. Listing turns the rows from
 * CalendarUtil.getTimePeriods into JSON. Deleting removes a range only through a join with that
 * user's mapping row. Save and delete return 0 on success, and save returns 12001 for a rejected
 * name.
 */
package com.calvodex.ads.fw.common.calendar;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.calendar.CalendarConstants.FWDATERANGES;
import com.calvodex.ads.fw.common.calendar.CalendarConstants.FWUSERDATERANGEMAPPING;
import com.calvodex.ads.fw.common.calendar.util.CalendarUtil;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.net.URLDecoder;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultTimePeriodOperationHandlerImpl implements TimePeriodOperationHandler {

    /**
     * Reads RANGE_NAME, START_TIME_MILLIS and END_TIME_MILLIS from the request; if a key is
     * missing, getString or getLong throws and nothing is written.
     */
    @Override
    public int saveTimePeriod(JSONObject requestJSON, long userId, TimeZone timeZone) throws Exception {
        Row dateRangeRow = new Row(FWDATERANGES.TABLE);
        String range_name = requestJSON.getString(FWDATERANGES.RANGE_NAME);
        range_name = URLDecoder.decode(range_name,"UTF-8");
        range_name = range_name.trim();
        // The name is URL-decoded and trimmed before the check, so "%20%20" becomes an empty
        // string and returns 12001, and a name of 21 characters is refused as well.
        if (range_name.trim().isEmpty() || range_name.length()>20) {
            return 12001;
        }
        // An all-digit name such as "123" is stored as "123 "; the space is added after the length
        // check, so a 20-digit name is stored with 21 characters.
        if(range_name.matches("\\d+")){
            range_name = range_name+" ";
        }
        long start_time_millis = requestJSON.getLong(FWDATERANGES.START_TIME_MILLIS);
        long end_time_millis = requestJSON.getLong(FWDATERANGES.END_TIME_MILLIS);
        dateRangeRow.set(FWDATERANGES.RANGE_NAME, range_name);
        dateRangeRow.set(FWDATERANGES.RANGE_DISPLAY_NAME, range_name);
        dateRangeRow.set(FWDATERANGES.START_TIME_MILLIS, start_time_millis);
        dateRangeRow.set(FWDATERANGES.END_TIME_MILLIS, end_time_millis);
        dateRangeRow.set(FWDATERANGES.IS_PREDEFINED, false);
        DataObject saveTimePeriodDO = DataAccess.constructDataObject();
        saveTimePeriodDO.addRow(dateRangeRow);
        Row dateRangeMapping = new Row(FWUSERDATERANGEMAPPING.TABLE);
        dateRangeMapping.set(FWUSERDATERANGEMAPPING.USER_ID, userId);
        // The mapping copies RANGE_ID from the range row before that row is saved, so both rows go
        // into the same data object and are written by one update call.
        dateRangeMapping.set(FWUSERDATERANGEMAPPING.RANGE_ID, dateRangeRow.get(FWDATERANGES.RANGE_ID));
        saveTimePeriodDO.addRow(dateRangeMapping);
        DBHandler.getPersistence().update(saveTimePeriodDO);
        return 0;
    }

    /**
     * Returns an empty array when the user has no ranges; start and end times are added only for
     * ranges that are not predefined.
     */
    @Override
    public JSONArray fetchTimeperiods(long userId) throws Exception {
        JSONArray dateRanges = new JSONArray();
        DataObject dateRangeDO = CalendarUtil.getTimePeriods(userId);
        Iterator dateRangeIterator = dateRangeDO.getRows(CalendarConstants.FWDATERANGES.TABLE);
        while (dateRangeIterator.hasNext()) {
            Row fwDateRangeRow = (Row) dateRangeIterator.next();
            JSONObject dateRange = new JSONObject();
            dateRange.put(FWDATERANGES.RANGE_ID, fwDateRangeRow.get(FWDATERANGES.RANGE_ID));
            dateRange.put(CalendarConstants.COMMON.CALENDAR_LABEL, fwDateRangeRow.get(FWDATERANGES.RANGE_NAME));
            dateRange.put(FWDATERANGES.DISPLAY_KEY, fwDateRangeRow.get(FWDATERANGES.RANGE_DISPLAY_NAME));
            dateRange.put(FWDATERANGES.IS_PREDEFINED, fwDateRangeRow.get(FWDATERANGES.IS_PREDEFINED));
            // The cast unboxes IS_PREDEFINED, so a null in that column ends the call with a
            // NullPointerException.
            if (!((Boolean) fwDateRangeRow.get(FWDATERANGES.IS_PREDEFINED))) {
                dateRange.put(FWDATERANGES.START_TIME_MILLIS, fwDateRangeRow.get(FWDATERANGES.START_TIME_MILLIS));
                dateRange.put(FWDATERANGES.END_TIME_MILLIS, fwDateRangeRow.get(FWDATERANGES.END_TIME_MILLIS));
            }
            dateRanges.put(dateRange);
        }
        return dateRanges;
    }

    /**
     * Deletes by RANGE_ID and returns 0 whether or not any row matched, so an id that belongs to
     * another user is silently ignored.
     */
    @Override
    public int deleteTimePeriods(JSONObject requestJSON, long userId) throws Exception {
        long rangeId = requestJSON.getLong(FWDATERANGES.RANGE_ID);
        DeleteQuery deleteQuery = new DeleteQueryImpl(FWDATERANGES.TABLE);
        // The join on RANGE_ID lets the USER_ID criterion on the mapping table restrict which
        // range rows the delete can reach.
        Join userDateRangeJoin = new Join(FWDATERANGES.TABLE, FWUSERDATERANGEMAPPING.TABLE, new String[] {FWDATERANGES.RANGE_ID}, new String[] {FWUSERDATERANGEMAPPING.RANGE_ID}, 2);
        deleteQuery.addJoin(userDateRangeJoin);
        Criteria rangeCriteria = new Criteria(Column.getColumn(FWDATERANGES.TABLE, FWDATERANGES.RANGE_ID), rangeId, 0);
        Criteria userCriteria = new Criteria(Column.getColumn(FWUSERDATERANGEMAPPING.TABLE, FWUSERDATERANGEMAPPING.USER_ID), userId, 0);
        deleteQuery.setCriteria(rangeCriteria.and(userCriteria));
        DBHandler.getPersistence().delete(deleteQuery);
        return 0;
    }

}
