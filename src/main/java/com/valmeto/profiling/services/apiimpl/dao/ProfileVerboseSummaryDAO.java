/*
 * Reads stored profiling verbose results from the results tables and turns each row into a summary
 * object for the caller. Every public query method opens its own Hibernate session and runs plain
 * JDBC statements on that session's connection. The schema prefix and the database type both come
 * from the shared targetConnectInfo, so it and the session factory must be set before any query
 * runs. Value-frequency data goes through getValueFrequencyVerboseSummary, which looks up the
 * field's type, builds a type-aware ORDER BY and falls back to a plain sort if that query fails.
 * Join-analysis and other record summaries stop reading after PAGE_SIZE rows.
 */
package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.JoinResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.SortOptionEnum;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.verbose.FieldVerboseSummaryData;
import com.valmeto.profiling.services.model.persist.result.verbose.FieldVerboseSummaryDataIdentifier;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseSummaryData;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseSummaryDataIdentifier;
import com.valmeto.profiling.services.model.persist.result.verbose.impl.FieldVerboseSummaryDataImpl;
import com.valmeto.profiling.services.util.DPProperties;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class ProfileVerboseSummaryDAO {

	/**
	 * Base value-frequency query. %1$s is the schema prefix, and the four placeholders are version
	 * key, run key, function key and verbose type, in the order getFieldVerboseData binds them.
	 * Callers may append an ORDER BY.
	 */
	private static final String PROFILE_FIELD_VERBOSE_DATA_ALL_ROWS = " SELECT  FIELD_VALUE  , FREQUENCY_COUNT  FROM   %1$sIDP_FIELD_VERBOSE_SMRY_DATA  WHERE  PROFILE_VERSION_KEY = ? AND  PROFILE_RUN_KEY = ? AND  FUNCTION_KEY = ? AND  VERBOSE_TYPE = ?";

	/**
	 * Same as the base query plus an extra predicate in %2$s. The predicate must not add
	 * placeholders, because only four parameters are bound.
	 */
	private static final String PROFILE_FIELD_VERBOSE_DATA_ALL_ROWS_FILTER = " SELECT  FIELD_VALUE  , FREQUENCY_COUNT  FROM   %1$sIDP_FIELD_VERBOSE_SMRY_DATA  WHERE  PROFILE_VERSION_KEY = ? AND  PROFILE_RUN_KEY = ? AND  FUNCTION_KEY = ? AND  VERBOSE_TYPE = ? "
			+ " AND %2$s";
	/**
	 * Looks up the field type of the profiled field for one version, run and function. It is bound
	 * with three parameters only.
	 */
	private static final String PROFILE_FIELD_DATA_TYPE = "SELECT FIELD_TYPE  "
			+ "FROM %1$sIDP_FIELD_VIEW A, %1$sIDP_FIELD_RUN B  WHERE B.PROFILE_VERSION_KEY = ?   AND B.PROFILE_RUN_KEY = ?  AND B.FUNCTION_KEY = ?  AND B.FIELD_KEY = A.FIELD_KEY";

	/**
	 * %1$s is the database-specific concatenation operator that builds the RECORD_NAME.FIELD_NAME
	 * column, %2$s is an optional extra predicate (the null-row IN clause) and %3$s is the schema
	 * prefix. Sorting on the join sequence number first is what lets the reader stop at the first
	 * sequence beyond the page size.
	 */
	private static final String PROFILE_JOIN_VERBOSE_SMRY_DATA = " SELECT "
			+ "      A.JOIN_SEQ_NUMBER, B.RECORD_NAME %1$s '.' %1$s B.FIELD_NAME, A.FIELD_VALUE , A.FREQUENCY_COUNT "
			+ " FROM       "
			+ " %3$sIDP_JOIN_VERBOSE_SMRY_DATA A, "
			+ "%3$sIDP_FIELD_VIEW B "
			+ " WHERE "
			+ "      A.PROFILE_VERSION_KEY = ? AND "
			+ "      A.PROFILE_RUN_KEY = ? AND "
			+ "      A.FUNCTION_KEY = ? AND "
			+ "      A.VERBOSE_TYPE = ? AND "
			+ "      A.FIELD_KEY = B.FIELD_KEY "
			+ "      %2$s "
			+ " ORDER BY 1, A.RECORD_KEY, A.FIELD_KEY";

	/**
	 * Returns the join sequence numbers of rows whose value is null, in ascending order.
	 * generateInClauseforNullRows uses them to restrict the main join query.
	 */
	private static final String PROFILE_JOIN_VERBOSE_NULL_ROWS = " SELECT "
			+ "      A.JOIN_SEQ_NUMBER "
			+ " FROM       "
			+ " %1$sIDP_JOIN_VERBOSE_SMRY_DATA A "
			+ " WHERE "
			+ "      A.PROFILE_VERSION_KEY = ? AND "
			+ "      A.PROFILE_RUN_KEY = ? AND "
			+ "      A.FUNCTION_KEY = ? AND "
			+ "      A.VERBOSE_TYPE = ? AND "
			+ "      A.FIELD_VALUE IS NULL "
			+ " ORDER BY 1";

	/**
	 * Unlike the other verbose queries, this one has a fifth placeholder: the row identifier sits
	 * before the verbose type.
	 */
	private static final String PROFILE_VERBOSE_SMRY = "SELECT DP_ROW_NUMBER, FIELD_NAME, FIELD_VALUE, FREQUENCY_COUNT "
			+ " FROM  %1$sIDP_VERBOSE_SMRY_DATA A"
			+ " WHERE    A.PROFILE_VERSION_KEY = ? AND"
			+ "    A.PROFILE_RUN_KEY = ? AND"
			+ "    A.FUNCTION_KEY = ? AND"
			+ "    A.ROW_IDENTIFIER = ? AND"
			+ "    A.VERBOSE_TYPE = ? ";

	/**
	 * %1$s is the caller's select expression, %2$s the schema prefix and %3$s an optional
	 * predicate that already starts with AND. Only three parameters are bound.
	 */
	private static final String DVC_AGGREGATE_QUERY = "SELECT %1$s FROM %2$sIDP_FIELD_VERBOSE_SMRY_DATA  WHERE  PROFILE_VERSION_KEY= ? AND  PROFILE_RUN_KEY= ? AND  FUNCTION_KEY = ?  %3$s";

	private final ProfilingLogger log = ProfilingLogger
			.getLogger(ProfileVerboseSummaryDAO.class);

	/**
	 * Read once, when the class loads, from the page_size property, with a default of 100. A
	 * non-numeric value makes Integer.parseInt throw during class initialisation, so the class
	 * cannot be used at all.
	 */
	private static final int PAGE_SIZE = Integer.parseInt(DPProperties
			.getInstance().getProperty("page_size", "100").trim());

	/**
	 * Must be injected before any query method runs, because every query method opens its session
	 * from it.
	 */
	private SessionFactory sessionFactory;

	/**
	 * Oracle-style format mask used in the TO_DATE expressions that sort date-typed values.
	 */
	private final String DATE_TIME_FORMAT = "MM/DD/YYYY HH24:MI:SS";

	/**
	 * Supplies both the schema prefix and the database type. Both decide the SQL text, so it must
	 * be set before querying.
	 */
	private TargetConnectInfo targetConnectInfo;

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Returns a bare instance. The session factory and the connect info still have to be set
	 * through their setters.
	 */
	public static ProfileVerboseSummaryDAO newInstance() {
		return new ProfileVerboseSummaryDAO();
	}

	/**
	 * Only the DVC function type is served. Any other type reaches assert(false), which throws an
	 * AssertionError only when assertions are enabled; otherwise the method returns null.
	 */
	public List<FieldVerboseSummaryData> getFieldSummaryDetailResults(
			ResultsSummaryDetailFilter summaryDetailFilter, int pageSize) {
		FunctionType functionType = summaryDetailFilter.getFunctionType();

		switch (functionType) {
		case DVC:
			return getValueFrequencyVerboseSummary(
					summaryDetailFilter, PROFILE_FIELD_VERBOSE_DATA_ALL_ROWS,
					pageSize);
		default:
			assert (false);
		}
		return null;
	}

	/**
	 * Routes REF_INT_ANAL drilldowns to the join analysis reader, casting the filter to its join
	 * subtype. Other types fall through to the assert and then return null.
	 */
	public List<VerboseSummaryData> getRecordVerboseSummary(
			AbstractResultsDrilldownFilter resultsFilter, boolean isExport) {
		FunctionType functionType = resultsFilter.getFunctionType();

		switch (functionType) {
		case REF_INT_ANAL:
			return getJoinAnalysisVerboseSummary(
					(JoinResultsDrilldownFilter) resultsFilter, isExport);
		default:
			assert (false);
		}
		return null;
	}

	/**
	 * CAN_KEY and FUNC_DEP share one reader over the generic verbose summary table. Any other type
	 * returns null when assertions are off.
	 */
	public List<VerboseSummaryData> getRecordVerboseSummary(
			ResultsSummaryDetailFilter resultsSummaryFilter, boolean isExport) {
		FunctionType functionType = resultsSummaryFilter.getFunctionType();

		switch (functionType) {
		case CAN_KEY:
		case FUNC_DEP:
			return getVerboseSummaryData(resultsSummaryFilter);
		default:
			assert (false);
		}
		return null;
	}

	/**
	 * The first query only finds the field's type; a second query, through getFieldVerboseData,
	 * returns the rows. sqlQuery still contains the %1$s schema slot when it reaches
	 * getFieldVerboseData, which fills it in.
	 */
	private List<FieldVerboseSummaryData> getValueFrequencyVerboseSummary(
			ResultsSummaryDetailFilter summaryFilter, String sqlQuery,
			int pageSize) {
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;

		List<FieldVerboseSummaryData> valueFrequencyVerboseSummary = null;
		
		try {
			session = sessionFactory.openSession();
			String schemaName = DbUtil.getPrefixWithSchemaName(targetConnectInfo);
			stmt = session.connection().prepareStatement(
					String.format(PROFILE_FIELD_DATA_TYPE,schemaName));

			stmt.setLong(1, summaryFilter.getProfileResultsIdentifier()
					.getProfileVersionKey());
			stmt.setLong(2, summaryFilter.getProfileResultsIdentifier()
					.getProfileRunKey());
			stmt.setLong(3, summaryFilter.getProfileResultsIdentifier()
					.getProfileFunctionKey());

			rs = stmt.executeQuery();

			// If several rows come back, the last one wins. If none come back, dataType stays null
			// and findSuitableSortQuery falls back to a plain column sort.
			String dataType = null;
			while (rs.next()) {
				dataType = rs.getString(1);
			}

			String dbType = ProfileCommonUtility
					.getDbType(getTargetConnectInfo().getConnectInfo());

			String sortOrder = "asc";
			if (summaryFilter.getSortOption().isDescending()) {
				sortOrder = "desc";
			}
			// With no sort option, no ORDER BY is added at all; the sort direction set just above
			// is then ignored.
			if (null != summaryFilter.getSortOption().getSortOption()) {

				String sortColumnName = null;
				if (SortOptionEnum.VALUE == summaryFilter.getSortOption()
						.getSortOption()) {
					sortColumnName = "FIELD_VALUE";
					sqlQuery += " ORDER BY "
							+ findSuitableSortQuery(sortColumnName, sortOrder,
									dataType, dbType);
				} else {
					sortColumnName = "FREQUENCY_COUNT";
					// Frequency is the main sort key, and the type-aware value order breaks ties.
					// For example, on Oracle with an integer field and a descending sort, this
					// gives "order by FREQUENCY_COUNT desc , TO_NUMBER(FIELD_VALUE) desc".
					sqlQuery += " order by " + sortColumnName + " " + sortOrder
							+ " , "
							+ findSuitableSortQuery("FIELD_VALUE", sortOrder, dataType,dbType);
				}
			}
			valueFrequencyVerboseSummary = getFieldVerboseData(sqlQuery,
					summaryFilter, session, pageSize);
		} catch (SQLException e) {
			// Any SQLException, from either query, is handled by rolling back the session's
			// connection and retrying on the same session without type conversion in the ORDER BY.
			// A failure during the retry is wrapped in a RuntimeException.
			log.error(e);
			try {
				session.connection().rollback();
				valueFrequencyVerboseSummary = getValueFrequencyVerboseSummaryWithoutSorting(
						summaryFilter, session, pageSize);

			} catch (Exception ex) {
				log.error(e);
				throw new RuntimeException(ex);
			}
		} catch (Exception e) {
			log.error(e);
			throw new RuntimeException(e);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		return valueFrequencyVerboseSummary;

	}

	/**
	 * The retry always rebuilds its query from the unfiltered base statement, sorted only by the
	 * raw column. Unlike the main path, it adds an ORDER BY even when the sort option is null, and
	 * in that case it sorts by FREQUENCY_COUNT. The caller owns the session, so it is not closed
	 * here.
	 */
	private List<FieldVerboseSummaryData> getValueFrequencyVerboseSummaryWithoutSorting (
			ResultsSummaryDetailFilter verboseFilter, Session session,
			int pageSize) throws ParseException {

		try {
			String sortOrder = "asc";
			if (verboseFilter.getSortOption().isDescending()) {
				sortOrder = "desc";
			}

			String sortColumnName = "";
			if (SortOptionEnum.VALUE == verboseFilter.getSortOption()
					.getSortOption()) {
				sortColumnName = "FIELD_VALUE";
			} else {
				sortColumnName = "FREQUENCY_COUNT";
			}

			String queryWithoutDataTypeSort = PROFILE_FIELD_VERBOSE_DATA_ALL_ROWS
					+ " order by " + sortColumnName + " " + sortOrder;
			return getFieldVerboseData(queryWithoutDataTypeSort, verboseFilter,
					session, pageSize);

		} catch (SQLException e) {

			log.error(e);
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} catch (ParseException e) {

			log.error(e);
			throw e;
		}
	}

	/**
	 * Runs a query that holds the schema slot plus four positional parameters and maps each row to
	 * a FieldVerboseSummaryDataImpl. The caller supplies the session and closes it. This method
	 * closes only its own statement and result set.
	 */
	private List<FieldVerboseSummaryData> getFieldVerboseData(String query,
			ResultsSummaryDetailFilter verboseFilter, Session session,
			int pageSize) throws SQLException, ParseException {
		List<FieldVerboseSummaryData> verboseDetails = new ArrayList<FieldVerboseSummaryData>();
		PreparedStatement stmt = null;
		// Maps the policy to the integer stored in the VERBOSE_TYPE column. This value is both
		// bound into the query and stored in each row's identifier.
		int verbosePolicy = getVerbosePolicyType(verboseFilter
				.getVerbosePolicy());
		ResultSet rs = null;
		String dbType = ProfileCommonUtility
				.getDbType(getTargetConnectInfo().getConnectInfo());

		// Maps column names to field types. It is used below to convert each text value into a
		// typed object.
		Map<String, String> columnFieldMap = ProfileCommonUtility
				.getColumnFieldMap(verboseFilter.getProfileableRecord());

		try {
			long st = System.currentTimeMillis();
			String schemaName = DbUtil.getPrefixWithSchemaName(targetConnectInfo);
			stmt = session.connection()
					.prepareStatement(String.format(query,schemaName));
			stmt.setLong(1, verboseFilter.getProfileResultsIdentifier()
					.getProfileVersionKey());
			stmt.setLong(2, verboseFilter.getProfileResultsIdentifier()
					.getProfileRunKey());
			stmt.setLong(3, verboseFilter.getProfileResultsIdentifier()
					.getProfileFunctionKey());
			stmt.setInt(4, verbosePolicy);
			// Both the fetch size and the maximum row count are set to pageSize, so at most one
			// page of rows comes back from the database.
			stmt.setFetchSize(pageSize);
			stmt.setMaxRows(pageSize);

			rs = stmt.executeQuery();

			FieldVerboseSummaryData fieldSmryData = null;
			FieldVerboseSummaryDataIdentifier identifier = null;

			String fieldValue;
			long frequency;

			while (rs.next()) {

				fieldValue = rs.getString(1);
				// On Oracle only, a stored value that equals this fixed marker constant is handed
				// on as the empty string.
				if ("Oracle".equals(dbType) && fieldValue != null
						&& fieldValue.equals("*#^@!$$&*%`ORA_EMPTY~`*$%#~")) {
					fieldValue = "";
				}
				frequency = rs.getLong(2);

				identifier = new FieldVerboseSummaryDataIdentifier();
				identifier.setProfileVersionKey(verboseFilter
						.getProfileResultsIdentifier().getProfileVersionKey());
				identifier.setProfileRunKey(verboseFilter
						.getProfileResultsIdentifier().getProfileRunKey());
				identifier.setFunctionKey(verboseFilter
						.getProfileResultsIdentifier().getProfileFunctionKey());
				// Each row gets its own identifier object with the same keys, and the row
				// identifier is always 1.
				identifier.setRowIdentifier(1);
				identifier.setVerboseType(verbosePolicy);

				fieldSmryData = new FieldVerboseSummaryDataImpl();
				// The type used to convert values is taken from the first column of the first
				// filter row. The filter must therefore have at least one row with at least one
				// column value, or get(0) throws.
				String drillDownColumnName = verboseFilter.getFilterValue()
						.getFilterRows().get(0).getColValues().get(0)
						.getName();
				Object objValue = ProfileCommonUtility
						.getColumnValueByFieldType(fieldValue,
								columnFieldMap.get(drillDownColumnName));
				fieldSmryData.setFieldValue(objValue);
				fieldSmryData.setActualFieldValue(fieldValue);
				fieldSmryData.setOccurenceCount(frequency);
				IMFRuntime.getInstance().getIObjectInfo(fieldSmryData)
						.setIdentity(identifier);

				verboseDetails.add(fieldSmryData);

			}
			log.debug(IdpMsg.TIME_TAKEN_VERBOSE_RESULTS.getInfaMessage()
					.getMessageWithCode() + (System.currentTimeMillis() - st)
					+ " milliseconds");
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
		}

		return verboseDetails;
	}

	/**
	 * Builds the ORDER BY term for one column, casting the stored text to a number or a date for
	 * Oracle, DB2 and SQL Server. For example, DB2 with a date-typed field and an ascending sort
	 * gives "TO_DATE(SUBSTR(FIELD_VALUE,1,254), 'MM/DD/YYYY HH24:MI:SS') asc".
	 */
	private String findSuitableSortQuery(String sortColumnName,
			String sortOrder, String dataType, String dbType) {
		String orderByClause = "";

		// With no known type, or a database other than these three, the raw column is sorted as
		// text.
		if (null != dataType) {

			// The dbType check ignores case, and the data type is matched against the names of the
			// decimal, big integer, double and integer platform types.
			if ("Oracle".equalsIgnoreCase(dbType)) {
				if (dataType.equalsIgnoreCase(Platform.decimalDT.getName())
						|| dataType.equalsIgnoreCase(Platform.bigIntegerDT
								.getName())
						|| dataType.equalsIgnoreCase(Platform.doubleDT
								.getName())
						|| dataType.equalsIgnoreCase(Platform.integerDT
								.getName())) {
					orderByClause += "TO_NUMBER(" + sortColumnName + ")" + " "
							+ sortOrder;
				} else if (dataType.equalsIgnoreCase(Platform.dateDT.getName())) {
					orderByClause += "TO_DATE(" + sortColumnName + ", '"
							+ DATE_TIME_FORMAT + "')" + " " + sortOrder;
				} else {
					orderByClause += sortColumnName + " " + sortOrder;
				}
			} else if ("DB2".equalsIgnoreCase(dbType)) {
				if (dataType.equalsIgnoreCase(Platform.decimalDT.getName())
						|| dataType.equalsIgnoreCase(Platform.bigIntegerDT
								.getName())
						|| dataType.equalsIgnoreCase(Platform.doubleDT
								.getName())
						|| dataType.equalsIgnoreCase(Platform.integerDT
								.getName())) {

					orderByClause += " CAST(" + sortColumnName
							+ " AS DECFLOAT)" + " " + sortOrder;
				} else if (dataType.equalsIgnoreCase(Platform.dateDT.getName())) {
					orderByClause += "TO_DATE(SUBSTR(" + sortColumnName
							+ ",1,254), '" + DATE_TIME_FORMAT + "')" + " "
							+ sortOrder;
				} else {
					orderByClause += sortColumnName + " " + sortOrder;
				}
			} else if ("MSSqlServer".equalsIgnoreCase(dbType)) {
				if (dataType.equalsIgnoreCase(Platform.decimalDT.getName())
						|| dataType.equalsIgnoreCase(Platform.bigIntegerDT
								.getName())
						|| dataType.equalsIgnoreCase(Platform.doubleDT
								.getName())
						|| dataType.equalsIgnoreCase(Platform.integerDT
								.getName())) {
					orderByClause += " CAST(" + sortColumnName + " AS FLOAT)"
							+ " " + sortOrder;
				} else if (dataType.equalsIgnoreCase(Platform.dateDT.getName())) {
					orderByClause += " CAST(" + sortColumnName
							+ " AS DATETIME)" + " " + sortOrder;
				} else {
					orderByClause += sortColumnName + " " + sortOrder;
				}
			} else {
				orderByClause += sortColumnName + " " + sortOrder;
			}
		} else {
			orderByClause += sortColumnName + " " + sortOrder;
		}

		return orderByClause;
	}

	/**
	 * Reads the join verbose rows, optionally limited to join sequences that contain null values.
	 * Export mode returns every row, while normal mode keeps only sequences up to PAGE_SIZE.
	 */
	private List<VerboseSummaryData> getJoinAnalysisVerboseSummary(
			JoinResultsDrilldownFilter verboseFilter, boolean isExport) {
		Session session = null;
		List<VerboseSummaryData> verboseDetails = new ArrayList<VerboseSummaryData>();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		String inClause = null;

		try {
			session = sessionFactory.openSession();
			int verbosePolicy = getVerbosePolicyType(verboseFilter
					.getVerbosePolicy());
			String dbType = ProfileCommonUtility.getDbType(getTargetConnectInfo().getConnectInfo());
			// The operator joins record name and field name into one column: "||" by default, " ||
			// " for Oracle and DB2, and " + " for SQL Server.
			String concatOperator = "||";
			if ("Oracle".equals(dbType) || "DB2".equals(dbType)) {
				concatOperator = " || ";
			} else if ("MSSqlServer".equals(dbType)) {
				concatOperator = " + ";
			}
			boolean isNullFilter = false;
			// A null or empty filter-row list means there is no null filter. Otherwise only the
			// first column value of the first row decides whether the filter is on.
			if (null != verboseFilter.getFilterValue().getFilterRows() && !verboseFilter.getFilterValue().getFilterRows().isEmpty()) {
				 isNullFilter = verboseFilter.getFilterValue()
						.getFilterRows().get(0).getColValues().get(0)
						.isIsNull();
			}
			
			// The extra query must run on the same session before the main statement is prepared,
			// because its result becomes part of the main statement's SQL text.
			if (isNullFilter) {
				inClause = generateInClauseforNullRows(verboseFilter, session);
			}

			String schemaName = DbUtil.getPrefixWithSchemaName(targetConnectInfo);
			// Arguments go in slot order: concat operator, extra predicate, schema prefix. Without
			// a null filter, the predicate slot is left empty.
			String sqlQuery = isNullFilter ? String.format(
					PROFILE_JOIN_VERBOSE_SMRY_DATA, concatOperator, inClause, schemaName)
					: String.format(PROFILE_JOIN_VERBOSE_SMRY_DATA,
							concatOperator, "", schemaName); 
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setLong(1, verboseFilter.getProfileResultsIdentifier()
					.getProfileVersionKey());
			stmt.setLong(2, verboseFilter.getProfileResultsIdentifier()
					.getProfileRunKey());
			stmt.setLong(3, verboseFilter.getProfileResultsIdentifier()
					.getProfileFunctionKey());
			stmt.setInt(4, verbosePolicy);
			stmt.setFetchSize(PAGE_SIZE);

			rs = stmt.executeQuery();

			// One identifier object is shared by every row returned, and its row identifier is
			// fixed at 1.
			VerboseSummaryDataIdentifier identifier = new VerboseSummaryDataIdentifier();
			identifier.setProfileVersionKey(verboseFilter
					.getProfileResultsIdentifier().getProfileVersionKey());
			identifier.setProfileRunKey(verboseFilter
					.getProfileResultsIdentifier().getProfileRunKey());
			identifier.setFunctionKey(verboseFilter
					.getProfileResultsIdentifier().getProfileFunctionKey());
			identifier.setRowIdentifier(1);
			identifier.setVerboseType(verbosePolicy);

			long seqNumber = -1;
			long frequencycount = -1;
			String fieldName = null;
			String fieldValue = null;

			VerboseSummaryData verboseSmryData = null;

			while (rs.next()) {
				seqNumber = rs.getLong(1);
				fieldName = rs.getString(2);
				fieldValue = rs.getString(3);
				frequencycount = rs.getLong(4);

				// The rows are ordered by sequence number, so the first sequence above PAGE_SIZE
				// ends the loop. With a page size of 100, sequences 1 to 100 are kept and reading
				// stops at the first row of sequence 101.
				if (isExport || (!isExport && seqNumber <= PAGE_SIZE)) {
					verboseSmryData = (VerboseSummaryData) VerboseSummaryData.ICLASS
							.create();
					verboseSmryData.setFieldName(fieldName);
					verboseSmryData.setFieldValue(fieldValue);
					verboseSmryData.setOccurenceCount(frequencycount);
					verboseSmryData.setRowNumber(seqNumber);
					IMFRuntime.getInstance().getIObjectInfo(verboseSmryData)
							.setIdentity(identifier);
					verboseDetails.add(verboseSmryData);
				} else {
					break;
				}

			}
			log.debug(IdpMsg.TIME_TAKEN_VERBOSE_RESULTS.getInfaMessage()
					.getMessageWithCode() + System.currentTimeMillis()
					+ " milliseconds");
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
		return verboseDetails;
	}

	/**
	 * Reads the generic verbose summary for one row identifier and keeps only the first PAGE_SIZE
	 * rows. The result has no ORDER BY, so the order is whatever the database returns.
	 */
	private List<VerboseSummaryData> getVerboseSummaryData(
			ResultsSummaryDetailFilter verboseFilter) {

		Session session = null;
		List<VerboseSummaryData> verboseDetails = new ArrayList<VerboseSummaryData>();
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			session = sessionFactory.openSession();
			int verbosePolicy = getVerbosePolicyType(verboseFilter
					.getVerbosePolicy());
			
			String schemaName = DbUtil.getPrefixWithSchemaName(targetConnectInfo);
			String sqlQuery = String.format(PROFILE_VERBOSE_SMRY,
					schemaName);
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setLong(1, verboseFilter.getProfileResultsIdentifier()
					.getProfileVersionKey());
			stmt.setLong(2, verboseFilter.getProfileResultsIdentifier()
					.getProfileRunKey());
			stmt.setLong(3, verboseFilter.getProfileResultsIdentifier()
					.getProfileFunctionKey());
			// Only the first entry of the row-identifier list is used, here and in the identifier
			// below. The list must not be empty, or get(0) throws.
			stmt.setInt(4, verboseFilter.getProfileResultsIdentifier()
					.getRowIdentifierList().get(0));
			stmt.setInt(5, verbosePolicy);
			stmt.setFetchSize(PAGE_SIZE);

			rs = stmt.executeQuery();

			VerboseSummaryDataIdentifier identifier = new VerboseSummaryDataIdentifier();
			identifier.setProfileVersionKey(verboseFilter
					.getProfileResultsIdentifier().getProfileVersionKey());
			identifier.setProfileRunKey(verboseFilter
					.getProfileResultsIdentifier().getProfileRunKey());
			identifier.setFunctionKey(verboseFilter
					.getProfileResultsIdentifier().getProfileFunctionKey());
			identifier.setRowIdentifier(verboseFilter
					.getProfileResultsIdentifier().getRowIdentifierList()
					.get(0));
			identifier.setVerboseType(verbosePolicy);

			long frequencycount = -1;
			long rowNumber = -1;
			long seqNumber = 0;
			String fieldName = null;
			String fieldValue = null;

			VerboseSummaryData verboseSmryData = null;

			while (rs.next()) {

				rowNumber = rs.getLong(1);
				fieldName = rs.getString(2);
				fieldValue = rs.getString(3);
				frequencycount = rs.getLong(4);
				// A counter, not DP_ROW_NUMBER, limits the page. The pre-increment makes row 1
				// count as 1, so with a page size of 100 exactly 100 rows are kept.
				if (++seqNumber <= PAGE_SIZE) {
					verboseSmryData = (VerboseSummaryData) VerboseSummaryData.ICLASS
							.create();
					verboseSmryData.setFieldName(fieldName);
					verboseSmryData.setFieldValue(fieldValue);

					// The null flag is set explicitly because a null value would otherwise look
					// the same as a value that is missing.
					if (fieldValue == null) {
						verboseSmryData.setFieldValueNull(true);
					} else {
						verboseSmryData.setFieldValueNull(false);
					}

					verboseSmryData.setOccurenceCount(frequencycount);
					verboseSmryData.setRowNumber(rowNumber);
					IMFRuntime.getInstance().getIObjectInfo(verboseSmryData)
							.setIdentity(identifier);
					verboseDetails.add(verboseSmryData);
				} else {
					break;
				}

			}
			log.debug(IdpMsg.TIME_TAKEN_VERBOSE_RESULTS.getInfaMessage()
					.getMessageWithCode() + System.currentTimeMillis()
					+ " milliseconds");
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		return verboseDetails;
	}

	/**
	 * Builds the extra predicate for the join query from the sequence numbers of null-valued rows.
	 * It runs on the caller's session and does not close it.
	 */
	private String generateInClauseforNullRows(
			JoinResultsDrilldownFilter verboseFilter, Session session) {

		ResultSet rs = null;
		PreparedStatement stmt = null;

		// A LinkedHashSet drops repeated sequence numbers but keeps their ascending query order.
		Set<Long> seqNumbers = new LinkedHashSet<Long>();
		StringBuilder inClause = new StringBuilder();
		try {
			int verbosePolicy = getVerbosePolicyType(verboseFilter
					.getVerbosePolicy());
			String schemaName = DbUtil.getPrefixWithSchemaName(targetConnectInfo);
			stmt = session.connection().prepareStatement(
					String.format(PROFILE_JOIN_VERBOSE_NULL_ROWS, schemaName));
			stmt.setLong(1, verboseFilter.getProfileResultsIdentifier()
					.getProfileVersionKey());
			stmt.setLong(2, verboseFilter.getProfileResultsIdentifier()
					.getProfileRunKey());
			stmt.setLong(3, verboseFilter.getProfileResultsIdentifier()
					.getProfileFunctionKey());
			stmt.setInt(4, verbosePolicy);
			stmt.setFetchSize(PAGE_SIZE);
			rs = stmt.executeQuery();

			// Collection stops once PAGE_SIZE distinct sequences are held, matching the page limit
			// the main join read applies.
			while (rs.next()) {
				seqNumbers.add(rs.getLong(1));
				if (seqNumbers.size() >= PAGE_SIZE) {
					break;
				}
			}

			// With no null rows, the predicate "AND 1 = 0" makes the main join query return
			// nothing instead of every row.
			if (seqNumbers.size() == 0) {
				return inClause.append("AND 1 = 0 ").toString();
			}

			inClause.append(" AND A.JOIN_SEQ_NUMBER IN ");
			inClause.append("(");
			for (Long seqNumber : seqNumbers) {
				inClause.append(seqNumber).append(",");
			}

			// This cuts off the trailing comma. For example, sequences 3 and 7 give " AND
			// A.JOIN_SEQ_NUMBER IN (3,7)".
			return inClause.subSequence(0, inClause.length() - 1) + ")";

		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
		}

	}

	/**
	 * ALL_ROWS always maps to 1, whatever its ordinal is. Every other policy maps to its enum
	 * ordinal. A null policy throws a NullPointerException at the equals call.
	 */
	private int getVerbosePolicyType(VerbosePolicy verbosePolicy) {

		if (verbosePolicy.equals(VerbosePolicy.ALL_ROWS))
			return 1;
		else {
			if (verbosePolicy == VerbosePolicy.ORPHAN_VALUES_MASTER) {
				return VerbosePolicy.ORPHAN_VALUES_MASTER.ordinal();
			} else if (verbosePolicy == VerbosePolicy.ORPHAN_VALUES_DETAIL) {
				return VerbosePolicy.ORPHAN_VALUES_DETAIL.ordinal();
			} else
				return verbosePolicy.ordinal();
		}
	}
	
	/**
	 * @return the targetConnectInfo
	 */
	public TargetConnectInfo getTargetConnectInfo() {
		return targetConnectInfo;
	}

	/**
	 * @param targetConnectInfo
	 *            the targetConnectInfo to set
	 */
	public void setTargetConnectInfo(TargetConnectInfo targetConnectInfo) {
		this.targetConnectInfo = targetConnectInfo;
	}
	
	/**
	 * Method to get aggregated result for DVC.
	 * 
	 * @param summaryDetailFilter
	 *            ResultsSummaryDetailFilter
	 * @param aggregateExpression
	 *            String
	 * @param aggregatePredicate
	 *            String
	 * @return Long
	 */
	public Long getValueFrequencyAggregatedStatistics(
			final ResultsSummaryDetailFilter summaryDetailFilter,
			final String aggregateExpression, String aggregatePredicate) {

		// Runs a single-value aggregate over the value-frequency rows of one version, run and
		// function, and returns the first column of the first row. It returns null when no row
		// comes back and 0 when that column is SQL NULL, as JDBC getLong does.
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Long count = null;
		
		// A non-empty predicate gets a leading AND so it can follow the FUNCTION_KEY condition.
		// For example, "FREQUENCY_COUNT > 1" becomes " AND FREQUENCY_COUNT > 1", while null or
		// empty adds nothing.
		if (null != aggregatePredicate && !aggregatePredicate.isEmpty()) {
			aggregatePredicate = aggregatePredicate.replace(aggregatePredicate,
					" AND " + aggregatePredicate);
		}
		
		try {
			session = sessionFactory.openSession();
			String schemaName = DbUtil.getPrefixWithSchemaName(targetConnectInfo);
			
			// Both the expression and the predicate go into the SQL text as they are given. Only
			// the three key values are bound as parameters.
			String sqlQuery = String.format(DVC_AGGREGATE_QUERY,
					aggregateExpression, schemaName, aggregatePredicate == null ? "" : aggregatePredicate);

			log.debug("Value Frequency Aggregate Query is:" + sqlQuery);
			stmt = session.connection().prepareStatement(sqlQuery);

			stmt.setLong(1, summaryDetailFilter.getProfileResultsIdentifier()
					.getProfileVersionKey());
			stmt.setLong(2, summaryDetailFilter.getProfileResultsIdentifier()
					.getProfileRunKey());
			stmt.setLong(3, summaryDetailFilter.getProfileResultsIdentifier()
					.getProfileFunctionKey());
			rs = stmt.executeQuery();

			/** Getting Aggregated Value. */
			if (rs.next()) {
				// Only the first row is read, so the expression should produce a single row.
				count = rs.getLong(1);
			}
		} catch (Exception e) {
			log.error(e.getCause());
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
		return count;
	}

	/**
	 * Method to get details for DVC Frequency result set.
	 * 
	 * @param summaryDetailFilter
	 *            ResultsSummaryDetailFilter
	 * @param frequencyFilter
	 *            String
	 * @param pageSize
	 *            int
	 * @return List<FieldVerboseSummaryData>
	 */
	public List<FieldVerboseSummaryData> getValueFrequencyResultsDetail(
			final ResultsSummaryDetailFilter summaryDetailFilter,
			final String frequencyFilter, final int pageSize) {

		// The schema slot is filled with an empty string here, so the query that reaches
		// getValueFrequencyVerboseSummary has no schema prefix and carries frequencyFilter as its
		// extra predicate. The sort and fallback rules of that method apply unchanged.
		String sqlQuery = String.format(PROFILE_FIELD_VERBOSE_DATA_ALL_ROWS_FILTER, "",
				frequencyFilter);
		log.debug("Value Frequency Detail Query is:" + sqlQuery);
		return getValueFrequencyVerboseSummary(summaryDetailFilter, sqlQuery,
				pageSize);
	}
}
