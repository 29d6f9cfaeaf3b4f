package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBATask.TaskType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAScanUtil
{
	private static Logger logger = Logger.getLogger("dbanalyzer");
    private DBAParams dbaParams;
    private Map<SubTaskType, Object> diffMap = new TreeMap<SubTaskType, Object>();
    private Map<TaskType, String> scanFailedMap = null;

    /**
     * Compares the foreign keys of one table from a source definition against a destination one
     * and records findings in diffMap under the _IN_TD or _IN_DB sub-task keys, chosen by
     * isTableDetails. tdordb appears only in log text.
     */
    private void doForeignKeyAnalysis(TableDefinition srcTableDefinition, TableDefinition destTableDefinition, boolean isTableDetails, String tdordb)
    {
        try
        {
            List<String> tempList = new ArrayList();
            final DBATask fkAnalyzeTask = dbaParams.analyzerConfig.getDBATaskDetails(TaskType.FK_ANALYSIS);
            if (fkAnalyzeTask != null && fkAnalyzeTask.isScan())
            {
                final Map<String, Object> fkModifiedDiffMap = new HashMap();
                final List<String> fkExcessList = new ArrayList();
                final List<String> fkMissingList = new ArrayList();
                final DBASubTask fkMissingTask = fkAnalyzeTask.getSubTaskDetails((isTableDetails ? SubTaskType.FK_MISSING_IN_TD : SubTaskType.FK_MISSING_IN_DB));
                final DBASubTask fkMismatchTask = fkAnalyzeTask.getSubTaskDetails((isTableDetails ? SubTaskType.FK_MISMATCH_IN_TD : SubTaskType.FK_MISMATCH_IN_DB));
                final DBASubTask excessFkTask = fkAnalyzeTask.getSubTaskDetails((isTableDetails ? SubTaskType.FK_EXCESS_IN_TD : SubTaskType.FK_EXCESS_IN_DB));
                
                if(srcTableDefinition.getForeignKeyList() != null) {
                	
                	Iterator<ForeignKeyDefinition> foreignKeyDefinition = srcTableDefinition.getForeignKeyList().iterator();
                	while (foreignKeyDefinition.hasNext()) {
                		ForeignKeyDefinition fkDefSrc = (ForeignKeyDefinition)foreignKeyDefinition.next();
                		String fkName = fkDefSrc.getName();
                		// On PostgreSQL, when comparing against the database, the source name is
                		// lowercased before the lookup. The lowercased form is also what goes into
                		// tempList and fkMissingList.
                		if(!isTableDetails && dbaParams.isPgSQLDB) fkName = fkName.toLowerCase();
                		if(destTableDefinition.getForeignKeyDefinitionByName(fkName) != null) {
                			if (fkMismatchTask != null && fkMismatchTask.isScan() && !fkDefSrc.equals(destTableDefinition.getForeignKeyDefinitionByName(fkName))) {
                				compareForeignKey(fkDefSrc, destTableDefinition.getForeignKeyDefinitionByName(fkName), fkModifiedDiffMap);
                			} else {
                				logger.log(Level.FINE,".....Skipping FKAnalysis For "+ srcTableDefinition.getTableName() +" :: FK MISMATCH....."+tdordb);
                			}
                			// Every name found in the destination is recorded here, whether or not
                			// the mismatch scan ran. The excess check below relies on this list to
                			// exclude matched keys.
                			tempList.add(fkName);
                		} else {
                			if (fkMissingTask != null && fkMissingTask.isScan()) {
                				fkMissingList.add(fkName);
                			} else {
                				logger.log(Level.FINE,".....Skipping FKAnalysis For "+ srcTableDefinition.getTableName() +" :: FK MISSING....."+tdordb);                                		
                			}
                		}
                	}
                	
                } 
                // If the source has no FK list, tempList stays empty, so every destination foreign
                // key is reported as excess.
                if (excessFkTask != null && excessFkTask.isScan() && destTableDefinition.getForeignKeyList()!=null) 
                {
                    final Iterator<ForeignKeyDefinition> foreignKeyDefinition = destTableDefinition.getForeignKeyList().iterator();
                    while (foreignKeyDefinition.hasNext()) 
                    {
                        final String foreignKey = foreignKeyDefinition.next().getName();
                        if (!tempList.contains(foreignKey)) {
                            fkExcessList.add(foreignKey);
                        }
                    }
                }
                else 
                {
                    if(destTableDefinition.getForeignKeyList()==null) {
                        logger.log(Level.FINE,".....Skipping FKAnalysis :: EXCESS FK....."+tdordb+" since the FK list is null for table ["+srcTableDefinition.getTableName()+"]");
                    } else {
                        logger.log(Level.FINE,".....Skipping FKAnalysis For "+ srcTableDefinition.getTableName() +" :: EXCESS FK....."+tdordb);
                    }
                }
                if (!fkModifiedDiffMap.isEmpty()) 
                {
                    logger.log(Level.SEVERE," [DB_ERROR] "+tdordb+" FKAnalysis :: FK MISMATCH found for the table : ["+srcTableDefinition.getTableName() +"] :: fkModifiedDiffMap :: " + fkModifiedDiffMap);
                    // diffMap holds one value per sub-task type, so a later call with findings for
                    // the same key replaces this table's entry.
                    diffMap.put((isTableDetails ? SubTaskType.FK_MISMATCH_IN_TD : SubTaskType.FK_MISMATCH_IN_DB), (Object)fkModifiedDiffMap);
                }
                if (!fkExcessList.isEmpty()) 
                {
                    logger.log(Level.SEVERE," [DB_ERROR] "+tdordb+" FKAnalysis :: EXCESS FK found for the table : ["+srcTableDefinition.getTableName() +"] :: fkExcessList :: " + fkExcessList);
                    diffMap.put((isTableDetails ? SubTaskType.FK_EXCESS_IN_TD :  SubTaskType.FK_EXCESS_IN_DB), (Object)fkExcessList);
                }
                if (!fkMissingList.isEmpty()) 
                {
                    logger.log(Level.SEVERE," [DB_ERROR] "+tdordb+" FKAnalysis :: FK MISSING found for the table : ["+srcTableDefinition.getTableName() +"] :: fkMissingList :: " + fkMissingList);
                    diffMap.put((isTableDetails ? SubTaskType.FK_MISSING_IN_TD :  SubTaskType.FK_MISSING_IN_DB), (Object)fkMissingList);
                }
                tempList.clear();
            }
            else 
            {
                logger.log(Level.FINE, ".....Skipping FKAnalysis tasks since \"scan\" is \"false\".....");
            }
        }
        catch (Exception ex) 
        {
            logger.log(Level.SEVERE, "Exception while performing FK scan ", ex);
            // Any exception, including one from compareForeignKey, marks FK analysis as failed.
            // Findings gathered in the loops are not added to diffMap.
            scanFailedMap.put(TaskType.FK_ANALYSIS, "");
        }
    }
    
    /**
     * Primary key counterpart of doForeignKeyAnalysis. There is one PK per table, so each finding
     * list holds at most one name. Tables in dbaParams.dynamicTablesMap are not compared.
     */
    private void doPKAnalysis(final TableDefinition srcTableDefinition, final TableDefinition destTableDefinition, final boolean isTableDetails, final String tdordb) {
        try {
            final DBATask pkAnalyzeTask = this.dbaParams.analyzerConfig.getDBATaskDetails(TaskType.PK_ANALYSIS);
            if (pkAnalyzeTask != null && pkAnalyzeTask.isScan()) {
	            if(!dbaParams.dynamicTablesMap.containsKey(srcTableDefinition.getTableName())) {
	                final Map<String, Object> pkModifieddiffMap = new HashMap<String, Object>();
	                final List<String> pkExcessList = new ArrayList<String>();
	                final List<String> pkMissingList = new ArrayList<String>();
	                final DBASubTask pkMissingTask = pkAnalyzeTask.getSubTaskDetails((isTableDetails ? SubTaskType.PK_MISSING_IN_TD : SubTaskType.PK_MISSING_IN_DB));
	                final DBASubTask pkMismatchTask = pkAnalyzeTask.getSubTaskDetails((isTableDetails ? SubTaskType.PK_MISMATCH_IN_TD : SubTaskType.PK_MISMATCH_IN_DB));
	                final DBASubTask excessPkTask = pkAnalyzeTask.getSubTaskDetails((isTableDetails ? SubTaskType.PK_EXCESS_IN_TD : SubTaskType.PK_EXCESS_IN_DB));
	                // Both present: check for a mismatch. Only the source has one: missing,
	                // recorded under the source PK name. Only the destination has one: excess,
	                // recorded under the destination PK name. Neither has one: only logged.
	                if (srcTableDefinition.getPrimaryKey() != null) {
	                	if (destTableDefinition.getPrimaryKey() != null) {
	                		// The detailed comparison runs only when the two definitions are not
	                		// equal. Equal keys reach the FINE log below.
	                		if (pkMismatchTask != null && pkMismatchTask.isScan() && !srcTableDefinition.getPrimaryKey().equals(destTableDefinition.getPrimaryKey())) {
	                			this.comparePrimaryKeyDef(srcTableDefinition.getPrimaryKey(), destTableDefinition.getPrimaryKey(), pkModifieddiffMap);
	                		} else {
	                			logger.log(Level.FINE,".....Skipping PKAnalysis For "+ srcTableDefinition.getTableName() +" :: PK MISMATCH....."+tdordb);
	                		}
	                	} else {
	                		if (pkMissingTask != null && pkMissingTask.isScan()) {
	                			pkMissingList.add(srcTableDefinition.getPrimaryKey().getName());
	                		} else {
	                			logger.log(Level.FINE,".....Skipping PKAnalysis For "+ srcTableDefinition.getTableName() +" :: PK MISSING....."+tdordb);
	                		}
	                	}
	                } else if (excessPkTask != null && excessPkTask.isScan() && destTableDefinition.getPrimaryKey() != null) {
	                    pkExcessList.add(destTableDefinition.getPrimaryKey().getName());
	                } else if (destTableDefinition.getPrimaryKey() == null) {
	                    logger.log(Level.FINE,".....Skipping PKAnalysis :: EXCESS PK....."+tdordb+" since the PK list is null for table ["+srcTableDefinition.getTableName()+"]");
	                } else {
	                    logger.log(Level.FINE,".....Skipping PKAnalysis For "+ srcTableDefinition.getTableName() +" :: EXCESS PK....."+tdordb);
	                }
	                if (!pkModifieddiffMap.isEmpty()) {
	                    logger.log(Level.SEVERE," [DB_ERROR] "+tdordb+" PKAnalysis :: PK MISMATCH found for the table : ["+srcTableDefinition.getTableName() +"] :: pkModifieddiffMap :: " + pkModifieddiffMap);
	                    this.diffMap.put((isTableDetails ? SubTaskType.PK_MISMATCH_IN_TD :  SubTaskType.PK_MISMATCH_IN_DB), (Object)pkModifieddiffMap);
	                }
	                if (!pkExcessList.isEmpty()) {
	                    logger.log(Level.SEVERE," [DB_ERROR] "+tdordb+" PKAnalysis :: EXCESS PK found for the table : ["+srcTableDefinition.getTableName() +"] :: pkExcessList :: " + pkExcessList);
	                    this.diffMap.put((isTableDetails ? SubTaskType.PK_EXCESS_IN_TD :  SubTaskType.PK_EXCESS_IN_DB), (Object)pkExcessList);
	                }
	                if (!pkMissingList.isEmpty()) {
	                    logger.log(Level.SEVERE," [DB_ERROR] "+tdordb+" PKAnalysis :: PK MISSING found for the table : ["+srcTableDefinition.getTableName() +"] :: pkMissingList :: " + pkMissingList);
	                    this.diffMap.put((isTableDetails ? SubTaskType.PK_MISSING_IN_TD :  SubTaskType.PK_MISSING_IN_DB), (Object)pkMissingList);
	                }
                } else {
                	// For dynamic tables, only the database comparison stores the string "skipped"
                	// under all three PK keys. isTableDetails is false here, so the ternaries
                	// always pick the _IN_DB keys. diffMap values can therefore be a Map, a List
                	// or this String.
                	if(!isTableDetails) {
                		this.diffMap.put((isTableDetails ? SubTaskType.PK_MISMATCH_IN_TD :  SubTaskType.PK_MISMATCH_IN_DB), (Object)"skipped");
                		this.diffMap.put((isTableDetails ? SubTaskType.PK_EXCESS_IN_TD :  SubTaskType.PK_EXCESS_IN_DB), (Object)"skipped");
                		this.diffMap.put((isTableDetails ? SubTaskType.PK_MISSING_IN_TD :  SubTaskType.PK_MISSING_IN_DB), (Object)"skipped");
                	}
                }
            }
            else {
                logger.log(Level.FINE, ".....Skipping PKAnalysis tasks since \"scan\" is \"false\".....");
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while performing PK scan ", ex);
            // Marks PK analysis as failed. Whatever was already put into diffMap before the
            // exception stays there.
            this.scanFailedMap.put(TaskType.PK_ANALYSIS, "");
        }
    }

}
