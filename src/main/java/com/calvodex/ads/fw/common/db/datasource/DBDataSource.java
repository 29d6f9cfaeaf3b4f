package com.calvodex.ads.fw.common.db.datasource;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.model.table.CVTableModel;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.constants.SearchCondition;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DBDataSource class is used to read data from the database.
 * <p>
 * This class provides methods for selecting data from the database using SQL queries and retrieving data based on key-based search conditions.
 * <p>
 * The class also provides methods to load search results into a LinkedList and closes database resources.
 * 
 */
public class DBDataSource {

	/**
	 * Most rows returned per call; a larger limit is cut down, so 10000 becomes 8000.
	 */
	private static final int MAX_LIMIT = 8000;

	private static final Logger LOGGER = Logger.getLogger(DBDataSource.class.getName());

	/**
	 * A limit of 0 returns an empty list before the null check, so a null query does not throw
	 * then. The range is set on the caller's query object.
	 */
	public static LinkedList<HashMap<Column, Object>> getRows(SelectQuery selectQuery, int offset, int limit) throws Exception {
		LinkedList<HashMap<Column, Object>> table = new LinkedList<HashMap<Column, Object>>();
		if (limit == 0) {
			return table;
		}
		if (selectQuery == null) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		if (limit > MAX_LIMIT) {
			limit = MAX_LIMIT;
		}
		selectQuery.setRange(new Range(offset, limit));
		loadRequestResult(selectQuery, table);
		return table;
	}

	public static KeyBasedSearchResult getKeyBasedSearchResult(Column searchColumn, String condnString, SelectQuery selectQuery, Column conditionColumn, Locale locale, int offset, int limit) throws Exception {
		return getKeyBasedSearchResult(searchColumn, condnString, selectQuery, conditionColumn, locale, offset, limit, SearchCondition.CONTAINS_IGNORE_CASE);
	}
	
	public static KeyBasedSearchResult getKeyBasedSearchResult(Column searchColumn, String condnString, SelectQuery selectQuery, Column conditionColumn, Locale locale, int offset, int limit, SearchCondition searchCondition) throws Exception {
		return getKeyBasedSearchResult(searchColumn, condnString, selectQuery, conditionColumn, locale, offset, limit, searchCondition, false);
	}

	/**
	 * Two passes: the first matches keys against their localized text in Java and applies offset
	 * and limit; the second loads full rows whose searchColumn is among the matched keys.
	 */
	public static KeyBasedSearchResult getKeyBasedSearchResult(Column searchColumn, String condnString, SelectQuery selectQuery, Column conditionColumn, Locale locale, int offset, int limit, SearchCondition searchCondition, boolean uniqueResults) throws Exception {
		if (limit == 0) {
			return KeyBasedSearchResult.getEmptyResultSet();
		}
		if (selectQuery == null) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}

		if (limit > MAX_LIMIT) {
			limit = MAX_LIMIT;
		}

		// The default sort is added before cloning, so both passes read rows in the same order.
		if (selectQuery.getSortColumns().isEmpty()) {
			selectQuery.addSortColumn(new SortColumn(searchColumn, true));
		}

		// Work on a copy, because the first pass replaces its select columns and adds a criterion
		// that must not reach the second query.
		SelectQuery modifiedQuery = (SelectQuery) selectQuery.clone();

		/** Get Key Based Search List **/
		KeyBasedSearchResult initialSearchResult = getKeyBasedSearchList(modifiedQuery, searchColumn, condnString, conditionColumn, locale, offset, limit, searchCondition, uniqueResults);

		if (initialSearchResult.isEmpty()) {
			return KeyBasedSearchResult.getEmptyResultSet();
		}

		/** To include all the records in the result list **/
		Criteria derivedCriteria = new Criteria(searchColumn, initialSearchResult.getSearchedList().toArray(), 8);

		/** Criteria will be merged in the original query, offset to be reset as it was handled in key based search **/
		selectQuery.setRange(new Range(0, limit));
		setCombinedCriteria(selectQuery, derivedCriteria);

