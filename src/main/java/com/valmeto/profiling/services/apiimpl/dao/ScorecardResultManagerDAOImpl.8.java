package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.profiling.services.util.ProfilingLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

public class ScorecardResultManagerDAOImpl implements ScorecardResultManagerDAO {

	private final ProfilingLogger log = ProfilingLogger
			.getLogger(ScorecardResultManagerDAOImpl.class);

	class HistoricResultsBuilder {

		class ResultManager {

			private ResultSet historicalResultSetWa;
			private boolean fetchedWaKeySize;
			private ResultSet waKeySizeResultSet;
			private ResultSet fieldKeyValueFreqResultSet;
			private FieldKeyValueFrequencyResults fieldKeyValueFrequencyResults;

			private ResultSet fieldKeyNameResultSet;
			private Map<Long, String> fieldKeyToFieldNamesMap;

			private ResultSet recordNameResultSet;
			private Map<Long, String> fieldKeyToRecordNameMap;

			private ResultSet validCountResultSet;
			private ResultSet totalCountResultSet;

			public void historicalResultscleanUpWa()
					throws SQLException {
				historicalResultSetWa.close();
				historicalResultSetWa.getStatement().close();
			}

			/**
			 * Fetches the wa_key_size from WA table.
			 * 
			 * @param currentSession
			 *            Current active session
			 */
			public void fetchWaKeySize(Session currentSession, String profileId) {
				if (!fetchedWaKeySize) {
					FetchWork fetchWork = new FetchWork();
					String fieldKeyValueFreqQuery = "SELECT  COUNT(*) AS WA_KEY_SIZE FROM    (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_WEIGHTED_AVG B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL";
					fetchWork.setQuery(addSchema(fieldKeyValueFreqQuery));
					log.debug("Query "
									+ addSchema(fieldKeyValueFreqQuery));
					fetchWork.setParameter(ParameterType.STRING,profileId);
					log.debug("Profile task ID "+ profileId);
					currentSession.doWork(fetchWork);

					waKeySizeResultSet = fetchWork.getResultSet();
					fetchedWaKeySize = true;
				}
			}

			/**
			 * Returns the next size value from WA_KEY_SIZE column.
			 * 
			 * @return The next size value from the WA_KEY_SIZE column.
			 * @throws SQLException
			 */
			public int getNextWaKeySize() throws SQLException {
				// safely executes sometimes the query would fetch
				// result. Then we will be at position -1. Hence this needs to
				// be done.
				if (waKeySizeResultSet.isBeforeFirst()) {
					waKeySizeResultSet.next();
				}
				return waKeySizeResultSet.getInt("WA_KEY_SIZE");
			}

			public void waSizecleanUp() throws SQLException {
				waKeySizeResultSet.close();
				waKeySizeResultSet.getStatement().close();
			}

			/**
			 * Checks if the current key has any results. This is done by
			 * running ResultSet.next().
			 * 
			 * @return Whether the current metric key has any results.
			 * @throws SQLException
			 */
			public boolean hasMoreFieldKeyValueFreqResults()
					throws SQLException {
				return fieldKeyValueFreqResultSet.next();
			}

			/**
			 * Given a field key the method fetches all the field_value's & the
			 * corresponding frequency counts and the field key. This is mainly
			 * used to populated the frequency values.
			 * 
			 * @param currentSession
			 *            The current hibernate session used to fetch the query.
			 * @param fieldKey
			 *            The field key for which the field value's & the
			 *            corresponding frequency counts are to be fetched.
			 * @param profileVersionKey
			 *            The corresponding (p & s) keys for the metric key.
			 * @param profileRunKey
			 *            The corresponding (p & s) keys for the metric key.
			 */
			public void fetchFieldKeyValueFreqResults(Session currentSession,
					long fieldKey, long profileVersionKey, long profileRunKey) {
				FetchWork fetchWork = new FetchWork();
				String fieldKeyValueFreqQuery = "SELECT FIELD_KEY, FIELD_VALUE, FREQUENCY_COUNT FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE FIELD_KEY = ? "
						+ "AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ?";
				fetchWork.setQuery(addSchema(fieldKeyValueFreqQuery));

				fetchWork.setParameter(ParameterType.LONG, fieldKey);
				fetchWork.setParameter(ParameterType.LONG, profileVersionKey);
				fetchWork.setParameter(ParameterType.LONG, profileRunKey);

				currentSession.doWork(fetchWork);

				fieldKeyValueFreqResultSet = fetchWork.getResultSet();
			}

