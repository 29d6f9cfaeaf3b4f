/*
 * Holds the shared string names for the calendar code: table and column names for saved date
 * ranges and for the table that maps ranges to users, labels of the preset periods, and request
 * and JSON keys. The handler builds rows, delete criteria and JSON from these names, so a change
 * here must match the database schema and the clients.
 */
package com.calvodex.ads.fw.common.calendar;

public class CalendarConstants {

    /**
     * The handler writes both time columns when it saves a range for a user and reads them back
     * only when IS_PREDEFINED is false.
     */
    public  final class FWDATERANGES{
        public static final String TABLE = "FwDateRanges";
        public static final String RANGE_ID = "RANGE_ID";
        public static final String RANGE_NAME = "RANGE_NAME";
        public static final String RANGE_DESC = "RANGE_DESC";
        public static final String RANGE_DISPLAY_NAME = "RANGE_DISPLAY_NAME";
        public static final String START_TIME_MILLIS = "START_TIME_MILLIS";
        public static final String END_TIME_MILLIS = "END_TIME_MILLIS";
        public static final String DISPLAY_KEY = "DISPLAY_KEY";
        public static final String IS_PREDEFINED = "IS_PREDEFINED";
        public static final String ORDER = "ORDER";
    }

    /**
     * RANGE_ID here matches FWDATERANGES.RANGE_ID; deletes join on this pair, so a user removes
     * only ranges mapped to that user's USER_ID.
     */
    public  final class FWUSERDATERANGEMAPPING{
        public static final String TABLE = "FwUserDateRangeMapping";
        public static final String MAPPING_ID = "MAPPING_ID";
        public static final String RANGE_ID = "RANGE_ID";
        public static final String USER_ID = "USER_ID";
    }

    /**
     * CALENDAR_LABEL is the JSON key under which fetchTimeperiods returns a range's RANGE_NAME.
     */
    public final class COMMON {
        public static final String TODAY = "Today";
        public static final String YESTERDAY = "Yesterday";
        public static final String LAST_7_DAYS = "Last 7 Days";
        public static final String LAST_30_DAYS = "Last 30 Days";
        public static final String LAST_24_HOURS = "Last 24 Hours";
        public static final String THIS_MONTH = "This month";
        public static final String LAST_MONTH = "Last month";
        public static final String CUSTOM = "Custom";

        public static final String START_TIME = "startTime";
        public static final String END_TIME = "endTime";
        public static final String START_DATE = "startDate";
        public static final String END_DATE = "endDate";

        public static final String CALENDAR_LABEL = "CALENDAR_LABEL";
        public static final String TIME_FILTER_VALUE = "TIME_FILTER_VALUE";
        public static final String TIME_FILTER_TYPE = "TIME_FILTER_TYPE";
        public static final String EXCLUDE_FROM_SESSION = "excludeFromSession";

        public static final String DATE= "DATE";
        public static final String PINNED_RANGE= "PINNED_RANGE";
        public static final String USER_ID= "USER_ID";
    }
}
