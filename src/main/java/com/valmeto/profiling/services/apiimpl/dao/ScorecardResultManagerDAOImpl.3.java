package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.profiling.services.api.ScoreMetricsPurgeException;
import com.valmeto.profiling.services.api.ScoreSummaryResultsException;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.persist.result.ChronoScore;
import com.valmeto.profiling.services.model.persist.result.ScoreGroupResult;
import com.valmeto.profiling.services.model.persist.result.ScoreSummaryResult;
import com.valmeto.profiling.services.model.persist.result.ScorecardIdentifier;
import com.valmeto.profiling.services.model.persist.result.ScorecardSummaryResult;
import com.valmeto.profiling.services.model.persist.result.TrendSummaryResult;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.jdbc.Work;

/**
 * This DAO reads scorecard results through raw JDBC queries run inside Hibernate Work objects, and
 * it purges score metrics.
 */
public class ScorecardResultManagerDAOImpl implements ScorecardResultManagerDAO {

    private final ProfilingLogger log = ProfilingLogger
            .getLogger(ScorecardResultManagerDAOImpl.class);

    private SessionFactory sessionFactory;

    /**
     * This class builds results from the JDBC result-set of the given query.
     *
     */
    final class ResultsBuilder {

        /**
         * Field sqlQuery.
         */
        private final String sqlQuery;

        /**
         * Field trendSummaryResult.
         */
        private TrendSummaryResult trendSummaryResult;

        /**
         * Field scorecardSummaryResult.
         */
        private ScorecardSummaryResult scorecardSummaryResult;

        /**
         * Field session.
         */
        private final Session session;

        /**
         * Field forGroup.
         */
        private final boolean forGroup;

        /**
         * Constructor for ResultsBuilder.
         *
         * @param sqlQuery String
         */
        public ResultsBuilder(final String sqlQuery) {
            this.sqlQuery = sqlQuery;
            // The session stays open after doWork so the returned ResultSet can still be read
            // during mapping. Callers must call dispose once the result has been built.
            this.session = sessionFactory.openSession();
            this.forGroup = false;
        }

        /**
         * Constructor for ResultsBuilder.
         *
         * @param sqlQuery String
         * @param forGroup boolean
         */
        public ResultsBuilder(final String sqlQuery, final boolean forGroup) {
            this.sqlQuery = sqlQuery;
            this.session = sessionFactory.openSession();
            this.forGroup = forGroup;
        }

        /**
         * Method dispose.
         */
        public void dispose() {
            // Close the session.
            DbUtil.closeSession(this.session);
        }

        /**
         * Method getTrendSummaryResult.
         *
         * @param topNRows int
         * @return TrendSummaryResult * @throws ScoreSummaryResultsException
         */
        public TrendSummaryResult getTrendSummaryResult(final int topNRows)
                throws ScoreSummaryResultsException {
            ResultsRetriver resultsRetriver;
            // -1 means all rows. It takes the constructor that leaves topNRows at 0, because
            // JDBC's setMaxRows rejects negative values with an SQLException.
            if (topNRows == -1) {
                resultsRetriver = new ResultsRetriver(sqlQuery);
            } else {
                resultsRetriver = new ResultsRetriver(sqlQuery, topNRows);
            }
            this.session.doWork(resultsRetriver);
            final ResultSet resultSet = resultsRetriver.getResultSet();
            try {
                // forGroup must match the SQLGenerator's isTrendForGroup. The group trend query
                // selects WEIGHTED_AVERAGE and has no VALID_PERCENTAGE column, and the score trend
                // query is the reverse.
                if(forGroup) {
                    this.trendSummaryResult =
                            createGroupTrendSummaryResultFromResultSet(resultSet);
                } else {
                    this.trendSummaryResult =
                            createTrendSummaryResultFromResultSet(resultSet);
                }
            } catch (final Exception e) {
                log.error(e.getLocalizedMessage());
                throw new ScoreSummaryResultsException(
                        IdpMsg.UNABLE_TO_FETCH_TREND_SUMMARY_RESULTS,
                        new Object[] { e.getMessage() });
            }
            return this.trendSummaryResult;
        }