			/**
			 * Gets the field_key, field_value, frequency_count of the current
			 * row. The same result object is reused on every call.
			 * 
			 * @return The field key, field value & frequency of the current row.
			 * @throws SQLException
			 */
			public FieldKeyValueFrequencyResults getNextFieldKeyValueFreqResults()
					throws SQLException {

				if (fieldKeyValueFrequencyResults == null) {
					fieldKeyValueFrequencyResults = new FieldKeyValueFrequencyResults();
				}

				fieldKeyValueFrequencyResults.setFieldKey(fieldKeyValueFreqResultSet.getLong("FIELD_KEY"));
				fieldKeyValueFrequencyResults.setFieldValue(fieldKeyValueFreqResultSet.getString("FIELD_VALUE"));
				fieldKeyValueFrequencyResults
						.setFrequency(fieldKeyValueFreqResultSet.getLong("FREQUENCY_COUNT"));

				return fieldKeyValueFrequencyResults;
			}
			public void fieldKeyValueFrequencyResultscleanUp()
					throws SQLException {
				fieldKeyValueFreqResultSet.close();
				fieldKeyValueFreqResultSet.getStatement().close();
			}

			/**
			 * Checks if the current key has any results. This is done by
			 * running ResultSet.next().
			 * 
			 * @return Whether the current metric key has any results.
			 * @throws SQLException
			 */
			public boolean hasMoreFieldKeyNameResults() throws SQLException {
				return fieldKeyNameResultSet.next();
			}

			/**
			 * Given a profile_version_key the method fetches
			 * all the corresponding field names & Keys
			 * 
			 * @param currentSession
			 *            The current hibernate session.
			 * @param profileVersionKey
			 *            The corresponding p key for the metric key.
			 * @param profileRunKey
			 *            The corresponding s key for the metric key.
			 * @throws SQLException 
			 */
			public void fetchFieldKeyNameResults(Session currentSession,
					long profileVersionKey, long profileRunKey) throws SQLException {
				FetchWork fetchWork = new FetchWork();
				String fieldKeyNamequery = "SELECT FIELD_KEY, FIELD_NAME FROM %1$sIDP_FIELD_VIEW "
						+ "WHERE FIELD_KEY IN (SELECT FIELD_KEY FROM %1$sIDP_FIELD_RUN WHERE PROFILE_VERSION_KEY = ?)";
				fetchWork.setQuery(addSchema(fieldKeyNamequery));
				log.debug("Query : "
								+ addSchema(fieldKeyNamequery));
				fetchWork.setParameter(ParameterType.LONG, profileVersionKey);

				log.debug("Profile Version Key : " +profileVersionKey);
				currentSession.doWork(fetchWork);
				fieldKeyNameResultSet = fetchWork.getResultSet();

				//init fieldKeyToFieldName.
				fieldKeyToFieldNamesMap = new HashMap<Long, String>();
				// populate the fieldKeyToFieldNamesMap.
				while (fieldKeyNameResultSet.next()) {
					fieldKeyToFieldNamesMap.put(fieldKeyNameResultSet
							.getLong("FIELD_KEY"), fieldKeyNameResultSet
							.getString("FIELD_NAME"));
				}
				log.debug("Cleaning up field key name result.");
				fieldKeyNameResultscleanUp();
				log.debug("Cleaned up field key name result.");
			}

			public Set<Long> fieldKeySet() {
				return fieldKeyToFieldNamesMap.keySet();
			}

			/**
			 * Get the field name associated with that particular field key.
			 * 
			 * @param fieldKey
			 *            The key whose name has to be obtained.
			 * @return The field name corresponding to the field key.
			 * @throws SQLException
			 */
			public String getFieldName(long fieldKey) throws SQLException {
				return fieldKeyToFieldNamesMap.get(fieldKey);
			}

