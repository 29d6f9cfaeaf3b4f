/*
 * Holds one analyzer run's state as plain fields with no methods: collaborators, the JDBC
 * connection, run flags, build numbers, and the collections of table definitions, differences,
 * scan failures and row counts. The fields are protected or package-private, so classes in this
 * package read and write them directly. Most collections start empty, but dbParamsProps,
 * fixedIssuesMap and the four unassigned lists stay null until some code assigns them.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBATask.TaskType;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class DBAParams {
    protected AnalyzerConfig analyzerConfig;
    protected DBSchemaReader dbSchemaReader;
    protected DBAExternalHooks dbaExternalHooks;
    protected DBAScanUtil dbaScanUtil;
    protected DBAAuditUtil dbaAuditUtil;
    protected String analyzerName;
    protected Connection connection;
    protected Properties dbParamsProps = null;
    protected boolean isKingbaseDB;
    protected boolean isPgSQLDB;
    protected String dbTypeDirectory;
    protected boolean isStartDBServer;
    protected boolean isExit = false;
    protected boolean isActionSkipped=false;
    /**
     * Starts true, so code that never sets it treats the platform as Windows.
     */
    protected boolean isWindows=true;
    protected boolean isServerRunning = false;
    protected boolean isRestartAction = false;
    protected boolean isSHCRestartAction = false;
    protected boolean isRestartRequired = false;
    protected boolean isCreateRestartProps = false;
    /**
     * These three counts start at -1, not 0, until a value is assigned.
     */
    protected int essToEEMigratedProbeCount = -1;
    protected int baseBuildNumber=-1;
    protected int ppmBuildNumber=-1;
    protected Timestamp dbaStartTime;
    /**
     * Static, so every DBAParams instance appends to the same text. Nothing here resets it.
     */
    protected static StringBuilder actionFailureMessage=new StringBuilder();

    /**
     * Keyed case-insensitively: "Alerts" and "ALERTS" are one entry. This lets names from the DD,
     * TD, DB and schema-conf maps line up despite differing case.
     */
    Map<String, TableDefinition> tableDefinitionFromDD = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);
    Map<String, TableDefinition> tableDefinitionFromTD = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);
    Map<String, TableDefinition> tableDefinitionFromDB = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);
    Map<String, TableDefinition> removedTableDefinitionFromDD = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);
    Map<String, TableDefinition> tableDefinitionFromDBSchemaConf = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    List<String> ddCompleteTablesToScan;
    Set<String> templateTablesSet = new HashSet<>();
    /**
     * Unlike the definition maps, this map and both restart-action maps sort case-sensitively, so
     * names that differ only in case stay separate keys.
     */
    Map<String, String> dynamicTablesMap = new TreeMap<String, String>();
    Set<String> skipDynamicTablesSet = new HashSet<String>();
    List<String> opmSchemaDDTables;
    List<String> opmDbSchemaTables;
    List<String> fwaDbSchemaTables;
    Set<String> nullableUniqueKeys=new HashSet<String>();
    Map<String, Map<String, List<String>>> tableVsNamedUniqueKeys=new HashMap<String, Map<String, List<String>>>();
    List<String> alteredUkConstraintInTD=new ArrayList<String>();
    List<String> alteredUkConstraintInDB=new ArrayList<String>();
    Map<String, Properties> checkConstraintMap=new TreeMap<String, Properties>();
    Map<String, List<String>> textDataTypeColumn=new TreeMap<String, List<String>>();
    Set<String> tablesMissingInTD = new HashSet<String>();
    Set<String> tablesMissingInDB = new HashSet<String>();
    /**
     * Per table, maps each SubTaskType to an untyped Object, so readers must cast according to the
     * sub-task.
     */
    Map<String, Map<SubTaskType, Object>> tableDiffMap = new TreeMap<String, Map<SubTaskType, Object>>(String.CASE_INSENSITIVE_ORDER);
    Map<String, Map<TaskType, String>> tableScanFailureMap=new TreeMap<String, Map<TaskType, String>>(String.CASE_INSENSITIVE_ORDER);
    Map<String, List<SubTaskType>> fixedIssuesMap = null;
    Map<String, Map<SubTaskType, List<String>>> blockVerifierMap=new HashMap<String, Map<SubTaskType, List<String>>>();
    Map<String, List<SubTaskType>> granularBlockedMap=new HashMap<String, List<SubTaskType>>();
    Map<String, Map<String, String>> dbSchemaTablevsColumnType=new HashMap<String, Map<String,String>>();
    Map<String, Map<String, String>> dbSchemaTableInDBvsColumnType=new HashMap<String, Map<String,String>>();
    List<String> alteredConstraints = new ArrayList<String>();
    /**
     * These three maps go from a String to per-String Integer counts. As HashMaps, they neither
     * sort nor ignore case.
     */
    Map<String, Map<String, Integer>> duplicateCountMap=new HashMap<String, Map<String,Integer>>();
    Map<String, Map<String, Integer>> orphanCountMap=new HashMap<String, Map<String,Integer>>();
    Map<String, Map<String, Integer>> nullRowCountMap=new HashMap<String, Map<String,Integer>>();
    boolean isLastInterruptedSchedulerScanResumed=false;
    /**
     * Keyed by Long ids, not names. tableRestartActionNamevsIDMap holds a separate String-to-Long
     * mapping.
     */
    Map<Long, Map<Long, Map<SubTaskType, Object>>> tableRestartActionMap=new TreeMap<>();
    Map<String, Long> tableRestartActionNamevsIDMap=new TreeMap<>();
    List<String> modifiedTableList = new ArrayList<String>();
}
