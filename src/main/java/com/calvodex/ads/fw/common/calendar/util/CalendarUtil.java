/*
 * Builds one select query over FwDateRanges joined to FwUserDateRangeMapping, filters it by the
 * predefined flag or by the user's id, sorts it, and runs it through the shared persistence
 * service.
 */
package com.calvodex.ads.fw.common.calendar.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.calendar.CalendarConstants.FWDATERANGES;
import com.calvodex.ads.fw.common.calendar.CalendarConstants.FWUSERDATERANGEMAPPING;
import com.calvodex.ads.fw.common.db.DBHandler;

public class CalendarUtil {

    /**
     * The predefined FwDateRanges rows in their ORDER, then the user's own ranges, each with its
     * FwUserDateRangeMapping row.
     */
    public static DataObject getTimePeriods(long userId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(FWDATERANGES.TABLE));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // The join on RANGE_ID is what lets the user criterion below test a mapping column.
        query.addJoin(new Join(FWDATERANGES.TABLE, FWUSERDATERANGEMAPPING.TABLE, new String[] {FWDATERANGES.RANGE_ID}, new String[] {FWUSERDATERANGEMAPPING.RANGE_ID}, 1));
        Criteria predefined = new Criteria(Column.getColumn(FWDATERANGES.TABLE, FWDATERANGES.IS_PREDEFINED), true, 0);
        Criteria userRanges = new Criteria(Column.getColumn(FWUSERDATERANGEMAPPING.TABLE, FWUSERDATERANGEMAPPING.USER_ID), userId, 0);
        // A row qualifies through either criterion, so predefined ranges come back for every user
        // alongside this user's mapped ranges.
        query.setCriteria(predefined.or(userRanges));
        query.addSortColumn(new SortColumn(Column.getColumn(FWDATERANGES.TABLE, FWDATERANGES.ORDER), true));
        // RANGE_ID breaks ties between ranges of equal ORDER, so rows with the same ORDER keep a
        // fixed order from one call to the next.
        query.addSortColumn(new SortColumn(Column.getColumn(FWDATERANGES.TABLE, FWDATERANGES.RANGE_ID), true));
        // A DataAccessException from the read is not caught here and reaches the caller.
        return DBHandler.getPersistence().get(query);
    }
}
