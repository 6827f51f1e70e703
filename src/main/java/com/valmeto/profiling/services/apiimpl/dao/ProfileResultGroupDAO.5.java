package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.profiling.services.model.persist.result.EntityIdentifier;
import com.valmeto.profiling.services.model.persist.result.EntityResult;
import com.valmeto.profiling.services.model.persist.result.EntityResultSummaryDetail;
import com.valmeto.profiling.services.model.persist.result.EntitySourceDetail;
import com.valmeto.profiling.services.model.persist.result.FunctionResultSummaryDetails;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroup;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupIdentifier;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupSummary;
import com.valmeto.profiling.services.model.persist.result.ProfileResultGroup;
import com.valmeto.profiling.services.model.persist.result.RecordFunctionResultSummaryDetails;
import com.valmeto.profiling.services.model.persist.result.summary.FunctionResultSummaryIdentifier;
import com.valmeto.profiling.services.model.persist.result.summary.InterSourceStructureAnalysisResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.PKFKDetailIdentifier;
import com.valmeto.profiling.services.model.persist.result.summary.PK_FK_AnalysisDetail;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds profiling result objects from JDBC result sets, then sorts, names and de-duplicates them
 * per profile task.
 */
public class ProfileResultGroupDAO {

    // for lookup of strings to short integer values
    private class StringValueHandler {

        // map which stores each string value with its short value
        private Map<String, Short> valRefMap = new HashMap<String, Short>();

        // the last short value handed out
        private short intValIndx;

        public StringValueHandler() {
            super();
        }

        public Map<String, Short> getValRefMap() {
            return valRefMap;
        }

        public void setValRefMap(Map<String, Short> valRefMap) {
            this.valRefMap = valRefMap;
        }

        /**
         * Gets the short value for a string, assigning a new one if needed
         * @param strValue - the string value
         * @return Short - the short value of the string
         */
        public Short getIntValue(String strValue) {
            // get the stored short value for the string value
            Short intVal = valRefMap.get(strValue);

            // if not found, then increment the index and store it
            if (intVal == null) {
                // The increment comes before put, so 0 is never handed out.
                intValIndx++;
                valRefMap.put(strValue, intValIndx);
            }

            // get the newly stored or existing short value
            return valRefMap.get(strValue);
        }

    }

    /**
     * Sort the PK-FK clusters within the each task
     * @param clusters
     */
    private void sortClustersWithinEachTask(List<ProfileResultGroup> clusters) {
        // Empty and single-element lists are already in order.
        if (clusters.size() <= 1)
            return;
        Comparator<ProfileResultGroup> comparator = new Comparator<ProfileResultGroup>() {
            String sOthers = "Others";
            @Override
            public int compare(ProfileResultGroup obj1, ProfileResultGroup obj2) {
                ProfileRecordGroup rg1 = (ProfileRecordGroup)obj1;
                ProfileRecordGroup rg2 = (ProfileRecordGroup)obj2;

                String taskID1 = ((ProfileRecordGroupSummary)rg1.getRecordGroupSummaries().get(0)).getProfileTaskID();
                String taskID2 = ((ProfileRecordGroupSummary)rg2.getRecordGroupSummaries().get(0)).getProfileTaskID();
                if (taskID1.equals(taskID2)) {
                    String name1 = rg1.getIdentity().getRecordGroupName();
                    String name2 = rg2.getIdentity().getRecordGroupName();
                    if (name1.startsWith(sOthers))
                        return 1;
                    if (name2.startsWith(sOthers))
                        return -1;

                    int size1 = rg1.getRecordGroupSummaries().size();
                    int size2 = rg2.getRecordGroupSummaries().size();
                    if (size1 < size2)
                        return 1;
                    if (size1 > size2)
                        return -1;
                    return 0;
                } else
                    return taskID1.compareTo(taskID2);
            }
        };
        // Sorts the caller's list in place; setUserFriendlyPKFKClusterNames relies on this
        // grouping by task.
        Collections.sort(clusters, comparator);
    }

