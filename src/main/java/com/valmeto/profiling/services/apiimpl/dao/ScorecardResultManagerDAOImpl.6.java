package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.imf.icore.IIdentity;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.api.ScorePersistException;
import com.valmeto.profiling.services.model.persist.result.ScoreGroupResult;
import com.valmeto.profiling.services.model.persist.result.ScoreSummaryResult;
import com.valmeto.profiling.services.model.persist.result.ScorecardIdentifier;
import com.valmeto.profiling.services.model.persist.result.ScorecardSummaryResult;
import com.valmeto.profiling.services.model.persist.scorecard.Score;
import com.valmeto.profiling.services.model.persist.scorecard.ScoreGroup;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.profiling.services.util.ProfilingLogger;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.hibernate.Session;

@SuppressWarnings("unchecked")
public class ScorecardResultManagerDAOImpl implements
		ScorecardResultManagerDAO {

	private final ProfilingLogger log = ProfilingLogger
			.getLogger(ScorecardResultManagerDAOImpl.class);

	/*
	 * This class builds
	 * com.valmeto.profiling.services.model.persist.result.
	 * ScorecardSummaryResult
	 */
	class HistoricResultsBuilder {

		private List<ScorecardSummaryResult> scorecardSummaryResultList;

		/**
		 * -1 means no version key has been handled yet, so the first historical run always counts
		 * as a new version key. The field keeps its value across calls to buildHistoricResults.
		 */
		private long previousProfileVersionKey = -1;

		/* Profile version key, profile run key and creation time of one historical run */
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
		 * Builds one ScorecardSummaryResult for each historical run of the scorecard's profile.
		 * Results are persisted every FLUSH_THRESHOLD runs, and once more after the last run.
		 */
		public void buildHistoricResults(Session session, Scorecard scorecard)
				throws SQLException, ScorePersistException {
			// Variables used for building ScorecardSummaryResults
			double validPercentage = 0.0, scoreValue = 0;

			log.debug("Migrating scorecard " + scorecard.getName() + "...");

			// Used as a modulus in flushThresholdIsReached, so it must be non-zero.
			int FLUSH_THRESHOLD = getFlushThreshold(scorecard);
			log.debug("FLUSH_THRESHOLD " + FLUSH_THRESHOLD);

			// -- Initalize ResultManager which will be used to perform various queries
			ResultManager resultManager = new ResultManager();

			// -- Fetch the Profile Id associated with the scorecard
			String profileIdForScorecard = IMFRuntime.getInstance()
					.identityToString(
							IMFRuntime
									.getInstance()
									.getIObjectInfo(
											scorecard.getProfileTasks().get(0))
									.getIdentity());

			// -- Get the historic results like Profile Version Key, Profile Run
			// Key, etc. for an Profile Id.
			resultManager.fetchHistoricalResults(session, profileIdForScorecard);

			log.debug("Fetched historical results.");

			int counter = 0;

			// Scorecard result
			while (resultManager.hasMoreHistoricalResults()) {
				HistoricalKeys historicalKeys = resultManager
						.getNextHistoricalResult();
				long profileVersionKey = historicalKeys.getProfileVersionKey();
				log.debug("Profile Version Key " + profileVersionKey);
				long profileRunKey = historicalKeys.getProfileRunKey();
				log.debug("Profile Run Key " + profileRunKey);

				log.debug("Migrating scorecard " + scorecard.getName()
							+ "for PVK  " + profileVersionKey + "and PRK "
							+ profileRunKey);

				Timestamp timeCreated = historicalKeys.getTimeCreated();
				log.debug("Time Created " + timeCreated);

				String scorecardIdentifierString = IMFRuntime.getInstance()
						.identityToString(
								IMFRuntime.getInstance()
										.getIObjectInfo(scorecard)
										.getIdentity());
				log.debug("Scorecard Identifier " + scorecardIdentifierString);
				ScorecardIdentifier scorecardIdentifier = ProfileUtil
						.getScorecardIdentifier(scorecardIdentifierString);

				ScorecardSummaryResult scorecardSummaryResult = (ScorecardSummaryResult) ScorecardSummaryResult.ICLASS
						.create();

				scorecardSummaryResult
						.setProfileVersionKey(profileVersionKey);
				scorecardSummaryResult.setProfileRunKey(profileRunKey);
				scorecardSummaryResult
						.setScorecardIdentifier(scorecardIdentifier);
				scorecardSummaryResult.setScorecardName(scorecard.getName());

				//-- List of ScoreSummaryResult.
				// - A ScoreSummaryResult represents a metric within the scorecard
				List<ScoreSummaryResult> scoreSummaryResultList = new ArrayList<ScoreSummaryResult>();

				//--Stores the group name vs list of score summary results.
				Map<String, List<ScoreSummaryResult>> groupNameToScoreSummaryListMap = new HashMap<String, List<ScoreSummaryResult>>();

				// Field key and name results are fetched again only when the version key differs
				// from the last one processed. Later runs with the same version key reuse the
				// fetched set.
				if (isProfileVersionKeyChanged(profileVersionKey)) {
					log.debug("Profile Version Key Changed.");
					log.debug("Fetching Field Key Name Results.");
					resultManager
							.fetchFieldKeyNameResults(session, profileVersionKey, profileRunKey);
					log.debug("Fetched Field Key Name Results.");
				}

				Set<Long> fieldKeySet = resultManager.fieldKeySet();

				// -1 marks that no total has been fetched in this run yet. The valid-count branch
				// fetches a total when it still sees -1.
				int totalCount = -1;

				for (Long fieldKey : fieldKeySet) {

					log.debug("Field key " + fieldKey);

					if (isProfileVersionKeyChanged(profileVersionKey)) {
						log.debug("Profile Version Key Changed.");
						log.debug("Fetching record name results.");
						resultManager.fetchRecordNameResults(session, profileVersionKey);
						log.debug("Fetched record name results.");
					}

					// -- Fetch the Field name for the given field key
					String fieldName = resultManager.getFieldName(fieldKey);
					log.debug("Field Name " + fieldName);

					// -- Fetch the DBD name for the given field key
					String dbdName = resultManager.getDBDName(fieldKey);
					log.debug("DBD Name " + dbdName);

					// -- Fetch the Score name associated with the field as specified in the DBD name.
					// --Note: There can be more than one score name associated with a given DBD name.
					LinkedList<String> sameResultScoreNameList = this
							.getScoreName(scorecard, this.getQualifiedFieldName(dbdName, fieldName)); // -
					// dbdName
					// should
					// be
					// the
					// profileable
					// record
					// of
					// the
					// Score.

					for (String scoreName : sameResultScoreNameList) {

						log.debug("Metric name " + scoreName);

						// -- Fetch the valid values list for the score name
						List<String> validValueStringList = this
								.getListOfValidValues(scorecard, scoreName);

						// This call also records the name as the previous one. The next score on
						// the same DBD name therefore sees false and reuses the totalCount already
						// fetched.
						boolean isDBDNameChanged = this
								.isDBDNameChanged(resultManager.getDBDName(fieldKey));
						log.debug("DBD name changed " + isDBDNameChanged);

						int validCount;

						// -- Logic for fetching total count starts
						if (isDBDNameChanged
								&& validValueStringList.size() > 0) {

							log.debug("Fetching total count");
							// -- Fetch the total count for a given field key
							// and valid values list
							resultManager.fetchTotalCount(session,
									validValueStringList, fieldKey,
											profileVersionKey, profileRunKey);
							log.debug("Fetched total count");

							totalCount = resultManager.getOnlyTotalCount();
							log.debug("Total count" + totalCount);
							log.debug("Cleaning up total count result");
							resultManager.totalCountResultCleanUp();
							log.debug("Cleaned up total count result");

							int CHUNK_SIZE = getScorecardValidValueChunkSize();
							log.debug("CHUNK_SIZE " + CHUNK_SIZE);

							int numberOfBatches = getNumberOfBatches(
									validValueStringList.size(), CHUNK_SIZE);
							log.debug("Number of batches " + numberOfBatches);

							validCount = 0;

							// Each batch queries one chunk of the valid values, and the counts are
							// summed. The result is cleaned up before the next batch fetches.
							for (int index = 0; index < numberOfBatches; index++) {

								String csvStringOfValidValues = convertListToCommaSeperatedString(
										validValueStringList, ",", index,
										CHUNK_SIZE);

								log.debug("CSV valid values "
										+ csvStringOfValidValues);

								log.debug("Fetching valid count for batch  "
										+ index);
								resultManager.fetchValidCount(session,
										csvStringOfValidValues, fieldKey,
										profileVersionKey, profileRunKey);
								log.debug("Fetched valid count for batch  "
										+ index);

								validCount += resultManager
										.getOnlyValidCount();

								log.debug("Cumulative Valid count "
										+ validCount);
								log.debug("Cleaning up valid count result.");
								resultManager.validCountResultCleanUp();
								log.debug("Cleaned up valid count result.");
							}
							// Whatever computeNullCount leaves in the valid count is added, so
							// those rows count toward validCount.
							resultManager.computeNullCount(session, fieldKey,
									profileVersionKey, profileRunKey);
							validCount += resultManager.getOnlyValidCount();
						} else {
							// A new DBD name with no valid values still refreshes totalCount, and
							// validCount ends as 0.
							if (isDBDNameChanged) { // --The DBD name has
													// changed. So fetch the
													// total count and reset the
													// flag for valid count.

								log.debug("DBD name changed.");
								log.debug("Fetching total count");
								// -- Fetch the total count for a given field
								// key and valid values list
								resultManager.fetchTotalCount(session,
										validValueStringList, fieldKey,
												profileVersionKey, profileRunKey);
								log.debug("Fetched total count");
								totalCount = resultManager.getOnlyTotalCount();
								log.debug("Total count " + totalCount);

								log.debug("Cleaning up total count.");
								resultManager.totalCountResultCleanUp();
								log.debug("Cleaned up total count.");

								validCount = 0;
							}

							// -- Fetch validCount only if there are valid
							// values
							if (validValueStringList.size() > 0) {

								// With an unchanged DBD name the total from the previous score is
								// reused. It is fetched only if this run has none yet.
								if (totalCount == -1) {
									log.debug("Fetching total count ");
									resultManager.fetchTotalCount(session,
											validValueStringList, fieldKey,
													profileVersionKey, profileRunKey);
									log.debug("Fetched total count ");
									totalCount = resultManager.getOnlyTotalCount();
									log.debug("Total count " + totalCount);
								}

								// -- Logic for fetching validCount
								// -------------------------------------------------------------------------------

								int CHUNK_SIZE = getScorecardValidValueChunkSize();
								log.debug("CHUNK_SIZE " + CHUNK_SIZE);

								int numberOfBatches = getNumberOfBatches(
										validValueStringList.size(), CHUNK_SIZE);

								log.debug("Number of batches " + numberOfBatches);

								validCount = 0;

								for (int index = 0; index < numberOfBatches; index++) {
									String csvStringOfValidValues = convertListToCommaSeperatedString(
											validValueStringList, ",", index,
											CHUNK_SIZE);

									log.debug("CSV valid values "
											+ csvStringOfValidValues);
									log.debug("Fetching valid count for batch  "
											+ index);
									resultManager.fetchValidCount(session,
											csvStringOfValidValues, fieldKey,
											profileVersionKey, profileRunKey);

									log.debug("Fetched valid count for batch  "
											+ index);

									validCount += resultManager
											.getOnlyValidCount();

									log.debug("Cumulative Valid count "
											+ validCount);

									log.debug("Cleaning up valid count result.");
									resultManager.validCountResultCleanUp();
									log.debug("Cleaned up valid count result.");
								}
								resultManager.computeNullCount(session,
										fieldKey, profileVersionKey,
										profileRunKey);

								validCount += resultManager
										.getOnlyValidCount();
								// --
								// ---------------------------------------------------------------------------------------------------------------------
							} else {
								validCount = 0;
							}
						}

						// -- Construct the ScoreSummaryResult and add it to the
						// list.
						// --Compute the invalid rows
						long inValidRows = totalCount - validCount;

						// Guards the division. A zero total gives a score and percentage of 0.
						if (totalCount == 0) {
							scoreValue = 0;
							validPercentage = 0;
						} else {
							// --Compute the score value
							scoreValue = (double) validCount / (double) totalCount;

							// --Compute the valid percentage
							validPercentage = scoreValue * 100.0;
						}

						ScoreSummaryResult scoreSummaryResult = (ScoreSummaryResult) ScoreSummaryResult.ICLASS
								.create();
						scoreSummaryResult.setInvalidRows(inValidRows);
						log.debug("Invalid rows " + inValidRows);

						scoreSummaryResult.setScoreName(scoreName);
						log.debug("Metric name " + scoreName);

						scoreSummaryResult
								.setMetricIdentifier(getMetricIdentifier(
										scorecard, scoreName));
						log.debug("Metric Identifier " + getMetricIdentifier(
								scorecard, scoreName));

						scoreSummaryResult.setFieldKey(fieldKey);
						log.debug("Field key " + fieldKey);

						scoreSummaryResult.setScoreValue(scoreValue);
						log.debug("Score " + scoreValue);

						scoreSummaryResult.setTimeCreated(timeCreated);
						log.debug("Time created " + timeCreated);

						scoreSummaryResult.setTotalRows(totalCount);
						log.debug("Total rows " + totalCount);

						scoreSummaryResult.setValidPercentage(validPercentage);
						log.debug("Valid percentage " + validPercentage);

						scoreSummaryResult.getValidValueList().addAll(getValidValueList(validValueStringList));
						scoreSummaryResultList.add(scoreSummaryResult);

						//-- Get the group name
						String groupName = getGroupName(scorecard, scoreName);
						log.debug("Group name " + groupName);

						List <ScoreSummaryResult> scoreSmryResultList = groupNameToScoreSummaryListMap.get(groupName);

						// groupName is null when no score matches, and HashMap accepts null as a
						// key.
						if (scoreSmryResultList == null) {
							groupNameToScoreSummaryListMap.put(groupName,
									new ArrayList<ScoreSummaryResult>());
						}
						//-- Put the score summary result with group name as the key.
						groupNameToScoreSummaryListMap.get(groupName).add(
								scoreSummaryResult);
					}

					// Set only after a field key is processed, so record names are fetched once
					// per new version key, on its first field key. With an empty field key set the
					// next run still counts as changed.
					previousProfileVersionKey = profileVersionKey;
				}

				counter++;

				List<ScoreGroupResult> scoreGroupResultList = new ArrayList <ScoreGroupResult>();

				// HashMap gives no iteration order, so the order of groups in the result is not
				// fixed.
				for (Map.Entry <String, List<ScoreSummaryResult>> groupNameToScoreSummary : groupNameToScoreSummaryListMap
						.entrySet()) {

					String groupName = groupNameToScoreSummary.getKey();

					List <ScoreSummaryResult> localScoreSummaryResultList = groupNameToScoreSummary
							.getValue();

					ScoreGroupResult scoreGroupResult = (ScoreGroupResult) ScoreGroupResult.ICLASS
							.create();
					scoreGroupResult.setGroupName(groupName);
					scoreGroupResult.setMetricGroupIdentifier(getMetricGroupIdentifier(
							scorecard, groupName));

					scoreGroupResult.getScoreSummaryResultList().addAll(localScoreSummaryResultList);

					scoreGroupResultList.add(scoreGroupResult);
				}

				scorecardSummaryResult.getScoreGroupResultList().addAll(scoreGroupResultList); 

				scorecardSummaryResultList.add(scorecardSummaryResult);

				// With a threshold of 50, results are flushed after runs 50, 100 and so on.
				if (flushThresholdIsReached(FLUSH_THRESHOLD, counter)) {

					log.debug("Flush threshold reached.  FLUSH_THRESHOLD "
							+ FLUSH_THRESHOLD);
					// - Flush the result
					flushScorecardSummaryResults(scorecardSummaryResultList);
					log.debug("Flushed Scorecard summary results.");
				}
			}// end of while

			log.debug("Cleaning up historical results.");
			resultManager.historicalResultscleanUp();
			log.debug("Cleaned up historical results.");

			log.debug("Flushing Scorecard summary results.");
			// - Flush the result
			flushScorecardSummaryResults(scorecardSummaryResultList);
			log.debug("Flushed Scorecard summary results.");
			// -- end of scorecard result migration...
		}

		/**
		 * Sentinel for no DBD name seen yet. It is not reset between historical runs, so a run
		 * that starts on the last run's DBD name does not count it as changed.
		 */
		private String previousDBDName = "-1";

		/**
		 * The check also stores currentDbdName, so calling it twice in a row with the same name
		 * returns false the second time.
		 */
		private boolean isDBDNameChanged(String currentDbdName) {
			boolean isDBDNameChanged = previousDBDName.equals(currentDbdName) ? false
					: true;
			previousDBDName = currentDbdName;
			return isDBDNameChanged;
		}

		// -- This API finds the valid values associated with the given
		// metric name.
		private List<String> getListOfValidValues(Scorecard scorecard,
				String scoreName) {
			List<String> validValueList = new ArrayList<String>();

			// The break leaves only the inner loop, so if names repeat across groups the last
			// match wins. Returns an empty list when no score matches.
			for (ScoreGroup scoreGroup : scorecard.getGroups()) {

				for (Score score : scoreGroup.getScores()) {
					boolean flag = score.getName().equals(scoreName);

					if (flag) {

						validValueList = score.getListofValidValues();
						break;
					}
				}
			}

			return validValueList;
		}

		// -- This API returns the metric names of the scorecard
		private LinkedList<String> getScoreName(Scorecard scorecard,
				String qualifiedFieldName) {
			LinkedList<String> sameResultScoreNameList = new LinkedList<String>();

			for (ScoreGroup scoreGroup : scorecard.getGroups()) {
				for (Score score : scoreGroup.getScores()) {
					String qualifiedScoreName = ProfileCommonUtility
							.getDatasourceIdentity(score.getScoreField()
									.getProfileableRecord());

					// The datasource identity and field name are joined with no separator, the
					// same way getQualifiedFieldName builds the value they are compared with.
					qualifiedScoreName = qualifiedScoreName
							+ score.getScoreField().getName();
					if (qualifiedScoreName.equals(qualifiedFieldName)) {
						sameResultScoreNameList.add(score.getName());
					}
				}
			}

			return sameResultScoreNameList;
		}

		//-- Get the group name associated with the metric
		private String getGroupName(Scorecard scorecard, String scoreName) {
			String groupName = null;
			for (ScoreGroup scoreGroup : scorecard.getGroups()) {

				for (Score score : scoreGroup.getScores()) {
					if (score.getName().equals(scoreName)) {
						groupName = score.getGroup().getName();
						break;
					}
				}
			}
			return groupName;
		}

		/**
		 * Assigns a UUID to an object that has no identity yet, so this call can change the object
		 * before its identity string is read.
		 */
		private String getIdentityString(Object object) {
			IIdentity identity = IMFRuntime.getInstance().getIObjectInfo(object)
					.getIdentity();

			String identityString = null;

			if (identity == null) {
				IMFRuntime.getInstance().assignUUID(object);
			}

			identity = IMFRuntime.getInstance().getIObjectInfo(object)
					.getIdentity();

			identityString = IMFRuntime.getInstance().identityToString(identity);

			return identityString;
		}

		/**
		 * Returns null when no group has this name, including a null groupName.
		 */
		private String getMetricGroupIdentifier(Scorecard scorecard,
				String groupName) {
			String groupIdentifier = null;

			for (ScoreGroup scoreGroup : scorecard.getGroups()) {

				if (scoreGroup.getName().equals(groupName)) {
					groupIdentifier = getIdentityString(scoreGroup);
					break;
				}
			}
			return groupIdentifier;
		}

		private String getMetricIdentifier(Scorecard scorecard,
				String metricName) {
			String metricIdetifier = null;

			for (ScoreGroup scoreGroup : scorecard.getGroups()) {

				for (Score score : scoreGroup.getScores()) {

					if (score.getName().equals(metricName)) {
						metricIdetifier = getIdentityString(score);
						break;
					}
				}
			}

			return metricIdetifier;
		}

		private String getQualifiedFieldName(String dbdName, String fieldName)
				throws SQLException {
			// A plain concatenation, so "ab" + "c" and "a" + "bc" both give "abc".
			return dbdName + fieldName;
		}

		private boolean isProfileVersionKeyChanged(long profileVersionKey) {

			return ((previousProfileVersionKey != profileVersionKey) ? true
					: false);
		}

		// -- This method decides when the result is flushed during the
		// migration.
		private boolean flushThresholdIsReached(int FLUSH_THRESHOLD,
				int counter) {
			// True on every multiple of FLUSH_THRESHOLD. A zero threshold throws
			// ArithmeticException.
			return ((counter % FLUSH_THRESHOLD) == 0);
		}

		private void flushScorecardSummaryResults(
				List<ScorecardSummaryResult> scorecardSummaryResultList)
				throws ScorePersistException {

			// Persisting must happen before clearing, since the argument is the same list as the
			// field being cleared.
			prsistHistoricalScorecardSummaryResults(scorecardSummaryResultList);

			this.scorecardSummaryResultList.clear();
		}

	}

}
