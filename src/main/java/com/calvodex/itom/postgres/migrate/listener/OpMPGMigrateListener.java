/*
 * Lists the archive tables the migration framework should carry over, and afterwards restores
 * their MetaTable bookkeeping rows. getTableDetails reads MetaTable rows whose ENDTIME is not -1
 * and rebuilds physical table names from each lookup and archive name; it adds raw stats tables
 * found in information_schema under a second key. handlePostMigration reverses that naming to copy
 * matching rows back from a suffixed copy of the meta table. The remove methods delete or merge
 * MetaTable rows on a connection the caller supplies, which they never close.
 */
package com.calvodex.itom.postgres.migrate.listener;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.itom.postgres.migrate.PGMigrateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpMPGMigrateListener extends DefaultPGMigrateListener  {
	private static final Logger LOGGER = Logger.getLogger(OpMPGMigrateListener.class.getName());

	/**
	 * Map keys returned by getTableDetails: index 0 holds the MetaTable-derived archive tables and
	 * index 1 the raw stats tables, and handlePostMigration does nothing for index 1.
	 */
	private static final String[] METATABLE = {"MetaTable", "OpMRawTable"};

	@Override
	public Map<String,List<String>> getTableDetails(Connection con) {
		Map<String,List<String>> tableDetails = new HashMap<String, List<String>>();
		List<String> tableList = new ArrayList<String>();;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Availability lookups: the physical table is the lookup name joined directly to the
		// archive name, so this list must match the one in handlePostMigration for names to
		// round-trip.
		String[] availLookupTables = {"DownTime","DependentUnavailable","OnHold","OnMaintenance","ParentDown","TempDownTimeHourly","TempDependentUnavailableHourly","TempOnHoldHourly", "TempOnMaintenanceHourly","TempParentDownHourly","TempNotMonitoredHourly","ElementAvailabilityHourly","ElementAvailabilityDaily"};
		// Interface lookups: raw ones map to one table per archive, and the others map to both a
		// SUM and a RATE table.
		String[] intfLookupTables = {"IfRaw","IfHCRaw","IfHCExtRaw","IfHourly","IfHCHourly","IfHCExtHourly","IfDaily","IfHCDaily","IfHCExtDaily"};
		try {

			List<String> availTables = Arrays.asList(availLookupTables);
			List<String> intfTables = Arrays.asList(intfLookupTables);
			// Rows with ENDTIME -1 are left out here, and removeMetaTableEntries deletes exactly
			// the rows this query returns.
			String tableQuery = "Select * from MetaTable where ENDTIME!=?";
			stmt = con.prepareStatement(tableQuery);
			stmt.setLong(1, -1);
			rs = stmt.executeQuery();
			while(rs.next()) {
				String tablename 	= null;
				String tablename1 	= null;
				String archiveTable 	= rs.getString("ARCHIVETABLENAME");
				String lookupTable  = rs.getString("LOOKUPTABLENAME");
				
				// Example: lookup "DownTime" with archive "A1" gives "DownTimeA1". A null lookup
				// name matches neither list and falls to the last branch.
				if(availTables.contains(lookupTable)) {
					tablename = lookupTable + archiveTable;
				} else if(intfTables.contains(lookupTable)) {
					if(lookupTable.equals("IfRaw") || lookupTable.equals("IfHCRaw") || lookupTable.equals("IfHCExtRaw")) {
						// Example: "IfRaw" with archive "A1" gives "IFRAW_A1".
						tablename = lookupTable.toUpperCase() + "_" + archiveTable;
					}
					else {
						// Example: "IfHourly" with archive "A1" gives "IFHOURLYSUM_A1" and
						// "IFHOURLYRATE_A1".
						tablename = lookupTable.toUpperCase() + "SUM_" + archiveTable;
						tablename1 = lookupTable.toUpperCase() + "RATE_" + archiveTable;
					}
				} else {
					tablename = archiveTable;
				}
				// Several MetaTable rows can share an archive name, so names are de-duplicated.
				// The list lookup keeps first-seen order.
				if(tablename != null && !tableList.contains(tablename)) {
					tableList.add(tablename);
				}
				if(tablename1 != null && !tableList.contains(tablename1)) {
					tableList.add(tablename1);
				}
				
			}
			tableDetails.put(METATABLE[0], tableList);
			tableDetails.put(METATABLE[1], this.getRawStatsTables(con));
			LOGGER.log(Level.INFO, "OpMPGMigrateListener.getTableDetails() :: tableDetails :: {0}", tableDetails);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while fetching skip table list ", e);
		} finally {
			PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
		}
		return tableDetails;
	}

	private List<String> getRawStatsTables(Connection con) {

		// Matches names starting with statsdata or stringdata in any case. It excludes names
		// starting with a literal "statsdata_" (the backslash escapes the LIKE wildcard) or with
		// "statsdatas".
		StringBuilder queryBuilder = new StringBuilder("Select table_name from information_schema.tables where (table_name ilike 'statsdata%' or table_name ilike 'stringdata%') and table_name not in (Select table_name from information_schema.tables where table_name ilike 'statsdata\\_%' or table_name ilike 'statsdatas%')");
		
		List<String> reportTables = getReportNonDynamicStatsTables();
		if(!reportTables.isEmpty()) {
			// Adds a NOT IN list of the fixed report table names, lowercased to compare with
			// lower(table_name). Each name gets a trailing comma, and the last one is cut off
			// before the closing parenthesis.
			queryBuilder.append(" and lower(table_name) not in (");
			for(String reportTable : reportTables) {
				queryBuilder.append("'").append(reportTable.toLowerCase()).append("',");
			}
			queryBuilder.setLength(queryBuilder.length()-1);
			queryBuilder.append(")");
		}
		String query = queryBuilder.toString();
		LOGGER.log(Level.INFO, "OpMPGMigrateListener.getRawStatsTables() :: query :: {0}", query);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> tableList = new ArrayList<String>();;

		try {
			Calendar startCal = Calendar.getInstance();
			startCal.setTimeInMillis(System.currentTimeMillis());
			// Builds month_day_year without zero padding. One is added to the month because
			// Calendar.MONTH counts from 0.
			String currentDate = (startCal.get(Calendar.MONTH) +1) + "_" + startCal.get(Calendar.DAY_OF_MONTH) + "_" + startCal.get(Calendar.YEAR);
			LOGGER.log(Level.INFO, "current date string is {0}", currentDate);
			stmt = con.prepareStatement(query);
			rs = stmt.executeQuery();
			while(rs.next()) {
				String table_name = rs.getString(1);
				// Tables whose name contains today's date string are skipped, so only tables for
				// other days are migrated.
				if(table_name.indexOf(currentDate)==-1) {
					tableList.add(table_name);
				}
			}
			LOGGER.log(Level.INFO, "OpMPGMigrateListener.getRawStatsTables() :: tableList :: {0}", tableList);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while fetching raw table list ", e);
		} finally {
			PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
		}
		
		return tableList;
	}
	
	/**
	 * Fixed report tables that getRawStatsTables excludes from migration.
	 */
	private List<String> getReportNonDynamicStatsTables() {

		List<String> reportTables = new ArrayList<String>();
		reportTables.add("STATSDATAFORCPREPORTS");
		reportTables.add("STATSDATAFORREPORTS");
		reportTables.add("STATSDATAProcessStatistics");
		reportTables.add("STATSDATAFORTIMESTAMPREPORTS");
		reportTables.add("STATSDATA95THFORREPORTS");
		reportTables.add("STATSDATAFORREPORTSTEMP");
		reportTables.add("STATSDATA95THFORREPORTSTEMP");
		return reportTables;
	}

	@Override
	public void handlePostMigration(String tableName, String metaTable) {
		// Raw stats tables have no MetaTable rows to restore.
		if(METATABLE[1].equals(metaTable)) {
			return;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String[] availLookupTables = {"DownTime","DependentUnavailable","OnHold","OnMaintenance","ParentDown","TempDownTimeHourly","TempDependentUnavailableHourly","TempOnHoldHourly", "TempOnMaintenanceHourly","TempParentDownHourly","TempNotMonitoredHourly","ElementAvailabilityHourly","ElementAvailabilityDaily"};
		String[] intfLookupTables = {"IfRaw","IfHCRaw","IfHCExtRaw","IfHourly","IfHCHourly","IfHCExtHourly","IfDaily","IfHCDaily","IfHCExtDaily"};
		Connection con = null;
		try {
			String archiveTable = tableName;
			String lookupTable = null;
			boolean needLookUp = false;

			List<String> availTables = Arrays.asList(availLookupTables);
			List<String> intfTables = Arrays.asList(intfLookupTables);

			if(!needLookUp) {
				// Strips the first matching availability prefix in array order. Example:
				// "DownTimeA1" gives lookup "DownTime" and archive "A1".
				for(String table : availTables) {
					if(tableName.startsWith(table)) {
						needLookUp = true;
						archiveTable = tableName.substring(table.length());
						lookupTable = table;
						break;
					}
				}
			}

			if(!needLookUp) {
				for(String table : intfTables) {
					// A name starting with any interface SUM prefix skips every entry, so it keeps
					// no lookup. The whole table name is then used as the archive name.
					if(tableName.startsWith("IFHOURLYSUM") || tableName.startsWith("IFHCHOURLYSUM") || tableName.startsWith("IFHCEXTHOURLYSUM") || tableName.startsWith("IFDAILYSUM") || tableName.startsWith("IFHCDAILYSUM") || tableName.startsWith("IFHCEXTDAILYSUM")) {
						continue;
					}
					// The comparison is case-sensitive against the upper-cased lookup name. Raw
					// names skip the underscore: "IFRAW_A1" gives "A1". The others skip "RATE_",
					// which is five characters: "IFHOURLYRATE_A1" gives "A1".
					if(tableName.startsWith(table.toUpperCase())) {
						needLookUp = true;
						if(table.equals("IfRaw") || table.equals("IfHCRaw") || table.equals("IfHCExtRaw")) {
							archiveTable = tableName.substring(table.length()+1);
							lookupTable = table;
						} else {
							archiveTable = tableName.substring(table.length()+5);
							lookupTable = table;
						}
						break;
					}
				}
			}
			
			// Copies matching rows from the same-named table with the fixed suffix into metaTable.
			// The archive name, and the lookup name when one was found, are bound as parameters.
			String tableQuery = "INSERT INTO " + metaTable + " SELECT * FROM " + metaTable + "_129000 where ARCHIVETABLENAME=? ";
			if(needLookUp) {
				tableQuery += "AND LOOKUPTABLENAME=?";
			}
			
			// This method opens its own connection, unlike the others, and closes it in finally.
			con = RelationalAPI.getInstance().getConnection();			
			stmt = con.prepareStatement(tableQuery);
			stmt.setString(1, archiveTable);
			if(needLookUp) {
				stmt.setString(2, lookupTable);
			}
			// A count of zero just means no saved rows matched; it is logged, not treated as an
			// error.
			int rowsCount = stmt.executeUpdate();		
			LOGGER.log(Level.INFO, "Inserted {0} rows in MetaTable for tableName :: {1}, metaTable :: {2}", new Object[]{rowsCount, tableName, metaTable});

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while migrating skip table list ", e);
		} finally {
			PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
			PGMigrateUtil.getInstance().closeConnection(con);
		}

	}

	@Override
	public String[] getMetaTableName() {
		return new String[] {"MetaTable"};
	}
	
	@Override
	public void removeMetaTableEntries(Connection con) {
		PreparedStatement stmt = null;
		try {
			// Runs on the caller's connection and closes only the statement.
			String tableQuery = "delete from MetaTable where ENDTIME!=?";
			stmt = con.prepareStatement(tableQuery);
			stmt.setLong(1, -1);
			int rowsCount = stmt.executeUpdate();	
			LOGGER.log(Level.INFO, "Deleted the {0} from MetaTable", rowsCount);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while removing metatable entries statement ", e);
		} finally {
			PGMigrateUtil.getInstance().closePreparedStatement(stmt);
		}
	}

	@Override
	public void removeMetaTableStaleEntries(Connection con) {
		// Joins the archive and lookup names into one key. Splitting it back assumes neither name
		// contains the delimiter.
		String delimiter = "#####";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Set<String> tableSet = new HashSet<>();
		// For each duplicated pair, the sorted sets of all FROMTIME and ENDTIME values seen across
		// its rows.
		HashMap<String, HashMap<String, TreeSet<Long>>> duplicateTablesMap = new HashMap<>(); //ArchiveTableName & LookupTableName & timemap
		HashMap<String, TreeSet<Long>> timeMap = null;

		try {
			// Finds archive and lookup pairs with more than one row; only these are merged.
			String staleQuery = "select ARCHIVETABLENAME, LOOKUPTABLENAME from MetaTable group by ARCHIVETABLENAME, LOOKUPTABLENAME having count(*) > 1";
			LOGGER.log(Level.INFO, "OpMPGMigrateListener.removeMetaTableStaleEntries() :: staleQuery :: {0}", staleQuery);
			stmt = con.prepareStatement(staleQuery);
			rs = stmt.executeQuery();
			while(rs.next()) {
				String archiveTableName = rs.getString("ARCHIVETABLENAME");
				String lookupTableName = rs.getString("LOOKUPTABLENAME");
				tableSet.add(archiveTableName+delimiter+lookupTableName);
			}
			LOGGER.log(Level.INFO, "OpMPGMigrateListener.removeMetaTableStaleEntries() :: Duplicate tables list in MetaTable :: tableSet -> {0}", tableSet);
			// Closed here because rs and stmt are reassigned for the second query. The finally
			// block closes the second pair.
			PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
			
			String tableQuery = "Select * from MetaTable";
			stmt = con.prepareStatement(tableQuery);
			rs = stmt.executeQuery();
			while(rs.next()) {
				String archiveTableName = rs.getString("ARCHIVETABLENAME");
				String lookupTableName = rs.getString("LOOKUPTABLENAME");
				String key = archiveTableName+delimiter+lookupTableName;
				if(!tableSet.contains(key)) {
					continue;
				}
				// Creates the time sets once per key; later rows for the same key add to them.
				if(!duplicateTablesMap.containsKey(key)) {
					timeMap = new HashMap<>();
					timeMap.put("fromTime", new TreeSet<Long>());
					timeMap.put("endTime", new TreeSet<Long>());
					duplicateTablesMap.put(key, timeMap);
				}
				timeMap = duplicateTablesMap.get(key);
				timeMap.get("fromTime").add(rs.getLong("FROMTIME"));
				timeMap.get("endTime").add(rs.getLong("ENDTIME"));
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while getting metatable entries statement ", e);
			// Stops if reading fails, so no rows are deleted or updated from partial data.
			return;
		} finally {
			PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
		}

		PreparedStatement delStmt = null;
		PreparedStatement updStmt = null;
		try {
			String deleteQuery = "delete from MetaTable where ARCHIVETABLENAME = ? and LOOKUPTABLENAME = ? and FROMTIME != ?";
			delStmt = con.prepareStatement(deleteQuery);
			String updateQuery = "update MetaTable set ENDTIME = ? where ARCHIVETABLENAME = ? and LOOKUPTABLENAME = ?";
			updStmt = con.prepareStatement(updateQuery);

			for (Map.Entry<String, HashMap<String, TreeSet<Long>>> entry : duplicateTablesMap.entrySet()) {
				String key = entry.getKey();
				String keys[] = key.split(delimiter);
				String archiveTableName = keys[0];
				String lookupTableName = keys[1];
				LOGGER.log(Level.INFO, "OpMPGMigrateListener.removeMetaTableStaleEntries() :: Going to remove the stale entry for the ARCHIVETABLENAME[{0}] & LOOKUPTABLENAME[{1}]", new Object[]{archiveTableName,lookupTableName});

				timeMap = entry.getValue(); //timeMap of ARCHIVETABLENAME
				// Keeps the rows with the earliest FROMTIME. If any ENDTIME is -1 (the smallest
				// value in the sorted set), the kept rows get the current time; otherwise they get
				// the largest ENDTIME. Example: FROMTIME {100, 200} and ENDTIME {300, 500} deletes
				// the 200 rows and sets ENDTIME to 500. ENDTIME {-1, 500} sets it to now.
				long fromTime = timeMap.get("fromTime").first();
				long endTime = timeMap.get("endTime").first()==-1 ? System.currentTimeMillis() : timeMap.get("endTime").last();
				delStmt.setString(1, archiveTableName);
				delStmt.setString(2, lookupTableName);
				delStmt.setLong(3, fromTime);
				delStmt.addBatch();

				updStmt.setLong(1, endTime);
				updStmt.setString(2, archiveTableName);
				updStmt.setString(3, lookupTableName);
				updStmt.addBatch();
			}

			LOGGER.log(Level.INFO, "OpMPGMigrateListener.removeMetaTableStaleEntries() :: delStmt :: {0}", delStmt.toString()); //No I18N
			LOGGER.log(Level.INFO, "OpMPGMigrateListener.removeMetaTableStaleEntries() :: updStmt :: {0}", updStmt.toString()); //No I18N
			// Deletes run before updates, so the update only touches rows with the earliest
			// FROMTIME. A failure in either batch is logged and not rethrown.
			delStmt.executeBatch();
			updStmt.executeBatch();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while removing metatable entries statement ", e);
		} finally {
			// Only the two statements are closed; the connection belongs to the caller.
			PGMigrateUtil.getInstance().closePreparedStatement(updStmt);
			PGMigrateUtil.getInstance().closePreparedStatement(delStmt);
		}
	}
}