		/** Value of records will be loaded from the filtered records in previous step **/
		LinkedList<HashMap<Column, Object>> table = new LinkedList<HashMap<Column, Object>>();
		// Several rows may share one key, so this can hold more rows than keys were found, up to
		// limit.
		loadRequestResult(selectQuery, table);
		initialSearchResult.setResultList(table);
		return initialSearchResult;
	}

	/**
	 * Return the search list for condition string provided
	 *
	 * @param modifiedQuery
	 *            copy of the original select query
	 * @param searchColumn
	 *            column to be searched on
	 * @param condnString
	 *            Condition String
	 * @param conditionColumn
	 *            Key column on which the condition need to be applied on searchColumn, its possible that these both columns can be the same
	 * @param locale
	 *            user locale
	 * @param offset
	 * @param limit
	 * @param searchCondition
	 *            condition which will be applied during search
	 * @param uniqueResults
	 *            whether to retrieve unique search results
	 * @return search list
	 */
	@Deprecated
	private static KeyBasedSearchResult getKeyBasedSearchList(SelectQuery modifiedQuery, Column searchColumn, String condnString, Column conditionColumn, Locale locale, int offset, int limit, SearchCondition searchCondition, boolean uniqueResults) {

		/** ArrayList of select columns is made empty **/
		ArrayList<Column> selectColumns = (ArrayList<Column>) modifiedQuery.getSelectColumns();

		for (Column column : selectColumns) {
			modifiedQuery.removeSelectColumn(column);
		}

		/** SelectQuery fired will contain only the conditionColumn and searchColumn **/
		modifiedQuery.addSelectColumn(searchColumn);
		// Column 1 of the result is the key read below and column 2 the flag that decides
		// translation.
		modifiedQuery.addSelectColumn(conditionColumn);

		/** An additional criteria is set in the original query which allows non null values to be retrieved **/
		Criteria notnullCriteria = new Criteria(searchColumn, null, 1);
		setCombinedCriteria(modifiedQuery, notnullCriteria);

		/** List where filtered records based on condition string are kept **/
		List<String> resultString = new ArrayList<String>();
		Set<String> resultSet = new HashSet<String>();
		Set<String> countSet = new HashSet<String>();
		long totalCount = 0;

		Connection connection = null;
		DataSet dataset = null;

		try {
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
			String derivedString = condnString.toLowerCase();
			connection = DBUtilHandler.getRelationalAPI().getConnection();
			dataset = DBUtilHandler.executeQuery(modifiedQuery, connection);
			// totalCount counts every match, including those skipped by offset or cut by limit, so
			// callers get the full count for paging.
			int counter = 1;
			while (dataset.next()) {
				String key = dataset.getValue(1).toString();
				Boolean condition = true;
				// A boolean false in column 2 compares the raw key; true or a non-boolean column
				// compares the bundle's text for the key.
				if (dataset.isBoolean(2)) {
					condition = (Boolean) dataset.getValue(2);
				}
				String value = condition ? resourceBundle.getString(key) : key;
				if (searchCondition.applyCondition(value, derivedString)) {
					// Unique mode tracks distinct keys in HashSets, which keep no order, so the
					// keys come back unordered; the second query sorts again.
					if (uniqueResults) {
						countSet.add(key);
						if (offset <= countSet.size() && resultSet.size() < limit) {
							resultSet.add(key);
						}
					} else {
						if (offset > counter) {
							counter++;
						} else if (resultString.size() < limit) {
							resultString.add(key);
						}
						totalCount++;
					}
				}
			}

		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception while getting Search List based on Key", exp);
			throw new RuntimeException("Exception while getting Search List based on Key", exp);
		} finally {
			closeResultSetOrDataSet(null, dataset);
			closeStmtAndConnection(null, connection);
		}
		if (uniqueResults) {
			resultString = new ArrayList<String>();
			resultString.addAll(resultSet);
			totalCount = countSet.size();
		}
		return new KeyBasedSearchResult(resultString, totalCount);
	}

	/**
	 * Set the derived criteria
	 *
	 * @param selectQuery
	 *            original selectQuery
	 * @param derivedCriteria
	 *            criteria that was formulated on basis of key valued search
	 */
	private static void setCombinedCriteria(SelectQuery selectQuery, Criteria derivedCriteria) {
		// ANDs with any existing criterion so the caller's filters still apply.
		Criteria existingCriteria = selectQuery.getCriteria();
		if (existingCriteria == null) {
			selectQuery.setCriteria(derivedCriteria);
		} else {
			selectQuery.setCriteria(existingCriteria.and(derivedCriteria));
		}
	}


	/**
	 * Runs the query as plain SQL and stores each value under orginalTable with the column's name
	 * and alias, so callers read rows by original table columns. Values are fetched by alias, so
	 * every select column needs one. Returns rows added.
	 */
	public static int loadArchiveRequestResult(String orginalTable,SelectQuery selectQuery, LinkedList<HashMap<Column, Object>> table) throws Exception {
		DataSet dataSet = null;
                Connection connection = null;
                 int totalRows = 0;
		try{
			RelationalAPI relapi = DBUtilHandler.getRelationalAPI();
			connection = relapi.getConnection();
                        String query = relapi.getDBAdapter().getSQLGenerator().getSQLForSelect(selectQuery);
                        dataSet = relapi.executeQuery(query, connection);
                        while(dataSet.next()){
                                HashMap<Column, Object> singleRow = new HashMap<Column, Object>();
				List<Column> columnList = selectQuery.getSelectColumns();
                                for (int columnIndex = 0; columnIndex < columnList.size(); columnIndex++) {
					Column column = columnList.get(columnIndex);
					Column modified = Column.getColumn(orginalTable, column.getColumnName(),column.getColumnAlias() );
                                        singleRow.put(modified, dataSet.getValue(column.getColumnAlias()));
                                }
				totalRows++;
				table.add(singleRow);
                        }
		}finally{
			closeResultSetOrDataSet(null, dataSet);
			closeStmtAndConnection(null, connection);
		}
		return totalRows;
	}

	public static int loadRequestResult(SelectQuery selectQuery, LinkedList<HashMap<Column, Object>> table) throws Exception {
		return loadRequestResult(selectQuery, table, new String[0]);
	}

	/**
	 * Appends one map per model row, keyed by the model's columns, without clearing table; returns
	 * the number of rows appended.
	 */
	public static int loadRequestResult(SelectQuery selectQuery, LinkedList<HashMap<Column, Object>> table, String[] params) throws Exception {
		CustomViewRequest customViewRequest = new CustomViewRequest(selectQuery);
		CustomViewManager customViewManager = ObjectFactory.getInstance().getDBAdapter().getCustomViewManager(params);
		ViewData viewData = customViewManager.getData(customViewRequest);
		CVTableModel model = (CVTableModel) viewData.getModel();
		int rowcount = model.getRowCount();
		for (int rowIndex = 0; rowIndex < rowcount; rowIndex++) {
			HashMap<Column, Object> singleRow = new HashMap<Column, Object>();
			Column[] columnList = model.getColumns();
			for (int columnIndex = 0; columnIndex < columnList.length; columnIndex++) {
				singleRow.put(columnList[columnIndex], model.getValueAt(rowIndex, columnIndex));
			}
			table.add(singleRow);
		}
		return rowcount;
	}

	/**
	 * Either argument may be null; close failures are logged and swallowed, so the connection is
	 * still closed after a failed statement close.
	 */
	public static void closeStmtAndConnection(Statement stmt, Connection con) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception exp) {
			LOGGER.info("Exception while closing the statement");
		}
		try {
			if (con != null) {
				con.close();
			}
		} catch (Exception exp) {
			LOGGER.info("Exception while closing the connection");
		}
	}

	/**
	 * Closes the Resultset or DataSet
	 *
	 * @param rs
	 *            Resultset returned by Query
	 * @param ds
	 *            DataSet of the Query
	 */
	public static void closeResultSetOrDataSet(ResultSet rs, DataSet ds) {
		// Nulls are skipped and failures logged, so the DataSet is closed even if the ResultSet
		// close throws.
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception exp) {
			LOGGER.info("Exception while closing Resultset");
		}
		try {
			if (ds != null) {
				ds.close();
			}
		} catch (Exception exp) {
			LOGGER.info("Exception while closing DataSet");
		}
	}
}
