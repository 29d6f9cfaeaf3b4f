package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Compares source and destination key definitions and scans table data for null and duplicate
 * rows. Any scan that throws records its task type in scanFailedMap with an empty value instead of
 * propagating the exception.
 */
public class DBAScanUtil
{
	private static Logger logger = Logger.getLogger( "dbanalyzer" );

	private DBAParams dbaParams;

	private boolean isTableDetails = true;
	
	private Map<DBASubTask.SubTaskType,Object> diffMap = new TreeMap<DBASubTask.SubTaskType,Object>();

	private Map<DBATask.TaskType,String> scanFailedMap = null;

	/**
	 * Returns true only when at least one PK difference was recorded under the source PK name. It
	 * returns false when nothing differs or when the comparison threw.
	 */
	private boolean comparePrimaryKeyDef( PrimaryKeyDefinition pkDefSrc, PrimaryKeyDefinition pkDefDestination, Map<String,Object> diffMap )
	{
		try
		{
			Map<String,Object> pkDiffMap = new HashMap();
			
			logger.info( "Compare PK :: sourcePK name :: " + pkDefSrc.getName() + " :: destination PK name :: " + pkDefDestination.getName() );
			
			// PK names of OPM and FWA schema tables are not compared
			if( !DBAUtil.isOpmDBSchemaTable( pkDefSrc.getTableName(), dbaParams) && !DBAUtil.isFWADBSchemaTable( pkDefSrc.getTableName(), dbaParams) && !StringUtils.equalsIgnoreCase( pkDefSrc.getName(), pkDefDestination.getName() ) )
			{
				// A null destination name is reported as "Missing"; any other differing name is
				// recorded as the destination's value. StringUtils.equalsIgnoreCase treats two
				// nulls as equal, so that case never reaches here.
				if( pkDefDestination.getName() == null )
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Name Missing found :: TableName : " + pkDefDestination.getTableName() + " :: isTableDetails :: " + isTableDetails );
					pkDiffMap.put( "primary-key-name", "Missing" );
				}
				else
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Name MisMatch found :: TableName : " + pkDefDestination.getTableName() + " :: isTableDetails :: " + isTableDetails + " :: srcPKName :: " + pkDefSrc.getName() + " :: destPKName :: " + pkDefDestination.getName() );
					pkDiffMap.put( "primary-key-name", pkDefDestination.getName() );
				}
			}

			logger.info( "Compare PK :: sourcePK table name :: " + pkDefSrc.getTableName() + " :: destination PK table name :: " + pkDefDestination.getTableName() );
			
