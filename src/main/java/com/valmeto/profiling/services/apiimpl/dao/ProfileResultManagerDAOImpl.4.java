package com.valmeto.profiling.services.apiimpl.dao;
import com.valmeto.profiling.services.api.InvalidConnectionException;
import com.valmeto.profiling.services.api.ProfileResultNotFoundException;
import com.valmeto.profiling.services.api.ProfilingException;
import com.valmeto.profiling.services.api.ScoreMetricsPurgeException;
import com.valmeto.profiling.services.api.ServiceFactory;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.apiimpl.ScorecardResultManagerImpl;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.persist.result.impl.ProfileDefinitionViewImpl;
import com.valmeto.profiling.services.model.persist.result.impl.ProfileRunResultImpl;
import com.valmeto.profiling.services.model.persist.result.summary.impl.DataDomainMetaDataImpl;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Deletes stored profile versions, runs and their result rows, and collects the version/run keys
 * that such purges act on.
 */
public class ProfileResultManagerDAOImpl extends ProfileBaseDAOImpl 
									implements ProfileResultManagerDAO, ProfileBaseDAO{


	private final ProfilingLogger log = ProfilingLogger.getLogger(ProfileResultManagerDAOImpl.class);


	/**
	 * The factory result is cast to the implementation class, so any other implementation fails
	 * here with ClassCastException.
	 */
	private ScorecardResultManagerImpl getScorecardManager() throws InvalidConnectionException, ProfilingException{
		return (ScorecardResultManagerImpl)ServiceFactory.getInstance().getScorecardResultManager();
	}

	/*
	 * Find version and run keys for the passed profile instance.
	 */
	@Override
	public void findVersionAndRunKey(ProfileTaskIdentifier profileIdentifier,List<Long> versionList, List<Long> runList,boolean purgeAll,Set<String> validateFunNames) {

			Session session  = getSession();
			Transaction transaction = session.beginTransaction();
			// A full purge collects every version/run pair. Otherwise the pairs are filtered using
			// validateFunNames.
			if(purgeAll == true)
				populateProfileVersionRunListFull(session,profileIdentifier,versionList,runList);
			else
				populateProfileVersionRunList(session,profileIdentifier,versionList,runList,validateFunNames);
			
			transaction.commit();
			session.flush();

			if(session != null){
				DbUtil.closeSession(session);
			}
	}
	
	/**
     * This method finds the profile runs (version and run keys) corresponding to the profile ID
     * that fall before the given cut-off date.
     */
	@Override
	public void findVersionAndRunKeyForNdays(ProfileTaskIdentifier profileIdentifier,List<Long> versionList, List<Long> runList, Date time) {
		Session session  = getSession();
		Transaction transaction = session.beginTransaction();
		// The pairs are collected inside a transaction that only reads, and it is committed before
		// the session is closed.
		populateProfileVersionRunListForNDays(session,profileIdentifier,versionList,runList,time);
		transaction.commit();
		session.flush();

		if(session != null){
			DbUtil.closeSession(session);
		}

}
	private Date getCutOffDate(int retainDays) {
		Date cutOffDate = null;
		// A negative retainDays gives a null cut-off. For example, retainDays 7 gives the same
		// time of day seven days before now.
		if (retainDays >=0 )
		{
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, (-1) * retainDays);
			cutOffDate = cal.getTime();
		}
		return cutOffDate;
	}
	
	/**
	 * Score metrics are deleted through the caller's session, so they commit or roll back with the
	 * other deletes in that transaction.
	 */
	private void purgeScoreMetrics(Session session,Date cutOffDate,List<Long> versionList, List<Long> runList) throws ScoreMetricsPurgeException, InvalidConnectionException, ProfilingException{
		ScorecardResultManagerDAO scorecardResultManagerDAO = getScorecardManager().getScorecardResultManagerDAO();
		scorecardResultManagerDAO.deleteScoreMetircs(session, cutOffDate, versionList, runList);
		
	}

	@Override
	public void deleteProfileResultsMetadata(ProfileTaskIdentifier profileIdentifier,String purgeType) throws ProfileResultNotFoundException {
		Session session  = null;
		Transaction transaction = null;

		PreparedStatement fieldRunDeletePS = null;

		try{
			session  = getSession();
			transaction = session.beginTransaction();
			
			log.info(IdpMsg.DELETING_HISTORIC_PD.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID() );

			// Start time used for the elapsed-time debug message after commit.
			long t1 = System.currentTimeMillis();
			
			//collect all the version and run keys for the profile ID
			List<Long> versionList = new ArrayList<Long>();
			List<Long> runList = new ArrayList<Long>();

			Query query = null;

			List<?> result;
			
			//1. delete the version keys
			//2. delete from record run fun result, fieldrunfunresult, data domain meta data based on the version key and run key
			if("FullPurge".equals(purgeType)){
				
				// All version/run key pairs for the profile are collected before any version row
				// is deleted in this session.
				populateProfileVersionRunListFull(session,profileIdentifier,versionList,runList);

				query = session.createQuery(
						"select profDef from ProfileDefinitionViewImpl profDef where profDef.profileId = :id"
						);
				query.setParameter("id", profileIdentifier.getProfileTaskID());
				result = query.list();
				log.info(IdpMsg.NUMBER_OF_VERSION_DELETE.getInfaMessage().getMessageWithCode()+result.size());
				ProfileDefinitionViewImpl profileVersion = null;
				for (Iterator<?> iterator = result.iterator(); iterator
						.hasNext();) {
					profileVersion = (ProfileDefinitionViewImpl) iterator.next();
					log.debug(IdpMsg.DELETE_VERSION.getInfaMessage().getMessageWithCode()
							+profileIdentifier.getProfileTaskID()+" of the profile definition view "+profileVersion.getProfileName() );
					session.delete(profileVersion);
				}
				query = session.createQuery("select dataDomainMetadata from "
						+ " DataDomainMetaDataImpl dataDomainMetadata where dataDomainMetadata.profileVersionKey = :versionKey"
						+ " and dataDomainMetadata.profileRunKey = :runKey ");
				// versionList and runList are parallel lists, so entry i of each forms one
				// version/run pair. runList must be at least as long as versionList, or get(i)
				// throws IndexOutOfBoundsException.
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					result = query.list();
					DataDomainMetaDataImpl dataDomainMetaData = null;
					for (Iterator<?> iterator = result.iterator(); iterator
							.hasNext();) {
						dataDomainMetaData = (DataDomainMetaDataImpl) iterator.next();
						session.delete(dataDomainMetaData);
					}
				}

				// Bulk HQL deletes run against the database at once. The session.delete calls
				// above are held by the session until flush or commit.
				query = session.createQuery("delete from "
						+ " RecordRunFunctionResultImpl recordRun where recordRun.identifier.profileVersionKey = :versionKey"
						+ " and recordRun.identifier.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					query.executeUpdate();
				}

				query = session.createQuery("delete from "
						+ " FieldRunFunctionResultImpl fieldRun where fieldRun.identifier.profileVersionKey = :versionKey"
						+ " and fieldRun.identifier.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					query.executeUpdate();
				}
			}
			else
			{
				//Delete all the historic run keys for this version except for the last successful run
				//Delete all the historic version except for the latest
				populateProfileVersionRunList(session,profileIdentifier,versionList,runList,null);
				// This selects versions below the highest version that has a successful run. For
				// example, with versions 10, 11 and 12 and successful runs on 10 and 11, only 10
				// is deleted. If no run succeeded, the subquery is NULL and no version matches.
				query = session.createQuery(
						"select profDef from ProfileDefinitionViewImpl profDef where " +
						" profDef.profileId = :profileId and profDef.persistentIdentifier < (select max(profDef.persistentIdentifier) from ProfileDefinitionViewImpl profDef,ProfileRunResultImpl profileRun where " +
						" profDef.profileId = :profileId and profileRun.status = 'Success' and profDef.persistentIdentifier=profileRun.identifier.profileVersionKey)"
						);
				query.setParameter("profileId", profileIdentifier.getProfileTaskID());
				result = query.list();
				if(result != null && result.size() > 0){
					ProfileDefinitionViewImpl profileVersion = null;
					for (Iterator<?> iterator = result.iterator(); iterator
							.hasNext();) {
						profileVersion = (ProfileDefinitionViewImpl) iterator.next();
						session.delete(profileVersion);
					}
				}
				// This commit makes the version deletes permanent before the run query below runs.
				// A later failure rolls back only the transaction opened on the next line, so the
				// removed versions stay removed.
				transaction.commit();
				transaction = session.beginTransaction();
				// This selects runs of this profile whose run key is below the highest run key
				// among latest successful runs, so that run and any newer ones are kept. If no
				// such run exists, the subquery gives NULL, the comparison is never true, and
				// nothing is selected.
				query = session.createQuery(
						"select profileRun from " +
						" ProfileRunResultImpl profileRun, ProfileDefinitionViewImpl profDefView where" +
						" profDefView.profileId = :profileId and profileRun.identifier.profileRunKey < (select max(results2.identifier.profileRunKey) from ProfileRunResultImpl results2,ProfileDefinitionViewImpl profDef where " +
						" profDef.profileId = :profileId and results2.status = :status and results2.isLatest=true and profDef.persistentIdentifier=results2.identifier.profileVersionKey)" +
						" and profDefView.persistentIdentifier=profileRun.identifier.profileVersionKey"
						);
				query.setParameter("profileId", profileIdentifier.getProfileTaskID());
				query.setParameter("status", "Success");
				result = query.list();
				
				log.info(IdpMsg.DELETING_HISTORIC_PD.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID() );
				
				if(result != null && result.size() > 0){
					ProfileRunResultImpl runResult = null;
					for (Iterator<?> iterator = result.iterator(); iterator
							.hasNext();) {
						runResult = (ProfileRunResultImpl) iterator.next();
						log.info(IdpMsg.DELETE_runResult.getInfaMessage(new Object[]{runResult}).getMessageWithCode()+profileIdentifier.getProfileTaskID() );
						
						session.delete(runResult);
					}
				}

				// This branch clears field and record results before data domain metadata, the
				// reverse of the full-purge order.
				query  = session.createQuery("delete from "
						+ " FieldRunFunctionResultImpl fieldRun where fieldRun.identifier.profileVersionKey = :versionKey"
						+ " and fieldRun.identifier.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					query.executeUpdate();
				}
				query = session.createQuery("delete from "
						+ " RecordRunFunctionResultImpl recordRun where recordRun.identifier.profileVersionKey = :versionKey"
						+ " and recordRun.identifier.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					query.executeUpdate();
				}
				query = session.createQuery("select dataDomainMetadata from "
						+ " DataDomainMetaDataImpl dataDomainMetadata where dataDomainMetadata.profileVersionKey = :versionKey"
						+ " and dataDomainMetadata.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					result = query.list();
					DataDomainMetaDataImpl dataDomainMetaData = null;
					for (Iterator<?> iterator = result.iterator(); iterator
							.hasNext();) {
						dataDomainMetaData = (DataDomainMetaDataImpl) iterator.next();
						session.delete(dataDomainMetaData);
					}
				}
			}

			// Commit flushes the pending session.delete calls, so delete failures surface here and
			// reach the catch block.
			transaction.commit();
			session.flush();

			log.debug(IdpMsg.TIME_TAKEN_DELETE_HISTORIC.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID()+ "  -  "+(System.currentTimeMillis() - t1) + " milliseconds" );
		} catch(Exception e) {
			log.error(e);
			if(transaction != null){
				transaction.rollback();
			}
			throw new DataAccessException(e, IdpMsg.ERROR_DELETING_PROFILE_RESULTS);
		} finally{
			DbUtil.closeStatement(fieldRunDeletePS);
			if(session != null){
				DbUtil.closeSession(session);
			}
		}
	}

	
	/**
	 * The caller supplies the version/run pairs to purge. Unlike deleteProfileResultsMetadata,
	 * this method also purges score metrics.
	 */
	@Override
	public void deleteProfileResultsMetadataForCLI(ProfileTaskIdentifier profileIdentifier,String purgeType,List<Long> versionList, List<Long> runList, Set<String> validateFunNames) throws ProfileResultNotFoundException {
		Session session  = null;
		Transaction transaction = null;

		PreparedStatement fieldRunDeletePS = null;

		try{
			session  = getSession();
			transaction = session.beginTransaction();
			
			log.info(IdpMsg.DELETING_HISTORIC_PD.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID() );

			long t1 = System.currentTimeMillis();

			Query query = null;
			String queryString = null;

			List<?> result;
			
			//1. delete the version keys
			//2. delete entries from score metrics tables
			//3. delete from profile run result, record run fun result, fieldrunfunresult, data domain meta data based on the version key and run key
			if("FullPurge".equals(purgeType)){

				query = session.createQuery(
						"select profDef from ProfileDefinitionViewImpl profDef where profDef.profileId = :id"
						);
				query.setParameter("id", profileIdentifier.getProfileTaskID());
				result = query.list();
				log.info(IdpMsg.NUMBER_OF_VERSION_DELETE.getInfaMessage().getMessageWithCode()+result.size());
				ProfileDefinitionViewImpl profileVersion = null;
				for (Iterator<?> iterator = result.iterator(); iterator
						.hasNext();) {
					profileVersion = (ProfileDefinitionViewImpl) iterator.next();
					log.debug(IdpMsg.DELETE_VERSION.getInfaMessage().getMessageWithCode()
							+profileIdentifier.getProfileTaskID()+" of the profile definition view "+profileVersion.getProfileName() );
					session.delete(profileVersion);
				}
				query = session.createQuery("select dataDomainMetadata from "
						+ " DataDomainMetaDataImpl dataDomainMetadata where dataDomainMetadata.profileVersionKey = :versionKey"
						+ " and dataDomainMetadata.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					result = query.list();
					DataDomainMetaDataImpl dataDomainMetaData = null;
					for (Iterator<?> iterator = result.iterator(); iterator
							.hasNext();) {
						dataDomainMetaData = (DataDomainMetaDataImpl) iterator.next();
						session.delete(dataDomainMetaData);
					}
				}

				query = session.createQuery("delete from "
						+ " RecordRunFunctionResultImpl recordRun where recordRun.identifier.profileVersionKey = :versionKey"
						+ " and recordRun.identifier.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					query.executeUpdate();
				}

				query = session.createQuery("delete from "
						+ " FieldRunFunctionResultImpl fieldRun where fieldRun.identifier.profileVersionKey = :versionKey"
						+ " and fieldRun.identifier.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					query.executeUpdate();
				}
				// The full purge passes no cut-off date, so only the version and run keys bound
				// the score-metric delete.
				purgeScoreMetrics(session,null, versionList, runList);
			}
			else
			{
				//Delete the runs in the passed run list
				//Delete all the historic version except for the latest
				
				if(validateFunNames != null && !validateFunNames.isEmpty()) {
					// With function names given, the kept version is the highest one that has a
					// successful run and a function whose name is not in validateFunNames. Lower
					// versions are deleted.
					queryString = "select profDef from ProfileDefinitionViewImpl profDef where " +
							" profDef.profileId = :profileId and profDef.persistentIdentifier < (select max(profDef.persistentIdentifier) from ProfileDefinitionViewImpl profDef,ProfileRunResultImpl run,FunctionDefinitionViewImpl funcDefView where " +
							" profDef.profileId = :profileId and profDef.persistentIdentifier=run.identifier.profileVersionKey and run.status = 'Success' and funcDefView.identifier.profileVersionKey=run.identifier.profileVersionKey and funcDefView.functionName not in (:functionNameList))";
				}else {
					queryString = "select profDef from ProfileDefinitionViewImpl profDef where " +
							" profDef.profileId = :profileId and profDef.persistentIdentifier < (select max(profDef.persistentIdentifier) from ProfileDefinitionViewImpl profDef,ProfileRunResultImpl profileRun where " +
							" profDef.profileId = :profileId and profileRun.status = 'Success' and profDef.persistentIdentifier=profileRun.identifier.profileVersionKey)";
				}
								
				query = session.createQuery(queryString);
				query.setParameter("profileId", profileIdentifier.getProfileTaskID());
				// The list is bound only when it is non-empty, matching the query chosen above. An
				// empty collection cannot fill an IN list.
				if(validateFunNames != null && !validateFunNames.isEmpty()) {
					query.setParameterList("functionNameList", validateFunNames);
				}				
				result = query.list();
				if(result != null && result.size() > 0){
					ProfileDefinitionViewImpl profileVersion = null;
					for (Iterator<?> iterator = result.iterator(); iterator
							.hasNext();) {
						profileVersion = (ProfileDefinitionViewImpl) iterator.next();
						session.delete(profileVersion);
					}
				}
				// The run list can repeat a run key, once for each version paired with it, so
				// duplicates are dropped before the IN list is built.
				Set<Long> runSet = findUniqueRuns(runList);
				// An empty set would yield an empty IN list, so the run delete is skipped when
				// there are no runs.
				if(runSet != null && !runSet.isEmpty() ) {					
					// Every listed run of this profile is deleted whatever its status. Choosing
					// which runs to keep is left to the caller.
					query = session.createQuery(
							"select profileRun from " +
							" ProfileRunResultImpl profileRun, ProfileDefinitionViewImpl profDefView where" +
							" profDefView.profileId = :profileId and"+
							" profDefView.persistentIdentifier=profileRun.identifier.profileVersionKey"+
							" and profileRun.identifier.profileRunKey in (:runList)"
							);
					query.setParameter("profileId", profileIdentifier.getProfileTaskID());
					query.setParameterList("runList", runSet);
					result = query.list();

					log.info(IdpMsg.DELETING_HISTORIC_PD.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID() );

					if(result != null && result.size() > 0){
						ProfileRunResultImpl runResult = null;
						for (Iterator<?> iterator = result.iterator(); iterator
								.hasNext();) {
							runResult = (ProfileRunResultImpl) iterator.next();
							log.info(IdpMsg.DELETE_runResult.getInfaMessage(new Object[]{runResult}).getMessageWithCode()+profileIdentifier.getProfileTaskID() );

							session.delete(runResult);
						}
					}
				}
				
				query  = session.createQuery("delete from "
						+ " FieldRunFunctionResultImpl fieldRun where fieldRun.identifier.profileVersionKey = :versionKey"
						+ " and fieldRun.identifier.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					query.executeUpdate();
				}
				query = session.createQuery("delete from "
						+ " RecordRunFunctionResultImpl recordRun where recordRun.identifier.profileVersionKey = :versionKey"
						+ " and recordRun.identifier.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					query.executeUpdate();
				}
				query = session.createQuery("select dataDomainMetadata from "
						+ " DataDomainMetaDataImpl dataDomainMetadata where dataDomainMetadata.profileVersionKey = :versionKey"
						+ " and dataDomainMetadata.profileRunKey = :runKey ");
				for(int i=0;i<versionList.size();i++){
					query.setLong("versionKey", versionList.get(i));
					query.setLong("runKey", runList.get(i));
					result = query.list();
					DataDomainMetaDataImpl dataDomainMetaData = null;
					for (Iterator<?> iterator = result.iterator(); iterator
							.hasNext();) {
						dataDomainMetaData = (DataDomainMetaDataImpl) iterator.next();
						session.delete(dataDomainMetaData);
					}
				}
				// A cut-off of zero retained days is the current time. The full purge above passes
				// null instead.
				purgeScoreMetrics(session,getCutOffDate(0), versionList, runList);
			}

			transaction.commit();
			session.flush();

			log.debug(IdpMsg.TIME_TAKEN_DELETE_HISTORIC.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID()+ "  -  "+(System.currentTimeMillis() - t1) + " milliseconds" );
		} catch(Exception e) {
			log.error(e);
			if(transaction != null){
				transaction.rollback();
			}
			throw new DataAccessException(e, IdpMsg.ERROR_DELETING_PROFILE_RESULTS);
		} finally{
			DbUtil.closeStatement(fieldRunDeletePS);
			if(session != null){
				DbUtil.closeSession(session);
			}
		}
	}
	
	/**
	 * A HashSet keeps no order, which is enough for binding an IN list. A null runList throws
	 * NullPointerException.
	 */
	private Set<Long> findUniqueRuns(List<Long> runList) {
		Set<Long> runSet = new HashSet<Long>();
		for(Long runNo : runList) {
			runSet.add(runNo);
		}
		return runSet;
	}

}