    /**
     * Sort the entities within each task
     * @param clusters
     */
    private void sortEntityWithinEachTask(List<EntityResult> clusters) {
        // Empty and single-element lists are already in order.
        if (clusters.size() <= 1)
            return;
        Comparator<EntityResult> comparator = new Comparator<EntityResult>() {
            String sOthers = "Others";
            @Override
            public int compare(EntityResult obj1, EntityResult obj2) {
                EntityResult rg1 = (EntityResult)obj1;
                EntityResult rg2 = (EntityResult)obj2;

                String taskID1 = ((EntitySourceDetail)rg1.getEntitySourceDetails().get(0)).getProfileTaskID();
                String taskID2 = ((EntitySourceDetail)rg2.getEntitySourceDetails().get(0)).getProfileTaskID();
                if (taskID1.equals(taskID2)) {
                    String name1 = rg1.getIdentity().getEntityName();
                    String name2 = rg2.getIdentity().getEntityName();
                    if (name1.startsWith(sOthers))
                        return 1;
                    if (name2.startsWith(sOthers))
                        return -1;

                    int size1 = rg1.getEntitySourceDetails().size();
                    int size2 = rg2.getEntitySourceDetails().size();
                    if (size1 < size2)
                        return 1;
                    if (size1 > size2)
                        return -1;
                    return 0;
                } else
                    return taskID1.compareTo(taskID2);
            }
        };
        // Sorts the caller's list in place, grouping entities by task for the naming step.
        Collections.sort(clusters, comparator);
    }

    /**
     * foreach profile task, name the PK-FK clusters with [Entity_n]; clusters
     * whose name starts with Others are simply named Others
     * @param clusters
     */
    private void setUserFriendlyPKFKClusterNames(List<ProfileResultGroup> clusters) {
        String sSourceGroup = "Entity";
        String sOthers = "Others";
        String separator = "_";
        String prevProfileTaskID = "";
        int nClusterIndex = 1;
        // The list is expected to be sorted by task, so that each task's groups are contiguous;
        // numbering restarts at 1 every time the task ID changes. For example, task A with three
        // groups, one named Others, and task B with one group give Entity_1, Entity_2, Others,
        // Entity_1.
        for (ProfileResultGroup resultGroup : clusters) {
            ProfileRecordGroup pkfkCluster = (ProfileRecordGroup)resultGroup;
            String profileTaskID = "";
            if (pkfkCluster.hasRecordGroupSummaries()) {
                profileTaskID = ((ProfileRecordGroupSummary)pkfkCluster.getRecordGroupSummaries().get(0)).getProfileTaskID();
            }

            // start a new series of source names if this is a new set for a different profile task
            if (!profileTaskID.isEmpty() && !profileTaskID.equals(prevProfileTaskID)) {
                prevProfileTaskID = profileTaskID;
                nClusterIndex = 1;
            }

            ProfileRecordGroupIdentifier clusterIdentifier = pkfkCluster.getIdentity();
            StringBuilder sb = new StringBuilder();
            // Any name starting with Others is collapsed to exactly Others, so "Others_2" becomes
            // "Others". Such groups do not use up a number.
            if (clusterIdentifier.getRecordGroupName().startsWith("Others")) {
                sb.append(sOthers);
                clusterIdentifier.setRecordGroupName(sb.toString());
            } else {
                String sourceGroupName = sSourceGroup + separator + nClusterIndex++;
                clusterIdentifier.setRecordGroupName(sourceGroupName);
            }
        }
    }

    /**
     * foreach profile task, name the entities with [Entity_n]; entities
     * whose name starts with Others are simply named Others
     * @param clusters
     */
    private void setUserFriendlyEntityNames(List<EntityResult> clusters) {
        String sSourceGroup = "Entity";
        String sOthers = "Others";
        String separator = "_";
        String prevProfileTaskID = "";
        int nClusterIndex = 1;
        for (EntityResult resultGroup : clusters) {
            EntityResult pkfkCluster = (EntityResult)resultGroup;
            String profileTaskID = "";
            if (pkfkCluster.hasEntitySourceDetails()) {
                profileTaskID = ((EntitySourceDetail)pkfkCluster.getEntitySourceDetails().get(0)).getProfileTaskID();
            }

            // start a new series of source names if this is a new set for a different profile task
            if (!profileTaskID.isEmpty() && !profileTaskID.equals(prevProfileTaskID)) {
                prevProfileTaskID = profileTaskID;
                nClusterIndex = 1;
            }

            EntityIdentifier clusterIdentifier = pkfkCluster.getIdentity();
            StringBuilder sb = new StringBuilder();
            // Same rule as for clusters: a name starting with Others becomes exactly Others and
            // does not use up a number.
            if (clusterIdentifier.getEntityName().startsWith("Others")) {
                sb.append(sOthers);
                clusterIdentifier.setEntityName(sb.toString());
            } else {
                String sourceGroupName = sSourceGroup + separator + nClusterIndex++;
                clusterIdentifier.setEntityName(sourceGroupName);
            }
        }
    }

