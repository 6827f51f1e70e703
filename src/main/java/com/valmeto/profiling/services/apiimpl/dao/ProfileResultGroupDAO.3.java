package com.valmeto.profiling.services.apiimpl.dao;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.ProfileableRecordIdentifier;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.EntityIdentifier;
import com.valmeto.profiling.services.model.persist.result.EntityResultDetail;
import com.valmeto.profiling.services.model.persist.result.EntityResultSummaryDetail;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupDetails;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupIdentifier;
import com.valmeto.profiling.services.model.persist.result.RecordFunctionResultSummaryDetails;
import com.valmeto.profiling.services.model.persist.result.StringValue;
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

	/**
	 * Maximum number of record IDs bound into one IN list, so each query carries at most this many
	 * placeholders. For example, 250 unique IDs run as three queries of 100, 100 and 50.
	 */
	private static final int RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT   = 100;

	/**
	 * Target connect info to be used with the queries
	 */
	private TargetConnectInfo defaultTargetConnection;
	/**
	 * Pairs one verified PK/FK result summary with its key field names. Both name lists start
	 * empty, never null, so callers can add to them directly.
	 */
	private final class VerifiedPKFKResultSummaryDetails {
		private RecordFunctionResultSummaryDetails functionResultSummaryDetails;
		private List<String> parentKeyFieldNames;
		private List<String> childKeyFieldNames;

		public VerifiedPKFKResultSummaryDetails() {
			this.parentKeyFieldNames = new ArrayList<String>();
			this.childKeyFieldNames = new ArrayList<String>();
		}

		/**
		 * @param functionResultSummaryDetails
		 *            the functionResultSummaryDetails to set
		 */
		public void setFunctionResultSummaryDetails(
				RecordFunctionResultSummaryDetails functionResultSummaryDetails) {
			this.functionResultSummaryDetails = functionResultSummaryDetails;
		}

		/**
		 * @return the functionResultSummaryDetails
		 */
		public RecordFunctionResultSummaryDetails getFunctionResultSummaryDetails() {
			return functionResultSummaryDetails;
		}

		/**
		 * @return the parentKeyFieldNames
		 */
		public List<String> getParentKeyFieldNames() {
			return parentKeyFieldNames;
		}

		/**
		 * @return the childKeyFieldNames
		 */
		public List<String> getChildKeyFieldNames() {
			return childKeyFieldNames;
		}
	}
	/**
	 * Pairs one verified entity result summary with its parent and child key field names. Both
	 * lists start empty, never null.
	 */
	private final class VerifiedEntityResultSummaryDetails {
		private EntityResultSummaryDetail entityResultSummaryDetail;
		private List<String> parentKeyFieldNames;
		private List<String> childKeyFieldNames;

		public VerifiedEntityResultSummaryDetails() {
			this.parentKeyFieldNames = new ArrayList<String>();
			this.childKeyFieldNames = new ArrayList<String>();
		}

		/**
		 * @param entityResultSummaryDetail
		 *            the entityResultSummaryDetail to set
		 */
		public void setFunctionResultSummaryDetails(
				EntityResultSummaryDetail entityResultSummaryDetail) {
			this.entityResultSummaryDetail = entityResultSummaryDetail;
		}

		/**
		 * @return the entityResultSummaryDetail
		 */
		public EntityResultSummaryDetail getEntityResultSummaryDetail() {
			return entityResultSummaryDetail;
		}

		/**
		 * @return the parentKeyFieldNames
		 */
		public List<String> getParentKeyFieldNames() {
			return parentKeyFieldNames;
		}

		/**
		 * @return the childKeyFieldNames
		 */
		public List<String> getChildKeyFieldNames() {
			return childKeyFieldNames;
		}
	}

	/**
	 * Assigns small numeric codes to distinct strings so results can refer to a string by its
	 * code. One instance must serve a whole request, or the same string could get different codes.
	 */
	private class StringValueHandler {
		private Map<String, Short> valRefMap;
		private short intValIndx;

		public StringValueHandler() {
			valRefMap = new HashMap<String, Short>();
		}

		/**
		 * @return the valRefMap
		 */
		public Map<String, Short> getValRefMap() {
			return valRefMap;
		}

		/**
		 * @param valRefMap
		 *            the valRefMap to set
		 */
		public void setValRefMap(Map<String, Short> valRefMap) {
			this.valRefMap = valRefMap;
		}

		/**
		 * Method will get the short value corresponding to the string value in
		 * the valRefMap. If short value is not available, then it creates a new
		 * short value and stores in the valRefMap and returns the short value
		 *
		 * @param strValue
		 * @return short valRefMap.get(strValue)
		 */
		public Short getIntValue(String strValue) {
			// Codes are handed out in first-seen order starting at 1, since the counter starts at
			// 0 and is incremented before use. A string seen again gets back its existing code.
			Short intVal = valRefMap.get(strValue);
			if (intVal == null) {
				intValIndx++;
				valRefMap.put(strValue, intValIndx);
			}
			return valRefMap.get(strValue);
		}
	}

	/**
	 * Builds the cluster details for one record group. The string table is filled as a side effect
	 * of fetching the inferred results.
	 */
	private ProfileRecordGroupDetails getLatestPKFKClusterDetails(
			ProfileRecordGroupIdentifier recordGroupID,
			List<ProfileableRecordIdentifier> profileRecordIDs,
			boolean mergeVerificationResults) {
		//eliminate duplicate input records, if exists.
		List<ProfileableRecordIdentifier> uniqueProfileRecordIDs = dedupePRIDs(profileRecordIDs);

		// Duplicate input IDs are removed first, so no ID is bound twice within or across the
		// batched queries.
		long clusterID = recordGroupID.getRecordGroupID();
		//fetch latest inferred profiling results
		StringValueHandler stringValueHandler=new StringValueHandler();
		// This call must come before reading valRefMap below, because the handler only holds the
		// codes assigned while these results were built.
		List<RecordFunctionResultSummaryDetails> inferredResults = this
				.getLatestInferredPKFKClusterDetails(clusterID,
						uniqueProfileRecordIDs, stringValueHandler);

		//Now create and populate the string values
		Map<String, Short> valRefMap=stringValueHandler.getValRefMap();
		//create ProfileRecordGroupDetails object. This is the return object
		ProfileRecordGroupDetails profileClusterDetails=createClusterDetails(recordGroupID);

		for(String strValue:valRefMap.keySet()){
			StringValue stringValue=(StringValue) StringValue.ICLASS.create();
			stringValue.setStringIntValue(valRefMap.get(strValue));
			stringValue.setStringValue(strValue);
			profileClusterDetails.getStringValues().add(stringValue);
		}
		//Create a reverse lookup to get back the string value of the each
		//string integer
		Map<Short,String> refValMap=new HashMap<Short, String>();
		// Reverse lookup from code to string, used when merging to turn coded values back into
		// names.
		for(StringValue stringValue:profileClusterDetails.getStringValues()) {
			refValMap.put(stringValue.getStringIntValue(), stringValue.getStringValue());
		}
		//populate inferred results in to ProfileRecordGroupDetails object.
		if (mergeVerificationResults) {
			List<VerifiedPKFKResultSummaryDetails> verifiedResults = getLatestVerifiedPKFKClusterDetails(
							clusterID, uniqueProfileRecordIDs);

			List<RecordFunctionResultSummaryDetails> mergedResults = mergeInferredAndVerifiedPKFKClusterDetails(
					inferredResults, verifiedResults,refValMap);
			profileClusterDetails.getResultsSummaryDetails().addAll(
					mergedResults);
		} else {
			profileClusterDetails.getResultsSummaryDetails().addAll(
					inferredResults);
		}
		return profileClusterDetails;
	}

	private EntityResultDetail getLatestEntityResultDetails(
			EntityIdentifier entityIdentifier,
			List<ProfileableRecordIdentifier> profileRecordIDs) {

		// eliminate duplicate input records, if exists.
		List<ProfileableRecordIdentifier> uniqueProfileRecordIDs = dedupePRIDs(profileRecordIDs);
		long entityID = entityIdentifier.getEntityID();
		boolean mergeVerification = false;

		// fetch latest inferred profiling results
		List<EntityResultSummaryDetail> inferredResults = getLatestInferredEntityResultDetails(
				entityID, uniqueProfileRecordIDs);

		// Create EntityResultDetail object. This is the return object
		EntityResultDetail entityResultDetail = createEntityResultDetails(entityIdentifier);

		if (mergeVerification) {
			List<VerifiedEntityResultSummaryDetails> verifiedResults = getLatestVerifiedEntityResultSummaryDetails(
					entityID, uniqueProfileRecordIDs);

			List<EntityResultSummaryDetail> mergedResults = mergeInferredAndVerifiedEntityResultDetails(
					inferredResults, verifiedResults);
			entityResultDetail.getEntityResultSummaryDetails().addAll(
					mergedResults);
		} else {
			entityResultDetail.getEntityResultSummaryDetails().addAll(
					inferredResults);
		}
		return entityResultDetail;
	}

	/**
	 * Prepare the output in the format containing latest profiling results
	 * of the input profile Records.
	 *
	 * @param recordGroupID
	 * @param uniqueProfileRecordIDs
	 * @param stringValueHandler
	 * @return
	 */
	private List<RecordFunctionResultSummaryDetails> getLatestInferredPKFKClusterDetails(
			long recordGroupID,
			List<ProfileableRecordIdentifier> uniqueProfileRecordIDs,
			StringValueHandler stringValueHandler) {
		List<RecordFunctionResultSummaryDetails> results = new ArrayList<RecordFunctionResultSummaryDetails>();

		// The do/while below assumes at least one ID. Returning here on empty input also avoids
		// opening a session and building an empty "IN ()" list.
		int nProfileRecordCount = uniqueProfileRecordIDs.size();
		//If the provided input record collection is empty,
		//return the empty results
		if (0 == nProfileRecordCount) {
			return results;
		}

		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			session = getSession();
			String schemaName =  DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);

			int startIndex = 0, endIndex = 0;
			do {
				// The batch end is the smaller of the total count and startIndex plus the limit.
				// For example, with 250 IDs and startIndex 200 this gives 250, a batch of 50.
				endIndex = (nProfileRecordCount < startIndex
						+ RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT) ? nProfileRecordCount
						: startIndex + RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT;

				int nSubPRCount = endIndex - startIndex;

				// Produces exactly nSubPRCount placeholders: one "?" followed by ",?" for each
				// further ID. For 3 IDs this is "?,?,?".
				String strPRIDsParameter = "?";
				for (int i = 1; i < nSubPRCount; i++) {
					strPRIDsParameter += ",?";
				}
				String sqlQuery = String.format("SELECT distinct cs.PR_ID as RECORD_ID, "
						+ "cs.SOURCE_ID, cs.PR_NAME as RECORD_NAME, cs.CONNECTION_NAME, cs.SOURCE_NAME, "
						+ "sa.*, pf.SEQ_NUMBER, pf.FIELD_NAME, pf.FIELD_POSITION, pf.IS_SOURCE_PK, rn.TIME_CREATED "
						+ "FROM %1$sIDP_SOURCE_GROUP_SMRY cs, %2$sIDP_SOURCE_GROUP_DETAILS_PKFK cd1, "
						+ "%3$sIDP_SOURCE_GROUP_DETAILS_PKFK cd2, "
						+ "%4$sIDP_PK_FK_RES_SMRY pf, %5$sIDP_ISSA_RES_SMRY sa, %6$sIDP_PROFILE_RUN rn "
						+ "WHERE cd1.SOURCE_GROUP_ID=? AND cd2.SOURCE_GROUP_ID=? AND "
						+ "cs.SOURCE_GROUP_ID=? AND cd1.PR_ID IN (%7$s) AND "
						+ "cs.PR_ID=cd2.PR_ID AND cs.PROFILE_RUN_KEY=cd2.PROFILE_RUN_KEY AND "
						+ "cs.PROFILE_VERSION_KEY=cd2.PROFILE_VERSION_KEY AND "
						+ "cd2.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY AND "
						+ "cd2.PROFILE_RUN_KEY=cd1.PROFILE_RUN_KEY AND "
						+ "cd2.FUNCTION_KEY=cd1.FUNCTION_KEY AND cd2.ROW_IDENTIFIER=cd1.ROW_IDENTIFIER AND "
						+ "pf.PROFILE_VERSION_KEY=cd2.PROFILE_VERSION_KEY AND "
						+ "pf.PROFILE_RUN_KEY=cd2.PROFILE_RUN_KEY AND "
						+ "pf.FUNCTION_KEY=cd2.FUNCTION_KEY AND pf.ROW_IDENTIFIER=cd2.ROW_IDENTIFIER AND "
						+ "pf.SOURCE_ID=cs.SOURCE_ID AND rn.PROFILE_VERSION_KEY=cs.PROFILE_VERSION_KEY AND "
						+ "rn.PROFILE_RUN_KEY=cs.PROFILE_RUN_KEY AND "
						+ "sa.PROFILE_VERSION_KEY=cd2.PROFILE_VERSION_KEY AND "
						+ "sa.PROFILE_RUN_KEY=cd2.PROFILE_RUN_KEY AND "
						+ "sa.FUNCTION_KEY=cd2.FUNCTION_KEY AND "
						+ "sa.ROW_IDENTIFIER=cd2.ROW_IDENTIFIER ORDER BY sa.ROW_IDENTIFIER, pf.SEQ_NUMBER",
						schemaName, schemaName, schemaName, schemaName,
						schemaName, schemaName, strPRIDsParameter);

				// create a prepared statement
				stmt = session.connection().prepareStatement(sqlQuery);

				// Binding order must follow the placeholders in the SQL text. The group ID fills
				// the cd1, cd2 and cs SOURCE_GROUP_ID slots, then the record IDs fill the IN list
				// in list order.
				int nParamIndx = 0;
				stmt.setLong(++nParamIndx, recordGroupID);
				stmt.setLong(++nParamIndx, recordGroupID);
				stmt.setLong(++nParamIndx, recordGroupID);
				for (int j = 0; j < nSubPRCount; j++) {
					stmt.setString(++nParamIndx, uniqueProfileRecordIDs.get(
							startIndex + j).getProfileableRecordID());
				}
				rs = stmt.executeQuery();
				// Rows are sorted by ROW_IDENTIFIER and then SEQ_NUMBER, so all rows of one result
				// row are adjacent and its key fields arrive in sequence order.
				constructPKFKClusterDetails(rs, results, stringValueHandler);

				// Release this batch's statement before preparing the next one
				DbUtil.closeResultSet(rs);
				// Nulled after closing so the finally block does not close them a second time. The
				// finally block still releases them if an exception interrupts a batch.
				rs = null;
				DbUtil.closeStatement(stmt);
				stmt = null;

				// Increment startIndex to fetch rest of the PRIDs, if any
				startIndex = endIndex;
			} while (startIndex < nProfileRecordCount);
		} catch (SQLException e) {
			// A failure in any batch discards the results gathered from earlier batches.
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		// Make sure to remove duplicates from the results
		dedupePKFKClusterDetails(results);
		return results;
	}

	private List<EntityResultSummaryDetail> getLatestInferredEntityResultDetails(
			long entityID,
			List<ProfileableRecordIdentifier> uniqueProfileRecordIDs) {
		List<EntityResultSummaryDetail> results = new ArrayList<EntityResultSummaryDetail>();

		int nProfileRecordCount = uniqueProfileRecordIDs.size();
		//If the provided input record collection is empty,
		//return the empty results
		if (0 == nProfileRecordCount) {
			return results;
		}

		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			session = getSession();
			String schemaName =  DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);

			int startIndex = 0, endIndex = 0;
			do {
				endIndex = (nProfileRecordCount < startIndex
						+ RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT) ? nProfileRecordCount
						: startIndex + RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT;

				int nSubPRCount = endIndex - startIndex;

				String strPRIDsParameter = "?";
				for (int i = 1; i < nSubPRCount; i++) {
					strPRIDsParameter += ",?";
				}
				String sqlQuery = String.format("SELECT distinct cs.PR_ID as RECORD_ID, "
						+ "cs.SOURCE_ID, cs.PR_NAME as RECORD_NAME, cs.CONNECTION_NAME, cs.SOURCE_NAME, "
						+ "sa.*, pf.SEQ_NUMBER, pf.FIELD_NAME, pf.FIELD_POSITION, pf.IS_SOURCE_PK, rn.TIME_CREATED "
						+ "FROM %1$sIDP_SOURCE_GROUP_SMRY cs, %2$sIDP_SOURCE_GROUP_DETAILS_PKFK cd1, "
						+ "%3$sIDP_SOURCE_GROUP_DETAILS_PKFK cd2, "
						+ "%4$sIDP_PK_FK_RES_SMRY pf, %5$sIDP_ISSA_RES_SMRY sa, %6$sIDP_PROFILE_RUN rn "
						+ "WHERE cd1.SOURCE_GROUP_ID=? AND cd2.SOURCE_GROUP_ID=? AND "
						+ "cs.SOURCE_GROUP_ID=? AND cd1.PR_ID IN (%7$s) AND "
						+ "cs.PR_ID=cd2.PR_ID AND cs.PROFILE_RUN_KEY=cd2.PROFILE_RUN_KEY AND "
						+ "cs.PROFILE_VERSION_KEY=cd2.PROFILE_VERSION_KEY AND "
						+ "cd2.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY AND "
						+ "cd2.PROFILE_RUN_KEY=cd1.PROFILE_RUN_KEY AND "
						+ "cd2.FUNCTION_KEY=cd1.FUNCTION_KEY AND cd2.ROW_IDENTIFIER=cd1.ROW_IDENTIFIER AND "
						+ "pf.PROFILE_VERSION_KEY=cd2.PROFILE_VERSION_KEY AND "
						+ "pf.PROFILE_RUN_KEY=cd2.PROFILE_RUN_KEY AND "
						+ "pf.FUNCTION_KEY=cd2.FUNCTION_KEY AND pf.ROW_IDENTIFIER=cd2.ROW_IDENTIFIER AND "
						+ "pf.SOURCE_ID=cs.SOURCE_ID AND rn.PROFILE_VERSION_KEY=cs.PROFILE_VERSION_KEY AND "
						+ "rn.PROFILE_RUN_KEY=cs.PROFILE_RUN_KEY AND "
						+ "sa.PROFILE_VERSION_KEY=cd2.PROFILE_VERSION_KEY AND "
						+ "sa.PROFILE_RUN_KEY=cd2.PROFILE_RUN_KEY AND "
						+ "sa.FUNCTION_KEY=cd2.FUNCTION_KEY AND "
						+ "sa.ROW_IDENTIFIER=cd2.ROW_IDENTIFIER ORDER BY sa.ROW_IDENTIFIER, pf.SEQ_NUMBER",
						schemaName, schemaName, schemaName, schemaName,
						schemaName, schemaName, strPRIDsParameter);

				// create a prepared statement
				stmt = session.connection().prepareStatement(sqlQuery);

				int nParamIndx = 0;
				// entityID fills the same three SOURCE_GROUP_ID slots that the record group ID
				// fills in the PK/FK query.
				stmt.setLong(++nParamIndx, entityID);
				stmt.setLong(++nParamIndx, entityID);
				stmt.setLong(++nParamIndx, entityID);
				for (int j = 0; j < nSubPRCount; j++) {
					stmt.setString(++nParamIndx, uniqueProfileRecordIDs.get(
							startIndex + j).getProfileableRecordID());
				}
				rs = stmt.executeQuery();
				constructEntityResultDetails(rs, results);

				// Release this batch's statement before preparing the next one
				DbUtil.closeResultSet(rs);
				rs = null;
				DbUtil.closeStatement(stmt);
				stmt = null;

				// Increment startIndex to fetch rest of the PRIDs, if any
				startIndex = endIndex;
			} while (startIndex < nProfileRecordCount);
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		// Make sure to remove duplicates from the results
		dedupeEntityResultDetails(results);
		return results;
	}

	/**
	 * Prepare the output in the format containing verified profile results
	 * of the input profile Records.
	 *
	 * @param recordGroupID
	 * @param uniqueProfileRecordIDs
	 * @return
	 */
	private List<VerifiedPKFKResultSummaryDetails> getLatestVerifiedPKFKClusterDetails(
			long recordGroupID,
			List<ProfileableRecordIdentifier> uniqueProfileRecordIDs) {
		List<VerifiedPKFKResultSummaryDetails> results = new ArrayList<VerifiedPKFKResultSummaryDetails>();

		int nProfileRecordCount = uniqueProfileRecordIDs.size();
		//If the provided input record collection is empty,
		//return the empty results
		if (0 == nProfileRecordCount) {
			return results;
		}

		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			session = getSession();
			String schemaName =  DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);

			int startIndex = 0, endIndex = 0;
			do {
				endIndex = (nProfileRecordCount < startIndex
						+ RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT) ? nProfileRecordCount
						: startIndex + RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT;

				int nSubPRCount = endIndex - startIndex;

				String strPRIDsParameter = "?";
				for (int i = 1; i < nSubPRCount; i++) {
					strPRIDsParameter += ",?";
				}
				// Only rows flagged IS_VERIFIED=1 on both sides of the self-join and from runs
				// with RUN_STATUS 'Success' are returned. The ORDER BY keeps all rows of one run,
				// function, record and join condition adjacent, with their fields in FIELD_KEY
				// order.
				String sqlQuery = String.format("SELECT distinct rs.*, pr.TIME_CREATED, "
						+ "cd1.PR_ID, fj.CONDITION_ID, cf.FIELD_KEY, fd.FIELD_NAME "
						+ "FROM %1$sIDP_RIA_RES_SMRY rs, %2$sIDP_PROFILE_RUN pr, "
						+ "%3$sIDP_SOURCE_GROUP_DETAILS_PKFK cd, "
						+ "%4$sIDP_SOURCE_GROUP_DETAILS_PKFK cd1, %5$sIDP_FIELD_VIEW fd, "
						+ "%6$sIDP_FUNCTION_JOIN_CONDITIONS fj, %7$sIDP_JOIN_CONDITION_FIELDS cf, "
						+ "%8$sIDP_RECORD_VIEW rv, %9$sIDP_RECORD_DEFN rd "
						+ "WHERE cd.SOURCE_GROUP_ID=? AND cd.IS_VERIFIED=1 AND "
						+ "cd1.SOURCE_GROUP_ID=? AND cd1.IS_VERIFIED=1 AND cd.PR_ID IN (%10$s) AND "
						+ "cd1.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND "
						+ "cd1.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND "
						+ "cd1.FUNCTION_KEY=cd.FUNCTION_KEY AND cd1.ROW_IDENTIFIER=cd.ROW_IDENTIFIER AND "
						+ "cd1.PROFILE_VERSION_KEY=rs.PROFILE_VERSION_KEY AND "
						+ "cd1.PROFILE_RUN_KEY=rs.PROFILE_RUN_KEY AND "
						+ "cd1.FUNCTION_KEY=rs.FUNCTION_KEY AND cd1.ROW_IDENTIFIER=rs.ROW_IDENTIFIER AND "
						+ "cd1.PROFILE_VERSION_KEY=pr.PROFILE_VERSION_KEY AND "
						+ "cd1.PROFILE_RUN_KEY=pr.PROFILE_RUN_KEY AND "
						+ "pr.RUN_STATUS='Success' AND "
						+ "cf.FIELD_KEY=fd.FIELD_KEY AND "
						+ "fj.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY AND "
						+ "fj.FUNCTION_KEY=cd1.FUNCTION_KEY AND "
						+ "cf.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY AND "
						+ "cf.FUNCTION_KEY=cd1.FUNCTION_KEY AND "
						+ "cf.CONDITION_ID=fj.CONDITION_ID AND "
						+ "rd.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY AND "
						+ "rv.RECORD_KEY=rd.RECORD_KEY AND rv.DBD_NAME=fd.DBD_NAME AND "
						+ "rv.PR_ID=cd1.PR_ID ORDER BY rs.PROFILE_RUN_KEY, "
						+ "rs.FUNCTION_KEY, cd1.PR_ID, fj.CONDITION_ID, cf.FIELD_KEY",
						schemaName, schemaName, schemaName, schemaName,
						schemaName, schemaName, schemaName, schemaName,
						schemaName, strPRIDsParameter);

				// create a prepared statement
				stmt = session.connection().prepareStatement(sqlQuery);

				// This query has only two SOURCE_GROUP_ID placeholders, for cd and cd1, before the
				// IN list. Adding a third binding would shift every record ID by one position.
				int nParamIndx = 0;
				stmt.setLong(++nParamIndx, recordGroupID);
				stmt.setLong(++nParamIndx, recordGroupID);
				for (int j = 0; j < nSubPRCount; j++) {
					stmt.setString(++nParamIndx, uniqueProfileRecordIDs.get(
							startIndex + j).getProfileableRecordID());
				}
				rs = stmt.executeQuery();
				constructVerifiedPKFKClusterDetails(rs, results);

				// Release this batch's statement before preparing the next one
				DbUtil.closeResultSet(rs);
				rs = null;
				DbUtil.closeStatement(stmt);
				stmt = null;

				// Increment startIndex to fetch rest of the PRIDs, if any
				startIndex = endIndex;
			} while (startIndex < nProfileRecordCount);
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		// Make sure to dedupe the results
		dedupeVerifiedPKFKClusterDetails(results);
		return results;
	}

}
