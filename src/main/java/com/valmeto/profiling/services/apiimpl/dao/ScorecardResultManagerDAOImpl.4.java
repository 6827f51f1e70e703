package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.profiling.services.api.ScorePersistException;
import com.valmeto.profiling.services.api.ScoreSummaryResultsException;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.ScorecardSummaryResult;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.jdbc.Work;

/**
 * Purges scorecard summary and weighted-average rows and builds historic scorecard results, using
 * Hibernate sessions and the default target connection for the schema prefix.
 */
public class ScorecardResultManagerDAOImpl implements ScorecardResultManagerDAO {
	private final ProfilingLogger log = ProfilingLogger.getLogger(ScorecardResultManagerDAOImpl.class); 

	private SessionFactory sessionFactory;
			
	private TargetConnectInfo defaultTargetConnection;


	/**
	 * Hibernate Work that runs the purge on the session's JDBC connection. It has two modes:
	 * purging a single run key, or purging chunked lists of run and version keys.
	 */
	class PurgeWork implements Work {

		private Date cutOffDate;
		private List<Long> runList;
		private List<Long> versionList;
		private long runKey;

		PurgeWork(long runKey) {
			this.runKey = runKey;
		}

		PurgeWork(java.util.Date cutOffDate, List<Long> runList, List<Long> versionList) {
			this.cutOffDate = cutOffDate;
			this.runList = runList;
			this.versionList = versionList;
			// -1 marks a purge over the given run and version keys
			this.runKey = -1;
		}
		
		public void execute(Connection conn) throws SQLException {
			
			if(runKey == -1) {
						
				String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
				QueryGenerator queryGenerator = new QueryGenerator(schemaName);
				List<String> rawQueries = queryGenerator.getQueries(cutOffDate);
				Statement statementForScoreSummaryResults = conn.createStatement();
				try {
					// With auto-commit off, every batch is committed once after the loop, or all
					// of them are rolled back.
					conn.setAutoCommit(false);
					int CHUNK_SIZE = getScorecardValidValueChunkSize();
					// The batch count comes from the run list alone. The version list is sliced
					// with the same counter and chunk size, so batch N pairs the Nth slice of each
					// list.
					int numberOfBatches = getNumberOfBatches(runList.size(),
							CHUNK_SIZE);
					for (int counter = 0; counter < numberOfBatches; counter++) {
						for (String rawQuery : rawQueries) {
							// The schema prefix was already filled in by getQueries, so only the
							// two key placeholders are replaced textually here.
							String query = rawQuery.replace("RUN_KEYS",
									getChunkOfProfileRunKeys(runList, counter,
											CHUNK_SIZE));
							query = query.replace("VERSION_KEYS",
									getChunkOfProfileVersionKeys(versionList,
											counter, CHUNK_SIZE));
							statementForScoreSummaryResults.execute(query);

						}
					}
					conn.commit();
				} catch (SQLException e) {
					// The connection is rolled back before rethrowing. The new SQLException
					// carries only the message, not the original exception.
					conn.rollback();
					log.error(e.getMessage());
					throw new SQLException(e.getMessage());
				} catch (Exception e) {
					conn.rollback();
					log.error(e.getMessage());
					throw new SQLException(e.getMessage());
				} finally {
					try {
						if (statementForScoreSummaryResults != null) {
							DbUtil.closeStatement(statementForScoreSummaryResults);
						}
					} catch (Exception e) {
						log.error(e.getLocalizedMessage());
						throw new SQLException(e.getMessage());
					}
				}
		
			} else {
				
				String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
				QueryGenerator queryGenerator = new QueryGenerator(schemaName);
				List<String> queries = queryGenerator.getQueries(runKey);
				Statement statementForScoreSummaryResults = conn.createStatement();
				try {
					conn.setAutoCommit(false);
					for(String query:queries){
						statementForScoreSummaryResults.execute(query);
					}
					conn.commit();
				} catch (SQLException e) {
					conn.rollback();
					log.error(e.getMessage());
					throw new SQLException(e.getMessage());
				} catch (Exception e) {
					conn.rollback();
					log.error(e.getMessage());
					throw new SQLException(e.getMessage());
				} finally {
					try {
						if (statementForScoreSummaryResults != null) {
							DbUtil.closeStatement(statementForScoreSummaryResults);
							// This branch also closes the connection it was handed. The
							// run-and-version branch leaves it open.
							conn.close();
						}
					} catch (Exception e) {
						log.error(e.getLocalizedMessage());
						throw new SQLException(e.getMessage());
					}
				}
				
				
			}
			
		}
		
