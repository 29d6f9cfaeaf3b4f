/*
 * Builds a picture of the expected and actual database schema, then applies corrective actions
 * table by table. prepareTableDefinitions fills the shared DBAParams maps from four sources in a
 * fixed order: the persistence and module data dictionaries, the MetaTable rows that describe
 * dynamic archive tables, the stored table details, and the live database read by DatabaseReader.
 * doScan hands those maps to DBAScanUtil. doAction and doRestartAction then read
 * dbaParams.tableDiffMap, order its tables and subtask types through getTablesInHierarchy, and
 * send each entry to the private doAction, which turns the remark text into arguments for
 * DBAActionUtil. Every method passes data through dbaParams instead of through return values, so
 * the loading step must finish before scanning, and scanning must finish before any action runs.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.PersistenceUtil;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.standalone.SHCConstants;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;

import java.io.File;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * This class starts the db analyzer process flow.
 */

public class DatabaseAnalyzer {
    /**
     * Static, so every analyzer instance writes to the same "dbanalyzer" logger. Messages with the
     * [DBA_STARTUP_UI] prefix trace the loading phase, and messages with the [DB_ACTION] prefix
     * trace the action phase.
     */
    private static Logger logger = java.util.logging.Logger.getLogger("dbanalyzer");

    /**
     * The single carrier of state for the whole run: the config, the JDBC connection, the DD/TD/DB
     * definition maps, dynamic-table data, diff results and action flags. Each method here reads
     * or writes these fields instead of returning values.
     */
    private DBAParams dbaParams;
    /**
     * Priority list of subtask types that getTablesInHierarchy uses to order each table's actions.
     * It starts empty and is filled by assignDBActionOrder.
     */
    private List<SubTaskType> dbaActionOrder = new ArrayList<SubTaskType>();

    /**
     * Only stores the params. No definitions are loaded until prepareTableDefinitions is called.
     */
    protected DatabaseAnalyzer(DBAParams dbaParams){
        this.dbaParams = dbaParams;
    }

    /**
     * This method loads the table definitions from data-dictionary, dynamic tables,
     * table details and database.
     *
     * @throws Exception  in case of any exception
     */
    protected void prepareTableDefinitions() throws Exception {
        // The steps below depend on their order. The DD map must exist before dynamic tables are
        // cloned from it, and the dynamic-table map must exist before the TD filter checks it for
        // the PPM exception. The dynamic-table trimming at the end runs only after the database
        // has been read.
        logger.log(Level.CONFIG, " [DBA_STARTUP_UI] Going to prepare table definitions for DB diagnosis");

        logger.log(Level.INFO, "DDTablesToScan :: {0}", dbaParams.analyzerConfig.getDDTablesToScan());
        logger.log(Level.INFO, "DDTablesToSkip :: {0}", dbaParams.analyzerConfig.getDDTablesToSkip());
        logger.log(Level.INFO, "SchemaTablesToScan :: {0}", dbaParams.analyzerConfig.getSchemaTablesToScan());
        logger.log(Level.INFO, "SchemaTablesToSkip :: {0}", dbaParams.analyzerConfig.getSchemaTablesToSkip());

        // Fills dbaParams.ddCompleteTablesToScan. The non-milestone filter in
        // addToTableDefinitionListForAnalysis consults it, so it has to be set before the first
        // fetch below.
        DBAUtil.populateDDCompleteTables(dbaParams);
        logger.log(Level.INFO, "ddCompleteTablesToScan :: {0}", dbaParams.ddCompleteTablesToScan);

        // The reader is kept in dbaParams because the DatabaseSchema.conf step further down uses
        // it again.
        dbaParams.dbSchemaReader = new DBSchemaReader(dbaParams);
        logger.log(Level.CONFIG, " [DBA_STARTUP_UI] Fetching table definition from data-dictionary...");
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Fetching table definition from data-dictionary", 15);
        // Fills tableDefinitionFromDD and templateTablesSet. This must run before
        // loadDynamicTablesListUsingQuery, which clones its archive-table definitions from entries
        // in this map.
        fetchTableDefinitionFromDD();//table definition from dd-files.xml

        logger.log(Level.CONFIG, " [DBA_STARTUP_UI] Fetching dynamic tables list...");
        // Adds cloned definitions for each MetaTable archive table straight into
        // tableDefinitionFromDD, and records dynamic name to base name pairs in dynamicTablesMap.
        loadDynamicTablesListUsingQuery();//dynamic tables from MetaTable

        logger.log(Level.CONFIG, " [DBA_STARTUP_UI] Fetching table definition from DatabaseSchema.conf...");
        // Reads DatabaseSchema.conf under the label "OpManager". The following line keeps the
        // DD-style table set it yields in opmSchemaDDTables.
        dbaParams.dbSchemaReader.getTableDetailsFromDatabaseSchema("OpManager", FileConstants.DATABASE_SCHEMA_CONF);
        dbaParams.opmSchemaDDTables = dbaParams.dbSchemaReader.getSchemaDDTables(FileConstants.DATABASE_SCHEMA_CONF);//table definition from DatabaseSchema.conf

        logger.log(Level.CONFIG, " [DBA_STARTUP_UI] Fetching table definition from table details...");
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Fetching table definition from table details", 20);
        // Runs after the dynamic-table load because the TD filter keeps a PPM dynamic table only
        // when dynamicTablesMap and tableDefinitionFromDD already contain it.
        fetchTableDefinitionFromTD();//table definition from TableDetails

        // Nullable unique keys are set only for databases other than PostgreSQL. The step comes
        // after both the DD and TD maps exist and before the live schema is read.
        if(!dbaParams.isPgSQLDB){
            DBAUtil.setNullableUniqueKeys(dbaParams);
        }
        
        logger.log(Level.CONFIG, " [DBA_STARTUP_UI] Fetching table definition from database...");
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Fetching table definition from database", 25);
        // Reads the live schema into tableDefinitionFromDB. The action phase later compares this
        // map against the DD and TD maps.
        DatabaseReader databaseReader = new DatabaseReader(dbaParams);
        databaseReader.getTableDefinitionFromDB();//table definition from database

        logger.log(Level.INFO, "skipDynamicTables :: {0}", dbaParams.analyzerConfig.skipDynamicTables());
        // removeAll on keySet() acts on the map itself, so every name in skipDynamicTablesSet is
        // dropped from tableDefinitionFromDD. The match is exact and case-sensitive. The TD and DB
        // maps are not trimmed. For example, if the set holds "AlertX", only the DD entry "AlertX"
        // disappears.
        if(dbaParams.analyzerConfig.skipDynamicTables()){
            loadModDynamicTablesListUsingQuery();
            logger.log(Level.INFO, "Dynamic Tables List Count :: {0}", dbaParams.skipDynamicTablesSet.size());
            logger.log(Level.INFO, "Dynamic Tables List :: {0}", dbaParams.skipDynamicTablesSet);
            dbaParams.tableDefinitionFromDD.keySet().removeAll(dbaParams.skipDynamicTablesSet);
            logger.log(Level.INFO, "Table count after skipping :: {0}", dbaParams.tableDefinitionFromDD.size());
        }

        logger.log(Level.INFO, "opmSchemaDDTables :: {0}", dbaParams.opmSchemaDDTables);
        logger.log(Level.INFO, "No. of tableDefinitionFromDD :: Primary fetching :: {0}", dbaParams.tableDefinitionFromDD.size());
        logger.log(Level.INFO, "No. of tableDefinitionFromTD :: Primary fetching :: {0}", dbaParams.tableDefinitionFromTD.size());
        logger.log(Level.INFO, "No. of tableDefinitionFromDB :: Primary fetching :: {0}", dbaParams.tableDefinitionFromDB.size());
        logger.log(Level.INFO, "templateTablesSet from data-dictionary :: {0}", dbaParams.templateTablesSet);
    }

