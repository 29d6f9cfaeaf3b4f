/*
 * Merges a set of sync events so that when rows from different events touch the same record, the
 * row from the newer event wins, then returns the events rebuilt from the surviving rows in
 * ascending event-id order. The constructor does all the work. Each event's rows are converted to
 * a compact form and sorted into add, update and delete lists. They are checked either against
 * those lists or, in batch mode, against rows already stored in ADSDBSyncEvents. Losing rows are
 * blanked to JSONObject.NULL in place, add/delete pairs are settled next, and finally each
 * surviving row's original JSON is appended back to its own event.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are single-use: the result is fixed once the constructor returns, and nothing else
 * changes the lists.
 */
public class EventConflictResolver {

    private static Logger out = Logger.getLogger("ADSDBSyncLogger");

    /**
     * Converted rows are queued by OPERATION: 1 goes to addRows, 2 to updateRows, and any other
     * value to deleteRows. A row that loses is overwritten with JSONObject.NULL rather than
     * removed, so indexes held during a pass stay valid.
     */
    private JSONArray addRows = new JSONArray();
    private JSONArray updateRows = new JSONArray();
    private JSONArray deleteRows = new JSONArray();
    /**
     * Output events in the order their first surviving row is reached; sortResolvedEvents reorders
     * them afterwards.
     */
    private JSONArray resolvedEvents = new JSONArray();
    /**
     * Maps the "EVENT_ID,PRODUCT_ID" key to the input event with its ROWS emptied; an event gets
     * in only if none of its rows threw while being converted and checked.
     */
    private JSONObject eventMap = new JSONObject();
    /**
     * Uses the same keys as eventMap and records events already appended to resolvedEvents, so
     * each event is output once however many of its rows survive.
     */
    private JSONObject resolvedEventMap = new JSONObject();

    /**
     * Loaded once when the class is initialised, so later changes to ADSDBSyncModules are not seen
     * by any instance; it is empty or partial if the query failed.
     */
    private static List<String> conflictResolverNotRequiredModules = getConflictResolverNotRequiredModules();

    /**
     * Uses the per-row path, comparing each row with rows queued earlier in the same call.
     */
    public EventConflictResolver (JSONArray events){
        this(events, false);
    }

    /**
     * All resolution happens here, and getResolvedEvents only reads the result. An event that
     * throws is logged and left out of eventMap. An exception in the last two steps is also
     * logged, leaving resolvedEvents as far as it got.
     */
    public EventConflictResolver (JSONArray events, Boolean batchUpdate){
        try{
            out.log(Level.INFO, "EventConflictResolver called batchUpdate " + batchUpdate);
            // A null array leaves every list empty, so getResolvedEvents returns an empty array.
            if(events != null) {
                for (int i = 0; i < events.length(); i++) {
                    try{
                        JSONObject event = events.getJSONObject(i);
                        // The key is the EVENT_ID text, a comma and PRODUCT_ID. It matches the
                        // EVENT_ID that getRows puts on each row, so constructResolvedEvents can find
                        // the event again. For example, 1700 and 5 give "1700,5".
                        String eventId = event.optString("EVENT_ID", null) + "," + event.get("PRODUCT_ID");
                        // In the per-row path, an event whose rows fail to convert throws here,
                        // before any of its rows reaches a list.
                        JSONArray rows = getRows(event);
                        if (batchUpdate) {
                            checkAndAddByBatch(event);
                        } else {
                            for (int j = 0; j < rows.length(); j++) {
                                JSONObject row = rows.getJSONObject(j);
                                checkAndAdd(row);
                            }
                        }
                        // ROWS is emptied so that constructResolvedEvents can refill it with only
                        // the surviving rows; each converted row still holds its input in
                        // ACTUAL_ROW.
                        event.put("ROWS", new JSONArray());
                        eventMap.put(eventId, event);
                    }catch (Exception e){
                        out.log(Level.INFO, " ", e);
                    }
                }
                // Must run after every event has been sorted into the lists, since an add can be
                // cancelled by a delete from a later event. It must also run before
                // constructResolvedEvents, which drops the blanked slots.
                resolveAddDeleteConflict();
                constructResolvedEvents();
            }
        }catch(Exception e){
            out.log(Level.INFO, " ", e);
        }
    }