        /**
         * Method getScorecardSummaryResult.
         *
         * @return ScorecardSummaryResult * @throws ScoreSummaryResultsException
         */
        public ScorecardSummaryResult getScorecardSummaryResult()
                throws ScoreSummaryResultsException {
            final ResultsRetriver resultsRetriver = new ResultsRetriver(
                    sqlQuery);
            this.session.doWork(resultsRetriver);
            final ResultSet resultSet = resultsRetriver.getResultSet();

            try {
                this.scorecardSummaryResult =
                        createScorecardSummaryResultFromResultSet(resultSet);
            } catch (final SQLException e) {
                log.error(e.getLocalizedMessage());
                throw new ScoreSummaryResultsException(
                        IdpMsg.UNABLE_TO_FETCH_SCORE_SUMMARY_RESULTS,
                        new Object[] { e.getCause() });
            }
            return scorecardSummaryResult;
        }

        /**
         * Method createTrendSummaryResultFromResultSet.
         *
         * @param resultSet ResultSet
         * @return TrendSummaryResult * @throws SQLException
         */
        private TrendSummaryResult createTrendSummaryResultFromResultSet(
                final ResultSet resultSet) throws SQLException {
            final TrendSummaryResult trendSummaryResult =
                    (TrendSummaryResult) TrendSummaryResult.ICLASS.create();
            final List<ChronoScore> chronoScoreList = new ArrayList<ChronoScore>();
            while (resultSet.next()) {
                final ChronoScore chronoScore =
                        (ChronoScore) ChronoScore.ICLASS.create();
                chronoScore.setTimeCreated(new Date(resultSet.getTimestamp(
                        "TIME_CREATED").getTime()));
                chronoScore.setScorePercentage(resultSet
                        .getDouble("VALID_PERCENTAGE"));
                chronoScoreList.add(chronoScore);
            }
            trendSummaryResult.getChronoScoreList().addAll(chronoScoreList);
            return trendSummaryResult;
        }

        /**
         * Method createGroupTrendSummaryResultFromResultSet.
         *
         * @param resultSet ResultSet
         * @return TrendSummaryResult * @throws SQLException
         */
        private TrendSummaryResult createGroupTrendSummaryResultFromResultSet(
                final ResultSet resultSet) throws SQLException {
            final TrendSummaryResult trendSummaryResult =
                    (TrendSummaryResult) TrendSummaryResult.ICLASS.create();
            final List<ChronoScore> chronoScoreList = new ArrayList<ChronoScore>();
            while (resultSet.next()) {
                final ChronoScore chronoScore =
                        (ChronoScore) ChronoScore.ICLASS.create();
                chronoScore.setTimeCreated(new Date(resultSet.getTimestamp(
                        "TIME_CREATED").getTime()));
                chronoScore.setScorePercentage(resultSet
                        .getDouble("WEIGHTED_AVERAGE"));
                chronoScoreList.add(chronoScore);
            }
            trendSummaryResult.getChronoScoreList().addAll(chronoScoreList);
            return trendSummaryResult;
        }