    /**
     * This method loads the tables definitions from the persistence data-dictionary.xml and meta-dd.xml
     * and from DD files of each Module from dd-files.xml or data-dictionary.xml
     *
     * @throws Exception in case of any exception
     */
    private void fetchTableDefinitionFromDD() throws Exception{
        // Definitions are collected in load order: persistence, then meta, then modules in set
        // order. Because the final map is filled with put, a later definition with the same table
        // name replaces an earlier one.
        List<TableDefinition> tableDefinitionDDList = new ArrayList<TableDefinition>();

        // The relative path is resolved against the package of DataDictionary, so the file is read
        // from the classpath rather than from SERVER_HOME.
        URL persDDURL = DataDictionary.class.getResource("conf/data-dictionary.xml");
        DataDictionary persDD = DataDictionaryParser.getDataDictionary(persDDURL);
        tableDefinitionDDList.addAll(persDD.getTableDefinitions());

        URL metaDDURL = DataDictionary.class.getResource("conf/meta-dd.xml");
        DataDictionary metaDD = DataDictionaryParser.getDataDictionary(metaDDURL);
        tableDefinitionDDList.addAll(metaDD.getTableDefinitions());

        // Each module name is mapped to SERVER_HOME/conf/<module>/, and one dictionary file is
        // read from that directory.
        Set<String> moduleSet = MetaDataUtil.getAllModuleNames();
        logger.log(Level.INFO, "Fetching table definition from moduleSet :: {0}", moduleSet);
        Iterator moduleNames = moduleSet.iterator();
        while (moduleNames.hasNext()){
            String moduleName = moduleNames.next().toString();
            logger.log(Level.INFO, "Fetching table definition from data-dictionary for module :: [ {0} ]", moduleName);
            File ddFiles = new File(DBAConstants.SERVER_HOME + File.separator +"conf" + File.separator + moduleName + File.separator + "dd-files.xml");
            File dataDictionary = new File(DBAConstants.SERVER_HOME + File.separator +"conf" + File.separator + moduleName + File.separator + "data-dictionary.xml");

            // dd-files.xml wins when both files exist. A module with neither file contributes no
            // tables and raises no error.
            if(ddFiles.exists()){
                DataDictionary dd = DataDictionaryParser.getDataDictionary(ddFiles.toURL());
                tableDefinitionDDList.addAll(dd.getTableDefinitions());
            }
            else if(dataDictionary.exists()){
                DataDictionary dd = DataDictionaryParser.getDataDictionary(dataDictionary.toURL());
                tableDefinitionDDList.addAll(dd.getTableDefinitions());
            }
        }

        // With isTD false, the filter also records template tables in templateTablesSet.
        addToTableDefinitionListForAnalysis(tableDefinitionDDList, dbaParams.tableDefinitionFromDD, false);
    }

