/*
 * Stores a password under a fresh nanoTime export id and expects null before the set, the stored
 * text after it, and null for the neighbouring id that was never set.
 */
package com.calvodex.ads.fw.common.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class DefaultExportVsPasswordImplTest {

    @Test
    public void setThenGetPasswordOfAnExport() throws Exception {
        DefaultExportVsPasswordImpl passwords = new DefaultExportVsPasswordImpl();
        long exportId = System.nanoTime();
        assertNull(passwords.getPassword(exportId));
        passwords.setPassword(exportId, "zip-Pa55");
        assertEquals("zip-Pa55", passwords.getPassword(exportId));
        assertNull(passwords.getPassword(exportId + 1));
    }
}
