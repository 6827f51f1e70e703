package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.profiling.services.api.ScoreSummaryResultsException;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobPerProfileRun;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobStepTypeEnum;
import com.valmeto.profiling.services.apiimpl.purge.PurgeRequest;
import com.valmeto.profiling.services.apiimpl.purge.impl.PurgeJobPerProfileRunImpl;
import com.valmeto.profiling.services.apiimpl.purge.impl.ScorecardPurgeRequestImpl;
import com.valmeto.profiling.services.model.HistoricalValidValues;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.AlertDetails;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Reads scorecard results from the profiling target schema through JDBC work run inside Hibernate
 * sessions.
 */
public class ScorecardResultManagerDAOImpl implements ScorecardResultManagerDAO {
    private final ProfilingLogger              log    = ProfilingLogger.getLogger(ScorecardResultManagerDAOImpl.class);
    private SessionFactory                     sessionFactory;
    private TargetConnectInfo                  defaultTargetConnection;

    enum ParameterType {
        STRING, LONG
    }

    /**
     * A SQL text with its positional parameters. Each type and value pair fills the next "?" in
     * the order it was added.
     */
    class RawQuery {
        private String               query;
        private List<ParameterType>  parameterTypeList;
        private List<Object>         valueList;

        public List<ParameterType> getParameterTypeList() {
            return this.parameterTypeList;
        }

        public List<Object> getValueList() {
            return this.valueList;
        }

        /**
         * Setting the query clears any parameters added before. Call this first, then setParameter
         * once per marker.
         */
        public void setQuery(String query) {
            this.query = query;
            this.parameterTypeList = new ArrayList<ParameterType>();
            this.valueList = new ArrayList<Object>();
        }

        /**
         * Types and values are appended in step, so index i of both lists fills marker i + 1.
         */
        public void setParameter(ParameterType parameterType, Object value) {
            this.parameterTypeList.add(parameterType);
            this.valueList.add(value);
        }

        private String getQuery() {
            return this.query;
        }
    }

    interface QueryExecutionCallback {
        public void queryExecuted(List<ResultSet> resultSets);
    }

    /**
     * Runs the valid-values lookup for one scorecard, score and creation time. The result set is
     * left open so the caller can read it while the session is still open.
     */
    class Retriver implements org.hibernate.jdbc.Work {
        private String            scorecardIdentifierString;
        private Date              timeCreated;
        private String            scoreName;
        private ResultSet         resultSet;

        Retriver(String scorecardIdentifierString, String scoreName, Date timeCreated) {
            this.scorecardIdentifierString = scorecardIdentifierString;
            this.timeCreated = timeCreated;
            this.scoreName = scoreName;
        }

        public void execute(Connection connection) throws SQLException {

            PreparedStatement validValuesPreparedStatement = connection
                    .prepareStatement(addSchema("SELECT VALID_VALUE FROM %1$sIDP_VALID_VALUES IVV INNER JOIN %1$sIDP_SCORE_SMRY_RES ISSR ON IVV.SCORE_SMRY_RES_ID = "
                            + "ISSR.SCORE_SMRY_RES_ID WHERE TIME_CREATED = ? AND SCORECARD_IDENTIFIER = ? AND SCORE_NAME = ? "));
            validValuesPreparedStatement.setTimestamp(1, new Timestamp(timeCreated.getTime()));
            validValuesPreparedStatement.setString(2, scorecardIdentifierString);
            validValuesPreparedStatement.setString(3, scoreName);
            validValuesPreparedStatement.execute();
            resultSet = validValuesPreparedStatement.getResultSet();
        }

        public ResultSet getResultSet() {
            return resultSet;
        }
    }

