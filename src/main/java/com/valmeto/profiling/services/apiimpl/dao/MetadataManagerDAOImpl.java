/*
 * Records profiling-task metadata and run bookkeeping in a set of IDP_ relational tables. It works
 * through Hibernate sessions whose JDBC connection has autocommit off. insertMetaData is the entry
 * point for a run: it finds or creates a profile version for the task's last-saved time, marks
 * stale running rows as failed, and finds or creates a run key. It then either writes record,
 * field, function and data-domain rows for a new version, or copies the earlier field-run rows
 * into the current run. Surrogate keys come from the IDP_SEQ_KEYS table in reserved blocks held in
 * instance fields, so getProfileRunDetails depends on a prior insertMetaData on the same instance.
 * updateStatus later finds the newest version and run for a task id and writes the final status
 * and sampling placeholders.
 */
package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.profile.DataDomain;
import com.valmeto.metadata.profile.DataDomainGroup;
import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableDataDomain;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.relational.connectinfo.DB2NativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.OracleNativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.SybaseNativeConnectInfo;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtils;
import com.valmeto.platform.utils.sourcespecconverter.impl.SourceSpecUtilsImpl;
import com.valmeto.profiling.common.ProfilingRunDetail;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.util.ProfilingLogger;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Instance fields hold the state that one insertMetaData pass builds up and that
 * getProfileRunDetails and updateStatus later read or reset.
 */