		private String getChunkOfProfileVersionKeys(List<Long> profileVersionKeyList, int counter, int chunkSize){
			return convertListToCommaSeperatedString(profileVersionKeyList, ",", counter, chunkSize);
		}
		
		private String getChunkOfProfileRunKeys(List<Long> profileRunKeyList, int counter, int chunkSize){
			return convertListToCommaSeperatedString(profileRunKeyList, ",", counter, chunkSize);
		}
		
		/**
		 * Builds the delete statements. %1$s in each template is replaced with the schema prefix.
		 */
		class QueryGenerator{
			
			private final String schemaName;
			private final List<String> rawQueryList = new ArrayList<>();
			
			QueryGenerator(String schemaName){
				this.schemaName = schemaName;
				rawQueryList.add("DELETE FROM %1$sIDP_SCORE_SMRY_RES WHERE PROFILE_RUN_KEY IN (RUN_KEYS) AND PROFILE_VERSION_KEY IN (VERSION_KEYS)");
				rawQueryList.add("DELETE FROM %1$sIDP_WEIGHTED_AVG WHERE PROFILE_RUN_KEY IN (RUN_KEYS) AND PROFILE_VERSION_KEY IN (VERSION_KEYS)");
			}
			
			List<String> getQueries(long runKey){
				List<String> quries = new ArrayList<>();
				
				// runKey is a long, so concatenating it before format cannot add a % that format
				// would read.
				quries.add(String.format("DELETE FROM %1$sIDP_SCORE_SMRY_RES WHERE PROFILE_RUN_KEY = "+ runKey, schemaName));
				quries.add(String.format("DELETE FROM %1$sIDP_WEIGHTED_AVG WHERE PROFILE_RUN_KEY = "+runKey, schemaName));
				
				return quries;
			}
			
			List<String> getQueries(Date cutoffDate) {

				List<String> preparedQuries = new ArrayList<>();

				if (cutoffDate != null) {
					for (String rawQuery : rawQueryList) {
						StringBuilder queryBuilder = new StringBuilder(rawQuery);
						// The cutoff date is only checked for null and never goes into the SQL.
						// When it is set, the latest run per scorecard identifier is kept. The
						// clause is appended before format so that its %1$s gets the same schema
						// prefix.
						queryBuilder.append(" And PROFILE_RUN_KEY NOT IN (SELECT MAX (PROFILE_RUN_KEY) AS MAXPROFILERUNKEY FROM %1$sIDP_SCORE_SMRY_RES GROUP BY SCORECARD_IDENTIFIER)");
						preparedQuries.add(String.format(queryBuilder.toString(), schemaName));
					}
				} else {
					for (String rawQuery : rawQueryList) {
						preparedQuries.add(String.format(rawQuery, schemaName));
					}
				}
				return preparedQuries;
			}
		}
	}

	/**
	 * Ceiling division of the key count by the chunk size, e.g. 250 keys with a chunk size of 100
	 * give 3 batches. Zero keys give 0 batches, so no delete runs. A chunk size of 0 throws
	 * ArithmeticException.
	 */
	private int getNumberOfBatches(int numberOfKeys, int CHUNK_SIZE){

		int numberOfBatches = 1;
		boolean isCompletelyDivisible = numberOfKeys % CHUNK_SIZE == 0;
		if(isCompletelyDivisible){
			numberOfBatches = numberOfKeys / CHUNK_SIZE;
		} else {
			numberOfBatches = (numberOfKeys / CHUNK_SIZE) + 1;
		}
		return numberOfBatches;
	}