    /**
     * Returns one entry per element of timeCreatedList, in the same order. An empty list gives an
     * empty result without opening a session.
     */
    @Override
    public List<HistoricalValidValues> fetchValidValues(String scorecardIdentifierString, String scoreName, List<Date> timeCreatedList)
            throws ScoreSummaryResultsException {

        List<HistoricalValidValues> historicalValidValuesList = new ArrayList<HistoricalValidValues>();

        for (Date timeCreated : timeCreatedList) {
            HistoricalValidValues historicalValidValues = (HistoricalValidValues) HistoricalValidValues.ICLASS.create();
            List<String> validValueList = new ArrayList<String>();
            ScorecardResultManagerDAOImpl.Retriver retriver = new ScorecardResultManagerDAOImpl.Retriver(scorecardIdentifierString, scoreName,
                    timeCreated);
            // Each timestamp gets its own session. The rows must be read before closeSession in
            // the finally block.
            Session session = sessionFactory.openSession();
            try {
                session.doWork(retriver);
                ResultSet resultSet = retriver.getResultSet();
                try {
                    while (resultSet.next()) {
                        String validValue = resultSet.getString("VALID_VALUE");
                        // A null VALID_VALUE only sets the hasNull flag. It is never added to the
                        // value list.
                        if (validValue == null) {
                            historicalValidValues.setHasNull(true);
                            continue;
                        }
                        validValueList.add(validValue);
                    }
                } catch (SQLException e) {
                    log.error(e.getCause());
                    throw new ScoreSummaryResultsException(IdpMsg.UNABLE_TO_FETCH_SCORE_SUMMARY_RESULTS, new Object[] { e.getCause() });
                }

            } finally {
                DbUtil.closeSession(session);
            }
            historicalValidValues.setTimeCreated(timeCreated);
            historicalValidValues.getValidValueList().addAll(validValueList);
            historicalValidValuesList.add(historicalValidValues);

        }

        return historicalValidValuesList;
    }

    /**
     * Records a full purge of every run of the purge request's scorecard. Returns null when the
     * request or its profile ID is null, when the type is not "FullPurge", or when the scorecard
     * has no runs.
     */
    @Override
    public PurgeRequest insertResultPurgeRequest(PurgeRequest purgeRequest) {
        if (null != purgeRequest && null != purgeRequest.getProfileId()) {
            Session session = null;
            ResultSet rs = null;
            PreparedStatement stmt = null;
            PreparedStatement runKey = null;
            // The cast is unconditional, so the request must be a ScorecardPurgeRequestImpl.
            String scorecardId = ((ScorecardPurgeRequestImpl) purgeRequest).getScorecardId();
            try {
                session = this.sessionFactory.openSession();
                List<Long> runKeys = new ArrayList<Long>();
                ProfileTaskIdentifier pi = (ProfileTaskIdentifier) ProfileTaskIdentifier.ICLASS.create();
                pi.setProfileTaskID(purgeRequest.getProfileId());
                // Only "FullPurge" collects run keys. Any other type leaves the list empty and
                // ends in the null return below.
                if ("FullPurge".equals(purgeRequest.getProfileType())) {
                    runKeys = getProfileRunList(session, scorecardId);
                }

                // This returns before a transaction is begun, so nothing is written.
                if (runKeys.size() <= 0)
                    return null;

                Transaction trans = session.beginTransaction();
                String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
                String requestId = UUID.randomUUID().toString();
                StringBuilder query = new StringBuilder("INSERT INTO %1$sIDP_RESULT_PURGE_REQUEST(REQUEST_ID, PROFILE_ID, PURGE_TYPE, CURR_RUN_KEY) VALUES( ?, ?, ?, ?)");

                String sqlQuery = String.format(query.toString(), schemaName);
                stmt = session.connection().prepareStatement(sqlQuery);
                stmt.setString(1, requestId);
                stmt.setString(2, purgeRequest.getProfileId());
                stmt.setString(3, purgeRequest.getProfileType());
                // A missing current run key is stored as 0.
                stmt.setLong(4, purgeRequest.getCurrentProfileJobForRunKey() == null ? 0L : purgeRequest.getCurrentProfileJobForRunKey());
                stmt.executeUpdate();
                purgeRequest.setRequestId(requestId);

                query = new StringBuilder("INSERT INTO %1$sIDP_RESULT_RUN_PURGEREQ(REQUEST_ID, RUN_KEY, CURR_PURGE_STEP_TY) VALUES( ?, ?, ?)");
                runKey = session.connection().prepareStatement(String.format(query.toString(), schemaName));

                // Each run gets its own row under the same request ID. Every run starts at
                // V_SUMMARY_PURGE, and the matching in-memory entry is added to the request.
                for (Iterator<Long> iterator = runKeys.iterator(); iterator.hasNext();) {
                    Long name = iterator.next();
                    runKey.setString(1, requestId);
                    runKey.setLong(2, name);
                    PurgeJobStepTypeEnum startStepType = PurgeJobStepTypeEnum.V_SUMMARY_PURGE;
                    runKey.setString(3, startStepType.name());
                    runKey.executeUpdate();

                    PurgeJobPerProfileRun pjfrk = new PurgeJobPerProfileRunImpl(name, requestId, startStepType);
                    purgeRequest.addRunKey(pjfrk);
                }

                // The request row and all run rows are committed together. A SQLException before
                // this point ends in DataAccessException without a commit.
                trans.commit();
                return purgeRequest;
            } catch (SQLException e) {
                throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
            } finally {
                DbUtil.closeResultSet(rs);
                DbUtil.closeStatement(stmt);
                DbUtil.closeStatement(runKey);
                DbUtil.closeSession(session);
            }
        }
        return null;
    }

