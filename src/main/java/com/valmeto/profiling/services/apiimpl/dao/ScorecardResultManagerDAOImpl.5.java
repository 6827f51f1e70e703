package com.valmeto.profiling.services.apiimpl.dao;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.api.ScorePersistException;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.persist.scorecard.Score;
import com.valmeto.profiling.services.model.persist.scorecard.ScoreGroup;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

public class ScorecardResultManagerDAOImpl implements
		ScorecardResultManagerDAO {
	
	private final ProfilingLogger log = ProfilingLogger
			.getLogger(ScorecardResultManagerDAOImpl.class);
	
	/**
	 * Migrates the stored results of every past run of a scorecard to the weighted-average model.
	 * For each run, it inserts one IDP_WEIGHTED_AVG row per group seen and updates each matching
	 * IDP_SCORE_SMRY_RES row to point at it.
	 */
	class HistoricResultsBuilder {
		
		/**
		 * The scorecard-side identity of a metric and its group, looked up from a result row.
		 */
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
		
		/**
		 * PVK, PRK and creation time of one historical run.
		 */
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
		
		/**
		 * Works run by run. Results are read through ResultManager, and each run's changes are
		 * written in their own transaction through session.doWork.
		 */
		public void buildHistoricalResultsForWeightedAverage(Session session,
				Scorecard scorecard) throws SQLException, ScorePersistException {
			
			log.debug("Migrating scorecard " + scorecard.getName() + "...");
			
			ResultManager resultManager = new ResultManager();
			
			// Only the first profile task is used. An empty task list throws here.
			String profileIdForScorecard = IMFRuntime
					.getInstance()
					.identityToString(
							IMFRuntime
									.getInstance()
									.getIObjectInfo(
											scorecard.getProfileTasks().get(0))
									.getIdentity());
			log.debug("Profile task ID " +  profileIdForScorecard);
			List<ScoreGroup> groupList = scorecard.getGroups();

			log.debug("Fetching the number of scorecard runs ");
			resultManager.fetchWaKeySize(session, profileIdForScorecard);
			log.debug("Fetched the number of scorecard runs ");
			
			log.debug("Getting the number of scorecard runs.");
			int numberOfRuns = resultManager.getNextWaKeySize();
			log.debug("Scorecard was run N times. N = " + numberOfRuns);
			
			resultManager.waSizecleanUp();

			// Reserve one WA_KEY per group for every run
			int incremenetAmount = groupList.size() * numberOfRuns; 
			log.debug("Incrementing the WA_KEY counter in IDP_SEQ_KEYS ");
			// The loop below hands out consecutive ids from weightedAvgId, one for each group the
			// first time it appears in a run. For example, 3 groups and 4 runs reserve 12 keys.
			long weightedAvgId = getKey(incremenetAmount, "WA_KEY");
			log.debug("Incremented the WA_KEY counter in IDP_SEQ_KEYS by " + incremenetAmount);
			log.debug("Current WA_KEY " + weightedAvgId);

			// Keyed by datasource identity, field name and metric name so that run results can be
			// matched back to scorecard metrics. A metric with the same triple as an earlier one
			// replaces that entry.
			Map<MetricResultsInfo, MetricMetadataInfo> resultsToMetadataMap = new HashMap<>();
			
			for (ScoreGroup group : groupList) {
				for (Score metric : group.getScores()) {
					String dbdName = ProfileCommonUtility
							.getDatasourceIdentity(metric.getScoreField()
									.getProfileableRecord());
					String fieldName = metric.getScoreField().getName();
					
					MetricResultsInfo metricResultsInfo = new MetricResultsInfo();
					metricResultsInfo.setDbdName(dbdName);
					metricResultsInfo.setFieldName(fieldName);
					metricResultsInfo.setMetricName(metric.getName());
					
					MetricMetadataInfo metricMetadataInfo = new MetricMetadataInfo();
					metricMetadataInfo.setMetricIdentifier(getIdentityString(metric));
					metricMetadataInfo.setGroupName(group.getName());
					metricMetadataInfo.setGroupIdentifier(getIdentityString(group));
					
					resultsToMetadataMap.put(metricResultsInfo, metricMetadataInfo);
					
				}
			}
			
			log.debug("Fetching historical PVK and PRK ");
			resultManager.fetchHistoricalResultsWa(session,
					profileIdForScorecard);
			log.debug("Fetched historical PVK and PRK ");
			
			Map<String, Long> groupIdToWaKeyMap = new HashMap<>();
			
			while(resultManager.hasMoreHistoricalResultsWa()) {
				
				HistoricalKeys historicalKeys = resultManager
						.getNextHistoricalResultWa();
				
				long profleVersionKey = historicalKeys.getProfileVersionKey();
				long profileRunKey = historicalKeys.getProfileRunKey();
				
				log.debug("Migrating scorecard " + scorecard.getName() + " for PVK " + profleVersionKey + " and PRK "+ profileRunKey);

				resultManager.fetchMetricRunResults(session, profileIdForScorecard, profileRunKey);
				
				List<MetricSummaryUpdateInfo> metricSummaryUpdateInfoList = new ArrayList<>();

				Set<WeightedAverageInsertInfo> weightedAverageInsertInfoSet = new HashSet<>();

				while (resultManager.hasMoreMetricRunResults()) {
					
					MetricRunResults metricRunResults = resultManager
							.getNextMetricRunResult();

					String dbdName = metricRunResults.getDbdName();
					String fieldName = metricRunResults.getFieldName();
					long fieldKey = metricRunResults.getFieldKey();
					String scorecardIdentifier = metricRunResults.getScorecardIdentifier();
					String metricName = metricRunResults.getMetricName();
					
					MetricResultsInfo metricResultsInfo = new MetricResultsInfo();
					metricResultsInfo.setDbdName(dbdName);
					metricResultsInfo.setFieldName(fieldName);
					metricResultsInfo.setMetricName(metricName);
					
					MetricMetadataInfo metricMetadataInfo = resultsToMetadataMap
							.get(metricResultsInfo);
					
					// Result rows whose datasource, field and metric name match no metric of the
					// current scorecard get no weighted-average id and no update.
					if (metricMetadataInfo == null) {
						continue;
					}
					
					String groupIdentifier = metricMetadataInfo.getGroupIdentifier();
					String groupName = metricMetadataInfo.getGroupName();
					String metricIdentifier = metricMetadataInfo.getMetricIdentifier();
					
					WeightedAverageInsertInfo weightedAverageInsertInfo = new WeightedAverageInsertInfo();
					weightedAverageInsertInfo.setGroupIdentifier(groupIdentifier);
					// Only the group identifier is set before the add. The remaining fields are
					// filled only when the set reports a new element, so the first result row of a
					// group in a run defines that group's weighted-average row.
					if (weightedAverageInsertInfoSet
							.add(weightedAverageInsertInfo)) {
						
						weightedAverageInsertInfo.setName(groupName);
						weightedAverageInsertInfo.setProfileRunKey(profileRunKey);
						weightedAverageInsertInfo.setProfleVersionKey(profleVersionKey);
						weightedAverageInsertInfo.setScorecardIdentifier(scorecardIdentifier);
						weightedAverageInsertInfo.setWeightedAverageId(weightedAvgId);
						
						// Post-increment stores the current id for this group and then moves to
						// the next id.
						groupIdToWaKeyMap.put(groupIdentifier, weightedAvgId++);
						
					}
					
					MetricSummaryUpdateInfo metricSummaryUpdateInfo = new MetricSummaryUpdateInfo();
					// The map outlives the run loop, but the first row of each group in this run
					// overwrites its entry, so later rows of that group get this run's key.
					metricSummaryUpdateInfo.setWeightedAverageId(groupIdToWaKeyMap.get(groupIdentifier));
					// Migrated metric rows are linked to their group with weight 0.
					metricSummaryUpdateInfo.setWeight(0);
					metricSummaryUpdateInfo.setMetricIdentifier(metricIdentifier);
					metricSummaryUpdateInfo.setFieldKey(fieldKey);
					metricSummaryUpdateInfo.setMetricName(metricName);
					metricSummaryUpdateInfo.setProfileRunKey(profileRunKey);
					metricSummaryUpdateInfoList.add(metricSummaryUpdateInfo);
					
				}
	
				resultManager.historicalMetricRunResultsCleanup();

				// A new Work is made for each run and captures that run's list and set. Each run
				// commits on its own, so runs already migrated stay committed if a later run
				// fails.
				class DBUpdater implements Work {
					public void execute(Connection connection)
							throws SQLException {
						try {
							log.debug("Firing update and insert quries in IDP_SCORE_SMRY_RES and IDP_WEIGHTED_AVG");
							persistWeightedAverageData(connection,
									metricSummaryUpdateInfoList,
									weightedAverageInsertInfoSet);
							log.debug("Updated IDP_SCORE_SMRY_RES and IDP_WEIGHTED_AVG");
						} catch (ScorePersistException e) {
							log.error(e.getLocalizedMessage());
							// Work.execute can only throw SQLException, so the persistence failure
							// is rewrapped here.
							throw new SQLException(e.getCause());
						}
					}
				}
				
				session.doWork(new DBUpdater());
				
			}
			
			resultManager.historicalResultscleanUpWa();
			
		}
		
		/**
		 * Writes one run's changes on the given connection: the summary-row updates first, then
		 * the weighted-average inserts, in one transaction.
		 */
		private void persistWeightedAverageData(Connection connection,
				List<MetricSummaryUpdateInfo> metricSummaryUpdateInfoList,
				Set<WeightedAverageInsertInfo> weightedAverageInsertInfoSet) throws ScorePersistException {
			
			String query;
			PreparedStatement updateStatement = null, insertStatement = null;
			int jdbcBatchSize = getJDBCBatchSize();
			int numberOfInsters = 0, numberOfInstersInWeightedAverage = 0;
			try {
				// Auto-commit is off so a run's updates and inserts commit together, or are rolled
				// back together by the handlers below.
				connection.setAutoCommit(false);
				
				String updateSql = addSchema("UPDATE %1$sIDP_SCORE_SMRY_RES"
						+ " SET "
						+ "WEIGHTED_AVG_ID = ?"
						+ ", "
						+ "WEIGHT = ?"
						+ ", "
						+ "METRIC_IDENTIFIER = ?"
						+ " "
						+ "WHERE "
						+ "FIELD_KEY = ?"
						+ " AND "
						+ "PROFILE_RUN_KEY = ?"
						+ " AND "
						+ "SCORE_NAME = ?");

				query = "Query " + updateSql;
				log.debug(query);
				
				updateStatement = connection.prepareStatement(updateSql);

				// The nine positional values must follow the column order of IDP_WEIGHTED_AVG,
				// matching parameters 1 to 9 below.
				String insterSql = addSchema("INSERT INTO %1$sIDP_WEIGHTED_AVG VALUES (?,?,?,?,?,?,?,?,?)");

				insertStatement = connection.prepareStatement(insterSql);
				
				for (MetricSummaryUpdateInfo metricSummaryUpdateInfo : metricSummaryUpdateInfoList) {

					updateStatement.setLong(1, metricSummaryUpdateInfo.getWeightedAverageId());
					log.debug("Weighted average Id " + metricSummaryUpdateInfo.getWeightedAverageId());
					updateStatement.setLong(2, metricSummaryUpdateInfo.getWeight());
					log.debug("Weight " + metricSummaryUpdateInfo.getWeight());
					updateStatement.setString(3, metricSummaryUpdateInfo.getMetricIdentifier());
					log.debug("Metric Identifier " + metricSummaryUpdateInfo.getMetricIdentifier());
					
					updateStatement.setLong(4, metricSummaryUpdateInfo.getFieldKey());
					log.debug("Field Key " + metricSummaryUpdateInfo.getFieldKey());
					updateStatement.setLong(5, metricSummaryUpdateInfo.getProfileRunKey());
					log.debug("Profile Run Key " + metricSummaryUpdateInfo.getProfileRunKey());
					updateStatement.setString(6, metricSummaryUpdateInfo.getMetricName());
					log.debug("Metric Name " + metricSummaryUpdateInfo.getMetricName());
					
					updateStatement.addBatch();
					numberOfInstersInWeightedAverage++;
					// Full batches are sent early to bound the number of pending statements. The
					// remainder goes at the final executeBatch. For example, with a batch size of
					// 100 and 250 rows, batches are sent at 100 and 200, and the last 50 are sent
					// later. Nothing is committed before connection.commit().
					if(numberOfInstersInWeightedAverage % jdbcBatchSize == 0) {
						log.debug("Reached JDBC batch size for WA insetrs. jdbcBatchSize = " + jdbcBatchSize);
						updateStatement.executeBatch();
						log.debug("Executed batch.");
					}

				}
				
				query = "Query " + insterSql;
				log.debug(query);

				for (WeightedAverageInsertInfo weightedAverageInsertInfo : weightedAverageInsertInfoSet) {
					
					insertStatement.setLong(1, weightedAverageInsertInfo.getWeightedAverageId());
					log.debug("Weighted average Id " + weightedAverageInsertInfo.getWeightedAverageId());
					insertStatement.setString(2, weightedAverageInsertInfo.getScorecardIdentifier());
					log.debug("Scorecard Identifier " + weightedAverageInsertInfo.getScorecardIdentifier());
					insertStatement.setLong(3, weightedAverageInsertInfo.getProfleVersionKey());
					log.debug("Profile Verison Key " + weightedAverageInsertInfo.getProfleVersionKey());
					insertStatement.setLong(4, weightedAverageInsertInfo.getProfileRunKey());
					log.debug("Profile Run Key " + weightedAverageInsertInfo.getProfileRunKey());
					insertStatement.setString(5, weightedAverageInsertInfo.getName());
					log.debug("Name " + weightedAverageInsertInfo.getName());
					insertStatement.setDouble(6, weightedAverageInsertInfo.getWeightedAverage());
					log.debug("Weighted average " + weightedAverageInsertInfo.getWeightedAverage());
					insertStatement.setString(7, weightedAverageInsertInfo.getType());
					log.debug("Type " + weightedAverageInsertInfo.getType());
					insertStatement.setLong(8, weightedAverageInsertInfo.getWeight());
					log.debug("Weight " + weightedAverageInsertInfo.getWeight());
					insertStatement.setString(9, weightedAverageInsertInfo.getGroupIdentifier());
					log.debug("Group Identifier " + weightedAverageInsertInfo.getGroupIdentifier());
					
					insertStatement.addBatch();
					numberOfInsters++;
					if(numberOfInsters % jdbcBatchSize == 0) {
						log.debug("Reached JDBC batch size for ISSR insetrs. jdbcBatchSize = " + jdbcBatchSize);
						insertStatement.executeBatch();
						log.debug("Executed batch.");
					}
					
				}
				
				log.debug("Executing update batch.");
				updateStatement.executeBatch();
				log.debug("Executed update batch.");
				log.debug("Executing insert batch.");
				insertStatement.executeBatch();
				log.debug("Executed insert batch.");
				log.debug("Commiting.");
				connection.commit();
				log.debug("Commited.");

			} catch (BatchUpdateException be) {
				try {
					connection.rollback();
					log.debug("Rolled back.");
					log.error(be.getMessage());
					log.error(be.getCause());
					throw new ScorePersistException (IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{be.getMessage()});
				} catch (SQLException sqle) {
					log.error(sqle.getMessage());
					throw new ScorePersistException (IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{sqle.getCause()});

				}
			} catch (SQLException e) {
				try {
					connection.rollback();
					log.debug("Rolled back.");
					log.error(e.getMessage());
					log.error(e.getCause());
					throw new ScorePersistException (IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{e.getMessage()});

				} catch (SQLException sqle) {
					log.error(sqle.getMessage());
					throw new ScorePersistException (IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{sqle.getCause()});
				}
			} catch (Exception e) {
				try {
					connection.rollback();
					log.debug("Rolled back.");
					log.error(e.getMessage());
					log.error(e.getCause());
					throw new ScorePersistException (IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{e.getMessage()});

				} catch (SQLException sqle) {
					log.error(sqle.getMessage());
					throw new ScorePersistException (IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{sqle.getCause()});
				}
			} finally {
				// An exception thrown from this block replaces any exception already leaving the
				// try block.
				try {
					if (updateStatement != null)
						DbUtil.closeStatement(updateStatement);

					if (insertStatement != null)
						DbUtil.closeStatement(insertStatement);

				} catch (Exception e) {
					log.error(e.getLocalizedMessage());
					throw new ScorePersistException (IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{e.getMessage()});
				}
			}

		}
	}

}
