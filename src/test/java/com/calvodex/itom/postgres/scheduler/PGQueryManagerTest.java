/*
 * Exercises the manager that deals with long-running PostgreSQL sessions. Its run() reads the
 * ENABLE_PG_QUERY_MANAGER switch from the system properties file, logs what it found, and books
 * its next run on the scheduler it was given. Its private signal sender is reached through
 * reflection. Before each test the original properties file is saved, a handler is attached to the
 * manager's logger, the scheduler is started, and an idle-in-transaction session is opened.
 * restore undoes each of these, putting the file back or deleting it if none existed.
 */
package com.calvodex.itom.postgres.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.util.FileConstants;
import com.calvodex.itom.postgres.migrate.PGMigrateTestDB;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class PGQueryManagerTest
{
    private final Path systemProperties = Paths.get(FileConstants.SYSTEM_PROPERTIES);
    /**
     * The properties file's bytes as found before the test, or null when there was no file.
     */
    private byte[] shipped;
    private final List<String> messages = new ArrayList<>();
    /**
     * Records only each log record's message text, which is what the assertions match.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void publish(LogRecord record)
        {
            messages.add(record.getMessage());
        }

        @Override
        public void flush()
        {
        }

        @Override
        public void close()
        {
        }
    };
    private final Scheduler scheduler = Scheduler.createScheduler("PGQueryManagerTest", 1);
    private Connection session;

    /**
     * A session of the test's own, idle in a transaction.
     */
    @BeforeEach
    public void idleSession() throws Exception
    {
        shipped = Files.exists(systemProperties) ? Files.readAllBytes(systemProperties) : null;
        Logger.getLogger("com.calvodex.itom.postgres.scheduler.PGQueryManager").addHandler(handler);
        scheduler.start();
        session = PGMigrateTestDB.connect(PGMigrateTestDB.PRODUCT);
        // With autocommit off, the SELECT opens a transaction that stays open, leaving this
        // session idle in a transaction for the TERMINATE check.
        session.setAutoCommit(false);
        try (Statement statement = session.createStatement())
        {
            statement.execute("SELECT 1");
        }
    }

    @AfterEach
    public void restore() throws Exception
    {
        Logger.getLogger("com.calvodex.itom.postgres.scheduler.PGQueryManager").removeHandler(handler);
        scheduler.stop();
        session.close();
        if (shipped != null)
        {
            Files.write(systemProperties, shipped);
        }
        else
        {
            Files.deleteIfExists(systemProperties);
        }
    }

    private void enable(boolean enabled) throws Exception
    {
        Files.createDirectories(systemProperties.getParent());
        // Replaces the whole file with the single switch line. restore brings back the original
        // afterwards.
        Files.write(systemProperties, ("ENABLE_PG_QUERY_MANAGER=" + enabled + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The server process id of this connection's backend, which is what the signals target.
     */
    private int pid(Connection connection) throws Exception
    {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT pg_backend_pid()"))
        {
            rs.next();
            return rs.getInt(1);
        }
    }

    private void signal(int pid, String operationType) throws Exception
    {
        Method method = PGQueryManager.class.getDeclaredMethod("sendBackendSignalToPids", List.class, String.class);
        method.setAccessible(true);
        // A fresh manager is built for each call, and the pid is passed as a one-element list.
        method.invoke(new PGQueryManager(scheduler), List.of(pid), operationType);
    }

    /**
     * A session under an hour old is left alone whether the switch is on or off; each run books the next.
     */
    @Test
    public void runLeavesYoungSessionsAndBooksTheNextRun() throws Exception
    {
        PGQueryManager manager = new PGQueryManager(scheduler);
        enable(true);
        manager.run();
        // Every session here was just opened, so with the switch on none counts as long-running.
        assertTrue(messages.contains("No long-running PGSQL queries found."), messages.toString());
        enable(false);
        manager.run();
        assertTrue(messages.contains("PGSQL Query Manager is disabled. Exiting without taking any action."), messages.toString());
        // Each run logs one next-schedule line, whether the switch is on or off, so two runs give
        // two.
        assertEquals(2, messages.stream().filter(m -> m.startsWith("Next schedule will run at")).count());
        assertTrue(session.isValid(2));
    }

    @Test
    public void theNextRunIsTheNextMidnight()
    {
        // Hour 0, minute 0. The result must be exactly midnight, since the sum of hour, minute and
        // second is zero only when all three are, and it must fall within the next 24 hours.
        long next = new PGQueryManager(scheduler).getNextScheduleTime(0, 0);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(next);
        assertEquals(0, cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND));
        assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
    }

    /**
     * The signals the check sends, on the test's own sessions: CANCEL stops a running query and keeps the
     * session, TERMINATE ends the session idle in its transaction.
     */
    @Test
    public void cancelStopsTheQueryAndTerminateEndsTheSession() throws Exception
    {
        try (Connection busy = PGMigrateTestDB.connect(PGMigrateTestDB.PRODUCT))
        {
            int busyPid = pid(busy);
            // pg_sleep(30) runs on another thread. Its SQLException is rethrown unchecked so it
            // comes out through get.
            CompletableFuture<Void> query = CompletableFuture.runAsync(() -> {
                try (Statement statement = busy.createStatement())
                {
                    statement.execute("SELECT pg_sleep(30)");
                }
                catch (SQLException e)
                {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            });
            String active = "SELECT COUNT(*) FROM pg_stat_activity WHERE state = 'active' AND pid = " + busyPid;
            // Polls at most 50 times, 100 ms apart (about 5 s), until the backend shows as active,
            // so the cancel hits a running query.
            for (int i = 0; i < 50 && !"1".equals(PGMigrateTestDB.query(PGMigrateTestDB.PRODUCT, active)); i++)
            {
                Thread.sleep(100);
            }
            signal(busyPid, "CANCEL");
            // The cancelled query must fail within 5 s, far short of its 30 s sleep, with
            // PostgreSQL's cancel message.
            Exception cancelled = assertThrows(Exception.class, () -> query.get(5, TimeUnit.SECONDS));
            assertTrue(cancelled.getMessage().contains("canceling statement due to user request"), cancelled.getMessage());
            // CANCEL stopped only the query, and the connection is still usable.
            assertTrue(busy.isValid(2));
        }

        signal(pid(session), "TERMINATE");
        assertFalse(session.isValid(2));
    }
}
