/*
 * Loads drilldown rows from stored verbose profiling results. Given a staged drilldown filter, it
 * finds the source rows whose value in the profiled field meets the filter and returns the stored
 * field values of those rows, at most one page of them. getResultsDrilldownDetails opens a
 * Hibernate session, counts the version's fields and then dispatches on the function type. The
 * value-frequency path filters exactly in SQL. The pattern path narrows rows with SQL LIKE and
 * then confirms each value with a Java regex. Both paths look up the field key, record key and
 * source id, collect matching row numbers and pass them to getVerboseDetailData, which reads and
 * groups the fields of each row.
 */
package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.FilterColumnValue;
import com.valmeto.profiling.services.model.FilterRowDetails;
import com.valmeto.profiling.services.model.ProfileResultsIdentifier;
import com.valmeto.profiling.services.model.StagedResultsDrilldownFilter;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.verbose.ProfileableFieldDetail;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseDetailData;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseIFactory;
import com.valmeto.profiling.services.model.persist.resultview.sourceview.ProfileableFieldView;
import com.valmeto.profiling.services.model.persist.resultview.sourceview.SourceviewIFactory;
import com.valmeto.profiling.services.util.DPProperties;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Keeps no per-call state beyond the two injected collaborators and the logger, so once both
 * setters have run the same instance can serve repeated drilldown calls.
 */
public class ProfileVerboseDetailDAO {

	/**
	 * Source of the session opened for each drilldown call; getResultsDrilldownDetails
	 * dereferences it, so setSessionFactory must run first.
	 */
	private SessionFactory sessionFactory;

	/**
	 * Supplies the schema prefix put in front of every IDP_ table name and the database type that
	 * turns on the Oracle and SQL Server handling; it must be set before any query runs.
	 */
	private TargetConnectInfo targetConnectInfo;

	private final ProfilingLogger log = ProfilingLogger
			.getLogger(ProfileVerboseDetailDAO.class);

	/**
	 * %1$s is the schema prefix and %2$s the row-number IN list from getRowNumberListAsInClause.
	 * Joining to IDP_FIELD_VIEW on FIELD_KEY adds the field name. ORDER BY DP_ROW_NUMBER keeps
	 * each row's fields next to each other, which the grouping in getVerboseDetailData relies on.
	 */
	protected static final String PROFILE_VERBOSE_DATA = " SELECT B.DP_ROW_NUMBER, "
			+ "B.FIELD_VALUE, C.FIELD_NAME    "
			+ "FROM  %1$sIDP_VERBOSE_FIELD_DTL_RES B, %1$sIDP_FIELD_VIEW C    "
			+ "WHERE  B.SOURCE_ID = ? AND B.FIELD_KEY = C.FIELD_KEY AND %2$s "
			+ "  ORDER BY B.DP_ROW_NUMBER";

	private static final String FETCH_RECORD_KEY_FOR_RECORD_FUNCTIONS = "select recordDefImpl.identifier from ProfileableRecordViewDefinitionImpl recordDefImpl, ProfileableRecordViewImpl recordView "
			+ "where "
			+ "recordDefImpl.identifier.tableKey = recordView.persistentIdentifier and "
			+ "recordDefImpl.identifier.profileVersionKey = :version and "
			+ "recordView.recordName = :recordName";

	/**
	 * HQL giving the table key of the field run result for one version, run and function;
	 * fetchRecordKey uses it as the record key for field functions.
	 */
	private static final String FETCH_RECORD_KEY_FOR_FIELD_FUNCTIONS = " select fieldRun.identifier.tableKey from FieldRunFunctionResultImpl fieldRun "
			+ " where  fieldRun.identifier.profileVersionKey =  :profileVersionKey and "
			+ "  fieldRun.identifier.profileRunKey = :profileRunKey and "
			+ " fieldRun.identifier.functionKey = :functionKey ";

	/**
	 * Same lookup as the record-key query but selecting the column key, which both fetchFieldKey
	 * overloads return as the field key.
	 */
	private static final String FETCH_FIELD_KEY = " select fieldRun.identifier.columnKey from FieldRunFunctionResultImpl fieldRun "
			+ " where  fieldRun.identifier.profileVersionKey =  :profileVersionKey and "
			+ "  fieldRun.identifier.profileRunKey = :profileRunKey and "
			+ " fieldRun.identifier.functionKey = :functionKey ";

