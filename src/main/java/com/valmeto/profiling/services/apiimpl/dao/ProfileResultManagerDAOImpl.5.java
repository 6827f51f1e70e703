package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.profiling.services.api.ProfileResultNotFoundException;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.VerboseRecordResult;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ProfileResultManagerDAOImpl 
	extends ProfileBaseDAOImpl
	implements ProfileResultManagerDAO, ProfileBaseDAO {
	private final ProfilingLogger log  = ProfilingLogger.getLogger(ProfileResultManagerDAOImpl.class);
		
	
	  /**
	   * Deletes the verbose summary data of one run. profileIdentifier is used only in log
	   * messages.
	   */
	  @Override
	  public void deleteHistoricalVerboseSummary(ProfileTaskIdentifier profileIdentifier, 
               Long runKey)
    throws ProfileResultNotFoundException {
		Session session = null;
		Transaction transaction = null;
		PreparedStatement fieldRunDeletePS = null;

		try {

			session = getSession();
			transaction = session.beginTransaction();

			log.info(IdpMsg.DELETING_HISTORIC_PD.getInfaMessage()
					.getMessageWithCode()
					+ profileIdentifier.getProfileTaskID());
			long t1 = System.currentTimeMillis();
			
			deleteHistoricVerboseSummaryData(session, runKey);
			
			log.debug(IdpMsg.TIME_TAKEN_DELETE_HISTORIC
					.getInfaMessage().getMessageWithCode()
					+ profileIdentifier.getProfileTaskID()
					+ "  -  "
					+ (System.currentTimeMillis() - t1) + " milliseconds");

			// Any failure rolls back the summary deletes and is rethrown as a DataAccessException.
			transaction.commit();

		} catch (Exception e) {
			log.error(e);
			if (transaction != null) {
				transaction.rollback();
			}
			throw new DataAccessException(e,
					IdpMsg.ERROR_DELETING_PROFILE_RESULTS);
		}
		
		finally {
			DbUtil.closeStatement(fieldRunDeletePS);
			if (session != null) {
				DbUtil.closeSession(session);
			}
		}
    }

	
    @Override
    @Deprecated
	public void deleteHistoricVerboseDetails(ProfileTaskIdentifier profileIdentifier)
        throws ProfileResultNotFoundException {
        Session session = null;
        Transaction transaction = null ;

        try {
        	
            session = getSession() ;
            transaction = session.beginTransaction() ;            

	        log.debug(IdpMsg.DELETING_HISTORIC_VERBOSE_DETAILS_PD.getInfaMessage()
			                   .getMessageWithCode() + profileIdentifier.getProfileTaskID());
            long t1 = System.currentTimeMillis() ;
            List<Long> versionList = new ArrayList<Long>() ;
            List<Long> runList = new ArrayList<Long>() ;
            // A null function set selects the query without the function filter.
            populateProfileVersionRunList(session, profileIdentifier, versionList, 
                                          runList, null) ;

            if ((versionList != null) && (versionList.size() > 0)) {
				log.debug(IdpMsg.NUMBER_OF_RECORDS_DELETE
						.getInfaMessage().getMessageWithCode()
						+ versionList.size());
				deleteHistoricVerboseDetailData(session, versionList,
						runList);
			} else {
				// This exception is caught below, rolled back and only logged as a warning, so an
				// empty result never reaches the caller despite the throws clause.
				throw new ProfileResultNotFoundException(
						IdpMsg.ERROR_DELETING_PROFILE_RESULTS,
						new Object[]{profileIdentifier.getProfileTaskID()});
			}

            transaction.commit() ;
            session.flush() ;

	        log.debug(IdpMsg.TIME_TAKEN_DELETE_VERBOSE_PD.getInfaMessage()
			                   .getMessageWithCode() + profileIdentifier.getProfileTaskID() + 
			            "  -  " + (System.currentTimeMillis() - t1) + " milliseconds") ;
        } catch (ProfileResultNotFoundException prnf) {
			if (transaction != null) {
				transaction.rollback();
			}
			log.warn(prnf.getLocalizedMessage());
        } catch (Exception e) {
            log.error(e);
            if (transaction != null) {
                transaction.rollback() ;
            }
            throw new DataAccessException(e, IdpMsg.ERROR_DELETING_PROFILE_RESULTS) ;
        }
		finally {
			if (session != null) {
				DbUtil.closeSession(session);
			}			
		}
    }

	/**
	 * Deletes up to noOfRows drill-down rows of one run, with -1 meaning no limit. Returns false
	 * while rows remain, so the caller repeats until true. profileIdentifier is used only in log
	 * messages.
	 */
	@Override
	public boolean deleteHistoricVerboseDetails(
			ProfileTaskIdentifier profileIdentifier, Long runKey, int noOfRows)
			throws ProfileResultNotFoundException {
		Session session = null;
		Transaction transaction = null;
		boolean completed = false;

		try {

			session = getSession();
			transaction = session.beginTransaction();

			log.debug(IdpMsg.DELETING_HISTORIC_VERBOSE_DETAILS_PD
					.getInfaMessage().getMessageWithCode()
					+ profileIdentifier.getProfileTaskID());
			long t1 = System.currentTimeMillis();

			log.debug(IdpMsg.NUMBER_OF_RECORDS_DELETE
					.getInfaMessage().getMessageWithCode()
					+ ":" + noOfRows);
			// The completion flag is returned only after the outer commit succeeds. On failure a
			// DataAccessException is thrown instead.
			completed = deleteHistoricVerboseDetailData(session, runKey,
					noOfRows);				

			transaction.commit();
			session.flush();

			log.debug(IdpMsg.TIME_TAKEN_DELETE_VERBOSE_PD
					.getInfaMessage().getMessageWithCode()
					+ profileIdentifier.getProfileTaskID()
					+ "  -  "
					+ (System.currentTimeMillis() - t1) + " milliseconds");

		} catch (Exception e) {
			log.error(e);
			if (transaction != null) {
				transaction.rollback();
			}
			throw new DataAccessException(e,
					IdpMsg.ERROR_DELETING_PROFILE_RESULTS);
		}
		finally {
			if (session != null) {
				DbUtil.closeSession(session);
			}
		}
		return completed;
	}

	/**
     * Return true if the Latest profile is same as runkey
	 */
	@Override
	public boolean isLatestProfileRun(
			ProfileTaskIdentifier profileTaskIdentifier, Long profileRunKey) {		
		Session session = null;
		try{
		session = getSession();
		// Compares against the highest run key with status Success. When the profile has no
		// successful run, the query yields null and the answer is false.
		String hql = "select max(pr.identifier.profileRunKey) from ProfileRunResultImpl pr, " +
				"ProfileDefinitionViewImpl profDef " +
				"where pr.status = 'Success' " +
				"and profDef.profileId = :profileId " +
				"and profDef.persistentIdentifier=pr.identifier.profileVersionKey";
		
		log.debug(IdpMsg.QUERY.getInfaMessage().getMessageWithCode()+hql);
		
		Query query=session.createQuery(hql);
		query.setParameter("profileId", profileTaskIdentifier.getProfileTaskID());
		Object result = query.uniqueResult();		
		if(result == null )
				return false;
		Long resultArr = (Long)result;
		if(profileRunKey.longValue() == resultArr.longValue())
			return true;
		else
			return false;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
	
	/**
	 * Returns the run keys of all runs of the profile across its versions, or an empty list if
	 * there are none.
	 */
	private List<Long> getProfileRunList(
			Session session, ProfileTaskIdentifier profileIdentifier)
			throws SQLException {
		PreparedStatement stmt = null;
		
		// Table names take the schema prefix of defaultTargetConnection, while the statement runs
		// on the session's connection.
		String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);	
		
		String query = "select RUN.PROFILE_RUN_KEY, RUN.PROFILE_VERSION_KEY"
				+ " from %1$sIDP_PROFILE_VERSION version, %1$sIDP_PROFILE_RUN RUN"
				+ " where version.profile_id = ?"
				+ " and version.profile_version_key = run.profile_version_key";
	
		String sqlQuery = String.format(query, schemaName);
	
		List<Long> runKeys = new ArrayList<Long>();
		ResultSet result = null;
		
		try {
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1, profileIdentifier.getProfileTaskID());
			result = stmt.executeQuery();
			int index = 0;
			while (result.next()) {
				runKeys.add(result.getLong(1));
				index++;
			}
		} finally {
			DbUtil.closeResultSet(result);
			DbUtil.closeStatement(stmt);
		}
			
		return runKeys;
	}
	
	/**
	 * Like populateProfileVersionRunList, but the run kept is the highest with status Success, and
	 * only runs created before cutOffDate are returned.
	 */
	private void populateProfileVersionRunListForNDays
	     (Session session, ProfileTaskIdentifier profileIdentifier, 
	      List<Long> versionList, List<Long> runList,
	      Date cutOffDate) {
	     Query versionRunQuery = null; 
 	     versionRunQuery = session.createQuery("select results.identifier.profileVersionKey, results.identifier.profileRunKey " +
									"from ProfileRunResultImpl results, ProfileDefinitionViewImpl profDefView " +
									"where profDefView.profileId = :profileId " +
									"and results.identifier.profileRunKey < " +
									"(select max(results2.identifier.profileRunKey) " +
									"from ProfileRunResultImpl results2,ProfileDefinitionViewImpl profDef where profDef.profileId = :profileId " +
									"and results2.status = :status " +
									"and profDef.persistentIdentifier=results2.identifier.profileVersionKey) " +
									"and profDefView.persistentIdentifier=results.identifier.profileVersionKey " +
									"and results.timeCreated < :purgeDate");
	     
	     
	     versionRunQuery.setParameter("status", "Success") ;
	     versionRunQuery.setParameter("profileId", profileIdentifier.getProfileTaskID()) ;
	     versionRunQuery.setParameter("purgeDate", cutOffDate);
	     
	     List<?> results = versionRunQuery.list() ;
	          
	     Object keys[] ;
	     for (Object result : results) {
	         keys = (Object[]) result ;
	         versionList.add((Long)keys[0]);
	         runList.add((Long)keys[1]);
	     }
	}
	
	
	/**
	 * Appends, never clears: pass empty lists. versionList and runList stay aligned by position.
	 * Only runs with a key below the newest run flagged isLatest are returned, so that run is
	 * kept.
	 */
	public void populateProfileVersionRunList(Session session, 
                                              ProfileTaskIdentifier profileIdentifier, 
                                              List<Long> versionList, List<Long> runList,
                                              Set<String> validateFunNames) {
	     String query = null;
    	 Query versionRunQuery = null;

	     // The filter applies only to a non-empty set, because an empty collection in
	     // setParameterList would give an empty IN list. With it, the maximum is taken only over
	     // latest runs whose version has a function outside the set.
	     if ((validateFunNames != null) && (! validateFunNames.isEmpty())) {
	    	 query = "select results.identifier.profileVersionKey, results.identifier.profileRunKey " +
				"from ProfileRunResultImpl results, ProfileDefinitionViewImpl profDefView " +
				"where profDefView.profileId = :profileId " +
				"and results.identifier.profileRunKey < " +
				"(select max(results2.identifier.profileRunKey) " +
				"from ProfileRunResultImpl results2,ProfileDefinitionViewImpl profDef," +
				"FunctionDefinitionViewImpl funcDefView " +
				"where profDef.profileId = :profileId " +
				"and results2.isLatest=true " +
				"and profDef.persistentIdentifier=results2.identifier.profileVersionKey " +
				"and funcDefView.identifier.profileVersionKey=results2.identifier.profileVersionKey " +
				"and funcDefView.functionName not in (:functionNameList)) " +
				"and profDefView.persistentIdentifier=results.identifier.profileVersionKey";
	     }
	     else {
	    	 query = "select results.identifier.profileVersionKey, results.identifier.profileRunKey " +
				"from ProfileRunResultImpl results, ProfileDefinitionViewImpl profDefView " +
				"where profDefView.profileId = :profileId " +
				"and results.identifier.profileRunKey < " +
				"(select max(results2.identifier.profileRunKey) " +
				"from ProfileRunResultImpl results2,ProfileDefinitionViewImpl profDef where profDef.profileId = :profileId " +
				"and results2.isLatest=true " +
				"and profDef.persistentIdentifier=results2.identifier.profileVersionKey) " +
				"and profDefView.persistentIdentifier=results.identifier.profileVersionKey";
	     }
	    	 
	     versionRunQuery = session.createQuery(query);
	     
	     versionRunQuery.setParameter("profileId", profileIdentifier.getProfileTaskID()) ;
	     if ((validateFunNames != null) && (! validateFunNames.isEmpty())) {
	       versionRunQuery.setParameterList("functionNameList", validateFunNames);
	     }
	     
	     List<?> results = versionRunQuery.list() ;
	          
	     Object keys[] ;
	     for (Object result : results) {
	         keys = (Object[]) result ;
	         versionList.add((Long)keys[0]);
	         runList.add((Long)keys[1]);
	     }
	}

    /**
     * Every run of the profile, the latest included, with the lists aligned by position.
     */
    public void populateProfileVersionRunListFull(Session session, 
                                              ProfileTaskIdentifier profileIdentifier, 
                                              List<Long> versionList, List<Long> runList) {
	     Query versionRunQuery = null; 
	    String sql = "select results.identifier.profileVersionKey, results.identifier.profileRunKey " +
			"from ProfileRunResultImpl results, ProfileDefinitionViewImpl profDefView " +
			"where profDefView.profileId = :profileId " +
			"and profDefView.persistentIdentifier=results.identifier.profileVersionKey";
	     
	     versionRunQuery = session.createQuery(sql); 
	     versionRunQuery.setParameter("profileId", profileIdentifier.getProfileTaskID()) ;
	     
	     List<?> results = versionRunQuery.list() ;
	          
	     Object keys[] ;
	     for (Object result : results) {
	         keys = (Object[]) result ;
	         versionList.add((Long)keys[0]);
	         runList.add((Long)keys[1]);
	     }
	}

	/**
	 * Delete the verbose summary data. Verbose summary data stores all the summary info related to verbose data
	 * 
	 * @param session
	 * @param runKey
	 * @throws SQLException
	 */
	private void deleteHistoricVerboseSummaryData(Session session,
			Long runKey) throws SQLException {
		PreparedStatement verboseSmryDelPS = null;
		PreparedStatement fieldVerboseSmryDelPS = null;
		PreparedStatement joinVerboseDelPS = null;

		// No commit here: the statements run on the session's connection, so the caller's
		// transaction commit or rollback decides the outcome.
		try {
			Connection conn = session.connection();
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			// The summary rows of one run live in three tables. Each delete removes that run's
			// rows from one table.
			String sql = "DELETE FROM %1$sIDP_VERBOSE_SMRY_DATA WHERE PROFILE_RUN_KEY = ?";
			verboseSmryDelPS = conn.prepareStatement(String.format(sql, schemaName));
			
			sql = "DELETE FROM %1$sIDP_FIELD_VERBOSE_SMRY_DATA WHERE PROFILE_RUN_KEY = ?";
			fieldVerboseSmryDelPS = conn.prepareStatement(String.format(sql, schemaName));	
			
			sql = "DELETE FROM %1$sIDP_JOIN_VERBOSE_SMRY_DATA WHERE PROFILE_RUN_KEY = ?";
			joinVerboseDelPS = conn.prepareStatement(String.format(sql, schemaName));	

			verboseSmryDelPS.setLong(1, runKey);
			fieldVerboseSmryDelPS.setLong(1, runKey);
			joinVerboseDelPS.setLong(1, runKey);
			

			verboseSmryDelPS.execute();
			fieldVerboseSmryDelPS.execute();
			joinVerboseDelPS.execute();
			
		} finally {
			if (verboseSmryDelPS != null) {
				DbUtil.closeStatement(verboseSmryDelPS);
			}	
			if (fieldVerboseSmryDelPS != null) {
				DbUtil.closeStatement(fieldVerboseSmryDelPS);
			}
			if (joinVerboseDelPS != null) {
				DbUtil.closeStatement(joinVerboseDelPS);
			}
		}
	}
	
	@Deprecated
	private void deleteHistoricVerboseDetailData(Session session,
			List<Long> versionList, List<Long> runList) throws SQLException {
		Connection conn = null;
		PreparedStatement fieldVerboseDelPS = null;
		PreparedStatement verboseSourceMapPS = null;

		try { 
			conn = session.connection();
			conn.setAutoCommit(false);
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);	
			String sql = "DELETE FROM %1$sIDP_VERBOSE_FIELD_DTL_RES"
					+ " WHERE SOURCE_ID IN (SELECT DISTINCT SOURCE_ID"
					+ " FROM %1$sIDP_VERBOSE_SOURCE_MAP WHERE"
					+ " PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ?)";	
			String verboseSourceMapSql = "DELETE FROM %1$sIDP_VERBOSE_SOURCE_MAP WHERE"
					+ " PROFILE_VERSION_KEY = ? AND PROFILE_RUN_KEY = ?";
			fieldVerboseDelPS = conn.prepareStatement(String.format(sql, schemaName));
			verboseSourceMapPS = conn.prepareStatement(String.format(verboseSourceMapSql, schemaName));			

			// versionList and runList are parallel: index i pairs a version with its run, so
			// runList must be at least as long as versionList. Detail rows go before source map
			// rows for the same reason as in the batched delete.
			for (int i = 0; i < versionList.size(); i++) {
				fieldVerboseDelPS.setLong(1, versionList.get(i));
				fieldVerboseDelPS.setLong(2, runList.get(i));

				fieldVerboseDelPS.executeUpdate();

				verboseSourceMapPS.setLong(1, versionList.get(i));
				verboseSourceMapPS.setLong(2, runList.get(i));
				verboseSourceMapPS.executeUpdate();
			}
			conn.commit();
		} catch (SQLException sqlEx) {
			if (conn != null) {
				conn.rollback();
			}
			throw sqlEx;
		} finally {
			if (fieldVerboseDelPS != null) {
				DbUtil.closeStatement(fieldVerboseDelPS);
			}
			if (verboseSourceMapPS != null) {
				DbUtil.closeStatement(verboseSourceMapPS);
			}			
		}
	}

	/**
	 * Deletes the drill-down rows of the run, limited to noOfRows where the database
	 * supports it. The source map rows are removed only once the detail rows are all gone.
	 *
	 * @return true if the deletion for the run is complete
	 */
	private boolean deleteHistoricVerboseDetailData(Session session,
			Long runKey, int noOfRows) throws SQLException {
		Connection conn = null;
		PreparedStatement fieldVerboseDelPS = null;
		PreparedStatement verboseSourceMapPS = null;
		
		try {
			boolean knownDb = true;
			conn = session.connection();
			// Auto-commit is off so the detail and source map deletes of one batch commit
			// together, and the rollback below undoes both.
			conn.setAutoCommit(false);
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);	
			String sql = DbUtil.getDeleteTopNDrillDownQuery(
					defaultTargetConnection, noOfRows);
			// A null query means this database has no batched delete, so every detail row of the
			// run is removed at once and the result counts as complete.
			if (sql == null) {
				sql = "DELETE FROM %1$sIDP_VERBOSE_FIELD_DTL_RES"
						+ " WHERE SOURCE_ID IN (SELECT DISTINCT SOURCE_ID"
						+ " FROM %1$sIDP_VERBOSE_SOURCE_MAP WHERE PROFILE_RUN_KEY = ?)";
				knownDb = false;
			}
			// The top-N query must take the schema prefix as %1$s and the run key as its first
			// parameter, like the fallback.
			fieldVerboseDelPS = conn.prepareStatement(String.format(sql, schemaName));
			fieldVerboseDelPS.setLong(1, runKey);

			int updatedRow = fieldVerboseDelPS.executeUpdate();
			log.debug(IdpMsg.NUMBER_OF_RECORDS_DELETE.getInfaMessage().getMessageWithCode()
					+ updatedRow + " deleted");
			// True when the whole run is gone: either the database has no top-N form and
			// everything went in one statement, or -1 asked for no limit, or fewer rows than the
			// limit came back. With noOfRows 1000, 1000 deleted gives false and the caller must
			// run again; 400 deleted gives true. When exactly 1000 rows were left, the next call
			// deletes 0 and then completes.
			boolean deleteStatus = (!knownDb || noOfRows == -1 || updatedRow < noOfRows) ? true : false;
			// The source map is removed only after the detail rows, because the detail delete
			// finds its SOURCE_IDs through the source map. Removing it earlier would leave detail
			// rows these statements can no longer reach.
			if (deleteStatus) {
				String verboseSourceMapSql = "DELETE FROM %1$sIDP_VERBOSE_SOURCE_MAP WHERE"
						+ " PROFILE_RUN_KEY = ?";
				verboseSourceMapPS = conn.prepareStatement(String.format(verboseSourceMapSql, schemaName));			
				verboseSourceMapPS.setLong(1, runKey);				 
				verboseSourceMapPS.executeUpdate();
			}			
			// Each batch is committed on the JDBC connection here, so finished batches stand even
			// if a later call fails.
			conn.commit();
			return deleteStatus;
		} catch (SQLException sqlEx) {
			if (conn != null) {
				conn.rollback();
			}
			throw sqlEx;
		} finally {
			if (fieldVerboseDelPS != null) {
				DbUtil.closeStatement(fieldVerboseDelPS);
			}
			if (verboseSourceMapPS != null) {
				DbUtil.closeStatement(verboseSourceMapPS);
			}
		}
	}

    /**
     * Return true if the particular profileTask has been executed
    */
	@Override
	public boolean isExecuted(ProfileTaskIdentifier profileTaskIdentifier) 
	{		
		Object result =null;
		Session session=null;
		try{			
		session = getSession();
		// Looks only at the newest run that is not Running. The result is true only when that run
		// succeeded, so a failed last run gives false even after earlier successes.
		String hql = "select profileRun.status from ProfileRunResultImpl profileRun  where profileRun.status = :status and profileRun.identifier.profileRunKey = (select  max(pr.identifier.profileRunKey) from ProfileRunResultImpl pr, ProfileDefinitionViewImpl profDef where pr.status != :running and profDef.profileId = :profileId and profDef.persistentIdentifier=pr.identifier.profileVersionKey)";
		log.debug(IdpMsg.QUERY.getInfaMessage().getMessageWithCode()+hql);
		Query query=session.createQuery(hql);

		query.setParameter("profileId",  profileTaskIdentifier.getProfileTaskID());
		query.setParameter("status", "Success");
		query.setParameter("running", "Running");

		result = query.uniqueResult();
		if(result == null ){
			return false;
		}
			
		else{
			return true;
		}
		}finally{
			DbUtil.closeSession(session);
		}
		
	}
	
	/**
	 * Returns the DVC result summary for the profile.
	 * @param profileTaskIdentifier the identifier of the profile
	 * @param recordFieldMap 
	 * @return the DVC result summary
	 */
	@Override
	public List<VerboseRecordResult> getDVCResultSummary(
			ProfileTaskIdentifier profileTaskIdentifier,
			Map<String, List<String>> recordFieldMap, int count) {
		// The task id is passed on as the profile name.
		String profName = profileTaskIdentifier.getProfileTaskID();
		return getDVCResults(profName, recordFieldMap, count);

	}

	
}
