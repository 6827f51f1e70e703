package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobPerProfileRun;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobStepTypeEnum;
import com.valmeto.profiling.services.apiimpl.purge.PurgeRequest;
import com.valmeto.profiling.services.apiimpl.purge.impl.PurgeJobPerProfileRunImpl;
import com.valmeto.profiling.services.apiimpl.purge.impl.PurgeRequestImpl;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.RecordFunctionTypeIdentifier;
import com.valmeto.profiling.services.model.SourceIdentifier;
import com.valmeto.profiling.services.model.persist.result.RecordRunFunctionResult;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ProfileResultManagerDAOImpl extends ProfileBaseDAOImpl implements
		ProfileResultManagerDAO, ProfileBaseDAO {
	
	private final ProfilingLogger log = ProfilingLogger.getLogger(ProfileResultManagerDAOImpl.class);
		
	@Override
	public List<RecordRunFunctionResult> loadLatestRecordsResult(ProfileIdentifier profileIdentifier, List<SourceIdentifier> sourceIdentifiers, RecordFunctionTypeIdentifier recordFnTypeId) {
			
		final List<RecordRunFunctionResult> results = new ArrayList<RecordRunFunctionResult>();
		// Missing or empty inputs give an empty list without opening a session. This also
		// guarantees the do-while below never binds an empty ID list.
		if(null == profileIdentifier || profileIdentifier.getProfileID().isEmpty() || null == sourceIdentifiers || sourceIdentifiers.isEmpty() ||  null == recordFnTypeId)
			return results;
		
		Session session = null;
		try {
			//convert recordFnTypeId to functionType string
			final String functionType = ProfileCommonUtility.getFunctionNameFromType(recordFnTypeId);
			session = getSession();
	
			final String recordResultHql = "select recordRun from RecordRunFunctionResultImpl recordRun, " +
					"ProfileableRecordViewImpl recordView, FunctionDefinitionViewImpl fdv  where recordRun.status = :status and " +
					"recordRun.identifier.tableKey = recordView.persistentIdentifier " +
					"and recordView.dbdName in (:sourceIDs) " + 
					"and recordRun.identifier.functionKey = fdv.identifier.functionKey " +
					"and fdv.functionType = :function and " +
					"recordRun.identifier.profileRunKey in " +

					"(select max(rr.identifier.profileRunKey) from ProfileDefinitionViewImpl profDef, " +
					"RecordRunFunctionResultImpl rr , ProfileableRecordViewImpl recordView, " +
					"FunctionDefinitionViewImpl fdv where " +
					"profDef.parentId = :parentId " +
					"and profDef.persistentIdentifier = rr.identifier.profileVersionKey " +
					"and rr.status = :status " +
					"and rr.identifier.functionKey = fdv.identifier.functionKey " +
					"and fdv.functionType = :function " +
					"and rr.identifier.tableKey = recordView.persistentIdentifier " +
					"and recordView.dbdName in (:sourceIDs) group by recordView.dbdName)";

			log.debug("Query : " + recordResultHql);
			
			Query query = session.createQuery(recordResultHql);
			query.setParameter("parentId", profileIdentifier.getProfileID());
			query.setParameter("function", functionType);
			// The same status value filters both the outer query and the max() subquery, so only
			// successful runs are considered.
			query.setParameter("status", "Success");
		
			int startIndex = 0;
			int endIndex = 0;
			int nSourceIDCount = sourceIdentifiers.size();
			int maxInOperator = 100;
			
			//bind the source IDs in batches of maxInOperator
			do {
				// Sources are bound in batches of at most maxInOperator IDs, and each batch reruns
				// the whole query. For example, 250 sources give the slices 0-100, 100-200 and
				// 200-250, so the query runs three times.
				endIndex = (nSourceIDCount < startIndex + maxInOperator) ? nSourceIDCount  :  (startIndex + maxInOperator);
				
				query.setParameterList("sourceIDs", this.getSourceIDs(sourceIdentifiers.subList(startIndex, endIndex)));
											
				// Results from every batch are appended in batch order. The subquery groups by
				// dbdName, so each batch picks the latest successful run key for each source in
				// that batch alone.
				results.addAll((List<RecordRunFunctionResult>)query.list());
				
				startIndex = endIndex;
				
			} while (startIndex < nSourceIDCount);
						
		} catch(Exception e) {
			log.error(e);
			// Only the message of the cause is kept in the thrown exception. The full exception
			// goes to the log on the line above.
			throw new RuntimeException(e.getMessage());
		} finally {
			if (session != null)
				session.close();
		}
		return results;
	}
	
	/**
	 * Keeps the order of the input slice, one ID per identifier.
	 */
	private List<String> getSourceIDs(List<SourceIdentifier> sourceIdentifiers) {
		final List<String> sourceIDs = new ArrayList<String>(sourceIdentifiers.size());
		for(SourceIdentifier sourceIdentifier : sourceIdentifiers)
			sourceIDs.add(sourceIdentifier.getSourceID());
		return sourceIDs;
	}
	@Override
	public List<PurgeRequest> getResultPurgeRequests(String requestId, ProfileIdentifier profileIdentifier) {
		
		String sqlQuery = "select REQUEST_ID, PROFILE_ID, PURGE_TYPE, CURR_RUN_KEY from %4$sIDP_RESULT_PURGE_REQUEST rpr %1$s %2$s %3$s %4$s";
		
        boolean includeWhere = false;
		String profileIdPart = null;
		String requestIdPart = null;
		// The parameter order is fixed: profile ID first, then request ID. This matches the order
		// in which the parts appear in the formatted SQL and the order of the setString calls
		// below.
		if(null != profileIdentifier){
			includeWhere = true;
			profileIdPart = "rpr.PROFILE_ID=? ";
		}
		
		if(null != requestId) {
			final StringBuilder sb = new StringBuilder();
			// The " and " is added only when the profile filter is also present. The where keyword
			// is emitted once, for either filter.
			if(includeWhere)
				sb.append(" and ");
			includeWhere = true;
			requestIdPart = sb.append("rpr.REQUEST_ID=? ").toString();
		}

		//get all request id and profileId, profile type for given request id/profile id
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		final List<PurgeRequest> requests = new ArrayList<PurgeRequest>();
		try {
			session = getSession();
			
			final String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
			
			//execute sql query and populate resultset
			sqlQuery =  String.format(sqlQuery, includeWhere ? "where " : "", profileIdPart != null ?  profileIdPart :"", requestIdPart != null ? requestIdPart : "",schemaName);
			stmt = session.connection().prepareStatement(sqlQuery);
			int paramIndex = 1;
			if(profileIdPart != null)
				stmt.setString(paramIndex++, profileIdentifier.getProfileID());
			if(requestIdPart != null)
				stmt.setString(paramIndex, requestId);
    		rs = stmt.executeQuery();
		
			while (rs.next()) {
	    		final PurgeRequest request = new  PurgeRequestImpl(rs.getString("PROFILE_ID"), rs.getString("PURGE_TYPE"), rs.getString("REQUEST_ID"), rs.getLong("CURR_RUN_KEY"));
				requests.add(request);
	        }
		} catch(SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		}finally{
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
		
		// Run keys are loaded after the first session is closed. Each request opens its own
		// session and runs a query, one per request returned.
		for(PurgeRequest purgeRequest : requests){
			//get all run key
			List<PurgeJobPerProfileRun> s = getResultRunKeyPurgeRequests(purgeRequest.getRequestId());
			
			for(PurgeJobPerProfileRun purgeJobForRunKey : s){
				purgeRequest.addRunKey(purgeJobForRunKey);
			}
		}
		return requests;
	}

	/**
	* Updates the IDP_RESULT_PURGE_REQUEST table with the CURR_RUN_KEY column value.
	* The update command executes in a transaction.
	* @param requestId  the request Id of the request to be updated in the database.
	* @param currentRunKey the run key of the purge result request
	* @throws DataAccessException if there is an retrieval error
	*/
	@Override
	public void updateResultPurgeRequest(String requestId, Long currentRunKey){

		// Returns early only when both the request ID and the run key are missing. If just one is
		// missing, the update still runs.
		if((null == requestId || requestId.isEmpty()) && null == currentRunKey)
			return;
		PreparedStatement stmt = null;
		
		Session session = null;
		ResultSet rs = null;
		try {
			session = getSession();
			final Transaction trans = session.beginTransaction();
			final String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
			//prepare update query to set the current run key of the request
			final String query = "update %1$sIDP_RESULT_PURGE_REQUEST SET CURR_RUN_KEY=? WHERE REQUEST_ID=?";
			final String sqlQuery =  String.format(query.toString(), schemaName); //format the query 
			
    		stmt = session.connection().prepareStatement(sqlQuery);
    		stmt.setLong(1,currentRunKey);
    		stmt.setString(2, requestId);
    		stmt.executeUpdate();
			
    		// The update is committed on its own transaction, separate from any other purge-table
    		// change.
    		trans.commit();
			
		} catch(SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		}finally{
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
	}
	
	
	/**
	* Inserts a row into the IDP_RESULT_PURGE_REQUEST table with the REQUEST_ID, PROFILE_ID, PURGE_TYPE and CURR_RUN_KEY columns
	* and into IDP_RESULT_RUN_PURGEREQ table with REQUEST_ID, RUN_KEY and CURR_PURGE_STEP_TY
	* The insert command executes in a transaction.
	* @throws DataAccessException if there is an retrieval error
	*/	
	@Override
	public PurgeRequest insertResultPurgeRequest(PurgeRequest purgeRequest) {
		
		if(null == purgeRequest || null == purgeRequest.getProfileId())
			return null;
		
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		PreparedStatement runKey = null;
		try {
			session = getSession();			
			List<Long> runKeys = new ArrayList<Long>();
			ProfileTaskIdentifier pi = (ProfileTaskIdentifier) ProfileTaskIdentifier.ICLASS.create();
			pi.setProfileTaskID(purgeRequest.getProfileId());
			// A purge type of FullPurge takes every run of the profile. Any other type fills
			// runKeys through populateProfileVersionRunList.
			if("FullPurge".equals(purgeRequest.getProfileType())){
				runKeys = this.getProfileRunList(session, pi);
			}
			else{
				this.populateProfileVersionRunList(session, pi, new ArrayList<Long>(), runKeys, null);
			}
			
			// When there are no run keys, nothing is inserted and no transaction is started. The
			// caller gets null, the same as for a missing request or profile ID.
			if(runKeys.size() <= 0)
				return null;
			
			final Transaction trans = session.beginTransaction();
			final String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
			// A fresh random UUID becomes the request ID shared by the parent row and all of its
			// run-key rows.
			final String requestId = UUID.randomUUID().toString();
			
			//prepare insert query to insert request and profileId
			final String query = "insert into %1$sIDP_RESULT_PURGE_REQUEST(REQUEST_ID, PROFILE_ID, PURGE_TYPE, CURR_RUN_KEY) values( ?, ?, ?, ?)";
			final String sqlQuery =  String.format(query, schemaName); //format the query
			
    		stmt = session.connection().prepareStatement(sqlQuery);
    		
    		stmt.setString(1, requestId);
    		stmt.setString(2, purgeRequest.getProfileId());
    		stmt.setString(3, purgeRequest.getProfileType());
    		// store 0 when there is no current run key
    		stmt.setLong(4, purgeRequest.getCurrentProfileJobForRunKey() == null ? 0L : purgeRequest.getCurrentProfileJobForRunKey());
    		stmt.executeUpdate();
			// The caller's object is updated in place and returned. It only gets its request ID
			// after the parent row is inserted.
			purgeRequest.setRequestId(requestId);
			
			//insert all the run keys into table
			final String serQuery = "insert into %1$sIDP_RESULT_RUN_PURGEREQ(REQUEST_ID, RUN_KEY, CURR_PURGE_STEP_TY) values( ?, ?, ?)";
    		runKey = session.connection().prepareStatement(String.format(serQuery.toString(), schemaName)); //format the query
			
    		for (Iterator<Long> iterator = runKeys.iterator(); iterator.hasNext();) {
				Long name = (Long) iterator.next();
				
				runKey.setString(1, requestId);
				runKey.setLong(2, name);
				// Every run key starts at V_SUMMARY_PURGE except for ScorecardProfile requests.
				// Those start at DRILL_DOWN_PURGE and skip the V summary step.
				PurgeJobStepTypeEnum startStepType = PurgeJobStepTypeEnum.V_SUMMARY_PURGE; // default start step type
				if("ScorecardProfile".equals(purgeRequest.getProfileType())){
					//if profile type is Scorecard, then it shouldn't go to V summary purge step
					startStepType = PurgeJobStepTypeEnum.DRILL_DOWN_PURGE;
				}
				runKey.setString(3, startStepType.name());
				runKey.executeUpdate();
				PurgeJobPerProfileRun pjfrk = new PurgeJobPerProfileRunImpl(name, requestId, startStepType);
				purgeRequest.addRunKey(pjfrk);
			}
			
			// The parent row and all run-key rows are committed together, in a single transaction.
			trans.commit();
			return purgeRequest;
			
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeStatement(runKey);
			DbUtil.closeSession(session);
		}
	}
	
	/**
	* Removes a row from the IDP_RESULT_PURGE_REQUEST table corresponding to requestId
	* and all the corresponding rows from IDP_RESULT_RUN_PURGEREQ table
	* The delete commands execute in a transaction.
	* @param  requestId the request Id of the  request to be deleted from the database
	* @throws DataAccessException if there is an retrieval error
	*/	
	@Override
	public void deleteResultPurgeRequest(String requestId) {
		if(null == requestId || requestId.isEmpty())
			return;
		Session session = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		try {
			session = getSession();			
			final Transaction trans = session.beginTransaction();
			final String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
			
			//prepare delete query for the request
			final String query = "DELETE FROM %1$sIDP_RESULT_PURGE_REQUEST WHERE REQUEST_ID=?";
			final String sqlQuery =  String.format(query.toString(), schemaName) ; //format the query
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1, requestId);
			// Both deletes run in one transaction, so the request row and its run-key rows are
			// committed together.
			stmt.executeUpdate();
		
			//prepare delete query for the run keys of the request
			final String deleteRunKeyQuery = "DELETE FROM %1$sIDP_RESULT_RUN_PURGEREQ WHERE REQUEST_ID=?";
			final String sqlRunKeyQuery =  String.format(deleteRunKeyQuery, schemaName) ; //format the query
			stmt2 = session.connection().prepareStatement(sqlRunKeyQuery);
			stmt2.setString(1, requestId);
			stmt2.executeUpdate();
			
			trans.commit();
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeStatement(stmt2);
			DbUtil.closeSession(session);
		}	
	}
	
	/**
	* Removes profile run queue from below tables
	* 1. IDP_PQ_PT_CONTEXT
	* 2. IDP_PQ_PT_RUN_INFO
	* 3. IDP_PQ_SERIALIZED_PR
	* 4. IDP_PQ_SERIALIZED_PT
	* @param  parentObjectIdentifier string parent object Identifier
	*/
	@Override
	public void deleteProfileQueue(String parentObjectIdentifier) {
		Session session = null;
		PreparedStatement delSerPTStmt = null;
		PreparedStatement delSerPRStmt = null;
		PreparedStatement delPTRunStmt = null;
		PreparedStatement delPTCntxStmt = null;
		try {
			// A null identifier returns before any session is opened. The finally block then
			// closes only null handles.
			if(parentObjectIdentifier == null)
				return;
			
			session = getSession();			
			final Transaction trans = session.beginTransaction();
			final String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
			// build queries for deletion
			if(parentObjectIdentifier != null) {
				// sub query to be used
				String subQry = "SELECT pqrun.PT_ID FROM %1$sIDP_PQ_PT_RUN_INFO "+
				" pqrun where pqrun.PARENT_ID = ?";
				// delete from IDP_PQ_SERIALIZED_PT
				delSerPTStmt  = session.connection().prepareStatement(String.format("DELETE from %1$sIDP_PQ_SERIALIZED_PT where PT_ID in (" + subQry +")", schemaName));
				delSerPTStmt.setString(1, parentObjectIdentifier);
				delSerPTStmt.executeUpdate();
				// delete from IDP_PQ_SERIALIZED_PR
				delSerPRStmt  = session.connection().prepareStatement(String.format("DELETE from %1$sIDP_PQ_SERIALIZED_PR where PT_ID in (" + subQry +")", schemaName));
				delSerPRStmt.setString(1, parentObjectIdentifier);
				delSerPRStmt.executeUpdate();
				// delete from IDP_PQ_PT_RUN_INFO
				delPTRunStmt =  session.connection().prepareStatement(String.format("DELETE from %1$sIDP_PQ_PT_RUN_INFO where PARENT_ID =?", schemaName));
				delPTRunStmt.setString(1, parentObjectIdentifier);
				delPTRunStmt.executeUpdate();
				// delete from IDP_PQ_PT_CONTEXT
				delPTCntxStmt = session.connection().prepareStatement(String.format("DELETE from %1$sIDP_PQ_PT_CONTEXT where PARENT_ID = ?", schemaName));
				delPTCntxStmt.setString(1, parentObjectIdentifier);
				delPTCntxStmt.executeUpdate();
			}
			
			// All four deletes are committed together.
			trans.commit();
			
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_DELETE_PQ);
		} finally {
			DbUtil.closeStatement(delSerPTStmt);
			DbUtil.closeStatement(delSerPRStmt);
			DbUtil.closeStatement(delPTRunStmt);
			DbUtil.closeStatement(delPTCntxStmt);
			DbUtil.closeSession(session);
		}	
	}	
	
	/**
	* Get all the row from IDP_RESULT_RUN_PURGEREQ table corresponding to requestId
	* @param requestId request Id for which you want to get the run key which are already created
	* @return List of PurgeJobPerProfileRun, or null if requestId is null
	*/
	private List<PurgeJobPerProfileRun> getResultRunKeyPurgeRequests(String requestId) {
		
		// A null request ID returns null rather than an empty list.
		if(requestId == null)
			return null;
		
		String sqlQuery = "select REQUEST_ID, RUN_KEY, CURR_PURGE_STEP_TY from %1$sIDP_RESULT_RUN_PURGEREQ rpr WHERE REQUEST_ID=?";
		
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		final List<PurgeJobPerProfileRun> requests = new ArrayList<PurgeJobPerProfileRun>();
		try {
			session = getSession();
			final String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
			
			//execute sql query and populate resultset
			sqlQuery =  String.format(sqlQuery, schemaName);
			stmt = session.connection().prepareStatement(sqlQuery);
    		stmt.setString(1, requestId);
    		rs = stmt.executeQuery();
		
			while (rs.next()) {
				final String currentStepType = rs.getString("CURR_PURGE_STEP_TY");
				// A null or empty stored step falls back to V_SUMMARY_PURGE. This is the same
				// default the insert path uses for non-scorecard requests.
				final PurgeJobStepTypeEnum st = (null == currentStepType || currentStepType.isEmpty()) ? 
						PurgeJobStepTypeEnum.V_SUMMARY_PURGE : PurgeJobStepTypeEnum.getPurgeJobStepTypeByName(currentStepType);
	    		final PurgeJobPerProfileRun runkey = new PurgeJobPerProfileRunImpl(rs.getLong("RUN_KEY"), rs.getString("REQUEST_ID"), st);
				requests.add(runkey);
	        }
		} catch(SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		}finally{
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
		return requests;
	}	
	/**
	* Updates the CURR_PURGE_STEP_TY column of IDP_RESULT_RUN_PURGEREQ corresponding to RUN_KEY
	* @param requestId requestId requested
	* @param runKey for which current step is to be updated
	* @param currentStepType current job step type 
	*/
	@Override
	public void updateResultRunKeyPurgeRequests(String requestId, Long runKey, PurgeJobStepTypeEnum currentStepType) {

		if(null == runKey)
			return;
		PreparedStatement stmt = null;
		
		Session session = null;

		try {
			session = getSession();
			final Transaction trans = session.beginTransaction();
			final String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
			//prepare update query to set the current step type of the run key
			final String query = "update %1$sIDP_RESULT_RUN_PURGEREQ set CURR_PURGE_STEP_TY=? where RUN_KEY=?";
			final String sqlQuery =  String.format(query, schemaName); //format the query 
			
    		stmt = session.connection().prepareStatement(sqlQuery);
    		stmt.setString(1,currentStepType.name());
    		stmt.setLong(2, runKey);
    		stmt.executeUpdate();
			
			trans.commit();
		} catch(SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		}finally{
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
	}
	
	/**
	* delete the row form IDP_RESULT_RUN_PURGEREQ for given RUN_KEY
	*@param runKey run key whose row is deleted
	*/
	@Override
	public void deleteResultRunKeyPurgeRequest(Long runKey) {
		// A null run key or a run key of 0 means nothing to delete. The insert path stores 0 as
		// CURR_RUN_KEY when there is no current run key.
		if(null == runKey || runKey == 0)
			return;
		Session session = null;
		PreparedStatement stmt = null;
		try {
			session = getSession();			
			
			final Transaction trans = session.beginTransaction();
			final String schemaName = DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);
			//prepare delete query for the run key
			final String query = "DELETE FROM %1$sIDP_RESULT_RUN_PURGEREQ where RUN_KEY=?";
			
			final String sqlQuery =  String.format(query, schemaName) ; //format the query
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setLong(1, runKey);
			stmt.executeUpdate();
		
			trans.commit();
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}	
	}		
}
