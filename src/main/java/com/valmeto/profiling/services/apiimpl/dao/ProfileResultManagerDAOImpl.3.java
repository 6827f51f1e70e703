package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.core.exception.InfrastructureException;
import com.valmeto.profiling.services.api.ProfileResultNotFoundException;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.FieldFunctionResult;
import com.valmeto.profiling.services.model.persist.result.ProfileRunResult;
import com.valmeto.profiling.services.model.persist.result.RecordFunctionResult;
import com.valmeto.profiling.services.model.persist.result.impl.ProfileDefinitionViewImpl;
import com.valmeto.profiling.services.model.persist.result.impl.ProfileRunResultImpl;
import com.valmeto.profiling.services.model.persist.result.summary.impl.DataDomainMetaDataImpl;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseSummaryData;
import com.valmeto.profiling.services.model.persist.resultview.functionview.FieldFunctionView;
import com.valmeto.profiling.services.model.persist.resultview.functionview.FunctionDefinitionView;
import com.valmeto.profiling.services.util.ProfileDefinitionUtility;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.dao.IncorrectResultSizeDataAccessException;

public class ProfileResultManagerDAOImpl extends ProfileBaseDAOImpl implements ProfileResultManagerDAO, ProfileBaseDAO {

	/**
	 * Positional placeholders let the same argument fill more than one spot; %4$s is placed before
	 * the table name.
	 */
	private static final String RESULT_PURGE_REQUEST = "select REQUEST_ID, PROFILE_ID, PURGE_TYPE, CURR_RUN_KEY from %4$sIDP_RESULT_PURGE_REQUEST rpr %1$s %2$s %3$s %4$s";
	private static final String RUN_KEY_PURGEREQ = "select REQUEST_ID, RUN_KEY, CURR_PURGE_STEP_TY from %1$sIDP_RESULT_RUN_PURGEREQ rpr WHERE REQUEST_ID=?";

	protected static final String PROFILE_ALL_FROM_PAST_DATE = "select profileRun.identifier.profileRunKey " + 
			"from  ProfileRunResultImpl profileRun,ProfileDefinitionViewImpl profDef  where profDef.persistentIdentifier = " + 
			"profileRun.identifier.profileVersionKey and profDef.profileId = :profileId and profileRun.timeCreated < :purgeDate";	 
	/**
	 * %1$s takes the schema prefix from DbUtil.getPrefixWithSchemaName, and the single ? binds the
	 * source id.
	 */
	protected static final String DELETE_SOURCE_INFO_MODEL_PROFILE_NDAYS= "delete from %1$sidp_source_info where sig_key in (select sig_key from idp_signature where source_id = ?)"; 
	protected static final String DELETE_SIGNATURE_MODEL_PROFILE_NDAYS= "delete from %1$sidp_signature where sig_key in (select sig_key from idp_signature where source_id = ?)"; 
	protected static final String FIELD_RUN = "delete from FieldRunFunctionResultImpl fieldRun where fieldRun.identifier.profileVersionKey = :versionKey " + 
			"and fieldRun.identifier.profileRunKey = :runKey "; 
	protected static final String RECORD_RUN = "delete from RecordRunFunctionResultImpl recordRun where recordRun.identifier.profileVersionKey = :versionKey " + 
			"and recordRun.identifier.profileRunKey = :runKey "; 
	protected static final String DELETE_DATA_DOMAIN_METADATA = "delete from  DataDomainMetaDataImpl dataDomainMetadata where dataDomainMetadata.profileVersionKey = :versionKey " + 
			"and dataDomainMetadata.profileRunKey = :runKey "; 
	protected static final String DATA_DOMAIN_METADATA = "select dataDomainMetadata from  DataDomainMetaDataImpl dataDomainMetadata where dataDomainMetadata.profileVersionKey = :versionKey " + 
			"and dataDomainMetadata.profileRunKey = :runKey "; 
	
	/**
	 * These two deletes find their PT_ID values through IDP_PQ_PT_RUN_INFO, so they must run
	 * before DELETE_PQ_PT_RUN removes those rows.
	 */
	private static final String DELETE_PQ_SER_PT = "DELETE from %1$sIDP_PQ_SERIALIZED_PT where PT_ID in (SELECT pqrun.PT_ID FROM %1$sIDP_PQ_PT_RUN_INFO  pqrun where pqrun.PARENT_ID = ?)"; 
	private static final String DELETE_PQ_SER_PR = "DELETE from %1$sIDP_PQ_SERIALIZED_PR where PT_ID in (SELECT pqrun.PT_ID FROM %1$sIDP_PQ_PT_RUN_INFO  pqrun where pqrun.PARENT_ID = ?)"; 
	private static final String DELETE_PQ_PT_RUN = "DELETE from %1$sIDP_PQ_PT_RUN_INFO where PARENT_ID =?"; 
	private static final String DELETE_PQ_PT_CNTX = "DELETE from %1$sIDP_PQ_PT_CONTEXT where PARENT_ID = ?"; 
	

