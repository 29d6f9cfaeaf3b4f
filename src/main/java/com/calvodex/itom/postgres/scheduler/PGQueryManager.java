package com.calvodex.itom.postgres.scheduler;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Self-rescheduling task that looks for PostgreSQL sessions over one hour old, cancels them, and
 * then terminates any that are still running.
 */
public class PGQueryManager implements Runnable{

	private Logger logger = Logger.getLogger("com.calvodex.itom.postgres.scheduler.PGQueryManager");
	public final int scheduleHour = 0;
	public final int scheduleMinute = 0;
	public final Scheduler scheduler;

	public PGQueryManager(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	@Override
	public void run() {
		logger.log(Level.INFO, "==== PGSQL Query Manager Thread START ====");
		try {
			managePgsqlLongRunningQueries();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while running PGSQL query manager ", ex);
		} finally {
			// Rescheduling sits in finally, so a failed run still books the next one and the daily
			// cycle keeps going. A run interrupted by a shutdown books none.
			if (!Thread.currentThread().isInterrupted()) {
				long nextTime = getNextScheduleTime(this.scheduleHour, this.scheduleMinute);
				scheduler.scheduleTask(this, nextTime);
			}
			logger.log(Level.INFO, "==== PGSQL Query Manager Thread END ====");
		}
	}

	// The queries that are running for more than 1 hour will be terminated using this scheduler
	private boolean isPgsqlQueryManagerEnabled(){ // returns true if the property is enabled
		boolean propertyValue = false;
		// The file is read on every run, so changing the flag takes effect at the next run. A
		// missing or unreadable file leaves the manager disabled.
		try (FileInputStream sysPropsFile = new FileInputStream(FileConstants.SYSTEM_PROPERTIES)){
			Properties sysProps = new Properties();
			sysProps.load(sysPropsFile);
			// Any value other than "true" (in any letter case) counts as disabled.
			propertyValue = Boolean.parseBoolean(sysProps.getProperty("ENABLE_PG_QUERY_MANAGER", "false"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while reading the system_properties.conf file ", e);
		}
		return propertyValue;
	}

	// The list of queries that are running for more than 1 hour
	private List getPgslLongRunningQueries(){
		// Active sessions are timed from query_start. Idle-in-transaction sessions have no running
		// query, so they are timed from xact_start.
		String sql =  "SELECT pid, usename, state, query, now() - xact_start AS transactionduration, now() - query_start AS queryduration FROM pg_stat_activity WHERE ((state = 'active' AND (now() - query_start) > interval '1 hour') OR (state = 'idle in transaction' AND (now() - xact_start) > interval '1 hour'))";
		List<Integer> pidList = new ArrayList<>();
		try (PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(sql);
			 ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				int pid = rs.getInt("pid");
				String state = rs.getString("state");
				String transactionDuration = rs.getString("transactionduration"); // for active state it may be same as query duration
				String queryDuration = rs.getString("queryduration");
				String runningQuery = rs.getString("query");
				logger.log(Level.WARNING, "Long-running PGSQL query detected. PID: {0}, State: {1}, Transaction Duration: {2}, Query Duration: {3}, Query: {4}", new Object[]{pid, state, transactionDuration,queryDuration, runningQuery});
				pidList.add(pid);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while fetching long-running PGSQL queries", e);
			throw new IllegalStateException("Error while fetching long-running PGSQL queries", e);
		}
		return pidList;
	}

	// Cancel or Terminate PIDs of queries. This will use pg_stat_activity table at backend.
	// CANCEL cancels the currently running query without affecting the transaction or connection.
	// TERMINATE forcefully terminates the database session, rolling back any open transactions.
	private void sendBackendSignalToPids(List<Integer> pidList, String operationType) {
		String sql = "";
		StringBuilder pidCsv = new StringBuilder();
		// Builds the IN list. For example, [101, 205] becomes "101,205".
		for (int i = 0; i < pidList.size(); i++) {
			pidCsv.append(pidList.get(i));
			if (i < pidList.size() - 1) {
				pidCsv.append(",");
			}
		}
		if (operationType.equals("TERMINATE")){
			// Filtering through pg_stat_activity means a pid that has exited since the scan is
			// skipped.
			sql = "SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE pid IN (" + pidCsv + ")";
		}
		else if (operationType.equals("CANCEL")){
			sql = "SELECT pg_cancel_backend(pid) FROM pg_stat_activity WHERE pid IN (" + pidCsv + ")";
		}
		logger.log(Level.INFO, "Query: "+sql);
		// Executing the SELECT sends the signals. The result rows are not read.
		try (PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(sql);
			 ResultSet rs = ps.executeQuery()) {
			logger.log(Level.INFO, "Successfully sent "+operationType+" signal to PIDs: " + pidCsv);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to send "+operationType+" signal to PIDs: " + pidCsv, e);
		}
	}

	private void managePgsqlLongRunningQueries(){
		List<Integer> pidList = getPgslLongRunningQueries();
		if (!isPgsqlQueryManagerEnabled()){
			logger.log(Level.INFO, "PGSQL Query Manager is disabled. Exiting without taking any action.");
			return;
		}
		if (pidList.isEmpty()) {
			logger.log(Level.INFO, "No long-running PGSQL queries found.");
			return;
		}

		// Attempt to cancel the running queries first
		sendBackendSignalToPids(pidList, "CANCEL");
		// Check again after some time if the queries are still running
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			logger.log(Level.SEVERE, "Exception while sleeping", e);
			Thread.currentThread().interrupt();
			return;
		}
		// The list is fetched again rather than reused, so it may also hold sessions that crossed
		// the hour during the wait.
		List<Integer> remainingPidList = getPgslLongRunningQueries();
		// If all queries are cancelled, return without sending terminate signal
		if (remainingPidList.isEmpty()){
			logger.log(Level.INFO, "All long-running PGSQL queries have been cancelled successfully.");
			return;
		}
		logger.log(Level.INFO, "Some long-running PGSQL queries are still running after CANCEL signal. Proceeding to TERMINATE them.");
		sendBackendSignalToPids(remainingPidList, "TERMINATE");
	}

	public long getNextScheduleTime(int hour, int minute) {
		// 24 * 60 * 60 * 1000 = 86,400,000 ms.
		final long DAY_MS = 24L * 60L * 60L * 1000L;
		long scheduleTime;
		try {
			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.set(java.util.Calendar.HOUR_OF_DAY, hour);
			cal.set(java.util.Calendar.MINUTE, minute);
			cal.set(java.util.Calendar.SECOND, 0);
			cal.set(java.util.Calendar.MILLISECOND, 0);
			scheduleTime = cal.getTimeInMillis();
			// Today's slot is usually already past, so the run moves one day ahead. For example, a
			// run at 00:00:03 with hour 0 schedules the next midnight.
			if (scheduleTime <= System.currentTimeMillis()) {
				scheduleTime += DAY_MS;
			}
		} catch (Exception ex) {
			logger.log(java.util.logging.Level.SEVERE, "Error calculating next schedule time: " + ex.getMessage(), ex);
			// fallback: one day from now
			scheduleTime = System.currentTimeMillis() + DAY_MS;
		}
		logger.log(java.util.logging.Level.INFO, "Next schedule will run at: " + new Date(scheduleTime));
		return scheduleTime;
	}
}