    /**
     * Checks each row of one event against rows already stored in ADSDBSyncEvents instead of
     * against the in-memory lists, and drops the incoming row if a stored row wins. The rest are
     * queued by OPERATION. Rows of the same call are not compared with each other here; only
     * resolveAddDeleteConflict later pairs adds with deletes.
     */
    private void checkAndAddByBatch(JSONObject event) throws Exception{
        Long productId = event.getLong("PRODUCT_ID");
        JSONArray rows = getRows(event);
        for(int e = 0; e < rows.length(); e++) {
            JSONArray eventRows = new JSONArray();
            JSONObject row = rows.getJSONObject(e);
            // ADSProductAPIs is matched ignoring case, while the configured modules must match
            // exactly.
            if (row.has("MODULE_NAME") && (row.optString("MODULE_NAME").equalsIgnoreCase("ADSProductAPIs") ||
                    conflictResolverNotRequiredModules.contains(row.optString("MODULE_NAME")))) {
                out.log(Level.INFO, "skipping event conflict resolver for module " + row.optString("MODULE_NAME"));
                // Only this row skips the stored-event check; it is still queued below.
                continue;
            }
            // Only the number before the comma goes into the query; the product is matched through
            // its name instead.
            Long eventId = Long.parseLong(row.getString("EVENT_ID").split(",")[0]);
            String productName = CommonUtil.getProductName(productId);
            String moduleName = row.getString("MODULE_NAME");
            JSONObject uniqueColumns = row.getJSONObject("UNIQUE_COLUMNS");
            Long rowId = 0l;
            SelectQuery sql;
            Join join;
            String tableName = TableNameConstants.ADSDBSYNCEVENTS.TABLE;
            // Stored events are read together with their unique-column rows, joined on ROW_ID.
            sql = new SelectQueryImpl(Table.getTable(tableName));
            sql.addSelectColumn(Column.getColumn(null, "*"));
            sql.addSortColumn(new SortColumn(Column.getColumn(tableName, TableNameConstants.ADSDBSYNCEVENTS.ROW_ID), true));
            join = new Join(tableName, TableNameConstants.ADSDBSYNCROWUNIQUECOLUMNS.TABLE, new String[]{TableNameConstants.ADSDBSYNCROWUNIQUECOLUMNS.ROW_ID},
                    new String[]{TableNameConstants.ADSDBSYNCROWUNIQUECOLUMNS.ROW_ID}, 2);
            sql.addJoin(join);

            String uniqueColumnTable = TableNameConstants.ADSDBSYNCROWUNIQUECOLUMNS.TABLE;
            SelectQuery uniqueColumnSql = new SelectQueryImpl(Table.getTable(uniqueColumnTable));
            uniqueColumnSql.addSelectColumn(Column.getColumn(uniqueColumnTable, "*"));
            Iterator keys = uniqueColumns.keys();
            // A stored row is a candidate only if its event id, product name and module meet these
            // criteria. When the incoming row has unique columns, its ROW_ID must also meet the
            // nested subquery that getDerivedColumn builds from every name/value pair.
            Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSDBSYNCEVENTS.EVENT_ID), eventId, 1);
            c = c.and(new Criteria(Column.getColumn(tableName, "PRODUCT_NAME"), productName, 1));
            c = c.and(new Criteria(Column.getColumn(tableName, "MODULE_NAME"), moduleName, 0));
            // keys is shared with getDerivedColumn, which consumes it. With no unique columns no
            // ROW_ID criterion is added, so candidates are limited only by event id, product and
            // module.
            if (keys.hasNext()) {
                c = c.and(new Criteria(Column.getColumn(tableName, TableNameConstants.ADSDBSYNCEVENTS.ROW_ID), getDerivedColumn(uniqueColumns, keys, uniqueColumnTable), 8));
            }
            sql.setCriteria(c);
            DataObject eventsDo = CommonUtil.getPersistence().get(sql);
            Iterator<Row> it = eventsDo.getRows(tableName);

            while (it.hasNext()) {
                Row r = it.next();
                // The stored ROW text is the original row JSON, so it goes through convertRow like
                // an incoming row. It then takes its EVENT_ID from the stored column, which
                // getResolvedRow reads the same way because it uses the part before any comma.
                JSONObject dbRow = new JSONObject((String) r.get(TableNameConstants.ADSDBSYNCEVENTS.ROW));
                dbRow = convertRow(dbRow);
                dbRow.put("EVENT_ID", r.get(TableNameConstants.ADSDBSYNCEVENTS.EVENT_ID));
                eventRows.put(dbRow);
            }