	private static final int MAX_OBJECTS_IN_CLAUSE = 990;
	private final ProfilingLogger log = ProfilingLogger
			.getLogger(ProfileResultManagerDAOImpl.class);
	private ProfileVerboseSummaryDAO verboseSummaryDAO;
	private ProfileVerboseDetailDAO verboseDetailDAO;
	private ProfileResultGroupDAO resultGroupDAO;
	private final int STEP_INDEX = 100;

	/**
	 * The child DAOs start without a session factory. setTargetConnection supplies it before they
	 * can query.
	 */
	public ProfileResultManagerDAOImpl() {
		super();
		verboseSummaryDAO = ProfileVerboseSummaryDAO.newInstance();
		verboseDetailDAO = ProfileVerboseDetailDAO.newInstance();
		resultGroupDAO = ProfileResultGroupDAO.newInstance();
	}

	/**
	 * Uses the caller's session and leaves commit and close to the caller. Both statements bind
	 * sourceId as their single parameter.
	 */
	public void deletePastNDaysModelProfile(final Session session,
			final String sourceId) {
		PreparedStatement signaturePs = null;
		PreparedStatement sourceInfoPs = null;

		try {
			Connection conn = session.connection();

			String schemaName = DbUtil
					.getPrefixWithSchemaName(defaultTargetConnection);

			signaturePs = conn
					.prepareStatement(String.format(DELETE_SOURCE_INFO_MODEL_PROFILE_NDAYS, schemaName));

			sourceInfoPs = conn
					.prepareStatement(String.format(DELETE_SIGNATURE_MODEL_PROFILE_NDAYS, schemaName));

			signaturePs.setString(1, sourceId);
			sourceInfoPs.setString(1, sourceId);

			// The source-info delete runs first because its subquery reads sig_key from
			// idp_signature; deleting the signature rows first would leave the source-info rows
			// unmatched.
			signaturePs.execute();
			sourceInfoPs.execute();			

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (null != signaturePs) {
				DbUtil.closeStatement(signaturePs);
			}

			if (null != sourceInfoPs) {
				DbUtil.closeStatement(sourceInfoPs);
			}
		}
	}
	
	/**
	 * Runs in its own session and transaction. A null runKey deletes nothing, but the transaction
	 * still commits. Any exception rolls back and is rethrown as DataAccessException.
	 */
	@Override
	public void deleteModelProfileResultsSummary(
			final ProfileTaskIdentifier profileIdentifier, final Long runKey)
					throws ProfileResultNotFoundException {

		Session session = null;
		Transaction transaction = null;
		PreparedStatement fieldRunDeletePS = null;

		try {
			session = getSession();
			transaction = session.beginTransaction();
			
			log.info(IdpMsg.DELETING_HISTORIC_PD.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID());
			long t1 = System.currentTimeMillis();

			deleteModelProfileResultsPurge(session,runKey);

			log.debug(IdpMsg.TIME_TAKEN_DELETE_HISTORIC.getInfaMessage()
					.getMessageWithCode()
					+ profileIdentifier.getProfileTaskID()
					+ "  -  "
					+ (System.currentTimeMillis() - t1) + " milliseconds");
			transaction.commit();
		} catch (Exception e) {
			log.error(e);

			if (null != transaction) {
				transaction.rollback();
			}

			throw new DataAccessException(e, IdpMsg.ERROR_DELETING_PROFILE_RESULTS);
		} finally {
			DbUtil.closeStatement(fieldRunDeletePS);

			if (null != session) {
				DbUtil.closeSession(session);
			}
		}
	}

