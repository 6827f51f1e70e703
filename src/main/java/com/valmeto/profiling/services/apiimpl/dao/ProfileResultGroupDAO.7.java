package com.valmeto.profiling.services.apiimpl.dao;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ProfileableRecordIdentifier;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.DataDomainIdentifier;
import com.valmeto.profiling.services.model.persist.result.DataDomainInferenceResult;
import com.valmeto.profiling.services.model.persist.result.DataDomainResultDetail;
import com.valmeto.profiling.services.model.persist.result.DataDomainResultSummaryDetail;
import com.valmeto.profiling.services.model.persist.result.EntityResultSummaryDetail;
import com.valmeto.profiling.services.model.persist.result.FieldFunctionResultSummaryDetails;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupDetails;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupIdentifier;
import com.valmeto.profiling.services.model.persist.result.ProfileResultGroup;
import com.valmeto.profiling.services.model.persist.result.RecordFunctionResultSummaryDetails;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainMetaData;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public class ProfileResultGroupDAO {
	private TargetConnectInfo defaultTargetConnection;

	/**
	 * Pairs one PK-FK summary with its key field names. The lists start empty, and the getters
	 * return the live lists for the caller to fill.
	 */
	private final class VerifiedPKFKResultSummaryDetails{
		private RecordFunctionResultSummaryDetails functionResultSummaryDetails;
		private List<String> parentKeyFieldNames = new ArrayList<String>();
		private List<String> childKeyFieldNames = new ArrayList<String>();

		public VerifiedPKFKResultSummaryDetails()
		{
		}

		public void setFunctionResultSummaryDetails(RecordFunctionResultSummaryDetails functionResultSummaryDetails)
		{
			this.functionResultSummaryDetails = functionResultSummaryDetails;
		}
		public RecordFunctionResultSummaryDetails getFunctionResultSummaryDetails()
		{
			return functionResultSummaryDetails;
		}
		public List<String> getParentKeyFieldNames()
		{
			return this.parentKeyFieldNames;
		}
		public List<String> getChildKeyFieldNames()
		{
			return this.childKeyFieldNames;
		}
	}

	/**
	 * Same shape as the PK-FK holder, for entity results.
	 */
	private final class VerifiedEntityResultSummaryDetails{
		private EntityResultSummaryDetail entityResultSummaryDetail;
		private List<String> parentKeyFieldNames = new ArrayList<String>();
		private List<String> childKeyFieldNames = new ArrayList<String>();

		public VerifiedEntityResultSummaryDetails()
		{
		}
		public void setFunctionResultSummaryDetails(EntityResultSummaryDetail entityResultSummaryDetail)
		{
			this.entityResultSummaryDetail = entityResultSummaryDetail;
		}
		public EntityResultSummaryDetail getEntityResultSummaryDetail()
		{
			return this.entityResultSummaryDetail;
		}
		public List<String> getParentKeyFieldNames()
		{
			return this.parentKeyFieldNames;
		}
		public List<String> getChildKeyFieldNames()
		{
			return this.childKeyFieldNames;
		}
	}

	/**
	 * Two verified PK-FK results match when they link the same two records, in either direction,
	 * through the same key fields in the same order. Record IDs must be non-null.
	 */
	private boolean isRelatedResultPair(VerifiedPKFKResultSummaryDetails res1, VerifiedPKFKResultSummaryDetails res2) {
		RecordFunctionResultSummaryDetails verRes1 = res1.getFunctionResultSummaryDetails();
		RecordFunctionResultSummaryDetails verRes2 = res2.getFunctionResultSummaryDetails();
		String verRes1ParentPRId = verRes1.getParentRecordID();
		String verRes1ChildPRId = verRes1.getChildRecordID();
		String verRes2ParentPRId = verRes2.getParentRecordID();
		String verRes2ChildPRId = verRes2.getChildRecordID();
		boolean toggle = false;
		// Two cases get here: crossed parent and child IDs, or a record that refers to itself.
		// Only the first sets toggle, which compares res1's key lists swapped.
		if (verRes1ParentPRId.equals(verRes2ChildPRId)
				&& verRes1ChildPRId.equals(verRes2ParentPRId)) {
			/*
			 * This can denote one of two cases:
			 * 1. The parent and child cases are reversed.
			 * 2. We are actually comparing the same 2 records, (and in this case have hit across by accident)
			 */
			if( false == verRes1ParentPRId.equals(verRes1ChildPRId) )
			{
				// Look at case 1
				toggle = true;
			}
		} else
		if (false == verRes1ParentPRId.equals(verRes2ParentPRId)
				|| false == verRes1ChildPRId.equals(verRes2ChildPRId)) {
			return false;
		}

		List<String> verRes1ParentKeyFieldNames = res1.getParentKeyFieldNames();
		List<String> verRes2ParentKeyFieldNames = res2.getParentKeyFieldNames();
		// The size check uses the parent lists before any swap. keyFieldMismatchSeen reads index i
		// of all four lists, so every list must hold at least as many entries as res1's parent
		// list.
		if (verRes1ParentKeyFieldNames.size() != verRes2ParentKeyFieldNames
				.size()) {
			return false;
		}

		List<String> verRes1ChildKeyFieldNames = res1.getChildKeyFieldNames();
		List<String> verRes2ChildKeyFieldNames = res2.getChildKeyFieldNames();

		if( toggle )
        {
			verRes1ParentKeyFieldNames = res1.getChildKeyFieldNames();
			verRes1ChildKeyFieldNames = res1.getParentKeyFieldNames();
        }

		boolean bMismatchSeen = keyFieldMismatchSeen(verRes1ParentKeyFieldNames,verRes1ChildKeyFieldNames,verRes2ParentKeyFieldNames,verRes2ChildKeyFieldNames);

		// For a record that refers to itself, parent and child can be in either order. If the
		// first comparison fails, compare again with res1's lists swapped.
		if( bMismatchSeen && verRes1ParentPRId.equals(verRes1ChildPRId) )
        {
			// Check both pairs of records when we know that they are the same records, but in different orders...
			bMismatchSeen = keyFieldMismatchSeen(verRes1ChildKeyFieldNames,verRes1ParentKeyFieldNames,verRes2ParentKeyFieldNames,verRes2ChildKeyFieldNames);
        }

		return false==bMismatchSeen;
	}

	/**
	 * Same matching rule as the PK-FK overload, applied to entity results.
	 */
	private boolean isRelatedResultPair(VerifiedEntityResultSummaryDetails res1, VerifiedEntityResultSummaryDetails res2) {
		EntityResultSummaryDetail verRes1 = res1.getEntityResultSummaryDetail();
		EntityResultSummaryDetail verRes2 = res2.getEntityResultSummaryDetail();
		String verRes1ParentPRId = verRes1.getParentRecordID();
		String verRes1ChildPRId = verRes1.getChildRecordID();
		String verRes2ParentPRId = verRes2.getParentRecordID();
		String verRes2ChildPRId = verRes2.getChildRecordID();
		boolean toggle = false;
		if (verRes1ParentPRId.equals(verRes2ChildPRId)
				&& verRes1ChildPRId.equals(verRes2ParentPRId)) {
			/*
			 * This can denote one of two cases:
			 * 1. The parent and child cases are reversed.
			 * 2. We are actually comparing the same 2 records, (and in this case have hit across by accident)
			 */
			if( false == verRes1ParentPRId.equals(verRes1ChildPRId) )
			{
				// Look at case 1
				toggle = true;
			}
		} else
		if (false == verRes1ParentPRId.equals(verRes2ParentPRId)
				|| false == verRes1ChildPRId.equals(verRes2ChildPRId)) {
			return false;
		}
		List<String> verRes1ParentKeyFieldNames = res1.getParentKeyFieldNames();
		List<String> verRes2ParentKeyFieldNames = res2.getParentKeyFieldNames();
		if (verRes1ParentKeyFieldNames.size() != verRes2ParentKeyFieldNames
				.size()) {
			return false;
		}
		List<String> verRes1ChildKeyFieldNames = res1.getChildKeyFieldNames();
		List<String> verRes2ChildKeyFieldNames = res2.getChildKeyFieldNames();
		
		if( toggle )
        {
			verRes1ParentKeyFieldNames = res1.getChildKeyFieldNames();
			verRes1ChildKeyFieldNames = res1.getParentKeyFieldNames();
        }
		
		boolean bMismatchSeen = keyFieldMismatchSeen(verRes1ParentKeyFieldNames,verRes1ChildKeyFieldNames,verRes2ParentKeyFieldNames,verRes2ChildKeyFieldNames);
		
		if( bMismatchSeen && verRes1ParentPRId.equals(verRes1ChildPRId) )
        {
			// Check both pairs of records when we know that they are the same records, but in different orders...
			bMismatchSeen = keyFieldMismatchSeen(verRes1ChildKeyFieldNames,verRes1ParentKeyFieldNames,verRes2ParentKeyFieldNames,verRes2ChildKeyFieldNames);
        }
		
		return false==bMismatchSeen;
	}

	/**
	 * Compares by position, so ["A","B"] against ["B","A"] is a mismatch. Empty lists never
	 * mismatch.
	 */
	private boolean keyFieldMismatchSeen(List<String> verRes1ParentKeyFieldNames,
			List<String> verRes1ChildKeyFieldNames, List<String> verRes2ParentKeyFieldNames,
			List<String> verRes2ChildKeyFieldNames) {
		for (int i = 0; i < verRes1ParentKeyFieldNames.size(); i++) {
			if (false == verRes1ParentKeyFieldNames.get(i).equals(
					verRes2ParentKeyFieldNames.get(i))
					|| false == verRes1ChildKeyFieldNames.get(i).equals(
					verRes2ChildKeyFieldNames.get(i))) {
				return true;
			}
		}
		return false;
	}

    /**
     * The domain and group lookups run as separate queries and are combined afterwards.
     */
    private List<ProfileResultGroup> getLatestDataDomainClusters(
    												ProfileIdentifier profileID) {
    	return constructDataDomainClusters(profileID,
    			getLatestDataDomains(profileID),
    			getLatestDataDomainGroups(profileID));
    }

    private DataDomainInferenceResult getLatestDataDomainResults(
                    ProfileIdentifier profileID) {
        return constructDataDomainResults(profileID,
                        getLatestDataDomains(profileID),
                        getLatestDataDomainGroups(profileID));
    }

    /**
     * Task IDs are deduplicated once and the same list is passed to both queries.
     */
    private List<ProfileResultGroup> getLatestDataDomainClusters(
    								ProfileIdentifier profileID,
    								List<ProfileTaskIdentifier> profileTaskIDs){
    	List<ProfileTaskIdentifier> uniqueProfileTaskIDs = dedupePTIDs(profileTaskIDs);
    	return constructDataDomainClusters(profileID,
    			getLatestDataDomains(profileID, uniqueProfileTaskIDs),
    			getLatestDataDomainGroups(profileID, uniqueProfileTaskIDs));
    }

	/**
	 * IDs are deduplicated once, so the inferred and verified queries use the same record list.
	 * The verified query runs only when merging is requested.
	 */
	private ProfileRecordGroupDetails getLatestDataDomainClusterDetails(ProfileRecordGroupIdentifier recordGroupID, 
			List<ProfileableRecordIdentifier> profileRecordIDs, boolean mergeVerificationResults) {
		
		List<ProfileableRecordIdentifier> uniqueProfileRecordIDs = dedupePRIDs(profileRecordIDs);
		long clusterId = recordGroupID.getRecordGroupID();
		
		List<FieldFunctionResultSummaryDetails> inferredResults = getLatestDataDomainClusterDetails(clusterId, uniqueProfileRecordIDs, false);
		ProfileRecordGroupDetails profileClusterDetails = createClusterDetails(recordGroupID);
		if (mergeVerificationResults) 
		{
			List<FieldFunctionResultSummaryDetails> verifiedResults = getLatestDataDomainClusterDetails(clusterId, uniqueProfileRecordIDs, true);
			List<FieldFunctionResultSummaryDetails> mergedResults = mergeInferredAndVerifiedDataDomainClusterDetails(inferredResults, verifiedResults);
			profileClusterDetails.getResultsSummaryDetails().addAll(mergedResults);
		}
		else
		{
			profileClusterDetails.getResultsSummaryDetails().addAll(inferredResults);
		}
		return profileClusterDetails;
	}

	private DataDomainResultDetail getLatestDataDomainResultDetails(
												DataDomainIdentifier dataDomainIdentifier,
												List<ProfileableRecordIdentifier> profileRecordIDs) {
		boolean mergeVerificationResults = false;
		
		List<ProfileableRecordIdentifier> uniqueProfileRecordIDs = dedupePRIDs(profileRecordIDs);
		long clusterId = dataDomainIdentifier.getDataDomainResultID();
		
		List<DataDomainResultSummaryDetail> inferredResults = getLatestDataDomainResDetails(clusterId, uniqueProfileRecordIDs, false);
		DataDomainResultDetail dataDomainResultDetail = createDataDomainDetails(dataDomainIdentifier);
		if (mergeVerificationResults) 
		{
			List<DataDomainResultSummaryDetail> verifiedResults = getLatestDataDomainResDetails(clusterId, uniqueProfileRecordIDs, true);
			List<DataDomainResultSummaryDetail> mergedResults = mergeInferredAndVerifiedDataDomainResultDetails(inferredResults, verifiedResults);
			dataDomainResultDetail.getDataDomainResultSummaryDetails().addAll(mergedResults);
		}
		else
		{
			dataDomainResultDetail.getDataDomainResultSummaryDetails().addAll(inferredResults);
		}
		return dataDomainResultDetail;
	}

	
	/**
	 * Same flow as the cluster variant, with the caller choosing whether to merge in verified
	 * results.
	 */
	private DataDomainResultDetail getLatestDataDomainResultDetails(
						DataDomainIdentifier dataDomainIdentifier,
						List<ProfileableRecordIdentifier> profileRecordIDs, boolean mergeVerificationResults) {

		List<ProfileableRecordIdentifier> uniqueProfileRecordIDs = dedupePRIDs(profileRecordIDs);
		long clusterId = dataDomainIdentifier.getDataDomainResultID();
		
		List<DataDomainResultSummaryDetail> inferredResults = getLatestDataDomainResDetails(clusterId, uniqueProfileRecordIDs, false);
		DataDomainResultDetail dataDomainResultDetail = createDataDomainDetails(dataDomainIdentifier);
		if (mergeVerificationResults) 
		{
			List<DataDomainResultSummaryDetail> verifiedResults = getLatestDataDomainResDetails(clusterId, uniqueProfileRecordIDs, true);
			List<DataDomainResultSummaryDetail> mergedResults = mergeInferredAndVerifiedDataDomainResultDetails(inferredResults, verifiedResults);
			dataDomainResultDetail.getDataDomainResultSummaryDetails().addAll(mergedResults);
		}
		else
		{
			dataDomainResultDetail.getDataDomainResultSummaryDetails().addAll(inferredResults);
		}
		return dataDomainResultDetail;
	}

	private List<FieldFunctionResultSummaryDetails> getLatestDataDomainClusterDetails(long recordGroupID, 
			List<ProfileableRecordIdentifier> uniqueProfileRecordIDs, boolean isVerification) {
		List<FieldFunctionResultSummaryDetails> results = new ArrayList<FieldFunctionResultSummaryDetails>();
		
		int nProfileRecordCount = uniqueProfileRecordIDs.size();
		// Return before opening a session. The do-while below always runs at least once, so an
		// empty list would build a query with one "?" and bind no value to it.
		if( 0==nProfileRecordCount )
		{
			return results;
		}
		
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// The domain metadata map is built only for inferred results. In verification mode it
		// stays null and is never passed on after the loop.
		Map<Long, DataDomainMetaData> mapDomainKey2DomainMetaData = isVerification ? null : new HashMap<Long, DataDomainMetaData>();
		try {
			session = getSession();
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			int startIndex = 0;
			int endIndex = 0;
			// Query the record IDs in batches of at most 100 bind parameters
			do
			{
				// Each pass covers at most 100 record IDs, the size of one IN list. With 250 IDs
				// the passes are [0,100), [100,200) and [200,250), and the last one binds 50 IDs.
				endIndex = nProfileRecordCount < startIndex+100 ? nProfileRecordCount : (startIndex+100);
				int nSubPRCount = endIndex - startIndex;

				// Builds one placeholder per ID in this pass, so 3 IDs give "?,?,?". The IN list
				// and the bind loop below must use the same count.
				String strPRIDsParameter = "?";
				for (int i=1; i< nSubPRCount; i++)
				{
					strPRIDsParameter += ",?";
				}
				if (isVerification) {
					// The verified query limits rows to IS_VERIFIED=1 and successful runs but does
					// not pick a latest run. It sorts by run and function key first, ahead of the
					// record and field names.
					String sqlQuery = String.format("SELECT rv.PR_ID as RECORD_ID, rv.CONNECTION_NAME, rv.PR_NAME as RECORD_NAME, rv.DBD_NAME as SOURCE_ID, rv.RECORD_NAME as SOURCE_NAME, fd.FIELD_NAME, fd.NATIVE_FIELD_TYPE, fd.PRECISION, fd.SCALE, fn.FUNCTION_NAME, di.*, dm.DATA_DOMAIN_ID, dm.DATA_DOMAIN_NAME,dm.IS_DATA_INFERENCE, dm.IS_METADATA_INFERENCE, rn.TIME_CREATED FROM %1$sIDP_SOURCE_GROUP_DETAILS_DD cd, %2$sIDP_FIELD_VIEW fd, %3$sIDP_FUNCTION_VIEW fn, %4$sIDP_DATA_DOM_INF_RES_SMRY di, %5$sIDP_DATA_DOMAINS dm, %6$sIDP_PROFILE_RUN rn, %7$sIDP_RECORD_VIEW rv, %8$sIDP_RECORD_DEFN rd WHERE cd.SOURCE_GROUP_ID=? AND cd.IS_VERIFIED=1 AND cd.PR_ID IN (%9$s) AND di.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND di.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND di.FUNCTION_KEY=cd.FUNCTION_KEY AND di.ROW_IDENTIFIER=cd.ROW_IDENTIFIER AND fn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND fn.FUNCTION_KEY=cd.FUNCTION_KEY AND fn.FIELD_KEY=fd.FIELD_KEY AND di.DATA_DOMAIN_KEY=dm.DATA_DOMAIN_KEY AND rn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND rn.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND rn.RUN_STATUS='Success' AND rd.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND rv.RECORD_KEY=rd.RECORD_KEY AND rv.DBD_NAME=fd.DBD_NAME AND rv.PR_ID=cd.PR_ID ORDER BY di.PROFILE_RUN_KEY, di.FUNCTION_KEY, rv.PR_NAME, rv.PR_ID, fd.FIELD_NAME",
							schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, strPRIDsParameter);
					stmt = session.connection().prepareStatement(sqlQuery);
					// Only cd.SOURCE_GROUP_ID takes the group ID here, so record IDs bind from
					// parameter 2.
					stmt.setLong(1, recordGroupID);
					for (int j = 0; j < nSubPRCount; j++) {
						stmt.setString(2 + j, uniqueProfileRecordIDs.get(startIndex+j).getProfileableRecordID());
					}
				} else {
					// The subquery keeps only rows from the highest PROFILE_RUN_KEY per record
					// among runs with status 'Success'. Its group ID is the third placeholder in
					// the text, which is why the IDs start at index 4.
					String sqlQuery = String.format("SELECT cs.PR_ID as RECORD_ID, cs.PR_NAME as RECORD_NAME, cs.CONNECTION_NAME, cs.SOURCE_ID, cs.SOURCE_NAME, fd.FIELD_NAME, fd.NATIVE_FIELD_TYPE, fd.PRECISION, fd.SCALE, fn.FUNCTION_NAME, di.*, dm.DATA_DOMAIN_ID, dm.DATA_DOMAIN_NAME,dm.IS_DATA_INFERENCE, dm.IS_METADATA_INFERENCE, rn.TIME_CREATED FROM %1$sIDP_SOURCE_GROUP_DETAILS_DD cd, %2$sIDP_SOURCE_GROUP_SMRY cs, %3$sIDP_FIELD_VIEW fd, %4$sIDP_FUNCTION_VIEW fn, %5$sIDP_DATA_DOM_INF_RES_SMRY di, %6$sIDP_DATA_DOMAINS dm, %7$sIDP_PROFILE_RUN rn WHERE cd.SOURCE_GROUP_ID=? AND cs.SOURCE_GROUP_ID=? AND cs.PR_ID=cd.PR_ID AND cs.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND cs.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND di.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND di.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND di.FUNCTION_KEY=cd.FUNCTION_KEY AND di.ROW_IDENTIFIER=cd.ROW_IDENTIFIER AND fn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND fn.FUNCTION_KEY=cd.FUNCTION_KEY AND fn.FIELD_KEY=fd.FIELD_KEY AND rn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND rn.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND di.DATA_DOMAIN_KEY=dm.DATA_DOMAIN_KEY AND cd.PROFILE_RUN_KEY IN (SELECT max(cs1.PROFILE_RUN_KEY) FROM %8$sIDP_SOURCE_GROUP_SMRY cs1, %9$sIDP_PROFILE_RUN pr WHERE cs1.PROFILE_RUN_KEY=pr.PROFILE_RUN_KEY AND cs1.PROFILE_VERSION_KEY=pr.PROFILE_VERSION_KEY AND cs1.SOURCE_GROUP_ID=? AND cs1.PR_ID IN (%10$s) AND pr.RUN_STATUS='Success' GROUP BY cs1.PR_ID) ORDER BY cs.PR_NAME, cs.PR_ID, fd.FIELD_NAME",
							schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, strPRIDsParameter);
					stmt = session.connection().prepareStatement(sqlQuery);
					// Parameters 1 to 3 are the group ID for cd, cs and the cs1 subquery, in that
					// order in the SQL text. Record IDs bind from parameter 4.
					stmt.setLong(1, recordGroupID);
					stmt.setLong(2, recordGroupID);
					stmt.setLong(3, recordGroupID);
					for (int j = 0; j < nSubPRCount; j++) {
						stmt.setString(4 + j, uniqueProfileRecordIDs.get(startIndex+j).getProfileableRecordID());
					}
				}
				rs = stmt.executeQuery();
				// Rows from every pass are added to the same results list and domain map. ORDER BY
				// holds only within one pass, so the combined list is sorted per batch of 100, not
				// across the whole list.
				constructDataDomainClusterDetails(rs, results, mapDomainKey2DomainMetaData);
				DbUtil.closeResultSet(rs);
				// Setting these to null after closing keeps the finally block from closing the
				// same result set and statement a second time.
				rs = null;
				DbUtil.closeStatement(stmt);
				stmt = null;
				startIndex = endIndex;
			} while( startIndex<nProfileRecordCount );
		} catch (SQLException e) {
			// Any SQLException from any pass discards the partial results, and the finally block
			// still closes the statement and session.
			throw new DataAccessException(e,
					IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
		
		// This post-processing runs after the session is closed, on the collected objects only.
		if (isVerification) 
		{
			dedupeVerifiedDataDomainClusterDetails(results);
		}
		else
		{
			constructDataDomainClusterGroupDetails(mapDomainKey2DomainMetaData);
		}
		
		return results;
	}
}
