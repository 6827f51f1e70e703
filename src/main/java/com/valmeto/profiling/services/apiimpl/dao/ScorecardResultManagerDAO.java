/*
 * Declares storage operations for scorecard results: saving and fetching score summaries, trend
 * data, valid values and alert details. It also covers purging score metrics and duplicating or
 * migrating scorecard results. Configuration comes through setSessionFactory and
 * setTargetConnection, and one deleteScoreMetircs overload runs on a Hibernate Session supplied by
 * the caller. Failures surface as ScorePersistException, ScoreSummaryResultsException,
 * ScoreMetricsPurgeException or SQLException, depending on the method.
 */
package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.profiling.services.api.ScoreMetricsPurgeException;
import com.valmeto.profiling.services.api.ScorePersistException;
import com.valmeto.profiling.services.api.ScoreSummaryResultsException;
import com.valmeto.profiling.services.apiimpl.purge.PurgeRequest;
import com.valmeto.profiling.services.model.HistoricalValidValues;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.AlertDetails;
import com.valmeto.profiling.services.model.persist.result.ScorecardIdentifier;
import com.valmeto.profiling.services.model.persist.result.ScorecardSummaryResult;
import com.valmeto.profiling.services.model.persist.result.TrendSummaryResult;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public interface ScorecardResultManagerDAO {

   /**
    * Returns void, so a failure is reported only through ScorePersistException.
    */
   public void saveScoreSummaryResults( ScorecardSummaryResult scoreSummaryResult) throws ScorePersistException;

   public ScorecardSummaryResult fetchLatestScoreSummaryResults(ScorecardIdentifier scorecard) throws ScoreSummaryResultsException;
   
   public ScorecardSummaryResult fetchScoreTrendSummaryResults(ScorecardIdentifier scorecard) throws ScoreSummaryResultsException;

   public TrendSummaryResult fetchTrendSummaryResult(ScorecardIdentifier scorecardIdentifier,String scoreName) throws ScoreSummaryResultsException;
   
   /**
    * Same as the two-argument form, but with topNRows limiting the trend rows.
    */
   public TrendSummaryResult fetchTrendSummaryResult(ScorecardIdentifier scorecardIdentifier,String scoreName, int topNRows) throws ScoreSummaryResultsException;

   /**
    * Takes the scorecard identifier as a String, unlike the fetch methods above that take a
    * ScorecardIdentifier.
    */
   public List<HistoricalValidValues> fetchValidValues(String scorecardIdentifierString, String scoreName, List<Date> timeCreatedList) throws ScoreSummaryResultsException;

   public void setSessionFactory(SessionFactory sessionFactory);
   
   /**
    * Declares SQLException, so setting the target connection can fail with a checked database
    * error.
    */
   public void setTargetConnection(TargetConnectInfo targetConnectInfo) throws SQLException;

   /**
    * The caller supplies the Hibernate Session, so the caller owns its lifecycle and any
    * transaction this delete runs in. The other overload takes only a run key.
    */
   public void deleteScoreMetircs(Session session,Date cutOffDate,List<Long> versionList,List<Long> runList) throws ScoreMetricsPurgeException;
   
   /**
    * Returns void, so fetched results are not handed back through the return value.
    */
   public void fetchHistoricalScorecardSummaryResults(Scorecard scorecard) throws ScoreSummaryResultsException, SQLException;
   
   public void duplicateScorecardResults(Scorecard scorecard) throws ScoreSummaryResultsException, SQLException;

   public void prsistHistoricalScorecardSummaryResults(
			List<ScorecardSummaryResult> scoreResults) throws ScorePersistException;
   
   /**
    * The version key is a primitive long, so null cannot be passed; the result maps String names
    * to Long keys.
    */
   public Map<String, Long> getQualifiedFieldNameMapFieldKey(
			long profileVersionKey) throws SQLException;

   /**
    * This overload takes only a primitive long run key and, unlike the Session-based form,
    * declares no checked exception.
    */
   public void deleteScoreMetircs(long runKey);

   PurgeRequest insertResultPurgeRequest(PurgeRequest purgeRequest);

   /**
    * Group counterpart of the three-argument fetchTrendSummaryResult, with groupName in place of
    * scoreName and the same topNRows limit.
    */
   public TrendSummaryResult fetchGroupTrendSummaryResult(ScorecardIdentifier scorecardIdentifier,String groupName, int topNRows) throws ScoreSummaryResultsException;

   /**
    * metricToGroupMap maps each metric name to the name of its group. scorecardIdentifier
    * selects the scorecard whose scores are read.
    */
   public List<AlertDetails> fetchAlertDetails(List<String> metricNames,	List<String> groupNames, Map<String, String> metricToGroupMap, String scorecardIdentifier);

   /**
    * migrateFrom is a free String, and the method declares three checked exceptions that callers
    * must handle.
    */
   public void migrate(Scorecard scorecard,String migrateFrom ) throws SQLException, ScorePersistException, ScoreSummaryResultsException;
}
