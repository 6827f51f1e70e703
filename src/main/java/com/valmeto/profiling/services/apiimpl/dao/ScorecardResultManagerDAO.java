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

/**
 * All checked database failures are surfaced either as SQLException or as the score-specific
 * exceptions declared on each method.
 */
public interface ScorecardResultManagerDAO {

   public void saveScoreSummaryResults( ScorecardSummaryResult scoreSummaryResult) throws ScorePersistException;

   public ScorecardSummaryResult fetchLatestScoreSummaryResults(ScorecardIdentifier scorecard) throws ScoreSummaryResultsException;
   
   public ScorecardSummaryResult fetchScoreTrendSummaryResults(ScorecardIdentifier scorecard) throws ScoreSummaryResultsException;

   public TrendSummaryResult fetchTrendSummaryResult(ScorecardIdentifier scorecard,String frequecyLevel) throws ScoreSummaryResultsException;
   
   /**
    * Same as the two-argument form, but with a page length limiting the trend rows.
    */
   public TrendSummaryResult fetchTrendSummaryResult(ScorecardIdentifier scorecard,String frequecyLevel, int pageLength) throws ScoreSummaryResultsException;

   public List<HistoricalValidValues> fetchValidValues(String schemaName, String qualifiedFieldName, List<Date> runKeys) throws ScoreSummaryResultsException;

   public void setSessionFactory(SessionFactory sessionFactory);
   
   public void setTargetConnection(TargetConnectInfo targetConnectInfo) throws SQLException;

   /**
    * The caller supplies the Hibernate Session, so the caller owns its lifecycle and any
    * transaction this delete runs in. The other overload takes only a version key.
    */
   public void deleteScoreMetircs(Session session,Date recordName,List<Long> profileRunKeys,List<Long> versions) throws ScoreMetricsPurgeException;
   
   public void fetchHistoricalScorecardSummaryResults(Scorecard scorecard) throws ScoreSummaryResultsException, SQLException;
   
   public void duplicateScorecardResults(Scorecard scorecard) throws ScoreSummaryResultsException, SQLException;

   public void prsistHistoricalScorecardSummaryResults(
			List<ScorecardSummaryResult> scoreResults) throws ScorePersistException;
   
   public Map<String, Long> getQualifiedFieldNameMapFieldKey(
			long profileRunKey) throws SQLException;

   public void deleteScoreMetircs(long versionKey);

   /**
    * Interface methods are implicitly public, so this one has the same access as its explicitly
    * public siblings.
    */
   PurgeRequest insertResultPurgeRequest(PurgeRequest purgeRequest);

   public TrendSummaryResult fetchGroupTrendSummaryResult(ScorecardIdentifier scorecard,String frequecyLevel, int pageLength) throws ScoreSummaryResultsException;

   /**
    * Bind values are passed by name in the map. Dates are formatted with the supplied
    * alertDateFormat pattern.
    */
   public List<AlertDetails> fetchAlertDetails(List<String> identifierList,	List<String> alertTypeList, Map<String, String> bindVariableMap, String alertDateFormat);

   public void migrate(Scorecard scorecard,String hiveUrl ) throws SQLException, ScorePersistException, ScoreSummaryResultsException;
}
