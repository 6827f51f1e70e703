/*
 * Stores, reads, migrates and purges scorecard results in the profiling target schema, mostly as
 * plain JDBC run inside Hibernate Work objects passed to Session.doWork. setTargetConnection must
 * come first. Its connection picks the key-locking SQL and gives addSchema the prefix it puts in
 * each %1$s, and the call builds the session factory that most methods open sessions from. Saves
 * reserve ids in IDP_SEQ_KEYS, then batch-insert weighted-average, score and valid-value rows in
 * one transaction. Reads build summary, trend and alert models. HistoricResultsBuilder rebuilds
 * results of past runs for migrate, and PurgeWork deletes rows by run.
 */
package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.imf.icore.IIdentity;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.relational.connectinfo.DB2NativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.OracleNativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.api.ScoreMetricsPurgeException;
import com.valmeto.profiling.services.api.ScorePersistException;
import com.valmeto.profiling.services.api.ScoreSummaryResultsException;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.apiimpl.HibernateSessionFactoryBuilder;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobPerProfileRun;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobStepTypeEnum;
import com.valmeto.profiling.services.apiimpl.purge.PurgeRequest;
import com.valmeto.profiling.services.apiimpl.purge.impl.PurgeJobPerProfileRunImpl;
import com.valmeto.profiling.services.apiimpl.purge.impl.ScorecardPurgeRequestImpl;
import com.valmeto.profiling.services.model.HistoricalValidValues;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.AlertDetails;
import com.valmeto.profiling.services.model.persist.result.ChronoScore;
import com.valmeto.profiling.services.model.persist.result.ScoreGroupResult;
import com.valmeto.profiling.services.model.persist.result.ScoreSummaryResult;
import com.valmeto.profiling.services.model.persist.result.ScorecardIdentifier;
import com.valmeto.profiling.services.model.persist.result.ScorecardSummaryResult;
import com.valmeto.profiling.services.model.persist.result.TrendSummaryResult;
import com.valmeto.profiling.services.model.persist.result.ValidValue;
import com.valmeto.profiling.services.model.persist.scorecard.Score;
import com.valmeto.profiling.services.model.persist.scorecard.ScoreGroup;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.util.DPProperties;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;

/**
 * This DAO reads scorecard results through raw JDBC queries run inside Hibernate Work objects, and
 * it purges score metrics.
 *
 * Purges scorecard summary and weighted-average rows and builds historic scorecard results, using
 * Hibernate sessions and the default target connection for the schema prefix.
 *
 * Reads scorecard results from the profiling target schema through JDBC work run inside Hibernate
 * sessions.
 *
 * Reads scorecard score results through Hibernate sessions, running plain JDBC inside session work
 * and turning the rows into summary and alert models.
 */
@SuppressWarnings("unchecked")
public class ScorecardResultManagerDAOImpl implements ScorecardResultManagerDAO {

    private final ProfilingLogger log           = ProfilingLogger.getLogger(ScorecardResultManagerDAOImpl.class);
    /**
     * Null until setTargetConnection or setSessionFactory sets it. Every method that opens its own
     * session needs it. setTargetConnection builds a factory only while this is still null.
     */
    private SessionFactory sessionFactory;
    /**
     * Set only by setTargetConnection. isOracle, isDB2 and isSqlServer dereference it, and
     * addSchema and the purge code pass it to DbUtil for the schema prefix, so it must be set
     * before any of them run.
     */
    private TargetConnectInfo            defaultTargetConnection;
    /**
     * Has the same value as the literal fetch size 50 that FetchWork.execute sets on each of its
     * statements.
     */
    private final int                    FETCH_SIZE               = 50;
    private HibernateSessionFactoryBuilder sessionFactoryBuilder;
    /**
     * Successful runs of one profile (bound as PROFILE_ID) that have no IDP_SCORE_SMRY_RES row
     * yet, found by a LEFT JOIN whose right side is NULL. The same text is inlined in
     * ResultManager.fetchHistoricalResults and compared in StatisticsManager.
     */
    private final String HISTORICAL_SCORECARD_PVK_PRK_TIME_RESI_EFF = "SELECT A.PROFILE_VERSION_KEY, A.PROFILE_RUN_KEY, A.TIME_CREATED FROM  (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY, IPR.TIME_CREATED FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_SCORE_SMRY_RES B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL";
    /**
     * The same anti-join run against IDP_WEIGHTED_AVG, so it lists the successful runs that have
     * no weighted-average rows yet. fetchHistoricalResultsWa inlines this text.
     */
    private final String HISTORICAL_SCORECARD_PVK_PRK_WA = "SELECT A.PROFILE_VERSION_KEY, A.PROFILE_RUN_KEY FROM    (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_WEIGHTED_AVG B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL";
    /**
     * Score rows with DBD and field names for one run (second parameter), taken only from runs of
     * the profile (first parameter) that still lack IDP_WEIGHTED_AVG rows. fetchMetricRunResults
     * inlines this text.
     */
    private final String METRIC_RUN_RESULTS = "SELECT DBD_NAME, FIELD_NAME, FIELD_KEY, SCORE_NAME, SCORECARD_IDENTIFIER, MI.PROFILE_RUN_KEY FROM    (SELECT DBD_NAME, FIELD_NAME, ISSR.FIELD_KEY, SCORE_NAME, SCORECARD_IDENTIFIER, PROFILE_VERSION_KEY, PROFILE_RUN_KEY FROM    %1$sIDP_SCORE_SMRY_RES ISSR JOIN %1$sIDP_FIELD_VIEW IFV ON ISSR.FIELD_KEY = IFV.FIELD_KEY) MI JOIN (SELECT A.PROFILE_VERSION_KEY, A.PROFILE_RUN_KEY FROM    (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_WEIGHTED_AVG B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL) NOTMIGPVKPRK ON MI.PROFILE_VERSION_KEY = NOTMIGPVKPRK.PROFILE_VERSION_KEY AND MI.PROFILE_RUN_KEY = NOTMIGPVKPRK.PROFILE_RUN_KEY WHERE NOTMIGPVKPRK.PROFILE_RUN_KEY = ? ";
    /**
     * Counts the runs that the weighted-average anti-join returns. fetchWaKeySize inlines it, and
     * the count sizes the WA_KEY reservation in buildHistoricalResultsForWeightedAverage.
     */
    private final String WA_KEY_SIZE = "SELECT  COUNT(*) AS WA_KEY_SIZE FROM    (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_WEIGHTED_AVG B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL";
    /**
     * Field keys and field names of the fields run under one profile version.
     * fetchFieldKeyNameResults inlines it.
     */
    private final String FIELD_KEY_NAME = "SELECT FIELD_KEY, FIELD_NAME FROM %1$sIDP_FIELD_VIEW WHERE FIELD_KEY IN (SELECT FIELD_KEY FROM %1$sIDP_FIELD_RUN WHERE PROFILE_VERSION_KEY = ?)";
    private final String FIELD_KEY_VALUE_FREQ = "SELECT FIELD_KEY, FIELD_VALUE, FREQUENCY_COUNT FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE FIELD_KEY = ? AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ?";
    private final String RECORD_NAME_FIELD_KEY = "SELECT DISTINCT IRV.DBD_NAME, TEMP.FIELD_KEY FROM %1$sIDP_RECORD_VIEW IRV INNER JOIN (SELECT DISTINCT RECORD_KEY, FIELD_KEY FROM %1$sIDP_FIELD_DEFN WHERE PROFILE_VERSION_KEY = ?) TEMP ON (IRV.RECORD_KEY = TEMP.RECORD_KEY)";
    /**
     * The join that FieldKeyFetchWork inlines: each field key of a profile version with its DBD
     * name and field name.
     */
    private final String FIELD_KEY_DBD_NAME_FIELD_NAME = "SELECT IFV.FIELD_KEY, TEMP1.DBD_NAME, FIELD_NAME FROM %1$sIDP_FIELD_VIEW IFV INNER JOIN (SELECT DISTINCT IRV.DBD_NAME, TEMP.FIELD_KEY FROM %1$sIDP_RECORD_VIEW IRV INNER JOIN (SELECT DISTINCT RECORD_KEY, FIELD_KEY FROM %1$sIDP_FIELD_DEFN WHERE PROFILE_VERSION_KEY = ?) TEMP ON (IRV.RECORD_KEY = TEMP.RECORD_KEY)) TEMP1 ON (IFV.FIELD_KEY = TEMP1.FIELD_KEY)";
    /**
     * Total source rows of the record holding the given field, for one version and run. The scalar
     * subquery on IDP_FIELD_RUN must yield exactly one RECORD_KEY, or the database raises an
     * error.
     */
    private final String TOTAL_COUNT = "SELECT TOTAL_SOURCE_ROWS AS TOTAL FROM %1$sIDP_SAMPLING_METRICS WHERE PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? and RECORD_KEY = (SELECT DISTINCT(RECORD_KEY) from %1$sIDP_FIELD_RUN WHERE FIELD_KEY = ?)";
    private final String VALID_COUNT = "SELECT SUM (FREQUENCY_COUNT) VALID FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE FIELD_KEY = ? AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? ";
    /**
     * Like VALID_COUNT but sums only rows whose FIELD_VALUE is NULL, which is the query
     * computeNullCount runs. SUM over no rows yields SQL NULL.
     */
    private final String VALID_NULLVALUE_COUNT = "SELECT SUM (FREQUENCY_COUNT) VALID FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE FIELD_KEY = ? AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? AND FIELD_VALUE IS NULL ";
    private final String TOTAL_VALID_COUNT = "SELECT TOTAL, VALID FROM (SELECT SUM(FREQUENCY_COUNT) TOTAL FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE FIELD_KEY = ? AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ?) A, (SELECT SUM(FREQUENCY_COUNT) VALID FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE FIELD_KEY = ? AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ?";
    private final String FETCH_VALID_VALUES = "SELECT VALID_VALUE FROM %1$sIDP_VALID_VALUES WHERE SCORE_SMRY_RES_ID=%s";
    /**
     * Valid values of score rows matched on exact TIME_CREATED, scorecard identifier and score
     * name. Retriver inlines this text.
     */
    private final String FETCH_VALID_VALUES_TREND = "SELECT VALID_VALUE FROM %1$sIDP_VALID_VALUES IVV INNER JOIN %1$sIDP_SCORE_SMRY_RES ISSR ON IVV.SCORE_SMRY_RES_ID = ISSR.SCORE_SMRY_RES_ID WHERE TIME_CREATED = ? AND SCORECARD_IDENTIFIER = ? AND SCORE_NAME = ? ";
    /**
     * Distinct run keys stored for one scorecard. getProfileRunList inlines this text.
     */
    private final String GET_SCORECARD_RUN_KEYS = "SELECT DISTINCT PROFILE_RUN_KEY FROM %1$sIDP_SCORE_SMRY_RES WHERE SCORECARD_IDENTIFIER = ?";
    /**
     * Unordered form of the alert query that fetchAlertDetails builds inline. GROUP_NAMES and
     * METRIC_NAMES are plain text that gets replaced, not bind parameters.
     */
    private final String FETCH_GROUP_METRIC_CURRENT_PREVIOUS_SCORE = "SELECT GROUP_NAME, WEIGHTED_AVERAGE, METRIC_NAME, SCORE FROM    (SELECT GROUP_NAME, WEIGHTED_AVERAGE, WEIGHTED_AVG_ID FROM (SELECT NAME AS GROUP_NAME, WEIGHTED_AVERAGE, WEIGHTED_AVG_ID, ROW_NUMBER () OVER (PARTITION BY NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM FROM %1$sIDP_WEIGHTED_AVG WHERE SCORECARD_IDENTIFIER = ? AND NAME IN (GROUP_NAMES)) SUB_QUERY WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2) GROUPQUERY FULL JOIN (SELECT METRIC_NAME, VALID_PERCENTAGE AS SCORE, WEIGHTED_AVG_ID FROM (SELECT SCORE_NAME AS METRIC_NAME, VALID_PERCENTAGE, WEIGHTED_AVG_ID, ROW_NUMBER () OVER (PARTITION BY SCORE_NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM FROM %1$sIDP_SCORE_SMRY_RES WHERE SCORECARD_IDENTIFIER = ? AND SCORE_NAME IN (METRIC_NAMES)) SUB_QUERY WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2) METRICQUERY ON GROUPQUERY.WEIGHTED_AVG_ID = METRICQUERY.WEIGHTED_AVG_ID";
    private final String FETCH_METRIC_CURRENT_PREVIOUS_SCORE = "SELECT PROFILE_RUN_KEY, SCORE_NAME, VALID_PERCENTAGE AS SCORE FROM (SELECT PROFILE_RUN_KEY, SCORE_NAME, VALID_PERCENTAGE, ROW_NUMBER () OVER (PARTITION BY SCORE_NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM FROM %1$sIDP_SCORE_SMRY_RES WHERE SCORECARD_IDENTIFIER = ?AND SCORE_NAME IN (SCORE_NAMES)) SUB_QUERY WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2";
    /**
     * %2$s takes an optional extra SCORE_NAME filter. fetchAlertDetails builds the same text
     * inline.
     */
    private final String FETCH_METRIC_RECORD_NAME = "SELECT METRIC_NAME, RECORD_NAME FROM %1$sIDP_RECORD_VIEW IRV JOIN (SELECT RECORD_KEY, IFD.FIELD_KEY, METRIC_NAME FROM %1$sIDP_FIELD_DEFN IFD JOIN (SELECT FIELD_KEY, SCORE_NAME AS METRIC_NAME FROM %1$sIDP_SCORE_SMRY_RES WHERE PROFILE_RUN_KEY = (SELECT MAX (PROFILE_RUN_KEY) FROM %1$sIDP_SCORE_SMRY_RES WHERE SCORECARD_IDENTIFIER = ?) %2$s) SUBQ ON SUBQ.FIELD_KEY = IFD.FIELD_KEY) SUB2 ON SUB2.RECORD_KEY = IRV.RECORD_KEY";
    /**
     * The two newest runs per group and per metric, joined on WEIGHTED_AVG_ID.
     * LatestResultRetriver inlines this text with an ORDER BY added.
     */
    private final String FETCH_LATEST_DETAIL_SCORECARD_RESULT = "SELECT METRIC_NAME, TOTAL_ROWS, INVALID_ROWS, SCORE, WEIGHT, SCORECARD_IDENTIFIER, TIME_CREATED, GROUP_NAME, WEIGHTED_AVERAGE FROM    (SELECT GROUP_NAME, WEIGHTED_AVERAGE, WEIGHTED_AVG_ID FROM (SELECT NAME AS GROUP_NAME, WEIGHTED_AVERAGE, WEIGHTED_AVG_ID, ROW_NUMBER () OVER (PARTITION BY NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM FROM %1$sIDP_WEIGHTED_AVG WHERE SCORECARD_IDENTIFIER = ?) SUB_QUERY WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2) GROUPQUERY JOIN (SELECT METRIC_NAME, TOTAL_ROWS, INVALID_ROWS, VALID_PERCENTAGE AS SCORE, WEIGHT, SCORECARD_IDENTIFIER, TIME_CREATED, WEIGHTED_AVG_ID FROM (SELECT SCORE_NAME AS METRIC_NAME, TOTAL_ROWS, INVALID_ROWS, VALID_PERCENTAGE, WEIGHT, SCORECARD_IDENTIFIER, TIME_CREATED, WEIGHTED_AVG_ID, ROW_NUMBER () OVER (PARTITION BY SCORE_NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM FROM %1$sIDP_SCORE_SMRY_RES WHERE SCORECARD_IDENTIFIER = ?) SUB_QUERY WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2) METRICQUERY ON GROUPQUERY.WEIGHTED_AVG_ID = METRICQUERY.WEIGHTED_AVG_ID";
    /**
     * Statement shapes that persistWeightedAverageData and save also build inline, with the same
     * positional parameter order.
     */
    private final String UPDATE_ISSR = "UPDATE %1$sIDP_SCORE_SMRY_RES SET WEIGHTED_AVG_ID = ?, WEIGHT = ?, METRIC_IDENTIFIER = ? WHERE FIELD_KEY = ? AND PROFILE_RUN_KEY = ? AND SCORE_NAME = ?";
    private final String INSERT_WA = "INSERT INTO %1$sIDP_WEIGHTED_AVG VALUES (?,?,?,?,?,?,?,?,?)";
    /**
     * migrate compares migrateFrom against string literals equal to these two constants.
     */
    private static final String migrateFromRelease91 = "9.1.0";
    private static final String migrateFromRelease95 = "9.5.0";

    /**
     * Private. Instances come from newInstance, and the session factory builder and the target
     * connection must then be set before any data method is used.
     */
    private ScorecardResultManagerDAOImpl() {
    }

    public static ScorecardResultManagerDAO newInstance() {
        return new ScorecardResultManagerDAOImpl();
    }

    /**
     * Needed before setTargetConnection, which asks this builder for the warehouse session
     * factory.
     */
    public void setSessionFactoryBuilder(HibernateSessionFactoryBuilder sessionFactoryBuilder) {
        this.sessionFactoryBuilder = sessionFactoryBuilder;
    }