			if( !StringUtils.equalsIgnoreCase( pkDefSrc.getTableName(), pkDefDestination.getTableName() ))
			{
				if( pkDefDestination.getTableName() == null )
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Table Missing found :: TableName : " + pkDefDestination.getTableName() + " :: isTableDetails :: " + isTableDetails );
					pkDiffMap.put( "table-name", "Missing" );
				}
				else
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Table MisMatch found :: PKName : " + pkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: srcPKTableName :: " + pkDefSrc.getTableName() + " :: destPKTableName :: " + pkDefDestination.getTableName() );
					pkDiffMap.put( "table-name", pkDefDestination.getTableName() );
				}
			}
			
			logger.info( "Compare PK :: sourcePK columns :: " + pkDefSrc.getColumnList() + " :: destination PK columns :: " + pkDefDestination.getColumnList() );
			
			// The columns are compared only when the counts match. Each source column must then
			// appear in the destination list, and order is ignored.
			if(pkDefSrc.getColumnList().size() == pkDefDestination.getColumnList().size())
			{
				for (Object col : pkDefSrc.getColumnList()) {
					String colName = col.toString();
					// For PostgreSQL without table details, source names are lowercased before the
					// case-sensitive contains() check. USER, ORDER and GROUP are the exception and
					// keep their original case.
					if(!isTableDetails && dbaParams.isPgSQLDB )
					{
						if(!colName.equalsIgnoreCase("USER") && !colName.equalsIgnoreCase("ORDER") && !colName.equalsIgnoreCase("GROUP") )
						{
							colName = colName.toLowerCase();
						}
					}
				    
					if(!pkDefDestination.getColumnList().contains(colName))
					{
						logger.log( Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Column MisMatch found :: PKName : " + pkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: srcPKColumnList :: " + pkDefSrc.getColumnList() + " :: destPKColumnList :: " + pkDefDestination.getColumnList() );
						pkDiffMap.put( "primary-key-columns", pkDefDestination.getColumnList() );
						
						// One missing column is enough to record the whole destination list, so
						// the loop stops there.
						break;
					}
				}
			}
			else
			{
				logger.log( Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Column(s) count MisMatch found :: PKName : " + pkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: srcPKColumnList :: " + pkDefSrc.getColumnList() + " :: destPKColumnList :: " + pkDefDestination.getColumnList() );
				pkDiffMap.put( "primary-key-columns", pkDefDestination.getColumnList() );
			}

			if( !pkDiffMap.isEmpty() || diffMap == null )
			{
				diffMap.put( pkDefSrc.getName(), pkDiffMap );
				return true;
			}
		}
		catch ( Exception e )
		{
			logger.log( Level.SEVERE, "Error occurred :: ", e );
			scanFailedMap.put( DBATask.TaskType.PK_ANALYSIS, "" );
		}
		return false;
	}

	/**
	 * Returns true when any FK attribute differs. The diff is stored under the source FK name, or
	 * under the destination name when the source name is null.
	 */
	private boolean compareForeignKey( ForeignKeyDefinition fkDefSrc, ForeignKeyDefinition fkDefDestination, Map<String,Object> diffMap )
	{
		try
		{
			Map<String,Object> fkDiffMap = new HashMap();

			if( !StringUtils.equalsIgnoreCase( fkDefSrc.getName(), fkDefDestination.getName() ) )
			{
				if( fkDefDestination.getName() == null )
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Name Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcSlaveColumns :: " + fkDefSrc.getFkColumns() + " :: fkSrcMasterColumn :: " + fkDefSrc.getFkRefColumns() );
					fkDiffMap.put( "name", "Missing" );
				}
				else
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Name Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcSlaveColumns :: " + fkDefSrc.getFkColumns() + " :: fkSrcMasterColumn :: " + fkDefSrc.getFkRefColumns() );
					fkDiffMap.put( "name", fkDefDestination.getName() );
				}
			}
			
			// Constraint text is compared only on PostgreSQL, and other databases skip this check.
			if((dbaParams.isPgSQLDB) && !StringUtils.equalsIgnoreCase( fkDefSrc.getConstraintsAsString(), fkDefDestination.getConstraintsAsString() ) )
			{
				if( fkDefDestination.getConstraintsAsString() == null )
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Constraint Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcConstraint :: " + fkDefSrc.getConstraintsAsString());
					fkDiffMap.put( "foreign-key-constraint", "Missing" );
				}
				else
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Constraint Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcConstraint :: " + fkDefSrc.getConstraintsAsString()+ " :: fkDestConstraint :: " + fkDefDestination.getConstraintsAsString());
					fkDiffMap.put( "foreign-key-constraint", fkDefDestination.getConstraintsAsString() );
				}
			}

			if( !StringUtils.equalsIgnoreCase( fkDefSrc.getMasterTableName(), fkDefDestination.getMasterTableName() ) )
			{
				if( fkDefDestination.getMasterTableName() == null )
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcMasterTable :: " + fkDefSrc.getMasterTableName() );
					fkDiffMap.put( "master-table-name", "Missing" );
				}
				else
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcMasterTable :: " + fkDefSrc.getMasterTableName() + " :: fkDefMasterTable :: " + fkDefDestination.getMasterTableName() );
					fkDiffMap.put( "master-table-name", fkDefDestination.getMasterTableName() );
				}
			}

			if( !StringUtils.equalsIgnoreCase( fkDefSrc.getSlaveTableName(), fkDefDestination.getSlaveTableName() ) )
			{
				if( fkDefDestination.getSlaveTableName() == null )
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcSlaveTable :: " + fkDefSrc.getSlaveTableName() );
					fkDiffMap.put( "slave-table-name", "Missing" );
				}
				else
				{
					logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcSlaveTable :: " + fkDefSrc.getSlaveTableName() + " :: fkDestinationSlaveTable :: " + fkDefDestination.getSlaveTableName() );
					fkDiffMap.put( "slave-table-name", fkDefDestination.getSlaveTableName() );
				}
			}
			// The size check uses getForeignKeyColumns, while the loops below walk getFkColumns
			// and getFkRefColumns.
			if(fkDefSrc.getForeignKeyColumns().size() == fkDefDestination.getForeignKeyColumns().size())
			{
				for(Object fkDD : fkDefSrc.getFkColumns())
				{
					String fkDDColName = fkDD.toString();
					if(!isTableDetails && dbaParams.isPgSQLDB )
					{
						if(!fkDDColName.equalsIgnoreCase("USER") && !fkDDColName.equalsIgnoreCase("ORDER") && !fkDDColName.equalsIgnoreCase("GROUP") )
						{
							fkDDColName = fkDDColName.toLowerCase();
						}
					}
					if(!fkDefDestination.getFkColumns().contains(fkDDColName))
					{						
						logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Columns Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: "+ isTableDetails + " :: fkSrcColumns :: " + fkDefSrc.getFkColumns() + " :: fkDestinationColumns :: " + fkDefDestination.getFkColumns());
						fkDiffMap.put( "foreign-key-columns", fkDefDestination.getForeignKeyColumns() );
						break;
					}
				}
				// The referenced columns are checked only when the local columns all matched. Both
				// kinds of mismatch share the "foreign-key-columns" key.
				if(fkDiffMap.get("foreign-key-columns") == null)
				{
					for(Object fkDD : fkDefSrc.getFkRefColumns())
					{
						String fkDDColName = fkDD.toString();
						if(!isTableDetails && dbaParams.isPgSQLDB )
						{
							if(!fkDDColName.equalsIgnoreCase("USER") && !fkDDColName.equalsIgnoreCase("ORDER") && !fkDDColName.equalsIgnoreCase("GROUP") )
							{
								fkDDColName = fkDDColName.toLowerCase();
							}
						}
						if(!fkDefDestination.getFkRefColumns().contains(fkDDColName))
						{			
							logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Columns Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: "+ isTableDetails + " :: fkSrcColumns :: " + fkDefSrc.getFkColumns());
							fkDiffMap.put( "foreign-key-columns", fkDefDestination.getForeignKeyColumns() );
							break;
						}
					}
				}
			}
			else
			{
				logger.log( Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Columns Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: "+ isTableDetails + " :: fkSrcColumns :: " + fkDefSrc.getFkColumns() + " :: fkDestinationColumns :: " + fkDefDestination.getFkColumns());
				fkDiffMap.put( "foreign-key-columns", fkDefDestination.getForeignKeyColumns() );
			}
			
			if( !fkDiffMap.isEmpty() )
			{				
				if(fkDefSrc.getName() != null)
				{
					diffMap.put( fkDefSrc.getName(), fkDiffMap );
				}
				else
				{
					diffMap.put( fkDefDestination.getName(), fkDiffMap );
				}
				
				return true;
			}
		}
		catch ( Exception e )
		{
			logger.log( Level.FINE, "Exception occured ", e );
			scanFailedMap.put( DBATask.TaskType.FK_ANALYSIS, "" );
		}
		return false;
	}

	/**
	 * Counts NULLs in one column and, when there are any, stores a repair statement per column in
	 * columnNullRowsMap. The statement is not executed here.
	 */
	protected void checkForNullRows( TableDefinition tableDefSrc, String columnName, Map<String, String> columnNullRowsMap ) 
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String query = "SELECT COUNT(*) FROM " + tableDefSrc.getTableName() + " WHERE "+ DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB) + " IS NULL";
			stmt = dbaParams.connection.prepareStatement(query);
			// The timing covers only executeQuery and excludes statement preparation.
			long timeTaken = System.currentTimeMillis();
			rs = stmt.executeQuery();
			timeTaken = System.currentTimeMillis() - timeTaken;
			logger.log(Level.INFO, "[{0}] Time taken for scanning null rows in column {1} is {2} milliseconds :: Query executed :: {3}", new Object[]
					{ tableDefSrc.getTableName(), columnName, timeTaken, query });
			// If the result set is empty, the count stays 0 and nothing is recorded.
			int nullRowsCount = 0;
			if (rs.next())
			{
				nullRowsCount = rs.getInt(1);
			}
			if (nullRowsCount > 0)
			{
				logger.log(Level.SEVERE, "{0}ColumnAnalysis :: Null rows found in NotNull column :: Table name : {1} :: isTableDetails :: {2} :: column name  :: {3} :: IsNullable :: {4} :: null rows count :: {5}",
						new Object[]
						{ " [DB_ERROR] ", tableDefSrc.getTableName(), isTableDetails, columnName, tableDefSrc.getColumnDefinitionByName(columnName).isNullable(),
								nullRowsCount });
				// The default value is written inside single quotes. A column without a default
				// gets the marker "no-default-values" instead of a statement.
				if (tableDefSrc.getColumnDefinitionByName(columnName).getDefaultValue() != null)
				{
					String updateQuery = "UPDATE " + tableDefSrc.getTableName() + " SET " + DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB) + " = '"
							+ tableDefSrc.getColumnDefinitionByName(columnName).getDefaultValue() + "'" + " WHERE " + DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB) + " IS NULL";
					columnNullRowsMap.put(columnName, updateQuery);
				}
				else
				{
					columnNullRowsMap.put( columnName, "no-default-values" );
				}
				// The inner map is put back after the update, so a table seen for the first time
				// gets its new map stored. For example, 3 nulls in column A and later 5 in B give
				// {A=3, B=5} under that table name.
				Map<String, Integer> nullRowMap = dbaParams.nullRowCountMap.getOrDefault(tableDefSrc.getTableName(), new HashMap<>());
				nullRowMap.put(columnName, nullRowsCount);
				dbaParams.nullRowCountMap.put(tableDefSrc.getTableName(), nullRowMap);
			}
		}
		catch (Exception e)
		{
			scanFailedMap.put(DBATask.TaskType.COLUMN_ANALYSIS, "");
			logger.log(Level.SEVERE, "[" + tableDefSrc.getTableName() + "] Exception occurred while checking for null rows in DB ", e);
		}
		finally
		{
			// The ResultSet and the statement are closed in separate try blocks, so a failure
			// closing one still lets the other close.
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (Exception ex)
			{
				logger.log(Level.SEVERE, "[" + tableDefSrc.getTableName() + "] Exception occurred while closing the ResultSet", ex);
			}
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception ex)
			{
				logger.log(Level.SEVERE, "[" + tableDefSrc.getTableName() + "] Exception occurred while closing the PreparedStatement", ex);
			}
		}
	}
	
	/**
	 * Runs the duplicate check once for the primary key, if there is one, and once for each unique
	 * key. All of the hits share one map, which is added under FIND_DUPLICATE_ROWS only when it is
	 * non-empty.
	 */
	protected void checkforDuplicateRows( TableDefinition tableDefSrc, String tableName, Map<DBASubTask.SubTaskType,Object> diffMap ) 
	{
		try
		{
			Map<String, Object> duplicateRowMap = new HashMap<>();
			PrimaryKeyDefinition pkDef = tableDefSrc.getPrimaryKey();
			List<String> columnList = new ArrayList<>();
			if(pkDef != null)
			{
				columnList = pkDef.getColumnList();
				populateDuplicateRows(tableDefSrc, columnList, tableName, duplicateRowMap, pkDef.getName());
			}
			List<UniqueKeyDefinition> ukList = tableDefSrc.getUniqueKeys();
			if( ukList != null)
			{
				for (UniqueKeyDefinition UKDef : ukList)
				{
					columnList = UKDef.getColumns();
					populateDuplicateRows( tableDefSrc, columnList, tableName, duplicateRowMap, UKDef.getName());
				}
			}
			if (!duplicateRowMap.isEmpty())
			{
				diffMap.put(DBASubTask.SubTaskType.FIND_DUPLICATE_ROWS, duplicateRowMap);
			}
		}
		catch ( Exception e)
		{
			// Unlike the other checks, a failure here is only logged and leaves scanFailedMap
			// unchanged.
			logger.log( Level.SEVERE, "[" + tableName + "] Exception occurred while checking for duplicate rows in DB ", e );
		}
	}

}
