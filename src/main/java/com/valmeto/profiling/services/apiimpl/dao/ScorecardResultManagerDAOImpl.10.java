package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.profiling.services.api.ScorePersistException;
import com.valmeto.profiling.services.api.ScoreSummaryResultsException;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.persist.result.AlertDetails;
import com.valmeto.profiling.services.model.persist.result.ScoreGroupResult;
import com.valmeto.profiling.services.model.persist.result.ScoreSummaryResult;
import com.valmeto.profiling.services.model.persist.result.ScorecardIdentifier;
import com.valmeto.profiling.services.model.persist.result.ScorecardSummaryResult;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.jdbc.Work;

/**
 * Reads scorecard score results through Hibernate sessions, running plain JDBC inside session work
 * and turning the rows into summary and alert models.
 */
public class ScorecardResultManagerDAOImpl implements ScorecardResultManagerDAO {
    private final ProfilingLogger log = ProfilingLogger.getLogger(ScorecardResultManagerDAOImpl.class);
    private SessionFactory sessionFactory;
    
    enum ParameterType {
		STRING,
		LONG
	}
    
    /**
     * Expects resultSets.get(0) to hold alert rows and resultSets.get(1) to hold rows with
     * METRIC_NAME and RECORD_NAME. Alert rows are read in pairs: each pass reads one row, then
     * tries to read the row after it, and treats that second row as the other run of the metric.
     */
    private List<AlertDetails> populateAlertDetails(List<ResultSet> resultSets, Map<String, String> metricToGroupMap, List<Long> profileRunKeys) 
	throws SQLException {
    	ResultSet alertDetailsQueryResultSet = resultSets.get(0);
    	ResultSet dataSourceInfoQueryResultSet = resultSets.get(1);
    	List<AlertDetails> alertDetailsInfoList = new ArrayList<AlertDetails>();
    	Map<String, AlertDetails> groupNameToAlertDetailsMap = new HashMap<String, AlertDetails>();
    	Map<String, AlertDetails> metricNameToAlertDetailsMap = new HashMap<String, AlertDetails>();
    	
    	while (alertDetailsQueryResultSet.next()) {
    		String currentGroupName = alertDetailsQueryResultSet.getString("GROUP_NAME");
    		double currentWeightedAvearge = alertDetailsQueryResultSet.getDouble("WEIGHTED_AVERAGE");
    		String currentMetricName = alertDetailsQueryResultSet.getString("METRIC_NAME");
    		double currentScore = alertDetailsQueryResultSet.getDouble("SCORE");
    		double previousWeightedAverage = 0;
    		double previousScore = 0;
    		String previousMetricName = "";
    		// This call moves the cursor, so the outer loop's next() skips past the second row of
    		// the pair.
    		if (alertDetailsQueryResultSet.next()) {
	    		previousMetricName = alertDetailsQueryResultSet.getString("METRIC_NAME");
	    		
	    		// metric is different insert the current metric name in alert details
	    		if (null != previousMetricName && !previousMetricName.equals(currentMetricName)) {    			
	    			populateAlertDetails(metricToGroupMap, alertDetailsInfoList, groupNameToAlertDetailsMap,
	    			    	metricNameToAlertDetailsMap, currentGroupName, currentWeightedAvearge, currentMetricName, currentScore, 
	    			    	previousWeightedAverage, previousScore);
	    		}
	    		
	    		// With one profile run there is no earlier run. The previous values stay 0 and the
	    		// second row's values become the current ones.
	    		if (profileRunKeys.size() == 1) {
	    			previousWeightedAverage = 0;
	    			previousScore = 0;
	    			currentScore = alertDetailsQueryResultSet.getDouble("SCORE");
	    		    currentWeightedAvearge = alertDetailsQueryResultSet.getDouble("WEIGHTED_AVERAGE");
	    		} else {
	    			previousWeightedAverage = alertDetailsQueryResultSet.getDouble("WEIGHTED_AVERAGE");
	    			previousScore = alertDetailsQueryResultSet.getDouble("SCORE");
	    		}
	    		populateAlertDetails(metricToGroupMap, alertDetailsInfoList, groupNameToAlertDetailsMap,
	    		    	metricNameToAlertDetailsMap, currentGroupName, currentWeightedAvearge, previousMetricName, currentScore, 
	    		    	previousWeightedAverage, previousScore);
    		} else {
    			// take the current name
    			populateAlertDetails(metricToGroupMap, alertDetailsInfoList, groupNameToAlertDetailsMap,
    			    	metricNameToAlertDetailsMap, currentGroupName, currentWeightedAvearge, currentMetricName, currentScore, 
    			    	previousWeightedAverage, previousScore);
    		}
    	}	
    	
    	// A data source name is set only for metrics already in metricNameToAlertDetailsMap. Names
    	// with no match are ignored.
    	while (dataSourceInfoQueryResultSet.next()) {
    		String metricName = dataSourceInfoQueryResultSet.getString("METRIC_NAME");
    		AlertDetails alertDetails = metricNameToAlertDetailsMap.get(metricName);
    		if (null != alertDetails) {
    			alertDetails.setDataSourceName(dataSourceInfoQueryResultSet.getString("RECORD_NAME"));
    		}
    	}
    	
    	return alertDetailsInfoList;
    }
    