        /**
         * Method createScorecardSummaryResultFromResultSet.
         *
         * @param resultSet ResultSet
         * @return ScorecardSummaryResult
         * @throws SQLException
         */
        private ScorecardSummaryResult createScorecardSummaryResultFromResultSet(
                final ResultSet resultSet) throws SQLException {
            this.scorecardSummaryResult =
                    (ScorecardSummaryResult) ScorecardSummaryResult.ICLASS.create();
            // If the result set is empty, the summary is returned with no identifier and an empty
            // group list.
            final boolean isResultSetEmpty = !resultSet.next();
            if (!isResultSetEmpty) {
                ScorecardIdentifier scorecardIdentifier =
                        (ScorecardIdentifier) ScorecardIdentifier.ICLASS.create();
                // The identifier is read from the first row only. All rows share it because the
                // query filters on SCORECARD_IDENTIFIER.
                final String scorecardIdentifierFromResultSet =
                        resultSet.getString("SCORECARD_IDENTIFIER");
                scorecardIdentifier.setScorecardId(scorecardIdentifierFromResultSet);
                scorecardSummaryResult.setScorecardIdentifier(scorecardIdentifier);
                final Map<String, List<ScoreSummaryResult>> groupNameToScoreSummaryResultMap =
                        new HashMap<String, List<ScoreSummaryResult>>();
                final Map<String, Double> groupNameToWeightedAverageMap =
                        new HashMap<String, Double>();

                // A do-while is used because the emptiness check already advanced the cursor to
                // the first row. A plain while loop would skip that row.
                do {
                    // create a ScoreSummaryResult
                    final ScoreSummaryResult scoreSummaryResult =
                            createScoreSummaryResultListFromResultSet(resultSet);

                    // Store group weighted average
                    final String groupName =
                            resultSet.getString("NAME");
                    final double weightedAverage =
                            resultSet.getDouble("WEIGHTED_AVERAGE");
                    // Every row repeats its group's weighted average, so a later row of the same
                    // group overwrites the earlier value.
                    groupNameToWeightedAverageMap.put(groupName,
                            weightedAverage);

                    if (!groupNameToScoreSummaryResultMap
                            .containsKey(groupName)) {
                        groupNameToScoreSummaryResultMap.put(groupName,
                                new ArrayList<ScoreSummaryResult>());
                    }
                    groupNameToScoreSummaryResultMap.get(groupName).add(
                            scoreSummaryResult);
                } while (resultSet.next());
                final List<ScoreGroupResult> scoreGroupResultList =
                        new ArrayList<ScoreGroupResult>();
                // The groups come from a HashMap, so their order in the result is unspecified.
                // Within a group, scores keep the row order of the result set.
                for (final Map.Entry<String, List<ScoreSummaryResult>> groupNameToScoreSummaryResult
                        : groupNameToScoreSummaryResultMap.entrySet()) {
                    final ScoreGroupResult scoreGroupResult =
                            (ScoreGroupResult) ScoreGroupResult.ICLASS.create();
                    String groupName = groupNameToScoreSummaryResult.getKey();
                    List<ScoreSummaryResult> scoreSummaryResultList =
                            groupNameToScoreSummaryResult.getValue();
                    scoreGroupResult.setGroupName(groupName);
                    scoreGroupResult.getScoreSummaryResultList().addAll(
                            scoreSummaryResultList);
                    scoreGroupResult.setWeightedAverage(groupNameToWeightedAverageMap.get(groupName));
                    scoreGroupResultList.add(scoreGroupResult);
                }
                scorecardSummaryResult.getScoreGroupResultList().addAll(
                        scoreGroupResultList);
            }
            return scorecardSummaryResult;
        }

        /**
         * Method createScoreSummaryResultListFromResultSet.
         *
         * @param resultSet ResultSet
         * @return ScoreSummaryResult * @throws SQLException
         */
        private ScoreSummaryResult createScoreSummaryResultListFromResultSet(
                final ResultSet resultSet) throws SQLException {
            final ScoreSummaryResult scoreSummaryResult =
                    (ScoreSummaryResult) ScoreSummaryResult.ICLASS.create();
            scoreSummaryResult.setInvalidRows(resultSet
                    .getLong("INVALID_ROWS"));
            scoreSummaryResult.setScoreName(resultSet
                    .getString("SCORE_NAME"));
            scoreSummaryResult.setTotalRows(resultSet
                    .getLong("TOTAL_ROWS"));
            scoreSummaryResult.setValidPercentage(resultSet
                    .getDouble("VALID_PERCENTAGE"));
            scoreSummaryResult.setWeight(resultSet
                    .getLong("WEIGHT"));
            // TIME_CREATED is copied into a java.util.Date, which holds milliseconds only, so any
            // finer timestamp precision is dropped.
            scoreSummaryResult.setTimeCreated(new Date(resultSet.getTimestamp(
                    "TIME_CREATED").getTime()));
            return scoreSummaryResult;
        }
    }

    /**
     * This class provides fetched score summary results based on the generated SQL statement.
     *
     */
    final class ResultsRetriver implements Work {

        /**
         * Field sqlQuery.
         */
        private final String sqlQuery;

        /**
         * Field resultSet.
         */
        private ResultSet resultSet;

        /**
         * Field topNRows.
         */
        private int topNRows;

        /**
         * Constructor for ResultsRetriver.
         *
         * @param sqlQuery String
         */
        public ResultsRetriver(final String sqlQuery) {
            this.sqlQuery = sqlQuery;
        }

        /**
         * Constructor for ResultsRetriver.
         *
         * @param topNRows int
         * @param sqlQuery String
         */
        public ResultsRetriver(final String sqlQuery, final int topNRows) {
            this(sqlQuery);
            this.topNRows = topNRows;
        }

        /**
         * @param connection Connection
         * @throws SQLException
         * @see Work#execute(Connection)
         */
        @Override
        public void execute(final Connection connection) throws SQLException {
            final Statement statement = connection.createStatement();
            // JDBC treats a max-rows value of 0 as no limit, so a retriever built without topNRows
            // returns every row. With the top-N queries, which sort by PROFILE_RUN_KEY descending,
            // a limit of 5 keeps only the five newest runs.
            statement.setMaxRows(this.topNRows);
            // The statement is left open because closing a JDBC Statement also closes its
            // ResultSet. The rows are read by ResultsBuilder after doWork has returned.
            this.resultSet = statement.executeQuery(addSchema(sqlQuery));
        }