			public void fieldKeyNameResultscleanUp() throws SQLException {
				fieldKeyNameResultSet.close();
				fieldKeyNameResultSet.getStatement().close();
			}
			
			
			/**
			 * Fetches the DBD name & with 
			 * the corresponding field key.
			 * @param currentSession
			 * @param profileVersionKey
			 * @throws SQLException 
			 */
			public void fetchRecordNameResults(Session currentSession,
					long profileVersionKey) throws SQLException {
				FetchWork fetchWork = new FetchWork();
				String dbdNamequery = "SELECT DISTINCT IRV.DBD_NAME, TEMP.FIELD_KEY FROM %1$sIDP_RECORD_VIEW IRV INNER JOIN " +
						"(SELECT DISTINCT RECORD_KEY, FIELD_KEY FROM %1$sIDP_FIELD_DEFN WHERE PROFILE_VERSION_KEY = ?) TEMP ON " +
						"(IRV.RECORD_KEY = TEMP.RECORD_KEY)";
				fetchWork.setQuery(addSchema(dbdNamequery));
				log.debug("Query "
								+ addSchema(dbdNamequery));
				fetchWork.setParameter(ParameterType.LONG, profileVersionKey);
				log.debug("Profile Version Key  " +profileVersionKey);
				currentSession.doWork(fetchWork);
				recordNameResultSet = fetchWork.getResultSet();

				//init fieldKeyToRecordNameMap.
				fieldKeyToRecordNameMap = new HashMap<Long, String>();
				// populate the fieldKeyToRecordNameMap.
				while (recordNameResultSet.next()){
					fieldKeyToRecordNameMap.put(recordNameResultSet
							.getLong("FIELD_KEY"), recordNameResultSet
							.getString("DBD_NAME"));
				}	
				log.debug("Cleaning up record  name results.");
				recordNameResultscleanUp();
				log.debug("Cleaned up record  name results.");
			}

			/**
			 * Get the record name associated with that particular field key.
			 * 
			 * @param fieldId
			 *            The field key whose DBD name has to be obtained.
			 * @return The DBD name corresponding to the field key
			 * @throws SQLException
			 */
			public String getDBDName(long fieldId) throws SQLException {
				return fieldKeyToRecordNameMap.get(fieldId);
			}

			private void recordNameResultscleanUp() throws SQLException {
				recordNameResultSet.close();
				recordNameResultSet.getStatement().close();
			}
			
			
			/**
			 * Given a field key the method fetches the count of valid values
			 * 
			 * @param currentSession
			 *            The current hibernate session used to fetch the query.
			 * @param csvStringOfValidValues
			 *            A string containing the list of valid values seperated by comma
			 * @param fieldKey
			 *            The field key for which the valid count is to be fetched.
			 * @param profileVersionKey
			 *            The corresponding (p & s) keys for the metric key.
			 * @param profileRunKey
			 *            The corresponding (p & s) keys for the metric key.
			 */
			public void fetchValidCount(Session currentSession, String csvStringOfValidValues, Long fieldKey,
					long profileVersionKey, long profileRunKey) {
				FetchWork fetchWork = new FetchWork();
				
				String query = new String("SELECT SUM (FREQUENCY_COUNT) VALID FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA " +
						"WHERE FIELD_KEY = ? "+ 
						"AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? ");
				
				StringBuilder stringBuilder = new StringBuilder(query);
				stringBuilder.append(" AND" + " (FIELD_VALUE IN (");			
				stringBuilder.append(csvStringOfValidValues);
				stringBuilder.append(")");
				stringBuilder.append(")");
				query = stringBuilder.toString();
				log.debug("Query  " + addSchema(query));
				fetchWork.setQuery(addSchema(query));
				
				//setting all the query parameters...
				fetchWork.setParameter(ParameterType.LONG, fieldKey);
				log.debug("Field key  " + fieldKey);
				fetchWork.setParameter(ParameterType.LONG, profileVersionKey);
				log.debug("Profile version key  " + profileVersionKey);
				fetchWork.setParameter(ParameterType.LONG, profileRunKey);
				log.debug("Profile run key " + profileRunKey);

				currentSession.doWork(fetchWork);

				validCountResultSet = fetchWork.getResultSet();
			}
			