    /**
     * Builds one alert node from a row. A null group makes a top-level metric whose parent comes
     * from metricToGroupMap. A null metric makes a group node. If both are present, the metric is
     * nested under its group, and the group is created the first time it is seen.
     */
    private void populateAlertDetails(Map<String, String> metricToGroupMap, 
    		List<AlertDetails> alertDetailsInfoList, Map<String, AlertDetails> groupNameToAlertDetailsMap,
    		Map<String, AlertDetails> metricNameToAlertDetailsMap,
    		String currentGroupName, double currentWeightedAvearge, String currentMetricName, 
    		double currentScore, double previousWeightedAverage, double previousScore) {
		AlertDetails alertDetails = (AlertDetails) AlertDetails.ICLASS.create();
    	if (currentGroupName == null) {
    		alertDetails.setName(currentMetricName);
    		alertDetails.setParentName(metricToGroupMap.get(currentMetricName));
    		alertDetails.setCurrentScore(currentScore);
    		alertDetails.setPreviousScore(previousScore);
    		// A later row with the same metric name replaces this map entry, so the data source
    		// name is set only on the latest node.
    		metricNameToAlertDetailsMap.put(currentMetricName, alertDetails);    		
    		alertDetailsInfoList.add(alertDetails);
    	} else {
    		if (currentMetricName == null) {
	    		alertDetails.setName(currentGroupName);
	    		alertDetails.setCurrentScore(currentWeightedAvearge);
	    		alertDetails.setPreviousScore(previousWeightedAverage);
	    		groupNameToAlertDetailsMap.put(currentGroupName, alertDetails);    		
	    		alertDetailsInfoList.add(alertDetails);
    		} else {
	    		// A group created here keeps the weighted averages of the row that first named it.
	    		// Later metrics of the group do not update them.
	    		AlertDetails existingAlertDetails = groupNameToAlertDetailsMap.get(currentGroupName);
	    		if (existingAlertDetails == null) {
		    		alertDetails.setName(currentGroupName);
		    		alertDetails.setCurrentScore(currentWeightedAvearge);
		    		alertDetails.setPreviousScore(previousWeightedAverage);
	    			AlertDetails alertDetailsForMetric = (AlertDetails) AlertDetails.ICLASS.create();
	    			alertDetailsForMetric.setName(currentMetricName);
	    			alertDetailsForMetric.setParentName(metricToGroupMap.get(currentMetricName));
	    			alertDetailsForMetric.setCurrentScore(currentScore);
	    			alertDetailsForMetric.setPreviousScore(previousScore);
	    			alertDetails.getAlertDetailsList().add(alertDetailsForMetric);
	    			groupNameToAlertDetailsMap.put(currentGroupName, alertDetails);
	    			metricNameToAlertDetailsMap.put(currentMetricName, alertDetailsForMetric);
	    			alertDetailsInfoList.add(alertDetails);
	    		}
	    		else {
	    			AlertDetails alertDetailsForMetric = (AlertDetails) AlertDetails.ICLASS.create();
	    			alertDetailsForMetric.setName(currentMetricName);
	    			alertDetailsForMetric.setParentName(metricToGroupMap.get(currentMetricName));
	    			alertDetailsForMetric.setCurrentScore(currentScore);
	    			alertDetailsForMetric.setPreviousScore(previousScore);
	    			existingAlertDetails.getAlertDetailsList().add(alertDetailsForMetric); 	    		
	    			metricNameToAlertDetailsMap.put(currentMetricName, alertDetailsForMetric); 
	    		}
    		}
    	}
    }
    
    /**
     * setQuery must be called before setParameter, because it creates the lists, and calling it
     * again drops any parameters already set. Types and values are kept in parallel lists, so
     * index i of one matches index i of the other.
     */
    class RawQuery {
		
		private String query;
		private List<ParameterType> parameterTypeList;
		private List<Object> valueList;
				
		public List<ParameterType> getParameterTypeList() {
			return parameterTypeList;
		}