public class MetadataManagerDAOImpl extends ProfileBaseDAOImpl implements
        MetadataManagerDAO, ProfileBaseDAO {

    private final ProfilingLogger log = ProfilingLogger
            .getLogger(MetadataManagerDAOImpl.class);

    /**
     * Column labels read with ResultSet.getInt(String) in isProfileVersionExists and
     * isProfileRunExists.
     */
    private static final String PROFILE_VER_KEY = "PROFILE_VERSION_KEY";//$NON-NLS-1$
    private static final String PROFILE_RUN_KEY = "PROFILE_RUN_KEY";//$NON-NLS-1$

    /**
     * Every SQL text carries %1$s before each table name, and String.format fills it with the
     * schema prefix from DbUtil.getPrefixWithSchemaName. This query matches only versions whose
     * metadata write reached 'Success', so a version left at 'Running' is never reused.
     */
    private static final String SELECT_PROFILE_VERSION_KEY = "SELECT PROFILE_VERSION_KEY FROM %1$sIDP_PROFILE_VERSION " +
                "WHERE  REPO_NAME = ? AND PROFILE_ID = ? AND TIME_CREATED = ? " +
                "AND META_DATA_UPDATE_STATUS = 'Success'";//$NON-NLS-1$

    /**
     * Ten parameters are bound in insertProfileVersion. The same task id is written to both
     * PROFILE_ID and REPO_NAME, which is what isProfileVersionExists binds when it looks the row
     * up again.
     */
    private static final String INSERT_PROFILE_VERSION_KEY =   //$NON-NLS-1$
            " INSERT INTO %1$sIDP_PROFILE_VERSION " +
                " (PROFILE_VERSION_KEY, PROFILE_ID, PARENT_ID, PROFILE_NAME, PROFILE_DESC, " +
                " TIME_CREATED, IS_CUSTOM_PROFILE, " +
                " META_DATA_UPDATE_COUNT, META_DATA_UPDATE_STATUS, REPO_NAME) " +
                " VALUES " +
                " (?, ?, ?, ?, ?, ?, ?, ?,?, ?) ";//$NON-NLS-1$

    /**
     * A run in 'Running' or 'ResultSuccess' counts as existing. Because updatePrevRuns first turns
     * 'Running' rows into 'Failure', within insertMetaData this normally finds only a
     * 'ResultSuccess' run.
     */
    private static final String SELECT_PROFILE_RUN_KEY =   //$NON-NLS-1$
            " SELECT PROFILE_RUN_KEY FROM %1$sIDP_PROFILE_RUN " +
                "WHERE  PROFILE_VERSION_KEY = ? AND (RUN_STATUS = 'Running' or RUN_STATUS = 'ResultSuccess')";//$NON-NLS-1$

    /**
     * Highest run key over every version that shares the profile name and repository name, not
     * only the current version.
     */
    private static final String FETCH_LATEST_RUN_KEY =   //$NON-NLS-1$
            " SELECT MAX(A.PROFILE_RUN_KEY)  FROM %1$sIDP_PROFILE_RUN A, %1$sIDP_PROFILE_VERSION B " +
                " WHERE  B.PROFILE_NAME= ? AND B.REPO_NAME= ? AND  A.PROFILE_VERSION_KEY=B.PROFILE_VERSION_KEY";       //$NON-NLS-1$

    /**
     * Clears the latest flag of one earlier run; the version key in the WHERE clause limits the
     * change to a run of the current version.
     */
    private static final String UPDATE_PREV_PROFILE_RUN =   //$NON-NLS-1$
            " UPDATE %1$sIDP_PROFILE_RUN SET  IS_LATEST = 0 " +
                "WHERE  PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? ";//$NON-NLS-1$

    /**
     * insertRunKey binds IS_LATEST to 1 and NUM_SESSIONS to 0; updateRunStatus adds one session
     * for each status update.
     */
    private static final String INSERT_PROFILE_RUN =   //$NON-NLS-1$
            " INSERT INTO %1$sIDP_PROFILE_RUN " +
                " (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, RUN_STATUS, TIME_CREATED, IS_LATEST, PROFILE_NAME, NUM_SESSIONS) " +
                " VALUES " +
                " (?, ?, ?, ?, ?, ?, ?) ";//$NON-NLS-1$

    /**
     * Record view row keyed by RECORD_KEY. RECORD_DEFN links that key to a version, and the read
     * queries join the two tables on RECORD_KEY.
     */
    private static final String INSERT_RECORD_VIEW =   //$NON-NLS-1$
            " INSERT INTO %1$sIDP_RECORD_VIEW " +
                " (RECORD_KEY, RECORD_NAME, DBD_NAME, FILTER_USED, PR_ID, PR_NAME) " +
                " VALUES " +
                " (?, ?, ?, ?, ?, ?) ";//$NON-NLS-1$

    private static final String INSERT_RECORD_DEFN =   //$NON-NLS-1$
            " INSERT INTO %1$sIDP_RECORD_DEFN " +
                " (PROFILE_VERSION_KEY, RECORD_KEY) " +
                " VALUES " +
                " (?, ?) ";//$NON-NLS-1$

    /**
     * Field rows follow the same view/definition split; the definition row ties a field key to its
     * version and record key.
     */
    private static final String INSERT_FIELD_VIEW =   //$NON-NLS-1$
            " INSERT INTO %1$sIDP_FIELD_VIEW " +
                " (FIELD_KEY, DBD_NAME, RECORD_NAME, FIELD_NAME, FIELD_TYPE) " +
                " VALUES " +
                " (?, ?, ?, ?, ?) ";//$NON-NLS-1$

    private static final String INSERT_FIELD_DEFN =   //$NON-NLS-1$
            " INSERT INTO %1$sIDP_FIELD_DEFN " +
                " (PROFILE_VERSION_KEY, RECORD_KEY, FIELD_KEY) " +
                " VALUES " +
                " (?, ?, ?) ";//$NON-NLS-1$

    /**
     * Bound in insertFunctionView with the version key, the next function key and the owning field
     * key.
     */
    private static final String INSERT_FIELD_FUNCTIONKEY =   //$NON-NLS-1$
            " INSERT INTO %1$sIDP_FUNCTION_VIEW " +
                " (PROFILE_VERSION_KEY, FUNCTION_KEY, FUNCTION_TYPE, " +
                " FUNCTION_NAME, FUNCTION_DESC, FIELD_KEY, RULE_NAME) " +
                " VALUES " +
                " (?, ?, ?, " +
                " ?, ?, ?, ?) ";//$NON-NLS-1$

    /**
     * FUNC_TYPE is bound to the literal 'FIELD_FUNCTION' by insertFunctionResult.
     */
    private static final String INSERT_FUNCTION_RESULT =   //$NON-NLS-1$
            " INSERT INTO %1$sIDP_FUNCTION_RES " +
                " (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, FUNC_TYPE) " +
                " VALUES " +
                " (?, ?, ?, ?) ";//$NON-NLS-1$

    /**
     * One row per run, function, record and field, starting at 'Running'. updateRunStatus later
     * overwrites the status per record key, and getProfileRunInfo copies these rows into a later
     * run.
     */
    private static final String INSERT_FIELD_RUN_RESULT =   //$NON-NLS-1$
            " INSERT INTO %1$sIDP_FIELD_RUN " +
                " (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, "+
                " RECORD_KEY, FIELD_KEY, FIELD_RUN_STATUS, TIME_CREATED) " +
                " VALUES " +
                " (?, ?, ?, " +
                " ?, ?, ?, ?) ";//$NON-NLS-1$

    /**
     * The inner query picks the newest version for a profile id, and the outer
     * MAX(PROFILE_VERSION_KEY) only echoes it. Both maxima are NULL when that version has no run,
     * and getInt reads NULL as 0.
     */
    private static final String SELECT_LATEST_RUN_KEY = "SELECT MAX(PROFILE_VERSION_KEY), MAX(PROFILE_RUN_KEY) FROM %1$sIDP_PROFILE_RUN WHERE PROFILE_VERSION_KEY =(SELECT MAX(PROFILE_VERSION_KEY) FROM %1$sIDP_PROFILE_VERSION WHERE PROFILE_ID= ? )";//$NON-NLS-1$

    /**
     * Each data-domain row carries both the version key and the run key; group rows reference it
     * only through DATA_DOMAIN_KEY.
     */
    private static final String INSERT_DATA_DOMAIN =   //$NON-NLS-1$
        " INSERT INTO %1$sIDP_DATA_DOMAINS " +
            " ( DATA_DOMAIN_KEY, PROFILE_VERSION_KEY, PROFILE_RUN_KEY, DATA_DOMAIN_ID, " +
            "DATA_DOMAIN_NAME, IS_DATA_INFERENCE, IS_METADATA_INFERENCE ) " +
            "VALUES " +
            " ( ?, ?, ?, ?, ?, ?, ?)";//$NON-NLS-1$

    private static final String INSERT_DATA_DOMAIN_GRP =   //$NON-NLS-1$
        " INSERT INTO %1$sIDP_DATA_DOMAIN_GRPS " +
            "  ( DATA_DOMAIN_KEY, DATA_DOMAIN_GROUP_ID, DATA_DOMAIN_GROUP_NAME " +
            " )" +
            " VALUES " +
            " ( ?, ?, ? )";//$NON-NLS-1$

    /**
     * Enum names are stored as KEY_NAME in IDP_SEQ_KEYS, because getKey binds keyType.toString().
     */
    public static enum KeyType {RECORD_KEY, FIELD_KEY, SOURCE_ID, FUNCTION_KEY,
        PROFILE_VERSION_KEY, PROFILE_RUN_KEY, SIG_KEY, SOURCE_GROUP_KEY, DATA_DOMAIN_KEY}

    /**
     * Set by insertMetaData and read by every helper it calls and by getProfileRunDetails.
     */
    private ProfileTask profileTask = null;

    private String profileTaskId = null;
    private String profileIdentifer = null;

    /**
     * -1 means not yet known; insertMetaData and updateStatus only proceed once a key is above 0.
     */
    private int profileVersionKey = -1;
    private int profileRunKey = -1;

    /**
     * Last record key read by updateRunStatus; updateStatus uses it to decide on a final
     * updateSampling call.
     */
    private int recordKey = -1;
    /**
     * Each current/updated pair is a block reserved by getKey. current starts at the old sequence
     * value, and fetchNextKey raises it by one per row, up to updated.
     */
    private int currentRecordKey, updatedRecordKey;
    private int currentFieldKey, updatedFieldKey;
    private int currentSourceId, updatedSourceId;
    private int currentFunctionKey, updatedFunctionKey;
    private int currentSignatureKey, updatedSignatureKey;
    private int currentDDKey, updatedDDKey;

    /**
     * Record name to record key. insertRecord fills it, and insertField and
     * insertColLevelFunctions look keys up in it.
     */
    private Map<String, Integer> recordMap = new HashMap<String, Integer>();
    /**
     * Field to type from the source signature. getFieldTypeMap fills it, and insertField reads it
     * for FIELD_TYPE.
     */
    private Map<ProfileableField, Type> fieldTypeMap = new HashMap<ProfileableField, Type>();
    /**
     * Keyed by record name, an underscore and field name; the value is the field key.
     */
    private Map<String, Integer> fieldMap = new HashMap<String, Integer>();
    private Map<String, Integer> functionMap = new HashMap<String, Integer>();
    /**
     * Creation time for run and field-run rows, truncated to whole seconds in insertMetaData.
     */
    private Timestamp sessionTime = null;

    /**
     * Key triple of one field-run row, used both for newly inserted functions and for rows copied
     * from an earlier run.
     */
    private class ProfileInfo {
        public int nRecordKey;
        public int nFieldKey;
        public int nFunctionKey;
    }

    /**
     * Opens a new session and turns autocommit off, so the raw JDBC statements issued on
     * session.connection() become durable only through the Hibernate transactions the helpers
     * begin and commit. Callers close the session with DbUtil.closeSession.
     */
    Session getSession() throws SQLException {
        Session session = sessionFactory.openSession();
        session.connection().setAutoCommit(false);
        return session;
    }

    /**
     * Returns false only when an exception reaches this method. Most helpers log and swallow their
     * own errors, so true does not mean every row was written.
     */
    @Override
    public boolean insertMetaData(ProfileTask pTask, String profileTaskId, String profileIdentifier) {
        // The maps are cleared so that keys from an earlier task on this instance do not carry
        // into this pass.
        recordMap.clear();
        fieldTypeMap.clear();
        fieldMap.clear();
        this.profileTask = pTask;
        this.profileTaskId = profileTaskId;
        this.profileIdentifer = profileIdentifier;
        this.profileVersionKey = -1;
        Calendar calendar = Calendar.getInstance();
        // Nanos are cleared so the run timestamps have whole-second precision, like the version
        // timestamps.
        sessionTime = new Timestamp(calendar.getTimeInMillis());
        sessionTime.setNanos(0);
        Session session = null;
        try {
            // Must run before insertField, which reads the type map; it only walks the task's
            // source specs and does not touch the database.
            getFieldTypeMap();
            session = getSession();
            // Either loads the key of a matching 'Success' version or creates a new 'Running' one;
            // a failure here throws and ends in return false.
            insertProfileVersion(session);
            // A key of 0 or less means neither the lookup nor the creation produced a key, and
            // nothing else is written.
            if (profileVersionKey > 0) {
                // Any run, record-run or field-run row of this version still in 'Running' becomes
                // 'Failure' before a run is chosen.
                updatePrevRuns(session);
                // the check should be looked for the shared levels data domains also
                if (!isProfileRunExists(session)) {
                    // Reached only when no 'Running' or 'ResultSuccess' run exists; otherwise
                    // isProfileRunExists has already put the existing key in profileRunKey.
                    insertRunKey(session);
                }
                 // True only while the version's metadata has not reached 'Success', which in
                 // practice means a version created by this call.
                 boolean binsertMetadata = canInsertMetadata(session);
                if (binsertMetadata) {
                    // Key blocks are reserved before the inserts, which then draw keys from them
                    // with fetchNextKey.
                    updateSourceAndFunctionKey(session);
                    insertMetadata(session);
                }
                else{
                    // For a version whose metadata already exists, the earlier field-run rows are
                    // copied under the current run key instead of inserting records again.
                    insertRunDetails(session);
                    // insert run details along with data domain detail
                    insertDataDomainAndGroups(session);
                }

                if (binsertMetadata) {
                    // The version is marked 'Success' last, so the next call with the same saved
                    // time finds and reuses it.
                    updateProfileVersionKey(session);
                }
            }
        } catch(Exception e) {
            log.error(e);
            return false;
        } finally {
            // Each public method opens and closes its own session; only the instance fields
            // survive between calls.
            DbUtil.closeSession(session);
        }
        return true;
    }

    @Override
    public ProfilingRunDetail getProfileRunDetails() {
        ProfilingRunDetail runDetail = new ProfilingRunDetail();
        runDetail.setProfileVersionKey(profileVersionKey);
        runDetail.setProfileRunKey(profileRunKey);
        Session session = null;
        try {
            session = getSession();
            // profileTask must already be set by insertMetaData on this instance; otherwise this
            // loop throws and the method returns null.
            for (ProfileableRecord pRecord: profileTask.getProfileableRecords()) {
                fetchRecordIds(session, pRecord, runDetail);
                // The record map accumulates across the outer loop, so each pass walks every
                // record name found so far; repeated puts write the same keys again.
                if (runDetail.getRecordKeyMap().size() > 0) {
                    Iterator<String>recordNames = runDetail.getRecordKeyMap().keySet().iterator();
                    while (recordNames.hasNext()) {
                        String recordName = recordNames.next();
                        int recordId = (Integer) runDetail.getRecordKeyMap().get(recordName);
                        // Field keys land in the map as record name, underscore and field name.
                        // The inner loop then looks up functions for every field key gathered so
                        // far across all records.
                        fetchFieldIds(session, recordName, recordId, runDetail);
                        if (runDetail.getFieldKeyMap().size() > 0) {
                            Iterator<Integer> fieldIds = runDetail.getFieldKeyMap().values().iterator();
                            while (fieldIds.hasNext()) {
                                int fieldId = fieldIds.next();
                                fetchFunctionIds(session, fieldId, runDetail);
                            }
                        }
                    }
                }
            }
        // fetch the data domain key and id as well for the profile run details.
            fetchDataDomainIds(session, runDetail);
        } catch (Exception e) {
            log.error(e);
            return null;
        } finally {
            DbUtil.closeSession(session);
        }
        return runDetail;
    }

    /**
     * Only the terminal statuses are written. Any other status value falls to the default case and
     * leaves the status string empty.
     */
    @Override
    public void updateStatus(ProfileTaskIdentifier profileTaskID, Status status) {
        if (status == Status.RUNNING) //Nothing to be done, already handled
        {
            return;
        }
        String statusStr = "";
        switch (status) {
            case SUCCESS:
                statusStr = "Success";//$NON-NLS-1$
                break;
            case RESULT_SUCCESS:
                statusStr = "ResultSuccess";//$NON-NLS-1$
                break;
            case FAILURE:
                statusStr = "Failure";//$NON-NLS-1$
                break;
            default:
                break;

        }
        Session session = null;
        try {
            session = getSession();
            // Reset so that a failed lookup leaves the keys non-positive and the guard below skips
            // every update.
            profileVersionKey = -1;
            profileRunKey = -1;
            recordKey = -1;
            // Looks up by task id only, so the newest version and its highest run key are used
            // whichever run produced this status.
            getProfileRunKey(session, profileTaskID);
            if (profileVersionKey > 0 && profileRunKey > 0) {
                updateRunStatus(session, statusStr, profileTaskID.getProfileTaskID());
                // recordKey still holds the last record key read by updateRunStatus.
                // updateRunStatus has already inserted that record's sampling row, so this call
                // normally finds it and adds nothing.
                if (recordKey > 0) {
                    updateSampling(session);
                }
            }
        } catch (Exception e) {
            log.error(e);
        }  finally {
            DbUtil.closeSession(session);
        }
    }

    /**
     * Copies the record, function and field key triples from earlier field-run rows of the current
     * version into new field-run and function-result rows under profileRunKey, all in one
     * transaction.
     */
    private void insertRunDetails(Session session) {
        PreparedStatement selstmt = null;
        ResultSet rs = null;
        try {
            List<Integer> recordKeys = getRecordKeys(session);
            // An empty key list would leave an empty IN ( ) clause in getProfileRunInfo, so both
            // empty cases skip the copy.
            if (recordKeys.size() > 0) {
                List<MetadataManagerDAOImpl.ProfileInfo> profileInfos = getProfileRunInfo(session, recordKeys);
                if (profileInfos.size() > 0) {
                    Transaction tx1 = session.beginTransaction();
                    for (MetadataManagerDAOImpl.ProfileInfo pInfo: profileInfos) {
                        // Each triple gets a field-run row with status 'Running' and sessionTime,
                        // plus a function-result row for the same function key.
                        insertFieldRecordRunResult(session, pInfo);
                        insertFunctionResult(session, pInfo.nFunctionKey);
                    }
                    tx1.commit();
                }
            }
        } catch (Exception ex) {
            log.error(ex);
        } finally {
           DbUtil.closeResultSet(rs);
           DbUtil.closeStatement(selstmt);
        }
    }

    /**
     * Returns the distinct key triples from field-run rows of the current version whose record key
     * is in the given list; on error it logs and returns whatever was read.
     */
    private List<ProfileInfo> getProfileRunInfo(Session session,
            List<Integer> recordKeys) {
        String sSelectPrevFieldKeys = " SELECT DISTINCT RECORD_KEY, FUNCTION_KEY, FIELD_KEY " +//$NON-NLS-1$
            " FROM %1$sIDP_FIELD_RUN " +//$NON-NLS-1$
            " WHERE PROFILE_VERSION_KEY = ? AND RECORD_KEY IN ( ";//$NON-NLS-1$

        List<ProfileInfo> lstProfileInfos = new ArrayList<ProfileInfo>();
        PreparedStatement selstmt = null;
        ResultSet rs = null;

        try {
            // Keys are concatenated into the SQL as ints read from the database. Example with keys
            // [5, 7]: the text ends "IN ( 5 ,7 ,". Dropping the last character gives "IN ( 5 ,7 ",
            // and " ) " then closes the list.
            for (Integer iRecKey: recordKeys) {
                sSelectPrevFieldKeys = sSelectPrevFieldKeys.concat(iRecKey.toString());
                sSelectPrevFieldKeys = sSelectPrevFieldKeys.concat(" ,");
            }
            sSelectPrevFieldKeys = sSelectPrevFieldKeys.substring(0, sSelectPrevFieldKeys.length() -1);
            sSelectPrevFieldKeys = sSelectPrevFieldKeys.concat(" ) ");

            // The %1$s placeholders survive the concatenation and are filled only here.
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(sSelectPrevFieldKeys, schemaName);
            selstmt = session.connection().prepareStatement(sqlQuery);
            selstmt.setInt(1, profileVersionKey);

            rs = selstmt.executeQuery();
            while (rs.next()) {
                MetadataManagerDAOImpl.ProfileInfo pInfo = new ProfileInfo();
                pInfo.nRecordKey = rs.getInt(1);
                pInfo.nFunctionKey = rs.getInt(2);
                pInfo.nFieldKey = rs.getInt(3);
                lstProfileInfos.add(pInfo);
            }
        } catch (Exception ex) {
            log.error(ex);
        } finally {
           DbUtil.closeResultSet(rs);
           DbUtil.closeStatement(selstmt);
        }
        return lstProfileInfos;
    }

    /**
     * Collects the record keys linked to the current version for each profileable record's
     * data-source identity. Records that share an identity add the same keys again, which has no
     * effect on the IN list they feed.
     */
    private List<Integer> getRecordKeys(Session session) {
        String sFetchRecordKey = " SELECT A.RECORD_KEY FROM " +//$NON-NLS-1$
            " %1$sIDP_RECORD_VIEW A, %1$sIDP_RECORD_DEFN B" +//$NON-NLS-1$
            " WHERE " +//$NON-NLS-1$
            " A.DBD_NAME = ? AND B.PROFILE_VERSION_KEY = ? AND " +//$NON-NLS-1$
            " A.RECORD_KEY = B.RECORD_KEY ";//$NON-NLS-1$

        PreparedStatement selstmt = null;
        ResultSet rs = null;
        List<Integer> recordIds = new ArrayList<Integer>();

        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(sFetchRecordKey, schemaName);
            selstmt = session.connection().prepareStatement(sqlQuery);
            // One prepared statement is executed again for each record with new parameters.
            for (ProfileableRecord pRecord : profileTask.getProfileableRecords()) {
                selstmt.setString(1, ProfileCommonUtility.getDatasourceIdentity(pRecord));
                selstmt.setInt(2, profileVersionKey);
                rs = selstmt.executeQuery();
                while (rs.next()) {
                    recordIds.add(rs.getInt(1));
                }
            }
        } catch (Exception ex) {
            log.error(ex);
        } finally {
           DbUtil.closeResultSet(rs);
           DbUtil.closeStatement(selstmt);
        }
        return recordIds;
    }


    /**
     * Adds function name to key for every function row of the version on the given field; a later
     * function with a name already in the map replaces the earlier key.
     */
    private void fetchFunctionIds(Session session, int fieldId, ProfilingRunDetail runDetail) {
        String sFetchFunction = " SELECT FUNCTION_KEY,FUNCTION_NAME FROM " +//$NON-NLS-1$
            " %1$sIDP_FUNCTION_VIEW" +//$NON-NLS-1$
            " WHERE " +//$NON-NLS-1$
            " PROFILE_VERSION_KEY = ? AND FIELD_KEY = ?";//$NON-NLS-1$
        PreparedStatement selstmt = null;
        ResultSet rs = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(sFetchFunction, schemaName);
            selstmt = session.connection().prepareStatement(sqlQuery);
            selstmt.setInt(1, profileVersionKey);
            selstmt.setInt(2, fieldId);
            rs = selstmt.executeQuery();
            while (rs.next()) {
                runDetail.getFunctionKeyMap().put(rs.getString(2), rs.getInt(1));
            }
        } catch (Exception ex) {
            log.error(ex);
        } finally {
           DbUtil.closeResultSet(rs);
           DbUtil.closeStatement(selstmt);
        }
    }

    /**
     * Adds field keys for the fields defined under the given record key in the current version,
     * keyed by record name, underscore and field name, the same shape insertField uses for
     * fieldMap.
     */
    private void fetchFieldIds(Session session, String recordName, int recordId,
            ProfilingRunDetail runDetail) {
        // get all the fields corresponding to a particular record key
        String sFetchField = " SELECT A.FIELD_KEY,A.FIELD_NAME FROM " +//$NON-NLS-1$
            " %1$sIDP_FIELD_VIEW A, %1$sIDP_FIELD_DEFN B" +//$NON-NLS-1$
            " WHERE " +//$NON-NLS-1$
            " B.PROFILE_VERSION_KEY = ? AND B.RECORD_KEY = ?" +//$NON-NLS-1$
            " AND A.FIELD_KEY  =  B.FIELD_KEY";//$NON-NLS-1$
        PreparedStatement selstmt = null;
        ResultSet rs = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(sFetchField, schemaName);
            selstmt = session.connection().prepareStatement(sqlQuery);
            selstmt.setInt(1, profileVersionKey);
            selstmt.setInt(2, recordId);
            rs = selstmt.executeQuery();
            while (rs.next()) {
                runDetail.getFieldKeyMap().put(recordName + "_" + rs.getString(2), rs.getInt(1));
            }
        } catch (Exception ex) {
            log.error(ex);
        } finally {
           DbUtil.closeResultSet(rs);
           DbUtil.closeStatement(selstmt);
        }
    }

    /**
     * Adds data domain name to key for the current version and run, matching how
     * insertDataDomainAndGroups stores domains per run.
     */
    private void fetchDataDomainIds(Session session, ProfilingRunDetail runDetail) {
        String sFetchDomains = "SELECT DATA_DOMAIN_NAME , DATA_DOMAIN_KEY FROM %1$sIDP_DATA_DOMAINS " +//$NON-NLS-1$
                        " WHERE " +//$NON-NLS-1$
                        " PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY= ? ";//$NON-NLS-1$
        PreparedStatement selstmt = null;
        ResultSet rs = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(sFetchDomains, schemaName);
            selstmt = session.connection().prepareStatement(sqlQuery);
            selstmt.setInt(1, profileVersionKey);
            selstmt.setInt(2, profileRunKey);
            rs = selstmt.executeQuery();
            while (rs.next()) {
                runDetail.getDataDomainKeyMap().put(rs.getString(1), rs.getInt(2));
            }
        } catch (Exception ex) {
            log.error(ex);
        } finally {
           DbUtil.closeResultSet(rs);
           DbUtil.closeStatement(selstmt);
        }

    }

    /**
     * Maps the record's name to each record key stored for its data-source identity in the current
     * version; with several matches the last row read wins.
     */
    private void fetchRecordIds(Session session, ProfileableRecord pRecord, ProfilingRunDetail runDetail) {
        String sFetchSources = " SELECT A.RECORD_KEY FROM " +//$NON-NLS-1$
            " %1$sIDP_RECORD_VIEW A, %1$sIDP_RECORD_DEFN B" +//$NON-NLS-1$
            " WHERE " +//$NON-NLS-1$
            " A.DBD_NAME=?  AND B.PROFILE_VERSION_KEY = ? " +//$NON-NLS-1$
            "AND A.RECORD_KEY  =  B.RECORD_KEY";//$NON-NLS-1$
        PreparedStatement selstmt = null;
        ResultSet rs = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(sFetchSources, schemaName);
            selstmt = session.connection().prepareStatement(sqlQuery);
            String dbd_name = ProfileCommonUtility.getDatasourceIdentity(pRecord);
            selstmt.setString(1, dbd_name);
            selstmt.setInt(2, profileVersionKey);
            rs = selstmt.executeQuery();
            while (rs.next()) {
                runDetail.getRecordKeyMap().put(pRecord.getName(), rs.getInt(1));
            }
        } catch (Exception ex) {
            log.error(ex);
        } finally {
           DbUtil.closeResultSet(rs);
           DbUtil.closeStatement(selstmt);
        }
    }
    /**
     * Inserts a 'NO_SAMPLING' row with zero source and profiled rows for the current version, run
     * and recordKey, but only when no sampling row exists for that combination.
     */
    private void updateSampling(Session session) {
        String sSamplingInfoPresent = " SELECT RECORD_KEY FROM %1$sIDP_SAMPLING_METRICS " +//$NON-NLS-1$
            "WHERE  PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? AND RECORD_KEY = ?";//$NON-NLS-1$

        String sInsertSamplingInfo = " INSERT INTO %1$sIDP_SAMPLING_METRICS " +//$NON-NLS-1$
            " (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, RECORD_KEY, " +//$NON-NLS-1$
            " SAMPLING_TYPE, TOTAL_SOURCE_ROWS, TOTAL_PROFILED_ROWS) " +//$NON-NLS-1$
            " VALUES " +//$NON-NLS-1$
            " ( ?, ?, ?, " +//$NON-NLS-1$
            "   ?, ?, ? ) ";//$NON-NLS-1$
        PreparedStatement selstmt = null;
        PreparedStatement updstmt = null;
        ResultSet rs = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(sSamplingInfoPresent, schemaName);
            selstmt = session.connection().prepareStatement(sqlQuery);
            selstmt.setInt(1, profileVersionKey);
            selstmt.setInt(2, profileRunKey);
            selstmt.setInt(3, recordKey);
            rs = selstmt.executeQuery();
            // -1 marks that no row was found; any existing row replaces it with a real record key.
            int nRecKey = -1;
            if (rs.next()) {
                nRecKey = rs.getInt(1);
            }
            if (nRecKey == -1) {
                Transaction tx1 = session.beginTransaction();
                sqlQuery = String.format(sInsertSamplingInfo, schemaName);
                updstmt = session.connection().prepareStatement(sqlQuery);
                updstmt.setInt(1, profileVersionKey);
                updstmt.setInt(2, profileRunKey);
                updstmt.setInt(3, recordKey);
                updstmt.setString(4, "NO_SAMPLING");//$NON-NLS-1$
                updstmt.setInt(5, 0);
                updstmt.setInt(6, 0);
                updstmt.executeUpdate();
                tx1.commit();
            }
        }  catch (Exception ex) {
            log.error(ex);
        } finally {
           DbUtil.closeResultSet(rs);
           DbUtil.closeStatement(selstmt);
           DbUtil.closeStatement(updstmt);
        }
    }

    /**
     * Reads every record key of the current version and sets the field-run status for each of
     * those records in the current run. It then sets the run status, adds one to NUM_SESSIONS and
     * commits, and finally makes sure each record has a sampling row. The recordKey field is left
     * at the last key read.
     */
    private void updateRunStatus(Session session, String status, String repoName) {

        //check if recordkey has been populated of not
        String sFetchSources = " SELECT A.RECORD_KEY FROM " +//$NON-NLS-1$
            " %1$sIDP_RECORD_VIEW A, %1$sIDP_RECORD_DEFN B" +//$NON-NLS-1$
            " WHERE " +//$NON-NLS-1$
            " B.PROFILE_VERSION_KEY = ? AND A.RECORD_KEY  =  B.RECORD_KEY";//$NON-NLS-1$

        String sUpdateFieldRun = " UPDATE %1$sIDP_FIELD_RUN " +//$NON-NLS-1$
            " SET FIELD_RUN_STATUS = ? " +//$NON-NLS-1$
            " WHERE PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ? " +//$NON-NLS-1$
            " AND RECORD_KEY = ? ";//$NON-NLS-1$

        String sUpdateProfileRun = " UPDATE %1$sIDP_PROFILE_RUN SET " +//$NON-NLS-1$
            " RUN_STATUS = ?, NUM_SESSIONS = NUM_SESSIONS + ? " +//$NON-NLS-1$
            " WHERE PROFILE_RUN_KEY = ? ";//$NON-NLS-1$
        PreparedStatement selstmt = null;
        PreparedStatement updstmt = null;
        PreparedStatement updstmt1 = null;

        ResultSet rs = null;
        try {

            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(sFetchSources, schemaName);
            selstmt = session.connection().prepareStatement(sqlQuery);
            selstmt.setInt(1, profileVersionKey);
            rs = selstmt.executeQuery();
            List<Integer> recordKeys = new ArrayList<Integer>();
            while (rs.next()) {
                recordKey = rs.getInt(1);
                recordKeys.add(recordKey);
            }

            Transaction tx1 = session.beginTransaction();
            // recordKey holds the last row read, or its earlier value when the query returned
            // nothing. updateStatus resets it to -1 first, so an empty result skips the field-run
            // update.
            if (recordKey > 0) {
                sqlQuery = String.format(sUpdateFieldRun, schemaName);
                updstmt = session.connection().prepareStatement(sqlQuery);
                for (Integer nRecKey : recordKeys) {
                    updstmt.setString(1, status);
                    updstmt.setInt(2, profileVersionKey);
                    updstmt.setInt(3, profileRunKey);
                    updstmt.setInt(4, nRecKey);
                    updstmt.executeUpdate();
                }
            }
            // The run status is updated even when no records were found.
            sqlQuery = String.format(sUpdateProfileRun, schemaName);
            updstmt1 = session.connection().prepareStatement(sqlQuery);
            updstmt1.setString(1, status);
            updstmt1.setInt(2, 1);
            updstmt1.setInt(3, profileRunKey);
            updstmt1.executeUpdate();
            tx1.commit();
            // updateSampling reads the recordKey field, so it is set before each call.
            for (Integer nRecKey : recordKeys) {
                recordKey = nRecKey;
                updateSampling(session);
            }
        }  catch (Exception ex) {
            log.error(ex);
        } finally {
           DbUtil.closeResultSet(rs);
           DbUtil.closeStatement(selstmt);
           DbUtil.closeStatement(updstmt);
           DbUtil.closeStatement(updstmt1);
        }
    }

    /**
     * Fills profileVersionKey and profileRunKey from SELECT_LATEST_RUN_KEY. NULL maxima read as 0
     * through getInt, which keeps the guard in updateStatus from passing.
     */
    private void getProfileRunKey(Session session, ProfileTaskIdentifier profileTaskID) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            String sqlQuery = String.format(SELECT_LATEST_RUN_KEY, schemaName);

            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setString(1, profileTaskID.getProfileTaskID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                profileVersionKey = rs.getInt(1);
                profileRunKey = rs.getInt(2);
            }
        } catch (Exception ex) {
            log.error(ex);
        } finally {
           DbUtil.closeResultSet(rs);
           DbUtil.closeStatement(stmt);
        }
    }

    /**
     * True when the current version has a 'Running' or 'ResultSuccess' run; in that case
     * profileRunKey is set to the first such key returned.
     */
    private boolean isProfileRunExists(Session session) {
        boolean bRet = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(
                    SELECT_PROFILE_RUN_KEY, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setInt(1, profileVersionKey);
            rs = stmt.executeQuery();
            bRet = rs.next();
            if (bRet) {
                profileRunKey = rs.getInt(PROFILE_RUN_KEY);
            }
        } catch (Exception ex) {
            log.error(ex);
        } finally {
           DbUtil.closeStatement(stmt);
        }

        return bRet;
    }

    /**
     * Clears IS_LATEST on the previous highest run of the same profile name and repository when
     * that run belongs to the current version. It then reserves a new run key and inserts the run
     * as 'Running' and latest. The flag update and the insert commit in separate transactions.
     */
    private boolean insertRunKey(Session session) {
        PreparedStatement fetchstmt = null;
        ResultSet fetchrs = null;

        try {
            int prevRunKey = -1;
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(FETCH_LATEST_RUN_KEY, schemaName);
            fetchstmt = session.connection().prepareStatement(sqlQuery);
            fetchstmt.setString(1, profileTask.getName());
            fetchstmt.setString(2, profileTaskId);

            fetchrs = fetchstmt.executeQuery();
            if (fetchrs.next()) {
                prevRunKey = fetchrs.getInt(1);
            }

            // Closed early because fetchstmt is reused for the following statements, and the
            // finally block closes only the last one assigned.
            DbUtil.closeResultSet(fetchrs);
            DbUtil.closeStatement(fetchstmt);

            if (prevRunKey > 0) {
                Transaction tx1 = session.beginTransaction();
                sqlQuery = String.format(UPDATE_PREV_PROFILE_RUN, schemaName);
                fetchstmt = session.connection().prepareStatement(sqlQuery);
                fetchstmt.setInt(1, profileVersionKey);
                fetchstmt.setInt(2, prevRunKey);
                fetchstmt.executeUpdate();
                tx1.commit();
                DbUtil.closeStatement(fetchstmt);
            }

            // getKey sets profileRunKey to the old sequence value plus one before it is bound
            // below.
            getKey(session, KeyType.PROFILE_RUN_KEY, 1);
            Transaction tx2 = session.beginTransaction();
            sqlQuery = String.format(INSERT_PROFILE_RUN, schemaName);
            fetchstmt = session.connection().prepareStatement(sqlQuery);
            fetchstmt.setInt(1, profileVersionKey);
            fetchstmt.setInt(2, profileRunKey);
            fetchstmt.setString(3, "Running");
            fetchstmt.setTimestamp(4, sessionTime);
            fetchstmt.setInt(5, 1);
            fetchstmt.setString(6, profileTask.getName());
            fetchstmt.setInt(7, 0);
            fetchstmt.executeUpdate();
            tx2.commit();
        } catch (Exception ex) {
            log.error(ex);
            return false;
        } finally {
           DbUtil.closeResultSet(fetchrs);
           DbUtil.closeStatement(fetchstmt);
        }
        return true;
    }

    /**
     * Marks this version's run, record-run and field-run rows still in 'Running' as 'Failure' in
     * one transaction. Returns the total number of rows changed, or the count so far if a step
     * throws.
     */
    private int updatePrevRuns(Session session) {
        String updateProfileRunStatus = " UPDATE %1$sIDP_PROFILE_RUN "//$NON-NLS-1$
                + " SET "//$NON-NLS-1$
                + "RUN_STATUS = 'Failure' " //$NON-NLS-1$
                + " WHERE PROFILE_VERSION_KEY = ? "//$NON-NLS-1$
                + "AND RUN_STATUS = 'Running'";//$NON-NLS-1$

        String updateRecordRunStatus = " UPDATE %1$sIDP_RECORD_RUN "//$NON-NLS-1$
                + " SET "//$NON-NLS-1$
                + "RECORD_RUN_STATUS = 'Failure' "//$NON-NLS-1$
                + " WHERE PROFILE_VERSION_KEY = ? "//$NON-NLS-1$
                + "AND RECORD_RUN_STATUS = 'Running'";//$NON-NLS-1$

        String sUpdateFieldRunStatus = " UPDATE %1$sIDP_FIELD_RUN " +//$NON-NLS-1$
            " SET FIELD_RUN_STATUS = 'Failure' " +//$NON-NLS-1$
            " WHERE PROFILE_VERSION_KEY = ? AND FIELD_RUN_STATUS = 'Running'";//$NON-NLS-1$


        int nRetVal = 0;
        PreparedStatement stmt = null;
        try {
            Transaction tx = session.beginTransaction();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(updateProfileRunStatus, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setInt(1, profileVersionKey);
            nRetVal = stmt.executeUpdate();
            DbUtil.closeStatement(stmt);
            sqlQuery = String.format(updateRecordRunStatus, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setInt(1, profileVersionKey);
            nRetVal += stmt.executeUpdate();
            DbUtil.closeStatement(stmt);
            sqlQuery = String.format(sUpdateFieldRunStatus, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setInt(1, profileVersionKey);
            nRetVal += stmt.executeUpdate();
            tx.commit();
        }  catch (Exception e) {
            log.error(e);
        } finally {
             DbUtil.closeStatement(stmt);
        }
        return nRetVal;
    }

    /**
     * Adds one to the metadata update count and sets the version status to 'Success' in one
     * transaction. From then on isProfileVersionExists and canInsertMetadata treat the version as
     * complete.
     */
    private void updateProfileVersionKey(Session session) {
        String sUpdateMetadataUpdateCount = " UPDATE %1$sIDP_PROFILE_VERSION " +//$NON-NLS-1$
            " SET META_DATA_UPDATE_COUNT = META_DATA_UPDATE_COUNT + 1 " +//$NON-NLS-1$
            " WHERE PROFILE_VERSION_KEY = ? ";//$NON-NLS-1$

        String sUpdateStatus = " UPDATE %1$sIDP_PROFILE_VERSION " +//$NON-NLS-1$
            " SET META_DATA_UPDATE_STATUS = 'Success' " +//$NON-NLS-1$
            " WHERE PROFILE_VERSION_KEY = ? ";//$NON-NLS-1$

        PreparedStatement stmt = null;
        try {
            Transaction tx = session.beginTransaction();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(sUpdateMetadataUpdateCount, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setInt(1, profileVersionKey);
            stmt.executeUpdate();
            DbUtil.closeStatement(stmt);

            sqlQuery = String.format(sUpdateStatus, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setInt(1, profileVersionKey);
            stmt.executeUpdate();
            tx.commit();
        } catch (Exception e) {
            log.error(e);
        } finally {
             DbUtil.closeStatement(stmt);
        }
    }

    /**
     * Creates a version row only if no completed one matches; the new key comes from getKey, and
     * the row starts at 'Running' with count 0. Unlike most helpers it rethrows failures, so
     * insertMetaData returns false. Returns the number of rows inserted, 0 when an existing
     * version was reused.
     */
    private int insertProfileVersion(Session session) {
        int nRetVal = 0;
        if (!isProfileVersionExists(session)) {
            PreparedStatement stmt = null;
            try {
                getKey(session, KeyType.PROFILE_VERSION_KEY, 1);
                Transaction tx = session.beginTransaction();

                String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
                String sqlQuery = String.format(INSERT_PROFILE_VERSION_KEY, schemaName);
                stmt = session.connection().prepareStatement(sqlQuery);
                stmt.setInt(1, profileVersionKey);
                stmt.setString(2, profileTaskId);
                stmt.setString(3, profileIdentifer);
                stmt.setString(4, profileTask.getName());
                stmt.setString(5, "");//$NON-NLS-1$
                // The last-saved time is truncated to whole seconds exactly as in
                // isProfileVersionExists, which matches TIME_CREATED by equality.
                Timestamp lastSaveDate = new Timestamp(profileTask.getTimeLastSaved()
                        .getTime());
               lastSaveDate.setNanos(0);
                stmt.setTimestamp(6, lastSaveDate);
                stmt.setInt(7, 1);// is custom profile
                stmt.setInt(8, 0); // metadata update count
                stmt.setString(9, "Running");
                stmt.setString(10, profileTaskId);
                nRetVal = stmt.executeUpdate();
                tx.commit();
            } catch (Exception e) {
                log.error(e);
                throw new RuntimeException(e);
            } finally {
                 DbUtil.closeStatement(stmt);
            }
        }
        return nRetVal;
    }

    /**
     * Looks for a 'Success' version that has the task id as both repository and profile id and the
     * task's last-saved time in whole seconds. Sets profileVersionKey to the last matching key, or
     * -1, and returns false on errors.
     */
    private boolean isProfileVersionExists(Session session) {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(SELECT_PROFILE_VERSION_KEY, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setString(1, profileTaskId);
            stmt.setString(2, profileTaskId);

            Timestamp lastSaveDate = new Timestamp(profileTask.getTimeLastSaved()
                    .getTime());
            lastSaveDate.setNanos(0);
            stmt.setTimestamp(3, lastSaveDate);
            rs = stmt.executeQuery();
            profileVersionKey = -1;
            while (rs.next()) {
                profileVersionKey = rs.getInt(PROFILE_VER_KEY);
            }
            if (profileVersionKey > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            log.error(e);
            return false;
        } finally {
           DbUtil.closeResultSet(rs);
           DbUtil.closeStatement(stmt);
        }
    }

    /**
     * Insert all the source related metadata into database.
     * @param session
     */
    private void insertMetadata(Session session) {
        // Order matters: insertRecord fills recordMap, which the field and function inserts then
        // look up.
        insertSrcLevelFunctions(session);
        insertColLevelFunctions(session);
        insertDataDomainAndGroups(session);
    }

    /**
     * True when the version has no 'Success' row, meaning its metadata has not been written yet.
     * Errors yield false, which sends insertMetaData down the copy path.
     */
    private boolean canInsertMetadata(Session session) {
        boolean retVal = false;
        String sFetchProfileStatus = " SELECT META_DATA_UPDATE_COUNT FROM %1$sIDP_PROFILE_VERSION " +//$NON-NLS-1$
            " WHERE PROFILE_VERSION_KEY = ? AND META_DATA_UPDATE_STATUS = 'Success'";//$NON-NLS-1$

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(sFetchProfileStatus, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            stmt.setInt(1, profileVersionKey);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                retVal = true;
            }
        } catch (Exception ex) {
            log.error(ex);
            return false;
        } finally {
             DbUtil.closeResultSet(rs);
             DbUtil.closeStatement(stmt);
        }
        return retVal;
    }

    /**
     * Returns true whatever insertRecord reports.
     */
    private boolean insertSrcLevelFunctions(Session session) {
        insertRecord(session);
        return true;
    }

    /**
     * In one transaction, inserts every profileable field, then for each enabled field function a
     * function-view row, a function-result row and a field-run row. The FUNCTION_KEY block was
     * reserved for all function definitions, but only enabled field functions draw from it.
     */
    private boolean insertColLevelFunctions(Session session) {
        Transaction tx = session.beginTransaction();
        // Rebuilt from scratch so the function lookups below see only the keys inserted in this
        // pass.
        fieldMap.clear();
        for (ProfileableRecord pr: profileTask.getProfileableRecords()) {
            for (ProfileableField pField : pr.getProfileableFields()) {
                insertField(session, pField);
            }
        }

        for (FunctionDefinition funcDef : profileTask.getFunctionDefinitions()) {
            if (funcDef instanceof FieldFunction) {
                if (funcDef.isEnabled()) {
                    FieldFunction fieldFunc = (FieldFunction) funcDef;
                    ProfileableRecord pr = fieldFunc.getProfileField().getProfileableRecord();
                    // Requires insertRecord to have put the record name in recordMap and
                    // insertField to have put the field in fieldMap. A missing entry throws while
                    // unboxing, and insertMetaData then returns false.
                    int recordKey = recordMap.get(pr.getName());
                    int fieldKey = fieldMap.get(pr.getName() + "_" + fieldFunc.getProfileField().getName());
                    insertFunctionView(session, fieldFunc, fieldKey);
                    // insertFunctionView has just advanced currentFunctionKey, so the result row
                    // and the run row share its key.
                    insertFunctionResult(session, currentFunctionKey);

                    MetadataManagerDAOImpl.ProfileInfo pInfo = new ProfileInfo();
                    pInfo.nFunctionKey = currentFunctionKey;
                    pInfo.nFieldKey = fieldKey;
                    pInfo.nRecordKey = recordKey;
                    insertFieldRecordRunResult(session, pInfo);
                }
            }
        }
        tx.commit();

        return true;
    }

    /**
     * Takes the next field key, writes the field view row and its link to the current version and
     * record, and records the key in fieldMap. On error it logs, returns false and leaves the
     * field out of fieldMap.
     */
    private boolean insertField(Session session, ProfileableField pField) {
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        try {
            fetchNextKey(KeyType.FIELD_KEY);
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(INSERT_FIELD_VIEW, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            sqlQuery = String.format(INSERT_FIELD_DEFN, schemaName);
            stmt1 = session.connection().prepareStatement(sqlQuery);

            ProfileableRecord pr = pField.getProfileableRecord();

            stmt.setInt(1, currentFieldKey);
            stmt.setString(2, ProfileCommonUtility.getDatasourceIdentity(pr));
            stmt.setString(3, pr.getName());
            stmt.setString(4, pField.getName());
            // The field must have a type in fieldTypeMap; a field that getFieldTypeMap did not
            // match throws here and is skipped.
            stmt.setString(5, fieldTypeMap.get(pField).getName());
            stmt.executeUpdate();
            stmt1.setInt(1, profileVersionKey);
            stmt1.setInt(2, recordMap.get(pr.getName()));
            stmt1.setInt(3, currentFieldKey);
            stmt1.executeUpdate();

            fieldMap.put(pr.getName() + "_" + pField.getName(), currentFieldKey);
        } catch (Exception ex) {
            log.error(ex);
            return false;
        } finally {
             DbUtil.closeStatement(stmt);
             DbUtil.closeStatement(stmt1);
        }
        return true;
    }

    /**
     * Takes the next function key and writes the function view row for the given field, with an
     * empty rule name.
     */
    private boolean insertFunctionView(Session session,
            FieldFunction fieldFunc, int fieldKey) {
        PreparedStatement stmt = null;
        try {
            fetchNextKey(KeyType.FUNCTION_KEY);
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(INSERT_FIELD_FUNCTIONKEY, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);

            stmt.setInt(1, profileVersionKey);
            stmt.setInt(2, currentFunctionKey);
            stmt.setString(3, fieldFunc.getFunctionType());
            stmt.setString(4, fieldFunc.getName());
            stmt.setString(5, fieldFunc.getDescription());
            stmt.setInt(6, fieldKey);
            stmt.setString(7, "");
            stmt.executeUpdate();

        } catch (Exception ex) {
            log.error(ex);
            return false;
        } finally {
             DbUtil.closeStatement(stmt);
        }
        return true;
    }

    /**
     * Writes the function-result row for one function key under the current version and run.
     */
    private boolean insertFunctionResult(Session session, int funcKey) {
        PreparedStatement stmt = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(INSERT_FUNCTION_RESULT, schemaName);
            stmt = session.connection().prepareStatement(
                    sqlQuery);

            stmt.setInt(1, profileVersionKey);
            stmt.setInt(2, profileRunKey);
            stmt.setInt(3, funcKey);
            stmt.setString(4, "FIELD_FUNCTION");
            stmt.executeUpdate();
        } catch (Exception ex) {
            log.error(ex);
            return false;
        } finally {
             DbUtil.closeStatement(stmt);
        }
        return true;
    }

    /**
     * Writes one field-run row for the key triple in pInfo under the current version and run, with
     * status 'Running' and sessionTime.
     */
    private boolean insertFieldRecordRunResult(Session session, ProfileInfo pInfo) {
        PreparedStatement stmt = null;
        try {
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(INSERT_FIELD_RUN_RESULT, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);

            stmt.setInt(1, profileVersionKey);
            stmt.setInt(2, profileRunKey);
            stmt.setInt(3, pInfo.nFunctionKey);
            stmt.setInt(4, pInfo.nRecordKey);
            stmt.setInt(5, pInfo.nFieldKey);
            stmt.setString(6, "Running"); // field run status
            stmt.setTimestamp(7, sessionTime);
            stmt.executeUpdate();

        } catch (Exception ex) {
            log.error(ex);
            return false;
        } finally {
           DbUtil.closeStatement(stmt);
        }
        return true;
    }

    /**
     * In one transaction, takes a record key for each profileable record, writes its record view
     * and version link rows, and stores name to key in recordMap. Records with the same name
     * overwrite each other's entry.
     */
    private boolean insertRecord(Session session) {
        boolean retValue = true;
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        IMFRuntime imfRuntime = IMFRuntime.getInstance();
        try {
            Transaction tx = session.beginTransaction();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
            String sqlQuery = String.format(INSERT_RECORD_VIEW, schemaName);
            stmt = session.connection().prepareStatement(sqlQuery);
            sqlQuery = String.format(INSERT_RECORD_DEFN, schemaName);
            stmt1 = session.connection().prepareStatement(sqlQuery
                    );

            // Keys come from the RECORD_KEY block that updateSourceAndFunctionKey reserved with
            // one key per record.
            for (ProfileableRecord pr: profileTask.getProfileableRecords()) {
                fetchNextKey(KeyType.RECORD_KEY);
                String profileableRecordId = "";
                try {
                    // The record's repository identity goes into PR_ID; if it cannot be obtained
                    // the error is only logged and an empty string is stored.
                    profileableRecordId = imfRuntime.identityToString(imfRuntime.getIObjectInfo(pr).getIdentity());
                } catch (Exception e) {
                    log.error(e);
                    profileableRecordId = "";
                }
                stmt.setInt(1, currentRecordKey);
                stmt.setString(2, ProfileCommonUtility.getSourceName(pr));
                stmt.setString(3, ProfileCommonUtility.getDatasourceIdentity(pr));
                // FILTER_USED is 1 when the record has at least one source filter, else 0.
                stmt.setInt(4, pr.getSourceFilters().size() > 0 ? 1 : 0);
                stmt.setString(5, profileableRecordId);
                stmt.setString(6, pr.getName());
                stmt.executeUpdate();

                stmt1.setInt(1, profileVersionKey);
                stmt1.setInt(2, currentRecordKey);
                stmt1.executeUpdate();
                // Keyed by record name only, so later field and function lookups resolve records
                // by name.
                recordMap.put(pr.getName(), currentRecordKey);
            }

            tx.commit();
        } catch(Exception ex) {
            log.error(ex);
            return false;
        } finally {
             DbUtil.closeStatement(stmt);
             DbUtil.closeStatement(stmt1);

        }

        return retValue;
    }

    /**
     * Reserves key blocks sized to the work ahead: one record key per record, one field key per
     * field across all records, and one function key per function definition. Example: 2 records
     * with 3 and 4 fields and 5 definitions reserve 2, 7 and 5 keys.
     */
    private void updateSourceAndFunctionKey(Session session) {
        getKey(session, KeyType.RECORD_KEY,
                profileTask.getProfileableRecords().size());
        int numberCols = 0;
        for (ProfileableRecord pr: profileTask.getProfileableRecords()) {
            numberCols += pr.getProfileableFields().size();
        }
        getKey(session, KeyType.FIELD_KEY, numberCols);
        getKey(session, KeyType.FUNCTION_KEY, profileTask
                .getFunctionDefinitions().size());
    }

    /**
     * Fills the schema placeholder for the queries built through Hibernate's SQLQuery in getKey.
     */
    private String addSchema(String sql) {
        String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
        return String.format(sql, schemaName);
    }

    /**
     * The database kind is judged from the connect-info class of the default target connection;
     * the two checks below work the same way.
     */
    private boolean isOracle() {
        ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
        return connectInfo instanceof OracleNativeConnectInfo;
    }

    private boolean isDB2() {
        ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
        return connectInfo instanceof DB2NativeConnectInfo;
    }

    private boolean isSybase() {
        ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
        return connectInfo instanceof SybaseNativeConnectInfo;
    }

    /**
     * Advances the current key of the given type by one while it is below the end of its reserved
     * block. Example: a block with current 100 and updated 103 yields 101, 102 and 103, and a
     * further call stays at 103. Version and run keys are not handled here.
     */
    private void fetchNextKey(KeyType keyType) {
        if (keyType == KeyType.RECORD_KEY) {
            if (currentRecordKey < updatedRecordKey) {
                currentRecordKey++;
            }
        }
        if (keyType == KeyType.FIELD_KEY) {
            if (currentFieldKey < updatedFieldKey) {
                currentFieldKey++;
            }
        }
        if (keyType == KeyType.FUNCTION_KEY) {
            if (currentFunctionKey < updatedFunctionKey) {
                currentFunctionKey++;
            }
        }
        if (keyType == KeyType.SOURCE_ID) {
            if (currentSourceId < updatedSourceId) {
                currentSourceId++;
            }
        }
        if (keyType == KeyType.DATA_DOMAIN_KEY) {
            if (currentDDKey < updatedDDKey) {
                currentDDKey++;
            }
        }
        // Profile version key and profile run key
        // will be updated at a time of select statement itself.
    }

    /**
     * Reserves increment keys of one type: it reads KEY_VALUE, adds increment to it in the table
     * and commits. It stores the old value as current and old plus increment as updated. Version
     * and run keys take the updated value directly, so with increment 1 and KEY_VALUE 41 the new
     * key is 42.
     */
    private void getKey(Session session, KeyType keyType, int increment) {

        Transaction tx = session.beginTransaction();

        // On DB2 and Sybase the table is locked exclusively until the commit, so two callers
        // cannot read the same value between the select and the update.
        if (isDB2() || isSybase()) {
            // lock IDP_SEQ_KEYS table for these databases
            SQLQuery query = session.createSQLQuery("LOCK TABLE IDP_SEQ_KEYS IN EXCLUSIVE MODE");
            query.executeUpdate();
        }

        SQLQuery query = session.createSQLQuery(
                addSchema("SELECT KEY_VALUE FROM %1$sIDP_SEQ_KEYS WHERE KEY_NAME =?")); //$NON-NLS-1$
        query.setParameter(0, keyType.toString());
        Object currentversionKey = query.uniqueResult();
        query = session.createSQLQuery(
                addSchema("UPDATE %1$sIDP_SEQ_KEYS SET KEY_VALUE = KEY_VALUE + ? WHERE KEY_NAME = ?")); //$NON-NLS-1$
        query.setParameter(0, increment);
        query.setParameter(1, keyType.toString());
        query.executeUpdate();
        tx.commit();
        // Conversion happens after the commit. A missing KEY_NAME row gives null, which
        // getIntValue turns into -1, so a version or run key would become 0.
        int currentKeyValue = getIntValue(currentversionKey);
        int updatedversionKey = currentKeyValue + increment;
        switch (keyType) {
        case RECORD_KEY:
            currentRecordKey = currentKeyValue;
            updatedRecordKey = updatedversionKey;
            break;
        case FIELD_KEY:
            currentFieldKey = currentKeyValue;
            updatedFieldKey = updatedversionKey;
            break;
        case SOURCE_ID:
            currentSourceId = currentKeyValue;
            updatedSourceId = updatedversionKey;
            break;
        case FUNCTION_KEY:
            currentFunctionKey = currentKeyValue;
            updatedFunctionKey = updatedversionKey;
            break;
        case PROFILE_VERSION_KEY:
            profileVersionKey = updatedversionKey;
            break;
        case PROFILE_RUN_KEY:
            profileRunKey = updatedversionKey;
            break;
        case SIG_KEY:
            currentSignatureKey = currentKeyValue;
            updatedSignatureKey = updatedversionKey;
            break;
        case DATA_DOMAIN_KEY:
            currentDDKey = currentKeyValue;
            updatedDDKey = updatedversionKey;
        default:
            break;
        }
    }

    /**
     * Returns the key plus one for BigDecimal and BigInteger values, and any other object
     * unchanged.
     */
    private Object incrementKey(Object key) {
        if (key instanceof BigDecimal) {
            return ((BigDecimal) key).add(BigDecimal.ONE);
        } else if (key instanceof BigInteger) {
            return ((BigInteger) key).add(BigInteger.ONE);
        } else {
            return key;
        }
    }

    /**
     * gets int value from the object passed
     * @param versionKey
     * @return int value
     */
    private int getIntValue(Object versionKey) {
        // Only BigDecimal and BigInteger are recognised; anything else, including null, maps to
        // -1, and intValue keeps only the low 32 bits of larger values.
        if (versionKey instanceof BigDecimal) {
            return ((BigDecimal)versionKey).intValue();
        } else if (versionKey instanceof BigInteger) {
            return ((BigInteger)versionKey).intValue();
        } else {
            return -1;
        }
    }

    /**
     * Maps each profileable field to the type of the source-spec output field whose name it
     * matches, ignoring case. Plain source fields match on the mangled name or the physical name,
     * depending on the spec. Derived processor outputs are checked afterwards, so a derived output
     * with the same name replaces the earlier type. Only the first matching profileable field gets
     * each type.
     */
    private void getFieldTypeMap() {
        SourceSpecUtils specUtil = new SourceSpecUtilsImpl();
        for (ProfileableRecord record: profileTask.getProfileableRecords()) {
            SourceSpecSignature signature = specUtil.extractSignature(record
                    .getSourceSpec());
            Set<SourceSpecSignature.SourceOutputField> srcFields = signature.getSourceOutputFields();
            Set<SourceSpecSignature.FieldProcessor> derivedFieldSets = signature.getDerivedFieldSets();

            boolean isUseMangledName = ProfileCommonUtility.isUseMangledName(record.getSourceSpec());

            for (SourceSpecSignature.SourceOutputField field : srcFields) {

                String srcOutputFieldName = isUseMangledName ? field
                        .getName() : field.getPhysicalName();

                for (ProfileableField profileableField : record
                        .getProfileableFields()) {
                    if (profileableField.getName().equalsIgnoreCase(
                            srcOutputFieldName)) {
                        fieldTypeMap.put(profileableField, field.getType());
                        break;
                    }
                }
            }
            for (SourceSpecSignature.FieldProcessor fieldSet : derivedFieldSets) {
                for (SourceSpecSignature.ProcessorOutputField output : fieldSet.getOutputFields()) {
                    for (ProfileableField profileableField : record
                            .getProfileableFields()) {
                        if (profileableField.getName().equalsIgnoreCase(
                                output.getName())) {
                            fieldTypeMap.put(profileableField, output.getType());
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * this function inserts data domain and data domain group details
     *
     * @param session
     * @return
     */
    private boolean insertDataDomainAndGroups(Session session) {
        boolean retValue = true;
        // Runs in both branches of insertMetaData, so the selected domains are recorded for each
        // run key, new or reused.
        List<ProfileableDataDomain> dataDomains = profileTask.getSelectedDomains();
        int domainSize = dataDomains.size();
        if (domainSize > 0) {
            // One key per selected domain; each domain row and its group rows share that key.
            getKey(session, KeyType.DATA_DOMAIN_KEY, domainSize); // get the data domain key for inserting rows.
            for (ProfileableDataDomain pDataDomain : dataDomains) {
                DataDomain dd = pDataDomain.getDataDomain();
                PreparedStatement stmt = null;
                PreparedStatement stmt1 = null;
                IMFRuntime imfRuntime = IMFRuntime.getInstance();
                // Each domain commits separately, so an error returns false after the earlier
                // domains have been committed.
                try {
                    // Insert into the data domain in the tables .
                    final Transaction tx = session.beginTransaction();
                    final String schemaName = DbUtil
                            .getPrefixWithSchemaName(defaultTargetConnection);
                    String sqlQuery = String.format(INSERT_DATA_DOMAIN, schemaName);
                    stmt = session.connection().prepareStatement(sqlQuery);
                    fetchNextKey(KeyType.DATA_DOMAIN_KEY);
                    String dataDomainId = "";
                    try {
                        // A missing identity is stored as an empty string instead of skipping the
                        // domain.
                        dataDomainId = imfRuntime.identityToString(imfRuntime.getIObjectInfo(dd).getIdentity());
                    } catch (Exception e) {
                        log.error(e);
                        dataDomainId = "";
                    }
                    stmt.setInt(1,currentDDKey);
                    stmt.setInt(2, profileVersionKey);
                    stmt.setInt(3,profileRunKey);
                    stmt.setString(4,dataDomainId);
                    stmt.setString(5,dd.getName());
                    stmt.setBoolean(6, pDataDomain.isDataBasedInference());
                    stmt.setBoolean(7,pDataDomain.isMetaDataBasedInference());
                    stmt.executeUpdate();

                    // insert into IDP_DATA_DOMAIN_GRPS data domain groups table

                    for (DataDomainGroup ddGrp : dd.getDataDomainGroups()) {
                        String dataDomainGrpId = "";
                        try {
                            dataDomainGrpId = imfRuntime.identityToString(imfRuntime.getIObjectInfo(ddGrp).getIdentity());
                        } catch (Exception e) {
                            log.error(e);
                            dataDomainGrpId = "";
                        }
                        sqlQuery = String.format(INSERT_DATA_DOMAIN_GRP, schemaName);
                        stmt1 = session.connection().prepareStatement(sqlQuery);
                        stmt1.setInt(1, currentDDKey);
                        stmt1.setString(2, dataDomainGrpId);
                        stmt1.setString(3, ddGrp.getName());
                        stmt1.executeUpdate();
                        // Each group statement is closed inside the loop; the close in the finally
                        // block covers a failure before that point.
                        DbUtil.closeStatement(stmt1);
                    }
                    tx.commit();
                } catch (Exception ex) {
                    log.error(ex);
                    return false;
                } finally {
                    DbUtil.closeStatement(stmt);
                    DbUtil.closeStatement(stmt1);
                }
            }
        }
        return retValue;
    }
}