        /**
         * Method getResultSet.
         *
         * @return ResultSet
         */
        public ResultSet getResultSet() {
            // The result set is set only after execute has run through Session.doWork. The
            // assertion is checked only when assertions are enabled.
            assert this.resultSet != null;
            return this.resultSet;
        }
    }

    /**
     * This class provides generated SQL for required summary results based on the given Scorecard identifier, score name, and
     * TopN instruction.
     *
     */
    final class SQLGenerator {
        /**
         * Field scorecardIdentifierString.
         */
        private final String scorecardIdentifierString;

        /**
         * Field scoreName.
         */
        private String scoreName;

        /**
         * Field groupName.
         */
        private String groupName;

        /**
         * Field sqlQuery.
         */
        private String sqlQuery;

        /**
         * Field isTopN.
         */
        private boolean isTopN;

        /**
         * Field isTrendForGroup.
         */
        private boolean isTrendForGroup;

        /**
         * Constructor for SQLGenerator.
         *
         * @param scorecardIdentifierString String
         */
        public SQLGenerator(final String scorecardIdentifierString) {
            this.scorecardIdentifierString = scorecardIdentifierString;
            this.scoreName = null;
        }

        /**
         * Constructor for SQLGenerator.
         *
         * @param scoreName                 String
         * @param scorecardIdentifierString String
         */
        public SQLGenerator(final String scorecardIdentifierString,
                            final String scoreName) {
            this.scorecardIdentifierString = scorecardIdentifierString;
            this.scoreName = scoreName;
        }

        /**
         * Constructor for SQLGenerator.
         *
         * @param isTopN                    boolean
         * @param scoreName                 String
         * @param scorecardIdentifierString String
         */
        public SQLGenerator(final String scorecardIdentifierString,
                            final String scoreName, final boolean isTopN) {
            this(scorecardIdentifierString, scoreName);
            this.isTopN = isTopN;
        }

        /**
         * Constructor for SQLGenerator.
         *
         * @param isTopN                    boolean
         * @param groupName                 String
         * @param scorecardIdentifierString String
         * @param isTrendForGroup           boolean
         */
        public SQLGenerator(final String scorecardIdentifierString,
                            final String groupName, final boolean isTopN, final boolean isTrendForGroup) {
            this.scorecardIdentifierString = scorecardIdentifierString;
            this.groupName = groupName;
            this.isTopN = isTopN;
            this.isTrendForGroup = isTrendForGroup;
        }

        /**
         * Escapes single quotes so the value can be embedded in a SQL string literal.
         *
         * @param value String
         * @return String
         */
        private String escapeLiteral(final String value) {
            // Doubling quotes keeps the value inside its literal, so a'b becomes a''b. A null
            // value is appended by StringBuilder as the text null.
            return value == null ? null : value.replace("'", "''");
        }

