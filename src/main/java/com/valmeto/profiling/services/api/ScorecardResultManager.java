/*
 * Declares the scorecard side of the service. Scores are written by computeAndPersistScores and
 * migrate; they are read back as latest summaries, trend summaries, group trends and historical
 * valid values, and deleted per task and scorecard. Reads report failure as
 * ScoreSummaryResultsException and writes as ScorePersistException. Both write methods may also
 * fail on the connection, as InvalidConnectionException or SQLException.
 */
package com.valmeto.profiling.services.api;

import com.valmeto.profiling.services.apiimpl.purge.PurgeRequest;
import com.valmeto.profiling.services.model.HistoricalValidValues;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.ScorecardIdentifier;
import com.valmeto.profiling.services.model.persist.result.ScorecardSummaryResult;
import com.valmeto.profiling.services.model.persist.result.TrendSummaryResult;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Computes and stores the scores of scorecards and reads them back as summaries and trends.
 */
public interface ScorecardResultManager {

	/**
	 * The overload with lastNRuns limits the trend to that many runs; this one takes no limit.
	 */
	TrendSummaryResult fetchTrendSummaryResult(ScorecardIdentifier scorecardIdentifier, String scoreName)
			throws ScoreSummaryResultsException;

	/**
	 * Group trends are limited by lastNRows.
	 */
	TrendSummaryResult fetchGroupTrendSummaryResult(ScorecardIdentifier scorecardIdentifier, String groupName,
			int lastNRows) throws ScoreSummaryResultsException;

	ScorecardSummaryResult fetchLatestScoreSummaryResults(ScorecardIdentifier scorecardIdentifier)
			throws ScoreSummaryResultsException;

	void computeAndPersistScores(Scorecard scorecard) throws ScorePersistException, InvalidConnectionException;

	void setTargetConnection(TargetConnectInfo targetConnection) throws InvalidConnectionException;

	void migrate(Scorecard scorecard, String migrateFrom)
			throws ScoreSummaryResultsException, SQLException, ScorePersistException;

	TrendSummaryResult fetchTrendSummaryResult(ScorecardIdentifier scorecardIdentifier, String scoreName,
			int lastNRuns) throws ScoreSummaryResultsException;

	/**
	 * Takes the scorecard identifier as a string and returns valid values for each creation time
	 * in the list.
	 */
	List<HistoricalValidValues> fetchValidValues(String scorecardIdentifierString, String scoreName,
			List<Date> timeCreatedList) throws ScoreSummaryResultsException;

	/**
	 * Despite the parameter name, the first argument is a ProfileTaskIdentifier.
	 */
	void deleteScorecardResults(ProfileTaskIdentifier profileIdentifier, ScorecardIdentifier scorecardIdentifier)
			throws InvalidConnectionException, ProfileResultNotFoundException;

	/**
	 * Same signature as ProfileResultManager.insertResultPurgeRequest.
	 */
	PurgeRequest insertResultPurgeRequest(PurgeRequest purgeRequest);

	ScorecardSummaryResult fetchScoreTrendSummaryResults(ScorecardIdentifier scorecardIdentifier)
			throws ScoreSummaryResultsException;
}
