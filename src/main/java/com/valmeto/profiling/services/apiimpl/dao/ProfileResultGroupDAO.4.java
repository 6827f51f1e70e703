package com.valmeto.profiling.services.apiimpl.dao;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.ProfileableRecordIdentifier;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.EntityIdentifier;
import com.valmeto.profiling.services.model.persist.result.EntityResult;
import com.valmeto.profiling.services.model.persist.result.EntityResultSummaryDetail;
import com.valmeto.profiling.services.model.persist.result.EntitySourceDetail;
import com.valmeto.profiling.services.model.persist.result.EntityType;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroup;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupIdentifier;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupSummary;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupType;
import com.valmeto.profiling.services.model.persist.result.ProfileResultGroup;
import com.valmeto.profiling.services.model.persist.result.RecordFunctionResultSummaryDetails;
import com.valmeto.profiling.services.model.persist.result.summary.InterSourceStructureAnalysisResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.PK_FK_AnalysisDetail;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public class ProfileResultGroupDAO {

    private TargetConnectInfo defaultTargetConnection;

    /**
     * Pairs a verified PKFK result with its key fields. Entry i of the parent list is joined to
     * entry i of the child list. The lists start empty and are filled through the getters.
     */
    private final class VerifiedPKFKResultSummaryDetails {
        private RecordFunctionResultSummaryDetails functionResultSummaryDetails;
        private List<String> parentKeyFieldNames = new ArrayList<String>();
        private List<String> childKeyFieldNames = new ArrayList<String>();

        public VerifiedPKFKResultSummaryDetails() {
        }

        public void setFunctionResultSummaryDetails(
                final RecordFunctionResultSummaryDetails functionResultSummaryDetails) {
            this.functionResultSummaryDetails = functionResultSummaryDetails;
        }

        public RecordFunctionResultSummaryDetails getFunctionResultSummaryDetails() {
            return this.functionResultSummaryDetails;
        }

        public List<String> getParentKeyFieldNames() {
            return parentKeyFieldNames;
        }

        public List<String> getChildKeyFieldNames() {
            return childKeyFieldNames;
        }

    }

    /**
     * Pairs a verified entity result with its key fields. Entry i of the parent list is joined to
     * entry i of the child list. The lists start empty and are filled through the getters.
     */
    private final class VerifiedEntityResultSummaryDetails {
        private EntityResultSummaryDetail entityResultSummaryDetail;
        private List<String> parentKeyFieldNames = new ArrayList<String>();
        private List<String> childKeyFieldNames = new ArrayList<String>();

        public VerifiedEntityResultSummaryDetails() {
        }

        public void setFunctionResultSummaryDetails(
                final EntityResultSummaryDetail entityResultSummaryDetail) {
            this.entityResultSummaryDetail = entityResultSummaryDetail;
        }

        public EntityResultSummaryDetail getEntityResultSummaryDetail() {
            return this.entityResultSummaryDetail;
        }

        public List<String> getParentKeyFieldNames() {
            return parentKeyFieldNames;
        }

        public List<String> getChildKeyFieldNames() {
            return childKeyFieldNames;
        }

    }

    /**
     * Returns verified entity result details for the record group, limited to the given
     * profileable records and to successful runs. Any SQLException is rethrown as
     * DataAccessException.
     */
    private List<VerifiedEntityResultSummaryDetails> getLatestVerifiedEntityResultSummaryDetails(
            final long recordGroupID,
            final List<ProfileableRecordIdentifier> uniqueProfileRecordIDs) {
        final List<VerifiedEntityResultSummaryDetails> results = new ArrayList<VerifiedEntityResultSummaryDetails>();
        final int nProfileRecordCount = uniqueProfileRecordIDs.size();
        // An empty ID list returns an empty result without opening a session.
        if (0 == nProfileRecordCount) {
            return results;
        }

        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {
            session = this.getSession();

            final String schemaName = DbUtil
                    .getPrefixWithSchemaName(defaultTargetConnection);

            int startIndex = 0;
            int endIndex = 0;
            // query the profileable record IDs in batches of at most 100
            do {

                // Each pass covers at most 100 IDs. For example, 250 IDs give the ranges [0,100),
                // [100,200) and [200,250), and the loop ends when startIndex reaches 250.
                endIndex = (nProfileRecordCount < (startIndex + 100)) ? nProfileRecordCount
                        : (startIndex + 100);
                final int nSubPRCount = endIndex - startIndex;
                // Builds one placeholder per ID in this batch, such as "?,?,?" for 3 IDs.
                // nSubPRCount is at least 1 because the loop only runs while startIndex <
                // nProfileRecordCount.
                String strPRIDsParameter = "?";

                for (int i = 1; i < nSubPRCount; i++) {
                    strPRIDsParameter = strPRIDsParameter + ",?";
                }

                final String sqlQuery = String
                        .format("SELECT distinct rs.*, pr.TIME_CREATED, cd1.PR_ID, fj.CONDITION_ID, "
                                + "cf.FIELD_KEY, fd.FIELD_NAME FROM %1$sIDP_RIA_RES_SMRY rs, "
                                + "%2$sIDP_PROFILE_RUN pr, %3$sIDP_SOURCE_GROUP_DETAILS_PKFK cd, "
                                + "%4$sIDP_SOURCE_GROUP_DETAILS_PKFK cd1, %5$sIDP_FIELD_VIEW fd, "
                                + "%6$sIDP_FUNCTION_JOIN_CONDITIONS fj, "
                                + "%7$sIDP_JOIN_CONDITION_FIELDS cf, %8$sIDP_RECORD_VIEW rv, "
                                + "%9$sIDP_RECORD_DEFN rd "
                                + "WHERE cd.SOURCE_GROUP_ID=? AND cd.IS_VERIFIED=1 "
                                + "AND cd1.SOURCE_GROUP_ID=? AND cd1.IS_VERIFIED=1 "
                                + "AND cd.PR_ID IN (%10$s) "
                                + "AND cd1.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY "
                                + "AND cd1.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY "
                                + "AND cd1.FUNCTION_KEY=cd.FUNCTION_KEY "
                                + "AND cd1.ROW_IDENTIFIER=cd.ROW_IDENTIFIER "
                                + "AND cd1.PROFILE_VERSION_KEY=rs.PROFILE_VERSION_KEY "
                                + "AND cd1.PROFILE_RUN_KEY=rs.PROFILE_RUN_KEY AND cd1.FUNCTION_KEY=rs.FUNCTION_KEY "
                                + "AND cd1.ROW_IDENTIFIER=rs.ROW_IDENTIFIER "
                                + "AND cd1.PROFILE_VERSION_KEY=pr.PROFILE_VERSION_KEY "
                                + "AND cd1.PROFILE_RUN_KEY=pr.PROFILE_RUN_KEY AND pr.RUN_STATUS='Success' "
                                + "AND cf.FIELD_KEY=fd.FIELD_KEY "
                                + "AND fj.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY "
                                + "AND fj.FUNCTION_KEY=cd1.FUNCTION_KEY "
                                + "AND cf.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY "
                                + "AND cf.FUNCTION_KEY=cd1.FUNCTION_KEY "
                                + "AND cf.CONDITION_ID=fj.CONDITION_ID "
                                + "AND rd.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY "
                                + "AND rv.RECORD_KEY=rd.RECORD_KEY AND rv.DBD_NAME=fd.DBD_NAME "
                                + "AND rv.PR_ID=cd1.PR_ID "
                                + "ORDER BY rs.PROFILE_RUN_KEY, rs.FUNCTION_KEY, cd1.PR_ID, "
                                + "fj.CONDITION_ID, cf.FIELD_KEY", schemaName,
                                schemaName, schemaName, schemaName, schemaName,
                                schemaName, schemaName, schemaName, schemaName,
                                strPRIDsParameter);
                stmt = session.connection().prepareStatement(sqlQuery);

                // Parameters 1 and 2 are the SOURCE_GROUP_ID bindings for cd and cd1. They come
                // before the IN list in the query text, so the profileable record IDs start at
                // index 3. Changing the WHERE order means shifting these indexes too.
                stmt.setLong(1, recordGroupID);
                stmt.setLong(2, recordGroupID);
                for (int j = 0; j < nSubPRCount; j++) {
                    stmt.setString(3 + j,
                            uniqueProfileRecordIDs.get(startIndex + j)
                            .getProfileableRecordID());
                }

                rs = stmt.executeQuery();
                // Rows from every batch are added to the same list. The same result can come back
                // from more than one batch, so duplicates are removed only after all batches are
                // done.
                constructVerifiedEntityResultSummaryDetails(rs, results);
                startIndex = endIndex;

            } while (startIndex < nProfileRecordCount);

        } catch (SQLException e) {
            throw new DataAccessException(e,
                    IdpMsg.CANNOT_FETCHPROFILE_RESULT);
        } finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }
        // Deduplication runs after the result set, statement and session are closed. It works only
        // on the collected objects.
        dedupeVerifiedEntityResultDetails(results);
        return results;
    }

    /**
     * Updates the inferred results in place and returns the same list. refValMap must map each
     * inferred parent and child record int ID to its profileable record ID. An unmapped ID yields
     * null, and that pair is treated as unrelated.
     */
    private List<RecordFunctionResultSummaryDetails> mergeInferredAndVerifiedPKFKClusterDetails(
            final List<RecordFunctionResultSummaryDetails> inferredResults,
            final List<VerifiedPKFKResultSummaryDetails> verifiedResults,
            final Map<Short, String> refValMap) {
        for (int i = 0; i < verifiedResults.size(); i++) {

            final VerifiedPKFKResultSummaryDetails verifiedRes = verifiedResults
                    .get(i);
            RecordFunctionResultSummaryDetails inferredRes = null;

            for (int j = 0; j < inferredResults.size(); j++) {

                inferredRes = inferredResults.get(j);
                if (!isRelatedResultPair(verifiedRes, inferredRes, refValMap)) {
                    continue;
                }

                final RecordFunctionResultSummaryDetails verified = verifiedRes
                        .getFunctionResultSummaryDetails();
                // The verified summary replaces the inferred one only when it comes from a later
                // run. If the inferred run key is equal or newer, nothing is copied.
                if (inferredRes.getProfileRunKey() < verified
                        .getProfileRunKey()) {
                    inferredRes.setVerifiedResultSummary(verified
                            .getResultSummary());
                    inferredRes
                    .setVerifiedResultSummaryCreationTime(verified
                            .getResultSummaryCreationTime());
                }

                // A verified result is applied to the first related inferred result only, even
                // when nothing was copied because the inferred run was newer.
                break;
            }
        }
        return inferredResults;
    }

    private List<EntityResultSummaryDetail> mergeInferredAndVerifiedEntityResultDetails(
            final List<EntityResultSummaryDetail> inferredResults,
            final List<VerifiedEntityResultSummaryDetails> verifiedResults) {
        for (int i = 0; i < verifiedResults.size(); i++) {

            final VerifiedEntityResultSummaryDetails verifiedRes = verifiedResults
                    .get(i);
            EntityResultSummaryDetail inferredRes = null;

            for (int j = 0; j < inferredResults.size(); j++) {

                inferredRes = inferredResults.get(j);
                if (!isRelatedResultPair(verifiedRes, inferredRes)) {
                    continue;
                }

                final EntityResultSummaryDetail verified = verifiedRes
                        .getEntityResultSummaryDetail();
                if (inferredRes.getProfileRunKey() < verified
                        .getProfileRunKey()) {
                    inferredRes.setVerifiedResultSummary(verified
                            .getVerifiedResultSummary());
                    inferredRes
                    .setVerifiedResultSummaryCreationTime(verified
                            .getResultSummaryCreationTime());
                }

                break;
            }
        }
        return inferredResults;
    }


    /**
     * Two results are related when they cover the same parent and child records, in either
     * orientation, and their key fields match position by position.
     */
    private boolean isRelatedResultPair(
            final VerifiedPKFKResultSummaryDetails verifiedRes,
            final RecordFunctionResultSummaryDetails inferredRes,
            final Map<Short, String> refValMap) {
        final RecordFunctionResultSummaryDetails verRes = verifiedRes
                .getFunctionResultSummaryDetails();
        final String verParentPRId = verRes.getParentRecordID();
        final String verChildPRId = verRes.getChildRecordID();
        final String infParentPRId = refValMap.get(inferredRes
                .getParentRecordIntID());
        final String infChildPRId = refValMap.get(inferredRes
                .getChildRecordIntID());
        boolean toggle = false;

        // Record IDs may match with parent and child reversed. In that case the verified key lists
        // are swapped, so they line up with the inferred orientation before the fields are
        // compared.
        if (verParentPRId.equals(infChildPRId)
                && verChildPRId.equals(infParentPRId)) {
            // When parent and child are the same record, the reversed match cannot tell the
            // orientation. No swap is made here, and both orders are tried below instead.
            if (false == verParentPRId.equals(verChildPRId)) {
                toggle = true;
            }

        } else if (!verParentPRId.equals(infParentPRId)
                || !verChildPRId.equals(infChildPRId)) {
            return false;
        }

        // The inferred summary must be an InterSourceStructureAnalysisResultSummary, otherwise
        // this cast throws ClassCastException.
        final List<PK_FK_AnalysisDetail> pkfkDetails = ((InterSourceStructureAnalysisResultSummary) inferredRes
                .getResultSummary()).getSources();
        List<String> verParentKeyFieldNames = verifiedRes
                .getParentKeyFieldNames();
        List<String> verChildKeyFieldNames = verifiedRes
                .getChildKeyFieldNames();

        // The sources list holds one parent and one child entry per key pair. Two key pairs must
        // therefore give exactly 4 sources, and any other count means the pair is unrelated.
        if ((2 * verParentKeyFieldNames.size()) != pkfkDetails.size()) {
            return false;
        }

        if (toggle) {
            verParentKeyFieldNames = verifiedRes.getChildKeyFieldNames();
            verChildKeyFieldNames = verifiedRes.getParentKeyFieldNames();
        }

        boolean bMismatchSeen = keyFieldMismatchSeen(verParentKeyFieldNames,
                verChildKeyFieldNames, pkfkDetails);

        // For a self-referencing pair, a mismatch in one orientation is retried with parent and
        // child keys swapped. The pair is related if either order matches.
        if (bMismatchSeen && verParentPRId.equals(verChildPRId)) {
            bMismatchSeen = keyFieldMismatchSeen(verChildKeyFieldNames,
                    verParentKeyFieldNames, pkfkDetails);
        }

        return (false == bMismatchSeen);
    }

    /**
     * Same matching rules as the PKFK overload, but the record IDs are read directly from the
     * inferred entity result instead of through a reference map.
     */
    private boolean isRelatedResultPair(
            final VerifiedEntityResultSummaryDetails verifiedRes,
            final EntityResultSummaryDetail inferredRes) {

        final EntityResultSummaryDetail verRes = verifiedRes
                .getEntityResultSummaryDetail();
        final String verParentPRId = verRes.getParentRecordID();
        final String verChildPRId = verRes.getChildRecordID();
        final String infParentPRId = inferredRes.getParentRecordID();
        final String infChildPRId = inferredRes.getChildRecordID();

        boolean toggle = false;

        if (verParentPRId.equals(infChildPRId)
                && verChildPRId.equals(infParentPRId)) {
            if (false == verParentPRId.equals(verChildPRId)) {
                toggle = true;
            }

        } else if (!verParentPRId.equals(infParentPRId)
                || !verChildPRId.equals(infChildPRId)) {
            return false;
        }

        final List<PK_FK_AnalysisDetail> pkfkDetails = inferredRes
                .getResultSummary().getSources();
        List<String> verParentKeyFieldNames = verifiedRes
                .getParentKeyFieldNames();
        List<String> verChildKeyFieldNames = verifiedRes
                .getChildKeyFieldNames();

        if ((2 * verParentKeyFieldNames.size()) != pkfkDetails.size()) {
            return false;
        }

        if (toggle) {
            verParentKeyFieldNames = verifiedRes.getChildKeyFieldNames();
            verChildKeyFieldNames = verifiedRes.getParentKeyFieldNames();
        }

        boolean bMismatchSeen = keyFieldMismatchSeen(verParentKeyFieldNames,
                verChildKeyFieldNames, pkfkDetails);

        if (bMismatchSeen && verParentPRId.equals(verChildPRId)) {
            bMismatchSeen = keyFieldMismatchSeen(verChildKeyFieldNames,
                    verParentKeyFieldNames, pkfkDetails);
        }

        return (false == bMismatchSeen);
    }

    // pkfkDetails holds parent and child key fields alternately
    private boolean keyFieldMismatchSeen(
            final List<String> verParentKeyFieldNames,
            final List<String> verChildKeyFieldNames,
            final List<PK_FK_AnalysisDetail> pkfkDetails) {

        // Compares pair i with sources 2i and 2i+1. For example, parent [A,B] and child [X,Y] must
        // match sources [A,X,B,Y]. The child list must be at least as long as the parent list. An
        // empty parent list reports no mismatch.
        for (int i = 0; i < verParentKeyFieldNames.size(); i++) {
            if ((false == verParentKeyFieldNames.get(i).equals(
                    pkfkDetails.get(2 * i).getFieldName()))
                    || (false == verChildKeyFieldNames.get(i).equals(
                            pkfkDetails.get(2 * i + 1).getFieldName()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one record group per run of consecutive rows with the same SOURCE_GROUP_ID, plus one
     * summary per row. Rows must be ordered by SOURCE_GROUP_ID. If one ID is split across separate
     * runs of rows, it produces separate groups. An empty result set leaves clusters unchanged.
     */
    private void constructPKFKClusters(final String parentID, final ResultSet rs,
            final List<ProfileResultGroup> clusters) throws SQLException {

        String clusterName = "";
        String profileTaskID = "";
        String profileableRecordID = "";
        String profileableRecordName = "";
        String connectionName = "";
        String sourceID = "";
        String sourceName = "";
        String sourceType = "";
        int clusterType = 0;
        long profileVersionKey = 0;
        long profileRunKey = 0;
        long currClusterID = 0;
        // The -1 start value makes the first row always open a new group. This assumes no
        // SOURCE_GROUP_ID is -1.
        long prevClusterID = -1;
        ProfileRecordGroup pkfkCluster = null;
        List<ProfileRecordGroupSummary> pkfkClusterSummaries = null;

        while (rs.next()) {
            clusterName = rs.getString("SOURCE_GROUP_NAME");
            clusterType = rs.getInt("TYPE");
            profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
            profileRunKey = rs.getLong("PROFILE_RUN_KEY");
            currClusterID = rs.getLong("SOURCE_GROUP_ID");
            profileTaskID = rs.getString("PT_ID");
            profileableRecordID = rs.getString("PR_ID");
            profileableRecordName = rs.getString("PR_NAME");
            connectionName = rs.getString("CONNECTION_NAME");
            sourceID = rs.getString("SOURCE_ID");
            sourceName = rs.getString("SOURCE_NAME");
            sourceType = rs.getString("SOURCE_TYPE");

            if (prevClusterID != currClusterID) {
                prevClusterID = currClusterID;

                ProfileRecordGroupIdentifier pkfkClusterIdentifier = (ProfileRecordGroupIdentifier) ProfileRecordGroupIdentifier.ICLASS
                        .create();
                pkfkClusterIdentifier.setRecordGroupID(currClusterID);
                pkfkClusterIdentifier.setRecordGroupName(clusterName);
                // Every group built here is tagged "PKFK", whatever its TYPE column holds.
                pkfkClusterIdentifier.setRecordGroupType("PKFK");
                pkfkClusterIdentifier.setParentID(parentID);
                ProfileRecordGroupType type = null;

                // TYPE 0, 1 and 2 are the only mapped values. Any other value leaves the type null
                // when assertions are disabled.
                switch (clusterType) {
                case 0:
                    type = ProfileRecordGroupType.CLUSTER;
                    break;
                case 1:
                    type = ProfileRecordGroupType.STANDALONE;
                    break;
                case 2:
                    type = ProfileRecordGroupType.SELFREFERENCE;
                    break;

                default:
                    assert false;
                }
                pkfkClusterIdentifier.setProfileRecordGroupType(type);

                pkfkCluster = (ProfileRecordGroup) ProfileRecordGroup.ICLASS
                        .create();
                pkfkCluster.setIdentity(pkfkClusterIdentifier);
                ((List) clusters).add(pkfkCluster);

                pkfkClusterSummaries = pkfkCluster.getRecordGroupSummaries();
            }

            ProfileRecordGroupSummary pkfkClusterSummary = (ProfileRecordGroupSummary) ProfileRecordGroupSummary.ICLASS
                    .create();
            pkfkClusterSummary.setProfileVersionKey(profileVersionKey);
            pkfkClusterSummary.setProfileRunKey(profileRunKey);
            pkfkClusterSummary.setProfileTaskID(profileTaskID);
            pkfkClusterSummary.setProfileableRecordID(profileableRecordID);
            pkfkClusterSummary.setProfileableRecordName(profileableRecordName);
            pkfkClusterSummary.setSourceID(sourceID);
            pkfkClusterSummary.setSourceName(sourceName);
            pkfkClusterSummary.setConnectionName(connectionName);
            pkfkClusterSummary.setSourceType(sourceType);
            pkfkClusterSummaries.add(pkfkClusterSummary);
        }
    }

    /**
     * Builds one entity per run of consecutive rows with the same SOURCE_GROUP_ID, plus one source
     * detail per row. Rows must be ordered by SOURCE_GROUP_ID. An empty result set leaves the list
     * unchanged.
     */
    private void constructEntityResults(final String parentID,
            final ResultSet rs, final List<EntityResult> clusters)
            throws SQLException {

        String entityName = "";
        String profileTaskID = "";
        String profileableRecordID = "";
        String profileableRecordName = "";
        String connectionName = "";
        String sourceID = "";
        String sourceName = "";
        int entityType = 0;
        long profileVersionKey = 0;
        long profileRunKey = 0;
        long currEntityID = 0;
        // The -1 start value makes the first row always open a new entity. This assumes no
        // SOURCE_GROUP_ID is -1.
        long prevEntityID = -1;
        EntityResult entityResult = null;
        List<EntitySourceDetail> entitySourceDetails = null;

        while (rs.next()) {
            entityName = rs.getString("SOURCE_GROUP_NAME");
            entityType = rs.getInt("TYPE");
            profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
            profileRunKey = rs.getLong("PROFILE_RUN_KEY");
            currEntityID = rs.getLong("SOURCE_GROUP_ID");
            profileTaskID = rs.getString("PT_ID");
            profileableRecordID = rs.getString("PR_ID");
            profileableRecordName = rs.getString("PR_NAME");
            connectionName = rs.getString("CONNECTION_NAME");
            sourceID = rs.getString("SOURCE_ID");
            sourceName = rs.getString("SOURCE_NAME");

            if (prevEntityID != currEntityID) {
                prevEntityID = currEntityID;

                EntityIdentifier entityIdetifier = (EntityIdentifier) EntityIdentifier.ICLASS
                        .create();
                entityIdetifier.setEntityID(currEntityID);
                entityIdetifier.setEntityName(entityName);
                entityIdetifier.setParentID(parentID);
                EntityType type = null;

                // TYPE 0, 1 and 2 map to entity types. Any other value leaves the type null when
                // assertions are disabled.
                switch (entityType) {
                case 0:
                    type = EntityType.RELATED;
                    break;
                case 1:
                    type = EntityType.STANDALONE;
                    break;
                case 2:
                    type = EntityType.SELF_RELATED;
                    break;
                default:
                    assert false;
                }
                entityIdetifier.setEntityType(type);

                entityResult = (EntityResult) EntityResult.ICLASS.create();
                entityResult.setIdentity(entityIdetifier);
                clusters.add(entityResult);

                entitySourceDetails = entityResult.getEntitySourceDetails();
            }

            EntitySourceDetail entitySourceDetail = (EntitySourceDetail) EntitySourceDetail.ICLASS
                    .create();
            entitySourceDetail.setProfileVersionKey(profileVersionKey);
            entitySourceDetail.setProfileRunKey(profileRunKey);
            entitySourceDetail.setProfileTaskID(profileTaskID);
            entitySourceDetail.setProfileableRecordID(profileableRecordID);
            entitySourceDetail.setProfileableRecordName(profileableRecordName);
            entitySourceDetail.setSourceID(sourceID);
            entitySourceDetail.setSourceName(sourceName);
            entitySourceDetail.setConnectionName(connectionName);
            entitySourceDetails.add(entitySourceDetail);
        }
    }

}
