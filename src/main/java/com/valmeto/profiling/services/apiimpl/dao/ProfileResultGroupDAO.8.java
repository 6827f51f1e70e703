package com.valmeto.profiling.services.apiimpl.dao;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileableRecordIdentifier;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.DataDomainResultSummaryDetail;
import com.valmeto.profiling.services.model.persist.result.FieldFunctionResultSummaryDetails;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainInferenceResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainMetaData;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

public class ProfileResultGroupDAO {

	private TargetConnectInfo defaultTargetConnection;
	
	/**
	 * Loads data-domain result rows for the given profile records of one source group, in batches
	 * of at most 100 records. With isVerification true it reads only verified rows from successful
	 * runs and then removes duplicates. Otherwise it reads each record's latest successful run in
	 * the group, collecting domain metadata keyed by domain key.
	 */
	private List<DataDomainResultSummaryDetail> getLatestDataDomainResDetails(long recordGroupID, List<ProfileableRecordIdentifier> uniqueProfileRecordIDs, boolean isVerification) {
		List<DataDomainResultSummaryDetail> results = new ArrayList<DataDomainResultSummaryDetail>();
		
		int nProfileRecordCount = uniqueProfileRecordIDs.size();
		// An empty ID list returns an empty, mutable list without opening a session.
		if (0 == nProfileRecordCount) {
			return results;
		}
		
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// This map stays null in verification mode, so constructDataDomainResultDetails must
		// accept a null map.
		Map<Long, DataDomainMetaData> mapDomainKey2DomainMetaData = isVerification? null:new HashMap<Long, DataDomainMetaData>();

		try {

			session = getSession();

			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			
			int startIndex = 0;
			int endIndex = 0;
			do {
				//start a batch of at most 100 profile records
				endIndex = nProfileRecordCount < (startIndex + 100)? nProfileRecordCount : (startIndex + 100);
				int nSubPRCount = endIndex - startIndex;
				
				// This builds one placeholder per ID in the batch: 3 IDs give "?,?,?". A batch
				// always holds at least one ID, so the leading "?" is never left unbound.
				String strPRIDsParameter = "?";
				for (int i = 1; i < nSubPRCount; i++) {
					strPRIDsParameter += ",?";
				}				
				
				if (isVerification) {
					String sqlQuery = String.format(
							"SELECT rv.PR_ID as RECORD_ID, rv.CONNECTION_NAME, rv.PR_NAME as RECORD_NAME, rv.DBD_NAME as SOURCE_ID, rv.RECORD_NAME as SOURCE_NAME, fd.FIELD_NAME, fd.NATIVE_FIELD_TYPE, fd.PRECISION, fd.SCALE, fn.FUNCTION_NAME, di.*, dm.DATA_DOMAIN_ID, dm.DATA_DOMAIN_NAME,dm.IS_DATA_INFERENCE, dm.IS_METADATA_INFERENCE, rn.TIME_CREATED FROM %1$sIDP_SOURCE_GROUP_DETAILS_DD cd, %2$sIDP_FIELD_VIEW fd, %3$sIDP_FUNCTION_VIEW fn, %4$sIDP_DATA_DOM_INF_RES_SMRY di, %5$sIDP_DATA_DOMAINS dm, %6$sIDP_PROFILE_RUN rn, %7$sIDP_RECORD_VIEW rv, %8$sIDP_RECORD_DEFN rd WHERE cd.SOURCE_GROUP_ID=? AND cd.IS_VERIFIED=1 AND cd.PR_ID IN (%9$s) AND di.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND di.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND di.FUNCTION_KEY=cd.FUNCTION_KEY AND di.ROW_IDENTIFIER=cd.ROW_IDENTIFIER AND fn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND fn.FUNCTION_KEY=cd.FUNCTION_KEY AND fn.FIELD_KEY=fd.FIELD_KEY AND di.DATA_DOMAIN_KEY=dm.DATA_DOMAIN_KEY AND rn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND rn.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND rn.RUN_STATUS='Success' AND rd.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND rv.RECORD_KEY=rd.RECORD_KEY AND rv.DBD_NAME=fd.DBD_NAME AND rv.PR_ID=cd.PR_ID ORDER BY di.PROFILE_RUN_KEY, di.FUNCTION_KEY, rv.PR_NAME, rv.PR_ID, fd.FIELD_NAME",
							schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, strPRIDsParameter);
					stmt = session.connection().prepareStatement(sqlQuery);
					// Placeholder order here is the group ID first, then the batch's record IDs
					// from index 2.
					stmt.setLong(1, recordGroupID);
					for (int j = 0; j < nSubPRCount; j ++) {
						stmt.setString(2 + j, uniqueProfileRecordIDs.get(startIndex + j).getProfileableRecordID());
					}		
				} else {
					String sqlQuery = String.format(
							"SELECT cs.PR_ID as RECORD_ID, cs.PR_NAME as RECORD_NAME, cs.CONNECTION_NAME, cs.SOURCE_ID, cs.SOURCE_NAME, fd.FIELD_NAME, fd.NATIVE_FIELD_TYPE, fd.PRECISION, fd.SCALE, fn.FUNCTION_NAME, di.*, dm.DATA_DOMAIN_ID, dm.DATA_DOMAIN_NAME,dm.IS_DATA_INFERENCE, dm.IS_METADATA_INFERENCE, rn.TIME_CREATED FROM %1$sIDP_SOURCE_GROUP_DETAILS_DD cd, %2$sIDP_SOURCE_GROUP_SMRY cs, %3$sIDP_FIELD_VIEW fd, %4$sIDP_FUNCTION_VIEW fn, %5$sIDP_DATA_DOM_INF_RES_SMRY di, %6$sIDP_DATA_DOMAINS dm, %7$sIDP_PROFILE_RUN rn WHERE cd.SOURCE_GROUP_ID=? AND cs.SOURCE_GROUP_ID=? AND cs.PR_ID=cd.PR_ID AND cs.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND cs.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND di.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND di.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND di.FUNCTION_KEY=cd.FUNCTION_KEY AND di.ROW_IDENTIFIER=cd.ROW_IDENTIFIER AND fn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND fn.FUNCTION_KEY=cd.FUNCTION_KEY AND fn.FIELD_KEY=fd.FIELD_KEY AND rn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND rn.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND di.DATA_DOMAIN_KEY=dm.DATA_DOMAIN_KEY AND cd.PROFILE_RUN_KEY IN (SELECT max(cs1.PROFILE_RUN_KEY) FROM %8$sIDP_SOURCE_GROUP_SMRY cs1, %9$sIDP_PROFILE_RUN pr WHERE cs1.PROFILE_RUN_KEY=pr.PROFILE_RUN_KEY AND cs1.PROFILE_VERSION_KEY=pr.PROFILE_VERSION_KEY AND cs1.SOURCE_GROUP_ID=? AND cs1.PR_ID IN (%10$s) AND pr.RUN_STATUS='Success' GROUP BY cs1.PR_ID) ORDER BY cs.PR_NAME, cs.PR_ID, fd.FIELD_NAME",
							schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, strPRIDsParameter);
					stmt = session.connection().prepareStatement(sqlQuery);
					// The group ID is bound three times, once each for cd, cs and the cs1
					// subquery. The record IDs therefore start at index 4. Adding a placeholder
					// before the IN list shifts all of these indexes.
					stmt.setLong(1, recordGroupID);
					stmt.setLong(2, recordGroupID);
					stmt.setLong(3, recordGroupID);
					for (int j = 0; j < nSubPRCount; j ++) {
						stmt.setString(4 + j, uniqueProfileRecordIDs.get(startIndex + j).getProfileableRecordID());
					}
				}
				
				rs = stmt.executeQuery();
				constructDataDomainResultDetails(rs, results, mapDomainKey2DomainMetaData);
				
				//release this batch's result set and statement before the next batch
				DbUtil.closeResultSet(rs);
				// The fields are nulled after closing, so the finally block does not close them a
				// second time.
				rs = null;
				DbUtil.closeStatement(stmt);
				stmt = null;
				
				startIndex = endIndex;
				
			} while(startIndex < nProfileRecordCount);
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
		
		// This post-processing runs only after every batch has succeeded. A SQLException is
		// rethrown as DataAccessException before this point.
		if (isVerification) {
   			dedupeVerifiedDataDomainResultDetails(results);			
		} else {	
			constructDataDomainClusterGroupDetails(mapDomainKey2DomainMetaData);
		}
	
		return results;
	}
	
	// remove identical or equivalent verified records, keep the latest verified record for each cluster
	private void dedupeVerifiedDataDomainClusterDetails(List<FieldFunctionResultSummaryDetails> results) {
		int size = results.size();
		if (size < 2) { //no dedupe needed
			return; 
		}
		
		//we need to find out duplicates and keep the latest among them
		//the duplicates need to meet the condition that same field, dataObject, and domain. Dedupe based on meaningless RECORD_ID is not good enough
		
		Set<FieldFunctionResultSummaryDetails> resultsToBeRemoved = new HashSet<FieldFunctionResultSummaryDetails>();
		
		for (int i = 0; i < size; i ++) {
			FieldFunctionResultSummaryDetails iResult = results.get(i);
		    if (resultsToBeRemoved.contains(iResult)) { //this is already marked to be removed
		    	continue;
		    }
			
			for (int j = i + 1; j < size; j ++) {
				FieldFunctionResultSummaryDetails jResult = results.get(j);
				if (isRelatedResultPair(iResult, jResult)) {
					long iRunKey = iResult.getProfileRunKey();
					long jRunKey = jResult.getProfileRunKey();					

					resultsToBeRemoved.add(iRunKey <= jRunKey? iResult : jResult);
				}
			}
		}
		
		// removeAll matches by equals and hashCode of the detail type. Any list entry equal to a
		// marked one is removed too.
		results.removeAll(resultsToBeRemoved);
	}
	
	/**
	 * Same rule as the cluster variant: only the entry with the highest run key survives within
	 * each related group.
	 */
	private void dedupeVerifiedDataDomainResultDetails(List<DataDomainResultSummaryDetail> results) {
		int size = results.size();
		if (size < 2) { //no dedupe needed
			return; 
		}
		
		//we need to find out duplicates and keep the latest among them
		//the duplicates need to meet the condition that same field, dataObject, and domain. Dedupe based on meaningless RECORD_ID is not good enough
		
		Set<DataDomainResultSummaryDetail> resultsToBeRemoved = new HashSet<DataDomainResultSummaryDetail>();
		
		for (int i = 0; i < size; i ++) {
			DataDomainResultSummaryDetail iResult = results.get(i);
		    if (resultsToBeRemoved.contains(iResult)) { //this is already marked to be removed
		    	continue;
		    }
			
			for (int j = i + 1; j < size; j ++) {
				DataDomainResultSummaryDetail jResult = results.get(j);
				if (isRelatedResultPair(iResult, jResult)) {
					long iRunKey = iResult.getProfileRunKey();
					long jRunKey = jResult.getProfileRunKey();					

					resultsToBeRemoved.add(iRunKey <= jRunKey? iResult : jResult);
				}
			}
		}
		
		results.removeAll(resultsToBeRemoved);
	}	
	
	/**
	 * Two results are related when record ID, field name and domain name all match. Only the
	 * second argument's domain type is checked against "SemanticMetaDataInference", so argument
	 * order matters. The cast throws if a summary is not a DataDomainInferenceResultSummary.
	 */
	private boolean isRelatedResultPair(FieldFunctionResultSummaryDetails res1, FieldFunctionResultSummaryDetails res2) {
		DataDomainInferenceResultSummary rs1 = (DataDomainInferenceResultSummary)res1.getResultSummary();
		DataDomainInferenceResultSummary rs2 = (DataDomainInferenceResultSummary)res2.getResultSummary();
		
		if ("SemanticMetaDataInference".equals(rs2.getDataDomainType())) { //only deal with data inference
			return false;
		}
		
		if (false == res1.getRecordID().equals(res2.getRecordID())) {
			return false;
		}			
		
		if (false == res1.getFieldName().equals(res2.getFieldName())) {
			return false;
		}
		
		if (false == rs1.getDataDomain().getDataDomainName().equals(rs2.getDataDomain().getDataDomainName())) {
			return false;
		}	
		
		return true;
	}	
	
	/**
	 * Same matching rule as the overload above. Only res2's domain type is checked, so argument
	 * order matters.
	 */
	private boolean isRelatedResultPair(DataDomainResultSummaryDetail res1, DataDomainResultSummaryDetail res2) {
		DataDomainInferenceResultSummary rs1 = res1.getResultSummary();
		DataDomainInferenceResultSummary rs2 = res2.getResultSummary();
		
		if ("SemanticMetaDataInference".equals(rs2.getDataDomainType())) { //only deal with data inference
			return false;
		}
		
		if (false == res1.getRecordID().equals(res2.getRecordID())) {
			return false;
		}			
		
		if (false == res1.getFieldName().equals(res2.getFieldName())) {
			return false;
		}
		
		if (false == rs1.getDataDomain().getDataDomainName().equals(rs2.getDataDomain().getDataDomainName())) {
			return false;
		}	
		
		return true;
	}	
	
	/**
	 * Each verified result is attached to the first related inferred result only, and only when
	 * the verified run key is strictly greater. The inferred list is changed in place and
	 * returned.
	 */
	private List<FieldFunctionResultSummaryDetails> mergeInferredAndVerifiedDataDomainClusterDetails(List<FieldFunctionResultSummaryDetails> inferredResults, List<FieldFunctionResultSummaryDetails> verifiedResults) {

		for(int i = 0; i < verifiedResults.size(); i ++) {
			FieldFunctionResultSummaryDetails verifiedResult = verifiedResults.get(i);			
			for (int j = 0; j < inferredResults.size(); j++) {
				FieldFunctionResultSummaryDetails inferredResult = inferredResults.get(j);
				
				if (false == isRelatedResultPair(verifiedResult, inferredResult)) {
					continue;
				}
				
				long verProfileRunKey = verifiedResult.getProfileRunKey();
				long infProfileRunKey = inferredResult.getProfileRunKey();				
				
				// An inferred result from the same or a later run takes precedence. The loop stops
				// at this first match either way, so later related inferred entries are never
				// tried.
				if (infProfileRunKey >= verProfileRunKey) { //this verified record should not be put there
					break;
				}
				
				DataDomainMetaData verDataDomain = ((DataDomainInferenceResultSummary)verifiedResult.getResultSummary()).getDataDomain();
				inferredResult.setVerifiedResultSummary(verifiedResult.getResultSummary());
				inferredResult.setVerifiedResultSummaryCreationTime(verifiedResult.getResultSummaryCreationTime());
					
				DataDomainMetaData infDataDomain = ((DataDomainInferenceResultSummary)inferredResult.getResultSummary()).getDataDomain();
				if (infDataDomain.hasDataDomainGroups()) {
					// This adds the inferred domain's groups to the verified domain's metadata
					// object, which the inferred result now also references through the verified
					// summary.
					verDataDomain.getDataDomainGroups().addAll(infDataDomain.getDataDomainGroups());
				}

				break;
			}
		}
		
		return inferredResults;
	}
	
	/**
	 * Same merge rule as the cluster variant. inferredResults is changed in place and returned.
	 */
	private List<DataDomainResultSummaryDetail> mergeInferredAndVerifiedDataDomainResultDetails(List<DataDomainResultSummaryDetail> inferredResults, List<DataDomainResultSummaryDetail> verifiedResults) {

		for(int i = 0; i < verifiedResults.size(); i ++) {
			DataDomainResultSummaryDetail verifiedResult = verifiedResults.get(i);			
			for (int j = 0; j < inferredResults.size(); j++) {
				DataDomainResultSummaryDetail inferredResult = inferredResults.get(j);
				
				if (false == isRelatedResultPair(verifiedResult, inferredResult)) {
					continue;
				}
				
				long verProfileRunKey = verifiedResult.getProfileRunKey();
				long infProfileRunKey = inferredResult.getProfileRunKey();				
				
				if (infProfileRunKey >= verProfileRunKey) { //this verified record should not be put there
					break;
				}
				
				DataDomainMetaData verDataDomain = verifiedResult.getResultSummary().getDataDomain();
				inferredResult.setVerifiedResultSummary(verifiedResult.getResultSummary());
				inferredResult.setVerifiedResultSummaryCreationTime(verifiedResult.getResultSummaryCreationTime());
					
				DataDomainMetaData infDataDomain = inferredResult.getResultSummary().getDataDomain();
				if (infDataDomain.hasDataDomainGroups()) {
					verDataDomain.getDataDomainGroups().addAll(infDataDomain.getDataDomainGroups());
				}

				break;
			}
		}
		
		return inferredResults;
	}	
	
	
	/**
	 * Reads the DATADOMAIN source groups under the profile. For each PT_ID, only the summary rows
	 * of its highest successful run are kept. Rows whose PR_ID is '-' are left out.
	 */
	private Map<DataDomain, DataDomainCluster> getLatestDataDomains(ProfileIdentifier profileID) {
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Map<DataDomain, DataDomainCluster> domains = new HashMap<DataDomain, DataDomainCluster>();

		try {
			String parentID = profileID.getProfileID();

			session = getSession();

			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

			String sqlQuery = String.format(
					"SELECT c1.SOURCE_GROUP_NAME, s1.* FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND s1.PT_ID=s2.PT_ID AND rn.RUN_STATUS='Success') AND s1.PR_ID <> '-'",
					schemaName, schemaName, schemaName, schemaName);
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1, parentID);
			stmt.setString(2, "DATADOMAIN");
			rs = stmt.executeQuery();
				
			constructDataDomains(rs, domains);
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		return domains;
	}
	
	/**
	 * Uses the same latest-run filter as getLatestDataDomains. Domains are linked to their groups
	 * by matching the domain name to the source group name.
	 */
	private Map<String, List<DataDomain>> getLatestDataDomainGroups(ProfileIdentifier profileID) {
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Map<String, List<DataDomain>> groups = new HashMap<String, List<DataDomain>>();

		try {
			String parentID = profileID.getProfileID();

			session = getSession();

			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

			String sqlQuery = String.format(
					"SELECT c1.SOURCE_GROUP_NAME, s1.PROFILE_VERSION_KEY, s1.PROFILE_RUN_KEY, dg.DATA_DOMAIN_GROUP_NAME FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1, %3$sIDP_DATA_DOMAINS dm, %4$sIDP_DATA_DOMAIN_GRPS dg WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) FROM %5$sIDP_SOURCE_GROUP_SMRY s2, %6$sIDP_PROFILE_RUN rn WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND s1.PT_ID=s2.PT_ID AND rn.RUN_STATUS='Success') AND s1.PR_ID <> '-' AND dm.PROFILE_VERSION_KEY=s1.PROFILE_VERSION_KEY AND dm.PROFILE_RUN_KEY=s1.PROFILE_RUN_KEY AND dm.DATA_DOMAIN_NAME=c1.SOURCE_GROUP_NAME AND dm.DATA_DOMAIN_KEY=dg.DATA_DOMAIN_KEY ORDER BY dg.DATA_DOMAIN_GROUP_NAME, c1.SOURCE_GROUP_NAME",
					schemaName, schemaName, schemaName, schemaName, schemaName, schemaName);
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1, parentID);
			stmt.setString(2, "DATADOMAIN");
			rs = stmt.executeQuery();
				
			constructDataDomainGroups(rs, groups);
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		return groups;
	}
}