	/**
	 * Maps a version, run and record key to the source id that keys the verbose detail rows; the
	 * three placeholders are bound in that order.
	 */
	private static final String FETCH_SOURCE_ID = " select source_id from %1$sIDP_VERBOSE_SOURCE_MAP where profile_version_key = ? and "
			+ "profile_run_key = ? and record_key = ?";

	/**
	 * Read once at class load from the drilldown_page_size property, defaulting to 100 and trimmed
	 * first; a non-numeric value makes parseInt throw during class initialisation.
	 */
	private static final int PAGE_SIZE = Integer.parseInt(DPProperties
			.getInstance().getProperty("drilldown_page_size",
					"100").trim());

	public void setSessionFactory(SessionFactory factory) {
		sessionFactory = factory;
	}

	/**
	 * Returns an unconfigured instance; both setters must be called before any query method.
	 */
	public static ProfileVerboseDetailDAO newInstance() {
		return new ProfileVerboseDetailDAO();
	}

	public void setTargetConnectInfo(TargetConnectInfo targetConnectInfo) {
		this.targetConnectInfo = targetConnectInfo;
	}

	/**
	 * Opens one session for the whole call and chooses the row-selection strategy by function
	 * type: DVC filters on exact values, DOMAIN_INF on shape patterns. Any SQL failure arrives as
	 * a DataAccessException after the session is closed.
	 */
	public List<VerboseDetailData> getResultsDrilldownDetails(
			StagedResultsDrilldownFilter stagedDrilldownFilter,
			VerboseInternalFilter internalFilter) {

		List<VerboseDetailData> verboseDetailList = null;

		Session session = sessionFactory.openSession();
		// Counted once per call and passed down so getVerboseDetailData can cap its result at one
		// page of rows times the number of fields.
		int columnCount = getColumnCount(session, stagedDrilldownFilter);

		try {
			FunctionType functionType = stagedDrilldownFilter
					.getFunctionType();
			switch (functionType) {
			case DVC:
				verboseDetailList = this.fetchVerboseDataForValueFrequency(
						session, columnCount, stagedDrilldownFilter);
				break;
			case DOMAIN_INF:
				verboseDetailList = this.fetchVerboseDataForPattern(session,
						columnCount, stagedDrilldownFilter, internalFilter);
				break;
			case REF_INT_ANAL:
				break;
			default:
				assert (false);
			}

		} finally {
			// Closing in finally releases the session after either path, including when a
			// DataAccessException propagates.
			DbUtil.closeSession(session);
		}

		return verboseDetailList;
	}