    /**
     * Returns each distinct PROFILE_RUN_KEY recorded for the scorecard. The query has no ORDER BY,
     * so the order is whatever the database returns. SQLExceptions propagate to the caller.
     */
    private List<Long> getProfileRunList(Session session, String scorecardId) throws SQLException {
        PreparedStatement stmt = null;
        String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
        String query = "SELECT DISTINCT PROFILE_RUN_KEY FROM %1$sIDP_SCORE_SMRY_RES WHERE SCORECARD_IDENTIFIER = ?";
        String sqlQuery = String.format(query, schemaName);

        List<Long> runKeys = new ArrayList<Long>();

        ResultSet result = null;

        class Fetcher implements org.hibernate.jdbc.Work {
            private String sqlQuery;
            private String scorecardId;
            private ResultSet resultSet;

            public ResultSet getResultSet() {
                return this.resultSet;
            }

            Fetcher(String sqlQuery) {
                this.sqlQuery = sqlQuery;
            }

            public void setScorecardId(String scorecardId) {
                this.scorecardId = scorecardId;
            }

            public void execute(Connection connection) throws SQLException {
                PreparedStatement preparedStatement = connection.prepareStatement(this.sqlQuery);
                preparedStatement.setString(1, this.scorecardId);
                resultSet = preparedStatement.executeQuery();
            }

        }
        Fetcher fetcher = new Fetcher(sqlQuery);
        fetcher.setScorecardId(scorecardId);
        session.doWork(fetcher);
        ResultSet resultSet = fetcher.getResultSet();
        try {
            for (int index = 0; resultSet.next(); index++) {
                runKeys.add(resultSet.getLong(1));
            }
        } finally {
            DbUtil.closeResultSet(result);
            DbUtil.closeStatement(stmt);
        }
        return runKeys;
    }

