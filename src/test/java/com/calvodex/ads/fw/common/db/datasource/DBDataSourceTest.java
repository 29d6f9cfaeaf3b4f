/*
 * Seeds one webhook template with six audit runs, START_TIME 1 to 6, whose STATUS_MSG keys end in
 * the RUNS statuses, then checks DBDataSource paging and search by the localized text of stored
 * keys. runsQuery selects START_TIME and STATUS_MSG of this template's runs sorted by START_TIME
 * ascending, and starts reduces result rows to their START_TIME values so results compare as plain
 * lists.
 */
package com.calvodex.ads.fw.common.db.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.constants.SearchCondition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DBDataSourceTest {

    private static final String AUDIT = "ADSWebhookAudit";
    private static final Column START = Column.getColumn(AUDIT, "START_TIME");
    private static final Column MESSAGE = Column.getColumn(AUDIT, "STATUS_MSG");
    /**
     * Statuses of runs 1 to 6: three success, two failed, one executing.
     */
    private static final String[] RUNS = {"success", "failed", "success", "executing", "success", "failed"};
    private static long webhookId;

    /** Six runs of one template, START_TIME 1 to 6, each with its status key. */
    @BeforeAll
    public static void runs() throws Exception {
        // Plain JDBC through RelationalAPI's connection; RETURNING hands back the generated
        // webhook_id that every run row and runsQuery's criteria use.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet rs = connection.createStatement().executeQuery("INSERT INTO adswebhooktemplates (name) VALUES ('search') RETURNING webhook_id");
             PreparedStatement insert = connection.prepareStatement("INSERT INTO adswebhookaudit (webhook_id, start_time, status, status_msg) VALUES (?, ?, 2, ?)")) {
            rs.next();
            webhookId = rs.getLong(1);
            for (int i = 0; i < RUNS.length; i++) {
                insert.setLong(1, webhookId);
                // i + 1 makes START_TIME run from 1 to 6 in RUNS order.
                insert.setLong(2, i + 1);
                insert.setString(3, "ads.incident_workflow.exec_status." + RUNS[i]);
                insert.executeUpdate();
            }
        }
    }

    private static SelectQuery runsQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable(AUDIT));
        query.addSelectColumn(START);
        query.addSelectColumn(MESSAGE);
        // Restricts the query to the runs of the template created for this class.
        query.setCriteria(new Criteria(Column.getColumn(AUDIT, "WEBHOOK_ID"), webhookId, 0));
        query.addSortColumn(new SortColumn(START, true));
        return query;
    }

    private static List<Object> starts(List<HashMap<Column, Object>> rows) {
        List<Object> starts = new ArrayList<>();
        rows.forEach(row -> starts.add(row.get(START)));
        return starts;
    }

    @Test
    public void pagesAQuery() throws Exception {
        // Start 3 with 2 rows gives the third and fourth runs, so the start index is 1-based.
        assertEquals(List.of(3L, 4L), starts(DBDataSource.getRows(runsQuery(), 3, 2)));
        // A row count beyond the six runs returns all of them.
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L), starts(DBDataSource.getRows(runsQuery(), 1, 10000)));
        assertEquals(7427, assertThrows(BaseStatusCode.class, () -> DBDataSource.getRows(null, 1, 10)).getStatusCode());
    }

    @Test
    public void findsKeysByTheirLocalizedText() throws Exception {
        // The keys are "ads.incident_workflow.exec_status.success" and so on; the texts "Completed", "Failed", "Executing".
        KeyBasedSearchResult result = DBDataSource.getKeyBasedSearchResult(MESSAGE, "COMPL", runsQuery(), MESSAGE, Locale.ENGLISH, 1, 10);
        // "COMPL" matches only the success text "Completed", ignoring case, so runs 1, 3 and 5 are
        // found.
        assertEquals(3, result.getTotalCount());
        assertEquals(List.of(1L, 3L, 5L), starts(result.getResultList()));
        // Searching the raw key text finds nothing, so only the localized text is matched.
        assertEquals(0, DBDataSource.getKeyBasedSearchResult(MESSAGE, "success", runsQuery(), MESSAGE, Locale.ENGLISH, 1, 10).getTotalCount());
    }

    @Test
    public void keySearchKeepsNoMoreKeysThanTheLimit() throws Exception {
        // "e" is in all three texts: six matching runs, three keys.
        KeyBasedSearchResult result = DBDataSource.getKeyBasedSearchResult(MESSAGE, "e", runsQuery(), MESSAGE, Locale.ENGLISH, 1, 2);
        // Limit 2 caps the searched keys at two while the total still counts all six matching
        // runs.
        assertEquals(6, result.getTotalCount());
        assertEquals(2, result.getSearchedList().size());
        // With CONTAINS_IGNORE_CASE and the true flag, start 2 and limit 1, the total expected is
        // three, equal to the number of matching keys, and one key is kept.
        result = DBDataSource.getKeyBasedSearchResult(MESSAGE, "e", runsQuery(), MESSAGE, Locale.ENGLISH, 2, 1, SearchCondition.CONTAINS_IGNORE_CASE, true);
        assertEquals(3, result.getTotalCount());
        assertEquals(1, result.getSearchedList().size());
    }
}
