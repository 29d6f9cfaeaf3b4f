/*
 * Converts between epoch milliseconds, Windows FILETIME values, named date and time fields, and
 * formatted strings, and lists time zones and stored date/time formats for display. Two parsers,
 * generateParsedTime and handleDateTime, remove named keys from a caller's map in the order of
 * dateAndTimeKeys and apply them to a Calendar, so an am_pm value is seen before the hour it
 * qualifies. The formatting helpers build a new SimpleDateFormat on each call. Some of them first
 * adjust the pattern with getLocaleBasedDateFormat, and they set a zone before formatting.
 * Per-user settings come from PersonalizeUtil, looked up by the current login ID, with ID 1 used
 * when there is no credential.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeUtil {

    private static final Logger LOGGER = Logger.getLogger(TimeUtil.class.getName());
    /**
     * Target pattern of formatDateTime: a zero-padded 24-hour clock, so 02:07:09 PM is written as
     * 14:07:09.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN_FROM_JSON = "yyyy-MM-dd HH:mm:ss.S";
    /**
     * A single formatter built when the class loads and shared by every call to formatDate.
     */
    private static final SimpleDateFormat DATE_PATTERN_JSON_SDF = new SimpleDateFormat(DATE_PATTERN_FROM_JSON);
    /**
     * Default display pattern with a 12-hour clock and an AM/PM marker; used by
     * getSimpleDateFormat and by the convertToTimeZone overloads that take no configured pattern.
     */
    private static String dateFormat = "MMM dd,yyyy hh:mm:ss a";
    private static String date = "MMM dd,yyyy";
    /**
     * Used by getHour to show a count of minutes as a 12-hour clock time.
     */
    private static String time = "hh:mm:ss a";

    /**
     * Counts of 100-nanosecond units, the FILETIME tick. One second is 10,000,000 ticks, so a day
     * is 86,400 × 10,000,000 = 864,000,000,000, an hour is 3,600 × 10,000,000 and a minute is 60 ×
     * 10,000,000.
     */
    static final private Long DAY_IN_HUNDRED_NANO_SECONDS = 864000000000L;
    static final private Long HOUR_IN_HUNDRED_NANO_SECONDS = 36000000000L;
    static final private Long MINUTE_IN_HUNDRED_NANO_SECONDS = 600000000L;
    /**
     * Holds 10,000,000, the number of 100-nanosecond units in one second.
     */
    static final private Long HUNDRED_NANO_SECONDS = 10000000L;

    static final private Long DAY_IN_SECONDS = 86400L;

    static final private Long HOUR_IN_SECONDS = 3600L;

    static final private Long MINUTE_IN_SECONDS = 60L;

    /**
     * The order matters to both parsers: am_pm comes before hour, so the AM/PM flag is already set
     * when the hour is stored. minute_with_space comes after minute, so it wins when both keys are
     * present.
     */
    public static String[] dateAndTimeKeys = {"day", "month", "year", "am_pm", "hour", "minute", "minute_with_space", "seconds", "milliseconds"};

    /**
     * Turns a FILETIME tick count into epoch milliseconds. It scales down to milliseconds, then
     * adds the millisecond value of the 1601-01-01 GMT instant, which is negative because it lies
     * before 1970.
     */
    public static Long getSystemTime(Long fileTime){
        // Dividing by 10,000 turns 100-ns ticks into milliseconds and truncates toward zero, so
        // any sub-millisecond remainder is dropped.
        Long systemTime = fileTime / 10000;
            Calendar calendar = Calendar.getInstance();

        // The Calendar starts at the current time, so every field down to milliseconds is
        // overwritten to keep the result independent of the clock.
        calendar.set(1601, Calendar.JANUARY, 1, 0, 0 , 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        Long millis = calendar.getTimeInMillis();
        // Example: FILETIME 116,444,736,000,000,000 gives 11,644,473,600,000 ms, and adding the
        // 1601 offset of -11,644,473,600,000 ms yields 0, the Unix epoch.
        systemTime = (systemTime + millis);

        return systemTime;
    }

    /**
     * returns date format in MMM dd,yyyy hh:mm:ss a format for the given date
     * @param date - java.util.Date
     */


    public static String getSimpleDateFormat(Date date) throws Exception{
        // A new formatter is built on each call, and the output uses the JVM default time zone and
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat (dateFormat);
        return sdf.format(date);
    }

    /**
     * Converts date as milliseconds
     * @param date
     * @param pattern
     * @return
     */

    public static Long convertDateAsMillisec(String date, String pattern){
        Long millis = null;
        try{
            // Parsing runs in the JVM default zone unless the pattern has a zone field.
            // DateFormat.parse reads from the start of the text and may stop before its end, so
            // trailing characters do not make it fail.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            Date d = sdf.parse(date);
            millis =d.getTime();
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while converting date as milliseconds", e);
        }

        return millis;
    }
    /**
    *get current system time in milliseconds
    */
   public static long getcurrentTimeInMilliSec() {
       Date date = new Date();
       return date.getTime();
   }
    /**
     *
     * @param calendar - calendar object in local time zone
     * @param hour - hours in local time zone
     * @param minute - minutes in local time zone
     * @param second - seconds in local time zone
     * @return - returns true when completeTime(hour:minute:seconds) of calendar object is greater than time (h:m:s) in argument else returns false
     */
    public static boolean isGreaterThanLocalTime(Calendar calendar, int hour, int minute, int second) {
        // Compares the hour, then the minute, then the second, each only when the earlier fields
        // are equal. Milliseconds are ignored, and an equal time gives false. Example: a calendar
        // at 10:30:00 against (10, 29, 59) is true through the minute test.
        return (calendar.get(Calendar.HOUR_OF_DAY) > hour) || (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) > minute) || (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) == minute && calendar.get(Calendar.SECOND) > second);
    }
    /**
     *
     * @param calendar - calendar object in local time zone
     * @param hour - hours in local time zone
     * @param minute - minutes in local time zone
     * @param second - seconds in local time zone
     * @return - returns true when completeTime(hour:minute:seconds) of calendar object is less than time (h:m:s) in argument else returns false
     */
    public static boolean isLesserThanLocalTime(Calendar calendar, int hour, int minute, int second) {
        // Mirror of isGreaterThanLocalTime with strict less-than, so both methods return false for
        // equal times. Example: 09:59:59 against (10, 0, 0) is true by the hour test.
        return (calendar.get(Calendar.HOUR_OF_DAY) < hour) || (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) < minute) || (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) == minute && calendar.get(Calendar.SECOND) < second);
    }

    /**
     * Shows minutes past midnight as a 12-hour time on today's date. For 90 the hour is 1 and the
     * minute 30, giving 01:30 AM; the seconds come from the current clock because only hours and
     * minutes are set. Date is lenient, so 1500 gives hour 25, which rolls over to 01:00 AM.
     */
    public static String getHour(Long minutes) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat(time);
        Date date = new Date();
        date.setHours(minutes.intValue()/60);
        date.setMinutes(minutes.intValue()%60);
        return sdf.format(date);
    }

    /**
     * TimeZone.getTimeZone turns an unknown ID into GMT, so GMT's name is returned in that case.
     * The daylight or standard form of the long name depends on whether the zone is in daylight
     * time when the call is made. The result is empty only when a failure is caught.
     */
    public static String getTimeZoneName(String timeZone, Locale locale){
        String timeZoneName = "";
        try{
            TimeZone tz = TimeZone.getTimeZone(timeZone);
            timeZoneName = tz.getDisplayName(tz.inDaylightTime(new Date()),TimeZone.LONG,locale);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getting timezone name", e);
        }

        return timeZoneName;
    }


    /**
     * Builds an instant from string fields in map and removes the timezone key and every key in
     * dateAndTimeKeys, so the caller's map loses them. Absent fields keep the values of the
     * current time, milliseconds included. A bad number throws NumberFormatException out of the
     * method, and the Calendar is lenient, so day 32 rolls into the next month.
     */
    public static long generateParsedTime(final Map<?,?> map) {
	String timezone = (String) map.remove("timezone");
	// Offsets such as +05:30 become GMT+05:30 through getTimeZoneString; named IDs pass through
	// unchanged.
	timezone = timezone != null ? getTimeZoneString(timezone.trim()) : null;
	final Calendar c = timezone != null ? Calendar.getInstance(TimeZone.getTimeZone(timezone)) : Calendar.getInstance();
	final int size = dateAndTimeKeys.length;
	boolean ampmExists = false;
	for(int i = 0; i< size; i++){
	    final String keyName = dateAndTimeKeys[i];
	    // remove returns null for a missing key, and each branch below checks for that.
	    String keyValue = (String) map.remove(keyName);
	    if("day".equals(keyName) && keyValue != null){
		c.set(Calendar.DATE, Integer.parseInt(keyValue));
	    }
	    else if("month".equals(keyName) && keyValue != null){
		c.set(Calendar.MONTH, getMonth(keyValue));
	    }
	    else if("year".equals(keyName) && keyValue != null){
		// A two-character year gets the prefix 20, so 24 becomes 2024; values of any other length
		// are only trimmed.
		keyValue = keyValue.length() == 2 ? "20"+keyValue.trim() : keyValue.trim();
		c.set(Calendar.YEAR, Integer.parseInt(keyValue));
	    }
	    else if("am_pm".equals(keyName) && keyValue != null){
		ampmExists = true;
		// Any value other than am, in any case, counts as PM.
		c.set(Calendar.AM_PM, "am".equalsIgnoreCase(keyValue.trim()) ? Calendar.AM : Calendar.PM);
	    }
	    else if("hour".equals(keyName) && keyValue != null){
	        // A trailing colon, as in 10:, is stripped before parsing.
	        keyValue = trimTrailingSemicolan(keyValue);
		int hour = Integer.parseInt(keyValue);
		// With an AM/PM marker, the hour goes into the 0–11 HOUR field, so 12 becomes 0: 12 with
		// am is midnight and 12 with pm is noon. Without a marker, the value is used as a 0–23
		// hour of day.
		hour = (ampmExists && hour == 12) ? 0 : hour;
		c.set(ampmExists ? Calendar.HOUR : Calendar.HOUR_OF_DAY, hour);
	    }
	    else if(("minute".equals(keyName) || "minute_with_space".equals(keyName)) && keyValue != null){
		c.set(Calendar.MINUTE, Integer.parseInt(keyValue.trim()));
	    }
	    else if("seconds".equals(keyName) && keyValue != null){
		c.set(Calendar.SECOND, Integer.parseInt(keyValue.trim()));
	    }
	    else if("milliseconds".equals(keyName) && keyValue != null){
		c.set(Calendar.MILLISECOND, Integer.parseInt(keyValue.trim()));
	    }
	}
	return c.getTimeInMillis();
    }

    /**
     * Removes one colon, and only when it is the last character and not the first. '10:' gives
     * '10', while '10:30', '10::' and ':' come back trimmed but otherwise unchanged.
     */
    public static String trimTrailingSemicolan(String keyValue){
        keyValue= keyValue.trim();
        LOGGER.log(Level.FINE, "TimeUtil.trimTrailingSemicolan() .... KeyValue is {0}", keyValue);
        int indexOfSemiColan = keyValue.indexOf(":");
        LOGGER.log(Level.FINE, "TimeUtil ... indexOfSemicolan is {0} length of keyValue is :::: {1} ", new Object[]{indexOfSemiColan, keyValue.length()});
        keyValue = (((indexOfSemiColan > 0) && (keyValue.length() == (indexOfSemiColan + 1))) ? keyValue.substring(0, indexOfSemiColan) : keyValue);
        LOGGER.log(Level.FINE, "TimeUtil.trimTrailingSemicolan() .... KeyValue is {0}", keyValue);
        return keyValue;
    }

    /*
	 * This method returns the number of the Month ranging between 0 and 11 based on the value of keyValue
     */

    public static int getMonth(String keyValue){
        // An empty value makes charAt(0) throw, and this method does not catch it.
        keyValue= keyValue.trim();
        int length = keyValue.length();
        if(Character.isDigit(keyValue.charAt(0))){
            // Numeric months are 1-based in the input and become Calendar's 0-based value, so 03
            // gives 2. There is no range check, so 13 gives 12, which a lenient Calendar rolls
            // into January of the next year.
            return Integer.parseInt(keyValue)-1;
        }
        else{
            // Exactly three characters are read as an abbreviated English name such as Mar; any
            // other length is read as a full name such as March.
            String monthPattern = (length == 3 ? "MMM":"MMMM");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(monthPattern, Locale.ENGLISH);
            try {
                Date date = simpleDateFormat.parse(keyValue);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return calendar.get(Calendar.MONTH);
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Exception while getting Month value", exp);
            }
        }
        // Reached only after a failed text parse, so an unrecognized name quietly becomes January.
        return 0;
    }

    public static String getTimeZoneString(String timeZone){
        // Values that start with a digit or sign, such as +05:30 or -08:00, get a GMT prefix so
        // TimeZone.getTimeZone can read them as custom offsets. An empty string makes charAt
        // throw.
        char firstChar = timeZone.charAt(0);
        if(!Character.isLetter(firstChar)){
            return "GMT"+timeZone;
        }
        else{
            return timeZone;
        }
    }

    /**
     * Parses the same keys with the same rules as generateParsedTime and removes them from
     * attributeList. It then stores the instant, formatted with datePattern, under TIME and drops
     * any date and time entries.
     */
    public static void handleDateTime(String datePattern, Hashtable attributeList){
        long startTime = System.currentTimeMillis();
        String timezone = (String) attributeList.remove("timezone");
        timezone = timezone != null ? getTimeZoneString(timezone.trim()) : timezone;
        final Calendar c = timezone != null ? Calendar.getInstance(TimeZone.getTimeZone(timezone)) : Calendar.getInstance();
        int size = dateAndTimeKeys.length;
        boolean ampmExists = false;
        for(int i = 0; i< size; i++){
            String keyName = dateAndTimeKeys[i];
            String keyValue = (String) attributeList.remove(keyName);
            if("day".equals(keyName) && keyValue != null){
                c.set(Calendar.DATE, Integer.parseInt(keyValue));
            }
            else if("month".equals(keyName) && keyValue != null){
                c.set(Calendar.MONTH, getMonth(keyValue));
            }
            else if("year".equals(keyName) && keyValue != null){
                keyValue = keyValue.length() == 2 ? "20"+keyValue.trim() : keyValue.trim();
                c.set(Calendar.YEAR, Integer.parseInt(keyValue));
            }
            else if("am_pm".equals(keyName) && keyValue != null){
                ampmExists = true;
                c.set(Calendar.AM_PM, "am".equalsIgnoreCase(keyValue.trim()) ? Calendar.AM : Calendar.PM);
            }
            else if("hour".equals(keyName) && keyValue != null){
                keyValue = trimTrailingSemicolan(keyValue);
                int hour = Integer.parseInt(keyValue);
                hour = (ampmExists && hour == 12) ? 0 : hour;
                c.set(ampmExists ? Calendar.HOUR : Calendar.HOUR_OF_DAY, hour);
            }
            else if(("minute".equals(keyName) || "minute_with_space".equals(keyName)) && keyValue != null){
                c.set(Calendar.MINUTE, Integer.parseInt(keyValue.trim()));
            }
            else if("seconds".equals(keyName) && keyValue != null){
                c.set(Calendar.SECOND, Integer.parseInt(keyValue.trim()));
            }
            else if("milliseconds".equals(keyName) && keyValue != null){
                c.set(Calendar.MILLISECOND, Integer.parseInt(keyValue.trim()));
            }
        }

        // Formatting uses the JVM default zone, not the parsed timezone, so TIME shows the instant
        // in server local time. Example: 10:00 in GMT+05:30 is written as 04:30 on a GMT server.
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        String formattedTime = sdf.format(c.getTime());
        attributeList.put("TIME", formattedTime);
        LOGGER.log(Level.FINER, " Formatted Date Time is :::::::::::: {0}", formattedTime);
        long endTime = System.currentTimeMillis();
        // None of the parsed keys is named date or time, so these entries are removed separately
        // after TIME is written.
        attributeList.remove("date");
        attributeList.remove("time");
        LOGGER.log(Level.FINE, "TimeTaken to convert is ::::::::::: {0}", (endTime-startTime));
    }
    /**
     * This method is used to format the date time format and set the value
     * with the attributeList (hashtable)
     * @param data
     */
    static void formatDateTime(final Hashtable data){
        // Reads TIME as text in the caller's DATE_TIME_PATTERN and rewrites it as yyyy-MM-dd
        // HH:mm:ss. With the pattern MMM dd,yyyy hh:mm:ss a, a time part of 02:05:09 PM becomes
        // 14:05:09.
        try{
            String dateTimeString = (String)data.get("TIME");
            // The pattern key is removed even if parsing then fails. On any failure, including a
            // missing pattern or a missing TIME, the exception is logged and TIME keeps its old
            // value.
            String pattern = (String)data.remove("DATE_TIME_PATTERN");
            SimpleDateFormat df = new SimpleDateFormat(pattern);
            Date d = df.parse(dateTimeString);
            df = new SimpleDateFormat(DATE_PATTERN);
            String formattedTime = df.format(d);
            data.put("TIME", formattedTime);
        }catch(Exception exp){
            LOGGER.log(Level.SEVERE, "Exception while formatting date & time",exp);
        }
    }

    /**
     * This method converts the weekday value as whole Number range 1 - 7
     */
    private static int getWeekDay(String keyValue){
        // Digits are returned as given, with no offset as in getMonth. Names use Calendar
        // numbering, where Sunday is 1 and Saturday is 7.
        if(Character.isDigit(keyValue.charAt(0))){
            return Integer.parseInt(keyValue);
        }
        else{
            int dayOfWeek = -1;
            // Three characters select the abbreviated English name such as Mon; any other length
            // selects the full name.
            String dayPattern = (keyValue.length() == 3 ? "EEE":"EEEE");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dayPattern, Locale.ENGLISH);
            try {
                Date date = simpleDateFormat.parse(keyValue);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Exception while getting weekDay value", exp);
            }
            // -1 is returned when a name fails to parse.
            return dayOfWeek;
        }
    }
    /**
     * This method returns the available date time formats which can be used
     * in the User Interface for Browsing Date & Time settings.
     */
    public static JSONArray getDateTimeFormats()throws Exception{
        // Reads every row of the ADSDateTimeFormat table through the cached persistence layer and
        // returns one JSON object per row. SERVER_VALUE and CLIENT_VALUE are both filled from the
        // row's SERVER_VALUE column. A failure is logged and returns the entries gathered so far,
        // which may be none.
        JSONArray dateTimeSettings = new JSONArray();
        try{
            DataObject dO = CommonUtil.getCachedPersistence().get("ADSDateTimeFormat", (Criteria)null);
            if(!dO.isEmpty()){
                Iterator it = dO.getRows("ADSDateTimeFormat");
                while(it.hasNext()){
                    Row row = (Row)it.next();
                    JSONObject formatList = new JSONObject();
                    formatList.put("UNIQUE_ID", row.get("UNIQUE_ID"));
                    formatList.put("SERVER_VALUE", row.get("SERVER_VALUE"));
                    formatList.put("CLIENT_VALUE", row.get("SERVER_VALUE"));
                    dateTimeSettings.put(formatList);
                }
            }
        }catch(Exception exp){
            LOGGER.log(Level.SEVERE, "Exception while getting Date and Time formats", exp);
        }
        return dateTimeSettings;
    }

    /**
     * Lists every zone ID the JVM knows. Each entry is labelled with its raw offset, display name
     * and ID.
     */
    public static JSONArray getAvailableTimeZones(Locale locale){
        JSONArray timeZoneArray = new JSONArray();
        Date date = new Date();
        String TimeZoneIds[] = TimeZone.getAvailableIDs();
        try{
            for (int i = 0; i < TimeZoneIds.length; i++) {
                JSONObject timeZoneList = new JSONObject();
                TimeZone tz = TimeZone.getTimeZone(TimeZoneIds[i]);
                String tzName = tz.getDisplayName(tz.inDaylightTime(date), TimeZone.LONG,locale);
                // The raw offset leaves out daylight saving, while the name above depends on
                // whether daylight time applies now.
                int rawOffset = tz.getRawOffset();
                // Example: a raw offset of 19,800,000 ms gives hour 5 and minute 30, shown as
                // (GMT5:30); -12,600,000 gives hour -3 and minute 30, shown as (GMT-3:30). Minutes
                // are not zero-padded, so a one-hour offset shows as 1:0.
                int hour = rawOffset/3600000;
                int minute = Math.abs(rawOffset/60000)%60;
                timeZoneList.put("SERVER_VALUE", TimeZoneIds[i]);
                timeZoneList.put("CLIENT_VALUE", "(GMT"+hour+":"+minute+") "+tzName+"("+TimeZoneIds[i]+")");
                timeZoneArray.put(timeZoneList);
            }
        }catch(Exception exp){
            LOGGER.log(Level.SEVERE, "Exception while getting available timezones", exp);
        }
        return timeZoneArray;
    }

    public static String convertToTimeZone(String timeZoneID, Date date){
        // Uses the fixed dateFormat pattern in the JVM default locale; an unknown ID formats in
        // GMT.
        DateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(TimeZone.getTimeZone(timeZoneID));
        return sdf.format(date);
    }

    public static String convertToTimeZone(String timeZoneID, Date date, JSONObject dateTimeFormat){
    	try {
    		// Uses the TIME_FORMAT pattern from dateTimeFormat. If the key is absent, the null
    		// pattern makes the constructor throw. The catch then falls back to the fixed-pattern
    		// overload, and it does the same for an invalid pattern.
    		DateFormat sdf = new SimpleDateFormat(dateTimeFormat.optString("TIME_FORMAT", null),I18NUtil.getDefaultLocale());
            sdf.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            return sdf.format(date);
    	} catch (Exception e) {
    		LOGGER.log(Level.INFO, "Exception while converting timezone from zoneid and date time ", e);
    	}
        return convertToTimeZone(timeZoneID, date);
    }

    public static String convertToTimeZone(Date date){
        // Passes a null locale, so the configured pattern is used without the Japanese month
        // change.
        return convertToTimeZone(date, null);
    }

    public static String convertToTimeZone(Date date, Locale locale) {
    	try {
    		// Formats with the current user's DATE_TIME_FORMAT and TIME_ZONE. The locale argument
    		// only changes the pattern, while month and day names come from
    		// I18NUtil.getDefaultLocale(). Any failure, such as missing settings or a missing
    		// pattern, is logged and gives null.
    		JSONObject configuredSettings = getConfiguredSettings();
    		// This local dateFormat hides the static field of the same name.
    		String dateFormat = configuredSettings.optString("DATE_TIME_FORMAT", null);
			String timeZoneID = configuredSettings.optString("TIME_ZONE", null);
			if(locale != null) {
				dateFormat = getLocaleBasedDateFormat(dateFormat, locale);
			}
            DateFormat sdf = new SimpleDateFormat(dateFormat,I18NUtil.getDefaultLocale());
            sdf.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            return sdf.format(date);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Unable to convert to timezone. ", ex);
			return null;
		}
    }

    public static String convertToTimeZone(String timeZoneID, Date date, Locale locale){
    	// TimeUtil.dateFormat refers to the static fixed pattern. Here the locale does control the
    	// month names and the AM/PM text.
    	DateFormat sdf = new SimpleDateFormat(TimeUtil.dateFormat,locale);
        sdf.setTimeZone(TimeZone.getTimeZone(timeZoneID));
        return sdf.format(date);
    }

    public static String getConfiguredTimeZone(){
        String timeZoneID = null;
        Credential cred = AuthUtil.getUserCredential();
        // With no logged-in credential, settings are looked up for login ID 1.
        Long loggedOnUserId = (cred != null) ? cred.getLoginId(): 1L;
        JSONObject settings = PersonalizeUtil.getPersonalizeSettings(loggedOnUserId);
        // The JVM default ID survives only when settings is null. Otherwise the TIME_ZONE value
        // replaces it, and that value is null if the key is absent.
        timeZoneID = TimeZone.getDefault().getID();
        try{
            if(settings!=null){
                timeZoneID = settings.optString("TIME_ZONE",null);
            }
        }catch(Exception ex){
            LOGGER.log(Level.INFO, "Exception while getting configured timezone", ex);
        }
        return timeZoneID;
    }

    /**
     *
     * @param date1
     * @param date2
     * @return - -1, 0, 1 respectively when date1 is less than, equal and greater than date2
     */
    public static int dateCompare(Long date1, Long date2){
        try{
            // Both values go into default-zone Calendars, which are compared by instant. A null
            // argument fails on unboxing, is logged, and gives -1, the same result as less-than.
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTimeInMillis(date1);
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTimeInMillis(date2);
            return calendar1.compareTo(calendar2);
        }catch(Exception exp){
            LOGGER.log(Level.SEVERE, "Exception occurred during date comparison", exp);
        }
        return -1;
    }

    /**
     * Inverse of getSystemTime: subtracts the 1601 epoch in milliseconds and multiplies by 10,000
     * to get 100-ns ticks. Example: 0 ms, the Unix epoch, gives 11,644,473,600,000 × 10,000 =
     * 116,444,736,000,000,000.
     */
    public static Long getFileTimeFromSystemTime(Long systemtime){
        Calendar calendar = Calendar.getInstance();

        // Reference instant is 1601-01-01 00:00 GMT, the FILETIME epoch that getSystemTime and
        // getTimeForPwdProp use. The fields are resolved in GMT because the time is computed after
        // setTimeZone.
        calendar.set(1601, Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        Long millis = calendar.getTimeInMillis();

        Long fileTime = (systemtime - millis) * 10000;
        return fileTime;
    }

    /**
     * Same conversion as getSystemTime: the ticks are divided by 10,000 and shifted by the 1601
     * epoch offset. Tick counts below 116,444,736,000,000,000, meaning instants before 1970, give
     * negative milliseconds.
     */
    public static Long getTimeForPwdProp(Long fileTime) {
        Long systemTime = fileTime / 10000;

        Calendar calendar = Calendar.getInstance();

        calendar.set(1601, Calendar.JANUARY, 1, 0, 0 , 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        Long millis = calendar.getTimeInMillis();
        systemTime =  (systemTime + millis);

        return systemTime;
    }

    public static Date formatDate(final Long value) {
        DATE_PATTERN_JSON_SDF.format(value.longValue());
        // The returned Date holds the same millisecond value; a null argument throws when unboxed.
        return new Date(value.longValue());
    }

    public static JSONObject getConfiguredSettings(){
        // Uses the same login-ID lookup as getConfiguredTimeZone and returns the settings object
        // as PersonalizeUtil gives it.
        Credential cred = AuthUtil.getUserCredential();
        Long loggedOnUserId = (cred != null) ? cred.getLoginId(): 1L;
        return PersonalizeUtil.getPersonalizeSettings(loggedOnUserId);
    }
    /**
     * To get the last instant of the day
     *
     * @param date
     * @return
     */
    public static Date atEndOfDay(final Date date) {
        // Works in the JVM default zone. The date keeps its calendar day there, and the clock is
        // set to 23:59:59.999, the last millisecond before the next midnight.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * To get the first instant of the day
     *
     * @param date
     * @return
     */
    public static Date atStartOfDay(final Date date) {

        // Same default-zone day as atEndOfDay but with the clock at 00:00:00.000, so together the
        // two methods bound a one-day range that includes both ends.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
    
    public static long getTodayEpoch() {
    	// A new GregorianCalendar already uses the default zone, so the later setTimeZone keeps
    	// that zone, and the result is today's local midnight in epoch milliseconds.
    	Calendar c = new GregorianCalendar();
    	c.set(Calendar.HOUR_OF_DAY, 0);
    	c.set(Calendar.MINUTE, 0);
    	c.set(Calendar.SECOND, 0);
    	c.set(Calendar.MILLISECOND, 0);
    	c.setTimeZone(TimeZone.getDefault());
    	return c.getTime().getTime();
    }
    
    
    public static long getDaysDifference(Long startDate) {
        Long onedaymilliseconds = 86400000l;
        // Integer division counts whole 24-hour periods and truncates toward zero. A start 36
        // hours ago gives 1, and a start 36 hours in the future gives -1.
        return (System.currentTimeMillis() - startDate)/onedaymilliseconds;
    }
    
    public static long getDaysDifference(Long startDate, Long endDate) {
        Long onedaymilliseconds = 86400000l;
        // Counts elapsed 24-hour periods, not date changes, so 23:00 to 01:00 on the next day is
        // 0. A null argument throws when unboxed.
        return (endDate - startDate)/onedaymilliseconds;
    }
    
    /**
     * To get date string from milliseconds
     * @path  com.calvodex.ads.fw.common.util.TimeUtil
     * @value datePatten
     * @return String 
     */
    public static String getMillisAsDateString(long millis, String datePattern, TimeZone timeZoneObj){
    	Date dt = new Date(millis);
    	DateFormat df = new SimpleDateFormat(datePattern);
    	// With a null zone, the formatter stays on the JVM default zone.
    	if(timeZoneObj != null){
    		df.setTimeZone(timeZoneObj);
    	}    	
    	return df.format(dt);	
    }
    
    /**
     * To get date string from milliseconds
     * @path  com.calvodex.ads.fw.common.util.TimeUtil
     * @value datePatten
     * @return String 
     */
    public static String getMillisAsDateString(long millis, String datePattern, String... timeZoneArgs){
    	// Only the first zone argument is used. With none, the default zone's ID is used, and an
    	// unknown ID formats in GMT.
    	String timeZone = timeZoneArgs.length > 0 ? timeZoneArgs[0] : TimeZone.getDefault().getID();
    	Date dt = new Date(millis);
    	DateFormat df = new SimpleDateFormat(datePattern);    	
    	TimeZone tz = TimeZone.getTimeZone(timeZone);
    	df.setTimeZone(tz);
    	return df.format(dt);    	
    }

    public static String getLocaleBasedDateFormat(String dateFormat, Locale locale) {
    	/*
    	 * Japanese dates use "MMMM" in place of "MMM"
    	 */
    	if(locale.getLanguage().contains("ja") && dateFormat.contains("MMM") && !dateFormat.contains("MMMM")) {
        	dateFormat = dateFormat.replace("MMM", "MMMM");
        }
		return dateFormat;
	}
    	
	 public static SimpleDateFormat getLocaleDateFormatter(String dateFormat, Locale locale) {
	    	dateFormat = getLocaleBasedDateFormat(dateFormat, locale);
			// The formatter gets both the adjusted pattern and the same locale, so month and day
			// names follow that locale.
			return new SimpleDateFormat(dateFormat, locale);
	 }
    
    public static SimpleDateFormat getUserLocaleDateFormatter(String dateFormat) {
        // Uses the locale from I18NUtil.getDefaultLocale().
        return getLocaleDateFormatter(dateFormat,I18NUtil.getDefaultLocale());
     }
    
    public static SimpleDateFormat getUserLocaleDateFormatter(String dateFormat, Locale locale) {
        return getLocaleDateFormatter(dateFormat,locale);
     }
    /**
     * @path  com.calvodex.ads.fw.common.util.TimeUtil
     * @param ms long
     * @param timeZone String
     * @return String
     */
    public static String getMillisAsUserLocaleDateString(long ms, String dateFormat, String timeZone) {
    	// TimeZone.getTimeZone resolves the ID, so an unknown ID formats in GMT. The call then
    	// goes to the default-locale overload.
    	return getMillisAsUserLocaleDateString(ms, dateFormat, TimeZone.getTimeZone(timeZone));
    }
    
    /**
     * @path  com.calvodex.ads.fw.common.util.TimeUtil
     * @param ms long
     * @param timeZone TimeZone
     * @return String
     */
    public static String getMillisAsUserLocaleDateString(long ms, String dateFormat, TimeZone timeZone) {
    	return getMillisAsUserLocaleDateString(ms, dateFormat, timeZone, I18NUtil.getDefaultLocale());
    }

    public static String getMillisAsUserLocaleDateString(long ms, String dateFormat, TimeZone timeZone, Locale locale) {
    	Date date = new Date(ms);
    	// Last step of the getMillisAsUserLocaleDateString chain: the pattern is adjusted for the
    	// locale, and the zone is set before formatting.
    	DateFormat formatter = TimeUtil.getUserLocaleDateFormatter(dateFormat, locale);
    	formatter.setTimeZone(timeZone);
    	return formatter.format(date);    
    }
    
    public static String convertEpochToDate(String format, Long time) {
    	// Formats in the JVM default zone and locale; a null time throws when unboxed.
    	SimpleDateFormat dateFormatLocal = new SimpleDateFormat(format);
    	return dateFormatLocal.format(new Date(time));
    }
    
    public static String convertEpochToDate(String format, Long time, Locale locale) {
    	// The locale sets only names and text; the zone stays the JVM default.
    	SimpleDateFormat dateFormatLocal = new SimpleDateFormat(format, locale);
    	return dateFormatLocal.format(new Date(time));
    }
    
    public static String getRFC2822FormattedDateTimeString() throws Exception {
        Date date = new Date();
        String pattern = "EEE, dd MMM yyyy HH:mm:ss Z";
        // The English locale fixes the day and month names, and the UTC zone makes the Z field
        // print +0000, which matches the RFC 2822 date layout.
        SimpleDateFormat rfc2822DateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        rfc2822DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = rfc2822DateFormat.format(date);
        return dateString;
    }
    
    public static String getFormattedDateStringForCurrentUser(Long timeInMillis, String defaultFormat){
		long userId = UserHandler.getUserId();
		JSONObject userDateTimeFormat = PersonalizeUtil.getDateTimeFormat(userId);
		// Formats with the user's TIME_FORMAT, or with defaultFormat when the user has none, in
		// I18NUtil's default locale. The zone comes from the TIMEZONE key when it is present and
		// otherwise stays the JVM default.
		SimpleDateFormat dateFormat = TimeUtil.getUserLocaleDateFormatter(userDateTimeFormat.optString("TIME_FORMAT", defaultFormat));
		if(userDateTimeFormat.has("TIMEZONE")) {
			dateFormat.setTimeZone(TimeZone.getTimeZone(userDateTimeFormat.getString("TIMEZONE")));
		}
		return dateFormat.format(new Date(timeInMillis));
		
	}
    
}