    /**
     * Constructs the collection of PK-FK cluster details from the ResultSet.
     * @param rs - the ResultSet
     * @param results - the collection of PK-FK cluster details
     * @param stringValueHandler - maps the string values to short values
     * @throws SQLException
     */
    private void constructPKFKClusterDetails(ResultSet rs, List<RecordFunctionResultSummaryDetails> results,
        StringValueHandler stringValueHandler) throws SQLException {
        long prevRowId = -1;
        int resRowCount = 0;
        RecordFunctionResultSummaryDetails rfrsd = null;
        InterSourceStructureAnalysisResultSummary issars = null;
        PK_FK_AnalysisDetail pkfkad = null;
        // Rows must arrive grouped by ROW_IDENTIFIER: the first row of each group is read as the
        // parent side and the second as the child side. A detail enters results only when its
        // second row is seen, so a row identifier with a single row never reaches results.
        while (rs.next()) {
            // intern() lets repeated ids and names share one String instance. RECORD_ID,
            // SOURCE_ID, RECORD_NAME, SOURCE_NAME and FIELD_NAME must be non-null, because
            // intern() is called on them unguarded; only CONNECTION_NAME is checked.
            String recordId = rs.getString("RECORD_ID").intern();
            String sourceId = rs.getString("SOURCE_ID").intern();
            String recordName = rs.getString("RECORD_NAME").intern();
            String sourceName = rs.getString("SOURCE_NAME").intern();
            String connectionName = null;
            if (rs.getString("CONNECTION_NAME") != null) {
                connectionName = rs.getString("CONNECTION_NAME").intern();
            }
            long profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
            long profileRunKey = rs.getLong("PROFILE_RUN_KEY");
            long functionKey = rs.getLong("FUNCTION_KEY");
            long rowIdentifier = rs.getLong("ROW_IDENTIFIER");
            long sequenceNumber = rs.getLong("SEQ_NUMBER");
            String fieldName = rs.getString("FIELD_NAME").intern();
            long fieldPosition = rs.getLong("FIELD_POSITION");
            boolean isSourcePK = rs.getBoolean("IS_SOURCE_PK");

            // create and populate the PK_FK Analysis
            pkfkad = (PK_FK_AnalysisDetail)PK_FK_AnalysisDetail.ICLASS.create();
            pkfkad.setFieldName(fieldName);
            pkfkad.setFieldPosition(fieldPosition);
            pkfkad.setIsSourcePK(isSourcePK);

            // All strings share one handler, so ids, names and relation types draw from one
            // numbering. The same source id always yields the same short, so the detail and its
            // identifier below agree.
            pkfkad.setSourceIntId(stringValueHandler.getIntValue(sourceId));

            // set the PKFK Detail identifier
            PKFKDetailIdentifier pkfkdi = new PKFKDetailIdentifier();
            pkfkdi.setProfileVersionKey(profileVersionKey);
            pkfkdi.setProfileRunKey(profileRunKey);
            pkfkdi.setFunctionKey(functionKey);
            pkfkdi.setRowIdentifier(rowIdentifier);
            pkfkdi.setSequenceNumber(sequenceNumber);
            pkfkdi.setSourceIntId(stringValueHandler.getIntValue(sourceId));
            IMFRuntime.getInstance().getIObjectInfo(pkfkad).setIdentity(pkfkdi);

            // reset the row count if there is a new row
            if (prevRowId != rowIdentifier) {
                prevRowId = rowIdentifier;
                resRowCount = 0;
            }

            // only the first 2 rows are important for the result summary detail
            if (resRowCount < 2) {
                // if it's the first row then create the result summary detail object
                if (0 == resRowCount) {
                    // get the other columns for the function result detail object
                    Date resultSummaryCreationTime = rs.getTimestamp("TIME_CREATED");

                    String relationType = rs.getString("RELATION_TYPE").intern();

                    float estParentContainmentPercent = rs.getFloat("EST_PARENT_CONTAINMENT_PERCENT");
                    float estChildContainmentPercent = rs.getFloat("EST_CHILD_CONTAINMENT_PERCENT");
                    float estParentUnmatchedPercent = rs.getFloat("EST_PARENT_UNMATCHED_PERCENT");
                    float estChildUnmatchedPercent = rs.getFloat("EST_CHILD_UNMATCHED_PERCENT");
                    float estParentNullPercent = rs.getFloat("EST_PARENT_NULL_PERCENT");
                    float estChildNullPercent = rs.getFloat("EST_CHILD_NULL_PERCENT");
                    float estOverlapPercent = rs.getFloat("EST_OVERLAP_PERCENT");

                    long parentRowCount = rs.getLong("TOTAL_ROWS_IN_PARENT");
                    long childRowCount = rs.getLong("TOTAL_ROWS_IN_CHILD");

                    // create the inter source structure analysis result summary
                    issars =
                            (InterSourceStructureAnalysisResultSummary)InterSourceStructureAnalysisResultSummary.ICLASS.create();
                    issars.setRelationIntType(stringValueHandler.getIntValue(relationType));
                    issars.setEstParentContainmentPercent(estParentContainmentPercent);
                    issars.setEstChildContainmentPercent(estChildContainmentPercent);
                    issars.setEstParentUnmatchedPercent(estParentUnmatchedPercent);
                    issars.setEstChildUnmatchedPercent(estChildUnmatchedPercent);
                    issars.setEstParentNullPercent(estParentNullPercent);
                    issars.setEstChildNullPercent(estChildNullPercent);
                    issars.setEstOverlapPercent(estOverlapPercent);
                    issars.setParentRowCount(parentRowCount);
                    issars.setChildRowCount(childRowCount);

                    // set the inter source structure analysis result summary identifier
                    FunctionResultSummaryIdentifier frsi = new FunctionResultSummaryIdentifier();
                    frsi.setProfileVersionKey(profileVersionKey);
                    frsi.setProfileRunKey(profileRunKey);
                    frsi.setFunctionKey(functionKey);
                    frsi.setRowIdentifier(rowIdentifier);
                    IMFRuntime.getInstance().getIObjectInfo(issars).setIdentity(frsi);

                    // create the record function result summary detail object
                    rfrsd =
                            (RecordFunctionResultSummaryDetails)RecordFunctionResultSummaryDetails.ICLASS.create();
                    rfrsd.setProfileVersionKey(profileVersionKey);
                    rfrsd.setProfileRunKey(profileRunKey);
                    rfrsd.setFunctionKey(functionKey);
                    rfrsd.setRowIdentifier(rowIdentifier);
                    rfrsd.setResultSummaryCreationTime(resultSummaryCreationTime);
                    rfrsd.setParentRecordIntID(stringValueHandler.getIntValue(recordId));
                    rfrsd.setParentSourceIntID(stringValueHandler.getIntValue(sourceId));
                    rfrsd.setParentRecordIntName(stringValueHandler.getIntValue(recordName));
                    rfrsd.setParentSourceIntName(stringValueHandler.getIntValue(sourceName));
                    // A null connection name is a valid HashMap key, so it is given its own short
                    // value like any other string.
                    rfrsd.setParentSourceConnectionIntName(stringValueHandler.getIntValue(connectionName));
                } else {
                    // add the child record to the result summary detail
                    rfrsd.setChildRecordIntID(stringValueHandler.getIntValue(recordId));
                    rfrsd.setChildSourceIntID(stringValueHandler.getIntValue(sourceId));
                    rfrsd.setChildRecordIntName(stringValueHandler.getIntValue(recordName));
                    rfrsd.setChildSourceIntName(stringValueHandler.getIntValue(sourceName));
                    rfrsd.setChildSourceConnectionIntName(stringValueHandler.getIntValue(connectionName));
                    // The summary is shared by reference, so field details from later rows of the
                    // same row identifier still reach it after the detail has been added.
                    rfrsd.setResultSummary(issars);
                    results.add(rfrsd);
                }
                resRowCount++;
            }
            // add the PK_FK Analysis object to the PK_FK List
            if (null != issars) {
                issars.getSources().add(pkfkad);
            }

        }
    }