	private String convertListToCommaSeperatedString(List<? extends Object> arrayList, String delimiter, int counter, int chunkSize) {

		StringBuilder stringBuilder = new StringBuilder();
		// counter becomes the first index of the chunk and chunkSize its end bound, e.g. counter 2
		// with chunk size 100 covers indexes 200 to 299, cut off at the list size.
		counter = counter * chunkSize;
		chunkSize = chunkSize + counter;
		int arrayListSize = arrayList.size();
		for (; counter < chunkSize && counter < arrayListSize; counter++) {
			stringBuilder.append("'");

			// String values get their single quotes escaped
			Object object = arrayList.get(counter);
			if (object instanceof String) {
				String value = (String) object;
				// The run and version lists hold Longs, so they take the else branch and are
				// quoted as their toString.
				stringBuilder.append(value.replaceAll("'", "''"));
			} else {
				stringBuilder.append(arrayList.get(counter));
			}

			stringBuilder.append("'");
			// The delimiter goes only between values. Keys 5 and 7 in one chunk give '5','7'.
			if (counter < (chunkSize - 1) && counter < (arrayListSize - 1)) {
				stringBuilder.append(delimiter);
			}
		}
		return stringBuilder.toString();
	}

	@Override
	public void fetchHistoricalScorecardSummaryResults(Scorecard scorecard)
			throws ScoreSummaryResultsException, SQLException {
		
		Session session = sessionFactory.openSession();
		
		HistoricResultsBuilder historicResultsBuilder = new HistoricResultsBuilder();
    	try {
				historicResultsBuilder.buildHistoricResults(session, scorecard);
    	} catch (Throwable e) {
			log.error(e.getMessage());
			log.error(e.getCause());
			throw new ScoreSummaryResultsException(IdpMsg.UNABLE_TO_FETCH_SCORE_SUMMARY_RESULTS, new Object[]{e.getCause()});
		} finally {
			DbUtil.closeSession(session);
		}
	}
	
	/**
	 * Runs the same build as fetchHistoricalScorecardSummaryResults.
	 */
	@Override
	public void duplicateScorecardResults(Scorecard scorecard)
			throws ScoreSummaryResultsException, SQLException {

		Session session = sessionFactory.openSession();

		HistoricResultsBuilder historicResultsBuilder = new HistoricResultsBuilder();
		try {
			historicResultsBuilder.buildHistoricResults(session, scorecard);
		} catch (Throwable e) {
			log.error(e.getMessage());
			log.error(e.getCause());
			throw new ScoreSummaryResultsException(IdpMsg.UNABLE_TO_FETCH_SCORE_SUMMARY_RESULTS, new Object[] { e.getCause() });
		} finally {
			DbUtil.closeSession(session);
		}

	}