            boolean conflictExists = false;
            // Each stored row keeps its own EVENT_ID, so getResolvedRow keeps the newer row. The
            // incoming row is removed only when a stored row won; a winning incoming row has taken
            // a place in eventRows.
            conflictExists = checkAndResolveConflict(eventRows, row, conflictExists, true);
            // Worked case for an add: stored rows 100 and 300 against incoming 200. Row 200 first
            // replaces 100, then 300 beats it and its slot is blanked, so no slot holds row and it
            // is removed. With only stored row 100, row takes slot 0, this loop finds it, and the
            // row is kept.
            for (int i = 0; conflictExists && i < eventRows.length(); i++) {
                conflictExists = eventRows.opt(i) != row;
            }
            if (conflictExists) {
                rows.remove(e);
                // the following row has shifted into this index
                e--;
            }
        }
        if(rows.length() > 0) {
            for (int k = 0; k < rows.length(); k++) {
                JSONArray comparedRows = null;
                JSONObject eventRow = rows.getJSONObject(k);
                // Same mapping as checkAndAdd: 1 is an add, 2 an update, and anything else a
                // delete.
                int operation = eventRow.getInt("OPERATION");
                if (operation == 1) {
                    comparedRows = addRows;
                } else if (operation == 2) {
                    comparedRows = updateRows;
                } else {
                    comparedRows = deleteRows;
                }
                comparedRows.put(rows.getJSONObject(k));
            }
        }
    }

    /**
     * Returns the field itself, built once by the constructor; it is empty when no row survived or
     * the input was null.
     */
    public JSONArray getResolvedEvents(){
        return resolvedEvents;
    }


    /**
     * Compares a row only with queued rows of the same OPERATION, through checkRowLevelConflict.
     * The row is appended only if no conflict was found; if it won a conflict it already holds a
     * slot, and if it lost it is dropped.
     */
    private void checkAndAdd(JSONObject eventRow) throws Exception{
        JSONArray comparedRows = null;
        boolean conflictExists = false;

        int operation = eventRow.getInt("OPERATION");
        if(operation == 1){
            comparedRows = addRows;
        }else if(operation == 2){
            comparedRows = updateRows;
        }else {
            comparedRows = deleteRows;
        }
        // Rows of these modules are queued with no comparison, and a later row of the same module
        // is skipped too, so here they never displace or lose to another row.
        if(eventRow.has("MODULE_NAME") && (eventRow.optString("MODULE_NAME").equalsIgnoreCase("ADSProductAPIs") ||
                conflictResolverNotRequiredModules.contains(eventRow.optString("MODULE_NAME")))){
            comparedRows.put(eventRow);
            out.log(Level.INFO, "skipped event conflict resolver for module " + eventRow.optString("MODULE_NAME"));
            return;
        }
        conflictExists = checkAndResolveConflict(comparedRows, eventRow, conflictExists, false);
        if(conflictExists == false){
            comparedRows.put(eventRow);
        }
    }

    /**
     * Scans comparedRows in order and lets the row from the newer event win each conflict; a tie
     * keeps the existing row. The first slot eventRow beats is overwritten with it and later
     * beaten slots are blanked, so it appears once. If an existing row beats it, the slot it took
     * is blanked and the scan stops; rows it beat before that stay blanked. Returns true when any
     * conflict was found, whatever the outcome.
     */
    private Boolean checkAndResolveConflict(JSONArray comparedRows, JSONObject eventRow, boolean conflictExists, boolean batchUpdate) throws Exception {
        int addedIndex = -1;
        int operation = eventRow.getInt("OPERATION");
        for(int i=0; i<comparedRows.length(); i++){
            // Blanked slots are skipped but keep their index.
            if(comparedRows.get(i) != JSONObject.NULL){
                JSONObject existingRow = comparedRows.getJSONObject(i);
                // In batch mode the query has already matched module and unique columns, so the
                // row-level check is not repeated.
                if(batchUpdate || checkRowLevelConflict(eventRow, existingRow)){
                    // The branch follows eventRow's OPERATION: an add or delete conflicts
                    // outright, while the else branch treats a clash as a conflict only when both
                    // rows changed a common column.
                    if(operation == 1 || operation == 3){
                        conflictExists = true;
                        JSONObject resolvedRow = getResolvedRow(eventRow, existingRow);
                        if(resolvedRow == eventRow){
                            if(addedIndex == -1){
                                comparedRows.put(i, eventRow);
                                addedIndex = i;
                            }
                            else {
                                //Deleting row if multiple conflicts exists with new row
                                comparedRows.put(i, JSONObject.NULL);
                            }
                        }
                        else{
                            //Remove the added row
                            if(addedIndex != -1){
                                comparedRows.put(addedIndex, JSONObject.NULL);
                            }
                            break;
                        }
                    }
                    else {
                        JSONObject existingChangedColumns = existingRow.getJSONObject("CHANGED_COLUMNS");
                        JSONObject eventChangedColumns = eventRow.getJSONObject("CHANGED_COLUMNS");
                        // names() is null for an object with no keys, so an update with no changed
                        // columns never conflicts. For example, changes to STATUS and NAME clash
                        // with an existing change to NAME, but not with one to EMAIL, and in that
                        // case both rows are kept.
                        JSONArray changedColumnNames = eventChangedColumns.names();
                        boolean updateConflictExists = false;
                        for (int j = 0; changedColumnNames != null && j < changedColumnNames.length(); j++) {
                            if (existingChangedColumns.has(changedColumnNames.optString(j, null))) {
                                updateConflictExists = true;
                                break;
                            }
                        }
                        if (updateConflictExists) {
                            conflictExists = true;
                            JSONObject resolvedRow = getResolvedRow(eventRow, existingRow);
                            if(resolvedRow == eventRow) {
                                if(addedIndex == -1 ){
                                    comparedRows.put(i, resolvedRow);
                                    addedIndex = i;
                                }
                                else {
                                    //Deleting row if multiple conflicts exists with new row
                                    comparedRows.put(i, JSONObject.NULL);
                                }
                            }
                            else{
                                //Remove the added row
                                if(addedIndex != -1){
                                    comparedRows.put(addedIndex, JSONObject.NULL);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        return conflictExists;
    }

    /**
     * Converts each row of event and tags it with the same "EVENT_ID,PRODUCT_ID" key the
     * constructor uses for eventMap, so a row can later be traced to its event. A missing ROWS
     * array throws, and the caller drops the event.
     */
    private JSONArray getRows(JSONObject event) throws Exception{
        JSONArray result = new JSONArray();
        JSONArray eventRows = event.getJSONArray("ROWS");
        for(int i = 0; i < eventRows.length(); i++){
            JSONObject row = eventRows.getJSONObject(i);
            JSONObject convertedRow = convertRow(row);
            convertedRow.put("EVENT_ID", ((event.optString("EVENT_ID", null)) + "," + (event.get("PRODUCT_ID"))));
            result.put(convertedRow);
        }
        return result;
    }

    /**
     * Builds the compact form used for comparison. UNIQUE_COLUMNS holds the values of the columns
     * the module declares unique, CHANGED_COLUMNS the columns whose VALUE differs from
     * ORIGINAL_VALUE, and ACTUAL_ROW the untouched input used for output.
     */
    private JSONObject convertRow(JSONObject row) throws Exception{
        JSONObject result = new JSONObject();
        String moduleName = row.optString("MODULE_NAME", null);
        JSONObject uniqueColumns = new JSONObject();
        JSONObject changedColumns = new JSONObject();
        JSONArray columns = row.getJSONArray("COLUMNS");
        List<String> uniqueColumnsList = DBSyncModulesContainer.getUniqueModuleColumnsForModule(moduleName);
        for(int i = 0; i < columns.length(); i++){
            JSONObject column = columns.getJSONObject(i);
            String columnName = column.optString("NAME", null);
            String value = column.optString("VALUE");
            String originalValue = column.optString("ORIGINAL_VALUE");
            if(uniqueColumnsList.contains(columnName)){
                uniqueColumns.put(columnName, value);
            }
            // VALUE "b" against ORIGINAL_VALUE "a" is a change; "a" against "a" is not, so that
            // column cannot cause an update conflict.
            if(value != null && !value.equals(originalValue)){
                changedColumns.put(columnName, value);
            }
        }
        result.put("MODULE_NAME", moduleName);
        result.put("UNIQUE_COLUMNS", uniqueColumns);
        result.put("CHANGED_COLUMNS", changedColumns);
        result.put("ACTUAL_ROW", row);
        // OPERATION is required: a row without it throws here, and the whole event is skipped.
        result.put("OPERATION", row.getInt("OPERATION"));
        return result;
    }

    /**
     * Picks the row with the larger number before the first comma of EVENT_ID, so 1700,5 beats
     * 1650,5, and conflictingRow wins a tie. An id whose leading part is not a number throws
     * NumberFormatException.
     */
    private JSONObject getResolvedRow(JSONObject row, JSONObject conflictingRow) throws Exception{
        long rowTime =  Long.parseLong(((row.optString("EVENT_ID").split(","))[0]));
        long conflictingRowTime = Long.parseLong(((conflictingRow.optString("EVENT_ID").split(","))[0]));
        if(rowTime > conflictingRowTime){
            return row;
        }
        return conflictingRow;
    }

    /**
     * Two rows clash only if their EVENT_ID keys differ, their module names match, and every
     * unique column of row1 has the same value in row2. Only row1's unique columns are walked, and
     * a row1 with none never clashes, so modules without unique columns are never resolved in the
     * per-row path.
     */
    private boolean checkRowLevelConflict(JSONObject row1, JSONObject row2) throws Exception{
        if(row1.optString("EVENT_ID").equals(row2.optString("EVENT_ID", null))){
            return false;
        }
        if(!row1.optString("MODULE_NAME").equals(row2.optString("MODULE_NAME", null))){
            return false;
        }
        JSONObject existingUniqueColumns = row1.getJSONObject("UNIQUE_COLUMNS");
        JSONObject eventUnqiueColumns = row2.getJSONObject("UNIQUE_COLUMNS");
        JSONArray columnNames = existingUniqueColumns.names();
        if(columnNames != null) {
            for (int j = 0; j < columnNames.length(); j++) {
                String columnName = columnNames.optString(j, null);
                if (!existingUniqueColumns.optString(columnName).equals(eventUnqiueColumns.optString(columnName, null))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Pairs each surviving delete with adds for the same record and keeps the newer event. A newer
     * add blanks the delete and ends its scan; otherwise the add is blanked and the scan goes on,
     * and ties go to the delete. For example, add 1700 against delete 1650 removes the delete,
     * while add 1700 against delete 1800 removes the add.
     */
    private void resolveAddDeleteConflict() throws Exception{
        for(int i = 0; i < deleteRows.length(); i++){

            if(deleteRows.get(i) != JSONObject.NULL) {
                JSONObject deleteRow = deleteRows.getJSONObject(i);
                // Only the configured list is checked here, not the ADSProductAPIs name that the
                // earlier steps also skip, so ADSProductAPIs deletes are still paired with adds.
                if(deleteRow.has("MODULE_NAME") && conflictResolverNotRequiredModules.contains(deleteRow.optString("MODULE_NAME"))){
                    out.log(Level.INFO, "skipping add/delete event conflict resolver for module " + deleteRow.optString("MODULE_NAME"));
                    continue;
                }
                for (int j = 0; j < addRows.length(); j++) {
                    if(addRows.get(j) != JSONObject.NULL) {
                        JSONObject addRow = addRows.getJSONObject(j);
                        if (checkRowLevelConflict(addRow, deleteRow)) {
                            JSONObject resolvedRow = getResolvedRow(addRow, deleteRow);
                            if (resolvedRow != deleteRow) {
                                deleteRows.put(i, JSONObject.NULL);
                                break;
                            }
                            addRows.put(j, JSONObject.NULL);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds, then updates, then deletes are appended, so within one event the surviving rows come
     * back in that order rather than in their input order.
     */
    private void constructResolvedEvents() throws Exception{
        constructResolvedEvents(addRows);
        constructResolvedEvents(updateRows);
        constructResolvedEvents(deleteRows);
        sortResolvedEvents();
    }

    /**
     * Blank slots are rows that lost during conflict resolution, and they are dropped, as are the
     * rows of an event that failed, since it never reached eventMap.
     */
    private void constructResolvedEvents(JSONArray rows) throws Exception{
        for(int i =0; i < rows.length(); i++){
            if(rows.get(i) != JSONObject.NULL && eventMap.has(rows.getJSONObject(i).optString("EVENT_ID", null))) {
                JSONObject row = rows.getJSONObject(i);
                String eventId = row.optString("EVENT_ID", null);
                JSONObject event;
                if (resolvedEventMap.has(eventId)) {
                    event = resolvedEventMap.getJSONObject(eventId);
                } else {
                    event = eventMap.getJSONObject(eventId);
                    resolvedEventMap.put(eventId, event);
                    resolvedEvents.put(event);
                }
                // accumulate appends to the ROWS array that the constructor emptied.
                event.accumulate("ROWS", row.getJSONObject("ACTUAL_ROW"));
            }
        }
    }

    /**
     * Exchange sort on the numeric part of each event's EVENT_ID, ascending. For ids 300, 100,
     * 200, pass 0 swaps 300 and 100, and pass 1 swaps 300 and 200, giving 100, 200, 300. A parse
     * failure is logged and leaves the order as far as it got.
     */
    private void sortResolvedEvents(){
        try{
            if( resolvedEvents != null && resolvedEvents.length() > 0) {
                int eventsLength = resolvedEvents.length();
                for(int i=0; i < (eventsLength-1); i++){
                    long iEventId = Long.parseLong(((resolvedEvents.getJSONObject(i).optString("EVENT_ID")).split(","))[0]);
                    for(int j = i+1; j < eventsLength; j++){
                        long jEventId = Long.parseLong(((resolvedEvents.getJSONObject(j).optString("EVENT_ID")).split(","))[0]);
                        if(iEventId > jEventId){
                            JSONObject iEvent = resolvedEvents.getJSONObject(i);
                            resolvedEvents.put(i, resolvedEvents.getJSONObject(j));
                            resolvedEvents.put(j, iEvent);
                            // Slot i now holds the smaller id, so the remaining comparisons in
                            // this pass use it.
                            iEventId = jEventId;
                        }
                    }
                }
            }
        } catch(Exception e){
            out.log(Level.INFO, "Exception in EventConflictResolver:sortEvents:" + e.getMessage());
        }
    }

    /**
     * Builds nested ROW_ID subqueries on the unique-column table, one level per unique column,
     * consuming the shared keys iterator. With keys A and B, the outer subquery filters on A's
     * name and value and ties its ROW_ID to an inner subquery that filters on B. Returns null when
     * no key is left, which the caller avoids by checking hasNext first.
     */
    private static DerivedColumn getDerivedColumn(JSONObject uniqueColumns, Iterator keys, String tableName) throws Exception {
        if (keys.hasNext()) {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(tableName));
            subQuery.addSelectColumn(Column.getColumn(tableName, "ROW_ID"));
            String paramName = (String) keys.next();
            String paramValue = uniqueColumns.getString(paramName);
            Criteria uniqueColumnCri = null;
            uniqueColumnCri = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), paramName, 0);
            uniqueColumnCri = uniqueColumnCri.and(new Criteria(Column.getColumn(tableName, "PARAM_VALUE"), paramValue, 0));
            if (keys.hasNext()) {
                DerivedColumn d = getDerivedColumn(uniqueColumns, keys, tableName);
                Criteria c = new Criteria(Column.getColumn(tableName, "ROW_ID"), d, 8);
                uniqueColumnCri = uniqueColumnCri.and(c);
                subQuery.setCriteria(uniqueColumnCri);
                DerivedColumn dc = new DerivedColumn("ROW_ID", subQuery);
                return dc;
            } else {
                subQuery.setCriteria(uniqueColumnCri);
                DerivedColumn dc = new DerivedColumn("ROW_ID", subQuery);
                return dc;
            }

        } else {
            return null;
        }
    }

    /**
     * Reads the modules whose RESOLVE_EVENT_CONFLICT column meets a criterion with the value
     * false. Any failure is logged and whatever was read is returned, so with an empty list only
     * ADSProductAPIs is exempt from resolution.
     */
    public static List<String> getConflictResolverNotRequiredModules(){
        List<String> modules = new ArrayList<>();
        try{
            Criteria eventConflictCriteria = new Criteria(Column.getColumn(TableNameConstants.ADSDBSYNCMODULES.TABLE, TableNameConstants.ADSDBSYNCMODULES.RESOLVE_EVENT_CONFLICT), false, 0);
            DataObject eventConflictDO = CommonUtil.getPersistence().get(TableNameConstants.ADSDBSYNCMODULES.TABLE, eventConflictCriteria);
            Iterator rows = eventConflictDO.getRows(TableNameConstants.ADSDBSYNCMODULES.TABLE);
            while(rows.hasNext()){
                Row row = (Row) rows.next();
                modules.add((String) row.get(TableNameConstants.ADSDBSYNCMODULES.MODULE_NAME));
            }
        }
        catch(Exception e){
            out.log(Level.INFO, "Exception occurred while getting conflict resolver not required modules", e);
        }
        return modules;
    }
}
