package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.profiling.services.model.persist.result.EntityResultSummaryDetail;
import com.valmeto.profiling.services.model.persist.result.RecordFunctionResultSummaryDetails;
import com.valmeto.profiling.services.model.persist.result.summary.FunctionResultSummaryIdentifier;
import com.valmeto.profiling.services.model.persist.result.summary.InterSourceStructureAnalysisResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.PK_FK_AnalysisDetail;
import com.valmeto.profiling.services.model.persist.result.summary.ReferentialIntegrityAnalysisResultSummary;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProfileResultGroupDAO  {

    /**
     * Pairs a PK-FK result detail with the parent and child key field names gathered from its
     * rows. The lists are created empty so the populate step can append to them directly.
     */
    private final class VerifiedPKFKResultSummaryDetails {

	    private RecordFunctionResultSummaryDetails functionResultSummaryDetails;
	    private List<String> parentKeyFieldNames;
	    private List<String> childKeyFieldNames;

	    public VerifiedPKFKResultSummaryDetails() {
		    parentKeyFieldNames = new ArrayList<String>();
		    childKeyFieldNames = new ArrayList<String>();
	    }

	    public void setFunctionResultSummaryDetails(
			    RecordFunctionResultSummaryDetails functionResultSummaryDetails) {
		    this.functionResultSummaryDetails = functionResultSummaryDetails;
	    }

	    public RecordFunctionResultSummaryDetails getFunctionResultSummaryDetails() {
		    return functionResultSummaryDetails;
	    }

	    public List<String> getParentKeyFieldNames() {
		    return parentKeyFieldNames;
	    }

	    public List<String> getChildKeyFieldNames() {
		    return childKeyFieldNames;
	    }
    }
    /**
     * Same holder as VerifiedPKFKResultSummaryDetails, but for an entity result detail.
     */
    private final class VerifiedEntityResultSummaryDetails {

	    private EntityResultSummaryDetail entityResultSummaryDetail;
	    private List<String> parentKeyFieldNames;
	    private List<String> childKeyFieldNames;

	    public VerifiedEntityResultSummaryDetails() {
		    parentKeyFieldNames = new ArrayList<String>();
		    childKeyFieldNames = new ArrayList<String>();
	    }

	    public void setFunctionResultSummaryDetails(
			    EntityResultSummaryDetail entityResultSummaryDetail) {
		    this.entityResultSummaryDetail = entityResultSummaryDetail;
	    }

	    public EntityResultSummaryDetail getEntityResultSummaryDetail() {
		    return entityResultSummaryDetail;
	    }

	    public List<String> getParentKeyFieldNames() {
		    return parentKeyFieldNames;
	    }

	    public List<String> getChildKeyFieldNames() {
		    return childKeyFieldNames;
	    }
    }
    /**
     * Same PK-PK pairing rule as dedupePKPKEntries, applied to entity details.
     */
    private void dedupeEntityDetailEntries(List<EntityResultSummaryDetail> results) {
        List<EntityResultSummaryDetail> pkpkEntries = new ArrayList<EntityResultSummaryDetail>();
        for (EntityResultSummaryDetail frsd : results) {
            InterSourceStructureAnalysisResultSummary issars = frsd.getResultSummary();
            if (issars.getRelationType().equals("PK-PK")) {
                pkpkEntries.add(frsd);
            }
        }
        if (pkpkEntries.size() < 2) {
            return;
        }
        List<EntityResultSummaryDetail> pkpkEntriesToBeRemoved = new ArrayList<EntityResultSummaryDetail>(pkpkEntries.size() / 2);
        for (int i = 0; i < pkpkEntries.size(); i++) {
            if (!pkpkEntriesToBeRemoved.contains(pkpkEntries.get(i))) {
                InterSourceStructureAnalysisResultSummary issaOuter = pkpkEntries.get(i).getResultSummary();
                for (int j = i + 1; j < pkpkEntries.size(); j++) {
                    InterSourceStructureAnalysisResultSummary issaInner = pkpkEntries.get(j).getResultSummary();
                    if (isRelatedPKPKRelationships(issaOuter, issaInner)) {
                        pkpkEntriesToBeRemoved.add(pkpkEntries.get(j));
                        break;
                    }
                }
            }
        }
        if (0 < pkpkEntriesToBeRemoved.size()) {
            results.removeAll(pkpkEntriesToBeRemoved);
        }
    }
    /**
     * Only entries whose relation type is "PK-PK" take part, and the relation type must be
     * non-null. Fewer than two such entries leaves results unchanged.
     */
    private void dedupePKPKEntries(List<RecordFunctionResultSummaryDetails> results) {
        List<RecordFunctionResultSummaryDetails> pkpkEntries = new ArrayList<RecordFunctionResultSummaryDetails>();
        for (RecordFunctionResultSummaryDetails frsd : results) {
            InterSourceStructureAnalysisResultSummary issars = (InterSourceStructureAnalysisResultSummary) frsd.getResultSummary();
            if (issars.getRelationType().equals("PK-PK")) {
                pkpkEntries.add(frsd);
            }
        }
        if (pkpkEntries.size() < 2) {
            return;
        }
        // Size is only an initial capacity; the list grows if more entries are marked.
        List<RecordFunctionResultSummaryDetails> pkpkEntriesToBeRemoved = new ArrayList<RecordFunctionResultSummaryDetails>(pkpkEntries.size() / 2);
        // Each surviving entry removes at most one later related entry, the first it finds
        // (break). Example: with A, B and C all related, A removes B, B is skipped, and C has no
        // later partner, so A and C remain.
        for (int i = 0; i < pkpkEntries.size(); i++) {
            if (!pkpkEntriesToBeRemoved.contains(pkpkEntries.get(i))) {
                InterSourceStructureAnalysisResultSummary issaOuter = (InterSourceStructureAnalysisResultSummary) pkpkEntries.get(i).getResultSummary();
                for (int j = i + 1; j < pkpkEntries.size(); j++) {
                    InterSourceStructureAnalysisResultSummary issaInner = (InterSourceStructureAnalysisResultSummary) pkpkEntries.get(j).getResultSummary();
                    if (isRelatedPKPKRelationships(issaOuter, issaInner)) {
                        pkpkEntriesToBeRemoved.add(pkpkEntries.get(j));
                        break;
                    }
                }
            }
        }
        if (0 < pkpkEntriesToBeRemoved.size()) {
            results.removeAll(pkpkEntriesToBeRemoved);
        }
    }
    /**
     * Two relationships are related when they have the same number of sources and every source in
     * rel1 has a match in rel2 on both source id and field name, in any order. Matching checks
     * membership, not counts. Example: (s1,a),(s2,b) and (s2,b),(s1,a) are related.
     */
    private boolean isRelatedPKPKRelationships(
            InterSourceStructureAnalysisResultSummary rel1, InterSourceStructureAnalysisResultSummary rel2) {
        List<PK_FK_AnalysisDetail> details1 = rel1.getSources();
        List<PK_FK_AnalysisDetail> details2 = rel2.getSources();
        if (details1.size() != details2.size()) {
            return false;
        }
        for (PK_FK_AnalysisDetail ad1 : details1) {
            boolean bMatchFound = false;
            for (PK_FK_AnalysisDetail ad2 : details2) {
                if (ad1.getSourceId().equals(ad2.getSourceId())
                        && ad1.getFieldName().equals(ad2.getFieldName())) {
                    bMatchFound = true;
                    break;
                }
            }
            if (false == bMatchFound) {
                return false;
            }
        }
        return true;
    }
    /**
     * Removes entries that share a row identifier, then removes paired PK-PK entries. Lists of
     * zero or one entry are left as they are.
     */
    private void dedupeEntityResultDetails(List<EntityResultSummaryDetail> results) {
        int resultsCount = results.size();
        if (resultsCount <= 1) {
            return;
        }
        final class PKFKSummaryDetailsComparator implements Comparator<EntityResultSummaryDetail> {
            /**
             * Compares with explicit tests rather than subtracting, so row identifiers far apart
             * cannot overflow into a wrong sign.
             */
            @Override
            public int compare(EntityResultSummaryDetail o1, EntityResultSummaryDetail o2) {
                long rowId1 = o1.getRowIdentifier();
                long rowId2 = o2.getRowIdentifier();
                if (rowId1 < rowId2) {
                    return -1;
                }
                if (rowId1 > rowId2) {
                    return 1;
                }
                return 0;
            }
        }
        PKFKSummaryDetailsComparator comparator = new PKFKSummaryDetailsComparator();
        // Collections.sort is stable, so among entries with the same row identifier the one that
        // came first in the input is the one kept below.
        Collections.sort(results, comparator);
        // remove duplicates from the sorted list
        for (int i = 0; i < resultsCount - 1;) {
            if (0 == comparator.compare(results.get(i), results.get(i + 1))) {
                results.remove(i + 1);
                --resultsCount;
            } else {
                ++i;
            }
        }
        // Runs after the row-identifier pass, so PK-PK pairing only sees entries that survived it.
        dedupeEntityDetailEntries(results);
    }
    /**
     * Builds one result per run of rows with the same FUNCTION_KEY and appends it to results. The
     * caller's list is only added to.
     */
    private void constructVerifiedPKFKClusterDetails(ResultSet rs,
            List<VerifiedPKFKResultSummaryDetails> results)
                    throws SQLException {
        long prevFuncKey = -1;
        VerifiedPKFKResultSummaryDetails result = null;
        RecordFunctionResultSummaryDetails resultDetails = null;
        Map<String, List<String>> recordConditions = new HashMap<String, List<String>>();
        // Rows must arrive grouped by FUNCTION_KEY. A new key value starts a new result, so a key
        // that reappears after another key yields a second, separate result.
        while (rs.next()) {
            long functionKey = rs.getLong("FUNCTION_KEY");
            // prevFuncKey starts at -1 so the first row always opens a group. The flush before it
            // is harmless on that row because the map is still empty and the null result is never
            // touched.
            if (prevFuncKey != functionKey) {
                prevFuncKey = functionKey;
                // Flushes the collected PR_ID/FIELD_NAME rows into the previous group's result
                // before this row's result replaces it.
                populateVerificationResult(recordConditions, result);
                long profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
                long profileRunKey = rs.getLong("PROFILE_RUN_KEY");
                long rowIdentifier = rs.getLong("ROW_IDENTIFIER");
                long parentUnmatchedRows = rs.getLong("UNMATCHED_ROWS_IN_PARENT");
                long parentNullCount = rs.getLong("NULL_COUNT_IN_PARENT");
                String parentSourceName = rs.getString("PARENT_SOURCE_NAME");
                long parentTotalRows = rs.getLong("TOTAL_ROWS_IN_PARENT");
                long childUnmatchedRows = rs.getLong("UNMATCHED_ROWS_IN_CHILD");
                long childNullCount = rs.getLong("NULL_COUNT_IN_CHILD");
                String childSourceName = rs.getString("CHILD_SOURCE_NAME");
                long childTotalRows = rs.getLong("TOTAL_ROWS_IN_CHILD");
                float parentUnmatchedRowsPercent = rs.getFloat("PARENT_UNMATCHEDROWS_PERCENT");
                float childUnmatchedRowsPercent = rs.getFloat("CHILD_UNMATCHEDROWS_PERCENT");
                float parentNullPercent = rs.getFloat("PARENT_NULL_PERCENT");
                float childNullPercent = rs.getFloat("CHILD_NULL_PERCENT");
                long joinedRows = rs.getLong("JOINED_ROWS");
                // JDBC returns 0 from getLong/getFloat for SQL NULL, but null from getTimestamp.
                Date resultSummaryCreationTime = rs.getTimestamp("TIME_CREATED");
                ReferentialIntegrityAnalysisResultSummary joinDetails =
                        (ReferentialIntegrityAnalysisResultSummary) ReferentialIntegrityAnalysisResultSummary.ICLASS.create();
                joinDetails.setParentNullCount(parentNullCount);
                joinDetails.setParentNullPercent(parentNullPercent);
                joinDetails.setParentSourceName(parentSourceName);
                joinDetails.setParentTotalRows(parentTotalRows);
                joinDetails.setParentUnmatchedRows(parentUnmatchedRows);
                joinDetails.setParentUnmatchedRowsPercent(parentUnmatchedRowsPercent);
                joinDetails.setChildNullCount(childNullCount);
                joinDetails.setChildNullPercent(childNullPercent);
                joinDetails.setChildSourceName(childSourceName);
                joinDetails.setChildTotalRows(childTotalRows);
                joinDetails.setChildUnmatchedRows(childUnmatchedRows);
                joinDetails.setChildUnmatchedRowsPercent(childUnmatchedRowsPercent);
                joinDetails.setJoinedRows(joinedRows);
                FunctionResultSummaryIdentifier frsi = new FunctionResultSummaryIdentifier();
                frsi.setProfileVersionKey(profileVersionKey);
                frsi.setProfileRunKey(profileRunKey);
                frsi.setFunctionKey(functionKey);
                frsi.setRowIdentifier(rowIdentifier);
                // The summary's identity uses the same four keys that are set on resultDetails
                // below.
                IMFRuntime.getInstance().getIObjectInfo(joinDetails).setIdentity(
                                frsi);
                resultDetails =
                        (RecordFunctionResultSummaryDetails) RecordFunctionResultSummaryDetails.ICLASS.create();
                resultDetails.setProfileVersionKey(profileVersionKey);
                resultDetails.setProfileRunKey(profileRunKey);
                resultDetails.setFunctionKey(functionKey);
                resultDetails.setRowIdentifier(rowIdentifier);
                resultDetails.setResultSummaryCreationTime(resultSummaryCreationTime);
                resultDetails.setResultSummary(joinDetails);
                result = new VerifiedPKFKResultSummaryDetails();
                result.setFunctionResultSummaryDetails(resultDetails);
                results.add(result);
            }
            // Every row, including the one that opened the group, contributes one field name under
            // its PR_ID. The order of rows within a group fixes the order of the field lists.
            String profileableRecordId = rs.getString("PR_ID");
            List<String> conditionFields = recordConditions.get(
                    profileableRecordId);
            if (null == conditionFields) {
                conditionFields = new ArrayList<String>();
                recordConditions.put(profileableRecordId, conditionFields);
            }
            String fieldName = rs.getString("FIELD_NAME");
            conditionFields.add(fieldName);
        }
        // Flushes the last group, which no later key change would trigger. With an empty ResultSet
        // nothing is added and this does nothing.
        populateVerificationResult(recordConditions, result);
    }

    /**
     * For each related pair, drops the result with the smaller or equal profile run key, so the
     * later run survives. On a tie the earlier list position is dropped.
     */
    private void dedupeVerifiedPKFKClusterDetails(
            List<VerifiedPKFKResultSummaryDetails> results) {
        int size = results.size();
        if (size < 2) {
            return;
        }
        // The holder class does not override equals or hashCode, so membership here and in
        // removeAll is by identity.
        Set<VerifiedPKFKResultSummaryDetails> resultsToBeRemoved = new HashSet<VerifiedPKFKResultSummaryDetails>();
        for (int i = 0; i < size; i++) {
            VerifiedPKFKResultSummaryDetails iResult = results.get(i);
            // An entry already marked is skipped as the outer element. Once marked inside the
            // inner loop, it still goes on being compared with the remaining j.
            if (!resultsToBeRemoved.contains(iResult)) {
                for (int j = i + 1; j < size; j++) {
                    VerifiedPKFKResultSummaryDetails jResult = results.get(j);
                    if (isRelatedResultPair(iResult, jResult)) {
                        long iRunKey = iResult.getFunctionResultSummaryDetails().getProfileRunKey();
                        long jRunKey = jResult.getFunctionResultSummaryDetails().getProfileRunKey();
                        resultsToBeRemoved.add(iRunKey <= jRunKey ? iResult
                                : jResult);
                    }
                }
            }
        }
        results.removeAll(resultsToBeRemoved);
    }
    /**
     * Mirrors constructVerifiedPKFKClusterDetails, including the grouping and flush order, but
     * stores the summary through setVerifiedResultSummary on an entity detail.
     */
    private void constructVerifiedEntityResultSummaryDetails(ResultSet rs,
            List<VerifiedEntityResultSummaryDetails> results)
                    throws SQLException {
        long prevFuncKey = -1;
        VerifiedEntityResultSummaryDetails result = null;
        EntityResultSummaryDetail resultDetails = null;
        Map<String, List<String>> recordConditions = new HashMap<String, List<String>>();
        while (rs.next()) {
            long functionKey = rs.getLong("FUNCTION_KEY");
            if (prevFuncKey != functionKey) {
                prevFuncKey = functionKey;
                populateEntityVerificationResult(recordConditions, result);
                long profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
                long profileRunKey = rs.getLong("PROFILE_RUN_KEY");
                long rowIdentifier = rs.getLong("ROW_IDENTIFIER");
                long parentUnmatchedRows = rs.getLong("UNMATCHED_ROWS_IN_PARENT");
                long parentNullCount = rs.getLong("NULL_COUNT_IN_PARENT");
                String parentSourceName = rs.getString("PARENT_SOURCE_NAME");
                long parentTotalRows = rs.getLong("TOTAL_ROWS_IN_PARENT");
                long childUnmatchedRows = rs.getLong("UNMATCHED_ROWS_IN_CHILD");
                long childNullCount = rs.getLong("NULL_COUNT_IN_CHILD");
                String childSourceName = rs.getString("CHILD_SOURCE_NAME");
                long childTotalRows = rs.getLong("TOTAL_ROWS_IN_CHILD");
                float parentUnmatchedRowsPercent = rs.getFloat("PARENT_UNMATCHEDROWS_PERCENT");
                float childUnmatchedRowsPercent = rs.getFloat("CHILD_UNMATCHEDROWS_PERCENT");
                float parentNullPercent = rs.getFloat("PARENT_NULL_PERCENT");
                float childNullPercent = rs.getFloat("CHILD_NULL_PERCENT");
                long joinedRows = rs.getLong("JOINED_ROWS");
                Date resultSummaryCreationTime = rs.getTimestamp("TIME_CREATED");
                ReferentialIntegrityAnalysisResultSummary joinDetails =
                        (ReferentialIntegrityAnalysisResultSummary) ReferentialIntegrityAnalysisResultSummary.ICLASS.create();
                joinDetails.setParentNullCount(parentNullCount);
                joinDetails.setParentNullPercent(parentNullPercent);
                joinDetails.setParentSourceName(parentSourceName);
                joinDetails.setParentTotalRows(parentTotalRows);
                joinDetails.setParentUnmatchedRows(parentUnmatchedRows);
                joinDetails.setParentUnmatchedRowsPercent(parentUnmatchedRowsPercent);
                joinDetails.setChildNullCount(childNullCount);
                joinDetails.setChildNullPercent(childNullPercent);
                joinDetails.setChildSourceName(childSourceName);
                joinDetails.setChildTotalRows(childTotalRows);
                joinDetails.setChildUnmatchedRows(childUnmatchedRows);
                joinDetails.setChildUnmatchedRowsPercent(childUnmatchedRowsPercent);
                joinDetails.setJoinedRows(joinedRows);
                FunctionResultSummaryIdentifier frsi = new FunctionResultSummaryIdentifier();
                frsi.setProfileVersionKey(profileVersionKey);
                frsi.setProfileRunKey(profileRunKey);
                frsi.setFunctionKey(functionKey);
                frsi.setRowIdentifier(rowIdentifier);
                IMFRuntime.getInstance().getIObjectInfo(joinDetails).setIdentity(
                                frsi);
                resultDetails =
                        (EntityResultSummaryDetail) EntityResultSummaryDetail.ICLASS.create();
                resultDetails.setProfileVersionKey(profileVersionKey);
                resultDetails.setProfileRunKey(profileRunKey);
                resultDetails.setFunctionKey(functionKey);
                resultDetails.setRowIdentifier(rowIdentifier);
                resultDetails.setResultSummaryCreationTime(resultSummaryCreationTime);
                resultDetails.setVerifiedResultSummary(joinDetails);
                result = new VerifiedEntityResultSummaryDetails();
                result.setFunctionResultSummaryDetails(resultDetails);
                results.add(result);
            }
            String profileableRecordId = rs.getString("PR_ID");
            List<String> conditionFields = recordConditions.get(
                    profileableRecordId);
            if (null == conditionFields) {
                conditionFields = new ArrayList<String>();
                recordConditions.put(profileableRecordId, conditionFields);
            }
            String fieldName = rs.getString("FIELD_NAME");
            conditionFields.add(fieldName);
        }
        populateEntityVerificationResult(recordConditions, result);
    }
    /**
     * Copies one group's PR_ID to field-name map into result and then empties the map for the next
     * group. An empty map is a no-op, which is what makes a null result acceptable on the first
     * call.
     */
    private void populateVerificationResult(
            Map<String, List<String>> recordConditions,
            VerifiedPKFKResultSummaryDetails result) {
        if (0 < recordConditions.size()) {
            RecordFunctionResultSummaryDetails resultDetails =
                    result.getFunctionResultSummaryDetails();
            // A single record means parent and child are the same record. Its field names are read
            // as interleaved pairs (parent, child, parent, child...), so the list must hold an
            // even count because index i + 1 is read.
            if (1 == recordConditions.size()) {
                String recordID = recordConditions.keySet().iterator()
                        .next();
                resultDetails.setParentRecordID(recordID);
                resultDetails.setChildRecordID(recordID);
                List<String> fieldNames = recordConditions.get(recordID);
                for (int i = 0; i < fieldNames.size(); i += 2) {
                    result.getParentKeyFieldNames().add(fieldNames.get(i));
                    result.getChildKeyFieldNames().add(fieldNames.get(i + 1));
                }
            } else if (2 == recordConditions.size()) {
                Iterator<String> iterator = recordConditions.keySet()
                        .iterator();
                String parentRecordID = iterator.next();
                String childRecordID = iterator.next();
                resultDetails.setParentRecordID(parentRecordID);
                resultDetails.setChildRecordID(childRecordID);
                result.getParentKeyFieldNames().addAll(
                        recordConditions.get(parentRecordID));
                result.getChildKeyFieldNames().addAll(
                        recordConditions.get(childRecordID));
            }
            // Cleared in every non-empty case. A group with more than two records leaves the
            // record IDs and key lists unset.
            recordConditions.clear();
        }
    }
    private void populateEntityVerificationResult(
            Map<String, List<String>> recordConditions,
            VerifiedEntityResultSummaryDetails result) {
        // Same contract as populateVerificationResult, applied to the entity detail.
        if (0 < recordConditions.size()) {
            EntityResultSummaryDetail resultDetails =
                    result.getEntityResultSummaryDetail();
            if (1 == recordConditions.size()) {
                String recordID = recordConditions.keySet().iterator()
                        .next();
                resultDetails.setParentRecordID(recordID);
                resultDetails.setChildRecordID(recordID);
                List<String> fieldNames = recordConditions.get(recordID);
                // Interleaved parent/child pairs, as in populateVerificationResult. An even count
                // is required.
                for (int i = 0; i < fieldNames.size(); i += 2) {
                    result.getParentKeyFieldNames().add(fieldNames.get(i));
                    result.getChildKeyFieldNames().add(fieldNames.get(i + 1));
                }
            } else if (2 == recordConditions.size()) {
                Iterator<String> iterator = recordConditions.keySet()
                        .iterator();
                String parentRecordID = iterator.next();
                String childRecordID = iterator.next();
                resultDetails.setParentRecordID(parentRecordID);
                resultDetails.setChildRecordID(childRecordID);
                result.getParentKeyFieldNames().addAll(
                        recordConditions.get(parentRecordID));
                result.getChildKeyFieldNames().addAll(
                        recordConditions.get(childRecordID));
            }
            recordConditions.clear();
        }
    }
    /**
     * Same rule as dedupeVerifiedPKFKClusterDetails: of each related pair, the one with the lower
     * or equal run key is removed.
     */
    private void dedupeVerifiedEntityResultDetails(
            List<VerifiedEntityResultSummaryDetails> results) {
        int size = results.size();
        if (size < 2) {
            return;
        }
        Set<VerifiedEntityResultSummaryDetails> resultsToBeRemoved = new HashSet<VerifiedEntityResultSummaryDetails>();
        for (int i = 0; i < size; i++) {
            VerifiedEntityResultSummaryDetails iResult = results.get(i);
            if (!resultsToBeRemoved.contains(iResult)) {
                for (int j = i + 1; j < size; j++) {
                    VerifiedEntityResultSummaryDetails jResult = results.get(j);
                    if (isRelatedResultPair(iResult, jResult)) {
                        long iRunKey = iResult.getEntityResultSummaryDetail().getProfileRunKey();
                        long jRunKey = jResult.getEntityResultSummaryDetail().getProfileRunKey();
                        resultsToBeRemoved.add(iRunKey <= jRunKey ? iResult
                                : jResult);
                    }
                }
            }
        }
        results.removeAll(resultsToBeRemoved);
    }

}