        /**
         * Method getSQLQuery.
         *
         * @return String
         */
        public String getSQLQuery() {
            // check if score name is null
            if ((this.scoreName == null) && !this.isTrendForGroup) {
                final StringBuilder queryBuilder = new StringBuilder("SELECT ISSR.SCORE_NAME, ");
                queryBuilder.append("ISSR.TOTAL_ROWS, ");
                queryBuilder.append("ISSR.INVALID_ROWS, ");
                queryBuilder.append("ISSR.VALID_PERCENTAGE, ");
                queryBuilder.append("ISSR.WEIGHT, ");
                queryBuilder.append("ISSR.SCORECARD_IDENTIFIER, ");
                queryBuilder.append("ISSR.TIME_CREATED, ");
                queryBuilder.append("IWA.NAME, ");
                queryBuilder.append("IWA.WEIGHTED_AVERAGE ");
                // Every table name carries the %1$s token. The finished text is passed through
                // addSchema in ResultsRetriver.execute before it runs.
                queryBuilder.append("FROM %1$sIDP_SCORE_SMRY_RES ISSR ");
                queryBuilder.append("JOIN ");
                queryBuilder.append("%1$sIDP_WEIGHTED_AVG IWA ");
                queryBuilder.append("ON ISSR.WEIGHTED_AVG_ID = IWA.WEIGHTED_AVG_ID ");
                queryBuilder.append("WHERE ISSR.SCORECARD_IDENTIFIER='");
                queryBuilder.append(escapeLiteral(this.scorecardIdentifierString));
                queryBuilder.append("' AND ISSR.PROFILE_RUN_KEY=");
                // This limits rows to the latest run of this scorecard. If the scorecard has runs
                // with keys 7, 9 and 12, only rows with key 12 are returned.
                queryBuilder.append("(SELECT MAX (PROFILE_RUN_KEY) ");
                queryBuilder.append("FROM %1$sIDP_SCORE_SMRY_RES ");
                queryBuilder.append("WHERE SCORECARD_IDENTIFIER='");
                queryBuilder.append(escapeLiteral(this.scorecardIdentifierString));
                queryBuilder.append("')");
                this.sqlQuery = queryBuilder.toString();
            } else if (!this.isTrendForGroup) {
                final StringBuilder queryBuilder = new StringBuilder(
                        "SELECT VALID_PERCENTAGE, TIME_CREATED FROM %1$sIDP_SCORE_SMRY_RES "
                                + "WHERE SCORECARD_IDENTIFIER='");
                queryBuilder.append(escapeLiteral(this.scorecardIdentifierString));
                queryBuilder.append("' AND SCORE_NAME='");
                queryBuilder.append(escapeLiteral(this.scoreName));
                queryBuilder.append("'");

                // Top N based on the latest profile runs
                if (this.isTopN) {
                    queryBuilder.append(" ORDER BY PROFILE_RUN_KEY DESC");
                }
                this.sqlQuery = queryBuilder.toString();
            } else {

                // The join yields one row per score in the group. DISTINCT over the selected
                // columns folds these into one row per weighted-average record, so each run
                // appears once in the trend.
                final StringBuilder queryBuilder = new StringBuilder(
                        "SELECT DISTINCT (ISSR.WEIGHTED_AVG_ID), TIME_CREATED, WEIGHTED_AVERAGE, IWA.PROFILE_RUN_KEY ");
                queryBuilder.append("FROM %1$sIDP_WEIGHTED_AVG IWA ");
                queryBuilder.append("JOIN ");
                queryBuilder.append("%1$sIDP_SCORE_SMRY_RES ISSR ");
                queryBuilder.append("ON IWA.WEIGHTED_AVG_ID = ISSR.WEIGHTED_AVG_ID ");
                queryBuilder.append("WHERE ISSR.SCORECARD_IDENTIFIER = '");
                queryBuilder.append(escapeLiteral(this.scorecardIdentifierString));
                queryBuilder.append("'AND NAME ='");
                queryBuilder.append(escapeLiteral(this.groupName));
                queryBuilder.append("'");
                if (this.isTopN) {
                    queryBuilder.append(" ORDER BY IWA.PROFILE_RUN_KEY DESC");
                }
                this.sqlQuery = queryBuilder.toString();
            }
            return this.sqlQuery;
        }
    }

    /**
     * Method deleteScoreMetircs.
     *
     * @param cutOffDate   Date
     * @param versionList List<Long>
     * @param runList     List<Long>
     * @param session     Session
     * @throws ScoreMetricsPurgeException
     * @see ScorecardResultManagerDAO#deleteScoreMetircs(Session, Date, List, List)
     */
    @Override
    public void deleteScoreMetircs(Session session, final Date cutOffDate,
                                   final List<Long> versionList, final List<Long> runList)
            throws ScoreMetricsPurgeException {
        try {
            // PurgeWork takes the run list before the version list, which is the reverse of this
            // method's parameter order. The session belongs to the caller and is not closed here.
            session.doWork(new PurgeWork(cutOffDate, runList, versionList));
        } catch (final Exception e) {
            // Any failure, checked or unchecked, is logged and rethrown as
            // ScoreMetricsPurgeException.
            log.error(e.getMessage());
            throw new ScoreMetricsPurgeException(
                    IdpMsg.UNABLE_TO_PURGE_SCORE_METRICS,
                    new Object[] { e.getMessage() });
        }
    }

    /**
     * @param runKey long
     * @see ScorecardResultManagerDAO#deleteScoreMetircs(long)
     */
    @Override
    public void deleteScoreMetircs(final long runKey) {
        // This overload opens its own session rather than taking one from the caller.
        final Session session = getSessionFactory().openSession();
        try {
            session.doWork(new PurgeWork(runKey));
        } catch (final Exception e) {
            // Failures are logged and rethrown unchecked with the original exception as the cause.
            log.error(e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