	/**
	 * Counts the field definitions of the filter's profile version with a plain JDBC statement on
	 * the session's connection; String.format only fills in the schema prefix.
	 */
	private int getColumnCount(Session session,
			StagedResultsDrilldownFilter drilldownFilter) {

		ResultSet rs = null;
		Statement stmt = null;
		int columnCount = 0;
		try {

			stmt = session.connection().createStatement();
			String schemaName = DbUtil
					.getPrefixWithSchemaName(targetConnectInfo);

			String sql = "SELECT COUNT(*) AS COL_COUNT FROM %1$sIDP_FIELD_DEFN WHERE PROFILE_VERSION_KEY = "
					+ drilldownFilter.getProfileResultsIdentifier()
							.getProfileVersionKey();
			rs = stmt.executeQuery(String.format(sql, schemaName));
			// A query that returns no row leaves the count at 0.
			if (rs.next()) {
				columnCount = rs.getInt(1);
			}

		} catch (SQLException e) {
			log.error(e);
			// SQL failures are logged and rethrown as DataAccessException, which no method here
			// declares, so callers see no checked exception.
			throw new DataAccessException(e,
					IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
		}

		return columnCount;
	}

	/**
	 * Runs FETCH_FIELD_KEY for the filter's version, run and function, and returns the first
	 * column key, or 0 when the query finds nothing; the pattern path uses this overload.
	 */
	private long fetchFieldKey(Session session,
			StagedResultsDrilldownFilter verboseFilter) {

		long fieldKey = 0L;

		Query query = session.createQuery(FETCH_FIELD_KEY);

		query.setParameter("profileVersionKey", verboseFilter
				.getProfileResultsIdentifier().getProfileVersionKey());
		query.setParameter("profileRunKey", verboseFilter
				.getProfileResultsIdentifier().getProfileRunKey());
		query.setParameter("functionKey", verboseFilter
				.getProfileResultsIdentifier().getProfileFunctionKey());

		List result = query.list();

		Iterator iterator = result.iterator();
		if (iterator.hasNext()) {
			Object columnKey = iterator.next();
			fieldKey = (Long) columnKey;
		}

		return fieldKey;
	}

	/**
	 * Looks up the source id of the verbose rows for the filter's version and run and the given
	 * record key; only the first row is read, and 0 comes back when no mapping exists.
	 */
	private long fetchSourceId(Session session,
			StagedResultsDrilldownFilter verboseFilter, long recordKey) {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		long columnId = 0;
		try {
			String schemaName = DbUtil
					.getPrefixWithSchemaName(targetConnectInfo);
			stmt = session.connection().prepareStatement(
					String.format(FETCH_SOURCE_ID, schemaName));

			stmt.setLong(1, verboseFilter.getProfileResultsIdentifier()
					.getProfileVersionKey());
			stmt.setLong(2, verboseFilter.getProfileResultsIdentifier()
					.getProfileRunKey());
			stmt.setLong(3, recordKey);

			rs = stmt.executeQuery();

			if (rs.next()) {
				columnId = rs.getLong(1);
			}

		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessException(e,
					IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
		}

		return columnId;
	}

	/**
	 * Same lookup as the filter-based overload, taking the identifier directly; the
	 * value-frequency path uses it.
	 */
	private long fetchFieldKey(Session session,
			ProfileResultsIdentifier resultsIdentifier) {

		long fieldKey = 0L;

		Query query = session.createQuery(FETCH_FIELD_KEY);

		query.setParameter("profileVersionKey",
				resultsIdentifier.getProfileVersionKey());
		query.setParameter("profileRunKey",
				resultsIdentifier.getProfileRunKey());
		query.setParameter("functionKey",
				resultsIdentifier.getProfileFunctionKey());

		List result = query.list();

		Iterator iterator = result.iterator();
		if (iterator.hasNext()) {
			Object columnKey = iterator.next();
			fieldKey = (Long) columnKey;
		}

		return fieldKey;
	}

	/**
	 * Identifier-based twin of the source-id lookup above, with the same bind order and the same 0
	 * result when nothing matches.
	 */
	private long fetchSourceId(Session session,
			ProfileResultsIdentifier resultsIdentifier, long recordKey) {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		long columnId = 0;
		try {
			String schemaName = DbUtil
					.getPrefixWithSchemaName(targetConnectInfo);
			stmt = session.connection().prepareStatement(
					String.format(FETCH_SOURCE_ID, schemaName));

			stmt.setLong(1, resultsIdentifier.getProfileVersionKey());
			stmt.setLong(2, resultsIdentifier.getProfileRunKey());
			stmt.setLong(3, recordKey);

			rs = stmt.executeQuery();

			if (rs.next()) {
				columnId = rs.getLong(1);
			}

		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessException(e,
					IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
		}

		return columnId;
	}

	/**
	 * For DVC and DOMAIN_INF it runs the field-function HQL. The loop overwrites recordKey on each
	 * result, so the last table key in the list wins. It stays -1 when the query is empty or for
	 * REF_INT_ANAL.
	 */
	private long fetchRecordKey(Session session,
			StagedResultsDrilldownFilter drilldownFilter) {

		long recordKey = -1L;
		FunctionType functionType = drilldownFilter.getFunctionType();
		switch (functionType) {
		case DVC:
		case DOMAIN_INF:

			Query query = session.createQuery(FETCH_RECORD_KEY_FOR_FIELD_FUNCTIONS);

			query.setParameter("profileVersionKey", drilldownFilter
					.getProfileResultsIdentifier().getProfileVersionKey());
			query.setParameter("profileRunKey", drilldownFilter
					.getProfileResultsIdentifier().getProfileRunKey());
			query.setParameter("functionKey", drilldownFilter
					.getProfileResultsIdentifier().getProfileFunctionKey());

			List result = query.list();

			for (Iterator iterator = result.iterator(); iterator.hasNext();) {
				Object tableKey = iterator.next();
				recordKey = (Long) tableKey;
			}

			break;
		case REF_INT_ANAL:
			break;
		default:
			assert (false);
		}
		return recordKey;
	}

	/**
	 * Exact-match path: the WHERE text from getWhereClause selects at most PAGE_SIZE row numbers
	 * of the field within the source, and then the full rows are loaded.
	 */
	private List<VerboseDetailData> fetchVerboseDataForValueFrequency(
			Session session, int columnCount,
			StagedResultsDrilldownFilter drilldownFilter) {

		List<VerboseDetailData> verboseData = Collections.EMPTY_LIST;
		List<Integer> rowNumbers = new ArrayList();

		long fieldKey = fetchFieldKey(session,
				drilldownFilter.getProfileResultsIdentifier());
		long recordKey = fetchRecordKey(session, drilldownFilter);
		long sourceId = fetchSourceId(session,
				drilldownFilter.getProfileResultsIdentifier(), recordKey);

		// %1$s is the schema prefix and %2$s the optional filter condition; the first two
		// placeholders are the source id and field key.
		String fectchSatisfyingRows = " SELECT A.DP_ROW_NUMBER "
				+ " FROM  %1$sIDP_VERBOSE_FIELD_DTL_RES A "
				+ " WHERE A.SOURCE_ID = ? AND A.FIELD_KEY = ? %2$s ";

		ResultSet rs = null;
		PreparedStatement pStmt = null;
		String schemaName = DbUtil.getPrefixWithSchemaName(targetConnectInfo);
		List<String> whereValues = new ArrayList<String>();
		// whereValues is filled in the same order as the ? markers appear in the clause, which the
		// binding loop below depends on.
		String whereClause = getWhereClause(drilldownFilter, whereValues);
		// An empty clause adds no condition, so every row of the field qualifies. Otherwise the
		// parentheses stop the clause's ORs from binding with the ANDs before it.
		if (!whereClause.isEmpty()) {
			whereClause = " AND (" + whereClause + ")";
		}
		try {
			pStmt = session.connection().prepareStatement(
					String.format(fectchSatisfyingRows, schemaName,
							whereClause));
			pStmt.setLong(1, sourceId);
			pStmt.setLong(2, fieldKey);
			// Filter values start at index 3 because indexes 1 and 2 hold the source id and field
			// key.
			int paramIndex = 3;
			for (String whereValue : whereValues) {
				pStmt.setString(paramIndex++, whereValue);
			}
			// The SQL filter is exact here, so capping rows in the statement yields one page
			// directly.
			pStmt.setMaxRows(PAGE_SIZE);
			pStmt.setFetchSize(PAGE_SIZE);

			rs = pStmt.executeQuery();

			while (rs.next()) {
				rowNumbers.add(rs.getInt(1));
			}

			// getVerboseDetailData runs only when rows matched, since an empty IN list would leave
			// the query ending in a bare AND; otherwise the empty list constant is returned.
			if (rowNumbers.size() > 0) {
				verboseData = getVerboseDetailData(session, drilldownFilter,
						columnCount, rowNumbers, sourceId);
			}

		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessException(e,
					IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(pStmt);
		}

		return verboseData;
	}

	/**
	 * Pattern path: every filter value is a shape such as "XX-99", or the special values "Others"
	 * or "NULL". SQL preselects candidate rows with OR-ed conditions, and each fetched value is
	 * then checked in Java until a page of matches is collected.
	 */
	private List<VerboseDetailData> fetchVerboseDataForPattern(Session session,
			int columnCount, StagedResultsDrilldownFilter verboseFilter,
			VerboseInternalFilter internalFilter) {

		List<VerboseDetailData> verboseData = Collections.EMPTY_LIST;
		List<Integer> rowNumbers = new ArrayList();

		StringBuilder fetchSatisfyingRows = new StringBuilder();

		fetchSatisfyingRows
				.append(" SELECT DP_ROW_NUMBER, FIELD_VALUE  FROM %1$sIDP_VERBOSE_FIELD_DTL_RES  ")
				.append(" WHERE SOURCE_ID = ? AND FIELD_KEY = ?  AND ");

		fetchSatisfyingRows.append("(");

		int index = 0;
		List<String> filterDataList = new ArrayList(1);
		List<String> likeValues = new ArrayList<String>();
		// All column values of all filter rows are flattened into one list, and each becomes one
		// OR alternative.
		for (FilterRowDetails rowDetail : verboseFilter.getFilterValue()
				.getFilterRows()) {
			for (FilterColumnValue colValue : rowDetail.getColValues()) {
				filterDataList.add(colValue.getValue());
			}
		}

		for (String data : filterDataList) {
			// "Others" adds the always-true 1 > 0, so every row of the field is fetched and the
			// decision is left to the check against internalFilter's patterns below.
			if ("Others".equals(data)) {
				fetchSatisfyingRows.append(" 1 > 0 ");
				index++;
				if (index != filterDataList.size()) {
					fetchSatisfyingRows.append(" OR ");
				}
				continue;
			} else if ("NULL".equals(data)) {
				fetchSatisfyingRows.append("FIELD_VALUE ").append("IS ")
						.append("NULL");
				index++;
				if (index != filterDataList.size()) {
					fetchSatisfyingRows.append(" OR ");
				}
				continue;
			}
			// X and 9 each become the single-character LIKE wildcard '_', and other characters
			// stay as they are; for example "XX-99" becomes "__-__".
			StringBuilder likePattern = new StringBuilder();
			for (int i = 0; i < data.length(); i++) {
				Character c = data.charAt(i);

				if (c == 'X' || c == '9') {
					likePattern.append("_");
				} else {
					likePattern.append(c);
				}
			}

			fetchSatisfyingRows.append("FIELD_VALUE LIKE ?");
			likeValues.add(likePattern.toString());
			index++;
			// index counts the values handled so far, so " OR " goes between alternatives but not
			// after the last one.
			if (index != filterDataList.size()) {
				fetchSatisfyingRows.append(" OR ");
			}

		}

		fetchSatisfyingRows.append(")");

		boolean isNullPatternPresent = false;
		boolean isOthersPatternPresent = false;
		// Shapes are compiled again as regexes because '_' accepts any character, while the regex
		// needs letters for X and digits for 9.
		List<Pattern> compiledPatterns = new ArrayList();
		for (String data : filterDataList) {
			if ("Others".equals(data)) {
				isOthersPatternPresent = true;
				continue;
			} else if ("NULL".equals(data)) {
				isNullPatternPresent = true;
				continue;
			}
			String javaPattern = this.getJavaPatternString(data);
			Pattern compiledPattern = Pattern.compile(javaPattern);
			compiledPatterns.add(compiledPattern);
		}

		// With no filter values at all the built SQL holds an empty "()" and is never run; the
		// empty list is returned.
		if (compiledPatterns.size() == 0 && !isNullPatternPresent
				&& !isOthersPatternPresent) {
			return verboseData;
		}

		ResultSet rs = null;
		PreparedStatement pStmt = null;
		// The key lookups run only after the early return, so an empty filter costs no queries.
		long fieldKey = fetchFieldKey(session, verboseFilter);
		long recordKey = fetchRecordKey(session, verboseFilter);
		long sourceId = fetchSourceId(session, verboseFilter, recordKey);
		String schemaName = DbUtil.getPrefixWithSchemaName(targetConnectInfo);

		try {
			pStmt = session.connection().prepareStatement(
					String.format(fetchSatisfyingRows.toString(), schemaName));
			pStmt.setLong(1, sourceId);
			pStmt.setLong(2, fieldKey);
			int paramIndex = 3;
			for (String likeValue : likeValues) {
				pStmt.setString(paramIndex++, likeValue);
			}
			// Only the fetch size is set: SQL can return rows that the regex later rejects, so a
			// row cap here could cut the page short.
			pStmt.setFetchSize(PAGE_SIZE);

			rs = pStmt.executeQuery();

			String columnValue = null;
			int rowNumber = 0;
			while (rs.next()) {
				rowNumber = rs.getInt(1);
				columnValue = rs.getString(2);

				// A row is kept if any compiled shape matches; the break stops the same row from
				// being added again for a later shape.
				for (Pattern compiledPattern : compiledPatterns) {
					if (columnValue != null
							&& compiledPattern.matcher(columnValue).matches()) {
						rowNumbers.add(rowNumber);
						break;
					}
				}

				if (isNullPatternPresent && columnValue == null) {
					rowNumbers.add(rowNumber);
				}

				// Under "Others" a row is kept when its value fits none of internalFilter's
				// patterns. For example, with patterns ["99", "NULL"] the value "AB" is kept,
				// while "12" and null are not.
				if (isOthersPatternPresent) {
					boolean matchesAPattern = false;
					List<String> patterns = internalFilter.getPatterns();
					for (String pattern : patterns) {
						// A "NULL" entry counts as a match only for a null value; for any other
						// value the loop moves on to the next pattern.
						if ("NULL".equalsIgnoreCase(pattern)) {
							if (columnValue != null) {
								continue;
							}

						} else {
							String javaPattern = this
									.getJavaPatternString(pattern);
							Pattern compiledPattern = Pattern
									.compile(javaPattern);

							// A null value never matches a shape pattern, so it is only claimed by
							// a "NULL" entry.
							if (columnValue == null
									|| !compiledPattern.matcher(columnValue)
											.matches()) {
								continue;
							}
						}

						matchesAPattern = true;
						break;
					}
					if (matchesAPattern == false) {
						rowNumbers.add(rowNumber);
					}
				}

				// Stops reading once a page of row numbers is collected, since the statement
				// itself is not row-capped.
				if (rowNumbers.size() >= PAGE_SIZE) {
					break;
				}
			}

			if (rowNumbers.size() > 0) {
				verboseData = getVerboseDetailData(session, verboseFilter,
						columnCount, rowNumbers, sourceId);
			}

		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessException(e,
					IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(pStmt);
		}

		return verboseData;
	}

	/**
	 * Loads all stored fields of the given row numbers for one source and builds one
	 * VerboseDetailData per distinct row number. Each value is converted to its field's type.
	 */
	private List<VerboseDetailData> getVerboseDetailData(Session session,
			StagedResultsDrilldownFilter drilldownFilter, int columnCount,
			List rowNumbers, long sourceId) {

		List<VerboseDetailData> verboseDetails = new ArrayList<VerboseDetailData>();

		ResultSet rs = null;
		PreparedStatement pStmt = null;
		String schemaName = DbUtil.getPrefixWithSchemaName(targetConnectInfo);
		String dbType = ProfileCommonUtility.getDbType(targetConnectInfo
				.getConnectInfo());

		Map<String, String> columnFieldMap = ProfileCommonUtility
				.getColumnFieldMap(drilldownFilter.getProfileableRecord());

		try {
			pStmt = session.connection().prepareStatement(
					String.format(PROFILE_VERBOSE_DATA, schemaName,
							getRowNumberListAsInClause(rowNumbers)));

			pStmt.setLong(1, sourceId);
			// Each source row yields one result row per field, so the cap is page size times field
			// count; for example 100 rows and 5 fields allow 500 rows.
			pStmt.setMaxRows(PAGE_SIZE * columnCount);
			pStmt.setFetchSize(PAGE_SIZE * columnCount);

			rs = pStmt.executeQuery();

			VerboseDetailData detailData = null;

			long prevRowNumber = 0L;
			long currRowNumber = 0L;

			while (rs.next()) {
				currRowNumber = rs.getLong(1);

				// A new detail object starts whenever the row number changes. This groups
				// correctly only because the query orders by DP_ROW_NUMBER.
				if (currRowNumber != prevRowNumber) {
					detailData = VerboseIFactory.I_INSTANCE
							.createVerboseDetailData();
					verboseDetails.add(detailData);
					prevRowNumber = currRowNumber;
				}

				ProfileableFieldDetail fieldDetail = VerboseIFactory.I_INSTANCE
						.createProfileableFieldDetail();

				ProfileableFieldView fieldView = SourceviewIFactory.I_INSTANCE
						.createProfileableFieldView();
				fieldView.setFieldName(rs.getString(3));

				Object objVal = null;
				// On Oracle a stored fixed marker string is turned back into an empty value.
				// getWhereClause writes the same marker in place of a single-space filter value.
				if ("Oracle".equals(dbType)
						&& (rs.getString(2) != null)
						&& (rs.getString(2)
								.equals("*#^@!$$&*%`ORA_EMPTY~`*$%#~"))) {
					objVal = ProfileCommonUtility.getColumnValueByFieldType("",
							columnFieldMap.get(fieldView.getFieldName()));
					fieldDetail.setFieldValue(objVal);
				} else {
					// The field name from column 3 selects the field type in columnFieldMap, and
					// ProfileCommonUtility converts the raw string by that type.
					objVal = ProfileCommonUtility
							.getColumnValueByFieldType(rs.getString(2),
									columnFieldMap.get(fieldView.getFieldName()));
					fieldDetail.setFieldValue(objVal);
				}

				fieldDetail.setProfileableFieldView(fieldView);
				detailData.getVerboseFieldDetails().add(fieldDetail);

			}

		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessException(e,
					IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(pStmt);
		}

		return verboseDetails;
	}

	/**
	 * Builds the row-number condition for PROFILE_VERBOSE_DATA; for example [3, 7, 12] gives "
	 * B.DP_ROW_NUMBER IN (3,7,12)". Callers pass only non-empty lists.
	 */
	private String getRowNumberListAsInClause(List rowNumbers) {
		StringBuilder inClause = new StringBuilder();
		if (rowNumbers.size() > 0) {
			inClause.append(" B.DP_ROW_NUMBER IN (");
			for (int i = 0; i < rowNumbers.size(); i++) {
				inClause.append(rowNumbers.get(i));
				if (i != rowNumbers.size() - 1) {
					inClause.append(",");
				}
			}
			inClause.append(")");
		}
		return inClause.toString();
	}

	private String getWhereClause(StagedResultsDrilldownFilter drilldownFilter) {
		return getWhereClause(drilldownFilter, new ArrayList<String>());
	}

	/**
	 * Turns the filter rows into SQL over alias A and appends each bind value to bindValues in
	 * marker order. Columns within a row are joined by AND, and rows are joined by OR. With the
	 * scorecard inverse flag the rows are joined by AND and each test is negated.
	 */
	private String getWhereClause(StagedResultsDrilldownFilter drilldownFilter,
			List<String> bindValues) {
		String dbType = ProfileCommonUtility.getDbType(targetConnectInfo
				.getConnectInfo());

		StringBuilder clause = new StringBuilder();

		String join = " OR ";
		boolean appendNullCheckForNonMatchingDrilldown = true;

		if (null != drilldownFilter.getScorecardResultsFilterInfo()
                && drilldownFilter.getScorecardResultsFilterInfo().isIsInverse()) {
			join = " AND ";
		}
		// An inverse filter with no rows excludes nothing, so no condition is returned and the
		// caller keeps all rows.
		if (null != drilldownFilter.getScorecardResultsFilterInfo()
                && drilldownFilter.getScorecardResultsFilterInfo().isIsInverse()
                && drilldownFilter.getFilterValue().getFilterRows().isEmpty()) {
			return "";
		}

		if (null != drilldownFilter.getFilterValue()) {
			for (FilterRowDetails rowDetail : drilldownFilter.getFilterValue()
					.getFilterRows()) {
                            if (clause.length() > 0) {
                                    clause.append(join);
                            }
                            StringBuilder subClause = new StringBuilder();
                            for (FilterColumnValue colValue : rowDetail.getColValues()) {

                                    // The replacement writes into the caller's filter object, so
                                    // the marker value stays in the filter after this call.
                                    if ("Oracle".equals(dbType) && !colValue.isIsNull()
                                                    && colValue.getValue().equals(" ")) {
                                            colValue.setValue("*#^@!$$&*%`ORA_EMPTY~`*$%#~");
                                    }
                                    if (subClause.length() > 0) {
                                            subClause.append(" AND ");
                                    }

                                    // A null filter value needs no bind value; it also clears the
                                    // flag, because the clause then already tests for null.
                                    if (colValue.isIsNull()) {
                                            appendNullCheckForNonMatchingDrilldown = false;
                                        if (null != drilldownFilter.getScorecardResultsFilterInfo() && drilldownFilter.getScorecardResultsFilterInfo().isIsInverse()) {
                                            subClause.append(" A.FIELD_VALUE IS NOT NULL ");
                                        } else {
                                            subClause.append(" A.FIELD_VALUE IS NULL ");
                                        }
                                    } else {
                                            // For example, a normal filter with rows "A" and "B"
                                            // gives " (A.FIELD_VALUE  = ? ) OR  (A.FIELD_VALUE  =
                                            // ? )" with binds A and B.
                                            subClause.append(" (A.FIELD_VALUE ");
                                            if (null != drilldownFilter.getScorecardResultsFilterInfo() && drilldownFilter.getScorecardResultsFilterInfo().isIsInverse()) {
                                                subClause.append(" != ");
                                            } else {
                                                 subClause.append(" = ");
                                            }
                                    subClause.append("?").append(" )");
                                    bindValues.add(colValue.getValue());
                                    }
                            }
                            clause.append(subClause.toString());
			}
		}

		// For an inverse filter with no null value, a null field is treated as non-matching too.
		// For example, rows "A" and "B" become "( (A.FIELD_VALUE  != ? ) AND  (A.FIELD_VALUE  != ?
		// ) OR (A.FIELD_VALUE IS NULL))".
		if (null != drilldownFilter.getScorecardResultsFilterInfo() && drilldownFilter.getScorecardResultsFilterInfo().isIsInverse() && appendNullCheckForNonMatchingDrilldown) {
			clause.insert(0, "(");
			clause.append(" OR (A.FIELD_VALUE IS NULL)").append(")");
		}

		return clause.toString();
	}

	private String getValues(String colValue, boolean isNumeric) {

		StringBuilder csFilterValues = new StringBuilder("");
		String prefix = "";
		if("MSSqlServer".equals(ProfileCommonUtility.getDbType(targetConnectInfo.getConnectInfo())))
		{
			prefix = "N";
		}

		if (null != colValue) {
			String value = colValue;

			if (!isNumeric && null != value && value.contains("'")) {

				value = value.replace("'", "''");
			}
			if (isNumeric) {
				csFilterValues.append(value).append(",");
			} else {
				csFilterValues.append(prefix).append("'").append(value)
						.append("'").append(",");
			}
			if (csFilterValues.toString().trim().equals("")) {
				return "";
			}
			return csFilterValues.substring(0, csFilterValues.length() - 1);
		} else {
			return "";
		}
	}

	/**
     * This method is used for getting the java pattern string from a string.
     */
    private String getJavaPatternString(String aString) {

        // Any Unicode letter or combining mark; each run of X in the shape becomes this class with
        // a repeat count.
        final String ALPHA = "[\\p{L}\\p{M}]";

        /**
         * Pattern for numeric. [\\p{N}] is used for Unicode character for
         * Number.
         */
        final String NUMBER = "[\\p{N}]";

        // Holds the current run of identical characters, so its size is the run length when the
        // run ends.
        Stack<Character> stack = new Stack<Character>();

        StringBuffer javaPattern = new StringBuffer();

        // Each time the character changes, the finished run is emitted as one class with a count.
        // For example, "XX-99" gives [\p{L}\p{M}]{2}[\-]{1}[\p{N}]{2}.
        for (int i = 0; i < aString.length(); i++) {
            Character c = aString.charAt(i);
            if ((!stack.isEmpty()) && (stack.peek() != c)) {
                Character topCharacter = stack.peek();

                if (topCharacter == 'X') {
                    javaPattern.append(ALPHA).append("{").append(stack.size()).append("}");
                } else if (topCharacter == '9') {
                    javaPattern.append(NUMBER).append("{").append(stack.size()).append("}");
                } else {
                    // Characters other than X and 9 are backslash-escaped inside a bracket class,
                    // so "-" becomes [\-]{1}.
                    javaPattern.append("[\\").append(topCharacter).append("]").append("{").append(stack.size())
                            .append("}");
                }

                stack.clear();
                stack.push(c);
            } else {
                stack.push(c);
            }
        }
        // The last run has no following character to trigger its output, so it is flushed here; an
        // empty input yields an empty pattern.
        if (!stack.isEmpty()) {
            Character topCharacter = stack.peek();
            if (topCharacter == 'X') {
                javaPattern.append(ALPHA).append("{").append(stack.size()).append("}");
            } else if (topCharacter == '9') {
                javaPattern.append(NUMBER).append("{").append(stack.size()).append("}");
            } else {
                javaPattern.append("[\\").append(topCharacter).append("]").append("{").append(stack.size())
                        .append("}");
            }

            stack.clear();
        }
        return javaPattern.toString();
    }
}
