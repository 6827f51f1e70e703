package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.profiling.services.api.ScorePersistException;
import com.valmeto.profiling.services.api.ScoreSummaryResultsException;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.apiimpl.HibernateSessionFactoryBuilder;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.ScorecardIdentifier;
import com.valmeto.profiling.services.model.persist.result.ScorecardSummaryResult;
import com.valmeto.profiling.services.model.persist.result.TrendSummaryResult;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.math.BigDecimal;
import java.math.BigInteger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class ScorecardResultManagerDAOImpl implements ScorecardResultManagerDAO {

    private final ProfilingLogger log           = ProfilingLogger.getLogger(ScorecardResultManagerDAOImpl.class);
    private SessionFactory sessionFactory;
    private TargetConnectInfo            defaultTargetConnection;
    private final int                    FETCH_SIZE               = 50;
    private HibernateSessionFactoryBuilder sessionFactoryBuilder;
    /**
     * Anti-join: keeps the successful runs of one profile that have no IDP_SCORE_SMRY_RES row yet.
     * %1$s is the table prefix, and the single ? is PROFILE_ID.
     */
    private final String HISTORICAL_SCORECARD_PVK_PRK_TIME_RESI_EFF = "SELECT A.PROFILE_VERSION_KEY, A.PROFILE_RUN_KEY, A.TIME_CREATED FROM  (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY, IPR.TIME_CREATED FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_SCORE_SMRY_RES B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL";
    /**
     * Same anti-join, but against IDP_WEIGHTED_AVG. It lists the runs that still lack
     * weighted-average rows.
     */
    private final String HISTORICAL_SCORECARD_PVK_PRK_WA = "SELECT A.PROFILE_VERSION_KEY, A.PROFILE_RUN_KEY FROM    (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_WEIGHTED_AVG B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL";
    /**
     * Takes two bind values: the profile id first, then the run key. Only score summary rows from
     * successful runs that have no IDP_WEIGHTED_AVG row are returned.
     */
    private final String METRIC_RUN_RESULTS = "SELECT DBD_NAME, FIELD_NAME, FIELD_KEY, SCORE_NAME, SCORECARD_IDENTIFIER, MI.PROFILE_RUN_KEY FROM    (SELECT DBD_NAME, FIELD_NAME, ISSR.FIELD_KEY, SCORE_NAME, SCORECARD_IDENTIFIER, PROFILE_VERSION_KEY, PROFILE_RUN_KEY FROM    %1$sIDP_SCORE_SMRY_RES ISSR JOIN %1$sIDP_FIELD_VIEW IFV ON ISSR.FIELD_KEY = IFV.FIELD_KEY) MI JOIN (SELECT A.PROFILE_VERSION_KEY, A.PROFILE_RUN_KEY FROM    (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_WEIGHTED_AVG B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL) NOTMIGPVKPRK ON MI.PROFILE_VERSION_KEY = NOTMIGPVKPRK.PROFILE_VERSION_KEY AND MI.PROFILE_RUN_KEY = NOTMIGPVKPRK.PROFILE_RUN_KEY WHERE NOTMIGPVKPRK.PROFILE_RUN_KEY = ? ";
    /**
     * Counts exactly the run set that HISTORICAL_SCORECARD_PVK_PRK_WA returns, so the two must
     * change together.
     */
    private final String WA_KEY_SIZE = "SELECT  COUNT(*) AS WA_KEY_SIZE FROM    (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_WEIGHTED_AVG B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL";
    private final String FIELD_KEY_NAME = "SELECT FIELD_KEY, FIELD_NAME FROM %1$sIDP_FIELD_VIEW WHERE FIELD_KEY IN (SELECT FIELD_KEY FROM %1$sIDP_FIELD_RUN WHERE PROFILE_VERSION_KEY = ?)";
    private final String FIELD_KEY_VALUE_FREQ = "SELECT FIELD_KEY, FIELD_VALUE, FREQUENCY_COUNT FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE FIELD_KEY = ? AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ?";
    private final String RECORD_NAME_FIELD_KEY = "SELECT DISTINCT IRV.DBD_NAME, TEMP.FIELD_KEY FROM %1$sIDP_RECORD_VIEW IRV INNER JOIN (SELECT DISTINCT RECORD_KEY, FIELD_KEY FROM %1$sIDP_FIELD_DEFN WHERE PROFILE_VERSION_KEY = ?) TEMP ON (IRV.RECORD_KEY = TEMP.RECORD_KEY)";
    private final String FIELD_KEY_DBD_NAME_FIELD_NAME = "SELECT IFV.FIELD_KEY, TEMP1.DBD_NAME, FIELD_NAME FROM %1$sIDP_FIELD_VIEW IFV INNER JOIN (SELECT DISTINCT IRV.DBD_NAME, TEMP.FIELD_KEY FROM %1$sIDP_RECORD_VIEW IRV INNER JOIN (SELECT DISTINCT RECORD_KEY, FIELD_KEY FROM %1$sIDP_FIELD_DEFN WHERE PROFILE_VERSION_KEY = ?) TEMP ON (IRV.RECORD_KEY = TEMP.RECORD_KEY)) TEMP1 ON (IFV.FIELD_KEY = TEMP1.FIELD_KEY)";
    /**
     * The scalar subquery must yield one RECORD_KEY for the field key. If the field belongs to
     * more than one record, the comparison fails at run time.
     */
    private final String TOTAL_COUNT = "SELECT TOTAL_SOURCE_ROWS AS TOTAL FROM %1$sIDP_SAMPLING_METRICS WHERE PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? and RECORD_KEY = (SELECT DISTINCT(RECORD_KEY) from %1$sIDP_FIELD_RUN WHERE FIELD_KEY = ?)";
    /**
     * SUM over no matching rows yields NULL, not 0, so callers must handle a null count.
     */
    private final String VALID_COUNT = "SELECT SUM (FREQUENCY_COUNT) VALID FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE FIELD_KEY = ? AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? ";
    /**
     * Counts only the rows whose FIELD_VALUE is NULL. The result is NULL rather than 0 when there
     * are none.
     */
    private final String VALID_NULLVALUE_COUNT = "SELECT SUM (FREQUENCY_COUNT) VALID FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE FIELD_KEY = ? AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? AND FIELD_VALUE IS NULL ";
    private final String TOTAL_VALID_COUNT = "SELECT TOTAL, VALID FROM (SELECT SUM(FREQUENCY_COUNT) TOTAL FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE FIELD_KEY = ? AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ?) A, (SELECT SUM(FREQUENCY_COUNT) VALID FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE FIELD_KEY = ? AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ?";
    private final String FETCH_VALID_VALUES = "SELECT VALID_VALUE FROM %1$sIDP_VALID_VALUES WHERE SCORE_SMRY_RES_ID=%s";
    private final String FETCH_VALID_VALUES_TREND = "SELECT VALID_VALUE FROM %1$sIDP_VALID_VALUES IVV INNER JOIN %1$sIDP_SCORE_SMRY_RES ISSR ON IVV.SCORE_SMRY_RES_ID = ISSR.SCORE_SMRY_RES_ID WHERE TIME_CREATED = ? AND SCORECARD_IDENTIFIER = ? AND SCORE_NAME = ? ";
    private final String GET_SCORECARD_RUN_KEYS = "SELECT DISTINCT PROFILE_RUN_KEY FROM %1$sIDP_SCORE_SMRY_RES WHERE SCORECARD_IDENTIFIER = ?";
    /**
     * GROUP_NAMES and METRIC_NAMES are literal tokens inside the IN lists, not bind markers. They
     * must be replaced in the text before the query runs. ROW_NUM 1 and 2 keep the newest and
     * previous run per name, taking a higher PROFILE_RUN_KEY as newer. The FULL JOIN keeps groups
     * with no metrics and metrics with no group.
     */
    private final String FETCH_GROUP_METRIC_CURRENT_PREVIOUS_SCORE = "SELECT GROUP_NAME, WEIGHTED_AVERAGE, METRIC_NAME, SCORE FROM    (SELECT GROUP_NAME, WEIGHTED_AVERAGE, WEIGHTED_AVG_ID FROM (SELECT NAME AS GROUP_NAME, WEIGHTED_AVERAGE, WEIGHTED_AVG_ID, ROW_NUMBER () OVER (PARTITION BY NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM FROM %1$sIDP_WEIGHTED_AVG WHERE SCORECARD_IDENTIFIER = ? AND NAME IN (GROUP_NAMES)) SUB_QUERY WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2) GROUPQUERY FULL JOIN (SELECT METRIC_NAME, VALID_PERCENTAGE AS SCORE, WEIGHTED_AVG_ID FROM (SELECT SCORE_NAME AS METRIC_NAME, VALID_PERCENTAGE, WEIGHTED_AVG_ID, ROW_NUMBER () OVER (PARTITION BY SCORE_NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM FROM %1$sIDP_SCORE_SMRY_RES WHERE SCORECARD_IDENTIFIER = ? AND SCORE_NAME IN (METRIC_NAMES)) SUB_QUERY WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2) METRICQUERY ON GROUPQUERY.WEIGHTED_AVG_ID = METRICQUERY.WEIGHTED_AVG_ID";
    private final String FETCH_METRIC_CURRENT_PREVIOUS_SCORE = "SELECT PROFILE_RUN_KEY, SCORE_NAME, VALID_PERCENTAGE AS SCORE FROM (SELECT PROFILE_RUN_KEY, SCORE_NAME, VALID_PERCENTAGE, ROW_NUMBER () OVER (PARTITION BY SCORE_NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM FROM %1$sIDP_SCORE_SMRY_RES WHERE SCORECARD_IDENTIFIER = ?AND SCORE_NAME IN (SCORE_NAMES)) SUB_QUERY WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2";
    /**
     * Rows come from the highest PROFILE_RUN_KEY recorded for the scorecard. %2$s is spliced in as
     * extra SQL after that filter.
     */
    private final String FETCH_METRIC_RECORD_NAME = "SELECT METRIC_NAME, RECORD_NAME FROM %1$sIDP_RECORD_VIEW IRV JOIN (SELECT RECORD_KEY, IFD.FIELD_KEY, METRIC_NAME FROM %1$sIDP_FIELD_DEFN IFD JOIN (SELECT FIELD_KEY, SCORE_NAME AS METRIC_NAME FROM %1$sIDP_SCORE_SMRY_RES WHERE PROFILE_RUN_KEY = (SELECT MAX (PROFILE_RUN_KEY) FROM %1$sIDP_SCORE_SMRY_RES WHERE SCORECARD_IDENTIFIER = ?) %2$s) SUBQ ON SUBQ.FIELD_KEY = IFD.FIELD_KEY) SUB2 ON SUB2.RECORD_KEY = IRV.RECORD_KEY";
    /**
     * Unlike the group query above, this is an inner join. Metrics whose WEIGHTED_AVG_ID matches
     * none of the two newest weighted-average rows per group are dropped.
     */
    private final String FETCH_LATEST_DETAIL_SCORECARD_RESULT = "SELECT METRIC_NAME, TOTAL_ROWS, INVALID_ROWS, SCORE, WEIGHT, SCORECARD_IDENTIFIER, TIME_CREATED, GROUP_NAME, WEIGHTED_AVERAGE FROM    (SELECT GROUP_NAME, WEIGHTED_AVERAGE, WEIGHTED_AVG_ID FROM (SELECT NAME AS GROUP_NAME, WEIGHTED_AVERAGE, WEIGHTED_AVG_ID, ROW_NUMBER () OVER (PARTITION BY NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM FROM %1$sIDP_WEIGHTED_AVG WHERE SCORECARD_IDENTIFIER = ?) SUB_QUERY WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2) GROUPQUERY JOIN (SELECT METRIC_NAME, TOTAL_ROWS, INVALID_ROWS, VALID_PERCENTAGE AS SCORE, WEIGHT, SCORECARD_IDENTIFIER, TIME_CREATED, WEIGHTED_AVG_ID FROM (SELECT SCORE_NAME AS METRIC_NAME, TOTAL_ROWS, INVALID_ROWS, VALID_PERCENTAGE, WEIGHT, SCORECARD_IDENTIFIER, TIME_CREATED, WEIGHTED_AVG_ID, ROW_NUMBER () OVER (PARTITION BY SCORE_NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM FROM %1$sIDP_SCORE_SMRY_RES WHERE SCORECARD_IDENTIFIER = ?) SUB_QUERY WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2) METRICQUERY ON GROUPQUERY.WEIGHTED_AVG_ID = METRICQUERY.WEIGHTED_AVG_ID";
    /**
     * Bind order is WEIGHTED_AVG_ID, WEIGHT, METRIC_IDENTIFIER, then the FIELD_KEY,
     * PROFILE_RUN_KEY and SCORE_NAME that select the row.
     */
    private final String UPDATE_ISSR = "UPDATE %1$sIDP_SCORE_SMRY_RES SET WEIGHTED_AVG_ID = ?, WEIGHT = ?, METRIC_IDENTIFIER = ? WHERE FIELD_KEY = ? AND PROFILE_RUN_KEY = ? AND SCORE_NAME = ?";
    /**
     * There is no column list, so the nine values bind in the table's column order. Adding or
     * reordering columns breaks this insert.
     */
    private final String INSERT_WA = "INSERT INTO %1$sIDP_WEIGHTED_AVG VALUES (?,?,?,?,?,?,?,?,?)";
    private static final String migrateFromRelease91 = "9.1.0";
    private static final String migrateFromRelease95 = "9.5.0";

    /**
     * The private constructor forces creation through newInstance. Each call returns a separate
     * instance with its own builder and session fields.
     */
    private ScorecardResultManagerDAOImpl() {
    }

    public static ScorecardResultManagerDAO newInstance() {
        return new ScorecardResultManagerDAOImpl();
    }

    public void setSessionFactoryBuilder(HibernateSessionFactoryBuilder sessionFactoryBuilder) {
        this.sessionFactoryBuilder = sessionFactoryBuilder;
    }

    public HibernateSessionFactoryBuilder getSessionFactoryBuilder() {
        return sessionFactoryBuilder;
    }

    @Override
    public TrendSummaryResult fetchTrendSummaryResult(ScorecardIdentifier scorecardIdentifier, String scoreName, int topNRows )
            throws ScoreSummaryResultsException {
        // The builder must be disposed even when fetching fails, hence the finally below.
        final SQLGenerator sqlGenerator = new SQLGenerator(scorecardIdentifier.getScorecardId(), scoreName, true);
        final String sqlQuery = sqlGenerator.getSQLQuery();
        final ResultsBuilder resultsBuilder = new ResultsBuilder(sqlQuery);
        try {
            return resultsBuilder.getTrendSummaryResult(topNRows);
        } finally {
            resultsBuilder.dispose();
        }
    }

    @Override
    public TrendSummaryResult fetchGroupTrendSummaryResult(ScorecardIdentifier scorecardIdentifier, String groupName, int topNRows )
            throws ScoreSummaryResultsException {
        // The flag is true unless topNRows is -1. The scoreName overload without a row count
        // passes -1.
        final SQLGenerator sqlGenerator = new SQLGenerator(scorecardIdentifier.getScorecardId(), groupName, topNRows != -1 ?true:false, true);
        final String sqlQuery = sqlGenerator.getSQLQuery();
        final ResultsBuilder resultsBuilder = new ResultsBuilder(sqlQuery,true);
        try {
            return resultsBuilder.getTrendSummaryResult(topNRows);
        } finally {
            resultsBuilder.dispose();
        }
    }

    @Override
    public TrendSummaryResult fetchTrendSummaryResult(ScorecardIdentifier scorecardIdentifier, String scoreName)
            throws ScoreSummaryResultsException {
        final SQLGenerator sqlGenerator = new SQLGenerator(scorecardIdentifier.getScorecardId(), scoreName);
        final String sqlQuery = sqlGenerator.getSQLQuery();
        final ResultsBuilder resultsBuilder = new ResultsBuilder(sqlQuery);
        try {
            // -1 is the row count used when the caller gives none.
            return resultsBuilder.getTrendSummaryResult(-1);
        } finally {
            resultsBuilder.dispose();
        }
    }

    @Override
    public ScorecardSummaryResult fetchLatestScoreSummaryResults(ScorecardIdentifier scorecardIdentifier)
            throws ScoreSummaryResultsException {
        final SQLGenerator sqlGenerator = new SQLGenerator(scorecardIdentifier.getScorecardId());
        final String sqlQuery = sqlGenerator.getSQLQuery();
        final ResultsBuilder resultsBuilder = new ResultsBuilder(sqlQuery);
        try {
            return resultsBuilder.getScorecardSummaryResult();
        } finally {
            resultsBuilder.dispose();
        }
    }

    @Override
    public void saveScoreSummaryResults(ScorecardSummaryResult scorecardSummaryResult) throws ScorePersistException {
        log.info("Persisting using JDBC Batch.");
        // Every save goes through the batched JDBC path. No other path is taken here.
        saveUsingJDBC(scorecardSummaryResult);
    }

    /**
     * Reads a key value under a row-level lock. The session is opened here and closed on every
     * path. Any failure, including a null key object, is logged and rethrown as
     * ScorePersistException.
     */
    private long getKey(int increment, String keyName) throws ScorePersistException {
        final Session session = sessionFactory.openSession();
        long scorecardId = -1;
        try {
            final Object keyObject = getKeyWithRowLevelLock(session, keyName, increment);
            // Parsing the text form accepts any integral numeric type that fits in a long. A value
            // such as 42 becomes 42L, while a fractional text such as 42.5 throws and is wrapped.
            scorecardId = Long.valueOf(keyObject.toString());
            if (keyObject instanceof BigDecimal) {
                scorecardId = Long.valueOf(keyObject.toString());
            } else if (keyObject instanceof BigInteger)
                scorecardId = Long.valueOf(keyObject.toString());
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[] { e.getCause() });
        } finally {
            DbUtil.closeSession(session);
        }
        return scorecardId;
    }

}
