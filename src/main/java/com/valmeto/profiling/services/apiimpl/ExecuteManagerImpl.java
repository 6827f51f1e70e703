package com.valmeto.profiling.services.apiimpl;

import com.valmeto.common.paramutils.ModelResolver;
import com.valmeto.common.paramutils.ModelResolverFactory;
import com.valmeto.core.exception.IllegalArgumentException;
import com.valmeto.core.exception.InfrastructureException;
import com.valmeto.ds.common.BufferBlock;
import com.valmeto.imf.icore.IIdentity;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.icore.exception.UnresolvedProxyException;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.isp.edrservice.EdrService;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.runtime.ExecutionEnvironment;
import com.valmeto.metadata.common.runtime.hadoop.HiveExecutionEnvironment;
import com.valmeto.metadata.profile.Condition;
import com.valmeto.metadata.profile.ProfileDefinition;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableDataDomain;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.ReferentialIntegrityFunction;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.pcsf.servicesframework.PipedStream;
import com.valmeto.platform.utils.namerefresolver.NameResolutionException;
import com.valmeto.platform.utils.namerefresolver.impl.NameRefTransformerImpl;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtilsException;
import com.valmeto.products.statistics.impl.utils.StatisticsHelperFactory;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.utils.VirtualProfileUtil;
import com.valmeto.profiling.services.api.ExecuteManager;
import com.valmeto.profiling.services.api.InvalidOperationException;
import com.valmeto.profiling.services.apiimpl.dao.PersistentQueueManagerDAOImpl;
import com.valmeto.profiling.services.apiimpl.stats.ProfileStatisticsProvider;
import com.valmeto.profiling.services.model.BatchProfile;
import com.valmeto.profiling.services.model.MRSDetail;
import com.valmeto.profiling.services.model.ModelIFactory;
import com.valmeto.profiling.services.model.ModelIPackage;
import com.valmeto.profiling.services.model.ProfileContext;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileOriginator;
import com.valmeto.profiling.services.model.ProfileStatus;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskStatus;
import com.valmeto.profiling.services.model.SourceInfo;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.util.DPProperties;
import com.valmeto.profiling.services.util.DataProfileValidator;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of ExecuteManager interface.
 *
 */
public class ExecuteManagerImpl extends ExecuteImplCmn implements ExecuteManager {


	//EDR service reference
	private EdrService edrServiceClient;


	/**
	 * Null until setTargetConnection completes without an SQLException.
	 */
	private TargetConnectInfo targetConnection;


	/**
	 * result SUCCESS.
	 */
	public static final int EXECUTION_SUCCEEDED = 0;

	/**
	 * result FAILED.
	 */
	public static final int EXECUTION_FAILED = 1;

	/**
	 * result TERMINATED.
	 */
	public static final int EXECUTION_TERMINATED = 2;