			/**
			 * Given a field key the method fetches the count of nulls
			 * 
			 * @param currentSession
			 *            The current hibernate session used to fetch the query.
			 * @param fieldKey
			 *            The field key for which the null count is to be fetched.
			 * @param profileVersionKey
			 *            The corresponding (p & s) keys for the metric key.
			 * @param profileRunKey
			 *            The corresponding (p & s) keys for the metric key.
			 */
			public void computeNullCount(Session currentSession, Long fieldKey,
					long profileVersionKey, long profileRunKey) {
				FetchWork fetchWork = new FetchWork();
				
				String query = new String("SELECT SUM (FREQUENCY_COUNT) VALID FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA " +
						"WHERE FIELD_KEY = ? "+ 
						"AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? " +
						"AND FIELD_VALUE IS NULL ");
				
				StringBuilder stringBuilder = new StringBuilder(query);
				query = stringBuilder.toString();
				log.debug("Query  " + addSchema(query));
				fetchWork.setQuery(addSchema(query));
				
				//setting all the query parameters...
				fetchWork.setParameter(ParameterType.LONG, fieldKey);
				log.debug("Field key  " + fieldKey);
				fetchWork.setParameter(ParameterType.LONG, profileVersionKey);
				log.debug("Profile version key  " + profileVersionKey);
				fetchWork.setParameter(ParameterType.LONG, profileRunKey);
				log.debug("Profile run key " + profileRunKey);

				currentSession.doWork(fetchWork);

				validCountResultSet = fetchWork.getResultSet();
			}
			
			

			/**
			 * Returns the valid count
			 * 
			 * @return The valid count
			 * @throws SQLException
			 */
			public int getOnlyValidCount() throws SQLException {
				if (validCountResultSet.isBeforeFirst()) {
					validCountResultSet.next();
				}
				return validCountResultSet.getInt("VALID");
			}

			public void validCountResultCleanUp() throws SQLException {
				validCountResultSet.close();
				validCountResultSet.getStatement().close();
			}
			
			
			/**
			 * Given a field key the method fetches the total count
			 * 
			 * @param currentSession
			 *            The current hibernate session used to fetch the query.
			 * @param fieldKey
			 *            The field key for which the total count is to be fetched.
			 * @param profileVersionKey
			 *            The corresponding (p & s) keys for the metric key.
			 * @param profileRunKey
			 *            The corresponding (p & s) keys for the metric key.
			 */
			public void fetchTotalCount(Session currentSession, List<String> validValueStringList, Long fieldKey,
					long profileVersionKey, long profileRunKey) {
				FetchWork fetchWork = new FetchWork();
				String query = new String("SELECT TOTAL_SOURCE_ROWS AS TOTAL FROM %1$sIDP_SAMPLING_METRICS WHERE PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? and RECORD_KEY = (SELECT DISTINCT(RECORD_KEY) from %1$sIDP_FIELD_RUN WHERE FIELD_KEY = ?)");
				fetchWork.setQuery(addSchema(query));
				log.debug("Query "
								+ addSchema(query));
				fetchWork.setParameter(ParameterType.LONG, profileVersionKey);
				log.debug("Profile Version Key " +profileVersionKey);
				fetchWork.setParameter(ParameterType.LONG, profileRunKey);
				log.debug("Profile Run Key " +profileRunKey);
				fetchWork.setParameter(ParameterType.LONG, fieldKey);
				log.debug("Field Key " +fieldKey);
				currentSession.doWork(fetchWork);

				totalCountResultSet = fetchWork.getResultSet();
			}
			
			
			/**
			 * Returns the total count
			 * 
			 * @return The total count
			 * @throws SQLException
			 */
			public int getOnlyTotalCount() throws SQLException {
				if (totalCountResultSet.isBeforeFirst()) {
					totalCountResultSet.next();
				}
				return totalCountResultSet.getInt("TOTAL");
			}
			
			public void totalCountResultCleanUp() throws SQLException {
				totalCountResultSet.close();
				totalCountResultSet.getStatement().close();
			}
		}
		

		class FieldKeyValueFrequencyResults {
			private long fieldKey;
			private String fieldValue;
			private long frequency;

			public long getFieldKey() {
				return fieldKey;
			}

			public void setFieldKey(long fieldKey) {
				this.fieldKey = fieldKey;
			}

			public String getFieldValue() {
				return fieldValue;
			}

