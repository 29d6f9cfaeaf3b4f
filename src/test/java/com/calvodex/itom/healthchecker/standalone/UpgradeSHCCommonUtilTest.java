/*
 * Checks the health-check bookkeeping of UpgradeSHCCommonUtil against the database reached through
 * RelationalAPI. Each test creates an SHCDetails row with getHealthCheckID and publishes its id in
 * the server.health.check.id system property. It then records failures with setHealthCheckFailure
 * and writes them with auditPreCheckFailures, before reading the rows back with plain SQL. The
 * util is a shared instance and system properties are JVM-wide, so each test sets the properties
 * it relies on itself.
 */
package com.calvodex.itom.healthchecker.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;

class UpgradeSHCCommonUtilTest {

    /** A health check's SHCDetails row, its failures audited against it, and its end status. */
    @Test
    void healthCheckRowFailureAuditAndEndStatus() throws Exception {
        // Falls back to the repository's server folder only when no other test has set a home yet.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", new File("server").getAbsolutePath());
        }
        System.setProperty("dbInitialized", "true");
        UpgradeSHCCommonUtil util = UpgradeSHCCommonUtil.getInstance();
        // Only the returned id is checked here; it must be positive.
        Long shcID = util.getHealthCheckID("shc_test", 130000, 130100, 0, new Timestamp(System.currentTimeMillis()), false, 2);
        assertTrue(shcID > 0);
        // The failure and audit calls below take no id, so this property names the current check
        // before they run.
        System.setProperty("server.health.check.id", String.valueOf(shcID));

        Properties failure = new Properties();
        failure.setProperty("ErrorCode", "DBA_10000");
        failure.setProperty("ErrorMessage", "Database repairs need a restart");
        failure.setProperty("Solution", "Restart the service");
        util.setHealthCheckFailure(failure);
        // The audit follows the recorded failure; the query below must find its error code under
        // this run's SHCID.
        util.auditPreCheckFailures();
        // Closes the run with status 1, which the SHCDetails query reads back along with a
        // non-null ENDTIME.
        util.updateSHCEndStatus(shcID, new Timestamp(System.currentTimeMillis()), 1, "failed");

        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement audit = con.prepareStatement("SELECT ERRORCODE FROM PPMPreCheckFailureAudit WHERE SHCID = ?");
             PreparedStatement details = con.prepareStatement("SELECT STATUS, ENDTIME FROM SHCDetails WHERE SHCID = ?")) {
            // The audit table's SHCID is bound as a string, while SHCDetails' SHCID is bound as a
            // long below.
            audit.setString(1, String.valueOf(shcID));
            try (ResultSet rs = audit.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("DBA_10000", rs.getString(1));
            }
            details.setLong(1, shcID);
            try (ResultSet rs = details.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertTrue(rs.getTimestamp(2) != null);
            }
        }
    }

    /** A failure that needs a restart keeps the restart when a DBA_10000 without its restart action follows it. */
    @Test
    void restartNeededStaysAfterADBAFailureWithoutItsRestartAction() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", new File("server").getAbsolutePath());
        }
        System.setProperty("dbInitialized", "true");
        // Set for this test only and cleared in finally, because system properties outlive the
        // test in the same JVM.
        System.setProperty("dba.shc.restart.action.unavailable", "true");
        try {
            UpgradeSHCCommonUtil util = UpgradeSHCCommonUtil.getInstance();
            Long shcID = util.getHealthCheckID("shc_restart_test", 130000, 130100, 0, new Timestamp(System.currentTimeMillis()), false, 2);
            System.setProperty("server.health.check.id", String.valueOf(shcID));
            // setRestartForError runs before each failure is recorded, with SHC_1001 first and
            // DBA_10000 second.
            for (String code : new String[]{"SHC_1001", "DBA_10000"}) {
                util.setRestartForError(code);
                Properties failure = new Properties();
                failure.setProperty("ErrorCode", code);
                failure.setProperty("ErrorMessage", "Failed " + code);
                failure.setProperty("Solution", "Restart the service");
                util.setHealthCheckFailure(failure);
            }
            util.auditPreCheckFailures();
            try (Connection con = RelationalAPI.getInstance().getConnection();
                 PreparedStatement details = con.prepareStatement("SELECT STATUS FROM SHCDetails WHERE SHCID = ?")) {
                details.setLong(1, shcID);
                try (ResultSet rs = details.executeQuery()) {
                    assertTrue(rs.next());
                    // No end status is written in this test, so the 5 read here comes from the
                    // restart and failure calls above.
                    assertEquals(5, rs.getInt(1));
                }
            }
        } finally {
            System.clearProperty("dba.shc.restart.action.unavailable");
        }
    }
}
