/*
 * Stores three export passwords under consecutive nanoTime ids, reads them back through the
 * persistence layer with an IN criteria over two stored ids and one never stored, then changes one
 * fetched row and updates the data object. Only the changed row's password is expected to differ
 * afterwards, with its key unchanged.
 */
package com.calvodex.ads.fw.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.export.DefaultExportVsPasswordImpl;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

public class DBHandlerTest {

    /** The persistence rules the jobs rest on beyond those their own tests reach: IN criteria, and update of a changed row. */
    @Test
    public void inCriteriaAndUpdateOfAChangedRow() throws Exception {
        DefaultExportVsPasswordImpl passwords = new DefaultExportVsPasswordImpl();
        long first = System.nanoTime();
        passwords.setPassword(first, "one");
        passwords.setPassword(first + 1, "two");
        passwords.setPassword(first + 2, "three");

        Persistence persistence = DBHandler.getPersistence();
        Column exportId = Column.getColumn("ADSExportVsPassword", "EXPORT_ID");
        // first + 9 was never stored, so only two rows are expected.
        DataObject dataObject = persistence.get("ADSExportVsPassword", new Criteria(exportId, new Long[] {first, first + 2, first + 9}, 8));
        Iterator<Row> rows = dataObject.getRows("ADSExportVsPassword");
        // The first row, expected to be id first, is kept for the update; the second is expected
        // to be first + 2's.
        Row row = rows.next();
        assertEquals("three", rows.next().get("EXPORT_PASSWORD"));
        assertEquals(false, rows.hasNext());

        row.set("EXPORT_PASSWORD", "changed");
        // Only the changed row is expected to be written; first + 1 and first + 2 keep their
        // passwords.
        persistence.update(dataObject);
        assertEquals(first, row.get("EXPORT_ID"));
        assertEquals("changed", passwords.getPassword(first));
        assertEquals("two", passwords.getPassword(first + 1));
        assertEquals("three", passwords.getPassword(first + 2));
    }
}