			public void setFieldValue(String fieldValue) {
				this.fieldValue = fieldValue;
			}

			public long getFrequency() {
				return frequency;
			}

			public void setFrequency(long frequency) {
				this.frequency = frequency;
			}
		}

		class MetricRunResults {
			private String dbdName;
			private String fieldName;
			private long fieldKey;
			private String metricName;
			private String scorecardIdentifier;
			private long profileRunKey;

			public String getDbdName() {
				return dbdName;
			}

			public void setDbdName(String dbdName) {
				this.dbdName = dbdName;
			}

			public String getFieldName() {
				return fieldName;
			}

			public void setFieldName(String fieldName) {
				this.fieldName = fieldName;
			}

			public long getFieldKey() {
				return fieldKey;
			}

			public void setFieldKey(long fieldKey) {
				this.fieldKey = fieldKey;
			}

			public String getMetricName() {
				return metricName;
			}

			public void setMetricName(String metricName) {
				this.metricName = metricName;
			}

			public long getProfileRunKey() {
				return profileRunKey;
			}

			public void setProfileRunKey(long profileRunKey) {
				this.profileRunKey = profileRunKey;
			}

			public String getScorecardIdentifier() {
				return scorecardIdentifier;
			}

			public void setScorecardIdentifier(String scorecardIdentifier) {
				this.scorecardIdentifier = scorecardIdentifier;
			}
		}

		class HistoricalKeys {
			private long profileVersionKey;
			private long profileRunKey;
			private Timestamp timeCreated;

			public long getProfileVersionKey() {
				return profileVersionKey;
			}

			private void setProfileVersionKey(long profileVersionKey) {
				this.profileVersionKey = profileVersionKey;
			}

			public long getProfileRunKey() {
				return profileRunKey;
			}

			private void setProfileRunKey(long profileRunKey) {
				this.profileRunKey = profileRunKey;
			}

			public Timestamp getTimeCreated() {
				return timeCreated;
			}

			private void setTimeCreated(Timestamp timeCreated) {
				this.timeCreated = timeCreated;
			}
		}

		class FetchWork implements Work {
			// inner class to fetch results of one query with a set of parameters.
			// Connection needs to be passed in.
			private ResultSet resultSet;
			private String query;
			private List<ParameterType> parameterTypeList;
			private List<Object> valueList;

			public void setQuery(String query) {
				this.query = query;
				this.parameterTypeList = new ArrayList<ParameterType>();
				this.valueList = new ArrayList<Object>();
			}

			public void setParameter(ParameterType parameterType, Object value) {
				this.parameterTypeList.add(parameterType);
				this.valueList.add(value);
			}

			private void setParameters(PreparedStatement preparedStatement)
					throws SQLException {
				// check if there are any parameters.
				if (parameterTypeList == null || parameterTypeList.size() == 0) {
					return;
				}
				for (int x = 0; x < parameterTypeList.size(); x++) {
					ParameterType parameterType = parameterTypeList.get(x);
					switch (parameterType) {
					case STRING: // index is x+1 because the JDBC arguments begin
									// at 1 & it is 0 based at x.
						preparedStatement.setString(x + 1,
								(String) valueList.get(x));
						break;
					case LONG: // index is x+1 because the JDBC arguments begin
								// at 1 & it is 0 based at x.
						preparedStatement.setLong(x + 1,
								(Long) valueList.get(x));
						break;
					default:
						break;
					}
				}
			}

			public void execute(Connection connection) throws SQLException {
				PreparedStatement preparedStatement = connection
						.prepareStatement(addSchema(getQuery()));
				preparedStatement
						.setFetchSize(50);
				setParameters(preparedStatement);
				resultSet = preparedStatement.executeQuery();
			}

			private String getQuery() {
				return query;
			}

			/**
			 * Checks whether the result set contains any next element or
			 * dead-ends,
			 * 
			 * @return boolean which states whether there are any more elements.
			 * @throws SQLException
			 */
			public boolean hasNextElement() throws SQLException {
				return resultSet.next();
			}

			public ResultSet getResultSet() {
				assert resultSet != null;
				return resultSet;
			}
		} // end of FetchWork class.
	}// end of HistoricResultsBuilder class.

	enum ParameterType {
		STRING, LONG
	}
}