		public List<Object> getValueList() {
			return valueList;
		}

		public void setQuery(String query) {
			this.query = query;
			this.parameterTypeList = new ArrayList<ParameterType>();
			this.valueList = new ArrayList<Object>();
		}
		
		public void setParameter(ParameterType parameterType, Object value) {
			this.parameterTypeList.add(parameterType);
			this.valueList.add(value);
		}
		
		private String getQuery() {
			return query;
		}			
	}
    
    interface QueryExecutionCallback {
    	void queryExecuted(List<ResultSet> resultSet);
    }

	@Override
	public ScorecardSummaryResult fetchScoreTrendSummaryResults(
			ScorecardIdentifier scorecardIdentifier)
			throws ScoreSummaryResultsException {
		ScorecardSummaryResult scorecardSummaryResult = null;
		// The work keeps its ResultSet, which is read only after doWork returns. The session is
		// closed in the finally block, so the rows are fully consumed before the connection goes
		// away.
		LatestResultRetriver resultsRetriver = new LatestResultRetriver(scorecardIdentifier.getScorecardId());		
        Session session = sessionFactory.openSession();
        session.doWork(resultsRetriver);  
        ResultSet resultSet = resultsRetriver.getResultSet();
        try {
            scorecardSummaryResult = populateScorecardSummaryResult(resultSet);
        } catch (SQLException e) {
            log.error(e.getLocalizedMessage());
            // Only the cause is passed on, and it may be null when the SQLException has no cause.
            throw new ScoreSummaryResultsException(IdpMsg.UNABLE_TO_FETCH_SCORE_SUMMARY_RESULTS, new Object[] {e.getCause()});
        } finally {
            DbUtil.closeSession(session);
        }
		return scorecardSummaryResult;
	}
	
	class LatestResultRetriver implements Work
    {
        private String scorecardIdentifierString;
        private ResultSet resultSet;
    	
    	LatestResultRetriver(String scorecardIdentifierString)
    	{
    		this.scorecardIdentifierString = scorecardIdentifierString;
    	}
    	public void execute(Connection connection) throws SQLException
        {
    		// The %1$s placeholders in the table names are handed to addSchema. Each subquery
    		// keeps the two highest PROFILE_RUN_KEY rows per group and per metric (ROW_NUM 1 and
    		// 2), and the two are joined on WEIGHTED_AVG_ID.
    		PreparedStatement latestResultsPreparedStatement = connection.prepareStatement(
            addSchema("SELECT METRIC_NAME, TOTAL_ROWS, INVALID_ROWS, " +
            		"SCORE, WEIGHT, SCORECARD_IDENTIFIER, " +
            		"TIME_CREATED, GROUP_NAME, WEIGHTED_AVERAGE " +
            		"FROM    " +
            		"(SELECT GROUP_NAME, " +
            		"WEIGHTED_AVERAGE, WEIGHTED_AVG_ID " +
            		"FROM (SELECT NAME AS GROUP_NAME, WEIGHTED_AVERAGE, WEIGHTED_AVG_ID, " +
            		"ROW_NUMBER () OVER (PARTITION BY NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM " +
            		"FROM %1$sIDP_WEIGHTED_AVG " +
            		"WHERE SCORECARD_IDENTIFIER = ?) SUB_QUERY " +
            		"WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2) GROUPQUERY " +
            		"JOIN " +
            		"(SELECT METRIC_NAME, TOTAL_ROWS, INVALID_ROWS, " +
            		"VALID_PERCENTAGE AS SCORE, WEIGHT, SCORECARD_IDENTIFIER, " +
            		"TIME_CREATED, WEIGHTED_AVG_ID FROM " +
            		"(SELECT SCORE_NAME AS METRIC_NAME, TOTAL_ROWS, INVALID_ROWS, " +
            		"VALID_PERCENTAGE, WEIGHT, SCORECARD_IDENTIFIER, " +
            		"TIME_CREATED, WEIGHTED_AVG_ID, " +
            		"ROW_NUMBER () OVER (PARTITION BY SCORE_NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM " +
            		"FROM %1$sIDP_SCORE_SMRY_RES " +
            		"WHERE SCORECARD_IDENTIFIER = ?) SUB_QUERY " +
            		"WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2) METRICQUERY " +
            		"ON GROUPQUERY.WEIGHTED_AVG_ID = METRICQUERY.WEIGHTED_AVG_ID")  
            );
            
    		// The same identifier is bound twice, once for each subquery's WHERE clause.
    		latestResultsPreparedStatement.setString(1, scorecardIdentifierString);
            latestResultsPreparedStatement.setString(2, scorecardIdentifierString);
            latestResultsPreparedStatement.execute();
            resultSet = latestResultsPreparedStatement.getResultSet();
        }
    	public ResultSet getResultSet()
    	{
    		return resultSet;
    	}
    }