    /**
     * This method adds the table definitions to be analysed to the given map.
     *
     * @param tableDefinitionList list of tables to scan
     * @param tableDefinitionMap map of table name and table details to scan
     * @param isTD whether the table list is form table details or not
     */
    private void addToTableDefinitionListForAnalysis(List<TableDefinition> tableDefinitionList,
                                                     Map<String, TableDefinition> tableDefinitionMap, boolean isTD){
        // Names are compared in lower case against the skip and scan lists, so those lists are
        // expected to hold lower-case names. The map key keeps the original case. A null list
        // means no restriction.
        for (TableDefinition tableDefinition : tableDefinitionList){
            String tableName = tableDefinition.getTableName();
            // The suffix check ignores case, so "Foo_PIDX" and "foo_pidx" are both kept out of the
            // map. Such tables still reach the template check below.
            if(!tableName.toLowerCase().endsWith("_pidx")){//_pidx tables alone should not be taken for analysis
                // In milestone mode the scan lists and ddCompleteTablesToScan are ignored. A table
                // is dropped only when a skip list names it.
                if(dbaParams.analyzerConfig.isDoMilestoneCheck()){//for milestone diagnosis consider only skip tables
                    // A schema table listed in the schema skip list is dropped here. A schema
                    // table not listed there still goes on to the DD skip-list test in the next
                    // branch.
                    if(DBAUtil.isOpmDBSchemaTable(tableName, dbaParams) && dbaParams.analyzerConfig.getSchemaTablesToSkip() != null
                        && dbaParams.analyzerConfig.getSchemaTablesToSkip().contains(tableName.toLowerCase())){//skip Schema tables if specified
                        logger.log(Level.INFO, "Skipping OPM Schema Table to be included in milestone scan :: {0}", tableName);
                    }
                    else if(dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase())){
                        logger.log(Level.INFO, "Skipping DD Table to be included in milestone scan :: {0}", tableName);
                    }
                    else {
                        // Reached when neither skip list applies, so in milestone mode a table
                        // with no skip entry is always kept.
                        tableDefinitionMap.put(tableName, tableDefinition);
                    }
                }
                else { //for options other than milestone diagnosis consider white list tables
                    // A schema table is kept at once only if it is absent from the schema skip
                    // list and present in the schema scan list when one exists. For example,
                    // "Alert" with skip list null and scan list ["alert"] is kept. With scan list
                    // ["event"] it falls through to the DD tests below and can still be kept
                    // there.
                    if(DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)
                            && (dbaParams.analyzerConfig.getSchemaTablesToSkip() == null || !dbaParams.analyzerConfig.getSchemaTablesToSkip().contains(tableName.toLowerCase()))
                            && (dbaParams.analyzerConfig.getSchemaTablesToScan() == null || dbaParams.analyzerConfig.getSchemaTablesToScan().contains(tableName.toLowerCase()))
                    ) {//OPM tables consider only if it matches both skip tables and scan tables
                        tableDefinitionMap.put(tableName, tableDefinition);
                    }
                    else if((dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase()))
                        || (dbaParams.ddCompleteTablesToScan != null && !dbaParams.ddCompleteTablesToScan.contains(tableName.toLowerCase()))) {
                        // Tables excluded by the DD skip list or missing from
                        // ddCompleteTablesToScan are still kept in one case: the run is PPM, the
                        // list is the TD list, and the table is a known dynamic table with a DD
                        // copy. This lets those tables be compared against their cloned DD
                        // definitions.
                        if(dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.PPM && isTD
                                && dbaParams.dynamicTablesMap.containsKey(tableName) && dbaParams.tableDefinitionFromDD.containsKey(tableName)){//For PPM dynamic tables to be verified with DD copies
                            tableDefinitionMap.put(tableName, tableDefinition);
                            logger.log(Level.INFO, "Adding current dynamic table {0} to tableDefinitionFromDD", tableName);
                        }
                    }
                    else {
                        // Any table not caught by the DD skip list and allowed by
                        // ddCompleteTablesToScan (or with that set null) is kept.
                        tableDefinitionMap.put(tableName, tableDefinition);
                    }
                }
            }
            // Template tracking runs only for DD definitions and sits outside the filter. A
            // template table is therefore recorded even when it was skipped or ends with _pidx.
            if(!isTD){
                if(tableDefinition.isTemplate()){
                    dbaParams.templateTablesSet.add(tableName);
                }
            }
        }
    }

    /**
     * This method gets the current dynamic tables list for the data base
     * from dynamic tables metatable
     *
     * @throws Exception in case of any exceptions
     */
    private void loadDynamicTablesListUsingQuery() throws Exception {
        // Each MetaTable row names an archive table, its lookup (base) table and an end time. The
        // row yields one or two dynamic table names, each mapped to its base in dynamicTablesMap
        // and given a clone of the base DD definition.
        String archiveTableName;
        String lookupTableName;
        String endTime;
        TableDefinition archiveTableDefinition = new TableDefinition();
        TableDefinition tableDefinition;

        // The end time is read as text and compared only with "-1" further down.
        String query = "SELECT ARCHIVETABLENAME, LOOKUPTABLENAME, ENDTIME FROM MetaTable";
        try{
            try(PreparedStatement stmt = dbaParams.connection.prepareStatement(query); ResultSet rs = stmt.executeQuery()){
                while(rs.next()){
                    // All three columns are trimmed before use. A null value throws
                    // NullPointerException, which the outer catch wraps.
                    archiveTableName = rs.getString(1).trim();
                    lookupTableName = rs.getString(2).trim();
                    endTime = rs.getString(3).trim();
                    // Interface hourly and daily lookups, matched case-insensitively, produce two
                    // tables per row: a RATE table and a SUM table.
                    if(lookupTableName.matches("(?i)IfHCHourly|IfHourly|IfDaily|IfHCDaily|IfHCExtHourly|IfHCExtDaily")){
                        // Example: lookup "IfHourly" with archive "A1" gives "IfHourlyRATE_A1",
                        // whose base is "IfHourlyRATE".
                        String dynamicTableName = lookupTableName + "RATE_" + archiveTableName;
                        dbaParams.dynamicTablesMap.put(dynamicTableName, lookupTableName + "RATE");
                        tableDefinition = dbaParams.tableDefinitionFromDD.get(lookupTableName + "RATE");
                        // dynamicTablesMap gets the name even when no base definition exists. The
                        // cloned definition and the skip entry are added only when the base is
                        // present in the DD map.
                        if(tableDefinition != null){
                            archiveTableDefinition = (TableDefinition) tableDefinition.clone();
                            archiveTableDefinition.setTableName(dynamicTableName);
                            dbaParams.tableDefinitionFromDD.put(dynamicTableName, archiveTableDefinition);
                            // A row whose end time is anything other than "-1" has its table
                            // queued for skipping, but only when skipDynamicTables is on.
                            if(dbaParams.analyzerConfig.skipDynamicTables() && (!endTime.equals("-1"))){ // No I18N
                                dbaParams.skipDynamicTablesSet.add(dynamicTableName);
                            }
                        }
                        // The SUM table reuses the original lookup name, because lookupTableName
                        // is reassigned only on the next line.
                        dynamicTableName = lookupTableName + "SUM_" + archiveTableName;
                        // Example: "IfHCDaily" gives base "IFHCRAW", "IfHCExtHourly" gives
                        // "IFHCEXTRAW", and "IfHourly" or "IfDaily" gives "IFRAW". The table name
                        // from the previous line is then "IfHCDailySUM_A1", with the archive name
                        // as suffix.
                        lookupTableName = (lookupTableName.matches("(?i)IfHCHourly|IfHCDaily")) ? "IFHCRAW" : (lookupTableName.matches("(?i)IfHCExtHourly|IfHCExtDaily")) ? "IFHCEXTRAW" : "IFRAW"; //NO I18N
                        dbaParams.dynamicTablesMap.put(dynamicTableName,lookupTableName);
                        tableDefinition = dbaParams.tableDefinitionFromDD.get(lookupTableName);
                        if(tableDefinition != null){
                            archiveTableDefinition = (TableDefinition) tableDefinition.clone();
                            archiveTableDefinition.setTableName(dynamicTableName);
                            dbaParams.tableDefinitionFromDD.put(dynamicTableName, archiveTableDefinition);
                            if(dbaParams.analyzerConfig.skipDynamicTables() && !endTime.equals("-1")){ // No I18N
                                dbaParams.skipDynamicTablesSet.add(dynamicTableName);
                            }
                        }
                    }
                    else{
                        // Raw interface tables join lookup and archive names with "_". Lookup
                        // "IfRaw" with archive "X" gives "IfRaw_X".
                        if(lookupTableName.matches("(?i)IfRaw|IfHCRaw|IfHCExtRaw")){
                            archiveTableName = lookupTableName + "_" + archiveTableName;
                        } else if(!archiveTableName.startsWith("Audit_") && ( archiveTableName.indexOf(lookupTableName) == -1 )){
                            archiveTableName = lookupTableName + archiveTableName;
                        }
                        dbaParams.dynamicTablesMap.put(archiveTableName, lookupTableName);
                        tableDefinition = dbaParams.tableDefinitionFromDD.get(lookupTableName);
                        if(tableDefinition != null){
                            archiveTableDefinition = (TableDefinition) tableDefinition.clone();
                            archiveTableDefinition.setTableName(archiveTableName);
                            dbaParams.tableDefinitionFromDD.put(archiveTableName, archiveTableDefinition);
                            // Tables based on "Event" are queued for skipping whatever their end
                            // time. This comparison is case-sensitive, unlike the regex matches
                            // above.
                            if(dbaParams.analyzerConfig.skipDynamicTables() && (!endTime.equals("-1") || lookupTableName.equals("Event"))){
                                dbaParams.skipDynamicTablesSet.add(archiveTableName);
                            }
                        }
                    }
                }
                logger.log(Level.INFO, "Dynamic Tables Map :: {0}" ,dbaParams.dynamicTablesMap);
            }
        }
        catch(Exception e){
            // Any SQL, parse or clone failure stops the whole definition load, because
            // prepareTableDefinitions does not catch this exception.
            throw new Exception("Exception occurred while loading dynamic tables list ", e);
        }
    }

    /**
     * This method gets tables definitions from table details.
     *
     * @throws Exception in case of any exception
     */
    private void fetchTableDefinitionFromTD() throws Exception{
        List<TableDefinition> tableDefinitionTDList = new ArrayList<TableDefinition>();
        // The stored table details come from MetaDataUtil.getTableDefinitions(). The list created
        // on the previous line is replaced by that result.
        tableDefinitionTDList = MetaDataUtil.getTableDefinitions();
        // isTD true turns on the PPM dynamic-table exception in the filter and turns off template
        // recording.
        addToTableDefinitionListForAnalysis(tableDefinitionTDList, dbaParams.tableDefinitionFromTD, true);
    }

    /**
     * This method is to load the dynamic tables from DynamicTables.properties
     *
     * @throws Exception in case of any exception
     */
    private void loadModDynamicTablesListUsingQuery() throws Exception{
        // Each property key is a table name, and its value is a comma-separated pair whose first
        // part is the column to read. For example, "Foo=NAME,X" runs "SELECT NAME FROM Foo" and
        // adds every trimmed NAME value to skipDynamicTablesSet. A value without a comma fails
        // with ArrayIndexOutOfBoundsException, which is wrapped below.
        Properties dynamicTableProps = DBAUtil.loadProperties(DBAConstants.SERVER_HOME + File.separator +"conf" + File.separator +"DynamicTables.properties");
        logger.log(Level.INFO, "dynamicTableProps :: {0}", dynamicTableProps);
        ResultSet rs = null;
        // One Statement serves every query. Under JDBC, running a new query on a Statement closes
        // the ResultSet it returned before.
        try (Statement stmt = dbaParams.connection.createStatement()){
            for(String tableName : dynamicTableProps.stringPropertyNames()){
                String[] columnNames = dynamicTableProps.getProperty(tableName).split(",");
                String colName = columnNames[0];
                String criteriaCol = columnNames[1];
                String query = "SELECT " + colName + " FROM " + tableName;
                rs = stmt.executeQuery(query);
                while(rs.next()){
                    dbaParams.skipDynamicTablesSet.add(rs.getString(1).trim());
                }
            }
            // These three names are added to the skip set on every successful run, whatever the
            // properties file contains.
            dbaParams.skipDynamicTablesSet.add("VACMVIEWTREEFAMILYTABLE");
            dbaParams.skipDynamicTablesSet.add("Views");
            dbaParams.skipDynamicTablesSet.add("WAAS_MetaTable");
        }
        catch(Exception e){
            throw new Exception("Exception occurred while loading dynamic tables list ", e);
        }
        finally{
            // Closes the last ResultSet left in rs. Errors while closing are only logged so that
            // they cannot hide an exception thrown above.
            try {
                if(rs != null){
                    rs.close();
                }
            }
            catch(Exception e){
                logger.log(Level.SEVERE, "Exception occurred while trying to close resultset ", e);
            }
        }
    }

    /**
     * This method is to scan the table details, DD and database to find further
     * discrepancies.
     */
    protected void doScan(){
        // The scanner is stored in dbaParams before its four steps run in this fixed order: table
        // analysis, corruption scan, reindex, then the final analysis.
        logger.log(Level.CONFIG, " [DBA_STARTUP_UI] Going to scan tables...");
        dbaParams.dbaScanUtil = new DBAScanUtil(dbaParams);
        dbaParams.dbaScanUtil.doTableAnalysis();
        dbaParams.dbaScanUtil.doTableCorruptionScan();
        dbaParams.dbaScanUtil.reindexForTables();
        dbaParams.dbaScanUtil.startAnalysis();
    }

    /**
     * This method gets the table in the hierarchy.
     *
     * @return Map of tables in hierarchy order with their actions in priority order
     */
    private LinkedHashMap<String,LinkedHashMap<SubTaskType,Object>> getTablesInHierarchy() {
        // The result maps table to (subtask type to remark). Both levels are LinkedHashMaps, so
        // their iteration order is the order in which actions are executed.
        LinkedHashMap dbTableActionMap = new LinkedHashMap();
        try {
            // Fills dbaActionOrder before it is used in the loop below.
            assignDBActionOrder();
            List<String> tablesList = new ArrayList<>();
            tablesList.addAll(dbaParams.tableDiffMap.keySet());
            // Only tables that have table details are passed to PersistenceUtil.sortTables. The
            // rest are handled separately.
            tablesList.retainAll(dbaParams.tableDefinitionFromTD.keySet()); // only tables present in TD are sorted
            logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: tablesList before PersistenceUtil.sortTables - " + tablesList);
            tablesList = PersistenceUtil.sortTables(tablesList);
            logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: tablesList after sort - " + tablesList);
            Set<String> tableActionSet = new LinkedHashSet<>();
            tableActionSet.addAll(dbaParams.tableDiffMap.keySet());
            // Tables with diffs but no table details stay first, in tableDiffMap order, followed
            // by the sorted tables. Example: diffs for {A, B, C} with TD holding B and C sorted as
            // [C, B] give [A, C, B].
            tableActionSet.removeAll(dbaParams.tableDefinitionFromTD.keySet()); // tables missing in TD are placed before the sorted tables
            tableActionSet.addAll(tablesList);
            logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: PersistenceUtil.sortTables - " + tableActionSet);
            for (String table : tableActionSet) {
                Map<SubTaskType, Object> tableDiff = dbaParams.tableDiffMap.get(table);
                // A table whose diff map is empty gets no entry, so no action runs for it.
                if (!tableDiff.isEmpty()) {
                    LinkedHashMap dbActionMap = new LinkedHashMap();
                    // Copies the table's diffs in dbaActionOrder sequence first. Types missing
                    // from that list are left for the putAll below.
                    for (SubTaskType key : dbaActionOrder) {
                        if (tableDiff.keySet().contains(key)) {
                            dbActionMap.put(key, tableDiff.get(key));
                        }
                    }
                    // putAll leaves the position of keys already inserted unchanged. It appends
                    // the remaining types, such as COLUMN_EXCESS_IN_TD or
                    // COLUMN_DATA_TYPE_MISMATCH_IN_DB, after the prioritised ones, in tableDiff's
                    // own order.
                    dbActionMap.putAll(tableDiff);
                    dbTableActionMap.put(table, dbActionMap);
                }
            }
        }
        catch (Exception e) {
            // On failure the partly built map is still returned, so the callers act on whatever
            // tables were added before the error.
            logger.log(Level.SEVERE, "Exception occurred while trying to get and set table hierarchy ", e);
        }
        logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: dbTableActionMap - " + dbTableActionMap);
        return dbTableActionMap;
    }

    /**
     * This method sets the order of priority to perform action for the different structures.
     */
    private void assignDBActionOrder() {
        // Creation of missing tables comes first, then missing columns. Duplicate-row removal is
        // placed before the primary-key actions, and orphaned-row removal before the foreign-key
        // actions. Stale tables in TD are removed last of all listed types.
        dbaActionOrder.add(SubTaskType.TABLE_MISSING_IN_TD);
        dbaActionOrder.add(SubTaskType.TABLE_MISSING_IN_DB);
        dbaActionOrder.add(SubTaskType.COLUMN_MISSING_IN_TD);
        dbaActionOrder.add(SubTaskType.FIND_DUPLICATE_ROWS);
        dbaActionOrder.add(SubTaskType.PK_MISMATCH_IN_TD);
        dbaActionOrder.add(SubTaskType.PK_MISMATCH_IN_DB);
        dbaActionOrder.add(SubTaskType.PK_MISSING_IN_TD);
        dbaActionOrder.add(SubTaskType.PK_MISSING_IN_DB);
        dbaActionOrder.add(SubTaskType.FIND_ORPHANED_ROWS);
        dbaActionOrder.add(SubTaskType.FK_MISSING_IN_TD);
        dbaActionOrder.add(SubTaskType.FK_MISSING_IN_DB);
        dbaActionOrder.add(SubTaskType.UK_MISSING_IN_TD);
        dbaActionOrder.add(SubTaskType.UK_MISSING_IN_DB);
        dbaActionOrder.add(SubTaskType.INDEX_MISSING_IN_TD);
        dbaActionOrder.add(SubTaskType.INDEX_MISSING_IN_DB);
        dbaActionOrder.add(SubTaskType.COLUMN_NULL_ROWS_IN_DB);
        dbaActionOrder.add(SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_TD);
        dbaActionOrder.add(SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_DB);
        dbaActionOrder.add(SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_TD);
        dbaActionOrder.add(SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_DB);
        dbaActionOrder.add(SubTaskType.FK_MISMATCH_IN_TD);
        dbaActionOrder.add(SubTaskType.FK_MISMATCH_IN_DB);
        dbaActionOrder.add(SubTaskType.UK_EXCESS_IN_TD);
        dbaActionOrder.add(SubTaskType.UK_EXCESS_IN_DB);
        dbaActionOrder.add(SubTaskType.UK_MISMATCH_IN_TD);
        dbaActionOrder.add(SubTaskType.UK_MISMATCH_IN_DB);
        dbaActionOrder.add(SubTaskType.UK_NAME_MISMATCH);
        dbaActionOrder.add(SubTaskType.INDEX_MISMATCH_IN_TD);
        dbaActionOrder.add(SubTaskType.INDEX_MISMATCH_IN_DB);
        dbaActionOrder.add(SubTaskType.PK_EXCESS_IN_DB);
        dbaActionOrder.add(SubTaskType.FK_EXCESS_IN_TD);
        dbaActionOrder.add(SubTaskType.FK_EXCESS_IN_DB);
        dbaActionOrder.add(SubTaskType.INDEX_EXCESS_IN_TD);
        dbaActionOrder.add(SubTaskType.INDEX_EXCESS_IN_DB);
        dbaActionOrder.add(SubTaskType.TABLE_STALE_IN_TD);
    }

    /**
     * This method is to perform action for tables as restart process.
     */
    protected void doRestartAction(){
        // Shares ordering with doAction, but each entry runs in its own try block. A failing
        // action is logged and the rest still run. No audit object or restart properties are
        // produced here.
        LinkedHashMap<String,LinkedHashMap<SubTaskType,Object>> tableActionMap = getTablesInHierarchy();
        if(tableActionMap != null && !tableActionMap.isEmpty()){
            for (Map.Entry<String,LinkedHashMap<SubTaskType,Object>> dbActionEntry : tableActionMap.entrySet()) {
                String tableName = dbActionEntry.getKey();
                for(Map.Entry<SubTaskType,Object> diffEntry : dbActionEntry.getValue().entrySet()){
                    // Reset before each entry, including ones skipped next, so that no failure
                    // message carries over from the previous action.
                    DBAUtil.initializeActionFailureMessage();
                    String remarks = diffEntry.getValue().toString();
                    // A remark whose text is exactly "skipped" means no action runs for that
                    // subtask.
                    if(remarks.equals("skipped")){
                        continue;
                    }
                    try
                    {
                        // Exceptions from the action are caught per entry, so one table cannot
                        // stop the restart pass.
                        doAction(tableName, diffEntry);
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception while trying to perform restart action " , ex);
                    }
                }
            }
        }
        else {
            logger.log(Level.INFO, " [DB_ACTION] doAction() :: Hierarchy Map returned is either null or empty!!");
        }
    }

    /**
     * This method is to perform action for tables.
     */
    protected void doAction() {
        // Unlike doRestartAction, this pass does not catch exceptions from the private doAction.
        // One failure ends the loop for all remaining tables.
        logger.log(Level.CONFIG, "Going to perform action for discrepancy tables...");
        String currentProgress = "Performing DB actions"; // No I18N
        // Progress is reported as 70 for the DBA type. In upgrade mode, remarks are also updated
        // with the value "95", appended after "::::".
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), currentProgress, 70);
        if(SHCConstants.IS_UPGRADE_SHC) {
            UpgradeSHCCommonUtil.getInstance().updateRemarks(currentProgress + "::::95");//No I18N
        }
        // The ordered map is built once per call. A null or empty result falls through to the log
        // line at the end.
        LinkedHashMap<String,LinkedHashMap<SubTaskType,Object>> tableActionMap = getTablesInHierarchy();
        if(tableActionMap != null && !tableActionMap.isEmpty()){
            for (Map.Entry<String,LinkedHashMap<SubTaskType,Object>> dbActionEntry : tableActionMap.entrySet()) {
                String tableName = dbActionEntry.getKey();
                for(Map.Entry<SubTaskType,Object> diffEntry : dbActionEntry.getValue().entrySet()){
                    DBAUtil.initializeActionFailureMessage();
                    String remarks = diffEntry.getValue().toString();
                    if(remarks.equals("skipped")){
                        continue;
                    }
                    // Entries run in the priority order set in getTablesInHierarchy, so for
                    // example a missing table is created before its columns or keys are changed.
                    doAction(tableName,diffEntry);
                }
                // Called after all of a table's entries, including those skipped, with true as its
                // second argument.
                DBAUtil.checkAndConstructAuditObject(tableName, true, dbaParams);
            }
            // Restart properties are written only on a first-time run, never during a restart run,
            // and only when isCreateRestartProps is set.
            if(!dbaParams.isRestartAction && dbaParams.isCreateRestartProps) {
                DBAUtil.checkAndCreateRestartProps(dbaParams);
            }
        }
        else {
            logger.log(Level.INFO, " [DB_ACTION] doAction() :: Hierarchy Map returned is either null or empty!!");
        }
    }

    /**
     * This method is used to perform action for tables.
     * @param tableName name of the table to perform action for.
     * @param diffEntry key value pair representing action required for the table.
     */
    private void doAction(String tableName, Map.Entry<SubTaskType,Object> diffEntry) {
        // A new DBAActionUtil is created for every entry, so no state is kept in it between
        // actions.
        DBAActionUtil dbaActionUtil = new DBAActionUtil(dbaParams);
        SubTaskType subTaskType = diffEntry.getKey();
        String remarks = diffEntry.getValue().toString();
        logger.log(Level.INFO, "-------------------------------- [DB_ACTION] --------------------------------");
        logger.log(Level.INFO, " [DB_ACTION]  tableName :: " + tableName + " :: subTaskTypeID :: " + subTaskType.getSubTaskTypeID() + " :: subTaskType :: "+subTaskType.toString()+" :: remarks :: "+remarks);
        // The per-subtask config can name tables for which the action must not run. The table name
        // is lower-cased for the match, and a null list means no table is excluded. This early
        // return also skips the audit and failure handling below.
        if(dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionSkipTables() != null
                && dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionSkipTables().contains(tableName.toLowerCase())){//skip action if the table is marked for action skipping
            logger.log(Level.WARNING, " [DB_ACTION]  tableName :: " + tableName + " :: subTaskTypeID :: " + subTaskType.getSubTaskTypeID() + " :: subTaskType :: "+subTaskType.toString()+" is marked for action skipping. Hence returning without performing action");
            return;
        }
        // If canDoAction refuses, the method returns before the switch, so no failure is audited
        // or blocked for this entry.
        if(!dbaActionUtil.canDoAction(subTaskType, tableName, diffEntry)){
            logger.log(Level.WARNING, " [DB_ACTION]  tableName :: " + tableName + " :: subTaskTypeID :: " + subTaskType.getSubTaskTypeID() + " :: subTaskType :: "+subTaskType.toString()+" :: canDoAction() returned false. Hence returning without performing action");
            return;
        }
        // Stays false unless a case sets it. A false value leads to the failure path after the
        // switch.
        boolean issueFixed = false;
        switch (subTaskType) {
            case TABLE_MISSING_IN_TD:
                // Reads the action whitelist of TABLE_MISSING_IN_DB, not of this subtask.
                Set<String> actionEnabledTables = dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(SubTaskType.TABLE_MISSING_IN_DB)).getSubTaskDetails(SubTaskType.TABLE_MISSING_IN_DB).getActionWhiteListTables();
                // Runs when the table is not also missing from the database, or when that
                // whitelist names it. Otherwise nothing is done and the entry is treated as
                // failed. The definition to restore comes from removedTableDefinitionFromDD.
                if((!dbaParams.tablesMissingInDB.contains(tableName.toLowerCase())) || (actionEnabledTables != null && actionEnabledTables.contains(tableName.toLowerCase()))) {
                    TableDefinition tableDefinition = dbaParams.removedTableDefinitionFromDD.get(tableName);
                    issueFixed = dbaActionUtil.addMissingTableinTD(tableDefinition, tableName, subTaskType);
                }
                break;

            case TABLE_MISSING_IN_DB:
                issueFixed = dbaActionUtil.addMissingTableinDB(tableName, subTaskType);
                break;

            case TABLE_STALE_IN_TD:
                // Passes the table name as spelled in the TD definition rather than the map key.
                issueFixed = dbaActionUtil.removeStaleTablesinTD(dbaParams.tableDefinitionFromTD.get(tableName).getTableName(), subTaskType);
                break;

            case COLUMN_MISSING_IN_TD:
                Set<String> columnMissingSetTD = new HashSet<String>();
                // Remarks in list form "[C1, C2]" lose their first and last characters and split
                // on ", ", giving {C1, C2}.
                String[] missingTDCols = remarks.substring(1, remarks.length() - 1).split(", ");
                columnMissingSetTD.addAll(new ArrayList<String>(Arrays.asList(missingTDCols)));
                issueFixed = dbaActionUtil.addMissingColumn(tableName, columnMissingSetTD, false, subTaskType);
                break;

            case COLUMN_MISSING_IN_DB:
                Set<String> columnMissingSetDB = new HashSet<String>();
                String[] missingDBCols = remarks.substring(1, remarks.length() - 1).split(", ");
                columnMissingSetDB.addAll(new ArrayList<String>(Arrays.asList(missingDBCols)));
                issueFixed = dbaActionUtil.addMissingColumn(tableName, columnMissingSetDB, true, subTaskType);
                break;

            case COLUMN_MAX_SIZE_MISMATCH_IN_DB:
            case COLUMN_DATA_TYPE_MISMATCH_IN_DB:
                // Remarks look like "{C1=v1, C2=v2}" (a Map's text) and are split on ", " and then "="; only the
                // column names reach modifyColumnMisMatch. An entry without "=" throws
                // ArrayIndexOutOfBoundsException, and a repeated column makes toMap throw
                // IllegalStateException.
                Map<String,String> columnMisMatchMap = Arrays.stream(remarks.replaceAll("\\{","").replaceAll("\\}","").split(", ")).map(entry -> entry.split("=")).collect(Collectors.toMap(entry -> entry[0], entry -> entry[1]));
                logger.log(Level.INFO, "columnMisMatchMap :: " + columnMisMatchMap);
                // Only the column set is passed. The boolean is true in every *_IN_DB case of this
                // switch and false in every *_IN_TD case.
                issueFixed = dbaActionUtil.modifyColumnMisMatch(tableName, columnMisMatchMap.keySet(), true, subTaskType);
                break;

            case COLUMN_MAX_SIZE_MISMATCH_IN_TD:
            case COLUMN_DATA_TYPE_MISMATCH_IN_TD:
                // Parses the same "{C1=v1, C2=v2}" text as the DB case above. false directs the
                // change to the TD side.
                Map<String,String> columnMisMatchMapTD = Arrays.stream(remarks.replaceAll("\\{","").replaceAll("\\}","").split(", ")).map(entry -> entry.split("=")).collect(Collectors.toMap(entry -> entry[0], entry -> entry[1]));
                logger.log(Level.INFO, "columnMisMatchMapTD :: " + columnMisMatchMapTD);
                issueFixed = dbaActionUtil.modifyColumnMisMatch(tableName, columnMisMatchMapTD.keySet(), false, subTaskType);
                break;

            case COLUMN_NOT_NULL_MISMATCH_IN_DB:
                @SuppressWarnings(value="unchecked")
                Map<String,Boolean> columnNotNullMap = Arrays.stream(remarks.replaceAll("\\{","").replaceAll("\\}","").split(", ")).map(entry -> entry.split("=")).collect(Collectors.toMap(entry -> entry[0], entry -> Boolean.parseBoolean(entry[1])));
                issueFixed = dbaActionUtil.modifyColumnNotNullMisMatch(tableName, columnNotNullMap.keySet(), true, subTaskType);
                break;
                
            case COLUMN_NOT_NULL_MISMATCH_IN_TD:
                // Same parsing as the DB case, with the false flag for the TD side.
                Map<String,Boolean> columnNotNullMapTD = Arrays.stream(remarks.replaceAll("\\{","").replaceAll("\\}","").split(", ")).map(entry -> entry.split("=")).collect(Collectors.toMap(entry -> entry[0], entry -> Boolean.parseBoolean(entry[1])));
                issueFixed = dbaActionUtil.modifyColumnNotNullMisMatch(tableName, columnNotNullMapTD.keySet(), false, subTaskType);
                break;

            case COLUMN_EXCESS_IN_TD:
                // "[C1, C2]" becomes the array {C1, C2}. false here, as in the other *_IN_TD
                // cases.
                String[] excessTDCols = remarks.substring(1, remarks.length() - 1).split(", ");
                issueFixed = dbaActionUtil.deleteExcessColumns(tableName, excessTDCols, false, subTaskType);
                break;

            case PK_MISSING_IN_DB:
                issueFixed = dbaActionUtil.addMissingPKinDB(tableName, subTaskType);
                break;

            case PK_MISSING_IN_TD:
                // The primary key to add to the table details is taken from the DD definition map.
                issueFixed = dbaActionUtil.addMissingPKinTD(dbaParams.tableDefinitionFromDD, tableName, subTaskType);
                break;

            case PK_EXCESS_IN_TD:
                String[] excessPKTD = remarks.substring(1, remarks.length() - 1).split(", ");
                issueFixed = dbaActionUtil.deleteExcessPK(tableName, excessPKTD, false, subTaskType);
                break;

            case PK_EXCESS_IN_DB:
                String[] excessPKDB = remarks.substring(1, remarks.length() - 1).split(", ");
                issueFixed = dbaActionUtil.deleteExcessPK(tableName, excessPKDB, true, subTaskType);
                break;

            case PK_MISMATCH_IN_TD:
                // For remarks such as "{PK1={primary-key-name=PK2}}", splitting on "=" gives
                // "{PK1", "{primary-key-name" and "PK2}}". The action becomes "primary-key-name"
                // and the new name becomes "PK2" after dropping the two closing braces.
                String[] remark = remarks.split("=");
                String action = remark[1].substring(1);
                if(action.equalsIgnoreCase("primary-key-name")) {
                    String keyName = remark[2];
                    keyName = keyName.substring(0, keyName.length() - 2);
                    issueFixed = dbaActionUtil.renamePKMisMatchinTD(dbaParams.tableDefinitionFromDD, tableName, keyName, subTaskType);
                }
                else if(action.equalsIgnoreCase("primary-key-columns")) {
                    // For a column mismatch, the key name comes from the first part with its
                    // leading "{" removed. For "{PK1={primary-key-columns=...}}" that is "PK1".
                    String pkName = remark[0].substring(1);
                    issueFixed = dbaActionUtil.alterPKColumnMisMatchinDBTD(tableName, pkName, false, subTaskType);
                }
                // An action text other than the two names leaves issueFixed false.
                break;

            case PK_MISMATCH_IN_DB:
                // Parsed the same way as the TD case. The rename goes to the database, and the
                // column change passes true.
                String[] remarkDB = remarks.split("=");
                String actionDB = remarkDB[1].substring(1);
                if(actionDB.equalsIgnoreCase("primary-key-name")) {
                    String keyName = remarkDB[2];
                    keyName = keyName.substring(0, keyName.length() - 2);
                    issueFixed = dbaActionUtil.renamePKMisMatchinDB(tableName, keyName, subTaskType);
                }
                else if(actionDB.equalsIgnoreCase("primary-key-columns")) {
                    String pkName = remarkDB[0].substring(1);
                    issueFixed = dbaActionUtil.alterPKColumnMisMatchinDBTD(tableName, pkName, true, subTaskType);
                }
                break;

            case FK_MISSING_IN_DB:
                // "[FK1, FK2]" becomes {FK1, FK2}. true sends the keys to the database.
                String[] fKeys = remarks.substring(1, remarks.length() - 1).split(", ");
                issueFixed = dbaActionUtil.addMissingFKinDBTD(tableName, fKeys, true, subTaskType);
                break;

            case FK_MISSING_IN_TD:
                String[] fKeysTD = remarks.substring(1, remarks.length() - 1).split(", ");
                issueFixed = dbaActionUtil.addMissingFKinDBTD(tableName, fKeysTD, false, subTaskType);
                break;

            case FK_EXCESS_IN_TD:
                String[] excessFkeys = remarks.substring(1, remarks.length() - 1).split(", ");
                // The boolean passed here is true in both FK excess cases. TD and DB are
                // distinguished by which method is called, not by the flag.
                issueFixed = dbaActionUtil.removeExcessFKUKinTD(tableName, excessFkeys, true, subTaskType);
                break;

            case FK_EXCESS_IN_DB:
                String[] excessFkeysDB = remarks.substring(1, remarks.length() - 1).split(", ");
                issueFixed = dbaActionUtil.removeExcessFKUKinDB(tableName, excessFkeysDB, true, subTaskType);
                break;

            case FK_MISMATCH_IN_DB:
                // No remark parsing: the action works out the mismatch from the table name alone.
                // true selects the database side.
                issueFixed = dbaActionUtil.alterFKColumnMisMatchinDBTD(tableName, true, subTaskType);
                break;

            case FK_MISMATCH_IN_TD:
                issueFixed = dbaActionUtil.alterFKColumnMisMatchinDBTD(tableName, false, subTaskType);
                break;

            case UK_EXCESS_IN_TD:
                // The outer characters are removed and the rest is offered to
                // DBAUtil.isInstanceOfProperties. A non-empty result is read as a list of named
                // unique keys under "excessUK".
                String excessTDRemarks = remarks.substring(1, remarks.length() - 1);
                Properties excessNamedUKPropsTD = DBAUtil.isInstanceOfProperties(excessTDRemarks);
                if(excessNamedUKPropsTD.size() > 0){
                    List<String> excessNamedUkinTD = (ArrayList<String>) excessNamedUKPropsTD.get("excessUK");
                    logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in TD :: excessNamedUkinTD " + excessNamedUkinTD);
                    issueFixed = dbaActionUtil.handleExcessNamedUKinTD(tableName, excessNamedUkinTD, subTaskType);
                }
                else{
                    // The fallback uses the full remarks with every "[" and "]" removed, so "[A,
                    // B]" becomes the list [A, B]. true marks the TD side for handleExcessUK.
                    List<String> excessUKColsInTD = new ArrayList<String>(Arrays.asList(remarks.replaceAll("\\[", "").replaceAll("\\]","").split(", ")));
                    logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in TD :: excessUKColsInTD " + excessUKColsInTD);
                    issueFixed = dbaActionUtil.handleExcessUK(dbaParams.tableDefinitionFromTD, dbaParams.tableDefinitionFromDD,tableName, excessUKColsInTD, true, subTaskType);
                }
                break;

            case UK_EXCESS_IN_DB:
                String excessDBRemarks = remarks.substring(1, remarks.length() - 1);
                Properties excessNamedUKPropsDB = DBAUtil.isInstanceOfProperties(excessDBRemarks);
                if(excessNamedUKPropsDB.size() > 0){
                    List<String> excessNamedUkinDB = (ArrayList<String>) excessNamedUKPropsDB.get("excessUK");
                    logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in DB :: excessNamedUkinDB " + excessNamedUkinDB);
                    issueFixed = dbaActionUtil.handleExcessNamedUKinDB(tableName, excessNamedUkinDB, subTaskType);
                }
                else{
                    List<String> excessUKColsInDB = new ArrayList<String>(Arrays.asList(remarks.replaceAll("\\[", "").replaceAll("\\]","").split(", ")));
                    logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in DB :: excessUKColsInDB " + excessUKColsInDB);
                    // The DB case passes the DB definition map and false, the opposite of the TD
                    // branch.
                    issueFixed = dbaActionUtil.handleExcessUK(dbaParams.tableDefinitionFromDB,dbaParams.tableDefinitionFromDD,tableName, excessUKColsInDB, false, subTaskType);
                }
                break;

            case UK_MISSING_IN_TD:
                // The remarks are turned into one Properties per missing key. An empty list leaves
                // issueFixed false.
                List<Properties> tdDiffProps = new ArrayList<Properties>(DBAUtil.convertStringToListOfProperties(remarks));
                logger.log(Level.INFO, " [DB_ACTION]  tdDiffProps :" + tdDiffProps);
                if (!tdDiffProps.isEmpty()) {
                    for (Properties diffProp : tdDiffProps) {
                        boolean existsInDB = Boolean.parseBoolean(String.valueOf(diffProp.get("exists-in-db")));
                        UniqueKeyDefinition uniqueKeyDefinition = null;
                        // The definition is taken from the live database only when the diff says
                        // the key exists there and names it in "uk-name-db".
                        if (existsInDB && diffProp.getProperty("uk-name-db") != null) {
                            uniqueKeyDefinition = dbaParams.tableDefinitionFromDB.get(tableName).getUniqueKeyDefinitionByName(diffProp.getProperty("uk-name-db"));
                        }
                        // Falls back to the DD definition named by "uk-name" when the database
                        // copy was not found. It can still be null if neither source has it.
                        if (uniqueKeyDefinition == null) {
                            String ddUkName = diffProp.getProperty("uk-name");
                            logger.log(Level.INFO, " [DB_ACTION]  UK not found in DB, falling back to DD :: ukName :: " + ddUkName);
                            if (ddUkName != null && dbaParams.tableDefinitionFromDD.get(tableName) != null) {
                                uniqueKeyDefinition = dbaParams.tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(ddUkName);
                            }
                        }
                        logger.log(Level.INFO, " [DB_ACTION]  existsInDB && !existsInTD :: ukName :: " + diffProp.getProperty("uk-name-db") + " :: uniqueKeyDefinition :: " + uniqueKeyDefinition);
                        // On PostgreSQL a copy is built with the same name and upper-cased column
                        // names, and the copy is what gets added to the table details.
                        if(dbaParams.isPgSQLDB && uniqueKeyDefinition != null) {//for postgres database just in case if the uk definition contains lower character in its columns make it upper before adding it to table definition
                            UniqueKeyDefinition newUKDef = new UniqueKeyDefinition();
                            newUKDef.setName(uniqueKeyDefinition.getName());
                            for (String ukCol : uniqueKeyDefinition.getColumns()) {
                                newUKDef.addColumn(ukCol.toUpperCase());
                            }
                            logger.log(Level.INFO, " [DB_ACTION]  existsInDB && !existsInTD :: ukName :: " + uniqueKeyDefinition.getName() + " :: newUKDef :: " + newUKDef);
                            logger.log(Level.INFO, " [DB_ACTION]  existsInDB && !existsInTD :: ukName :: " + newUKDef.getName() + " :: newUKDef :: " + newUKDef);
                            issueFixed = dbaActionUtil.alterDropAddUKConstraintInTD(newUKDef, tableName, subTaskType);
                        }
                        else {
                            issueFixed = dbaActionUtil.alterDropAddUKConstraintInTD(uniqueKeyDefinition, tableName, subTaskType);
                        }
                    }
                }
                break;

            case UK_MISSING_IN_DB:
                List<Properties> dbDiffProps = new ArrayList<Properties>(DBAUtil.convertStringToListOfProperties(remarks));
                logger.log(Level.INFO, " [DB_ACTION]  dbDiffProps :" + dbDiffProps);
                if(!dbDiffProps.isEmpty()) {
                    for (Properties diffProp : dbDiffProps) {
                        boolean existsInTD = Boolean.parseBoolean(String.valueOf(diffProp.get("exists-in-td")));
                        UniqueKeyDefinition uniqueKeyDefinition = null;
                        // Mirror of the TD case: the definition comes from table details when
                        // "exists-in-td" is true and "uk-name-td" is set, with the DD "uk-name" as
                        // fallback.
                        if (existsInTD && diffProp.getProperty("uk-name-td") != null) {
                            uniqueKeyDefinition = dbaParams.tableDefinitionFromTD.get(tableName).getUniqueKeyDefinitionByName(diffProp.getProperty("uk-name-td"));
                        }
                        if (uniqueKeyDefinition == null) {
                            String ddUkName = diffProp.getProperty("uk-name");
                            logger.log(Level.INFO, " [DB_ACTION]  UK not found in TD, falling back to DD :: ukName :: " + ddUkName);
                            if (ddUkName != null && dbaParams.tableDefinitionFromDD.get(tableName) != null) {
                                uniqueKeyDefinition = dbaParams.tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(ddUkName);
                            }
                        }
                        logger.log(Level.INFO, " [DB_ACTION]  existsInTD && !existsInDB :: ukName :: "+ diffProp.getProperty("uk-name-td") + " :: uniqueKeyDefinition :: " + uniqueKeyDefinition);
                        // The definition passed may be null when no source held the key.
                        issueFixed = dbaActionUtil.alterDropAddUKConstraintInDB(uniqueKeyDefinition, tableName, subTaskType);
                    }
                }
                break;

            case UK_MISMATCH_IN_TD:
                // "[UK1, UK2]" becomes [UK1, UK2], and each name is handled on its own.
                List<String> ukListTD = new ArrayList<String>(Arrays.asList(remarks.replaceAll("\\[", "").replaceAll("\\]","").split(", ")));
                for (String ukName : ukListTD) {
                    // A key already altered earlier in the run counts as fixed and is not altered
                    // again.
                    if(DBAUtil.isUkAlteredAlready(ukName, true, dbaParams)){
                        issueFixed = true;
                        logger.log(Level.INFO, " [DB_ACTION] UNIQUE_KEY_COLUMN_MISMATCH_IN_TD : UK Name :: " + ukName + "  :: Ignoring this action as it has been already altered.");
                        continue;
                    }
                    // The target definition always comes from the DD map, which is expected to
                    // contain this table.
                    UniqueKeyDefinition mismatchUKDefn = dbaParams.tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(ukName);
                    issueFixed = dbaActionUtil.alterDropAddUKConstraintInTD(mismatchUKDefn, tableName, subTaskType);
                }
                break;

            case UK_MISMATCH_IN_DB:
                List<String> ukList = new ArrayList<String>(Arrays.asList(remarks.replaceAll("\\[", "").replaceAll("\\]","").split(", ")));
                for(String ukName : ukList) {
                    // false selects the database side of the already-altered check, matching the
                    // DB alter call below.
                    if(DBAUtil.isUkAlteredAlready(ukName, false, dbaParams)){
                        issueFixed = true;
                        logger.log(Level.INFO, " [DB_ACTION] UNIQUE_KEY_COLUMN_MISMATCH_IN_DB : UK Name :: " + ukName + "  :: Ignoring this action as it has been already altered.");
                        continue;
                    }
                    UniqueKeyDefinition mismatchUKDefn = dbaParams.tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(ukName);
                    issueFixed = dbaActionUtil.alterDropAddUKConstraintInDB(mismatchUKDefn, tableName, subTaskType);
                }
                break;

            case UK_NAME_MISMATCH:
                // All mismatched name pairs for the table go to one handler call.
                List<Properties> mismatchedUKNameProps = new ArrayList <Properties>(DBAUtil.convertStringToListOfProperties(remarks));
                logger.log(Level.INFO, "{0}UK_NAME_MISMATCH  :: mismatchedUKNameProps : {1}", new Object[]{" [DB_ACTION] ",mismatchedUKNameProps});
                issueFixed = dbaActionUtil.handleUKNameMismatch(mismatchedUKNameProps, tableName, subTaskType);
                break;

            case COLUMN_NULL_ROWS_IN_DB: // handled as row level action
                // Each entry must hold three "="-separated parts. For example, "{C1=X=Y}" maps C1
                // to "X = Y". Fewer parts throw ArrayIndexOutOfBoundsException.
                Map<String, String> nullRowsMap = Arrays.stream(remarks.replaceAll("\\{","").replaceAll("\\}","").split(", ")).map(entry -> entry.split("=")).collect(Collectors.toMap(entry -> entry[0], entry -> entry[1].trim().concat(" = ").concat(entry[2].trim())));
                issueFixed = dbaActionUtil.updateNullRows(tableName, nullRowsMap, subTaskType);
                break;

            case INDEX_MISSING_IN_TD:
                // "[I1, I2]" becomes [I1, I2]. false adds to the table details, and true in the
                // next case adds to the database.
                List<String> indexMissingInTDList = new ArrayList<String>(Arrays.asList(remarks.replaceAll("\\[","").replaceAll("\\]","").split(", ")));
                issueFixed = dbaActionUtil.addMissingIndex(tableName, indexMissingInTDList, false, subTaskType);
                break;

            case INDEX_MISSING_IN_DB:
                List<String> indexMissingInDBList = new ArrayList<String>(Arrays.asList(remarks.replaceAll("\\[","").replaceAll("\\]","").split(", ")));
                issueFixed =  dbaActionUtil.addMissingIndex(tableName, indexMissingInDBList, true, subTaskType);
                break;

            case INDEX_MISMATCH_IN_TD:
                // The remark text is read by DBAUtil.parseMapFromString into index name to column
                // list pairs.
                Map<String, List<String>> indexMisMatchInTDMap = DBAUtil.parseMapFromString(remarks);
                issueFixed = dbaActionUtil.alterIndexMisMatch(tableName, indexMisMatchInTDMap, false, subTaskType);
                break;

            case INDEX_MISMATCH_IN_DB:
                Map<String, List<String>> indexMisMatchInDBMap = DBAUtil.parseMapFromString(remarks);
                issueFixed = dbaActionUtil.alterIndexMisMatch(tableName, indexMisMatchInDBMap, true, subTaskType);
                break;

            case INDEX_EXCESS_IN_TD:
                List<String> indexExcessInTDList = new ArrayList<String>(Arrays.asList(remarks.replaceAll("\\[","").replaceAll("\\]","").split(", ")));
                // false removes from the table details. The DB case below passes true.
                issueFixed = dbaActionUtil.deleteExcessIndex(tableName, indexExcessInTDList, false, subTaskType);
                break;

            case INDEX_EXCESS_IN_DB:
                List<String> indexExcessInDBList = new ArrayList<String>(Arrays.asList(remarks.replaceAll("\\[","").replaceAll("\\]","").split(", ")));
                issueFixed = dbaActionUtil.deleteExcessIndex(tableName, indexExcessInDBList, true, subTaskType);
                break;

            case FIND_DUPLICATE_ROWS: //handled as row level action
                // Row-level action. The remarks are parsed into a nested map before the deletion.
                Map<String, Map<String, String>> duplicateRowMap = DBAUtil.convertStringToMapOfMap(remarks);
                issueFixed = dbaActionUtil.deleteDuplicateRows(tableName, duplicateRowMap, subTaskType);
                break;

            case FIND_ORPHANED_ROWS: // handled as row level action
                // Parsed into a String to Object map for the orphaned-row deletion.
                Map<String, Object> orphanRowMap = DBAUtil.convertStringToStringObjectMap(remarks);
                issueFixed = dbaActionUtil.deleteOrphanedRows(tableName, orphanRowMap, subTaskType);
                break;

            // Any subtask type without a case, such as FIND_TABLE_CORRUPTION, reaches here and
            // ends on the failure path below.
            default:
                logger.log(Level.INFO, " [DB_ACTION] Action is not specified for issue :" + subTaskType.toString() + "  :: tableName :: " + tableName);
                issueFixed = false;
        }
        logger.log(Level.INFO,"dbaParams.isRestartAction :: {0} issueFixed :: {1} tableName :: {2} subTaskType :: {3}",
                new Object[]{dbaParams.isRestartAction, issueFixed, tableName, subTaskType});
        // On a restart run the outcome of each action, success or failure, is recorded in the
        // restart audit.
        if(dbaParams.isRestartAction) {
            dbaParams.dbaAuditUtil.updateRestartDBAActionFailureAudit(issueFixed, tableName, subTaskType);
        }
        // An action that set isActionSkipped counts as neither fixed nor failed. The flag is
        // cleared here so it cannot affect the next entry.
        if(dbaParams.isActionSkipped){
            logger.log(Level.INFO, " [DB_ACTION] Action specified :: Issue :: [" + subTaskType.toString() + "] but action skipped for :: [" + tableName +"]");
            dbaParams.isActionSkipped = false;
        }
        else if (issueFixed) {
            logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + subTaskType.toString() + "]");
            dbaActionUtil.setIssueFixed(tableName, subTaskType);
        }
        else {
            boolean isHandledPreviously = false;
            // For subtasks that are fixed during the scan, an entry already listed in
            // fixedIssuesMap for this table is not reported as a failure.
            if(SubTaskType.isScanWithActionIssue(subTaskType)){
                if(dbaParams.fixedIssuesMap != null && dbaParams.fixedIssuesMap.containsKey(tableName)){
                    List<SubTaskType> fixedSubTasksList = dbaParams.fixedIssuesMap.get(tableName);
                    if(fixedSubTasksList.contains(subTaskType)){
                        isHandledPreviously = true;
                    }
                }
            }
            if(!isHandledPreviously){
                logger.log(Level.SEVERE, " [DB_ACTION] ISSUE FIX FAILED (OR) ACTION NOT MENTIONED FOR :: [" + tableName + "] :: ISSUE :: [" + subTaskType.toString() + "]");
                // Corruption findings are not audited as action failures here, but isBlock is
                // still called for them like any other unfixed issue.
                if(subTaskType.getSubTaskTypeID() != SubTaskType.FIND_TABLE_CORRUPTION.getSubTaskTypeID()) {
                    dbaParams.dbaAuditUtil.auditActionFailure(tableName, subTaskType.getSubTaskTypeID(), 1);
                }
                dbaActionUtil.isBlock(tableName, subTaskType,"");
            }
            else {
                isHandledPreviously = false;
                logger.log(Level.SEVERE, " [DB_ACTION] Issue addressed during scan and action for  :: {0} :: ISSUE :: {1}", new Object[]{tableName, subTaskType.toString()});
            }
        }
    }
}