	@Override
	public void prsistHistoricalScorecardSummaryResults(List<ScorecardSummaryResult> scorecardSummaryResultList) throws ScorePersistException {
		
		try {
			for(ScorecardSummaryResult scorecardSummaryResult:scorecardSummaryResultList) {
				// A failed save is logged and skipped, so the remaining results are still saved
				// and no exception reaches the caller.
				try{
					saveScoreSummaryResults(scorecardSummaryResult);
				} catch (Throwable e) {
					log.error(e.getMessage());				
				}
			}
		} catch (Throwable e) {
			log.error(e.getMessage());	
			throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[] { e.getCause() });
		}
		
	}
	
	/**
	 * Collects historic summary results for one scorecard. previousProfileVersionKey starts at -1
	 * before any version has been seen.
	 */
	class HistoricResultsBuilder{
		
		private StatisticsManager statisticsManager;
		private List<ScorecardSummaryResult> scorecardSummaryResultList;
		private long previousProfileVersionKey = -1;

		HistoricResultsBuilder() {
			scorecardSummaryResultList = new ArrayList<>();
			statisticsManager = new StatisticsManager();
		}

		public List<ScorecardSummaryResult> getHistoricScorecardSummaryResults() {
			return scorecardSummaryResultList;
		}

		class MetricResultsInfo {
			private String dbdName;
			private String fieldName;
			private String metricName;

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
			
			public String getMetricName() {
				return metricName;
			}

			public void setMetricName(String metricName) {
				this.metricName = metricName;
			}
			
			/**
			 * Equality and hashCode use all three names. Each must be non-null before an instance
			 * is compared or hashed, or a NullPointerException is thrown.
			 */
			@Override
			public boolean equals(Object object) {
				
				boolean isEqual = false;
				if(object instanceof MetricResultsInfo){
					MetricResultsInfo metricResultsInfo = (MetricResultsInfo)object;
					if(dbdName.equals(metricResultsInfo.dbdName)
							&& fieldName.equals(metricResultsInfo.fieldName)
							&& metricName.equals(metricResultsInfo.metricName)) {
						isEqual = true;
					}
				}
				return isEqual;
			}
			
			@Override
			public int hashCode() {
				int result = 17;
				int dbdNameHashCode = dbdName.hashCode();
				result = 31 * result + dbdNameHashCode;
				int fieldNameHashCode = fieldName.hashCode();
				result = 31 * result + fieldNameHashCode;
				int metricNameHashCode = metricName.hashCode();
				result = 31 * result + metricNameHashCode;

				return result;
			}
		}
		
		class MetricMetadataInfo {
			private String metricIdentifier;
			private String groupName;
			private String groupIdentifier;

			public String getMetricIdentifier() {
				return metricIdentifier;
			}

			public void setMetricIdentifier(String metricIdentifier) {
				this.metricIdentifier = metricIdentifier;
			}

			public String getGroupName() {
				return groupName;
			}

			public void setGroupName(String groupName) {
				this.groupName = groupName;
			}

			public String getGroupIdentifier() {
				return groupIdentifier;
			}

			public void setGroupIdentifier(String groupIdentifier) {
				this.groupIdentifier = groupIdentifier;
			}
		}
		
		class MetricSummaryUpdateInfo {
			private long weightedAverageId;
			private long weight;
			private String metricIdentifier;
			private long fieldKey;
			private String metricName;
			private long profileRunKey;
			
			public long getProfileRunKey() {
				return profileRunKey;
			}

			public void setProfileRunKey(long profileRunKey) {
				this.profileRunKey = profileRunKey;
			}

			public String getMetricName() {
				return metricName;
			}

			public void setMetricName(String metricName) {
				this.metricName = metricName;
			}

			public long getFieldKey() {
				return fieldKey;
			}

			public void setFieldKey(long fieldKey) {
				this.fieldKey = fieldKey;
			}

			public long getWeightedAverageId() {
				return weightedAverageId;
			}

			public void setWeightedAverageId(long weightedAverageId) {
				this.weightedAverageId = weightedAverageId;
			}

			public long getWeight() {
				return weight;
			}

			public void setWeight(long weight) {
				this.weight = weight;
			}

			public String getMetricIdentifier() {
				return metricIdentifier;
			}

			public void setMetricIdentifier(String metricIdentifier) {
				this.metricIdentifier = metricIdentifier;
			}

			
		}
		
		class WeightedAverageInsertInfo {
	
			private long weightedAverageId;
			private String scorecardIdentifier;
			private long profleVersionKey;			
			private long profileRunKey;
			private String name;
			/**
			 * weightedAverage, type and weight have no setters, so they always keep 0, "Group" and
			 * 0.
			 */
			private double weightedAverage = (double) 0;
			private String type = "Group";
			private long weight = 0;
			private String groupIdentifier;

			public long getWeightedAverageId() {
				return weightedAverageId;
			}

			public void setWeightedAverageId(long weightedAverageId) {
				this.weightedAverageId = weightedAverageId;
			}

			public String getScorecardIdentifier() {
				return scorecardIdentifier;
			}

			public void setScorecardIdentifier(String scorecardIdentifier) {
				this.scorecardIdentifier = scorecardIdentifier;
			}

			public long getProfleVersionKey() {
				return profleVersionKey;
			}

			public void setProfleVersionKey(long profleVersionKey) {
				this.profleVersionKey = profleVersionKey;
			}

			public long getProfileRunKey() {
				return profileRunKey;
			}

			public void setProfileRunKey(long profileRunKey) {
				this.profileRunKey = profileRunKey;
			}

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			public double getWeightedAverage() {
				return weightedAverage;
			}

			public String getType() {
				return type;
			}
			
			public long getWeight() {
				return weight;
			}

			public String getGroupIdentifier() {
				return groupIdentifier;
			}

			public void setGroupIdentifier(String groupIdentifier) {
				this.groupIdentifier = groupIdentifier;
			}

			/**
			 * Instances are equal when their groupIdentifier matches, so a hash set keeps one
			 * entry per group. groupIdentifier must be set first.
			 */
			@Override
			public boolean equals(Object object) {
				
				if (!(object instanceof WeightedAverageInsertInfo))
					return false;				
				
				if (groupIdentifier.equals((((WeightedAverageInsertInfo) object).groupIdentifier))) {
					return true;
				} else {
					return false;
				}

			}

			@Override
			public int hashCode() {
				return groupIdentifier.hashCode();
			}
			
		}
		
	}
		
}