    /**
     * Constructs the collection of entity result details from the ResultSet.
     * @param rs - the ResultSet
     * @param results - the collection of entity result details
     * @throws SQLException
     */
    private void constructEntityResultDetails(ResultSet rs, List<EntityResultSummaryDetail> results) throws SQLException {
        // Same grouping rules as constructPKFKClusterDetails, but strings are stored as read
        // instead of being mapped to short values.
        long prevRowId = -1;
        int resRowCount = 0;
        EntityResultSummaryDetail entityResultSummaryDetail = null;
        InterSourceStructureAnalysisResultSummary issars = null;
        PK_FK_AnalysisDetail pkfkad = null;
        while (rs.next()) {
            String recordId = rs.getString("RECORD_ID");
            String sourceId = rs.getString("SOURCE_ID");
            String recordName = rs.getString("RECORD_NAME");
            String sourceName = rs.getString("SOURCE_NAME");
            String connectionName = rs.getString("CONNECTION_NAME");
            long profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
            long profileRunKey = rs.getLong("PROFILE_RUN_KEY");
            long functionKey = rs.getLong("FUNCTION_KEY");
            long rowIdentifier = rs.getLong("ROW_IDENTIFIER");
            long sequenceNumber = rs.getLong("SEQ_NUMBER");
            String fieldName = rs.getString("FIELD_NAME");
            long fieldPosition = rs.getLong("FIELD_POSITION");
            boolean isSourcePK = rs.getBoolean("IS_SOURCE_PK");

            // create and populate the PK_FK Analysis
            pkfkad = (PK_FK_AnalysisDetail)PK_FK_AnalysisDetail.ICLASS.create();
            pkfkad.setFieldName(fieldName);
            pkfkad.setFieldPosition(fieldPosition);
            pkfkad.setIsSourcePK(isSourcePK);

            pkfkad.setSourceId(sourceId);

            // set the PKFK Detail identifier
            PKFKDetailIdentifier pkfkdi = new PKFKDetailIdentifier();
            pkfkdi.setProfileVersionKey(profileVersionKey);
            pkfkdi.setProfileRunKey(profileRunKey);
            pkfkdi.setFunctionKey(functionKey);
            pkfkdi.setRowIdentifier(rowIdentifier);
            pkfkdi.setSequenceNumber(sequenceNumber);
            pkfkdi.setSourceId(sourceId);
            IMFRuntime.getInstance().getIObjectInfo(pkfkad).setIdentity(pkfkdi);

            // reset the row count if there is a new row
            if (prevRowId != rowIdentifier) {
                prevRowId = rowIdentifier;
                resRowCount = 0;
            }

            // only the first 2 rows are important for the result summary detail
            if (resRowCount < 2) {
                // if it's the first row then create the result summary detail object
                if (0 == resRowCount) {
                    // get the other columns for the function result detail object
                    Date resultSummaryCreationTime = rs.getTimestamp("TIME_CREATED");

                    String relationType = rs.getString("RELATION_TYPE");

                    float estParentContainmentPercent = rs.getFloat("EST_PARENT_CONTAINMENT_PERCENT");
                    float estChildContainmentPercent = rs.getFloat("EST_CHILD_CONTAINMENT_PERCENT");
                    float estParentUnmatchedPercent = rs.getFloat("EST_PARENT_UNMATCHED_PERCENT");
                    float estChildUnmatchedPercent = rs.getFloat("EST_CHILD_UNMATCHED_PERCENT");
                    float estParentNullPercent = rs.getFloat("EST_PARENT_NULL_PERCENT");
                    float estChildNullPercent = rs.getFloat("EST_CHILD_NULL_PERCENT");
                    float estOverlapPercent = rs.getFloat("EST_OVERLAP_PERCENT");

                    long parentRowCount = rs.getLong("TOTAL_ROWS_IN_PARENT");
                    long childRowCount = rs.getLong("TOTAL_ROWS_IN_CHILD");

                    // create the inter source structure analysis result summary
                    issars =
                            (InterSourceStructureAnalysisResultSummary)InterSourceStructureAnalysisResultSummary.ICLASS.create();
                    issars.setRelationType(relationType);
                    issars.setEstParentContainmentPercent(estParentContainmentPercent);
                    issars.setEstChildContainmentPercent(estChildContainmentPercent);
                    issars.setEstParentUnmatchedPercent(estParentUnmatchedPercent);
                    issars.setEstChildUnmatchedPercent(estChildUnmatchedPercent);
                    issars.setEstParentNullPercent(estParentNullPercent);
                    issars.setEstChildNullPercent(estChildNullPercent);
                    issars.setEstOverlapPercent(estOverlapPercent);
                    issars.setParentRowCount(parentRowCount);
                    issars.setChildRowCount(childRowCount);

                    // set the inter source structure analysis result summary identifier
                    FunctionResultSummaryIdentifier frsi = new FunctionResultSummaryIdentifier();
                    frsi.setProfileVersionKey(profileVersionKey);
                    frsi.setProfileRunKey(profileRunKey);
                    frsi.setFunctionKey(functionKey);
                    frsi.setRowIdentifier(rowIdentifier);
                    IMFRuntime.getInstance().getIObjectInfo(issars).setIdentity(frsi);

                    // create the entity result summary detail object
                    entityResultSummaryDetail =
                            (EntityResultSummaryDetail)EntityResultSummaryDetail.ICLASS.create();
                    entityResultSummaryDetail.setProfileVersionKey(profileVersionKey);
                    entityResultSummaryDetail.setProfileRunKey(profileRunKey);
                    entityResultSummaryDetail.setFunctionKey(functionKey);
                    entityResultSummaryDetail.setRowIdentifier(rowIdentifier);
                    entityResultSummaryDetail.setResultSummaryCreationTime(resultSummaryCreationTime);
                    entityResultSummaryDetail.setParentRecordID(recordId);
                    entityResultSummaryDetail.setParentSourceID(sourceId);
                    entityResultSummaryDetail.setParentRecordName(recordName);
                    entityResultSummaryDetail.setParentSourceName(sourceName);
                    entityResultSummaryDetail.setParentSourceConnectionName(connectionName);

                } else {
                    // add the child record to the result summary detail
                    entityResultSummaryDetail.setChildRecordID(recordId);
                    entityResultSummaryDetail.setChildSourceID(sourceId);
                    entityResultSummaryDetail.setChildRecordName(recordName);
                    entityResultSummaryDetail.setChildSourceName(sourceName);
                    entityResultSummaryDetail.setChildSourceConnectionName(connectionName);
                    entityResultSummaryDetail.setResultSummary(issars);
                    results.add(entityResultSummaryDetail);
                }
                resRowCount++;
            }
            // add the PK_FK Analysis object to the PK_FK List
            if (null != issars) {
                issars.getSources().add(pkfkad);
            }

        }
    }

