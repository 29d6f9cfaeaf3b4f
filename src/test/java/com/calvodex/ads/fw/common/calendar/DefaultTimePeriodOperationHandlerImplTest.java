/*
 * Exercises saving, listing and deleting a user's named time ranges, with System.nanoTime() as the
 * user id so each test sees only its own ranges. Listing is expected to start with predefined
 * entries such as "Today" that carry no stored times, and to end with the user's ranges in save
 * order; saveTimePeriod returns 0 on success and 12001 for a rejected name. The last test reads
 * the FwDateRanges and FwUserDateRangeMapping rows directly to check the key link and that delete
 * is per user.
 */
package com.calvodex.ads.fw.common.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.calendar.util.CalendarUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class DefaultTimePeriodOperationHandlerImplTest {

    private final DefaultTimePeriodOperationHandlerImpl handler = new DefaultTimePeriodOperationHandlerImpl();

    /**
     * Saves a range with fixed start 1000 and end 2000 and returns the handler's status code.
     */
    private int save(String name, long userId) throws Exception {
        JSONObject range = new JSONObject().put("RANGE_NAME", name).put("START_TIME_MILLIS", 1000L).put("END_TIME_MILLIS", 2000L);
        return handler.saveTimePeriod(range, userId, TimeZone.getDefault());
    }

    private static List<Row> rows(DataObject dataObject, String table) {
        List<Row> rows = new ArrayList<>();
        for (Iterator<Row> it = dataObject.getRows(table); it.hasNext();) {
            rows.add(it.next());
        }
        return rows;
    }

    @Test
    public void saveFetchAndDeleteAUsersRange() throws Exception {
        long userId = System.nanoTime();
        // The name is expected back as "Q1 review": "%20" decoded to a space and the trailing
        // space trimmed.
        assertEquals(0, save("Q1%20review ", userId));
        JSONArray ranges = handler.fetchTimeperiods(userId);
        JSONObject first = ranges.getJSONObject(0);
        assertEquals("Today", first.getString("CALENDAR_LABEL"));
        assertFalse(first.has("START_TIME_MILLIS"));
        // The user's own range is expected as the last entry, after the predefined ones.
        JSONObject own = ranges.getJSONObject(ranges.length() - 1);
        assertEquals("Q1 review", own.getString("CALENDAR_LABEL"));
        assertEquals(false, own.get("IS_PREDEFINED"));
        assertEquals(2000L, own.getLong("END_TIME_MILLIS"));

        // Delete takes the RANGE_ID read back from the listing together with the owning user.
        assertEquals(0, handler.deleteTimePeriods(new JSONObject().put("RANGE_ID", own.getLong("RANGE_ID")), userId));
        // The listing is expected to shrink by exactly the deleted range.
        assertEquals(ranges.length() - 1, handler.fetchTimeperiods(userId).length());
    }

    @Test
    public void emptyOrLongNameGives12001AndWritesNothing() throws Exception {
        long userId = System.nanoTime();
        int predefined = handler.fetchTimeperiods(userId).length();
        // Two encoded spaces decode and trim to an empty name, which is rejected.
        assertEquals(12001, save("%20%20", userId));
        // A 21-character name is rejected and a 20-character one accepted, so 20 is the longest
        // allowed; only that last save adds an entry.
        assertEquals(12001, save("x".repeat(21), userId));
        assertEquals(0, save("x".repeat(20), userId));
        assertEquals(predefined + 1, handler.fetchTimeperiods(userId).length());
    }

    /** The layer's rules the ranges rest on: generated key copied into the child row, join read split per table, delete through a join. */
    @Test
    public void rangeAndMappingRowsThroughJoins() throws Exception {
        long userId = System.nanoTime();
        save("Week 1", userId);
        save("Week 2", userId);
        DataObject periods = CalendarUtil.getTimePeriods(userId);
        List<Row> ranges = rows(periods, "FwDateRanges");
        List<Row> mappings = rows(periods, "FwUserDateRangeMapping");
        assertEquals(2, mappings.size());
        Row week2 = ranges.get(ranges.size() - 1);
        assertEquals("Week 2", week2.get("RANGE_NAME"));
        // The mapping row is expected to carry the RANGE_ID generated for its range row.
        assertEquals(week2.get("RANGE_ID"), mappings.get(1).get("RANGE_ID"));
        assertEquals(userId, mappings.get(1).get("USER_ID"));

        JSONObject week2Id = new JSONObject().put("RANGE_ID", week2.get("RANGE_ID"));
        // A delete by a different user id is expected to leave the range in place.
        handler.deleteTimePeriods(week2Id, userId + 1);
        assertEquals(ranges.size(), rows(CalendarUtil.getTimePeriods(userId), "FwDateRanges").size());
        handler.deleteTimePeriods(week2Id, userId);
        periods = CalendarUtil.getTimePeriods(userId);
        assertEquals(ranges.size() - 1, rows(periods, "FwDateRanges").size());
        // No mapping row for the deleted range is expected to remain.
        assertNull(rows(periods, "FwUserDateRangeMapping").stream().filter(m -> m.get("RANGE_ID").equals(week2.get("RANGE_ID"))).findAny().orElse(null));
    }
}