	public ExecuteManagerImpl() {
		super (ExecuteManagerImpl.class);
		
		// Register the profiler statistics provider with the framework.
		StatisticsHelperFactory.registerExternalStatisticsProvider(new ProfileStatisticsProvider());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Synchronized so that callers starting profiles at the same time
	 * don't start the persisted queue threads more than once.
	 * 
	 */
	public synchronized void startPersistedQueueRelatedThreads (MonitoringStatsCreator monitoringStatsCreator) {
		// if the threads have already been started then don't restart them
		if (PersistedQueueThreadManager.getInstance().pqThreadsStarted()) {
			return;
		}
		try {
			// The retry count and the DAO are set before startPQThreads, so the polling threads
			// start with both already in place.
			final PersistentQueueManagerDAOImpl pqDAOImpl = (PersistentQueueManagerDAOImpl) getPersistentQueueDAO();
			if ( pqDAOImpl.pqTablesExist()) {
				// Set number of retries for dequeueing PQs and processing them
				pqDAOImpl.setMaxRetryCount (getMaxRetryCount());

				// Set the persistent queue DAO used by the thread pool executor
				getProfileThreadPoolExecutor ().setPersistentQueueDAO (pqDAOImpl);
				// Start thread to poll persisted PQ tables and start executing
				PersistedQueueThreadManager.getInstance().startPQThreads (getContainerDISName(), pqDAOImpl, getResultManagerDAO(), monitoringStatsCreator);
				// set record resolver
				VirtualProfileUtil.getInstance().setRecordResolver(new ProfileableRecordResolverImpl(pqDAOImpl));
			}
			// Runs even when the queue tables are absent, so the metadata DAO is set although no
			// threads were started.
			getProfileThreadPoolExecutor ().setMetadataManagerDAO (getMetadataManagerDAO());
		}
		catch (final Throwable t) {
			// Failures are only logged and never reach the caller. If the threads did not start, a
			// later call tries again.
			getLogger().error(t);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Synchronized so that callers stopping profiles at the same time
	 * don't stop the persisted queue threads more than once.
	 * 
	 */
	public synchronized void stopPersistedQueueRelatedThreads () {
		// if the threads have already been stopped then don't stop them again
		if (PersistedQueueThreadManager.getInstance().pqThreadsStarted()) {
			try {
				// Both start and stop synchronize on this instance, so a start and a stop cannot
				// interleave around the started flag.
				PersistedQueueThreadManager.getInstance().stopPQThreads(true);
			}
			catch (final Throwable t) {
				getLogger().error(t);
			}
		}
	}



	/**
	 * {@inheritDoc}
	 */
	public void setTargetConnection(

			// The connection information for
			// the target database
			TargetConnectInfo targetConnection) {

		DataProfileValidator.validateTargetConnectInfo (targetConnection);

		// Both DAOs receive the connection before the field is saved. After an SQLException,
		// getTargetConnection still returns the previous value.
		try {
			getPersistentQueueDAO().setTargetConnection (targetConnection);
			getMetadataManagerDAO().setTargetConnection (targetConnection);
		} catch (SQLException ice) {
			getLogger().error (ice);
			throw new RuntimeException(ice);
		}


		// Save it for further usage
		this.targetConnection = targetConnection;
	}

	/**
	 * {@inheritDoc}
	 */
	public TargetConnectInfo getTargetConnection() {
		return this.targetConnection;
	}




	/**
	 * Utility method to protect against
	 * 1. Null or empty MaxRetryCount string
	 * 2. Improperly formatted string for MaxRetryCount
	 * 3. Invalid number within MaxRetryCount string
	 * 
	 * @return Valid maximum retry count for dequeueing PQ and attempt to process it.
	 */
	int getMaxRetryCount () {
		// A missing or empty property and unparsable text both give 1, while an explicit zero or
		// negative value gives 0, so "0" and "" behave differently. Examples: "3" gives 3, "-2"
		// gives 0, "two" gives 1.
		int nMaxRetryCount = 0;

		final String sMaxRetryCount =
				DPProperties.getInstance().getProperty ("ProfileTaskExecutionMaxRetryCount");
		if (null == sMaxRetryCount || sMaxRetryCount.isEmpty()) {
			// If an empty string then
			// Set to default allowed
			nMaxRetryCount = 1;
		}
		else {
			try {
				nMaxRetryCount = Integer.parseInt (sMaxRetryCount);
				if (0 >= nMaxRetryCount) {
					// Non-positive values are treated as zero
					nMaxRetryCount = 0;
				}
			}
			catch (final NumberFormatException nfe) {
				// Invalid strings such as "two" will go here
				// Set to default allowed 
				nMaxRetryCount = 1;
			}
		}
		return nMaxRetryCount;
	}


	public void abortProfileTask(ProfileTaskIdentifier profileTaskIdentifier) throws InvalidOperationException, InfrastructureException  {

		getLogger().debug( IdpMsg.ABORT_PROFILE.getInfaMessage().getMessageWithCode() );

		if (profileTaskIdentifier == null) {
			throw IllegalArgumentException.createNullArgumentException( "profileTaskIdentifier" );
		}
		if (profileTaskIdentifier.getProfileTaskID() == null) {
			throw IllegalArgumentException.createNullArgumentException( "profileTaskID" );
		}
		List<String> profileTaskIds;
		// The null checks sit outside the try, so they surface as IllegalArgumentException.
		// Anything thrown by the DAO or the listeners is wrapped in InfrastructureException.
		try {
			profileTaskIds = getPersistentQueueDAO().markProfileTaskForCancellation(profileTaskIdentifier);
			// Listeners receive the task IDs that were marked. This task-level abort passes false
			// where the profile-level aborts pass true.
			getProfileThreadPoolExecutor().notifyProfileStatusChangeListeners(profileTaskIds, false);
		}
		catch (final Exception e) {
			getLogger().error( e );
			throw new InfrastructureException( e, IdpMsg.ERROR_ABORTING_PROFILE );
		}

	}





	public void abortProfile (ProfileIdentifier profileIdentifier) throws InvalidOperationException, InfrastructureException {

		getLogger().debug( IdpMsg.ABORT_PROFILE.getInfaMessage().getMessageWithCode() );

		if (profileIdentifier == null) {
			throw IllegalArgumentException.createNullArgumentException( "profileIdentifier" );
		}
		if (profileIdentifier.getProfileID() == null) {
			throw IllegalArgumentException.createNullArgumentException( "profileID" );
		}
		List<String> profileTaskIds;
		try {
			profileTaskIds = getPersistentQueueDAO().markProfileForCancellation(profileIdentifier);
			getProfileThreadPoolExecutor().notifyProfileStatusChangeListeners(profileTaskIds, true);
		}
		catch (final Exception e) {
			getLogger().error( e );
			throw new InfrastructureException( e, IdpMsg.ERROR_ABORTING_PROFILE );
		}
	}



	public void abortProfile (ProfileIdentifier profileIdentifier, List<ProfileTaskIdentifier> profileTaskIdentifiers)
			throws InvalidOperationException, InfrastructureException {

		getLogger().debug( IdpMsg.ABORT_PROFILE.getInfaMessage().getMessageWithCode() );

		if (profileIdentifier == null) {
			throw IllegalArgumentException.createNullArgumentException( "profileIdentifier" );
		}
		// This overload also rejects an empty profile ID and an empty task list, unlike the
		// single-argument one.
		if (profileIdentifier.getProfileID() == null || profileIdentifier.getProfileID().isEmpty()) {
			throw IllegalArgumentException.createNullArgumentException( "profileID" );
		}
		if (profileTaskIdentifiers == null || profileTaskIdentifiers.isEmpty()) {
			throw IllegalArgumentException.createNullArgumentException( "profileTaskIdentifiers" );
		}
		try {
			final List<String> profileTaskIds = getPersistentQueueDAO().markProfileTasksForCancellation(profileIdentifier, profileTaskIdentifiers);
			getProfileThreadPoolExecutor().notifyProfileStatusChangeListeners(profileTaskIds, true);
		}
		catch (final Exception e) {
			getLogger().error( e );
			throw new InfrastructureException( e, IdpMsg.ERROR_ABORTING_PROFILE );
		}
	}





	/**
	 * {@inheritDoc}
	 */
	public boolean deleteProfilableRecords (
			ProfileTaskIdentifier profileTaskID, boolean oldRun) {

		// Default is success
		boolean bDeleted = true;

		if (profileTaskID == null) {
			throw IllegalArgumentException.createNullArgumentException( "profileTaskIdentifier" );
		}
		if (profileTaskID.getProfileTaskID() == null) {
			throw IllegalArgumentException.createNullArgumentException( "profileTaskIdentifier" );
		}

		try {
			// For an old run, records are deleted only when the task's status is SUCCESS, FAILURE
			// or TERMINATED. Otherwise nothing is deleted and true is still returned.
			if (oldRun) {
				// If oldRun is set to true, the action applies only to an old run, i.e. a run of the data profiling that has completed.
				final ProfileStatus status = getProfileTaskStatus(profileTaskID);
				if (status.getStatus() == Status.SUCCESS || status.getStatus() == Status.FAILURE || status.getStatus() == Status.TERMINATED) {
					bDeleted = getPersistentQueueDAO().deleteProfilableRecords (profileTaskID, oldRun);
				}
			}
			else {
				bDeleted = getPersistentQueueDAO().deleteProfilableRecords (profileTaskID, oldRun);
			}
		}
		catch (final Exception e) {
			getLogger().error( e );
			// Any failure, including one from the status lookup, is rethrown unchecked.
			throw new RuntimeException( e );
		}
		return bDeleted;
	}


	/**
	 * {@inheritDoc}
	 */
	public void deleteProfiles (ProfileIdentifier profileIdentifier, List<ProfileTaskIdentifier> profileTaskIDs, boolean bEntireModelExec) {
		if (profileIdentifier == null) {
			throw IllegalArgumentException.createNullArgumentException( "profileIdentifier" );
		}
		if (profileIdentifier.getProfileID() == null) {
			throw IllegalArgumentException.createNullArgumentException( "profileID" );
		}

		try {
			// profileTaskIDs is passed on as given, with no null or empty check here.
			getPersistentQueueDAO().deleteProfiles (profileIdentifier, profileTaskIDs, bEntireModelExec);
		}
		catch (final Exception e) {
			getLogger().error( e );
			throw new InfrastructureException( e, IdpMsg.ERROR_ABORTING_PROFILE );
		}
	}

	/**
	 * Set the EDR service client
	 * @param edrServiceClient
	 */
	void setEdrServiceClient(EdrService edrServiceClient) {

		this.edrServiceClient = edrServiceClient;
	}




	/**
	 * {@inheritDoc}
	 */
	public ProfileStatus getProfileTaskStatus (ProfileTaskIdentifier profileTaskIdentifier) {

		final ModelIFactory iFactory = ModelIPackage.I_INSTANCE.getFactory();

		if (profileTaskIdentifier == null) {
			throw IllegalArgumentException.createNullArgumentException( "profileTaskIdentifier" );
		}
		if (profileTaskIdentifier.getProfileTaskID() == null) {
			throw IllegalArgumentException.createNullArgumentException( "profileTaskID" );
		}

		final ProfileStatus profileStatus = iFactory.createProfileStatus();
		// The task ID is used as the profile name.
		profileStatus.setProfileName(profileTaskIdentifier.getProfileTaskID());
		
		final Status status = getPersistentQueueDAO().getStatus(profileTaskIdentifier);

		ProfileTaskStatus taskStatus = getPersistentQueueDAO().getProfileTaskStatus(profileTaskIdentifier);

		// The error message is copied only when a task status row exists. The status itself comes
		// from getStatus either way.
		if (taskStatus != null) {
			profileStatus.setErrorMessage(taskStatus.getErrorMessage());
		}
		profileStatus.setStatus(status);
		return profileStatus;

	}

	/**
	 * {@inheritDoc}
	 */
	public ProfileStatus getProfileStatus (
			ProfileIdentifier profileIdentifier) {

		Status status = null;
		if (profileIdentifier == null) {
			throw IllegalArgumentException.createNullArgumentException( "profileIdentifier" );
		}
		if (profileIdentifier.getProfileID() == null) {
			throw IllegalArgumentException.createNullArgumentException( "profileID" );
		}

		//Create the profile status object
		final ModelIFactory iFactory = ModelIPackage.I_INSTANCE
				.getFactory();

		final ProfileStatus profileStatus = iFactory
				.createProfileStatus();
		profileStatus.setProfileName(profileIdentifier.getProfileID());
		final List<ProfileTaskStatus> profileTaskStatusList = getPersistentQueueDAO()
				.getProfileStatus(profileIdentifier);

		// Each task falls into one of three counters, and the profile status follows from them.
		// Any running, result-success or cancelling task makes the profile RUNNING. Failing that,
		// any queued task makes it RUNNING. It is COMPLETED only when every task is SUCCESS,
		// FAILURE or TERMINATED. Example: SUCCESS, FAILURE, QUEUED gives RUNNING, and SUCCESS,
		// TERMINATED gives COMPLETED. An empty list gives NOT_RUNNING. So does a list holding any
		// status not named in the switch, such as SUCCESS plus NOT_RUNNING.
		int runningCount = 0;
		int successCount = 0;
		int queuedCount = 0;

		for (final ProfileTaskStatus taskStatus : profileTaskStatusList) {

			status = taskStatus.getTaskStatus();
			switch (status) {
			case SUCCESS:
				successCount++;
				break;
			case FAILURE:
				// failed tasks are completed
			case TERMINATED:
				successCount++;
				break;
			case RUNNING:
				// If a task is running, that task is still being waited on for a result so
				// ensure that the profile that contains that task shows "running" too. 
				// Fall through and increment running count.
			case RESULT_SUCCESS:
			case CANCELLING:
				runningCount++;
				break;
			case QUEUED:

				// if one or more profile tasks are in QUEUED state
				// mark the profile state to running
				queuedCount++;
				break;
			}
		}

		// default status is not running
		// if all tasks have completed the status will be completed
		// if any task is in queued or running, the status will be running

		status = (runningCount > 0) ? Status.RUNNING :
			// A job with QUEUED tasks is marked as RUNNING, even if
			// other tasks have already completed or failed.
			(queuedCount > 0) ? Status.RUNNING :
				((successCount == profileTaskStatusList.size()) && (profileTaskStatusList.size() != 0)) ? Status.COMPLETED : Status.NOT_RUNNING;
		profileStatus.getProfileTaskStatus().addAll(profileTaskStatusList);
		profileStatus.setStatus(status);

		return profileStatus;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addProfileStatusChangeListener (
			ProfileStatusChangeListener listener)  {



		getProfileThreadPoolExecutor().addProfileStatusChangeListener(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addProfileMappingStatusChangeListener (
			ProfileMappingStatusChangeListener listener) {



		getProfileThreadPoolExecutor().addProfileMappingStatusChangeListener(listener);
	}

	/**
	 * @return true if we are running in component mode or on the master node, false otherwise
	 */
	private boolean shouldStartPQThreads() {
		return DTMFactoryManager.getInstance().isComponentMode() || DTMFactoryManager.getInstance().isMasterNode(); 
	}

	/* (non-Javadoc)
	 * Formalize persisting a given list of profile tasks to the common location/table
	 */
	private void persistProfileTasks (List<ProfileTask> profileTasks, ProfileContext context) throws InvalidOperationException {
		// start persisted queue related threads if not already started.
		if (false == PersistedQueueThreadManager.getInstance().pqThreadsStarted()) {
			// Reached only when no threads are running. On a node that is neither in component
			// mode nor the master, nothing is started.
			if (shouldStartPQThreads()) {
				// No MonitoringStatsCreator is available on this path, so null is passed.
				startPersistedQueueRelatedThreads(null);
			}
		}
		// if the threads are running but should not run here, stop them.
		else if (false == shouldStartPQThreads()) {
			// Running threads are stopped on a node that should not host them, so every call
			// brings the node in line with shouldStartPQThreads.
			stopPersistedQueueRelatedThreads();
		}

		// For an entire-model execution no status lookup happens and status stays null. Every task
		// that passes validation is then enqueued, whatever its earlier runs.
		final boolean bEntireModelExec = ProfileCommonUtility.isContextEntireModelExec(context);
		final List<ProfileTask> newProfileTasks = new LinkedList<ProfileTask>();
		Exception exception = null;
		// Each task is handled on its own. A task whose previous run is still active, or whose
		// finished run could not be deleted, is skipped with an info log. A task that fails
		// validation or resolution is logged and left out.
		for (final ProfileTask profileTask: profileTasks) {
			ProfileStatus status = null;
			if (!bEntireModelExec) {
				final ProfileTaskIdentifier profileTaskID = getTaskIdentifier(profileTask, context);
				status = getProfileTaskStatus( profileTaskID);

				// If the previous run has finished, delete the old task so that
				// the profile task can be run again.
				if (status.getStatus() == Status.SUCCESS || status.getStatus() == Status.FAILURE || status.getStatus() == Status.TERMINATED) {
					if (getPersistentQueueDAO().deleteOldProfileTask(profileTaskID)) {
						status.setStatus(Status.NOT_RUNNING);
					}
				}
			}
			if (null != status && status.getStatus() != Status.NOT_RUNNING) {
				getLogger().info( "Can not re-run profile task ["+profileTask.getName()+"] as its current status is ["
						+((PersistentQueueManagerDAOImpl) getPersistentQueueDAO()).convertToString(status.getStatus())+"]." );
				continue;
			}

			try {
				// Check if input is valid
				DataProfileValidator.validateProfileTask (profileTask, true);
				// Check if Record ids can be resolved. If not drop those tasks.
				resolveProfileRecords (profileTask.getProfileableRecords(), context);
				resolveExecEnvironments(profileTask.getEnvironments(), context);
				removeDataDomainProxies(profileTask);
				newProfileTasks.add(profileTask);
			}
			catch (final Exception e) {
				exception = e;
				getLogger().error( e );
			}
		}

		// Failures surface only when nothing was enqueued, and then only the last recorded one is
		// rethrown. If at least one task was enqueued, the errors of the others stay in the log
		// only. If every task was skipped because of its status, the method returns without
		// enqueueing or throwing.
		if (0 < newProfileTasks.size()) {
			// Now persist it.
			getPersistentQueueDAO().enqueueProfileTasks (newProfileTasks, context, getContainerDISName());
		}
		else {
			// Throw back original exception.
			if (exception != null) {
				if (exception instanceof IllegalArgumentException) {
					throw (IllegalArgumentException) exception;
				} 
				else if (exception instanceof InvalidOperationException) {
					throw (InvalidOperationException) exception;
				} 
				else {
					// Exceptions other than IllegalArgumentException and InvalidOperationException
					// are rethrown as a RuntimeException carrying only the message text.
					throw new RuntimeException(exception.getMessage());
				}
			}
		}
	}

	/* (non-Javadoc)
	 * - Runs Data Profile tasks for the given set of profileable records.
	 * - Records whose data source objects can no longer be resolved are dropped from the
	 * 		virtual profile task; the remaining records are enqueued. If no record is left,
	 * 		an exception is thrown.
	 */
	public void persistProfileableRecords ( VirtualProfileTask virtualProfileTask, List<ProfileableRecord> profileableRecords, ProfileContext context)
			throws InvalidOperationException, Exception {


		final List<ProfileableRecord> validatedProfileableRecords = new LinkedList<ProfileableRecord>();
		try {
			// A record is dropped only for a SourceSpecUtilsException caused by
			// UnresolvedProxyException. Any other validation failure leaves the loop and
			// propagates.
			for (final ProfileableRecord record : profileableRecords) {

				try {
					DataProfileValidator.validateProfileableRecord(record, true);
					validatedProfileableRecords.add(record);
				} catch (SourceSpecUtilsException e) {
					// if the cause is UnresolvedProxyException, then drop profileable record  
					if (null != e.getCause() && (Object) e.getCause() instanceof UnresolvedProxyException) {
						getLogger().warn( IdpMsg.VPT_DROPPING_RECORD_MISSING_DSO.getInfaMessage(record.getName()).getMessageWithCode());
					} else {
						throw e;
					}
				}
			}

			if (!validatedProfileableRecords.isEmpty()) {
				// Dropped records are also removed from the virtual task by identity string before
				// enqueueing. Example: 5 records with 2 unresolved give 2 IDs removed and 3
				// records enqueued.
				if (validatedProfileableRecords.size() < profileableRecords.size()) {
					final int profRecsCountToDrop = profileableRecords.size() - validatedProfileableRecords.size();
					final List<String> profRecsToRemove = new ArrayList<String>(profRecsCountToDrop);

					for (final ProfileableRecord record : profileableRecords) {
						// Membership uses the list's equals-based contains, a linear scan per
						// record.
						if ( !validatedProfileableRecords.contains(record)) {
							final String profileableRecordID = IMFRuntime.getInstance().identityToString(IMFRuntime.getInstance().getIObjectInfo(record).getIdentity());
							profRecsToRemove.add(profileableRecordID);
						}
					}
					ProfileCommonUtility.removeProfileableRecordIDs(virtualProfileTask, profRecsToRemove);
				}
				
				
				final String profileTaskID = IMFRuntime.getInstance().identityToString(IMFRuntime.getInstance().getIObjectInfo(virtualProfileTask).getIdentity());
				final ProfileTaskIdentifier profileTaskIdentifier = ProfileUtil.getProfileTaskIdentifier(profileTaskID);
				resolveProfileRecords (validatedProfileableRecords, context);
				getPersistentQueueDAO().enqueueProfileableRecords (profileTaskIdentifier, validatedProfileableRecords);
			}
		}  	
		catch  (InvalidOperationException ioe) {
			// An InvalidOperationException, such as one from name resolution, is rethrown without
			// the error log the other exceptions get.
			throw ioe;
		}
		catch  (Exception e) {

			getLogger().error( e );
			throw e;
		}

		// This check sits outside the try, so the all-dropped case is reported as
		// CANNOT_RUN_PROFILE_DSOS_DELETED and is not logged as an error. An empty input list also
		// ends here.
		if (validatedProfileableRecords.isEmpty()) {
			throw new InvalidOperationException(IdpMsg.CANNOT_RUN_PROFILE_DSOS_DELETED, virtualProfileTask.getName() );
		}
	}


	/* (non-Javadoc)
	 * @see com.valmeto.profiling.services.api.ExecuteManager#runProfile(com.valmeto.profiling.services.model.ProfileIdentifier, com.valmeto.profiling.services.model.MRSDetail, com.valmeto.profiling.services.model.ProfileContext)
	 */
	@Override
	public void runProfile(ProfileIdentifier profileIdentifier,
			MRSDetail mrsDetail, ProfileContext context) throws InvalidOperationException {

		// Every MRSDetail overload throws. The bracketed number shows which overload was called.
		throw new UnsupportedOperationException("runProfile with MRSDetail not supported [1]");
	}

	/* (non-Javadoc)
	 * @see com.valmeto.profiling.services.api.ExecuteManager#runProfile(java.util.List, com.valmeto.profiling.services.model.ProfileContext, com.valmeto.profiling.services.model.MRSDetail)
	 */
	@Override
	public void runProfile(List<ProfileTaskIdentifier> profileTaskIDs,
			ProfileContext profileContext, MRSDetail mrsDetail) throws InvalidOperationException {
		throw new UnsupportedOperationException("runProfile with MRSDetail not supported [2]");
	}

	/* (non-Javadoc)
	 * @see com.valmeto.profiling.services.api.ExecuteManager#runProfile(java.util.List, com.valmeto.profiling.services.model.MRSDetail, com.valmeto.profiling.services.model.ProfileContext)
	 */
	@Override
	public void runProfile(List<VirtualProfileTask> virtualProfileTasks,
			MRSDetail mrsDetail, ProfileContext profileContext) throws InvalidOperationException {
		throw new UnsupportedOperationException("runProfile with MRSDetail not supported [3]");
	}

	@Override
	public void runProfile(List<ProfileTask> profileTasks, ProfileContext context)
			throws InvalidOperationException {

		// An empty list is rejected with the same null-argument exception as a null one.
		if (profileTasks == null || profileTasks.size() < 1) {
			throw IllegalArgumentException.createNullArgumentException( "profileTasks" );
		}

		persistProfileTasks (profileTasks, context);
	}


	/* (non-Javadoc)
	 * Runs each batch profile with raised task priority.
	 */
	public void runProfile(
			List<BatchProfile> batchProfiles
			) throws InvalidOperationException {

		if (batchProfiles == null || batchProfiles.size() < 1) {
			throw IllegalArgumentException.createNullArgumentException( "profileBulkTasks" );
		}

		// For each pair persist it one at a time.
		// Use the same list so not re-creating each time.
		final List<ProfileTask> listPTs = new LinkedList<ProfileTask>();
		// Each batch goes through persistProfileTasks alone, with its own context. A failure stops
		// the loop, and earlier batches stay enqueued. The single list is cleared and refilled on
		// each pass.
		for (final BatchProfile batchProfile : batchProfiles) {
			listPTs.clear();
			listPTs.add(batchProfile.getProfileTask());
			final ProfileContext context = batchProfile.getProfileConext();
			// The priority is written into the caller's context object before persisting.
			ProfileCommonUtility.setContextTaskPriority(context, 2);
			persistProfileTasks (listPTs, context);
		}
	}


	/**
	 * {@inheritDoc}
	 */
	public void runScorecard (ProfileContext context, Scorecard scorecard)
			throws InvalidOperationException {
		if (scorecard == null) {
			throw IllegalArgumentException.createNullArgumentException( "scorecard" );
		}

		if (scorecard.getProfileTasks() == null || scorecard.getProfileTasks().size() < 1) {
			throw IllegalArgumentException.createNullArgumentException( "profile task" );
		}

		// The parent type is set on the context before persisting. Only the first task gets the
		// ScorecardProfile property.
		ProfileCommonUtility.setContextTaskParentType(context, "Scorecard");
		((ProfileTask) scorecard.getProfileTasks().get(0)).setProfileProperty("ScorecardProfile");
		persistProfileTasks (scorecard.getProfileTasks(), context);
	}

	/**
	 * This method resolves the name references in the source specs of the profile records of a profile job.
	 * It also resolves the model reference of each source spec.
	 * This function is called by persistProfileTasks and persistProfileableRecords
	 */
	private void resolveProfileRecords (
			List<ProfileableRecord> profileableRecords, ProfileContext context)
			throws InvalidOperationException {

		// One name-ref transformer is borrowed for the whole list and used for every record.
		final NameRefTransformerImpl nameRefResolver = NameResolverSingleton.getInstance().borrowNameRefTransformer(edrServiceClient);
		for (final ProfileableRecord profileableRecord : profileableRecords) {

			try {

				nameRefResolver.resolveNames (Arrays.asList (
						new Object[]{profileableRecord.getSourceSpec()}));
				
				// resolve model grid reference
				ModelResolver resolver = ModelResolverFactory.createInstance();
				// A NullPointerException from model resolution is swallowed, so it does not reject
				// the record.
				try {
					resolver.resolve(profileableRecord.getSourceSpec());
				}catch (NullPointerException npe) {
					// ignored
				}

			} catch (NameResolutionException nre) {
				// NameResolutionException is caught before Throwable so it becomes an
				// InvalidOperationException with the resolver's message. Anything else becomes a
				// RuntimeException naming profile and record, e.g. "Orders:Customers[...]". The
				// first failing record stops the loop.
				throw new InvalidOperationException(nre.getInfaMessage());	


			}catch (final Throwable t) {

				// Don't continue any further, throw exception if record cannot be resolved.
				getLogger().error( t );
				throw new RuntimeException(context.getProfileName() + ":" + profileableRecord.getName()
						+ "[" + t.getMessage() + "]" );


			}
		}

	}

	/** Purpose is to avoid storing any stale object graphs in the repository.
	 *  Removes selected data domains that are missing or are only proxies.
	 * @param profileTask
	 */
	private void removeDataDomainProxies(ProfileTask profileTask) {
		final IMFRuntime imfRuntime = IMFRuntime.getInstance();
		// Domains are collected first and removed after the loop, because removing from
		// getSelectedDomains() while iterating it would invalidate the iterator.
		final List<ProfileableDataDomain> domainsToBeRemoved = new ArrayList<ProfileableDataDomain>();
		for (final ProfileableDataDomain pDomain: profileTask.getSelectedDomains()) {
			if ((pDomain.getDataDomain() == null) || (imfRuntime.getIObjectInfo(pDomain.getDataDomain()).isProxy()) ) {
				domainsToBeRemoved.add(pDomain);
			}
		}
		profileTask.getSelectedDomains().removeAll(domainsToBeRemoved);
	}
	
	
	/**
	 * If user has provided one or more execution environments in profile task while creating profile job
	 * then resolve the IDs and names for the given name refs of the Hive environments.
	 * @param envs is the list of execution environments provided by user
	 */
	private void resolveExecEnvironments(List<ExecutionEnvironment> envs, ProfileContext context) {
		if (null == envs || envs.isEmpty()) {
			// no execution environments to be resolved.
			return;
		}
		for (final ExecutionEnvironment execEnv: envs) {
			// Only Hive environments are resolved; other environment types pass through unchanged.
			if (execEnv instanceof HiveExecutionEnvironment) {
				// A transformer is borrowed per Hive environment, unlike resolveProfileRecords,
				// which borrows one per list.
				final NameRefTransformerImpl nameRefResolver = NameResolverSingleton.getInstance().borrowNameRefTransformer(edrServiceClient);
				try {
					nameRefResolver.resolveNames (Arrays.asList (
							new Object[]{execEnv}));
				} catch (final Throwable t) {

					// If fails to resolve then log this and throw an exception
					getLogger().error( t );

					throw new RuntimeException(context.getProfileName() + "[" + t.getMessage() + "]" );
				}
			}
		}
	}


	/* (non-Javadoc)
	 * @see com.valmeto.profiling.services.api.ExecuteManager#generateDDL(com.valmeto.profiling.services.model.ProfileIdentifier, com.valmeto.profiling.services.model.MRSDetail, java.lang.String, com.valmeto.pcsf.servicesframework.PipedStream, com.valmeto.pcsf.servicesframework.PipedStream)
	 */
	@Override
	public void generateDDL(ProfileIdentifier profileId,
			MRSDetail mrsDetail, String dbType,
			PipedStream<BufferBlock> createScriptPipe,
			PipedStream<BufferBlock> dropScriptPipe) throws Exception {
		throw new Exception("generateDDL with MRSDetail is not supported.");
	}

	@Override
	public ProfileTaskIdentifier executeFKValidation(SourceInfo parentTable,
			List<String> parentColumns, SourceInfo childTable,
			List<String> childColumns) throws InvalidOperationException {
		
		if (parentTable == null) {
			throw IllegalArgumentException.createNullArgumentException( "parentTable" );
		}
		if (parentColumns == null) {
			throw IllegalArgumentException.createNullArgumentException( "parentColumns" );
		}
		if (childTable == null) {
			throw IllegalArgumentException.createNullArgumentException( "childTable" );
		}
		if (childColumns == null) {
			throw IllegalArgumentException.createNullArgumentException( "childColumns" );
		}
		
		ConnectInfo parentConnectInfo = parentTable.getConnectInfo();
		String parentSchemaName = parentTable.getSchemaName();
		String parentTableName = parentTable.getTableName();

		ConnectInfo childConnectInfo = childTable.getConnectInfo();
		String childSchemaName = childTable.getSchemaName();
		String childTableName = childTable.getTableName();

		//construct the ProfileableRecord for parent table
		ProfileableRecord parentProfileableRecord = null;
		try {

			parentProfileableRecord = ProfileableRecordCreationUtil.
					constructProfileableRecord(parentConnectInfo, parentSchemaName, parentTableName);

		} catch (Exception ex) {
			ProfilingLogger logger = ProfilingLogger.getLogger(getClass() );
			logger.error( ex );
			throw new RuntimeException( ex );
		}

		//construct the ProfileableRecord for child table
		ProfileableRecord childProfileableRecord = null;
		try {
			childProfileableRecord = ProfileableRecordCreationUtil.
					constructProfileableRecord(childConnectInfo, childSchemaName, childTableName);

		} catch (Exception ex) {
			ProfilingLogger logger = ProfilingLogger.getLogger(getClass() );
			logger.error( ex );
			throw new RuntimeException( ex );
		}

		//create profile task
		ProfileTask profileTask =(ProfileTask) 
				ObjectUtils.createObject(ProfileTask.ICLASS);
		ObjectUtils.assignObjectId(profileTask);
		IMFRuntime.getInstance().assignUUID(profileTask);
		ObjectUtils.setNew(profileTask, true);
		profileTask.setName("FKValidationTask");
		profileTask.setProfileProperty("CrossTableProfile");

		//set the parent and child profileable records to the profile task
		profileTask.getProfileableRecords().add(parentProfileableRecord);
		profileTask.getProfileableRecords().add(childProfileableRecord);

		//create the referential integrity function
		ReferentialIntegrityFunction fkFuncDefn = 
				(ReferentialIntegrityFunction)ReferentialIntegrityFunction.ICLASS.create();
		ObjectUtils.assignObjectId(fkFuncDefn);
		IMFRuntime.getInstance().assignUUID(fkFuncDefn);
		fkFuncDefn.setName("IntersourceStructuralAnalysisVerify");
		fkFuncDefn.setValidateFunction(true);
		fkFuncDefn.setVerbosePolicy(VerbosePolicy.ALL_ROWS);
		fkFuncDefn.setFunctionType("IFN_OUTERJOIN");


		fkFuncDefn.getProfileRecords().add(parentProfileableRecord);
		fkFuncDefn.getProfileRecords().add(childProfileableRecord);

		//retrieve the ProfileableFields of parent and child tables
		List<ProfileableField> parentFields = new ArrayList<ProfileableField>();
		List<ProfileableField> childFields = new ArrayList<ProfileableField>();

		// Columns are matched by exact, case-sensitive name. A name with no matching field is
		// skipped silently, and a name listed twice adds its field twice.
		for(String parentCol: parentColumns){
			for (final ProfileableField parentField:  parentProfileableRecord.getProfileableFields()){
				if(parentField.getName().equals(parentCol)){
					parentFields.add(parentField);
				}
			}
		}
		for(String childCol: childColumns){
			for (final ProfileableField childField:  childProfileableRecord.getProfileableFields()){
				if(childField.getName().equals(childCol)){
					childFields.add(childField);
				}
			}
		}

		//create Condition object
		Condition condition  = (Condition) Condition.ICLASS.create();
		// The condition holds all parent fields followed by all child fields, each in the order of
		// the column lists passed in.
		condition.getConditionFields().addAll(parentFields);
		condition.getConditionFields().addAll(childFields);
		fkFuncDefn.getConditions().add(condition);
		profileTask.getFunctionDefinitions().add(fkFuncDefn);

		//create and set sampling policy
		SamplingPolicy samplingPolicy =(SamplingPolicy)SamplingPolicy.ICLASS.create();
		samplingPolicy.setSamplingType("No Sampling");
		profileTask.setSamplingPolicy(samplingPolicy);


		//create dummy profile definition id
		ProfileDefinition dummyPD = (ProfileDefinition)ProfileDefinition.ICLASS.create();
		// The profile definition is created only to obtain a fresh UUID for the profile
		// identifier. It is attached to neither the task nor the context.
		final IIdentity identity2 = IMFRuntime.getInstance().assignUUID(dummyPD);

		//create the context
		ProfileContext context = ProfileContext.ICLASS.create();
		context.getOriginator().add(ProfileOriginator.OPT_THICK_CLIENT_PROFILING);
		context.setProfileName("FKValidationProfile");

		//assign the profile identifier
		context.setProfileIdentifier(ProfileUtil.getProfileIdentifier(IMFRuntime.getInstance().identityToString(identity2)));

		context.setModelProfile(true);
		//run the profile
		persistProfileTasks (Arrays.asList(profileTask), context );

		//create and set profile task identifier
		ProfileTaskIdentifier ptID = ProfileTaskIdentifier.ICLASS.create();
		// Built from the identity assigned when the task was created, since persistProfileTasks
		// returns nothing to identify the run.
		ptID.setProfileTaskID(ObjectUtils.getIdentity(profileTask));
		return ptID;
	}




}