	private ScorecardSummaryResult populateScorecardSummaryResult(ResultSet resultSet) throws SQLException {
    	ScorecardSummaryResult scorecardSummaryResult = (ScorecardSummaryResult) ScorecardSummaryResult.ICLASS.create();
    	// With no rows, the caller still gets a non-null summary, with no identifier and no
    	// groups.
    	boolean isResultSetEmpty = !resultSet.next();
    	if(isResultSetEmpty){
    		return scorecardSummaryResult; // Return empty object
    	}
        ScorecardIdentifier scorecardIdentifier = (ScorecardIdentifier) ScorecardIdentifier.ICLASS.create();
        String scorecardIdentifierFromResultSet = resultSet.getString("SCORECARD_IDENTIFIER");
        scorecardIdentifier.setScorecardId(scorecardIdentifierFromResultSet);
        scorecardSummaryResult.setScorecardIdentifier(scorecardIdentifier);
    	Map<String, List<ScoreSummaryResult>> groupNameToScoreSummaryResultMap = new HashMap<String, List<ScoreSummaryResult>>();
    	// -1.0 means the value was never set from a row. The previous average stays -1.0 when only
    	// one run exists.
    	class WeightedAverageTrend{
    		private double currentWeightedAverage = -1.0;
    		private double previousWeightedAverage = -1.0;

    		public double getCurrentWeightedAverage() {
    			return currentWeightedAverage;
    		}

    		public void setCurrentWeightedAverage(double currentWeightedAverage) {
    			this.currentWeightedAverage = currentWeightedAverage;
    		}

    		public double getPreviousWeightedAverage() {
    			return previousWeightedAverage;
    		}

    		public void setPreviousWeightedAverage(double previousWeightedAverage) {
    			this.previousWeightedAverage = previousWeightedAverage;
    		}
    	}
    	Map<String,WeightedAverageTrend> groupNameToWeightedAverageTrendMap = new HashMap<String, WeightedAverageTrend>();
    	String previousMerticName = null;
    	// The first row was already positioned by the next() above, so the loop reads first and
    	// only advances at the end.
    	while (true) {        	
        	String metricName = resultSet.getString("METRIC_NAME");
        	int totalRows = resultSet.getInt("TOTAL_ROWS");
        	int invalidRows = resultSet.getInt("INVALID_ROWS");
        	double score = resultSet.getDouble("SCORE");
        	int weight = resultSet.getInt("WEIGHT");
        	String groupName = resultSet.getString("GROUP_NAME");
        	double weightedAverage = resultSet.getDouble("WEIGHTED_AVERAGE");
        	// A row with the same metric name as the row before it is treated as the older run of
        	// that metric. It only feeds previous values and never adds a new result.
        	if(previousMerticName!=null && previousMerticName.equals(metricName)){
        		WeightedAverageTrend wat = groupNameToWeightedAverageTrendMap.get(groupName);
        		if(wat ==null ){
        			groupNameToWeightedAverageTrendMap.put(groupName,new WeightedAverageTrend());
        			groupNameToWeightedAverageTrendMap.get(groupName).setPreviousWeightedAverage(weightedAverage);
        			groupNameToScoreSummaryResultMap.put(groupName, new ArrayList<ScoreSummaryResult>());
        			List<ScoreSummaryResult> scoreSummaryResultList = groupNameToScoreSummaryResultMap.get(groupName);
        			for(ScoreSummaryResult ssr:scoreSummaryResultList){
        				if(ssr.getScoreName().equals(metricName)){
        					ssr.setPreviousValidPercentage(score);
        				}
        			}
        		}else{
        			groupNameToWeightedAverageTrendMap.get(groupName).setPreviousWeightedAverage(weightedAverage);
        			// Every group's list is searched, so a metric name that appears in several
        			// groups gets this previous percentage in each one.
        			for(Map.Entry<String, List<ScoreSummaryResult>> groupNameToScoreSumaryResultList :
        				groupNameToScoreSummaryResultMap.entrySet()){
        				for(ScoreSummaryResult ssr:groupNameToScoreSumaryResultList.getValue()){
        					if(ssr.getScoreName().equals(metricName)){
        						ssr.setPreviousValidPercentage(score);
        					}
        				}
        			}
        		}
        	}else{
        		ScoreSummaryResult scoreSummaryResultNew = (ScoreSummaryResult) ScoreSummaryResult.ICLASS.create();
                WeightedAverageTrend weightedAverageTrendNew = new WeightedAverageTrend();
        		scoreSummaryResultNew.setScoreName(metricName);
        		scoreSummaryResultNew.setTotalRows(totalRows);
        		scoreSummaryResultNew.setInvalidRows(invalidRows);
        		// SCORE is a percentage. The score value is stored as a fraction and the valid
        		// percentage as is, for example 87.5 becomes 0.875.
        		scoreSummaryResultNew.setScoreValue((double) (score/100.0));
        		scoreSummaryResultNew.setWeight(weight);
        		scoreSummaryResultNew.setValidPercentage(score);
        		weightedAverageTrendNew.setCurrentWeightedAverage(weightedAverage);
        		groupNameToWeightedAverageTrendMap.put(groupName, weightedAverageTrendNew);
        		List<ScoreSummaryResult> scoreSummaryResultList = groupNameToScoreSummaryResultMap.get(groupName);
        		if (scoreSummaryResultList == null) {
        			groupNameToScoreSummaryResultMap.put(groupName, new ArrayList<ScoreSummaryResult>());
        		}
        		groupNameToScoreSummaryResultMap.get(groupName).add(scoreSummaryResultNew);
        	} 
        	previousMerticName = metricName;
        	boolean nextResult = resultSet.next();
        	if(!nextResult){
        		break;
        	}
        }
        // One ScoreGroupResult is built per group key. HashMap iteration leaves the order of the
        // groups undefined.
        for (Map.Entry<String, List<ScoreSummaryResult>> 
        	groupNameToScoreSummaryResultList : groupNameToScoreSummaryResultMap.entrySet()) {
        	ScoreGroupResult scoreGroupResult = (ScoreGroupResult) ScoreGroupResult.ICLASS.create();
        	String groupName = groupNameToScoreSummaryResultList.getKey();
        	scoreGroupResult.setGroupName(groupName);
        	scoreGroupResult.getScoreSummaryResultList().addAll(groupNameToScoreSummaryResultList.getValue());
            // Every key added to groupNameToScoreSummaryResultMap gets a trend entry in the same
            // branch, so this lookup is not null.
            WeightedAverageTrend weightedAverageTrend = groupNameToWeightedAverageTrendMap.get(groupName);
            scoreGroupResult.setWeightedAverage(weightedAverageTrend.getCurrentWeightedAverage());
            scoreGroupResult.setPreviousWeightedAverage(weightedAverageTrend.getPreviousWeightedAverage());
        	scorecardSummaryResult.getScoreGroupResultList().add(scoreGroupResult);
        }  
    	return scorecardSummaryResult;
    }
	@Override
	public void migrate(Scorecard scorecard, String migrateFrom)
			throws SQLException, ScorePersistException, ScoreSummaryResultsException {
		
		// Only the exact strings "9.1.0" and "9.5.0" start a migration. Any other value, including
		// null, does nothing.
		if ("9.1.0".equals(migrateFrom)) {
			migrate91To951(scorecard);
		} else if ("9.5.0".equals(migrateFrom)) {
			migrate95To951(scorecard);
		}
	}
	
	
	private void migrate91To951(Scorecard scorecard)
			throws SQLException, ScorePersistException, ScoreSummaryResultsException {
		Session session = sessionFactory.openSession();
		HistoricResultsBuilder historicResultsBuilder = new HistoricResultsBuilder();
		try {
			historicResultsBuilder.buildHistoricResults(session, scorecard);
		} catch (Throwable e) {
			log.error(e.getMessage());
			log.error(e.getCause());
			throw new ScoreSummaryResultsException(IdpMsg.UNABLE_TO_FETCH_SCORE_SUMMARY_RESULTS,
                    new Object[]{e.getCause()});
		} finally {
			// The session is closed on both success and failure.
			DbUtil.closeSession(session);
		}
	}
	
	private void migrate95To951(Scorecard scorecard)
			throws SQLException, ScorePersistException, ScoreSummaryResultsException {
		Session session = sessionFactory.openSession();
		HistoricResultsBuilder historicResultsBuilder = new HistoricResultsBuilder();
		try {
			// Only the weighted-average history is rebuilt here, unlike the "9.1.0" path, which
			// calls buildHistoricResults.
			historicResultsBuilder.buildHistoricalResultsForWeightedAverage(session, scorecard);
		} catch (Throwable e) {
			log.error(e.getMessage());
			log.error(e.getCause());
			throw new ScoreSummaryResultsException(IdpMsg.UNABLE_TO_FETCH_SCORE_SUMMARY_RESULTS,
                    new Object[]{e.getCause()});
		} finally {
			DbUtil.closeSession(session);
		}
	}
}
