/*
 * Checks how EventConflictResolver reduces a list of sync events, each holding rows with a module,
 * an operation and column values. Helpers build events as JSON, summarise a result as event ids
 * with their rows' operations, and store earlier events in the database for the batch test. The
 * module rows set up before all tests decide which modules take part in conflict checks and by
 * which unique column.
 */
package com.calvodex.ads.fw.dbsync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class EventConflictResolverTest {

    /** TestUsers rows are identified by NAME; TestAudit rows are left out of conflict checks. */
    @BeforeAll
    public static void modules() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            connection.createStatement().execute("INSERT INTO adsdbsyncmodules (module_name, unique_columns, resolve_event_conflict)"
                    + " VALUES ('TestUsers', 'NAME', TRUE), ('TestAudit', 'NAME', FALSE) ON CONFLICT (module_name) DO NOTHING");
            // Clears TestUsers events left by earlier runs, so the stored events the batch test
            // meets are only those it writes.
            connection.createStatement().execute("DELETE FROM adsdbsyncevents WHERE module_name = 'TestUsers'");
        }
    }

    /**
     * NAME is always present with VALUE equal to ORIGINAL_VALUE. A MAIL column is added only for a
     * non-null mail, with "old" as its original value, so a null mail gives a row that changes
     * nothing.
     */
    private static JSONObject row(String module, int operation, String name, String mail) {
        JSONArray columns = new JSONArray().put(new JSONObject().put("NAME", "NAME").put("VALUE", name).put("ORIGINAL_VALUE", name));
        if (mail != null) {
            columns.put(new JSONObject().put("NAME", "MAIL").put("VALUE", mail).put("ORIGINAL_VALUE", "old"));
        }
        return new JSONObject().put("MODULE_NAME", module).put("OPERATION", operation).put("COLUMNS", columns);
    }

    private static JSONObject event(long eventId, long productId, JSONObject... rows) {
        return new JSONObject().put("EVENT_ID", eventId).put("PRODUCT_ID", productId).put("ROWS", new JSONArray(rows));
    }

    /** Each resolved event as "EVENT_ID:operation of each row". */
    private static String summary(JSONArray events) {
        // For example, event 1701 with rows of operations 1 and 2 gives "1701:12"; events are
        // separated by a space.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            text.append(i == 0 ? "" : " ").append(event.get("EVENT_ID")).append(':');
            JSONArray rows = event.getJSONArray("ROWS");
            for (int j = 0; j < rows.length(); j++) {
                text.append(rows.getJSONObject(j).getInt("OPERATION"));
            }
        }
        return text.toString();
    }

    /**
     * Saves an update row for the name as an event from another product, then links its generated
     * row_id to the NAME value in the unique-column table. "row" is quoted because ROW is a
     * reserved word in SQL.
     */
    private static void store(long eventId, String name) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO adsdbsyncevents (event_id, product_name, module_name, \"row\")"
                     + " VALUES (?, 'OtherProduct', 'TestUsers', ?) RETURNING row_id")) {
            insert.setLong(1, eventId);
            insert.setString(2, row("TestUsers", 2, name, "stored@x").toString());
            try (ResultSet rs = insert.executeQuery();
                 PreparedStatement unique = connection.prepareStatement("INSERT INTO adsdbsyncrowuniquecolumns VALUES (?, 'NAME', ?)")) {
                rs.next();
                unique.setLong(1, rs.getLong(1));
                unique.setString(2, name);
                unique.executeUpdate();
            }
        }
    }

    @Test
    public void newerEventKeepsTheRow() {
        // 1700 from product 12 is older than 1701 from product 5, whatever the product ids.
        JSONArray events = new JSONArray().put(event(1700, 12, row("TestUsers", 2, "bob", "a@x"))).put(event(1701, 5, row("TestUsers", 2, "bob", "b@x")));
        // Only event 1701 survives, and the kept row is its own, whose MAIL value at COLUMNS index
        // 1 is b@x.
        JSONArray resolved = new EventConflictResolver(events).getResolvedEvents();
        assertEquals("1701:2", summary(resolved));
        assertEquals("b@x", resolved.getJSONObject(0).getJSONArray("ROWS").getJSONObject(0).getJSONArray("COLUMNS").getJSONObject(1).get("VALUE"));
    }

    @Test
    public void addAndDeleteOfOneRowCancel() {
        JSONArray events = new JSONArray().put(event(1700, 1, row("TestUsers", 1, "ann", null))).put(event(1701, 1, row("TestUsers", 3, "ann", null)))
                .put(event(1702, 1, row("TestUsers", 1, "joe", null)));
        // Event 1700, ann's add, is dropped, while the later delete of ann and joe's unrelated add
        // in 1702 remain.
        assertEquals("1701:3 1702:1", summary(new EventConflictResolver(events).getResolvedEvents()));
    }

    @Test
    public void updateThatChangesNothingKeepsItsEventAndTheOthers() {
        // Bob's second row has no MAIL column, so it changes nothing; the summary shows both
        // events kept with all their rows.
        JSONArray events = new JSONArray().put(event(1700, 1, row("TestUsers", 2, "bob", "a@x")))
                .put(event(1701, 1, row("TestUsers", 1, "eve", null), row("TestUsers", 2, "bob", null)));
        assertEquals("1700:2 1701:12", summary(new EventConflictResolver(events).getResolvedEvents()));
    }

    @Test
    public void batchChecksStoredRowsAndSkipsOnlyExcludedRows() throws Exception {
        store(1650, "carl");
        store(1750, "dora");
        // carl's stored row is older, so the incoming one stays; dora's is newer, so it wins. The
        // excluded TestAudit row ahead of dora's does not stop dora's check.
        JSONArray events = new JSONArray().put(event(1700, 5, row("TestUsers", 2, "carl", "c@x")))
                .put(event(1710, 5, row("TestAudit", 2, "dora", "d@x"), row("TestUsers", 2, "dora", "d@x")));
        // Passing true turns on the check against stored events. Event 1710 ends with a single
        // row, the excluded TestAudit one, because dora's TestUsers row loses to stored event
        // 1750.
        assertEquals("1700:2 1710:2", summary(new EventConflictResolver(events, true).getResolvedEvents()));
    }
}