    public HibernateSessionFactoryBuilder getSessionFactoryBuilder() {
        return sessionFactoryBuilder;
    }

    /**
     * Builds a score trend query that is always ordered newest PROFILE_RUN_KEY first, because
     * isTopN is passed as true. It caps the rows at topNRows through Statement.setMaxRows, and -1
     * means no cap while keeping the ordering. The builder's session is closed in finally whatever
     * happens.
     */
    @Override
    public TrendSummaryResult fetchTrendSummaryResult(ScorecardIdentifier scorecardIdentifier, String scoreName, int topNRows )
            throws ScoreSummaryResultsException {
        final SQLGenerator sqlGenerator = new SQLGenerator(scorecardIdentifier.getScorecardId(), scoreName, true);
        final String sqlQuery = sqlGenerator.getSQLQuery();
        final ResultsBuilder resultsBuilder = new ResultsBuilder(sqlQuery);
        try {
            return resultsBuilder.getTrendSummaryResult(topNRows);
        } finally {
            resultsBuilder.dispose();
        }
    }

    /**
     * Group trend. The SQL is ordered by run only when a cap is asked for (topNRows other than
     * -1), and the builder runs in group mode, so WEIGHTED_AVERAGE becomes each point's score.
     * Example: topNRows 5 returns the five rows with the highest IWA.PROFILE_RUN_KEY.
     */
    @Override
    public TrendSummaryResult fetchGroupTrendSummaryResult(ScorecardIdentifier scorecardIdentifier, String groupName, int topNRows )
            throws ScoreSummaryResultsException {
        final SQLGenerator sqlGenerator = new SQLGenerator(scorecardIdentifier.getScorecardId(), groupName, topNRows != -1 ?true:false, true);
        final String sqlQuery = sqlGenerator.getSQLQuery();
        final ResultsBuilder resultsBuilder = new ResultsBuilder(sqlQuery,true);
        try {
            return resultsBuilder.getTrendSummaryResult(topNRows);
        } finally {
            resultsBuilder.dispose();
        }
    }

    /**
     * Score trend with no ordering and no row cap. isTopN stays false, and -1 selects the uncapped
     * ResultsRetriver.
     */
    @Override
    public TrendSummaryResult fetchTrendSummaryResult(ScorecardIdentifier scorecardIdentifier, String scoreName)
            throws ScoreSummaryResultsException {
        final SQLGenerator sqlGenerator = new SQLGenerator(scorecardIdentifier.getScorecardId(), scoreName);
        final String sqlQuery = sqlGenerator.getSQLQuery();
        final ResultsBuilder resultsBuilder = new ResultsBuilder(sqlQuery);
        try {
            return resultsBuilder.getTrendSummaryResult(-1);
        } finally {
            resultsBuilder.dispose();
        }
    }

    /**
     * With only a scorecard id, SQLGenerator builds the query for the highest PROFILE_RUN_KEY
     * stored for that scorecard, joined to its weighted-average rows. ResultsBuilder then buckets
     * the rows by group name.
     */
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

    /**
     * Delegates to saveUsingJDBC, which runs save inside session work. Inside that work, save's
     * ScorePersistException is rethrown as SQLException to fit Work.execute.
     */
    @Override
    public void saveScoreSummaryResults(ScorecardSummaryResult scorecardSummaryResult) throws ScorePersistException {
        log.info("Persisting using JDBC Batch.");
        saveUsingJDBC(scorecardSummaryResult);
    }