	/**
	 * Both deletes use the session's JDBC connection, so they take part in the caller's
	 * transaction. Nothing is committed here.
	 */
	private void deleteModelProfileResultsPurge(final Session session,
			final Long profileRunKey) {

		if(null == profileRunKey) {
			return;
		}

		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;

		try {
			String schemaName = DbUtil
					.getPrefixWithSchemaName(defaultTargetConnection);
			String query = "DELETE FROM %1$sIDP_ISSA_RES_SMRY WHERE PROFILE_RUN_KEY = ?";
			query = String.format(query.toString(), schemaName);

			stmt = session.connection().prepareStatement(query);
			stmt.setLong(1, profileRunKey);

			stmt.executeUpdate();
			query = "DELETE FROM %1$sIDP_PK_FK_RES_SMRY WHERE PROFILE_RUN_KEY = ?";
			query = String.format(query.toString(), schemaName);

			stmt2 = session.connection().prepareStatement(query);
			stmt2.setLong(1, profileRunKey);

			stmt2.executeUpdate();


		} catch (SQLException e) {
			throw new DataAccessException(e,
					IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeStatement(stmt2);
		}
	}

	/**
	 * Returns the keys of every run of the profile below the highest run key that is latest and
	 * has status Success. When no such run exists, the max subquery is null, the comparison
	 * matches nothing, and the list is empty. Any failure is wrapped in DataAccessException.
	 */
	@Override
	public List<Long> loadHistoricProfileRunKey(
			final ProfileIdentifier profileId) throws SQLException {
		List<Long> list = null;

		Session session = null;
		try {

			session = getSession();
			Query query = null;

			query = session
					.createQuery("select results.identifier.profileRunKey " +
							"from ProfileRunResultImpl results, ProfileDefinitionViewImpl profDefView " +
							"where profDefView.profileId = :profileId and results.identifier.profileRunKey " +
							"< (select max(results2.identifier.profileRunKey) from ProfileRunResultImpl results2," +
							"ProfileDefinitionViewImpl profDef where profDef.profileId = :profileId and results2.isLatest=true " +
							"and results2.status = :status and " +
							"profDef.persistentIdentifier=results2.identifier.profileVersionKey) and " +
							"profDefView.persistentIdentifier=results.identifier.profileVersionKey");

			query.setParameter("profileId", profileId.getProfileID());
			query.setParameter("status", "Success");
			list = query.list();

		} catch (Exception e) {
			throw new DataAccessException(e,
					IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeSession(session);
		}

		return list;
	}

	@Override
	public Object loadLatestProfileRunResults(String profileId) {
		Object result = null;
		Session session = null;
		ProfileRunResult profileResult = null;
		String status = "";
		List<RecordFunctionResult> recordFunctionResultList = null;
		List<FieldFunctionResult> fieldFunctionResultList = null;
		FunctionDefinitionView funcView = null;

		try {

			session = getSession();

			// get profile run results for a given profile id
			// If 2 profile runs exist for the same profileId --> Select run
			// with the highest run key
			log.debug(IdpMsg.QUERY.getInfaMessage().getMessageWithCode()
					+ "select profileRun, profileRun.status "
					+ "from ProfileRunResultImpl profileRun "
					+ " where (profileRun.status = :status "
					+ "or profileRun.status = :status1) "
					+ "and profileRun.identifier.profileRunKey = "
					+ "(select  max(pr.identifier.profileRunKey) from "
					+ "ProfileRunResultImpl pr,"
					+ " ProfileDefinitionViewImpl profDef "
					+ "where (pr.status = :status or pr.status = :status1) "
					+ "and profDef.profileId = :profileId "
					+ "and profDef.persistentIdentifier="
					+ "pr.identifier.profileVersionKey)");

			long t1 = System.currentTimeMillis();

			Query query = session
					.createQuery("select profileRun, profileRun.status "
							+ "from ProfileRunResultImpl profileRun "
							+ " where (profileRun.status = :status "
							+ "or profileRun.status = :status1) "
							+ "and profileRun.identifier.profileRunKey = "
							+ "(select  max(pr.identifier.profileRunKey) from "
							+ "ProfileRunResultImpl pr,"
							+ " ProfileDefinitionViewImpl profDef "
							+ "where (pr.status = :status or pr.status = :status1) "
							+ "and profDef.profileId = :profileId "
							+ "and profDef.persistentIdentifier="
							+ "pr.identifier.profileVersionKey)");

			query.setParameter("profileId", profileId);
			query.setParameter("status", "Success");
			query.setParameter("status1", "ResultSuccess");

			// uniqueResult expects at most one row; the outer filter on the single max run key
			// provides that.
			result = query.uniqueResult();
			if (null != result) {

				Object[] resultArr = (Object[]) result;

				// Each row holds two values, the run and its status. Any other shape means the
				// query and this code disagree.
				if (resultArr.length != 2) {

					throw new IncorrectResultSizeDataAccessException(
							"Expecting profile run result and status", 2,
							resultArr.length);
				}

				profileResult = (ProfileRunResult) resultArr[0];
				status = (String) resultArr[1];
				
				// Only a successful run has its function views prepared. Any other status is
				// logged, and the run is not processed.
				if(status.equalsIgnoreCase("Success")|| status.equalsIgnoreCase("ResultSuccess")){
					recordFunctionResultList = profileResult
							.getRecordFunctionResults();

					fieldFunctionResultList = profileResult
							.getFieldFunctionResults();

					// Both result collections are walked here because the session is closed in
					// finally, before the caller sees the run.
					for (RecordFunctionResult recordFuncResult : recordFunctionResultList) {

						funcView = recordFuncResult.getFunctionDefinitionView();
						ProfileDefinitionUtility.changeFuncType(funcView);
					}
					for (FieldFunctionResult fieldFuncResult : fieldFunctionResultList) {

						funcView = fieldFuncResult.getFunctionDefinitionView();

						((FieldFunctionView) fieldFuncResult
								.getFunctionDefinitionView())
								.getProfileableFieldView().getFieldName();

					}
				}else{

					log.info(IdpMsg.LATEST_PROFILE_UNSUCCESSFUL_profileId
							.getInfaMessage(profileId).getMessageWithCode());
					profileResult = null;
				}				
			}

			log.debug(IdpMsg.TIME_TAKEN_PROFILE_RESULTS.getInfaMessage()
					.getMessageWithCode() + profileId
					+ " -  "
					+ (System.currentTimeMillis() - t1)
							+ " milliseconds");

		}  finally {

			DbUtil.closeSession(session);

		}

		// The caller receives the raw [run, status] row, or null when no run matches. Clearing
		// profileResult above does not change this value.
		return result;

	}

	

	@Override
	public List<VerboseSummaryData> getRecordVerboseSummary(
			final AbstractResultsDrilldownFilter resultsFilter, boolean isExport) {

		return verboseSummaryDAO.getRecordVerboseSummary(resultsFilter,isExport);
	}
	@Override
	public List<VerboseSummaryData> getRecordVerboseSummary(
			final ResultsSummaryDetailFilter resultsFilter, boolean isExport) {

		return verboseSummaryDAO.getRecordVerboseSummary(resultsFilter,isExport);
	}



	/**
	 * Only the first call while no session factory exists wires the connection. Later calls are
	 * ignored, and all three child DAOs share the one session factory.
	 */
	@Override
	public synchronized void setTargetConnection(
			final TargetConnectInfo targetConnection) throws SQLException {

		if (null == this.getSessionFactory()) {
			super.setTargetConnection(targetConnection);
			this.verboseDetailDAO.setSessionFactory(super.sessionFactory);
			this.verboseDetailDAO.setTargetConnectInfo(targetConnection);
			this.verboseSummaryDAO.setSessionFactory(super.sessionFactory);
			this.verboseSummaryDAO.setTargetConnectInfo(targetConnection);
			this.resultGroupDAO.setSessionFactory(super.sessionFactory);
			this.resultGroupDAO.setTargetConnectInfo(targetConnection);
		}
	}

	/**
	 * The default connection is overwritten on every call, even when setTargetConnection has
	 * already been done and ignores the new value. An SQLException becomes an
	 * InfrastructureException.
	 */
	public void setDefaultTargetConnection(TargetConnectInfo connection) {
		this.defaultTargetConnection = connection;
		try {
			this.setTargetConnection(connection);
		} catch (SQLException itc) {

			throw new InfrastructureException(IdpMsg.INVALID_CONNECTION);
		}

	}

	/**
	 * All deletes and purgeScoreMetrics run in one transaction, so any exception rolls back every
	 * step.
	 */
	@Override
	public void deleteNDaysProfileResultsMetadata(
			final ProfileTaskIdentifier profileIdentifier,
			Date cutOffDate, List<Long> versionList,
			List<Long> runList) throws ProfileResultNotFoundException {

		Session session = null;
		Transaction transaction = null;
		PreparedStatement fieldRunDeletePS = null;

		try {
			session = getSession();
			Query query = null;
			List<?> result = null;

			transaction = session.beginTransaction();

			log.info(IdpMsg.DELETING_HISTORIC_PD.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID());
			long t1 = System.currentTimeMillis();

			// Selects definition versions of the profile that are older than the newest version
			// having a latest Success run created before the cutoff. The newest such version
			// itself is kept.
			query = session
					.createQuery("select profDef from ProfileDefinitionViewImpl profDef where " +
							" profDef.profileId = :profileId and profDef.persistentIdentifier < " +
							"(select max(profDef2.persistentIdentifier) from ProfileDefinitionViewImpl profDef2," +
							"ProfileRunResultImpl profileRun where " +							
							" profDef2.profileId = :profileId and profileRun.status = 'Success' and profDef2.persistentIdentifier=" +
							"profileRun.identifier.profileVersionKey and profileRun.timeCreated < :purgeDate "
							+"and profileRun.isLatest=true)");
			
			query.setParameter("profileId", profileIdentifier.getProfileTaskID());
			query.setParameter("purgeDate", cutOffDate);
			result = query.list();
			

			if (result != null && result.size() > 0) {
				ProfileDefinitionViewImpl profileVersion = null;

				for (Object obj : result) {
					profileVersion = (ProfileDefinitionViewImpl) obj;
					session.delete(profileVersion);
				}
			}
			
			// Selects runs created before the cutoff whose key is below the highest Success run
			// key of the profile, so the newest successful run is never selected.
			query = session
					.createQuery("select profileRun from  ProfileRunResultImpl profileRun, ProfileDefinitionViewImpl profDefView where " +
							"profDefView.profileId = :profileId and profileRun.identifier.profileRunKey " +
							"< (select max(results2.identifier.profileRunKey) from ProfileRunResultImpl results2," +
							"ProfileDefinitionViewImpl profDef where profDef.profileId = :profileId " +
							"and results2.status = :status and "+
							"profDef.persistentIdentifier=results2.identifier.profileVersionKey) and "+
							"profDefView.persistentIdentifier=profileRun.identifier.profileVersionKey and profileRun.timeCreated < :purgeDate");

			query.setParameter("profileId", profileIdentifier.getProfileTaskID());
			query.setParameter("status", "Success");			
			query.setParameter("purgeDate", cutOffDate);
			result = query.list();						

			log.info(IdpMsg.DELETING_HISTORIC_PD.getInfaMessage().getMessageWithCode() + profileIdentifier.getProfileTaskID());
			if (result != null && result.size() > 0) {
				ProfileRunResultImpl runResult = null;

				for (Object obj : result) {
					runResult = (ProfileRunResultImpl) obj;
					log.info(IdpMsg.DELETE_runResult.getInfaMessage(runResult).getMessageWithCode() + profileIdentifier.getProfileTaskID());
					session.delete(runResult);
				}
			}
			// delete the field and record run function results of each version/run pair
			query= session.createQuery(FIELD_RUN);
			// versionList and runList are parallel: index i pairs a version key with a run key.
			// runList must be at least as long as versionList, or get(i) throws and the whole
			// transaction is rolled back. Empty lists skip these deletes.
			for(int i=0; i<versionList.size(); i++) {
				query.setLong("versionKey", versionList.get(i));
				query.setLong("runKey", runList.get(i));
				query.executeUpdate();				
			}
			

			query= session.createQuery(RECORD_RUN);
			for(int i=0; i<versionList.size(); i++) {
				query.setLong("versionKey", versionList.get(i));
				query.setLong("runKey", runList.get(i));
				query.executeUpdate();				
			}

			// Metadata rows are loaded and deleted one at a time through the session, not by bulk
			// HQL. The one query is rebound for each version/run pair.
			query = session.createQuery(DATA_DOMAIN_METADATA );
			for(int i=0; i<versionList.size(); i++) {
				query.setLong("versionKey", versionList.get(i));
				query.setLong("runKey", runList.get(i));
				List<?> result1 = query.list();
				DataDomainMetaDataImpl dataDomainMetaData = null;

				for (Object obj : result1) {
					dataDomainMetaData = (DataDomainMetaDataImpl) obj;
					session.delete(dataDomainMetaData);
				}
			}
			
			// Runs inside this transaction, so score metrics are purged or rolled back together
			// with the rows above.
			purgeScoreMetrics(session,cutOffDate, versionList, runList);
			transaction.commit();
			session.flush();

			log.debug(IdpMsg.TIME_TAKEN_DELETE_HISTORIC.getInfaMessage()
					.getMessageWithCode()
					+ profileIdentifier.getProfileTaskID()
					+ "  -  "
					+ (System.currentTimeMillis() - t1) + " milliseconds");
		}  catch (Exception e) {
			log.error(e);

			if (null != transaction) {
				transaction.rollback();
			}

			throw new DataAccessException(e,
					IdpMsg.ERROR_DELETING_PROFILE_RESULTS);
		} finally {
			DbUtil.closeStatement(fieldRunDeletePS);

			if (null != session) {
				DbUtil.closeSession(session);
			}
		}

	}

}
