package com.calvodex.itom.postgres.migrate.historical.runnable;

import com.calvodex.itom.postgres.migrate.historical.PGHistoricalMigrateUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves one table on the historical migration's pool, then keeps its pool thread idle for interval seconds
 * (schedule.delay) before that thread takes the next table.
 */
public class PGHistoricalMigrateRunnable implements Runnable {
	private static final Logger logger = Logger.getLogger("pghistoricalmigrate");
	
	private final String tableName;
	private final long interval;
	
	public PGHistoricalMigrateRunnable(String tableName, long interval) {
		this.tableName = tableName;
		this.interval = interval;
	}
	
	@Override
	public void run() {
		PGHistoricalMigrateUtil.getInstance().dump(tableName);
		if (interval > 0) {
			try {
				TimeUnit.SECONDS.sleep(interval);
			}
			catch (InterruptedException e) {
				logger.log(Level.SEVERE, "PGHistoricalMigrateRunnable.run() :: Interrupted while waiting after the table :: {0}", tableName);
				Thread.currentThread().interrupt();
			}
		}
	}
}
