package com.valmeto.profiling.services.apiimpl.dao;
import com.valmeto.profiling.services.model.persist.result.ValidValue;
import com.valmeto.profiling.services.model.persist.scorecard.ScoreGroup;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.util.ProfilingLogger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.hibernate.Session;

public class ScorecardResultManagerDAOImpl implements ScorecardResultManagerDAO {

    private final ProfilingLogger log = ProfilingLogger.getLogger(ScorecardResultManagerDAOImpl.class);

    // Selects the setter used for a query parameter depending upon its datatype
    enum ParameterType {
        STRING, LONG
    }

    /**
     *
     * This Class Contains the initialization of queries and fetches.
     *
     */
    class HistoricResultsBuilder {

        /**
         * This class is used to store the field value frequency results for a run
         *
         */
        class FieldKeyValueFrequencyResults {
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

        /**
         * This class holds the keys and creation time of a historical profile run
         *
         */
        class HistoricalKeys {
            private long profileVersionKey;
            private long profileRunKey;
            private Timestamp timeCreated;

            public long getProfileVersionKey() {
                return profileVersionKey;
            }

            /**
             * Setters are private, so only code inside HistoricalResultsBuilder fills these keys
             * from a result set.
             */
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
         * Spreads a budget of 500 across the scores of the scorecard, using integer division. For
         * example, 20 scores give 25, 3 scores give 166, 501 scores give 1, and an empty scorecard
         * also gives 1, so the result is never below 1.
         */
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
            // Each group overwrites the count, so with several groups only the size of the last
            // group's score list is used. With no groups the count stays 0.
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