    /**
     * De-duplicates PK-FK cluster details
     * @param results - the collection of PK-FK cluster details
     */
    private void dedupePKFKClusterDetails(List<RecordFunctionResultSummaryDetails> results) {
        int resultsCount = results.size();
        // Lists with zero or one entry return here, so the later call is skipped for them.
        if (resultsCount <= 1) {
            return;
        }
        // Entries are compared only by row identifier, so entries with the same row identifier
        // count as duplicates whatever their other fields hold.
        final class PKFKSummaryDetailsComparator implements Comparator<FunctionResultSummaryDetails> {
            @Override
            public int compare(FunctionResultSummaryDetails o1, FunctionResultSummaryDetails o2) {
                long rowId1 = o1.getRowIdentifier();
                long rowId2 = o2.getRowIdentifier();
                if (rowId1 < rowId2)
                    return -1;
                if (rowId1 > rowId2)
                    return 1;
                return 0;
            }
        }

        PKFKSummaryDetailsComparator comparator = new PKFKSummaryDetailsComparator();
        Collections.sort(results, comparator);

        // drop entries with the same row identifier as their predecessor
        for (int i = 0; i < resultsCount - 1;) {
            if (0 == comparator.compare(results.get(i), results.get(i + 1))) {
                results.remove(i + 1);
                resultsCount--;
            } else {
                i++;
            }
        }

        dedupePKPKEntries(results);
    }
}