    /**
     * Builds alert details from the latest and previous scores of the given groups and metrics. A
     * SQLException while building them is logged, not thrown, and an empty list is returned.
     */
    @Override
    public List<AlertDetails> fetchAlertDetails(List<String> metricNames, List<String> groupNames, Map<String, String> metricToGroupMap,
            String scorecardIdentifier) {

        String              schemaName                                   = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
        // For each group name and each metric name, ROW_NUMBER over PROFILE_RUN_KEY descending
        // keeps the two newest runs (ROW_NUM 1 and 2). The FULL JOIN on WEIGHTED_AVG_ID keeps
        // group rows without metrics and metric rows without groups.
        String              fetchMetricGroupCurrentPreviousScore         = "SELECT GROUP_NAME, WEIGHTED_AVERAGE, METRIC_NAME, SCORE "
                                                                             + "FROM  "
                                                                             + "  (SELECT GROUP_NAME, WEIGHTED_AVERAGE, WEIGHTED_AVG_ID "
                                                                             + "FROM "
                                                                             + "(SELECT NAME AS GROUP_NAME, WEIGHTED_AVERAGE, WEIGHTED_AVG_ID, "
                                                                             + "ROW_NUMBER () OVER (PARTITION BY NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM "
                                                                             + "FROM %1$sIDP_WEIGHTED_AVG "
                                                                             + "WHERE SCORECARD_IDENTIFIER = ? AND NAME IN (GROUP_NAMES)) SUB_QUERY "
                                                                             + "WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2) GROUPQUERY "
                                                                             + "FULL JOIN " + "(SELECT METRIC_NAME, VALID_PERCENTAGE AS SCORE, WEIGHTED_AVG_ID "
                                                                             + "FROM (SELECT SCORE_NAME AS METRIC_NAME, VALID_PERCENTAGE, WEIGHTED_AVG_ID,"
                                                                             + " ROW_NUMBER () OVER (PARTITION BY SCORE_NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM "
                                                                             + "FROM %1$sIDP_SCORE_SMRY_RES "
                                                                             + "WHERE SCORECARD_IDENTIFIER = ? AND SCORE_NAME IN (METRIC_NAMES)) SUB_QUERY "
                                                                             + "WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2) METRICQUERY ON GROUPQUERY.WEIGHTED_AVG_ID = METRICQUERY.WEIGHTED_AVG_ID";
        // Maps metric names to record names for the scorecard's highest PROFILE_RUN_KEY only. %2$s
        // is either empty or an extra SCORE_NAME filter.
        String              fetchMetricNameRecordName                    = "SELECT METRIC_NAME, RECORD_NAME FROM %1$sIDP_RECORD_VIEW IRV "
                                                                             + "JOIN (SELECT RECORD_KEY, IFD.FIELD_KEY, METRIC_NAME FROM %1$sIDP_FIELD_DEFN IFD "
                                                                             + "JOIN (SELECT FIELD_KEY, SCORE_NAME AS METRIC_NAME FROM %1$sIDP_SCORE_SMRY_RES "
                                                                             + "WHERE PROFILE_RUN_KEY = (SELECT MAX (PROFILE_RUN_KEY) FROM %1$sIDP_SCORE_SMRY_RES "
                                                                             + "WHERE SCORECARD_IDENTIFIER = ?) %2$s) SUBQ "
                                                                             + "ON SUBQ.FIELD_KEY = IFD.FIELD_KEY) SUB2 "
                                                                             + "ON SUB2.RECORD_KEY = IRV.RECORD_KEY";
        fetchMetricGroupCurrentPreviousScore = String.format(fetchMetricGroupCurrentPreviousScore, schemaName);
        Session session = sessionFactory.openSession();

        // GROUP_NAMES and METRIC_NAMES are placeholders, replaced by parameter markers for the name lists or by null when a list is empty
        RawQuery alertDetailsQuery = new RawQuery();
        // "IN ()" is not valid SQL. An empty list becomes "IN (null)" instead, which matches no
        // rows and adds no parameters.
        String groupNamesMarkers = groupNames.size() == 0 ? "null" : createParameterMarkers(groupNames.size());
        String metricNamesMarkers = metricNames.size() == 0 ? "null" : createParameterMarkers(metricNames.size());
        fetchMetricGroupCurrentPreviousScore = fetchMetricGroupCurrentPreviousScore.replace("GROUP_NAMES", groupNamesMarkers).replace("METRIC_NAMES",
                metricNamesMarkers);
        alertDetailsQuery.setQuery(fetchMetricGroupCurrentPreviousScore);
        // Parameter order must follow the marker order in the SQL text: scorecard ID, group names,
        // scorecard ID again, then metric names.
        alertDetailsQuery.setParameter(ParameterType.STRING, scorecardIdentifier);
        for (String groupName : groupNames) {
            alertDetailsQuery.setParameter(ParameterType.STRING, groupName);
        }
        alertDetailsQuery.setParameter(ParameterType.STRING, scorecardIdentifier);
        for (String metricName : metricNames) {
            alertDetailsQuery.setParameter(ParameterType.STRING, metricName);
        }

        RawQuery dataSourceInfoQuery = new RawQuery();
        // With no metric names, the filter is dropped entirely, so every metric of the latest run
        // is returned rather than none.
        if (metricNames.size() > 0) {
            fetchMetricNameRecordName = String.format(fetchMetricNameRecordName, schemaName,
                    " AND SCORE_NAME IN (" + createParameterMarkers(metricNames.size()) + ")");
        } else {
            fetchMetricNameRecordName = String.format(fetchMetricNameRecordName, schemaName, "");
        }
        dataSourceInfoQuery.setQuery(fetchMetricNameRecordName);
        dataSourceInfoQuery.setParameter(ParameterType.STRING, scorecardIdentifier);
        for (String metricName : metricNames) {
            dataSourceInfoQuery.setParameter(ParameterType.STRING, metricName);
        }

        List<RawQuery> rawQueries = new ArrayList<RawQuery>();
        rawQueries.add(alertDetailsQuery);
        rawQueries.add(dataSourceInfoQuery);

        List<AlertDetails> alertDetailsList = new ArrayList<AlertDetails>();

        class Fetcher implements org.hibernate.jdbc.Work {
            private List<RawQuery>         rawQueries;
            private QueryExecutionCallback queryExecutionCallback;

            public Fetcher(List<RawQuery> rawQueries, QueryExecutionCallback queryExecutionCallback) {
                this.rawQueries = rawQueries;
                this.queryExecutionCallback = queryExecutionCallback;
            }

            private void setParameters(PreparedStatement preparedStatement, RawQuery rawQuery) throws SQLException {
                List<ParameterType> parameterTypeList = rawQuery.getParameterTypeList();
                List<Object> valueList = rawQuery.getValueList();
                if (parameterTypeList != null) {
                    if (parameterTypeList.size() == 0)
                        return;
                    // JDBC parameter indexes are 1-based. A parameter list that was never created
                    // (setQuery not called) sets nothing.
                    for (int index = 0; index < parameterTypeList.size(); index++) {
                        ParameterType parameterType = parameterTypeList.get(index);
                        switch (parameterType) {
                        case STRING:
                            preparedStatement.setString(index + 1, (String) valueList.get(index));
                            break;
                        case LONG:
                            preparedStatement.setLong(index + 1, (Long) valueList.get(index));
                            break;
                        default:
                            break;
                        }
                    }
                }
            }

            /**
             * All queries run on the same connection before the callback. The result sets are
             * therefore still readable inside it, and it runs before doWork returns.
             */
            public void execute(Connection connection) throws SQLException {
                List<ResultSet> resultSets = new ArrayList<ResultSet>();
                for (RawQuery rawQuery : rawQueries) {
                    PreparedStatement preparedStatement = connection.prepareStatement(addSchema(rawQuery.getQuery()));
                    setParameters(preparedStatement, rawQuery);
                    resultSets.add(preparedStatement.executeQuery());
                }
                this.queryExecutionCallback.queryExecuted(resultSets);
            }

        }
        Fetcher fetcher = new Fetcher(rawQueries, new QueryExecutionCallback() {
            public void queryExecuted(List<ResultSet> resultSets) {
                try {
                    // The run-key lookup reuses the session that is executing this work. The
                    // result sets are closed here whether or not population succeeds.
                    alertDetailsList.addAll(populateAlertDetails(resultSets, metricToGroupMap, getProfileRunList(session, scorecardIdentifier)));
                } catch (SQLException e) {
                    log.error(e.getMessage(), e);
                } finally {
                    for (ResultSet resultSet : resultSets) {
                        DbUtil.closeResultSet(resultSet);
                    }
                }
            }
        });
        try {
            session.doWork(fetcher);
        } finally {
            DbUtil.closeSession(session);
        }
        return alertDetailsList;
    }

    /**
     * Builds comma-separated JDBC markers, for example 3 gives "?,?,?". Zero or a negative count
     * gives an empty string.
     */
    private static String createParameterMarkers(int count) {
        StringBuilder markers = new StringBuilder();
        for (int index = 0; index < count; index++) {
            if (index > 0) {
                markers.append(",");
            }
            markers.append("?");
        }
        return markers.toString();
    }
}