        /**
         * Builds one new ValidValue per string, keeping the input order. An empty list yields an
         * empty list, and a null list throws a NullPointerException in the for-each loop.
         */
        private List<ValidValue> getValidValueList(List<String> validValueStringList) {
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
                // Queries are matched against the template text with its %1$s placeholders still
                // in it, so callers must pass the template rather than the string returned by
                // addSchema. Otherwise every call falls through to the "Unknown Query" branch and
                // no counter moves.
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

            /**
             * Counts one persist operation and adds its duration, which is expected in
             * milliseconds to match the conversion in dispalyStatistics.
             */
            public void gatherPersistStatitics(long time) {
                persistCount++;
                persistTime += time;
            }

            /**
             * Times are accumulated in milliseconds and shown in seconds. For example, 2500 ms is
             * logged as 2.5 Sec(s).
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
                // Despite the "Persist Time" label, the first number printed is the count of
                // persist operations.
                log.info("Persist Time = " + persistCount + " Total time taken = " + persistTime * 0.001 + " Sec(s)");
            }
        }

        /**
         * This class fetches historical and metric run results and iterates over them
         *
         */
        class ResultManager {
            /**
             * Each fetched flag guards the result set beneath it, so a fetch issued twice does not
             * open a second cursor.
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
            private Map<Long, String> fieldKeyToFieldNamesMap;
            private ResultSet recordNameResultSet;
            private Map<Long, String> fieldKeyToRecordNameMap;
            private ResultSet validCountResultSet;
            private ResultSet totalCountResultSet;

            public boolean hasMoreHistoricalResults() throws SQLException {
                return historicalResultSet.next();
            }

            /**
             * Runs the query at most once per ResultManager. Later calls are ignored, even with a
             * different profileId. hasMoreHistoricalResults needs this to have run, or
             * historicalResultSet is still null.
             */
            public void fetchHistoricalResults(Session session, String profileId) {
                if (!fetchedHistoricalResults) {
                    // Read previous runs which had not performed the summary
                    FetchWork fetchWork = new FetchWork();
                    // The LEFT JOIN with IS NULL keeps only successful runs of the profile that
                    // have no row yet in IDP_SCORE_SMRY_RES. Every %1$s refers to the same first
                    // format argument.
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
             * Reads the row the cursor is on, so hasMoreHistoricalResults must have returned true
             * first. The single HistoricalKeys instance is reused and overwritten, so values must
             * be copied before the next call. JDBC returns 0 from getLong and null from
             * getTimestamp when the column is SQL NULL.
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
             * The fetched flag stays set here, unlike in the metric cleanup, so a later
             * fetchHistoricalResults on this instance does not query again.
             */
            public void historicalResultscleanUp() throws SQLException {
                historicalResultSet.close();
                historicalResultSet.getStatement().close();
            }

            /**
             * Advances the cursor, so it must be called once before each getNextMetricRunResult,
             * including the first.
             */
            public boolean hasMoreMetricRunResults() throws SQLException {
                return metricRunResultSet.next();
            }

            public void fetchMetricRunResults(Session session, String profileTaskId, long profileRunKey) {
                if (!fetchedMetricRunResults) {
                    FetchWork fetchWork = new FetchWork();
                    // Takes score summary rows with their field names, limited to successful runs
                    // that have no IDP_WEIGHTED_AVG row, and then to the single run key given.
                    fetchWork.setQuery(addSchema("SELECT DBD_NAME, FIELD_NAME, FIELD_KEY, SCORE_NAME, SCORECARD_IDENTIFIER, MI.PROFILE_RUN_KEY FROM    (SELECT DBD_NAME, FIELD_NAME, ISSR.FIELD_KEY, SCORE_NAME, SCORECARD_IDENTIFIER, PROFILE_VERSION_KEY, PROFILE_RUN_KEY FROM    %1$sIDP_SCORE_SMRY_RES ISSR JOIN %1$sIDP_FIELD_VIEW IFV ON ISSR.FIELD_KEY = IFV.FIELD_KEY) MI JOIN (SELECT A.PROFILE_VERSION_KEY, A.PROFILE_RUN_KEY FROM    (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_WEIGHTED_AVG B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL) NOTMIGPVKPRK ON MI.PROFILE_VERSION_KEY = NOTMIGPVKPRK.PROFILE_VERSION_KEY AND MI.PROFILE_RUN_KEY = NOTMIGPVKPRK.PROFILE_RUN_KEY WHERE NOTMIGPVKPRK.PROFILE_RUN_KEY = ? "));
                    // Parameters are bound in the order the ? placeholders appear: the profile
                    // task ID first, then the run key. Swapping these two calls would bind the
                    // wrong values.
                    fetchWork.setParameter(ParameterType.STRING, profileTaskId);
                    fetchWork.setParameter(ParameterType.LONG, profileRunKey);
                    session.doWork(fetchWork);
                    metricRunResultSet = fetchWork.getResultSet();
                    fetchedMetricRunResults = true;
                }
            }

            /**
             * Returns the same MetricRunResults instance on every call, overwritten with the
             * current row. Callers must copy what they need before moving to the next row.
             */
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
                metricRunResultSet.close();
                metricRunResultSet.getStatement().close();
                // Resetting the flag lets fetchMetricRunResults run again, for example for another
                // profile run key. The previous result set is closed first.
                fetchedMetricRunResults = false;
            }

            public boolean hasMoreHistoricalResultsWa() throws SQLException {
                return historicalResultSetWa.next();
            }

            public void fetchHistoricalResultsWa(Session session, String profileId) {
                if (!fetchedHistoricalResultsWa) {
                    // Read previous runs which had not performed the compute weighted average
                    FetchWork fetchWork = new FetchWork();
                    // Same anti-join as the historical query, but against IDP_WEIGHTED_AVG, and
                    // TIME_CREATED is not selected.
                    fetchWork.setQuery(addSchema("SELECT A.PROFILE_VERSION_KEY, A.PROFILE_RUN_KEY FROM    (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_WEIGHTED_AVG B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL"));
                    log.debug("Query " + addSchema("SELECT A.PROFILE_VERSION_KEY, A.PROFILE_RUN_KEY FROM    (SELECT IPV.PROFILE_VERSION_KEY, IPR.PROFILE_RUN_KEY FROM %1$sIDP_PROFILE_VERSION IPV, %1$sIDP_PROFILE_RUN IPR WHERE PROFILE_ID = ? AND IPR.RUN_STATUS = 'Success' AND IPV.PROFILE_VERSION_KEY = IPR.PROFILE_VERSION_KEY) A LEFT JOIN %1$sIDP_WEIGHTED_AVG B ON (A.PROFILE_VERSION_KEY = B.PROFILE_VERSION_KEY AND A.PROFILE_RUN_KEY = B.PROFILE_RUN_KEY) WHERE B.PROFILE_VERSION_KEY IS NULL"));
                    fetchWork.setParameter(ParameterType.STRING, profileId);
                    log.debug("Profile task ID " + profileId);
                    session.doWork(fetchWork);
                    historicalResultSetWa = fetchWork.getResultSet();
                    fetchedHistoricalResultsWa = true;
                }
            }

            /**
             * This instance is separate from historicalKeys and its creation time is never set, so
             * getTimeCreated on it stays null.
             */
            public HistoricalKeys getNextHistoricalResultWa() throws SQLException {
                if (null == historicalKeysWa) {
                    historicalKeysWa = new HistoricalKeys();
                }
                historicalKeysWa.setProfileVersionKey(historicalResultSetWa.getLong("PROFILE_VERSION_KEY"));
                historicalKeysWa.setProfileRunKey(historicalResultSetWa.getLong("PROFILE_RUN_KEY"));
                return historicalKeysWa;
            }

        }

    }

}