    /**
     * Reserves increment consecutive ids of keyName in its own session and committed transaction,
     * and returns the first. Example: KEY_VALUE 100 with increment 3 leaves 103 stored and returns
     * 101, so the caller owns 101 to 103. The reservation commits separately, so a later rollback
     * of the rows that use these ids still leaves the ids consumed.
     */
    private long getKey(int increment, String keyName) throws ScorePersistException {
        final Session session = sessionFactory.openSession();
        long scorecardId = -1;
        try {
            final Object keyObject = getKeyWithRowLevelLock(session, keyName, increment);
            // Parsed through toString, so a BigDecimal 101 and a BigInteger 101 both become 101L.
            // A fraction, a non-numeric value or null throws, and the catch below reports that as
            // ScorePersistException with the cause.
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
	

	/**
	 * Runs the field-key, DBD-name and field-name join for one profile version and keeps the open
	 * ResultSet. The caller reads it after doWork returns, while the session is still open.
	 */
	class FieldKeyFetchWork implements Work {
		private long profileVersionKey;
		private ResultSet resultSet;
		
		public FieldKeyFetchWork(long profileVersionKey) {
			this.profileVersionKey = profileVersionKey;
		}

		public void execute(Connection connection) throws SQLException {
			PreparedStatement preparedStatement 
				= connection.prepareStatement(addSchema("SELECT IFV.FIELD_KEY, TEMP1.DBD_NAME, FIELD_NAME FROM %1$sIDP_FIELD_VIEW IFV "
									+ "INNER JOIN (SELECT DISTINCT IRV.DBD_NAME, TEMP.FIELD_KEY "
									+ 		"FROM %1$sIDP_RECORD_VIEW IRV INNER JOIN (SELECT DISTINCT RECORD_KEY, FIELD_KEY "
									+ 						"FROM %1$sIDP_FIELD_DEFN WHERE PROFILE_VERSION_KEY = ?) TEMP "
									+ "ON (IRV.RECORD_KEY = TEMP.RECORD_KEY)) TEMP1 "
									+ "ON (IFV.FIELD_KEY = TEMP1.FIELD_KEY)"));			
										
			preparedStatement.setLong(1, profileVersionKey);
		
			// execute returns true when the first result is a ResultSet, as a SELECT gives.
			// Otherwise resultSet stays null, and the caller's first next() fails.
			boolean isExecuted = preparedStatement.execute();
			if (isExecuted) {
				resultSet = preparedStatement.getResultSet();
			}
		}
				
		/**
		 * @return the resultSet of the select statement execution
		 */
		public ResultSet getResultSet() {
			return resultSet;
		}
	}	
	
	
	/**
	 * @return Map<String, Long> where String is qualified column name (dbdName + fieldName) and Long is the fieldKey value
	 */
	@Override
	public Map<String, Long> getQualifiedFieldNameMapFieldKey(long profileVersionKey) throws SQLException {
		
		// Keys are dbdName + fieldName with no separator, the same form getQualifiedFieldName and
		// getScoreName build. Example: DBD X with field Y is stored under XY. When two rows give
		// the same key, the later row wins.
		Map<String, Long> qualifiedFieldNameFieldKeyMap = new HashMap<String, Long>();
		
		Session session = null;		
		FieldKeyFetchWork fetchWork = new FieldKeyFetchWork(profileVersionKey);
		
		try {
			session = sessionFactory.openSession();
			// The ResultSet belongs to the session's connection, so it must be read fully here,
			// before the session closes in finally.
			session.doWork(fetchWork);
	
			ResultSet resultSet = fetchWork.getResultSet();
			
			while (resultSet.next()) {
				long fieldKey = resultSet.getLong("FIELD_KEY");
				String dbdName = resultSet.getString("DBD_NAME");
				String fieldName = resultSet.getString("FIELD_NAME");
				qualifiedFieldNameFieldKeyMap.put(dbdName + fieldName, fieldKey);			
			}
		} catch (HibernateException e) {
			// Hibernate and any other failure is logged and rethrown as SQLException carrying only
			// the cause.
			log.error(e.getMessage());
			throw new SQLException(e.getCause());
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new SQLException(e.getCause());
		} finally {
			DbUtil.closeSession(session);
		}			
		
		return qualifiedFieldNameFieldKeyMap;
	}	
	
	/**
	 * Writes the weighted-average, score and valid-value rows in one transaction. The connection
	 * it is given belongs to the session, which closes it.
	 */
	private void save(Connection connection, ScorecardSummaryResult scorecardSummaryResult) throws ScorePersistException {
		
		PreparedStatement preparedStatementForScoreSummaryResult = null;
		PreparedStatement preparedStatementForValidValue = null;
		PreparedStatement preparedStatementForWeightedAverage = null;
		
		// Read once per call. Each statement sends its pending batch whenever its own counter
		// reaches a multiple of this size: with 50, the 50th, 100th and later score rows each
		// trigger executeBatch.
		int jdbcBatchSize = getJDBCBatchSize();
		
		int numberOfInsertsInScore = 0;
		int numberOfInstersInValid = 0;
		int numberOfInstersInWeightedAverage = 0;
	
		String scorecardIdentifier = scorecardSummaryResult.getScorecardIdentifier().getScorecardId();
		long profileVersionKey = scorecardSummaryResult.getProfileVersionKey();
		long profileRunKey = scorecardSummaryResult.getProfileRunKey();
		
		// Ids are reserved before this transaction starts: one SCORE_KEY per score across all
		// groups and one WA_KEY per group. Each row below takes the next id in order. Example:
		// groups with 2 and 3 scores reserve score ids s to s+4 and weighted-average ids w and
		// w+1.
		long scoreId = getKey(getNumberOfScores(scorecardSummaryResult), "SCORE_KEY");
		long weightedAvgId = getKey(scorecardSummaryResult.getScoreGroupResultList().size(), "WA_KEY");
		
			try{
				
				// Auto-commit is off so that all three tables commit together, or roll back
				// together in the catch blocks.
				connection.setAutoCommit(false);
				
				String scoreSummaryInsterSql = "INSERT INTO %1$sIDP_SCORE_SMRY_RES VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				preparedStatementForScoreSummaryResult = connection.prepareStatement(addSchema(scoreSummaryInsterSql));
				
				String validValueInsterSql = "INSERT INTO %1$sIDP_VALID_VALUES VALUES (?,?,?)";
				preparedStatementForValidValue = connection.prepareStatement(addSchema(validValueInsterSql));
				
				// At most two fraction digits. In a locale that groups with commas, a score of
				// 0.8567 formats as 0.86, and a percentage of 1234.567 formats as 1,234.57, whose
				// comma is removed before it is parsed back to 1234.57.
				NumberFormat numberFormat = new DecimalFormat();
				numberFormat.setMaximumFractionDigits(2);
				
				numberFormat.setMaximumFractionDigits(2);
				
				//Insert into IDP_WEIGHTED_AVG table.
					String weightedAvgSql = "INSERT INTO %1$sIDP_WEIGHTED_AVG VALUES (?,?,?,?,?,?,?,?,?)";
					preparedStatementForWeightedAverage = connection.prepareStatement(addSchema(weightedAvgSql));
					
					List<ScoreGroupResult> scoreGroupResultList = scorecardSummaryResult.getScoreGroupResultList();
					
					// Each group writes one IDP_WEIGHTED_AVG row with id weightedAvgId, type Group
					// and weight 0. Every score of that group then points at the same id through
					// column 13.
					for (ScoreGroupResult scoreGroupResult : scoreGroupResultList) {
						
						String type = "Group";
						String typeName = scoreGroupResult.getGroupName();
						double weightedAverage = scoreGroupResult.getWeightedAverage();
						
						preparedStatementForWeightedAverage.setLong(1, weightedAvgId);
						preparedStatementForWeightedAverage.setString(2, scorecardIdentifier);
						preparedStatementForWeightedAverage.setLong(3, profileVersionKey);
						preparedStatementForWeightedAverage.setLong(4, profileRunKey);
						preparedStatementForWeightedAverage.setString(5, typeName);
						preparedStatementForWeightedAverage.setDouble(6, weightedAverage);
						preparedStatementForWeightedAverage.setString(7, type);
						preparedStatementForWeightedAverage.setLong(8, 0);
						preparedStatementForWeightedAverage.setString(9, scoreGroupResult.getMetricGroupIdentifier());
						
						preparedStatementForWeightedAverage.addBatch();
						
						numberOfInstersInWeightedAverage++;
						
						if (numberOfInstersInWeightedAverage % jdbcBatchSize == 0) {
							preparedStatementForWeightedAverage.executeBatch();
						}	
								
						List<ScoreSummaryResult> scoreSummaryResultList = scoreGroupResult.getScoreSummaryResultList();
						for (ScoreSummaryResult scoreSummaryResult : scoreSummaryResultList) {
							
							String scoreValue = numberFormat.format(scoreSummaryResult.getScoreValue());
							String scorePercentage = numberFormat.format(scoreSummaryResult.getValidPercentage()).replace(",", "");
							
							// A positional INSERT with no column list, so the fifteen values must
							// follow the table's column order: id, version, run, field key, name,
							// value, total and invalid rows, percentage, scorecard id and name,
							// time, weighted-average id, weight and metric identifier.
							preparedStatementForScoreSummaryResult.setLong(1, scoreId);
							preparedStatementForScoreSummaryResult.setLong(2, profileVersionKey);
							preparedStatementForScoreSummaryResult.setLong(3, profileRunKey);
							preparedStatementForScoreSummaryResult.setLong(4, scoreSummaryResult.getFieldKey());
							preparedStatementForScoreSummaryResult.setString(5, scoreSummaryResult.getScoreName());
							preparedStatementForScoreSummaryResult.setDouble(6, Double.parseDouble(scoreValue));
							preparedStatementForScoreSummaryResult.setLong(7, scoreSummaryResult.getTotalRows());
							preparedStatementForScoreSummaryResult.setLong(8, scoreSummaryResult.getInvalidRows());
							preparedStatementForScoreSummaryResult.setDouble(9, Double.parseDouble(scorePercentage));
							preparedStatementForScoreSummaryResult.setString(10, scorecardIdentifier);
							preparedStatementForScoreSummaryResult.setString(11, scorecardSummaryResult.getScorecardName());
							// getTimeCreated must be non-null. Its epoch milliseconds become
							// TIME_CREATED, which Retriver later matches exactly when fetching
							// valid values.
							preparedStatementForScoreSummaryResult.setTimestamp(12, new Timestamp(scoreSummaryResult.getTimeCreated().getTime()));
							preparedStatementForScoreSummaryResult.setLong(13, weightedAvgId);
							preparedStatementForScoreSummaryResult.setLong(14, scoreSummaryResult.getWeight());
							preparedStatementForScoreSummaryResult.setString(15, scoreSummaryResult.getMetricIdentifier());
							
							preparedStatementForScoreSummaryResult.addBatch();
										
							numberOfInsertsInScore++;
							
							if (numberOfInsertsInScore % jdbcBatchSize == 0) {
								preparedStatementForScoreSummaryResult.executeBatch();
							}	
							List<ValidValue> validValueList = scoreSummaryResult.getValidValueList();
							
							//increment the valid value key one at a time for each score.
							long validValueIndex = 1;
							
							// Each valid value is keyed by its score's id plus an index that
							// restarts at 1 for each score. Example: the third value of score 101
							// is stored as (101, 3).
							for (ValidValue validValue : validValueList) {
								preparedStatementForValidValue.setLong(1, scoreId);
								preparedStatementForValidValue.setLong(2, validValueIndex++);
								
								preparedStatementForValidValue.setString(3, validValue.getValidValue());
								
								preparedStatementForValidValue.addBatch();
								
								numberOfInstersInValid++;
								
								// When the valid-value counter reaches a batch multiple, the
								// pending score rows are sent first and the valid values second.
								if (numberOfInstersInValid % jdbcBatchSize == 0) {
									preparedStatementForScoreSummaryResult.executeBatch();
									preparedStatementForValidValue.executeBatch();
								}	
							}
							// Ids advance after each score and after each group, which uses
							// exactly the ranges reserved above.
							scoreId++;
						}
						weightedAvgId++;
					}
					
					// The rows left over in each statement are sent after the loops, and then
					// everything commits at once.
					preparedStatementForScoreSummaryResult.executeBatch();
			
					preparedStatementForValidValue.executeBatch();
					
					preparedStatementForWeightedAverage.executeBatch();
						
				connection.commit();
			}
			catch (BatchUpdateException be) {
				// On any failure the transaction is rolled back and the error comes back as
				// ScorePersistException. If the rollback itself fails, that failure's cause is
				// reported instead.
				try {	
					connection.rollback();
					throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{be.getMessage()});
				} catch (SQLException sqle) {
					log.error(sqle.getMessage());
					throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{sqle.getCause()});
				}
			} catch (SQLException e) {
				try {	
					connection.rollback();
					throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{e.getMessage()});
				} catch (SQLException sqle) {
					log.error(sqle.getMessage());
					throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{sqle.getCause()});
				}
			} catch (Exception e) {
				try {	
					connection.rollback();
					throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{e.getMessage()});
				} catch (SQLException sqle) {
					log.error(sqle.getMessage());
					throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{sqle.getCause()});
				}
			} finally {
				//close all used resources.	
				try {
					if (preparedStatementForScoreSummaryResult != null) {
						DbUtil.closeStatement(preparedStatementForScoreSummaryResult);
						DbUtil.closeStatement(preparedStatementForValidValue);
					}
					if (preparedStatementForValidValue != null) {
						DbUtil.closeStatement(preparedStatementForScoreSummaryResult);
						DbUtil.closeStatement(preparedStatementForValidValue);
					}
					DbUtil.closeStatement(preparedStatementForWeightedAverage);
				}
				catch (Exception e) {
					log.error(e.getLocalizedMessage());
					throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{e.getMessage()});
				}
			}
	}
	
	/**
	 * Gets all the scores associated with this scorecard.
	 * 
	 * @param scorecardSummaryResult
	 *        Holds a collection of all score metric 
	 *        and group objects 
	 * @return total number of score metric objects.
	 */
	private int getNumberOfScores(ScorecardSummaryResult scorecardSummaryResult) {
		
		// The sum sizes the SCORE_KEY reservation in save, so it must count exactly the scores
		// that save iterates.
		int numberOfScores = 0;
		for(ScoreGroupResult scoreGroupResult : scorecardSummaryResult.getScoreGroupResultList()) {
			numberOfScores += scoreGroupResult.getScoreSummaryResultList().size();
		}
		
		return numberOfScores;
	}
	
	/**
	 * Saves the scorecard results using plain JDBC calls.
	 * 
	 * @param scorecardSummaryResult
	 * @throws ScorePersistException 
	 */
	private void saveUsingJDBC(ScorecardSummaryResult scorecardSummaryResult) throws ScorePersistException {
		
		// Opens a session only to borrow its JDBC connection through doWork. The session, and that
		// connection with it, is closed in finally even when saving fails.
		Session session = sessionFactory.openSession();
		
		try {
			// Adapts save to Work.execute, which may throw only SQLException, so a
			// ScorePersistException is logged and wrapped with its cause.
			final class ResultPersister implements Work {
				
				private final ScorecardSummaryResult scorecardSummaryResult;				
				
				public ResultPersister(ScorecardSummaryResult scorecardSummaryResult) {
					this.scorecardSummaryResult = scorecardSummaryResult;
				}

				public void execute(Connection connection) throws SQLException {
					try {
						save(connection, scorecardSummaryResult);
					} catch (ScorePersistException e) {
						log.error(e.getLocalizedMessage());
						throw new SQLException(e.getCause());
					}
				}				
			}
			
			session.doWork(new ResultPersister(scorecardSummaryResult));				
		} finally {
			DbUtil.closeSession(session);
		}		
	}
	
	/**
	 * Computes the size of batch for JDBC based insertion of the score metric results.
	 * 
	 * @return the batch size.
	 */
	private int getJDBCBatchSize() {

		// Reads the JDBCBatchSize property on each call, default 50, after trimming. A non-numeric
		// value throws NumberFormatException, and 0 makes the callers' modulo checks throw
		// ArithmeticException.
		final int JDBC_BATCH_SIZE = Integer.parseInt(DPProperties.getInstance().getProperty("JDBCBatchSize", "50").trim());
		
		return JDBC_BATCH_SIZE;
	}
	

	/**
	 * Computes the size of batch for JDBC based insertion of the valid values.
	 * 
	 * @return the chunk size.
	 */
	private int getScorecardValidValueChunkSize() {

		// ScorecardValidValueChunkSize, default 1000, sets how many keys or valid values go into
		// one IN list. getNumberOfBatches divides by it, so 0 throws ArithmeticException there.
		final int SCORECARD_VALID_VALUE_CHUNK_SIZE = Integer.parseInt(DPProperties.getInstance().getProperty("ScorecardValidValueChunkSize", "1000").trim());
		
		return SCORECARD_VALID_VALUE_CHUNK_SIZE;
	}
	
	/**
	 * Reads the current value of the named key under a lock and advances it by the increment.
	 * 
	 * @param session
	 * @param keyName
	 * @param increment
	 * @return the read key value plus one
	 */
	private Object getKeyWithRowLevelLock(Session session, String keyName, int increment) throws ScorePersistException {
		
		// The select and the update run in one transaction, so the lock taken by the select is
		// held until the increment commits. On the locking databases, two callers cannot read the
		// same KEY_VALUE.
		StringBuilder selectQueryStringBuilder = new StringBuilder("SELECT KEY_VALUE FROM %1$sIDP_SEQ_KEYS");
		StringBuilder updateQueryStringBuilder = new StringBuilder("UPDATE %1$sIDP_SEQ_KEYS SET KEY_VALUE = KEY_VALUE + ? WHERE KEY_NAME = ?");
		
		// add hint to take the lock before select on this column.	 
		if (isOracle() || isDB2()) {
			selectQueryStringBuilder.append(" WHERE KEY_NAME =? FOR UPDATE");
		}
		else if (isSqlServer()) {
			selectQueryStringBuilder.append(" WITH (TABLOCKX) WHERE KEY_NAME =?");
		}
		else {
			selectQueryStringBuilder.append(" WHERE KEY_NAME =?");
		}
		
		Object key = null;

		Transaction tx = null;
		try {
			tx = session.beginTransaction();
			SQLQuery query = session.createSQLQuery(addSchema(selectQueryStringBuilder.toString()));
			query.setParameter(0, keyName);
			// uniqueResult expects at most one IDP_SEQ_KEYS row per key name, and Hibernate throws
			// if there are more. With no row it returns null, which incrementKey passes through
			// unchanged and getKey then fails to parse.
			key = query.uniqueResult();
			
			query = session.createSQLQuery(addSchema(updateQueryStringBuilder.toString()));
			// Positional parameters in this Hibernate query API are 0-based, unlike JDBC's 1-based
			// ones.
			query.setParameter(0, increment);
			query.setParameter(1, keyName);
			query.executeUpdate();
			
			tx.commit();
		} catch (Throwable e) {
			// Any throwable is logged, rolls the transaction back and becomes
			// ScorePersistException carrying the cause.
			log.error(e.getMessage());
			tx.rollback();
			throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{e.getCause()});
		}

		// The one is added in Java after the commit, so the method returns the first of the ids
		// just reserved, not the stored value.
		key = incrementKey(key);
		
		return key;
	}	


	private boolean isOracle() {
		// The database type is decided by the ConnectInfo class of defaultTargetConnection. A
		// connection of none of the three checked types falls through to the unhinted select.
		ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
		return (connectInfo instanceof OracleNativeConnectInfo);
	}

	private boolean isDB2() {
		ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
		return (connectInfo instanceof DB2NativeConnectInfo);
	}
	
	private boolean isSqlServer() {
		ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
		return (connectInfo instanceof SQLServerNativeConnectInfo);
	}
	
	private String addSchema(String sql)
	{
		// Every %1$s in sql becomes the schema prefix from DbUtil. Because this is String.format,
		// any other percent sign must already be doubled, as fetchValidCount does, or formatting
		// fails or changes the text.
		String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
		return String.format(sql, schemaName);
	}
	
	/**
	 * Returns the key plus one for BigDecimal and BigInteger keys;
	 * any other key is returned unchanged.
	 */
	private Object incrementKey(Object oldKey) {
		Object incrementedKey;
		
		// Example: BigDecimal 100 gives 101. A key of any other type is logged and returned as is,
		// and that includes null when no IDP_SEQ_KEYS row matched.
		if (oldKey instanceof BigDecimal) {
			incrementedKey = ((BigDecimal) oldKey).add(BigDecimal.ONE);
		}
		else if (oldKey instanceof BigInteger) {
			incrementedKey = ( ((BigInteger) oldKey).add(BigInteger.ONE) );
		}
		else {
			log.error("Failed to increment key");
			incrementedKey = oldKey;
		}
		
		return incrementedKey;
	}

	@Override
	public void setSessionFactory(SessionFactory sessionFactory) {
		// Setting a factory directly makes later setTargetConnection calls skip their body, so
		// defaultTargetConnection stays unset.
		this.sessionFactory = sessionFactory;		
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}
	
	
	@Override
	synchronized public void setTargetConnection(final TargetConnectInfo targetConnection) throws SQLException {

		// Synchronized and guarded by the null check, so only the first call records the
		// connection and builds the warehouse session factory. Later calls change nothing, even
		// when they pass another connection.
		if (getSessionFactory() == null) {
			defaultTargetConnection = targetConnection;

			SessionFactory sessionFactory = sessionFactoryBuilder
					.getWarehouseSessionFactory(targetConnection);
			
			setSessionFactory(sessionFactory);
		}
	}	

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
            // Each builder opens its own session when constructed, and the caller must call
            // dispose. Every fetch method here does so in finally.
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
            // -1 selects the uncapped retriever. Any other value, 0 included, goes to setMaxRows,
            // where 0 also means no cap and a negative value makes the driver throw SQLException.
            ResultsRetriver resultsRetriver;
            if (topNRows == -1) {
                resultsRetriver = new ResultsRetriver(sqlQuery);
            } else {
                resultsRetriver = new ResultsRetriver(sqlQuery, topNRows);
            }
            // doWork runs the query on the session's connection. The ResultSet stays open for
            // reading below until dispose closes the session.
            this.session.doWork(resultsRetriver);
            final ResultSet resultSet = resultsRetriver.getResultSet();
            try {
                // Group mode reads WEIGHTED_AVERAGE as each point's score. Otherwise
                // VALID_PERCENTAGE is read, matching the columns of each query shape.
                if(forGroup) {
                    this.trendSummaryResult =
                            createGroupTrendSummaryResultFromResultSet(resultSet);
                } else {
                    this.trendSummaryResult =
                            createTrendSummaryResultFromResultSet(resultSet);
                }
            } catch (final Exception e) {
                // Any failure while reading is wrapped in ScoreSummaryResultsException with its
                // message, including the NullPointerException a null TIME_CREATED would cause.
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
                // Only SQLException is converted here. Runtime failures while building the model
                // reach the caller unchanged.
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
            // Makes one ChronoScore per row in result order, so the ordering comes from the SQL:
            // newest run first when isTopN was set, database order otherwise.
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
            // Same shape as the score trend but reads WEIGHTED_AVERAGE, which is the value column
            // the group trend query selects.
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
            // Stores the new result in the builder's field as well as returning it. An empty
            // result set gives a summary with no identifier and no groups. Otherwise the
            // identifier comes from the first row, since the query is filtered to one scorecard.
            this.scorecardSummaryResult =
                    (ScorecardSummaryResult) ScorecardSummaryResult.ICLASS.create();
            final boolean isResultSetEmpty = !resultSet.next();
            if (!isResultSetEmpty) {
                ScorecardIdentifier scorecardIdentifier =
                        (ScorecardIdentifier) ScorecardIdentifier.ICLASS.create();
                final String scorecardIdentifierFromResultSet =
                        resultSet.getString("SCORECARD_IDENTIFIER");
                scorecardIdentifier.setScorecardId(scorecardIdentifierFromResultSet);
                scorecardSummaryResult.setScorecardIdentifier(scorecardIdentifier);
                final Map<String, List<ScoreSummaryResult>> groupNameToScoreSummaryResultMap =
                        new HashMap<String, List<ScoreSummaryResult>>();
                final Map<String, Double> groupNameToWeightedAverageMap =
                        new HashMap<String, Double>();

                // A do-while is used because the first next() above has already moved onto a row.
                // Rows are bucketed by the NAME column of IDP_WEIGHTED_AVG, and each row
                // overwrites its group's weighted average, so the last row seen for a group sets
                // it.
                do {
                    // create a ScoreSummaryResult
                    final ScoreSummaryResult scoreSummaryResult =
                            createScoreSummaryResultListFromResultSet(resultSet);

                    // Store group weighted average
                    final String groupName =
                            resultSet.getString("NAME");
                    final double weightedAverage =
                            resultSet.getDouble("WEIGHTED_AVERAGE");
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
                // Groups come out in HashMap order, not in query order. Each gets its collected
                // rows and the weighted average stored for its name.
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
            // Reads only the current row, and the caller moves the cursor. Only the columns that
            // the latest-run query selects are copied into the model.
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
            // topNRows stays 0 here, which setMaxRows treats as no limit.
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
            // addSchema is applied here, at execution, so SQLGenerator can emit raw %1$s
            // placeholders.
            final Statement statement = connection.createStatement();
            // setMaxRows caps the rows the driver returns. Combined with ORDER BY ... DESC, this
            // returns the newest N runs.
            statement.setMaxRows(this.topNRows);
            this.resultSet = statement.executeQuery(addSchema(sqlQuery));
        }

        /**
         * Method getResultSet.
         *
         * @return ResultSet
         */
        public ResultSet getResultSet() {
            // The assert runs only with -ea. Without it, a missing result set is returned as null.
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
            // A null scoreName with isTrendForGroup left false selects the latest-run summary
            // query in getSQLQuery.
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
            // The group-trend constructor leaves scoreName null. isTrendForGroup set to true is
            // what sends getSQLQuery to the group branch.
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
            // Example: O'Neil becomes O''Neil, which SQL reads back as O'Neil inside the quotes.
            // null stays null, and StringBuilder.append writes it as the text null.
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
                // Latest-run summary: every score row of the scorecard at its highest
                // PROFILE_RUN_KEY, joined to its group's IDP_WEIGHTED_AVG row so that NAME and
                // WEIGHTED_AVERAGE come with it. Score rows without a matching weighted-average
                // row drop out of the inner JOIN.
                final StringBuilder queryBuilder = new StringBuilder("SELECT ISSR.SCORE_NAME, ");
                queryBuilder.append("ISSR.TOTAL_ROWS, ");
                queryBuilder.append("ISSR.INVALID_ROWS, ");
                queryBuilder.append("ISSR.VALID_PERCENTAGE, ");
                queryBuilder.append("ISSR.WEIGHT, ");
                queryBuilder.append("ISSR.SCORECARD_IDENTIFIER, ");
                queryBuilder.append("ISSR.TIME_CREATED, ");
                queryBuilder.append("IWA.NAME, ");
                queryBuilder.append("IWA.WEIGHTED_AVERAGE ");
                queryBuilder.append("FROM %1$sIDP_SCORE_SMRY_RES ISSR ");
                queryBuilder.append("JOIN ");
                queryBuilder.append("%1$sIDP_WEIGHTED_AVG IWA ");
                queryBuilder.append("ON ISSR.WEIGHTED_AVG_ID = IWA.WEIGHTED_AVG_ID ");
                queryBuilder.append("WHERE ISSR.SCORECARD_IDENTIFIER='");
                queryBuilder.append(escapeLiteral(this.scorecardIdentifierString));
                queryBuilder.append("' AND ISSR.PROFILE_RUN_KEY=");
                queryBuilder.append("(SELECT MAX (PROFILE_RUN_KEY) ");
                queryBuilder.append("FROM %1$sIDP_SCORE_SMRY_RES ");
                queryBuilder.append("WHERE SCORECARD_IDENTIFIER='");
                queryBuilder.append(escapeLiteral(this.scorecardIdentifierString));
                queryBuilder.append("')");
                this.sqlQuery = queryBuilder.toString();
            } else if (!this.isTrendForGroup) {
                // Score trend: every stored percentage of one score of one scorecard, with
                // TIME_CREATED as the time of each chart point.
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

                // Group trend: the weighted-average rows of the named group for this scorecard,
                // reached through the score rows that reference them. DISTINCT collapses the
                // several score rows of one weighted-average row when their selected values agree.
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
        // Uses the caller's session and leaves it open. PurgeWork commits or rolls back on that
        // session's connection, and any failure, a rolled-back purge included, becomes
        // ScoreMetricsPurgeException with the message.
        try {
            session.doWork(new PurgeWork(cutOffDate, runList, versionList));
        } catch (final Exception e) {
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
        // Opens and closes its own session to delete the rows of one run key. Failures surface
        // unchecked as RuntimeException.
        final Session session = getSessionFactory().openSession();
        try {
            session.doWork(new PurgeWork(runKey));
        } catch (final Exception e) {
            log.error(e.getMessage());
            throw new RuntimeException(e);
        } finally {
            DbUtil.closeSession(session);
        }
    }


	/**
	 * Has two modes, chosen by the constructor: one run key, or lists of run and version keys with
	 * an optional cut-off date. runKey -1 selects list mode, so -1 passed to the single-key
	 * constructor is also handled as list mode.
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
			
			// All chunks and both DELETEs run in one transaction that commits once at the end, so
			// any failure rolls back every chunk.
			if(runKey == -1) {
						
				String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
				QueryGenerator queryGenerator = new QueryGenerator(schemaName);
				List<String> rawQueries = queryGenerator.getQueries(cutOffDate);
				Statement statementForScoreSummaryResults = conn.createStatement();
				try {
					conn.setAutoCommit(false);
					int CHUNK_SIZE = getScorecardValidValueChunkSize();
					// Chunks are counted from runList alone. Example: 2,500 run keys with chunk
					// size 1,000 give three passes, over keys 0 to 999, 1,000 to 1,999 and 2,000
					// to 2,499. An empty runList gives zero passes and an empty commit.
					int numberOfBatches = getNumberOfBatches(runList.size(),
							CHUNK_SIZE);
					for (int counter = 0; counter < numberOfBatches; counter++) {
						for (String rawQuery : rawQueries) {
							// RUN_KEYS and VERSION_KEYS are replaced by the same chunk index of
							// each list, written as quoted comma-separated values such as
							// '11','12'.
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
					// The failure is rolled back, logged and rethrown as a new SQLException that
					// carries only the message.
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
				// Single-run mode deletes that run's IDP_SCORE_SMRY_RES and IDP_WEIGHTED_AVG rows,
				// with the key appended as a number, in one transaction.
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
		 * Holds the list-mode DELETE templates, whose RUN_KEYS and VERSION_KEYS text placeholders
		 * execute replaces for each chunk. The schema prefix is filled in here through
		 * String.format.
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
				
				quries.add(String.format("DELETE FROM %1$sIDP_SCORE_SMRY_RES WHERE PROFILE_RUN_KEY = "+ runKey, schemaName));
				quries.add(String.format("DELETE FROM %1$sIDP_WEIGHTED_AVG WHERE PROFILE_RUN_KEY = "+runKey, schemaName));
				
				return quries;
			}
			
			/**
			 * Only whether cutoffDate is null matters; its value is not used in the SQL. When it
			 * is set, each DELETE also spares any run key that is the highest PROFILE_RUN_KEY of
			 * some scorecard in IDP_SCORE_SMRY_RES, so the newest run of every scorecard survives.
			 */
			List<String> getQueries(Date cutoffDate) {

				List<String> preparedQuries = new ArrayList<>();

				if (cutoffDate != null) {
					for (String rawQuery : rawQueryList) {
						StringBuilder queryBuilder = new StringBuilder(rawQuery);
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

	private int getNumberOfBatches(int numberOfKeys, int CHUNK_SIZE){

		// Ceiling division. At chunk size 1,000: 2,500 keys give 2 + 1 = 3 batches, 2,000 keys
		// give 2, and 0 keys give 0, because 0 divides evenly.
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

		// counter becomes the chunk's start index and chunkSize its exclusive end. Example: list
		// [5, 6, 7] with chunk size 2 returns '5','6' for counter 0, and '7' for counter 1 (start
		// 2, end 4). Every item is single-quoted, a String has its quotes doubled so O'Neil
		// becomes 'O''Neil', and a null item is written as 'null'.
		StringBuilder stringBuilder = new StringBuilder();
		counter = counter * chunkSize;
		chunkSize = chunkSize + counter;
		int arrayListSize = arrayList.size();
		for (; counter < chunkSize && counter < arrayListSize; counter++) {
			stringBuilder.append("'");

			// String values get their single quotes escaped
			Object object = arrayList.get(counter);
			if (object instanceof String) {
				String value = (String) object;
				stringBuilder.append(value.replaceAll("'", "''"));
			} else {
				stringBuilder.append(arrayList.get(counter));
			}

			stringBuilder.append("'");
			if (counter < (chunkSize - 1) && counter < (arrayListSize - 1)) {
				stringBuilder.append(delimiter);
			}
		}
		return stringBuilder.toString();
	}

	@Override
	public void fetchHistoricalScorecardSummaryResults(Scorecard scorecard)
			throws ScoreSummaryResultsException, SQLException {
		
		// Rebuilds and saves summary results for every successful run of the scorecard's profile
		// that has no IDP_SCORE_SMRY_RES rows yet. Any failure, checked or not, becomes
		// ScoreSummaryResultsException with the cause.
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
	
	@Override
	public void duplicateScorecardResults(Scorecard scorecard)
			throws ScoreSummaryResultsException, SQLException {

		// Runs exactly the same rebuild as fetchHistoricalScorecardSummaryResults, on its own
		// session.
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
			// Each result is saved on its own session and transaction. A failure is logged and the
			// loop goes on, so one bad run does not stop the others and the earlier saves stay
			// committed.
			for(ScorecardSummaryResult scorecardSummaryResult:scorecardSummaryResultList) {
				try{
					saveScoreSummaryResults(scorecardSummaryResult);
				} catch (Throwable e) {
					log.error(e.getMessage());				
				}
			}
		} catch (Throwable e) {
			// Reached only by failures outside the per-item catch, such as a null list.
			log.error(e.getMessage());	
			throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[] { e.getCause() });
		}
		
	}
	
	/**
	 * Collects historic summary results for one scorecard. previousProfileVersionKey starts at -1
	 * before any version has been seen.
	 *
	 * Migrates the stored results of every past run of a scorecard to the weighted-average model.
	 * For each run, it inserts one IDP_WEIGHTED_AVG row per group seen and updates each matching
	 * IDP_SCORE_SMRY_RES row to point at it.
	 *
	 * This class builds
	 * com.valmeto.profiling.services.model.persist.result.
	 * ScorecardSummaryResult
	 *
	 * This Class Contains the initialization of queries and fetches.
	 */
	class HistoricResultsBuilder{
		
		private StatisticsManager statisticsManager;
		/**
		 * Results built but not yet saved. flushScorecardSummaryResults saves and clears this
		 * list, so memory holds at most one flush threshold of runs.
		 */
		private List<ScorecardSummaryResult> scorecardSummaryResultList;

		/**
		 * Shared across runs: buildHistoricResults refetches field and record maps only when a
		 * run's version differs from this value.
		 */
		private long previousProfileVersionKey = -1;

		HistoricResultsBuilder() {
			scorecardSummaryResultList = new ArrayList<>();
			statisticsManager = new StatisticsManager();
		}

		public List<ScorecardSummaryResult> getHistoricScorecardSummaryResults() {
			return scorecardSummaryResultList;
		}

		/**
		 * Lookup key that joins the scorecard's metrics to stored result rows by DBD name, field
		 * name and metric name. equals and hashCode use all three, which must be non-null.
		 */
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
				// The usual 17 and 31 combination over the same three fields that equals compares,
				// so equal keys hash alike.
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

		
		/**
		 * Scorecard-side data for a metric: its identity string, plus the name and identity of its
		 * group, which the weighted-average link is built from.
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
		 * One UPDATE of IDP_SCORE_SMRY_RES. It holds the SET values (weighted-average id, weight,
		 * metric identifier) and the WHERE keys (field key, run key, metric name).
		 */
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
		
		/**
		 * One IDP_WEIGHTED_AVG row to insert. The weighted average and weight stay 0 and the type
		 * stays Group, since no setters exist for them.
		 */
		class WeightedAverageInsertInfo {
	
			private long weightedAverageId;
			private String scorecardIdentifier;
			private long profleVersionKey;			
			private long profileRunKey;
			private String name;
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
			 * Identity is the group identifier alone, so a HashSet keeps one row per group per
			 * run. The caller adds a probe holding only the identifier and fills in the rest after
			 * add succeeds, which works because the hash never changes afterwards.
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

        /**
         * This class holds the keys and creation time of a historical profile run
         *
         */
        class HistoricalKeys {
            /**
             * The setters are private, but ResultManager can call them because Java lets nested
             * classes reach each other's private members. ResultManager reuses one instance, so
             * each read overwrites the previous keys.
             */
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
		 * Links past runs to weighted-average rows. For each successful run without
		 * IDP_WEIGHTED_AVG rows, it inserts one row per group seen in that run and points each
		 * matching score row at it, committing run by run.
		 */
		public void buildHistoricalResultsForWeightedAverage(Session session,
				Scorecard scorecard) throws SQLException, ScorePersistException {
			
			log.debug("Migrating scorecard " + scorecard.getName() + "...");
			
			ResultManager resultManager = new ResultManager();
			
			// The profile is the first profile task of the scorecard, so a scorecard with no tasks
			// throws here.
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
			// The count is read, and its statement closed, before any keys are reserved.
			resultManager.fetchWaKeySize(session, profileIdForScorecard);
			log.debug("Fetched the number of scorecard runs ");
			
			log.debug("Getting the number of scorecard runs.");
			int numberOfRuns = resultManager.getNextWaKeySize();
			log.debug("Scorecard was run N times. N = " + numberOfRuns);
			
			resultManager.waSizecleanUp();

			// Reserve one WA_KEY per group for every run
			int incremenetAmount = groupList.size() * numberOfRuns; 
			log.debug("Incrementing the WA_KEY counter in IDP_SEQ_KEYS ");
			// Example: 3 groups and 4 unmigrated runs reserve 12 ids starting at w. Each run takes
			// at most one id per distinct group identifier, so while the run list matches the
			// count, the counter below stays within w to w+11.
			long weightedAvgId = getKey(incremenetAmount, "WA_KEY");
			log.debug("Incremented the WA_KEY counter in IDP_SEQ_KEYS by " + incremenetAmount);
			log.debug("Current WA_KEY " + weightedAvgId);

			// Built once from the scorecard definition, mapping a result key (DBD, field, metric)
			// to the metric's metadata. Two metrics with the same key keep the later one.
			Map<MetricResultsInfo, MetricMetadataInfo> resultsToMetadataMap = new HashMap<>();
			
			for (ScoreGroup group : groupList) {
				for (Score metric : group.getScores()) {
					// The DBD name here is the datasource identity of the metric's profileable
					// record. Lookups below match it against DBD_NAME from the result rows.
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
			
			// Declared outside the run loop, but a group's entry is rewritten the first time that
			// group appears in each run, so every lookup within a run returns that run's id.
			Map<String, Long> groupIdToWaKeyMap = new HashMap<>();
			
			while(resultManager.hasMoreHistoricalResultsWa()) {
				
				HistoricalKeys historicalKeys = resultManager
						.getNextHistoricalResultWa();
				
				long profleVersionKey = historicalKeys.getProfileVersionKey();
				long profileRunKey = historicalKeys.getProfileRunKey();
				
				log.debug("Migrating scorecard " + scorecard.getName() + " for PVK " + profleVersionKey + " and PRK "+ profileRunKey);

				// The fetch runs again for each run because historicalMetricRunResultsCleanup
				// resets its flag after every run.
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
					
					// Result rows whose DBD, field and metric no longer match any metric of the
					// scorecard are skipped and left unchanged.
					if (metricMetadataInfo == null) {
						continue;
					}
					
					String groupIdentifier = metricMetadataInfo.getGroupIdentifier();
					String groupName = metricMetadataInfo.getGroupName();
					String metricIdentifier = metricMetadataInfo.getMetricIdentifier();
					
					WeightedAverageInsertInfo weightedAverageInsertInfo = new WeightedAverageInsertInfo();
					weightedAverageInsertInfo.setGroupIdentifier(groupIdentifier);
					// add succeeds only for the first metric of a group in this run, and only then
					// is the row filled and the next weighted-average id taken. Example: metrics
					// m1 and m2 of group G and m3 of group H in one run, starting at w, give G the
					// id w and H the id w+1.
					if (weightedAverageInsertInfoSet
							.add(weightedAverageInsertInfo)) {
						
						weightedAverageInsertInfo.setName(groupName);
						weightedAverageInsertInfo.setProfileRunKey(profileRunKey);
						weightedAverageInsertInfo.setProfleVersionKey(profleVersionKey);
						weightedAverageInsertInfo.setScorecardIdentifier(scorecardIdentifier);
						weightedAverageInsertInfo.setWeightedAverageId(weightedAvgId);
						
						groupIdToWaKeyMap.put(groupIdentifier, weightedAvgId++);
						
					}
					
					MetricSummaryUpdateInfo metricSummaryUpdateInfo = new MetricSummaryUpdateInfo();
					metricSummaryUpdateInfo.setWeightedAverageId(groupIdToWaKeyMap.get(groupIdentifier));
					// Every migrated score row gets weight 0.
					metricSummaryUpdateInfo.setWeight(0);
					metricSummaryUpdateInfo.setMetricIdentifier(metricIdentifier);
					metricSummaryUpdateInfo.setFieldKey(fieldKey);
					metricSummaryUpdateInfo.setMetricName(metricName);
					metricSummaryUpdateInfo.setProfileRunKey(profileRunKey);
					metricSummaryUpdateInfoList.add(metricSummaryUpdateInfo);
					
				}
	
				// Closes this run's metric cursor before writing, and resets the flag so the next
				// run fetches again.
				resultManager.historicalMetricRunResultsCleanup();

				// Local Work that writes this run's updates and inserts on the session connection,
				// capturing the two effectively final collections. A ScorePersistException is
				// rethrown as SQLException to fit Work.execute.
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
							throw new SQLException(e.getCause());
						}
					}
				}
				
				// Each run commits on its own, so a failure stops the migration with the earlier
				// runs kept. Those runs now have IDP_WEIGHTED_AVG rows, so the anti-join skips
				// them on a later attempt.
				session.doWork(new DBUpdater());
				
			}
			
			resultManager.historicalResultscleanUpWa();
			
		}
		
		private void persistWeightedAverageData(Connection connection,
				List<MetricSummaryUpdateInfo> metricSummaryUpdateInfoList,
				Set<WeightedAverageInsertInfo> weightedAverageInsertInfoSet) throws ScorePersistException {
			
			String query;
			PreparedStatement updateStatement = null, insertStatement = null;
			// Updates and inserts are batched separately, each sent when its own counter reaches a
			// multiple of the batch size. The remainders then go out, updates first and inserts
			// second, before one commit.
			int jdbcBatchSize = getJDBCBatchSize();
			int numberOfInsters = 0, numberOfInstersInWeightedAverage = 0;
			try {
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

				String insterSql = addSchema("INSERT INTO %1$sIDP_WEIGHTED_AVG VALUES (?,?,?,?,?,?,?,?,?)");

				insertStatement = connection.prepareStatement(insterSql);
				
				// Each update targets the score rows of one metric on one field in one run. Rows
				// that none of them match are left as they were.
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
					if(numberOfInstersInWeightedAverage % jdbcBatchSize == 0) {
						log.debug("Reached JDBC batch size for WA insetrs. jdbcBatchSize = " + jdbcBatchSize);
						updateStatement.executeBatch();
						log.debug("Executed batch.");
					}

				}
				
				query = "Query " + insterSql;
				log.debug(query);

				// The set iterates in HashSet order, so the inserts need not follow id order.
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
				// Any failure rolls back this run's updates and inserts together and becomes
				// ScorePersistException. A failed rollback reports its own cause instead.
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

		/**
		 * Recomputes scorecard results from each run's field value frequencies, for successful
		 * runs of the scorecard's profile that have no IDP_SCORE_SMRY_RES rows, and saves them in
		 * flushes. For every field of a run it finds the scorecard metrics on that field, counts
		 * valid and total rows, and buckets the metrics by group name.
		 */
		public void buildHistoricResults(Session session, Scorecard scorecard)
				throws SQLException, ScorePersistException {
			// Variables used for building ScorecardSummaryResults
			double validPercentage = 0.0, scoreValue = 0;

			log.debug("Migrating scorecard " + scorecard.getName() + "...");

			// Computed once per scorecard from its metric count, and used to decide after how many
			// runs the collected results are saved.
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

			// Counts the runs built so far, and each multiple of FLUSH_THRESHOLD triggers a save.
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

				// Identity of the scorecard itself, turned into the identifier that is saved on
				// every row of this run.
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

				// Field names are refetched only when the version differs from the last one
				// handled, since the field set belongs to the profile version. Consecutive runs of
				// the same version reuse the map.
				if (isProfileVersionKeyChanged(profileVersionKey)) {
					log.debug("Profile Version Key Changed.");
					log.debug("Fetching Field Key Name Results.");
					resultManager
							.fetchFieldKeyNameResults(session, profileVersionKey, profileRunKey);
					log.debug("Fetched Field Key Name Results.");
				}

				Set<Long> fieldKeySet = resultManager.fieldKeySet();

				// Reset for each run, then kept across fields of the same record within the run,
				// because the total query reads TOTAL_SOURCE_ROWS of the field's record.
				int totalCount = -1;

				for (Long fieldKey : fieldKeySet) {

					log.debug("Field key " + fieldKey);

					// previousProfileVersionKey is updated at the end of each field, so only the
					// first field of a run with a new version refetches the DBD names.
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

						// isDBDNameChanged both tests and records the name, so it reports true
						// only for the first metric after the DBD name changes. Its state carries
						// across fields and across runs.
						boolean isDBDNameChanged = this
								.isDBDNameChanged(resultManager.getDBDName(fieldKey));
						log.debug("DBD name changed " + isDBDNameChanged);

						int validCount;

						// -- Logic for fetching total count starts
						if (isDBDNameChanged
								&& validValueStringList.size() > 0) {

							// New record with valid values: fetch the record's total, then add up
							// the valid frequencies chunk by chunk.
							log.debug("Fetching total count");
							// -- Fetch the total count for a given field key
							// and valid values list
							resultManager.fetchTotalCount(session,
									validValueStringList, fieldKey,
											profileVersionKey, profileRunKey);
							log.debug("Fetched total count");

							// getOnlyTotalCount moves onto the single row if needed and reads
							// TOTAL. With no row, getInt throws SQLException.
							totalCount = resultManager.getOnlyTotalCount();
							log.debug("Total count" + totalCount);
							log.debug("Cleaning up total count result");
							resultManager.totalCountResultCleanUp();
							log.debug("Cleaned up total count result");

							int CHUNK_SIZE = getScorecardValidValueChunkSize();
							log.debug("CHUNK_SIZE " + CHUNK_SIZE);

							// Example: 2,300 valid values at chunk size 1,000 give three queries,
							// with IN lists of 1,000, 1,000 and 300 values, whose sums are added
							// together.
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

								// A chunk with no matching values sums to SQL NULL, which getInt
								// reads as 0.
								validCount += resultManager
										.getOnlyValidCount();

								log.debug("Cumulative Valid count "
										+ validCount);
								log.debug("Cleaning up valid count result.");
								resultManager.validCountResultCleanUp();
								log.debug("Cleaned up valid count result.");
							}
							// The null count is added only when null is one of the valid values.
							resultManager.computeNullCount(session, fieldKey,
									profileVersionKey, profileRunKey);
							// The null query always runs, but its sum is added only when null is
							// itself a valid value. Example: with null among the valid values, 50
							// rows with other valid values and 5 null rows give 55.
							validCount += validValueStringList.contains(null) ? resultManager.getOnlyValidCount() : 0;
							resultManager.validCountResultCleanUp();
						} else {
							// New record but no valid values: the total is still fetched so that
							// later fields of this record can reuse it, and the valid count is 0.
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

								// Same record as before. The total is fetched only if this run has
								// none yet, for example for the first field of a new run whose
								// record matches the last run's.
								if (totalCount == -1) {
									log.debug("Fetching total count ");
									resultManager.fetchTotalCount(session,
											validValueStringList, fieldKey,
													profileVersionKey, profileRunKey);
									log.debug("Fetched total count ");
									totalCount = resultManager.getOnlyTotalCount();
									log.debug("Total count " + totalCount);
									resultManager.totalCountResultCleanUp();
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

								validCount += validValueStringList.contains(null) ? resultManager
										.getOnlyValidCount() : 0;
								resultManager.validCountResultCleanUp();
								// --
								// ---------------------------------------------------------------------------------------------------------------------
							} else {
								// No valid values means no valid rows, so every row of the record
								// counts as invalid.
								validCount = 0;
							}
						}

						// -- Construct the ScoreSummaryResult and add it to the
						// list.
						// --Compute the invalid rows
						long inValidRows = totalCount - validCount;

						// A zero total gives score and percentage 0 instead of a division by zero.
						// Otherwise, for example, 50 valid of 200 total gives 150 invalid rows,
						// score 0.25 and percentage 25.0.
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

						// Each score keeps its valid values, which save writes to IDP_VALID_VALUES
						// keyed by score id and position.
						scoreSummaryResult.getValidValueList().addAll(getValidValueList(validValueStringList));
						scoreSummaryResultList.add(scoreSummaryResult);

						//-- Get the group name
						String groupName = getGroupName(scorecard, scoreName);
						log.debug("Group name " + groupName);

						// Groups are looked up by name, and a metric that belongs to no group is
						// filed under the null key, which HashMap allows.
						List <ScoreSummaryResult> scoreSmryResultList = groupNameToScoreSummaryListMap.get(groupName);

						if (scoreSmryResultList == null) {
							groupNameToScoreSummaryListMap.put(groupName,
									new ArrayList<ScoreSummaryResult>());
						}
						//-- Put the score summary result with group name as the key.
						groupNameToScoreSummaryListMap.get(groupName).add(
								scoreSummaryResult);
					}

					previousProfileVersionKey = profileVersionKey;
				}

				counter++;

				List<ScoreGroupResult> scoreGroupResultList = new ArrayList <ScoreGroupResult>();

				for (Map.Entry <String, List<ScoreSummaryResult>> groupNameToScoreSummary : groupNameToScoreSummaryListMap
						.entrySet()) {

					String groupName = groupNameToScoreSummary.getKey();

					List <ScoreSummaryResult> localScoreSummaryResultList = groupNameToScoreSummary
							.getValue();

					ScoreGroupResult scoreGroupResult = (ScoreGroupResult) ScoreGroupResult.ICLASS
							.create();
					scoreGroupResult.setGroupName(groupName);
					// The identifier is the identity of the first scorecard group with this name,
					// and getIdentityString assigns one if that group has none.
					scoreGroupResult.setMetricGroupIdentifier(getMetricGroupIdentifier(
							scorecard, groupName));

					scoreGroupResult.getScoreSummaryResultList().addAll(localScoreSummaryResultList);

					scoreGroupResultList.add(scoreGroupResult);
				}

				scorecardSummaryResult.getScoreGroupResultList().addAll(scoreGroupResultList); 

				scorecardSummaryResultList.add(scorecardSummaryResult);

				// Example: with threshold 12, results are saved after runs 12, 24 and so on. Runs
				// after the last multiple are saved by the final flush below.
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

		private String previousDBDName = "-1";

		private boolean isDBDNameChanged(String currentDbdName) {
			// previousDBDName starts as -1, so the first real name reads as changed.
			boolean isDBDNameChanged = previousDBDName.equals(currentDbdName) ? false
					: true;
			previousDBDName = currentDbdName;
			return isDBDNameChanged;
		}

		// -- This API finds the valid values associated with the given
		// metric name.
		private List<String> getListOfValidValues(Scorecard scorecard,
				String scoreName) {
			// break leaves only the inner loop, so when several groups hold a score of this name,
			// the last group's list is returned. With no match, an empty list is returned.
			List<String> validValueList = new ArrayList<String>();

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
			// Collects every metric whose datasource identity plus field name equals the given
			// qualified name, in group then score order, so several metrics on one field are all
			// returned.
			LinkedList<String> sameResultScoreNameList = new LinkedList<String>();

			for (ScoreGroup scoreGroup : scorecard.getGroups()) {
				for (Score score : scoreGroup.getScores()) {
					String qualifiedScoreName = ProfileCommonUtility
							.getDatasourceIdentity(score.getScoreField()
									.getProfileableRecord());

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
			// Returns the group name that the last matching score points to, or null when no score
			// has this name.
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

		private String getIdentityString(Object object) {
			// Assigns a UUID identity to an object that has none, so calling this can change the
			// object's identity state. The result is the string form of the identity after that
			// step.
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

		private String getMetricGroupIdentifier(Scorecard scorecard,
				String groupName) {
			// Returns the identity of the first group whose name matches, or null if none does.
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
			// As in getGroupName, break stops only the inner loop, so a later group's score with
			// the same name wins.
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
			// Plain concatenation, the same form getScoreName builds from the scorecard, so the
			// two sides compare equal exactly when the joined strings match.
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
			// True on every multiple of the threshold. getFlushThreshold never returns less than
			// 1, so the modulo cannot divide by zero.
			return ((counter % FLUSH_THRESHOLD) == 0);
		}

		private void flushScorecardSummaryResults(
				List<ScorecardSummaryResult> scorecardSummaryResultList)
				throws ScorePersistException {

			// The argument is this builder's own list, so clearing after the save empties the same
			// list the caller keeps adding to. Failures of single results are logged inside and do
			// not stop the clear.
			prsistHistoricalScorecardSummaryResults(scorecardSummaryResultList);

			this.scorecardSummaryResultList.clear();
		}


        /**
         * This class is used to store the field value frequency results for a run
         *
         */
        class FieldKeyValueFrequencyResults {
            /**
             * One row of IDP_FIELD_VERBOSE_SMRY_DATA: a field value and how often it occurred.
             * ResultManager reuses one instance for every read.
             */
            private long fieldKey;
            private String fieldValue;
            private long frequency;

            public long getFieldKey() {
                return fieldKey;
            }

            public void setFieldKey(long fieldKey) {
                this.fieldKey = fieldKey;
            }

            public String getFieldValue() {
                return fieldValue;
            }

            public void setFieldValue(String fieldValue) {
                this.fieldValue = fieldValue;
            }

            public long getFrequency() {
                return frequency;
            }

            public void setFrequency(long frequency) {
                this.frequency = frequency;
            }
        }

        private int getFlushThreshold(Scorecard scorecard) {
            /*
             * Flush threshold for a scorecard should be calculated as max score using a scorecard i.e. 500. This should be
             * equally distributed to every insights in a scorecard. Hence, divide maxscore by number of insights. Else if the
             * number of insights is greater than 500, default flush threshold will be one. Flush threshold will also be one if
             * the number of insights is zero.
             */
            int MAX_SCORE = 500;
            // Number of profilable columns should be counted
            int numberOfProfileableFields = 0;
            // Each group overwrites the count, so the last group's metric count is used. Example:
            // 40 metrics give 500 / 40 = 12 runs per flush, while 0 metrics or more than 500 give
            // 1.
            for (ScoreGroup scoreGroup : scorecard.getGroups()) {
                // for now, it is assumed that a scorecard will have only one score group
                numberOfProfileableFields = scoreGroup.getScores().size();
            }
            int FLUSH_THRESHOLD;
            if (numberOfProfileableFields > MAX_SCORE) {
                FLUSH_THRESHOLD = 1;
            } else if (numberOfProfileableFields == 0) {
                FLUSH_THRESHOLD = 1;
            } else {
                FLUSH_THRESHOLD = MAX_SCORE / numberOfProfileableFields;
            }
            return FLUSH_THRESHOLD;
        }

        private List<ValidValue> getValidValueList(List<String> validValueStringList) {
            // Wraps each string, null included, in a ValidValue and keeps list order, which
            // becomes each value's per-score index in save.
            List<ValidValue> validValueList = new ArrayList<ValidValue>();
            for (String validValueString : validValueStringList) {
                ValidValue validValue = (ValidValue) ValidValue.ICLASS.create();
                validValue.setValidValue(validValueString);
                validValueList.add(validValue);
            }
            return validValueList;
        }

        /**
         * This class collects the number and duration of query and persist operations
         *
         */
        class StatisticsManager {
            /**
             * Per-query call counts and total milliseconds, which dispalyStatistics logs as
             * seconds.
             */
            private int historicQueryCount;
            private long historicQueryTime;
            private int fkFnQueryCount;
            private long fkFnQueryTime;
            private int fkFvFfQueryCount;
            private long fkFvFfQueryTime;
            private int recordNameCount;
            private long recordNameTime;
            private int totalValidCount;
            private long totalValidTime;
            private int validCount;
            private long validTime;
            private int totalCount;
            private long totalTime;
            private long persistCount;
            private long persistTime;

            private void gatherStatistics(String query, long timeTaken) {
                // Compares against the unformatted templates that still hold %1$s. Most are
                // compared exactly, while the two SUM templates are matched with contains, so text
                // appended after them, such as an IN or IS NULL clause, still counts. Anything
                // else is logged as unknown.
                if (query.equals("SELECT A.PROFILE_VERSION_KEY, A.PROFILE_RUN_KEY, A.TIME_CREATED FROM  (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY, IPR.TIME_CREATED FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_SCORE_SMRY_RES B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL")) {
                    log.info("HISTORICAL_SCORECARD_PVK_PRK_TIME_RESI_EFF - Time taken = " + timeTaken + " msec(s)");
                    historicQueryCount++;
                    historicQueryTime += timeTaken;
                } else if (query.equals("SELECT FIELD_KEY, FIELD_NAME FROM %1$sIDP_FIELD_VIEW WHERE FIELD_KEY IN (SELECT FIELD_KEY FROM %1$sIDP_FIELD_RUN WHERE PROFILE_VERSION_KEY = ?)")) {
                    log.info("FIELD_KEY_NAME - Time taken = " + timeTaken + " msec(s)");
                    fkFnQueryCount++;
                    fkFnQueryTime += timeTaken;
                } else if (query.equals("SELECT FIELD_KEY, FIELD_VALUE, FREQUENCY_COUNT FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE FIELD_KEY = ? AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ?")) {
                    log.info("FIELD_KEY_VALUE_FREQ - Time taken = " + timeTaken + " msec(s)");
                    fkFvFfQueryCount++;
                    fkFvFfQueryTime += timeTaken;
                } else if (query.equals("SELECT DISTINCT IRV.DBD_NAME, TEMP.FIELD_KEY FROM %1$sIDP_RECORD_VIEW IRV INNER JOIN (SELECT DISTINCT RECORD_KEY, FIELD_KEY FROM %1$sIDP_FIELD_DEFN WHERE PROFILE_VERSION_KEY = ?) TEMP ON (IRV.RECORD_KEY = TEMP.RECORD_KEY)")) {
                    log.info("RECORD_NAME_FIELD_KEY - Time taken = " + timeTaken + " msec(s)");
                    recordNameCount++;
                    recordNameTime += timeTaken;
                } else if (query.equals("SELECT TOTAL_SOURCE_ROWS AS TOTAL FROM %1$sIDP_SAMPLING_METRICS WHERE PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? and RECORD_KEY = (SELECT DISTINCT(RECORD_KEY) from %1$sIDP_FIELD_RUN WHERE FIELD_KEY = ?)")) {
                    log.info("TOTAL_COUNT - Time taken = " + timeTaken + " msec(s)");
                    totalCount++;
                    totalTime += timeTaken;
                } else if (query.contains("SELECT SUM (FREQUENCY_COUNT) VALID FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE FIELD_KEY = ? AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? ")) {
                    log.info("VALID_COUNT - Time taken = " + timeTaken + " msec(s)");
                    validCount++;
                    validTime += timeTaken;
                } else if (query.contains("SELECT TOTAL, VALID FROM (SELECT SUM(FREQUENCY_COUNT) TOTAL FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE FIELD_KEY = ? AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ?) A, (SELECT SUM(FREQUENCY_COUNT) VALID FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE FIELD_KEY = ? AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ?")) {
                    log.info("TOTAL_VALID_COUNT - Time taken = " + timeTaken + " msec(s)");
                    totalValidCount++;
                    totalValidTime += timeTaken;
                } else {
                    log.info(query + " Unknown Query");
                }
            }

            public void gatherPersistStatitics(long time) {
                persistCount++;
                persistTime += time;
            }

            /**
             * Milliseconds are multiplied by 0.001 to give seconds, so 2500 ms shows as 2.5.
             */
            public void dispalyStatistics() {
                log.info("HISTORICAL_SCORECARD_PVK_PRK_TIME_RESI_EFF - No. of DB reads = " + historicQueryCount
                        + " Total time taken = " + historicQueryTime * 0.001 + " Sec(s)");
                log.info("FIELD_KEY_NAME - No. of DB reads = " + fkFnQueryCount + " Total time taken = " + fkFnQueryTime
                        * 0.001 + " Sec(s)");
                log.info("RECORD_NAME_FIELD_KEY - No. of DB reads = " + recordNameCount + " Total time taken = "
                        + recordNameTime * 0.001 + " Sec(s)");
                log.info("FIELD_KEY_VALUE_FREQ - No. of DB reads = " + fkFvFfQueryCount + " Total time taken = "
                        + fkFvFfQueryTime * 0.001 + " Sec(s)");
                log.info("TOTAL_COUNT - No. of DB reads = " + totalCount + " Total time taken = " + totalTime * 0.001
                        + " Sec(s)");
                log.info("VALID_COUNT - No. of DB reads = " + validCount + " Total time taken = " + validTime * 0.001
                        + " Sec(s)");
                log.info("TOTAL_VALID_COUNT - No. of DB reads = " + totalValidCount + " Total time taken = "
                        + totalValidTime * 0.001 + " Sec(s)");
                log.info("Persist Time = " + persistCount + " Total time taken = " + persistTime * 0.001 + " Sec(s)");
            }
        }

        /**
         * This class fetches historical and metric run results and iterates over them
         */
        class ResultManager {
            /**
             * Each fetch flag turns its fetch into a no-op once it has run. Only the metric-run
             * flag is reset by its cleanup, so the other queries run once per ResultManager.
             */
            private boolean fetchedHistoricalResults;
            private ResultSet historicalResultSet;
            private HistoricalKeys historicalKeys;
            private boolean fetchedMetricRunResults;
            private ResultSet metricRunResultSet;
            private MetricRunResults metricRunResults;
            private boolean fetchedHistoricalResultsWa;
            private ResultSet historicalResultSetWa;
            private HistoricalKeys historicalKeysWa;
            private boolean fetchedWaKeySize;
            private ResultSet waKeySizeResultSet;
            // Cache Data
            private ResultSet fieldKeyValueFreqResultSet;
            private FieldKeyValueFrequencyResults fieldKeyValueFrequencyResults;
            private ResultSet fieldKeyNameResultSet;
            /**
             * Replaced by a new map on every fetchFieldKeyNameResults, so a key set taken from the
             * old map is not affected by a later fetch.
             */
            private Map<Long, String> fieldKeyToFieldNamesMap;
            private ResultSet recordNameResultSet;
            private Map<Long, String> fieldKeyToRecordNameMap;
            private ResultSet validCountResultSet;
            private ResultSet totalCountResultSet;

            /**
             * Moves the cursor, and getNextHistoricalResult then reads the row it lands on, so
             * calls must alternate between advancing and reading.
             */
            public boolean hasMoreHistoricalResults() throws SQLException {
                return historicalResultSet.next();
            }

            public void fetchHistoricalResults(Session session, String profileId) {
                if (!fetchedHistoricalResults) {
                    // Read previous runs which had not performed the summary
                    FetchWork fetchWork = new FetchWork();
                    // Runs once per ResultManager, with the profile id bound as the only
                    // parameter.
                    fetchWork.setQuery(addSchema("SELECT A.PROFILE_VERSION_KEY, A.PROFILE_RUN_KEY, A.TIME_CREATED FROM  (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY, IPR.TIME_CREATED FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_SCORE_SMRY_RES B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL"));
                    log.debug("Query : " + addSchema("SELECT A.PROFILE_VERSION_KEY, A.PROFILE_RUN_KEY, A.TIME_CREATED FROM  (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY, IPR.TIME_CREATED FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_SCORE_SMRY_RES B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL"));
                    fetchWork.setParameter(ParameterType.STRING, profileId);
                    log.debug("Profile task ID : " + profileId);
                    session.doWork(fetchWork);
                    historicalResultSet = fetchWork.getResultSet();
                    fetchedHistoricalResults = true;
                }
            }

            /**
             * Returns the same HistoricalKeys object each time, overwritten from the current row.
             * Callers copy the values out before advancing, as buildHistoricResults does into
             * local variables.
             */
            public HistoricalKeys getNextHistoricalResult() throws SQLException {
                if (null == historicalKeys) {
                    historicalKeys = new HistoricalKeys();
                }
                historicalKeys.setProfileVersionKey(historicalResultSet.getLong("PROFILE_VERSION_KEY"));
                historicalKeys.setProfileRunKey(historicalResultSet.getLong("PROFILE_RUN_KEY"));
                historicalKeys.setTimeCreated(historicalResultSet.getTimestamp("TIME_CREATED"));
                return historicalKeys;
            }

            /**
             * Closes the statement, which under JDBC also closes its current result set, and then
             * the result set itself.
             */
            public void historicalResultscleanUp() throws SQLException {
                historicalResultSet.getStatement().close();
                historicalResultSet.close();
            }

            public boolean hasMoreMetricRunResults() throws SQLException {
                return metricRunResultSet.next();
            }

            public void fetchMetricRunResults(Session session, String profileTaskId, long profileRunKey) {
                if (!fetchedMetricRunResults) {
                    FetchWork fetchWork = new FetchWork();
                    fetchWork.setQuery(addSchema("SELECT DBD_NAME, FIELD_NAME, FIELD_KEY, SCORE_NAME, SCORECARD_IDENTIFIER, MI.PROFILE_RUN_KEY FROM    (SELECT DBD_NAME, FIELD_NAME, ISSR.FIELD_KEY, SCORE_NAME, SCORECARD_IDENTIFIER, PROFILE_VERSION_KEY, PROFILE_RUN_KEY FROM    %1$sIDP_SCORE_SMRY_RES ISSR JOIN %1$sIDP_FIELD_VIEW IFV ON ISSR.FIELD_KEY = IFV.FIELD_KEY) MI JOIN (SELECT A.PROFILE_VERSION_KEY, A.PROFILE_RUN_KEY FROM    (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_WEIGHTED_AVG B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL) NOTMIGPVKPRK ON MI.PROFILE_VERSION_KEY = NOTMIGPVKPRK.PROFILE_VERSION_KEY AND MI.PROFILE_RUN_KEY = NOTMIGPVKPRK.PROFILE_RUN_KEY WHERE NOTMIGPVKPRK.PROFILE_RUN_KEY = ? "));
                    fetchWork.setParameter(ParameterType.STRING, profileTaskId);
                    fetchWork.setParameter(ParameterType.LONG, profileRunKey);
                    session.doWork(fetchWork);
                    metricRunResultSet = fetchWork.getResultSet();
                    fetchedMetricRunResults = true;
                }
            }

            public MetricRunResults getNextMetricRunResult() throws SQLException {
                if (null == metricRunResults) {
                    metricRunResults = new MetricRunResults();
                }
                metricRunResults.setDbdName(metricRunResultSet.getString("DBD_NAME"));
                metricRunResults.setFieldName(metricRunResultSet.getString("FIELD_NAME"));
                metricRunResults.setFieldKey(metricRunResultSet.getLong("FIELD_KEY"));
                metricRunResults.setMetricName(metricRunResultSet.getString("SCORE_NAME"));
                metricRunResults.setScorecardIdentifier(metricRunResultSet.getString("SCORECARD_IDENTIFIER"));
                metricRunResults.setProfileRunKey(metricRunResultSet.getLong("PROFILE_RUN_KEY"));
                return metricRunResults;
            }

            public void historicalMetricRunResultsCleanup() throws SQLException {
                metricRunResultSet.getStatement().close();
                metricRunResultSet.close();
                fetchedMetricRunResults = false;
            }

            public boolean hasMoreHistoricalResultsWa() throws SQLException {
                return historicalResultSetWa.next();
            }

            public void fetchHistoricalResultsWa(Session session, String profileId) {
                if (!fetchedHistoricalResultsWa) {
                    // Read previous runs which had not performed the compute weighted average
                    FetchWork fetchWork = new FetchWork();
                    fetchWork.setQuery(addSchema("SELECT A.PROFILE_VERSION_KEY, A.PROFILE_RUN_KEY FROM    (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_WEIGHTED_AVG B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL"));
                    log.debug("Query " + addSchema("SELECT A.PROFILE_VERSION_KEY, A.PROFILE_RUN_KEY FROM    (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_WEIGHTED_AVG B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL"));
                    fetchWork.setParameter(ParameterType.STRING, profileId);
                    log.debug("Profile task ID " + profileId);
                    session.doWork(fetchWork);
                    historicalResultSetWa = fetchWork.getResultSet();
                    fetchedHistoricalResultsWa = true;
                }
            }

            public HistoricalKeys getNextHistoricalResultWa() throws SQLException {
                if (null == historicalKeysWa) {
                    historicalKeysWa = new HistoricalKeys();
                }
                historicalKeysWa.setProfileVersionKey(historicalResultSetWa.getLong("PROFILE_VERSION_KEY"));
                historicalKeysWa.setProfileRunKey(historicalResultSetWa.getLong("PROFILE_RUN_KEY"));
                return historicalKeysWa;
            }

			public void historicalResultscleanUpWa()
					throws SQLException {
				historicalResultSetWa.getStatement().close();
				historicalResultSetWa.close();
			}

			/**
			 * Fetches the wa_key_size from WA table.
			 * 
			 * @param currentSession
			 *            Current active session
			 */
			public void fetchWaKeySize(Session currentSession, String profileId) {
				// Counts the unmigrated runs of the profile with COUNT(*), which yields exactly
				// one row.
				if (!fetchedWaKeySize) {
					FetchWork fetchWork = new FetchWork();
					String fieldKeyValueFreqQuery = "SELECT  COUNT(*) AS WA_KEY_SIZE FROM    (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_WEIGHTED_AVG B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL";
					fetchWork.setQuery(addSchema(fieldKeyValueFreqQuery));
					log.debug("Query "
									+ addSchema(fieldKeyValueFreqQuery));
					fetchWork.setParameter(ParameterType.STRING,profileId);
					log.debug("Profile task ID "+ profileId);
					currentSession.doWork(fetchWork);

					waKeySizeResultSet = fetchWork.getResultSet();
					fetchedWaKeySize = true;
				}
			}

			/**
			 * Returns the next size value from WA_KEY_SIZE column.
			 * 
			 * @return The next size value from the WA_KEY_SIZE column.
			 * @throws SQLException
			 */
			public int getNextWaKeySize() throws SQLException {
				// safely executes sometimes the query would fetch
				// result. Then we will be at position -1. Hence this needs to
				// be done.
				if (waKeySizeResultSet.isBeforeFirst()) {
					waKeySizeResultSet.next();
				}
				return waKeySizeResultSet.getInt("WA_KEY_SIZE");
			}

			public void waSizecleanUp() throws SQLException {
				waKeySizeResultSet.getStatement().close();
				waKeySizeResultSet.close();
			}

			/**
			 * Checks if the current key has any results. This is done by
			 * running ResultSet.next().
			 * 
			 * @return Whether the current metric key has any results.
			 * @throws SQLException
			 */
			public boolean hasMoreFieldKeyValueFreqResults()
					throws SQLException {
				return fieldKeyValueFreqResultSet.next();
			}

			/**
			 * Given a field key the method fetches all the field_value's & the
			 * corresponding frequency counts and the field key. This is mainly
			 * used to populated the frequency values.
			 * 
			 * @param currentSession
			 *            The current hibernate session used to fetch the query.
			 * @param fieldKey
			 *            The field key for which the field value's & the
			 *            corresponding frequency counts are to be fetched.
			 * @param profileVersionKey
			 *            The corresponding (p & s) keys for the metric key.
			 * @param profileRunKey
			 *            The corresponding (p & s) keys for the metric key.
			 */
			public void fetchFieldKeyValueFreqResults(Session currentSession,
					long fieldKey, long profileVersionKey, long profileRunKey) {
				// Leaves the cursor before the first row. hasMoreFieldKeyValueFreqResults advances
				// it, and fieldKeyValueFrequencyResultscleanUp closes it.
				FetchWork fetchWork = new FetchWork();
				String fieldKeyValueFreqQuery = "SELECT FIELD_KEY, FIELD_VALUE, FREQUENCY_COUNT FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE FIELD_KEY = ? "
						+ "AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ?";
				fetchWork.setQuery(addSchema(fieldKeyValueFreqQuery));

				fetchWork.setParameter(ParameterType.LONG, fieldKey);
				fetchWork.setParameter(ParameterType.LONG, profileVersionKey);
				fetchWork.setParameter(ParameterType.LONG, profileRunKey);

				currentSession.doWork(fetchWork);

				fieldKeyValueFreqResultSet = fetchWork.getResultSet();
			}

			/**
			 * Gets the field_key, field_value, frequency_count of the current
			 * row. The same result object is reused on every call.
			 * 
			 * @return The field key, field value & frequency of the current row.
			 * @throws SQLException
			 */
			public FieldKeyValueFrequencyResults getNextFieldKeyValueFreqResults()
					throws SQLException {

				if (fieldKeyValueFrequencyResults == null) {
					fieldKeyValueFrequencyResults = new FieldKeyValueFrequencyResults();
				}

				fieldKeyValueFrequencyResults.setFieldKey(fieldKeyValueFreqResultSet.getLong("FIELD_KEY"));
				fieldKeyValueFrequencyResults.setFieldValue(fieldKeyValueFreqResultSet.getString("FIELD_VALUE"));
				fieldKeyValueFrequencyResults
						.setFrequency(fieldKeyValueFreqResultSet.getLong("FREQUENCY_COUNT"));

				return fieldKeyValueFrequencyResults;
			}
			public void fieldKeyValueFrequencyResultscleanUp()
					throws SQLException {
				fieldKeyValueFreqResultSet.getStatement().close();
				fieldKeyValueFreqResultSet.close();
			}

			/**
			 * Checks if the current key has any results. This is done by
			 * running ResultSet.next().
			 * 
			 * @return Whether the current metric key has any results.
			 * @throws SQLException
			 */
			public boolean hasMoreFieldKeyNameResults() throws SQLException {
				return fieldKeyNameResultSet.next();
			}

			/**
			 * Given a profile_version_key the method fetches
			 * all the corresponding field names & Keys
			 * 
			 * @param currentSession
			 *            The current hibernate session.
			 * @param profileVersionKey
			 *            The corresponding p key for the metric key.
			 * @param profileRunKey
			 *            The corresponding s key for the metric key.
			 * @throws SQLException 
			 */
			public void fetchFieldKeyNameResults(Session currentSession,
					long profileVersionKey, long profileRunKey) throws SQLException {
				// Loads the whole result into fieldKeyToFieldNamesMap and closes the cursor before
				// returning. Callers read the map, not the cursor, once this returns.
				FetchWork fetchWork = new FetchWork();
				String fieldKeyNamequery = "SELECT FIELD_KEY, FIELD_NAME FROM %1$sIDP_FIELD_VIEW "
						+ "WHERE FIELD_KEY IN (SELECT FIELD_KEY FROM %1$sIDP_FIELD_RUN WHERE PROFILE_VERSION_KEY = ?)";
				fetchWork.setQuery(addSchema(fieldKeyNamequery));
				log.debug("Query : "
								+ addSchema(fieldKeyNamequery));
				fetchWork.setParameter(ParameterType.LONG, profileVersionKey);

				log.debug("Profile Version Key : " +profileVersionKey);
				currentSession.doWork(fetchWork);
				fieldKeyNameResultSet = fetchWork.getResultSet();

				//init fieldKeyToFieldName.
				fieldKeyToFieldNamesMap = new HashMap<Long, String>();
				// populate the fieldKeyToFieldNamesMap.
				while (fieldKeyNameResultSet.next()) {
					fieldKeyToFieldNamesMap.put(fieldKeyNameResultSet
							.getLong("FIELD_KEY"), fieldKeyNameResultSet
							.getString("FIELD_NAME"));
				}
				log.debug("Cleaning up field key name result.");
				fieldKeyNameResultscleanUp();
				log.debug("Cleaned up field key name result.");
			}

			public Set<Long> fieldKeySet() {
				return fieldKeyToFieldNamesMap.keySet();
			}

			/**
			 * Get the field name associated with that particular field key.
			 * 
			 * @param fieldKey
			 *            The key whose name has to be obtained.
			 * @return The field name corresponding to the field key.
			 * @throws SQLException
			 */
			public String getFieldName(long fieldKey) throws SQLException {
				return fieldKeyToFieldNamesMap.get(fieldKey);
			}

			public void fieldKeyNameResultscleanUp() throws SQLException {
				fieldKeyNameResultSet.getStatement().close();
				fieldKeyNameResultSet.close();
			}
			
			
			/**
			 * Fetches the DBD name & with 
			 * the corresponding field key.
			 * @param currentSession
			 * @param profileVersionKey
			 * @throws SQLException 
			 */
			public void fetchRecordNameResults(Session currentSession,
					long profileVersionKey) throws SQLException {
				// Maps each field key of the version to its DBD name. If a field appears with
				// several DBD names among the distinct pairs, the last one read is kept.
				FetchWork fetchWork = new FetchWork();
				String dbdNamequery = "SELECT DISTINCT IRV.DBD_NAME, TEMP.FIELD_KEY FROM %1$sIDP_RECORD_VIEW IRV INNER JOIN " +
						"(SELECT DISTINCT RECORD_KEY, FIELD_KEY FROM %1$sIDP_FIELD_DEFN WHERE PROFILE_VERSION_KEY = ?) TEMP ON " +
						"(IRV.RECORD_KEY = TEMP.RECORD_KEY)";
				fetchWork.setQuery(addSchema(dbdNamequery));
				log.debug("Query "
								+ addSchema(dbdNamequery));
				fetchWork.setParameter(ParameterType.LONG, profileVersionKey);
				log.debug("Profile Version Key  " +profileVersionKey);
				currentSession.doWork(fetchWork);
				recordNameResultSet = fetchWork.getResultSet();

				//init fieldKeyToRecordNameMap.
				fieldKeyToRecordNameMap = new HashMap<Long, String>();
				// populate the fieldKeyToRecordNameMap.
				while (recordNameResultSet.next()){
					fieldKeyToRecordNameMap.put(recordNameResultSet
							.getLong("FIELD_KEY"), recordNameResultSet
							.getString("DBD_NAME"));
				}	
				log.debug("Cleaning up record  name results.");
				recordNameResultscleanUp();
				log.debug("Cleaned up record  name results.");
			}

			/**
			 * Get the record name associated with that particular field key.
			 * 
			 * @param fieldId
			 *            The field key whose DBD name has to be obtained.
			 * @return The DBD name corresponding to the field key
			 * @throws SQLException
			 */
			public String getDBDName(long fieldId) throws SQLException {
				// Returns null for a field key that had no record row.
				return fieldKeyToRecordNameMap.get(fieldId);
			}

			private void recordNameResultscleanUp() throws SQLException {
				recordNameResultSet.getStatement().close();
				recordNameResultSet.close();
			}
			
			
			/**
			 * Given a field key the method fetches the count of valid values
			 * 
			 * @param currentSession
			 *            The current hibernate session used to fetch the query.
			 * @param csvStringOfValidValues
			 *            A string containing the list of valid values seperated by comma
			 * @param fieldKey
			 *            The field key for which the valid count is to be fetched.
			 * @param profileVersionKey
			 *            The corresponding (p & s) keys for the metric key.
			 * @param profileRunKey
			 *            The corresponding (p & s) keys for the metric key.
			 */
			public void fetchValidCount(Session currentSession, String csvStringOfValidValues, Long fieldKey,
					long profileVersionKey, long profileRunKey) {
				FetchWork fetchWork = new FetchWork();
				
				// The chunk string is pasted into an IN list after the three bound parameters.
				// Example: 'A','B' gives AND (FIELD_VALUE IN ('A','B')). Percent signs are doubled
				// because addSchema runs String.format over the whole text, so a value 50% is
				// written as '50%%' here and becomes '50%' after formatting.
				String query = new String("SELECT SUM (FREQUENCY_COUNT) VALID FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA " +
						"WHERE FIELD_KEY = ? "+ 
						"AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? ");
				
				StringBuilder stringBuilder = new StringBuilder(query);
				stringBuilder.append(" AND" + " (FIELD_VALUE IN (");			
				stringBuilder.append(csvStringOfValidValues.replace("%", "%%"));
				stringBuilder.append(")");
				stringBuilder.append(")");
				query = stringBuilder.toString();
				log.debug("Query  " + addSchema(query));
				fetchWork.setQuery(addSchema(query));
				
				//setting all the query parameters...
				fetchWork.setParameter(ParameterType.LONG, fieldKey);
				log.debug("Field key  " + fieldKey);
				fetchWork.setParameter(ParameterType.LONG, profileVersionKey);
				log.debug("Profile version key  " + profileVersionKey);
				fetchWork.setParameter(ParameterType.LONG, profileRunKey);
				log.debug("Profile run key " + profileRunKey);

				currentSession.doWork(fetchWork);

				// Overwrites validCountResultSet. The caller reads and cleans it up before the
				// next fetch.
				validCountResultSet = fetchWork.getResultSet();
			}
			
			/**
			 * Given a field key the method fetches the count of nulls
			 * 
			 * @param currentSession
			 *            The current hibernate session used to fetch the query.
			 * @param fieldKey
			 *            The field key for which the null count is to be fetched.
			 * @param profileVersionKey
			 *            The corresponding (p & s) keys for the metric key.
			 * @param profileRunKey
			 *            The corresponding (p & s) keys for the metric key.
			 */
			public void computeNullCount(Session currentSession, Long fieldKey,
					long profileVersionKey, long profileRunKey) {
				// Fills the same validCountResultSet slot as fetchValidCount, so the next
				// getOnlyValidCount reads the null-value sum.
				FetchWork fetchWork = new FetchWork();
				
				String query = new String("SELECT SUM (FREQUENCY_COUNT) VALID FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA " +
						"WHERE FIELD_KEY = ? "+ 
						"AND PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? " +
						"AND FIELD_VALUE IS NULL ");
				
				StringBuilder stringBuilder = new StringBuilder(query);
				query = stringBuilder.toString();
				log.debug("Query  " + addSchema(query));
				fetchWork.setQuery(addSchema(query));
				
				//setting all the query parameters...
				fetchWork.setParameter(ParameterType.LONG, fieldKey);
				log.debug("Field key  " + fieldKey);
				fetchWork.setParameter(ParameterType.LONG, profileVersionKey);
				log.debug("Profile version key  " + profileVersionKey);
				fetchWork.setParameter(ParameterType.LONG, profileRunKey);
				log.debug("Profile run key " + profileRunKey);

				currentSession.doWork(fetchWork);

				validCountResultSet = fetchWork.getResultSet();
			}
			
			

			/**
			 * Returns the valid count
			 * 
			 * @return The valid count
			 * @throws SQLException
			 */
			public int getOnlyValidCount() throws SQLException {
				// Moves onto the single SUM row if needed. A NULL sum reads as 0 through getInt.
				if (validCountResultSet.isBeforeFirst()) {
					validCountResultSet.next();
				}
				return validCountResultSet.getInt("VALID");
			}

			public void validCountResultCleanUp() throws SQLException {
				validCountResultSet.getStatement().close();
				validCountResultSet.close();
			}
			
			
			/**
			 * Given a field key the method fetches the total count
			 * 
			 * @param currentSession
			 *            The current hibernate session used to fetch the query.
			 * @param fieldKey
			 *            The field key for which the total count is to be fetched.
			 * @param profileVersionKey
			 *            The corresponding (p & s) keys for the metric key.
			 * @param profileRunKey
			 *            The corresponding (p & s) keys for the metric key.
			 */
			public void fetchTotalCount(Session currentSession, List<String> validValueStringList, Long fieldKey,
					long profileVersionKey, long profileRunKey) {
				FetchWork fetchWork = new FetchWork();
				// Parameters are bound in the order their placeholders appear: version, run, then
				// the field key used by the subquery.
				String query = new String("SELECT TOTAL_SOURCE_ROWS AS TOTAL FROM %1$sIDP_SAMPLING_METRICS WHERE PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? and RECORD_KEY = (SELECT DISTINCT(RECORD_KEY) from %1$sIDP_FIELD_RUN WHERE FIELD_KEY = ?)");
				fetchWork.setQuery(addSchema(query));
				log.debug("Query "
								+ addSchema(query));
				fetchWork.setParameter(ParameterType.LONG, profileVersionKey);
				log.debug("Profile Version Key " +profileVersionKey);
				fetchWork.setParameter(ParameterType.LONG, profileRunKey);
				log.debug("Profile Run Key " +profileRunKey);
				fetchWork.setParameter(ParameterType.LONG, fieldKey);
				log.debug("Field Key " +fieldKey);
				currentSession.doWork(fetchWork);

				totalCountResultSet = fetchWork.getResultSet();
			}
			
			
			/**
			 * Returns the total count
			 * 
			 * @return The total count
			 * @throws SQLException
			 */
			public int getOnlyTotalCount() throws SQLException {
				if (totalCountResultSet.isBeforeFirst()) {
					totalCountResultSet.next();
				}
				return totalCountResultSet.getInt("TOTAL");
			}
			
			public void totalCountResultCleanUp() throws SQLException {
				totalCountResultSet.getStatement().close();
				totalCountResultSet.close();
			}

        }

		/**
		 * One score row of an unmigrated run: where it was measured (DBD, field and field key) and
		 * which score and scorecard it belongs to.
		 */
		class MetricRunResults {
			private String dbdName;
			private String fieldName;
			private long fieldKey;
			private String metricName;
			private String scorecardIdentifier;
			private long profileRunKey;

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

			public long getFieldKey() {
				return fieldKey;
			}

			public void setFieldKey(long fieldKey) {
				this.fieldKey = fieldKey;
			}

			public String getMetricName() {
				return metricName;
			}

			public void setMetricName(String metricName) {
				this.metricName = metricName;
			}

			public long getProfileRunKey() {
				return profileRunKey;
			}

			public void setProfileRunKey(long profileRunKey) {
				this.profileRunKey = profileRunKey;
			}

			public String getScorecardIdentifier() {
				return scorecardIdentifier;
			}

			public void setScorecardIdentifier(String scorecardIdentifier) {
				this.scorecardIdentifier = scorecardIdentifier;
			}
		}

		class FetchWork implements Work {
			// inner class to fetch results of one query with a set of parameters.
			// Connection needs to be passed in.
			private ResultSet resultSet;
			private String query;
			private List<ParameterType> parameterTypeList;
			private List<Object> valueList;

			/**
			 * Resets the parameter lists, so setQuery must come before any setParameter. Reusing a
			 * FetchWork with a new query drops the old parameters.
			 */
			public void setQuery(String query) {
				this.query = query;
				this.parameterTypeList = new ArrayList<ParameterType>();
				this.valueList = new ArrayList<Object>();
			}

			public void setParameter(ParameterType parameterType, Object value) {
				this.parameterTypeList.add(parameterType);
				this.valueList.add(value);
			}

			/**
			 * Binds values in the order setParameter added them. A value whose Java type does not
			 * match its ParameterType fails the cast.
			 */
			private void setParameters(PreparedStatement preparedStatement)
					throws SQLException {
				// check if there are any parameters.
				if (parameterTypeList == null || parameterTypeList.size() == 0) {
					return;
				}
				for (int x = 0; x < parameterTypeList.size(); x++) {
					ParameterType parameterType = parameterTypeList.get(x);
					switch (parameterType) {
					case STRING: // index is x+1 because the JDBC arguments begin
									// at 1 & it is 0 based at x.
						preparedStatement.setString(x + 1,
								(String) valueList.get(x));
						break;
					case LONG: // index is x+1 because the JDBC arguments begin
								// at 1 & it is 0 based at x.
						preparedStatement.setLong(x + 1,
								(Long) valueList.get(x));
						break;
					default:
						break;
					}
				}
			}

			/**
			 * Fetch size 50 asks the driver for rows fifty at a time. The statement stays open and
			 * is closed later through resultSet.getStatement() in the ResultManager cleanups.
			 */
			public void execute(Connection connection) throws SQLException {
				PreparedStatement preparedStatement = connection
						.prepareStatement(getQuery());
				preparedStatement
						.setFetchSize(50);
				setParameters(preparedStatement);
				resultSet = preparedStatement.executeQuery();
			}

			private String getQuery() {
				return query;
			}

			/**
			 * Checks whether the result set contains any next element or
			 * dead-ends,
			 * 
			 * @return boolean which states whether there are any more elements.
			 * @throws SQLException
			 */
			public boolean hasNextElement() throws SQLException {
				return resultSet.next();
			}

			public ResultSet getResultSet() {
				assert resultSet != null;
				return resultSet;
			}
		} // end of FetchWork class.
		
	}// end of HistoricResultsBuilder class.

    // Selects the setter used for a query parameter depending upon its datatype
    enum ParameterType {
        STRING, LONG
    }

    /**
     * A query with ordered parameters for the alert Fetcher. As with FetchWork, setQuery must come
     * before setParameter.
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
            return this.query;
        }
    }

    /**
     * Lets the caller read result sets inside doWork, while the connection they depend on is still
     * open.
     */
    interface QueryExecutionCallback {
        public void queryExecuted(List<ResultSet> resultSets);
    }

    /**
     * Runs the valid-values query for one scorecard, score name and exact creation time. The
     * statement is kept in a field so that fetchValidValues can close it.
     */
    class Retriver implements org.hibernate.jdbc.Work {
        private String            scorecardIdentifierString;
        private Date              timeCreated;
        private String            scoreName;
        private ResultSet         resultSet;

        private PreparedStatement statement;

        Retriver(String scorecardIdentifierString, String scoreName, Date timeCreated) {
            this.scorecardIdentifierString = scorecardIdentifierString;
            this.timeCreated = timeCreated;
            this.scoreName = scoreName;
        }

        public void execute(Connection connection) throws SQLException {

            PreparedStatement validValuesPreparedStatement = connection
                    .prepareStatement(addSchema("SELECT VALID_VALUE FROM %1$sIDP_VALID_VALUES IVV INNER JOIN %1$sIDP_SCORE_SMRY_RES ISSR ON IVV.SCORE_SMRY_RES_ID = "
                            + "ISSR.SCORE_SMRY_RES_ID WHERE TIME_CREATED = ? AND SCORECARD_IDENTIFIER = ? AND SCORE_NAME = ? "));
            this.statement = validValuesPreparedStatement;
            // Compared to the millisecond against TIME_CREATED, which save wrote from the model's
            // Date.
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

    @Override
    public List<HistoricalValidValues> fetchValidValues(String scorecardIdentifierString, String scoreName, List<Date> timeCreatedList)
            throws ScoreSummaryResultsException {

        // Makes one HistoricalValidValues per requested time, in the given order, each read on its
        // own session. A null VALID_VALUE sets hasNull instead of entering the list, and an empty
        // time list returns an empty list.
        List<HistoricalValidValues> historicalValidValuesList = new ArrayList<HistoricalValidValues>();

        for (Date timeCreated : timeCreatedList) {
            HistoricalValidValues historicalValidValues = HistoricalValidValues.ICLASS.create();
            List<String> validValueList = new ArrayList<String>();
            ScorecardResultManagerDAOImpl.Retriver retriver = new ScorecardResultManagerDAOImpl.Retriver(scorecardIdentifierString, scoreName,
                    timeCreated);
            Session session = sessionFactory.openSession();
            try {
                session.doWork(retriver);
                ResultSet resultSet = retriver.getResultSet();
                try {
                    while (resultSet.next()) {
                        String validValue = resultSet.getString("VALID_VALUE");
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
                // The statement is closed before the session in finally, also when reading fails.
                DbUtil.closeStatement(retriver.statement);
                DbUtil.closeSession(session);
            }
            historicalValidValues.setTimeCreated(timeCreated);
            historicalValidValues.getValidValueList().addAll(validValueList);
            historicalValidValuesList.add(historicalValidValues);

        }

        return historicalValidValuesList;
    }

    @Override
    public PurgeRequest insertResultPurgeRequest(PurgeRequest purgeRequest) {
        // Returns null and writes nothing for a null request, a null profile id, a type other than
        // FullPurge, or a scorecard with no stored runs. The request must be a
        // ScorecardPurgeRequestImpl, since it is cast to read the scorecard id.
        if (null != purgeRequest && null != purgeRequest.getProfileId()) {
            Session session = null;
            ResultSet rs = null;
            PreparedStatement stmt = null;
            PreparedStatement runKeyStatement = null;
            String scorecardId = ((ScorecardPurgeRequestImpl) purgeRequest).getScorecardId();
            try {
                session = this.sessionFactory.openSession();
                List<Long> runKeys = new ArrayList<Long>();
                ProfileTaskIdentifier pi = ProfileTaskIdentifier.ICLASS.create();
                pi.setProfileTaskID(purgeRequest.getProfileId());
                if ("FullPurge".equals(purgeRequest.getProfileType())) {
                    runKeys = getProfileRunList(session, scorecardId);
                }

                // This return happens before any transaction begins, and finally still closes the
                // session.
                if (runKeys.size() <= 0)
                    return null;

                Transaction trans = session.beginTransaction();
                String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
                // A random UUID becomes the request id, stored on the request row, on every run
                // row and on the returned request.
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
                runKeyStatement = session.connection().prepareStatement(String.format(query.toString(), schemaName));

                // Writes one run row per run key, each starting at the V_SUMMARY_PURGE step, and
                // adds a matching PurgeJobPerProfileRun to the request in the same order.
                for (Iterator<Long> iterator = runKeys.iterator(); iterator.hasNext();) {
                    Long runKey = iterator.next();
                    runKeyStatement.setString(1, requestId);
                    runKeyStatement.setLong(2, runKey);
                    PurgeJobStepTypeEnum startStepType = PurgeJobStepTypeEnum.V_SUMMARY_PURGE;
                    runKeyStatement.setString(3, startStepType.name());
                    runKeyStatement.executeUpdate();

                    PurgeJobPerProfileRun runPurgeJob = new PurgeJobPerProfileRunImpl(runKey, requestId, startStepType);
                    purgeRequest.addRunKey(runPurgeJob);
                }

                // The request row and run rows commit together. An SQLException becomes
                // DataAccessException.
                trans.commit();
                return purgeRequest;
            } catch (SQLException e) {
                throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
            } finally {
                DbUtil.closeResultSet(rs);
                DbUtil.closeStatement(stmt);
                DbUtil.closeStatement(runKeyStatement);
                DbUtil.closeSession(session);
            }
        }
        return null;
    }

    private List<Long> getProfileRunList(Session session, String scorecardId) throws SQLException {
        // Distinct run keys for which the scorecard has score rows, in database order.
        // fetchAlertDetails uses the list's size to tell a single run from several.
        String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
        String query = "SELECT DISTINCT PROFILE_RUN_KEY FROM %1$sIDP_SCORE_SMRY_RES WHERE SCORECARD_IDENTIFIER = ?";
        String sqlQuery = String.format(query, schemaName);

        List<Long> runKeys = new ArrayList<Long>();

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
            // The statement is reached through the result set, so both get closed even though the
            // Fetcher created the statement.
            Statement statement = resultSet.getStatement();
            DbUtil.closeResultSet(resultSet);
            DbUtil.closeStatement(statement);
        }
        return runKeys;
    }

    @Override
    public List<AlertDetails> fetchAlertDetails(List<String> metricNames, List<String> groupNames, Map<String, String> metricToGroupMap,
            String scorecardIdentifier) {

        String              schemaName                                   = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
        // For each group name and each metric name, ROW_NUMBER over PROFILE_RUN_KEY descending
        // keeps the two newest runs (ROW_NUM 1 and 2). The FULL JOIN on WEIGHTED_AVG_ID keeps
        // group rows without metrics and metric rows without groups. The order puts the two runs
        // of a metric, or of a group without metrics, next to each other, newest first.
        String              fetchMetricGroupCurrentPreviousScore         = "SELECT GROUP_NAME, WEIGHTED_AVERAGE, METRIC_NAME, SCORE "
                                                                             + "FROM  "
                                                                             + "  (SELECT GROUP_NAME, WEIGHTED_AVERAGE, WEIGHTED_AVG_ID, ROW_NUM "
                                                                             + "FROM "
                                                                             + "(SELECT NAME AS GROUP_NAME, WEIGHTED_AVERAGE, WEIGHTED_AVG_ID, "
                                                                             + "ROW_NUMBER () OVER (PARTITION BY NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM "
                                                                             + "FROM %1$sIDP_WEIGHTED_AVG "
                                                                             + "WHERE SCORECARD_IDENTIFIER = ? AND NAME IN (GROUP_NAMES)) SUB_QUERY "
                                                                             + "WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2) GROUPQUERY "
                                                                             + "FULL JOIN " + "(SELECT METRIC_NAME, VALID_PERCENTAGE AS SCORE, WEIGHTED_AVG_ID, ROW_NUM "
                                                                             + "FROM (SELECT SCORE_NAME AS METRIC_NAME, VALID_PERCENTAGE, WEIGHTED_AVG_ID,"
                                                                             + " ROW_NUMBER () OVER (PARTITION BY SCORE_NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM "
                                                                             + "FROM %1$sIDP_SCORE_SMRY_RES "
                                                                             + "WHERE SCORECARD_IDENTIFIER = ? AND SCORE_NAME IN (METRIC_NAMES)) SUB_QUERY "
                                                                             + "WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2) METRICQUERY ON GROUPQUERY.WEIGHTED_AVG_ID = METRICQUERY.WEIGHTED_AVG_ID"
                                                                             + " ORDER BY METRIC_NAME, GROUP_NAME, COALESCE(METRICQUERY.ROW_NUM, GROUPQUERY.ROW_NUM)";
        // Second query: the record name of each metric's field at the scorecard's newest run, so
        // that alert nodes can carry a data-source name. %2$s narrows it to the requested metrics.
        String              fetchMetricNameRecordName                    = "SELECT METRIC_NAME, RECORD_NAME FROM %1$sIDP_RECORD_VIEW IRV "
                                                                             + "JOIN (SELECT RECORD_KEY, IFD.FIELD_KEY, METRIC_NAME FROM %1$sIDP_FIELD_DEFN IFD "
                                                                             + "JOIN (SELECT FIELD_KEY, SCORE_NAME AS METRIC_NAME FROM %1$sIDP_SCORE_SMRY_RES "
                                                                             + "WHERE PROFILE_RUN_KEY = (SELECT MAX (PROFILE_RUN_KEY) FROM %1$sIDP_SCORE_SMRY_RES "
                                                                             + "WHERE SCORECARD_IDENTIFIER = ?) %2$s) SUBQ "
                                                                             + "ON SUBQ.FIELD_KEY = IFD.FIELD_KEY) SUB2 "
                                                                             + "ON SUB2.RECORD_KEY = IRV.RECORD_KEY";
        // The prefix is filled in here. addSchema formats the text again later, which leaves text
        // without percent signs unchanged.
        fetchMetricGroupCurrentPreviousScore = String.format(fetchMetricGroupCurrentPreviousScore, schemaName);
        Session session = sessionFactory.openSession();

        // GROUP_NAMES and METRIC_NAMES are placeholders, replaced by parameter markers for the name lists or by null when a list is empty
        RawQuery alertDetailsQuery = new RawQuery();
        // Example: three group names give ?,?,?, while an empty metric list gives null, so
        // SCORE_NAME IN (null) matches no row.
        String groupNamesMarkers = groupNames.size() == 0 ? "null" : createParameterMarkers(groupNames.size());
        String metricNamesMarkers = metricNames.size() == 0 ? "null" : createParameterMarkers(metricNames.size());
        fetchMetricGroupCurrentPreviousScore = fetchMetricGroupCurrentPreviousScore.replace("GROUP_NAMES", groupNamesMarkers).replace("METRIC_NAMES",
                metricNamesMarkers);
        alertDetailsQuery.setQuery(fetchMetricGroupCurrentPreviousScore);
        // Parameters follow placeholder order: scorecard id, the group names, the scorecard id
        // again, then the metric names.
        alertDetailsQuery.setParameter(ParameterType.STRING, scorecardIdentifier);
        for (String groupName : groupNames) {
            alertDetailsQuery.setParameter(ParameterType.STRING, groupName);
        }
        alertDetailsQuery.setParameter(ParameterType.STRING, scorecardIdentifier);
        for (String metricName : metricNames) {
            alertDetailsQuery.setParameter(ParameterType.STRING, metricName);
        }

        RawQuery dataSourceInfoQuery = new RawQuery();
        // With metric names, the second query gets SCORE_NAME IN (?,...) and binds the names after
        // the scorecard id. Without them, it covers every metric of the newest run.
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

        // Runs each RawQuery in order on the session connection and hands all the result sets to
        // the callback while they are still open.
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
                    // The callback reuses the open session for the run-key lookup. An SQLException
                    // is logged and the list keeps whatever was added before it. The result sets
                    // are closed either way.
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
     * Example: 3 gives ?,?,? and 0 gives an empty string, which is why callers write null in place
     * of an empty list.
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
    
    /**
     * Expects resultSets.get(0) to hold alert rows and resultSets.get(1) to hold rows with
     * METRIC_NAME and RECORD_NAME. Alert rows are read in pairs: each pass reads one row, then
     * tries to read the row after it, and treats that second row as the other run when it names the same metric.
     */
    private List<AlertDetails> populateAlertDetails(List<ResultSet> resultSets, Map<String, String> metricToGroupMap, List<Long> profileRunKeys) 
	throws SQLException {
    	ResultSet alertDetailsQueryResultSet = resultSets.get(0);
    	ResultSet dataSourceInfoQueryResultSet = resultSets.get(1);
    	List<AlertDetails> alertDetailsInfoList = new ArrayList<AlertDetails>();
    	Map<String, AlertDetails> groupNameToAlertDetailsMap = new HashMap<String, AlertDetails>();
    	Map<String, AlertDetails> metricNameToAlertDetailsMap = new HashMap<String, AlertDetails>();
    	
    	// Example with several runs: rows (G, 80, m1, 90), (G, 70, m1, 85), (G, 80, m2, 60) give
    	// m1 current 90 and previous 85 from the pair, then m2 current 60 and previous 0, because
    	// no row follows it.
    	boolean hasRow = alertDetailsQueryResultSet.next();
    	while (hasRow) {
    		String currentGroupName = alertDetailsQueryResultSet.getString("GROUP_NAME");
    		double currentWeightedAvearge = alertDetailsQueryResultSet.getDouble("WEIGHTED_AVERAGE");
    		String currentMetricName = alertDetailsQueryResultSet.getString("METRIC_NAME");
    		double currentScore = alertDetailsQueryResultSet.getDouble("SCORE");
    		double previousWeightedAverage = 0;
    		double previousScore = 0;
    		String previousMetricName = "";
    		// This call moves the cursor. A second row of the same metric is consumed as the pair,
    		// and a row of another metric stays as the current row of the next pass.
    		hasRow = alertDetailsQueryResultSet.next();
    		if (hasRow) {
	    		previousMetricName = alertDetailsQueryResultSet.getString("METRIC_NAME");
	    		
	    		// metric is different insert the current metric name in alert details
	    		if (null != previousMetricName && !previousMetricName.equals(currentMetricName)) {    			
	    			// The lookahead row belongs to another metric, so the current metric is
	    			// written with previous values 0. The loop then restarts on that row without
	    			// advancing the cursor.
	    			populateAlertDetails(metricToGroupMap, alertDetailsInfoList, groupNameToAlertDetailsMap,
	    			    	metricNameToAlertDetailsMap, currentGroupName, currentWeightedAvearge, currentMetricName, currentScore, 
	    			    	previousWeightedAverage, previousScore);
	    		}
	    		
	    		if (null != previousMetricName && !previousMetricName.equals(currentMetricName)) {
	    			continue;
	    		}
	    		// With only one stored run, the pair's second row supplies the current values and
	    		// the previous values stay 0. Otherwise the second row supplies the previous
	    		// values.
	    		if (profileRunKeys.size() == 1) {
	    			previousWeightedAverage = 0;
	    			previousScore = 0;
	    			currentScore = alertDetailsQueryResultSet.getDouble("SCORE");
	    		    currentWeightedAvearge = alertDetailsQueryResultSet.getDouble("WEIGHTED_AVERAGE");
	    		} else {
	    			previousWeightedAverage = alertDetailsQueryResultSet.getDouble("WEIGHTED_AVERAGE");
	    			previousScore = alertDetailsQueryResultSet.getDouble("SCORE");
	    		}
	    		// At this point the second row either names the same metric or has a null
	    		// METRIC_NAME, and its name is the one written.
	    		populateAlertDetails(metricToGroupMap, alertDetailsInfoList, groupNameToAlertDetailsMap,
	    		    	metricNameToAlertDetailsMap, currentGroupName, currentWeightedAvearge, previousMetricName, currentScore, 
	    		    	previousWeightedAverage, previousScore);
	    		hasRow = alertDetailsQueryResultSet.next();
    		} else {
    			// take the current name
    			populateAlertDetails(metricToGroupMap, alertDetailsInfoList, groupNameToAlertDetailsMap,
    			    	metricNameToAlertDetailsMap, currentGroupName, currentWeightedAvearge, currentMetricName, currentScore, 
    			    	previousWeightedAverage, previousScore);
    		}
    	}	
    	
    	// Second result: fills in the data-source name of each metric node that was created.
    	// Metrics missing from the alert result are ignored.
    	while (dataSourceInfoQueryResultSet.next()) {
    		String metricName = dataSourceInfoQueryResultSet.getString("METRIC_NAME");
    		AlertDetails alertDetails = metricNameToAlertDetailsMap.get(metricName);
    		if (null != alertDetails) {
    			alertDetails.setDataSourceName(dataSourceInfoQueryResultSet.getString("RECORD_NAME"));
    		}
    	}
    	
    	return alertDetailsInfoList;
    }
    
    private void populateAlertDetails(Map<String, String> metricToGroupMap, 
    		List<AlertDetails> alertDetailsInfoList, Map<String, AlertDetails> groupNameToAlertDetailsMap,
    		Map<String, AlertDetails> metricNameToAlertDetailsMap,
    		String currentGroupName, double currentWeightedAvearge, String currentMetricName, 
    		double currentScore, double previousWeightedAverage, double previousScore) {
		// Handles three row shapes. A row without a group becomes a top-level metric node whose
		// parent name comes from metricToGroupMap. A row without a metric becomes a group node. A
		// row with both adds a metric child under the group node, and creates that group node from
		// the row's weighted averages the first time.
		AlertDetails alertDetails = (AlertDetails) AlertDetails.ICLASS.create();
    	if (currentGroupName == null) {
    		alertDetails.setName(currentMetricName);
    		alertDetails.setParentName(metricToGroupMap.get(currentMetricName));
    		alertDetails.setCurrentScore(currentScore);
    		alertDetails.setPreviousScore(previousScore);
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

	@Override
	public ScorecardSummaryResult fetchScoreTrendSummaryResults(
			ScorecardIdentifier scorecardIdentifier)
			throws ScoreSummaryResultsException {
		// Builds current and previous values from the two newest runs of each group and metric. An
		// empty result gives an empty summary, and SQL failures become
		// ScoreSummaryResultsException.
		ScorecardSummaryResult scorecardSummaryResult = null;
		LatestResultRetriver resultsRetriver = new LatestResultRetriver(scorecardIdentifier.getScorecardId());		
        Session session = sessionFactory.openSession();
        try {
            session.doWork(resultsRetriver);
            ResultSet resultSet = resultsRetriver.getResultSet();
            scorecardSummaryResult = populateScorecardSummaryResult(resultSet);
        } catch (SQLException e) {
            log.error(e.getLocalizedMessage());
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
    		// 2), and the two are joined on WEIGHTED_AVG_ID. Each metric's rows come newest first.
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
            		"TIME_CREATED, WEIGHTED_AVG_ID, ROW_NUM FROM " +
            		"(SELECT SCORE_NAME AS METRIC_NAME, TOTAL_ROWS, INVALID_ROWS, " +
            		"VALID_PERCENTAGE, WEIGHT, SCORECARD_IDENTIFIER, " +
            		"TIME_CREATED, WEIGHTED_AVG_ID, " +
            		"ROW_NUMBER () OVER (PARTITION BY SCORE_NAME ORDER BY PROFILE_RUN_KEY DESC) AS ROW_NUM " +
            		"FROM %1$sIDP_SCORE_SMRY_RES " +
            		"WHERE SCORECARD_IDENTIFIER = ?) SUB_QUERY " +
            		"WHERE SUB_QUERY.ROW_NUM = 1 OR SUB_QUERY.ROW_NUM = 2) METRICQUERY " +
            		"ON GROUPQUERY.WEIGHTED_AVG_ID = METRICQUERY.WEIGHTED_AVG_ID ORDER BY METRIC_NAME, ROW_NUM")  
            );
            
    		// The same scorecard id binds both subqueries.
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
    	// An empty result returns a summary with no identifier and no groups.
    	boolean isResultSetEmpty = !resultSet.next();
    	if(isResultSetEmpty){
    		return scorecardSummaryResult; // Return empty object
    	}
        ScorecardIdentifier scorecardIdentifier = (ScorecardIdentifier) ScorecardIdentifier.ICLASS.create();
        String scorecardIdentifierFromResultSet = resultSet.getString("SCORECARD_IDENTIFIER");
        scorecardIdentifier.setScorecardId(scorecardIdentifierFromResultSet);
        scorecardSummaryResult.setScorecardIdentifier(scorecardIdentifier);
    	Map<String, List<ScoreSummaryResult>> groupNameToScoreSummaryResultMap = new HashMap<String, List<ScoreSummaryResult>>();
    	class WeightedAverageTrend{
    		/**
    		 * -1.0 marks a value that has not been seen, so a group with a single run keeps a
    		 * previous value of -1.0.
    		 */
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
    	// Rows arrive ordered by metric, newest first, so a row that repeats the previous row's
    	// metric is that metric's older run. Example: (G, 75, m1, 90) then (G, 70, m1, 80) give m1
    	// percentage 90 with previous 80, and G current 75 with previous 70.
    	String previousMerticName = null;
    	while (true) {        	
        	String metricName = resultSet.getString("METRIC_NAME");
        	int totalRows = resultSet.getInt("TOTAL_ROWS");
        	int invalidRows = resultSet.getInt("INVALID_ROWS");
        	double score = resultSet.getDouble("SCORE");
        	int weight = resultSet.getInt("WEIGHT");
        	String groupName = resultSet.getString("GROUP_NAME");
        	double weightedAverage = resultSet.getDouble("WEIGHTED_AVERAGE");
        	// Second row of a metric: its values become the previous values.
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
        			// The previous weighted average comes from this older row, and the previous
        			// percentage is set on every summary with this metric name in any group.
        			groupNameToWeightedAverageTrendMap.get(groupName).setPreviousWeightedAverage(weightedAverage);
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
        		// First row of a metric is the newest run and gives the current values. Example:
        		// SCORE 90 gives validPercentage 90 and scoreValue 0.9.
        		ScoreSummaryResult scoreSummaryResultNew = (ScoreSummaryResult) ScoreSummaryResult.ICLASS.create();
                WeightedAverageTrend weightedAverageTrendNew = new WeightedAverageTrend();
        		scoreSummaryResultNew.setScoreName(metricName);
        		scoreSummaryResultNew.setTotalRows(totalRows);
        		scoreSummaryResultNew.setInvalidRows(invalidRows);
        		scoreSummaryResultNew.setScoreValue(score/100.0);
        		scoreSummaryResultNew.setWeight(weight);
        		scoreSummaryResultNew.setValidPercentage(score);
        		weightedAverageTrendNew.setCurrentWeightedAverage(weightedAverage);
        		// A group already seen keeps its trend object, and only its current average is
        		// overwritten.
        		WeightedAverageTrend existingTrend = groupNameToWeightedAverageTrendMap.get(groupName);
        		if (existingTrend == null) {
        			groupNameToWeightedAverageTrendMap.put(groupName, weightedAverageTrendNew);
        		} else {
        			existingTrend.setCurrentWeightedAverage(weightedAverage);
        		}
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
        // Groups come out in HashMap order, each with its current and previous weighted averages.
        // Every group key here has a trend, because each branch that adds a group also creates its
        // trend.
        for (Map.Entry<String, List<ScoreSummaryResult>> 
        	groupNameToScoreSummaryResultList : groupNameToScoreSummaryResultMap.entrySet()) {
        	ScoreGroupResult scoreGroupResult = (ScoreGroupResult) ScoreGroupResult.ICLASS.create();
        	String groupName = groupNameToScoreSummaryResultList.getKey();
        	scoreGroupResult.setGroupName(groupName);
        	scoreGroupResult.getScoreSummaryResultList().addAll(groupNameToScoreSummaryResultList.getValue());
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
		
		// Compares migrateFrom with the same strings as migrateFromRelease91 and
		// migrateFromRelease95. Any other value does nothing.
		if ("9.1.0".equals(migrateFrom)) {
			migrate91To951(scorecard);
		} else if ("9.5.0".equals(migrateFrom)) {
			migrate95To951(scorecard);
		}
	}
	
	
	/**
	 * Rebuilds missing summary rows, as fetchHistoricalScorecardSummaryResults does. Every
	 * throwable is wrapped in ScoreSummaryResultsException with its cause.
	 */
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
			DbUtil.closeSession(session);
		}
	}
	
	/**
	 * Links existing summary rows to new weighted-average rows through
	 * buildHistoricalResultsForWeightedAverage, with the same error wrapping and session closing
	 * as migrate91To951.
	 */
	private void migrate95To951(Scorecard scorecard)
			throws SQLException, ScorePersistException, ScoreSummaryResultsException {
		Session session = sessionFactory.openSession();
		HistoricResultsBuilder historicResultsBuilder = new HistoricResultsBuilder();
		try {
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
