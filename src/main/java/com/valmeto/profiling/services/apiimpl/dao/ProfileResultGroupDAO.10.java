package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.DataDomainResultSummaryDetail;
import com.valmeto.profiling.services.model.persist.result.FieldFunctionResultSummaryDetails;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainGroupMetaData;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainGroupMetaDataIdentifier;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainInferenceResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainMetaData;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainMetaDataIdentifier;
import com.valmeto.profiling.services.model.persist.result.summary.FunctionResultSummaryIdentifier;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public class ProfileResultGroupDAO {

    private TargetConnectInfo defaultTargetConnection;

    /**
     * Builds one detail entry per result row. It also records each distinct domain in the optional
     * map, keyed by DATA_DOMAIN_KEY, for a later group lookup.
     */
    private void constructDataDomainClusterDetails(ResultSet rs, List<FieldFunctionResultSummaryDetails> results,
            Map<Long, DataDomainMetaData> mapDomainKey2DomainMetaData) throws SQLException {
        long prevDataDomainKey = -1;
        DataDomainMetaData dataDomain = null;
        while (rs.next()) {
            long profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
            long profileRunKey = rs.getLong("PROFILE_RUN_KEY");
            long functionKey = rs.getLong("FUNCTION_KEY");
            long rowIdentifier = rs.getLong("ROW_IDENTIFIER");
            // JDBC getLong and getFloat return 0 for SQL NULL, so a missing count or percent reads
            // as zero.
            long totalRows = rs.getLong("TOTAL_ROWS");
            long satisfiedCount = rs.getLong("SATISFIED_COUNT");
            long dataDomainKey = rs.getLong("DATA_DOMAIN_KEY");
            float satisfiedCountPercent = rs.getFloat("SATISFIED_COUNT_PERCENT");
            long nullCount = rs.getLong("NULL_COUNT");
            float nullCountPercent = rs.getFloat("NULL_COUNT_PERCENT");
            String recordID = rs.getString("RECORD_ID");
            String recordName = rs.getString("RECORD_NAME");
            String connectionName = rs.getString("CONNECTION_NAME");
            String sourceID = rs.getString("SOURCE_ID");
            String sourceName = rs.getString("SOURCE_NAME");
            String fieldName = rs.getString("FIELD_NAME");
            String fieldType = rs.getString("NATIVE_FIELD_TYPE");
            long fieldPrecision = rs.getLong("PRECISION");
            long fieldScale = rs.getLong("SCALE");
            String functionName = rs.getString("FUNCTION_NAME");
            String dataDomainType = rs.getString("DATA_DOMAIN_TYPE");
            String dataDomainID = rs.getString("DATA_DOMAIN_ID");
            String dataDomainName = rs.getString("DATA_DOMAIN_NAME");
            boolean isDataInference = rs.getBoolean("IS_DATA_INFERENCE");
            boolean isMetadataInference = rs.getBoolean("IS_METADATA_INFERENCE");
            // Rows are grouped by runs of equal DATA_DOMAIN_KEY, so the query must order by that
            // key. If the same key appeared in two separate runs, two metadata objects would be
            // built, and the later one would replace the earlier in the map. The -1 start value
            // makes the first row open a group whenever real keys differ from -1.
            if (prevDataDomainKey != dataDomainKey) {
                prevDataDomainKey = dataDomainKey;
                DataDomainMetaDataIdentifier domainMetaDataID = new DataDomainMetaDataIdentifier();
                domainMetaDataID.setDataDomainKey(dataDomainKey);
                dataDomain = (DataDomainMetaData) DataDomainMetaData.ICLASS.create();
                dataDomain.setDataDomainId(dataDomainID);
                dataDomain.setDataDomainName(dataDomainName);
                dataDomain.setDataInference(isDataInference);
                dataDomain.setMetaDataInference(isMetadataInference);
                dataDomain.setProfileVersionKey(profileVersionKey);
                dataDomain.setProfileRunKey(profileRunKey);
                IMFRuntime.getInstance().getIObjectInfo(dataDomain).setIdentity(domainMetaDataID);
                // When the map is null, only the result list is built, and group details cannot be
                // attached afterwards.
                if (null != mapDomainKey2DomainMetaData) {
                    mapDomainKey2DomainMetaData.put(dataDomainKey, dataDomain);
                }
            }
            FunctionResultSummaryIdentifier frsi = new FunctionResultSummaryIdentifier();
            frsi.setProfileVersionKey(profileVersionKey);
            frsi.setProfileRunKey(profileRunKey);
            frsi.setFunctionKey(functionKey);
            frsi.setRowIdentifier(rowIdentifier);

            DataDomainInferenceResultSummary ddirs = (DataDomainInferenceResultSummary) DataDomainInferenceResultSummary.ICLASS.create();
            ddirs.setDataDomainType(dataDomainType);
            ddirs.setSatisfiedCount(satisfiedCount);
            ddirs.setSatisfiedCountPercent(satisfiedCountPercent);
            ddirs.setTotalRows(totalRows);
            ddirs.setNullCount(nullCount);
            ddirs.setNullCountPercent(nullCountPercent);
            // Every summary row in one key run shares the same DataDomainMetaData instance. Groups
            // added to it later therefore show up under all of those rows.
            ddirs.setDataDomain(dataDomain);
            IMFRuntime.getInstance().getIObjectInfo(ddirs).setIdentity(frsi);

            Date resultSummaryCreationTime = rs.getTimestamp("TIME_CREATED");
            FieldFunctionResultSummaryDetails ffrsd = (FieldFunctionResultSummaryDetails) FieldFunctionResultSummaryDetails.ICLASS.create();
            ffrsd.setProfileVersionKey(profileVersionKey);
            ffrsd.setProfileRunKey(profileRunKey);
            ffrsd.setFunctionKey(functionKey);
            ffrsd.setRowIdentifier(rowIdentifier);
            ffrsd.setResultSummaryCreationTime(resultSummaryCreationTime);
            ffrsd.setSourceID(sourceID);
            ffrsd.setConnectionName(connectionName);
            ffrsd.setRecordID(recordID);
            ffrsd.setSourceName(sourceName);
            ffrsd.setRecordName(recordName);
            ffrsd.setFunctionName(functionName);
            ffrsd.setFieldName(fieldName);
            ffrsd.setFieldType(fieldType);
            ffrsd.setFieldPrecision(fieldPrecision);
            ffrsd.setFieldScale(fieldScale);
            ffrsd.setResultSummary(ddirs);
            results.add(ffrsd);
        }
    }

    /**
     * Does the same row grouping as constructDataDomainClusterDetails, but fills
     * DataDomainResultSummaryDetail, which takes precision and scale through setPrecision and
     * setScale.
     */
    private void constructDataDomainResultDetails(ResultSet rs, List<DataDomainResultSummaryDetail> results,
            Map<Long, DataDomainMetaData> mapDomainKey2DomainMetaData) throws SQLException {
        long prevDataDomainKey = -1;
        DataDomainMetaData dataDomain = null;
        while (rs.next()) {
            long profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
            long profileRunKey = rs.getLong("PROFILE_RUN_KEY");
            long functionKey = rs.getLong("FUNCTION_KEY");
            long rowIdentifier = rs.getLong("ROW_IDENTIFIER");
            long totalRows = rs.getLong("TOTAL_ROWS");
            long satisfiedCount = rs.getLong("SATISFIED_COUNT");
            long dataDomainKey = rs.getLong("DATA_DOMAIN_KEY");
            float satisfiedCountPercent = rs.getFloat("SATISFIED_COUNT_PERCENT");
            long nullCount = rs.getLong("NULL_COUNT");
            float nullCountPercent = rs.getFloat("NULL_COUNT_PERCENT");
            String recordID = rs.getString("RECORD_ID");
            String recordName = rs.getString("RECORD_NAME");
            String connectionName = rs.getString("CONNECTION_NAME");
            String sourceID = rs.getString("SOURCE_ID");
            String sourceName = rs.getString("SOURCE_NAME");
            String fieldName = rs.getString("FIELD_NAME");
            String fieldType = rs.getString("NATIVE_FIELD_TYPE");
            long fieldPrecision = rs.getLong("PRECISION");
            long fieldScale = rs.getLong("SCALE");
            String functionName = rs.getString("FUNCTION_NAME");
            String dataDomainType = rs.getString("DATA_DOMAIN_TYPE");
            String dataDomainID = rs.getString("DATA_DOMAIN_ID");
            String dataDomainName = rs.getString("DATA_DOMAIN_NAME");
            boolean isDataInference = rs.getBoolean("IS_DATA_INFERENCE");
            boolean isMetadataInference = rs.getBoolean("IS_METADATA_INFERENCE");
            if (prevDataDomainKey != dataDomainKey) {
                prevDataDomainKey = dataDomainKey;
                DataDomainMetaDataIdentifier domainMetaDataID = new DataDomainMetaDataIdentifier();
                domainMetaDataID.setDataDomainKey(dataDomainKey);
                dataDomain = (DataDomainMetaData) DataDomainMetaData.ICLASS.create();
                dataDomain.setDataDomainId(dataDomainID);
                dataDomain.setDataDomainName(dataDomainName);
                dataDomain.setDataInference(isDataInference);
                dataDomain.setMetaDataInference(isMetadataInference);
                dataDomain.setProfileVersionKey(profileVersionKey);
                dataDomain.setProfileRunKey(profileRunKey);
                IMFRuntime.getInstance().getIObjectInfo(dataDomain).setIdentity(domainMetaDataID);
                if (null != mapDomainKey2DomainMetaData) {
                    mapDomainKey2DomainMetaData.put(dataDomainKey, dataDomain);
                }
            }
            FunctionResultSummaryIdentifier frsi = new FunctionResultSummaryIdentifier();
            frsi.setProfileVersionKey(profileVersionKey);
            frsi.setProfileRunKey(profileRunKey);
            frsi.setFunctionKey(functionKey);
            frsi.setRowIdentifier(rowIdentifier);

            DataDomainInferenceResultSummary ddirs = (DataDomainInferenceResultSummary) DataDomainInferenceResultSummary.ICLASS.create();
            ddirs.setDataDomainType(dataDomainType);
            ddirs.setSatisfiedCount(satisfiedCount);
            ddirs.setSatisfiedCountPercent(satisfiedCountPercent);
            ddirs.setTotalRows(totalRows);
            ddirs.setDataDomain(dataDomain);
            ddirs.setNullCount(nullCount);
            ddirs.setNullCountPercent(nullCountPercent);
            IMFRuntime.getInstance().getIObjectInfo(ddirs).setIdentity(frsi);

            Date resultSummaryCreationTime = rs.getTimestamp("TIME_CREATED");
            DataDomainResultSummaryDetail ffrsd = (DataDomainResultSummaryDetail) DataDomainResultSummaryDetail.ICLASS.create();
            ffrsd.setProfileVersionKey(profileVersionKey);
            ffrsd.setProfileRunKey(profileRunKey);
            ffrsd.setFunctionKey(functionKey);
            ffrsd.setRowIdentifier(rowIdentifier);
            ffrsd.setResultSummaryCreationTime(resultSummaryCreationTime);
            ffrsd.setSourceID(sourceID);
            ffrsd.setConnectionName(connectionName);
            ffrsd.setRecordID(recordID);
            ffrsd.setSourceName(sourceName);
            ffrsd.setRecordName(recordName);
            ffrsd.setFunctionName(functionName);
            ffrsd.setFieldName(fieldName);
            ffrsd.setFieldType(fieldType);
            ffrsd.setPrecision(fieldPrecision);
            ffrsd.setScale(fieldScale);
            ffrsd.setResultSummary(ddirs);
            results.add(ffrsd);
        }
    }

    /**
     * Loads IDP_DATA_DOMAIN_GRPS rows for every key in the map and attaches them to the matching
     * DataDomainMetaData. Key order comes from the map's key set.
     */
    private void constructDataDomainClusterGroupDetails(Map<Long, DataDomainMetaData> mapDomainKey2DomainMetaData) {
        List<Long> dataDomainKeys = new ArrayList<Long>(mapDomainKey2DomainMetaData.keySet());
        int nDataDomainCount = dataDomainKeys.size();
        // An empty key set returns here, before any session is opened. Past this point the
        // do-while always binds at least one key, so the IN list is never empty.
        if (0 == nDataDomainCount) return;
        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            session = getSession();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            // Query the keys in batches of 100 per IN (...) expression.
            int startIndex = 0;
            int endIndex = 0;
            do {
                // Each batch ends at whichever comes first, the key count or start plus 100. For
                // example, 250 keys give batches [0,100), [100,200) and [200,250), so the last IN
                // list holds 50 placeholders.
                endIndex = nDataDomainCount < startIndex + 100 ? nDataDomainCount : startIndex + 100;
                int nSubDataDomainCount = endIndex - startIndex;
                String strDataDomainKeysParameter = "?";
                for (int i = 1; i < nSubDataDomainCount; i++) {
                    strDataDomainKeysParameter += ",?";
                }
                // The schema prefix comes from defaultTargetConnection and goes straight before
                // the table name. Key values are bound as parameters, not inserted into the SQL
                // text.
                String sqlQuery = String.format("SELECT * FROM %1$sIDP_DATA_DOMAIN_GRPS WHERE DATA_DOMAIN_KEY IN(%2$s) ORDER BY DATA_DOMAIN_KEY, DATA_DOMAIN_GROUP_NAME", schemaName, strDataDomainKeysParameter);
                stmt = session.connection().prepareStatement(sqlQuery);
                for (int j = 0; j < nSubDataDomainCount; j++) {
                    stmt.setLong(1 + j, dataDomainKeys.get(startIndex + j));
                }
                rs = stmt.executeQuery();
                long prevDataDomainKey = -1;
                DataDomainMetaData dataDomain = null;
                while (rs.next()) {
                    long dataDomainKey = rs.getLong("DATA_DOMAIN_KEY");
                    String dataDomainGroupID = rs.getString("DATA_DOMAIN_GROUP_ID");
                    String dataDomainGroupName = rs.getString("DATA_DOMAIN_GROUP_NAME");
                    // The ORDER BY on DATA_DOMAIN_KEY lets one map lookup serve a whole run of
                    // rows with the same key.
                    if (prevDataDomainKey != dataDomainKey) {
                        prevDataDomainKey = dataDomainKey;
                        dataDomain = mapDomainKey2DomainMetaData.get(dataDomainKey);
                    }
                    // Group rows whose key has no entry in the map are skipped.
                    if (null != dataDomain) {
                        DataDomainGroupMetaDataIdentifier ddgmdId = new DataDomainGroupMetaDataIdentifier();
                        ddgmdId.setDataDomainGroupId(dataDomainGroupID);
                        ddgmdId.setDataDomainKey(dataDomainKey);
                        DataDomainGroupMetaData ddgmd = (DataDomainGroupMetaData) DataDomainGroupMetaData.ICLASS.create();
                        ddgmd.setDataDomainGroupName(dataDomainGroupName);
                        IMFRuntime.getInstance().getIObjectInfo(ddgmd).setIdentity(ddgmdId);
                        // Groups are appended to the domain's existing list. Running this twice on
                        // the same map adds every group a second time.
                        dataDomain.getDataDomainGroups().add(ddgmd);
                    }
                }
                // Each batch closes its own result set and statement and then nulls them. The
                // finally block then closes only what a failed batch left open and never closes
                // the same object twice.
                DbUtil.closeResultSet(rs);
                rs = null;
                DbUtil.closeStatement(stmt);
                stmt = null;
                startIndex = endIndex;
            } while (startIndex < nDataDomainCount);
        } catch (SQLException e) {
            // Any JDBC failure in any batch ends the whole load, so domains filled by earlier
            // batches keep only part of their groups.
            throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
        } finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }
    }

    /**
     * Hands out a small integer id for each distinct string, in order of first request.
     */
    private class StringValueHandler {
        private Map<String, Short> valRefMap = new HashMap<String, Short>();
        private short intValIndx;

        public StringValueHandler() {
        }

        public Map<String, Short> getValRefMap() {
            return valRefMap;
        }

        /**
         * Replacing the map does not reset or recompute the counter, so new ids continue from the
         * current count.
         */
        public void setValRefMap(Map<String, Short> valRefMap) {
            this.valRefMap = valRefMap;
        }

        /**
         * The first unseen string gets 1, and later ones get 2, 3 and so on. A repeated string
         * returns its existing id. Because HashMap allows a null key, null also gets an id. After
         * 32767 distinct strings the short counter wraps to -32768.
         */
        public Short getIntValue(String strValue) {
            Short intVal = valRefMap.get(strValue);
            if (intVal == null) {
                intValIndx++;
                valRefMap.put(strValue, intValIndx);
            }
            return valRefMap.get(strValue);
        }

    }
}
