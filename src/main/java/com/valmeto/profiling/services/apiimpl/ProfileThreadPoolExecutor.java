/*
 * Runs profile and scorecard jobs on a lazily created singleton thread pool and shares a fixed
 * budget of DTM threads among the running jobs. The execute overloads turn a profile task or
 * scorecard into a ProfileRunnable, record a QUEUED status in a bounded status map and hand the
 * runnable to the pool. beforeExecute and afterExecute then move jobs between the queued and
 * running lists and rebalance threads across their workflows. The
 * HonorMaximumProfileExecutionPoolSize property picks one of two schemes: without it,
 * distributeThreads splits threads when a job starts and ends; with it, an atomic counter is
 * charged at submission and checked by submitTask, which can block its caller until a released
 * thread lets a pending listener run the job. Status changes flow through
 * ProfileStatusCallbackImpl, which persists them through DAOs set once for the class and notifies
 * the registered listeners.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.core.exception.CheckedException;
import com.valmeto.core.exception.IllegalArgumentException;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.profiling.common.ProfilingRunDetail;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.api.InvalidOperationException;
import com.valmeto.profiling.services.apiimpl.dao.MetadataManagerDAO;
import com.valmeto.profiling.services.apiimpl.dao.PersistentQueueManagerDAO;
import com.valmeto.profiling.services.apiimpl.scheduler.SchedulerFacadeFactoryEnum;
import com.valmeto.profiling.services.model.ModelIFactory;
import com.valmeto.profiling.services.model.ModelIPackage;
import com.valmeto.profiling.services.model.ProfileContext;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileInfo;
import com.valmeto.profiling.services.model.ProfileMappingInfo;
import com.valmeto.profiling.services.model.ProfileStatus;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.util.DPProperties;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ProfileThreadPoolExecutor extends ThreadPoolExecutor to provide additional
 * methods for setting rejected task handler and monitoring the tasks.
 * Encapsulates Thread pool configuration.
 * receives task completion in afterExecute method and decorate the completion
 * of tasks to ensure appropriate status response to the caller.
 * manages DTM thread distribution and Rejected task handler
 */

public class ProfileThreadPoolExecutor extends ThreadPoolExecutor {

	/**
	 * Single shared instance; getprofileThreadPoolExecutor creates it on first call and returns
	 * the same object afterwards.
	 */
	private static ProfileThreadPoolExecutor profileThreadPoolExecutor = null;
	/**
	 * Status per profile task ID, kept only from submission until afterExecute or the rejection
	 * handler removes it, and capped at 500 entries by ProfileStatusLinkedHashMap.
	 */
	private final Map<String, ProfileStatus> profileStatusDetails;
	/**
	 * Jobs that currently hold a share of the DTM threads; its size is the divisor in every share
	 * calculation below.
	 */
	private final List<ProfileExecutionJob> currentProfileTasks;
	/**
	 * Jobs handed to the pool but not yet started. In honour mode a waiting job also sits in
	 * currentProfileTasks, because allocateAndDeallocateThreads adds it before the pool sees it.
	 */
	private final List<ProfileExecutionJob> queuedProfileTasks;
	
	//Max DTM threads 
		private int maxDtmThreads = 10;
		/**
		 * Threads charged to jobs in honour mode, kept between 0 and maxDtmThreads by the
		 * increment and decrement methods, which roll back and throw on any step that leaves that
		 * range.
		 */
		private AtomicInteger allocatedDTMThreads = new AtomicInteger(0);
		/**
		 * One-slot hand-off buffer for submitTask. The array also serves as the monitor on which a
		 * blocked submitTask caller waits.
		 */
		private final Object[] bufferQueue = new Object[1];
		/**
		 * Pending job waiting for free threads. Only one can be held, and each call to
		 * setThreadAvailableListener replaces the previous one.
		 */
		private ThreadAvailableListener  threadAvailableListener = null;
		/**
		 * True only while the listener is running its job, so that allocateAndDeallocateThreads
		 * knows it must clear the hand-off and wake the waiting caller.
		 */
		private boolean handOffInProgress = false;
	/**
	 * Static, yet reassigned by each constructor call, so listeners registered before a second
	 * instance is built would be dropped. The singleton accessor builds only one.
	 */
	private static List<ProfileStatusChangeListener> profileStatusChangelisteners;
	private static List<ProfileMappingStatusChangeListener> profileMappingStatusChangelisteners;

	/** Logger */
	private static ProfilingLogger log = ProfilingLogger.getLogger(ProfileThreadPoolExecutor.class);
	/** Persistent Queue Manager DAO */
	private static PersistentQueueManagerDAO persistentQueueDAO = null;
	/** Metadata Manager DAO */
	private static MetadataManagerDAO metadataManagerDAO = null;
	/** If Maximum thread Pool Size needs to be honored **/
	private boolean honourMaximumProfileExecutionPoolSize = false;

	/**
	 * Protected so that instances normally come from getprofileThreadPoolExecutor. The pool sizes,
	 * the keep-alive time and the work queue are passed unchanged to ThreadPoolExecutor.
	 */
	protected ProfileThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {

		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		profileStatusDetails = Collections
				.synchronizedMap(new ProfileStatusLinkedHashMap<String, ProfileStatus>(
						2, .75f, true));
		currentProfileTasks = Collections
				.synchronizedList(new ArrayList<ProfileExecutionJob>(maximumPoolSize));
		queuedProfileTasks = Collections
				.synchronizedList(new ArrayList<ProfileExecutionJob>(maximumPoolSize));
		// Installed before any task can be submitted, so rejected ProfileRunnables are always
		// cleaned up by this class rather than by the default abort policy.
		super.setRejectedExecutionHandler(new ProfileRejectedExecutionHandler());
		profileStatusChangelisteners = Collections
				.synchronizedList(new ArrayList<ProfileStatusChangeListener>());
		profileMappingStatusChangelisteners = Collections
				.synchronizedList(new ArrayList<ProfileMappingStatusChangeListener>());
		
		// The property has no default. If it is absent or not an integer, Integer.parseInt throws
		// NumberFormatException and construction fails, so the field initializer value of 10 is
		// never kept.
		this.maxDtmThreads = Integer.parseInt(DPProperties.getInstance()
				.getProperty("MaxProfileExecutionPoolSize"));
		// Boolean.parseBoolean yields true only for "true" in any case; a missing or misspelt
		// value selects the non-honour scheme.
		honourMaximumProfileExecutionPoolSize=Boolean.parseBoolean(DPProperties.getInstance().
				getProperty("HonorMaximumProfileExecutionPoolSize"));
	}

	@Override
	protected void beforeExecute(Thread t, Runnable profileRunnable) {
		// Runs on the pool worker just before the job body. The purge scheduler is suspended here
		// and resumed in afterExecute, so purging pauses while each job runs.
		super.beforeExecute(t, profileRunnable);
		
		/* Suspend the purge scheduler job */
		SchedulerFacadeFactoryEnum.PURGE_JOB_SCHEDULER.suspend();
		
	    if(!honourMaximumProfileExecutionPoolSize){
	    	// Non-honour mode charges threads only now, when the job actually starts, and moves it
	    	// from the queued list to the running list.
	    	distributeThreads((ProfileRunnable)profileRunnable,true);
	    	
	    }

	}

	@Override
	protected void afterExecute(Runnable pRunnable, Throwable t) {
		// For a task given to execute, a non-null throwable is the exception that escaped the job,
		// and the job is then marked FAILURE through its status callback.
		super.afterExecute(pRunnable, t);
		if (t != null) {
			if (pRunnable instanceof ProfileRunnable) {
				((ProfileRunnable) pRunnable).updateStatus(Status.FAILURE);
			}
		}
		/* Resume the purge scheduler job */
		SchedulerFacadeFactoryEnum.PURGE_JOB_SCHEDULER.resume();
		
		if(honourMaximumProfileExecutionPoolSize){
			// Honour mode releases the job from both lists, then rebalances using the smaller
			// running count, so the survivors can take up the freed threads.
			allocateAndDeallocateThreads((ProfileRunnable) pRunnable, false);
			//distribute the threads if there are any free threads
			redistributeThreads(currentProfileTasks.size());
		}
		else{
			distributeThreads((ProfileRunnable) pRunnable, false);
		}
		
		// Removing the status entry here means getProfileTaskStatus returns null once a job ends.
		// It also lets the same task ID pass the QUEUED, RUNNING and RESULT_SUCCESS check in
		// execute again.
		if (null != profileStatusDetails) {
			ProfileRunnable profileRunnable = (ProfileRunnable) pRunnable;
			if (profileStatusDetails.containsKey(profileRunnable
					.getJobIdentifier())) {
				profileStatusDetails.remove(profileRunnable.getJobIdentifier());
			}
		}
		

	}

	/**
	 * Method to return profileThreadPoolExecutor object
	 * 
	 * @return construct pre-initialized ThreadPoolExecutor object for profiling
	 *         execution
	 */
	public static synchronized ProfileThreadPoolExecutor getprofileThreadPoolExecutor() {
		// Properties are read only on the first call; later changes to them do not affect the
		// existing pool.
		if (profileThreadPoolExecutor == null) {
			DPProperties dpProperties = DPProperties.getInstance();
			int minExecutionPoolSize = Integer.parseInt(dpProperties
					.getProperty("MinExecutionPoolSize", "1"));
			int maxExecutionPoolSize = Integer
					.parseInt(dpProperties.getProperty(
							"ExecutionPoolSize", "1"));
			long executionThreadTimeout = Long.parseLong(dpProperties
					.getProperty(
							"ExecutionThreadTimeout", "1000"));
			// With the defaults (core 1, maximum 1, queue 5), one job runs and five wait. A
			// seventh concurrent submission finds the queue full and no room for a new thread, so
			// ThreadPoolExecutor hands it to ProfileRejectedExecutionHandler.
			int transientQueueSize = Integer
					.parseInt(dpProperties.getProperty(
							"TransientQueueSize", "5"));
			// TimeUnit.valueOf needs the exact enum constant name, such as "SECONDS"; any other
			// text throws IllegalArgumentException.
			String timeUnitProfileTPE = dpProperties
					.getProperty(
							"time_unit_of_profile_thread_pool_executor",
							TimeUnit.SECONDS.toString());
			profileThreadPoolExecutor = new ProfileThreadPoolExecutor(
					minExecutionPoolSize, maxExecutionPoolSize,
					executionThreadTimeout,
					TimeUnit.valueOf(timeUnitProfileTPE),
					new LinkedBlockingQueue<Runnable>(transientQueueSize));
		}
		return profileThreadPoolExecutor;
	}

	/**
	 * Method to return number of threads in free
	 * 
	 * @return int
	 */
	public int getNumberOfFreeSlots() {
		// Counts free places in the work queue, not idle worker threads. With the default queue of
		// 5 and two jobs waiting, it returns 3.
		return this.getQueue().remainingCapacity();
	}
	
	/**
	 * Method to check whether to honour the Maximum Pool Execution size
	 *
	 * @return boolean
	 */
	public boolean honourMaximumExecutionPoolSize(){
		return this.honourMaximumProfileExecutionPoolSize;
	}
	
	/**
	 * Runs the job at once when isThreadsAvailable allows it. Otherwise it shrinks the other jobs'
	 * shares, parks the job in a listener and blocks until that listener has run it. The listener
	 * runs the job only if a caller has first put something in bufferQueue through
	 * addToBufferQueue.
	 */
	public void submitTask(final Object obj,final ProfileContext profileContext){
		
		try {
			if(isThreadsAvailable()){
				execute(obj,profileContext);
			}
			else{
				// The plus one counts the job that is waiting, so busy workflows are cut back to
				// the share they will have once it joins.
				redistributeThreads(currentProfileTasks.size()+1);
				setThreadAvailableListener(new ThreadAvailableListener() {					
					@Override
					public void update() {
						try {
							// update is called from decrementAllocatedThreadCounter on the thread
							// releasing threads, which already holds this executor's monitor. The
							// synchronized execute therefore re-enters on the same monitor instead
							// of blocking.
							if(!isBufferQueueEmpty() && isThreadsAvailable()){
								handOffInProgress = true;
								try {
									execute(obj,profileContext);
								} finally {
									handOffInProgress = false;
								}
							}
						} catch (InvalidOperationException e) {
						 log.error(e);
						}
						
					}
				});
				
				synchronized (this.bufferQueue) {
					// The loop guards against spurious wake-ups. The listener is set to null only
					// by allocateAndDeallocateThreads, which runs only in honour mode. An
					// interrupt while waiting lands in the catch below and is only logged.
					while (this.threadAvailableListener != null) {
						this.bufferQueue.wait();
					}
				}
			}
		} catch (Exception e) {
		  log.error(e);
		}
	}
	
	public void addToBufferQueue(Object obj1) {
		this.bufferQueue[0] = obj1;
	}
	
	public boolean isBufferQueueEmpty(){
		if(this.bufferQueue[0]==null){
			return true;
		}
		
		return false;		
	}

	public boolean isThreadsAvailable(){
		//calculate the number of threads to be allocated for the profile job
				boolean canExecute = false;
				int allocatedThreads = 0;
				// Checks whether an equal share for one more job still fits under the budget. With
				// 10 threads and 2 running, the share is 10/3 = 3, so a counter of 8 gives 11 > 10
				// and the method returns false. Once the running jobs outnumber the threads, the
				// share is raised to at least 1.
				allocatedThreads = this.maxDtmThreads/(currentProfileTasks.size()+1);
				
				if(allocatedThreads == 0){
					allocatedThreads = 1 ;
				}
				if(getAllocatedThreadCounter() + allocatedThreads <= this.maxDtmThreads){
					canExecute = true;
				}
				else{
					canExecute = false;
				}
				
				return canExecute;
	}
	
	/**
	 * Adds first and checks afterwards, undoing the addition before throwing, so a failed call
	 * leaves the counter unchanged. With max 10 and counter 8, adding 3 gives 11, which is rolled
	 * back to 8 and throws.
	 */
	public synchronized void incrementAllocatedThreadCounter(final int requiredThreads){
		this.allocatedDTMThreads.getAndAdd(requiredThreads);
		if(this.allocatedDTMThreads.intValue() > this.maxDtmThreads){
			this.allocatedDTMThreads.getAndAdd(-requiredThreads);
			throw IllegalArgumentException.createNullArgumentException("Invalid allocation of DTM Threads while Increament...");
		}
	}
	
	/**
	 * After releasing threads it does one of two things: it wakes the pending listener, which
	 * takes priority, or, if isRedistribute is set, it hands the freed capacity to running
	 * workflows through allocateFreeThreads.
	 */
	public synchronized void decrementAllocatedThreadCounter(final int allocatedThreads,boolean isRedistribute){
		//Notify the waiting thread using the object
		this.allocatedDTMThreads.getAndAdd(-allocatedThreads);
		if(this.allocatedDTMThreads.intValue()< 0){
			this.allocatedDTMThreads.getAndAdd(allocatedThreads);
			throw IllegalArgumentException.createNullArgumentException("Invalid allocation of DTM Threads while Decreament...");
		}
		
		if(threadAvailableListener!=null && this.allocatedDTMThreads.intValue() < this.maxDtmThreads){
			 threadAvailableListener.update();
		}
		else if(this.allocatedDTMThreads.intValue() < this.maxDtmThreads && isRedistribute){
			allocateFreeThreads();
		}
	}
	
	public synchronized int getAllocatedThreadCounter(){
		return this.allocatedDTMThreads.intValue();
	}
	
	/**
	 * to set the PersistentQueueDAO to execute DB operation
	 * 
	 * @param pqDAO
	 */
	synchronized void setPersistentQueueDAO(final PersistentQueueManagerDAO pqDAO) {
		// Only the first DAO supplied is kept; later calls are ignored. ProfileStatusCallbackImpl
		// reads this static field for every status update.
		if (null == persistentQueueDAO) {
			persistentQueueDAO = pqDAO;
		}
	}
	
	/**
	 * to set the MetadataManagerDAO to execute DB operation
	 * 
	 * @param mmDAO
	 */
	synchronized void setMetadataManagerDAO(final MetadataManagerDAO mmDAO) {
		// Same first-wins rule as setPersistentQueueDAO. The Hive path in execute and Hive status
		// updates depend on this DAO having been set.
		if (null == metadataManagerDAO) {
			metadataManagerDAO = mmDAO;
		}
	}

	/**
	 * Looks in the running list first, then the queued list, comparing the job identifier with the
	 * task ID, and returns null when neither matches. In honour mode a waiting job is found in the
	 * running list.
	 */
	public ProfileExecutionJob getProfileRunnable(final ProfileTaskIdentifier profileTaskIdentifier) {
		for(ProfileExecutionJob pJob : currentProfileTasks )
		{
			if(pJob.getJobIdentifier().equals(profileTaskIdentifier.getProfileTaskID()))
			{
			return pJob;
			}
		}
		for(ProfileExecutionJob pJob : queuedProfileTasks )
		{
			if(pJob.getJobIdentifier().equals(profileTaskIdentifier.getProfileTaskID()))
			{
			return pJob;
			}
		}
		
		return null;
	}
	
	public void addProfileStatusChangeListener(
			ProfileStatusChangeListener pslistener) {
		profileStatusChangelisteners.add(pslistener);
	}

	public void addProfileMappingStatusChangeListener(
			ProfileMappingStatusChangeListener pslistener) {
		profileMappingStatusChangelisteners.add(pslistener);
	}

	public ProfileStatus getProfileTaskStatus(
			final ProfileTaskIdentifier profileTaskIdentifier) {
		// Returns null for unknown IDs, for finished jobs, and for entries evicted past 500. The
		// call also counts as an access and moves the entry to the end of the eviction order.
		return profileStatusDetails.get(profileTaskIdentifier.getProfileTaskID());
	}

	public ProfileStatus getProfileStatus(final ProfileIdentifier profileIdentifier) {
		return profileStatusDetails.get(profileIdentifier.getProfileID());
	}

	/**
	 * @param obj
	 * @param profileContext
	 * @throws InvalidOperationException
	 */
	public synchronized void execute(final Object obj, final ProfileContext profileContext)
			throws InvalidOperationException {

		// A scorecard is identified by its first profile task, so a scorecard whose task list is
		// empty fails here with IndexOutOfBoundsException.
		boolean isScorecard = obj instanceof Scorecard;
		ProfileTask profileTask = isScorecard ? (ProfileTask) ((Scorecard) obj)
				.getProfileTasks().get(0) : (ProfileTask) obj;

		ProfileTaskIdentifier profileTaskIdentifier = getTaskIdentifier(
				profileTask, profileContext);
		if (profileTaskIdentifier == null) {
			throw IllegalArgumentException
					.createNullArgumentException("profileTaskIdentifier");
		} else if (profileTaskIdentifier.getProfileTaskID() == null) {
			throw IllegalArgumentException
					.createNullArgumentException("profileTaskID");
		} else {
			ProfileStatus profileStatus = this
					.getProfileTaskStatus(profileTaskIdentifier);

			// A task with no tracked status is treated as NOT_RUNNING, so it passes the duplicate
			// check below.
			if (profileStatus == null) {
				profileStatus = ModelIPackage.I_INSTANCE
						.getFactory().createProfileStatus();
				profileStatus.setProfileName(profileTaskIdentifier
						.getProfileTaskID());
				profileStatus.setStatus(Status.NOT_RUNNING);
			}
			// Refuses to start a task whose tracked status is already QUEUED, RUNNING or
			// RESULT_SUCCESS, so the same task ID cannot be queued twice while its entry exists.
			if (profileStatus.getStatus() != Status.QUEUED
					&& profileStatus.getStatus() != Status.RUNNING
					&& profileStatus.getStatus() != Status.RESULT_SUCCESS) {
				// Identify model profile and profile executions separately
				if (profileContext.isModelProfile()) {
					ProfileCommonUtility.setAutoProfileTask(profileTask);
				}
				if ("HIVE".equalsIgnoreCase(profileTask
						.getSelectedExecutionEnvironmentName())) {
					ProfileCommonUtility.setHiveProfileTask(profileTask);
				}
				try {
					// CheckedException from the inner execute is rethrown as
					// InvalidOperationException carrying the profile name from the context.
					execute(obj, profileTaskIdentifier,
							profileContext.getProfileIdentifier());
				} catch (CheckedException e) {
					throw new InvalidOperationException(
							IdpMsg.ERROR_RUNNING_PROFILE,
							new Object[]{profileContext.getProfileName()});
				}

			} else {
				throw new InvalidOperationException(
						IdpMsg.ERROR_RUNNING_PROFILE, new Object[]{profileTask.getName()});
			}
		}
	}

	/**
	 * This method get the Task Identifier of the IRef Profile object.
	 * 
	 * @param iRefProfile
	 * @param profileContext
	 * @return ProfileTaskIdentifier
	 */
	public static ProfileTaskIdentifier getTaskIdentifier(
			ProfileTask iRefProfile, ProfileContext profileContext) {
		// The task ID comes from the IMF object identity rendered as a string and parsed by
		// ProfileUtil. A null result or a blank ID throws, with the profile name in the message.
		IMFRuntime imfRuntime = IMFRuntime.getInstance();
		ProfileTaskIdentifier profileTaskIdentifier = (ProfileUtil
				.getProfileTaskIdentifier(imfRuntime.identityToString(imfRuntime
						.getIObjectInfo(iRefProfile).getIdentity())));
		String profileTaskID = (profileTaskIdentifier == null ? null
				: profileTaskIdentifier.getProfileTaskID());
		if (profileTaskID == null) {
			throw IllegalArgumentException
					.createNullArgumentException("Profile Name:"
							+ profileContext.getProfileName()
							+ "  profileTaskID");
		} else if (profileTaskID.trim().length() == 0) {
			throw IllegalArgumentException
					.createEmptyStringArgumentException("Profile Name:"
							+ profileContext.getProfileName()
							+ "  profileTaskID");
		}
		return profileTaskIdentifier;
	}

	/**
	 * @param obj
	 * @param profileTaskIdentifier
	 * @param profileIdentifier
	 * @throws CheckedException
	 */
	public synchronized void execute(final Object obj,
			final ProfileTaskIdentifier profileTaskIdentifier,
			final ProfileIdentifier profileIdentifier) throws CheckedException {
		ProfileTask profileTask = null;
		Scorecard scorecard = null;
		boolean isScorecard = obj instanceof Scorecard;

		if (isScorecard) {
			scorecard = (Scorecard) obj;
			profileTask = (ProfileTask) scorecard.getProfileTasks().get(0);
		} else {
			profileTask = (ProfileTask) obj;
		}
		// Creating the callback puts a QUEUED status into profileStatusDetails and tells listeners
		// the start time, before the job is built or queued.
		ProfileStatusCallbackImpl statusCallBack = createProfileStatusCallback(
				profileTask, profileTaskIdentifier);
		ProfilingRunDetail profileRunDetails = null;
		// Only non-virtual Hive tasks get the Hive flag and a metadata row. Run details are
		// fetched only when insertMetaData reports success, and otherwise stay null for the job.
		if (!(obj instanceof VirtualProfileTask)
				&& ProfileCommonUtility.isHiveProfileTask(profileTask)) {
			statusCallBack.setHiveFlag(true);
			if (ProfileThreadPoolExecutor.metadataManagerDAO.insertMetaData(
					profileTask, profileTaskIdentifier.getProfileTaskID(),profileIdentifier.getProfileID())) {
				profileRunDetails = ProfileThreadPoolExecutor.metadataManagerDAO
						.getProfileRunDetails();
			}
		}
		ProfileExecutionJob profileJob = isScorecard ? new ScorecardExecutionJob(
				profileTaskIdentifier.getProfileTaskID(),profileIdentifier.getProfileID(), scorecard,
				statusCallBack) : new ProfileExecutionJob(
				profileTaskIdentifier.getProfileTaskID(),profileIdentifier.getProfileID(), profileTask,
				statusCallBack, profileRunDetails);

		ProfileRunnable profileRunnable = new ProfileRunnable(profileJob);
		
		if(this.honourMaximumProfileExecutionPoolSize){
			// Honour mode charges the counter and marks the job running before the pool accepts
			// it. If the budget is exceeded, incrementAllocatedThreadCounter throws and the job is
			// never queued.
			allocateAndDeallocateThreads(profileRunnable,true);
			executeProfileJob(profileRunnable);
		}
		else{
			executeProfileJob(profileRunnable);
		}
	}

	private ProfileStatusCallbackImpl createProfileStatusCallback(
			final ProfileTask iRefProfile,
			final ProfileTaskIdentifier profileTaskIdentifier) {
		ProfileStatus profileStatus = ModelIPackage.I_INSTANCE
				.getFactory().createProfileStatus();
		profileStatus.setProfileName(profileTaskIdentifier.getProfileTaskID());
		profileStatus.setStatus(Status.QUEUED);
		profileStatusDetails
				.put(profileTaskIdentifier.getProfileTaskID(), profileStatus);
		ProfileStatusCallbackImpl statusCallBack = new ProfileStatusCallbackImpl(
				profileStatus, iRefProfile.getName(), profileTaskIdentifier);
		// For a profile named Orders, the summary log is Orders_Summary.log inside the logger's
		// log directory.
		String logLocation = ProfilingLogger.getLogDirectory();
		String summaryLogFile = logLocation + File.separator
				+ iRefProfile.getName() + "_Summary.log";
		statusCallBack.setLogFileName(summaryLogFile);
		return statusCallBack;
	}

	private void executeProfileJob(final ProfileRunnable profileRunnable) {
		// The job is listed as queued before super.execute, because a rejection happens inside
		// that call and the handler acts only on jobs it finds in queuedProfileTasks.
		this.queuedProfileTasks.add(profileRunnable.getProfileExecutionJob());
		super.execute(profileRunnable);
	}
	
	@Override
	public void shutdown() {
		super.shutdown();
	}

	/**
	 * Runs inside super.execute when the pool is saturated or shut down. It drops the status
	 * entry, marks the job FAILURE with a logged message, undoes its list and thread bookkeeping,
	 * and throws RuntimeException to the caller of execute.
	 */
	private class ProfileRejectedExecutionHandler implements RejectedExecutionHandler {

		@Override
		public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
			if(r instanceof ProfileRunnable)
			{
			ProfileRunnable pRunnable=(ProfileRunnable)r;
			if(null!=profileStatusDetails && (profileStatusDetails.containsKey(pRunnable.getJobIdentifier()))){
				profileStatusDetails.remove(pRunnable.getJobIdentifier());
				}	
			if(queuedProfileTasks.contains(pRunnable.getProfileExecutionJob()) )
				{
				final String errMessage=IdpMsg.PROFILE_JOB_REJECT.getInfaMessage(new Object[]{pRunnable.getProfileExecutionJob().getProfileName()}).getMessageWithCode();
					log.info(errMessage);
					pRunnable.getProfileExecutionJob().updateStatusError(Status.FAILURE, errMessage);
				queuedProfileTasks.remove(pRunnable.getProfileExecutionJob());
				if(honourMaximumProfileExecutionPoolSize && currentProfileTasks.remove(pRunnable.getProfileExecutionJob())){
					// Recomputes the charge made in allocateAndDeallocateThreads as
					// max/(remaining+1), minimum 1. This equals the original charge when the
					// running list has not changed since then; for example, with 10 threads and
					// one other job, 10/2 = 5 both times.
					int chargedThreads = maxDtmThreads / (currentProfileTasks.size() + 1);
					allocatedDTMThreads.getAndAdd(-(chargedThreads == 0 ? 1 : chargedThreads));
				}
				pRunnable=null;
				throw new RuntimeException(errMessage);
				}
			}
		}
	}
	
	/**
	 * On start (isBefore) it gives the job an initial share and moves it to the running list; on
	 * finish it drops the job. In both cases it then rebalances every running workflow toward an
	 * equal share.
	 */
	private synchronized void distributeThreads(ProfileRunnable pRunnable, boolean isBefore) {
		int allocatedThreads = 0;
		if (isBefore) {
			allocatedThreads = maxDtmThreads / (currentProfileTasks.size() + 1);
			pRunnable.setAllocatedThreads(allocatedThreads == 0 ? 1 : allocatedThreads);

			currentProfileTasks.add(pRunnable.getProfileExecutionJob());
			queuedProfileTasks.remove(pRunnable.getProfileExecutionJob());
		} else {
			currentProfileTasks.remove(pRunnable.getProfileExecutionJob());
			pRunnable = null;
		}

		if (currentProfileTasks.size() > 0) {
			// Target share after the change. With 10 threads and 3 running jobs, each workflow is
			// moved toward 3, and 10 % 3 = 1 thread is left over.
			int allocatedTasks = maxDtmThreads / currentProfileTasks.size();
			int threads = 0;
			int tasks = 0;
			int threadsNotUsed = 0;

			// Move each running workflow towards an equal share of the DTM threads
			for (int i = 0; i < currentProfileTasks.size(); i++) {
				threads=0;
				if (currentProfileTasks.get(i).getWorkflow() != null) {
					if(honourMaximumProfileExecutionPoolSize){
						threads = currentProfileTasks.get(i).getWorkflow().getNumberofThreadsUsed();
					}
					else{
						threads=currentProfileTasks.get(i).getThreadsUsed();
					}
					if (threads > allocatedTasks) {
						tasks = threads - allocatedTasks;

						currentProfileTasks.get(i).getWorkflow().stopTasks(tasks);

					} else if (threads < allocatedTasks) {
						tasks = allocatedTasks - threads;
						// addThreads returns the threads it could not use, and they are added to
						// the pool of leftovers given out in the second pass.
						threadsNotUsed+=currentProfileTasks.get(i).getWorkflow().addThreads(tasks);
					}
				}

			}
			threadsNotUsed+=(maxDtmThreads % currentProfileTasks.size());
			// Hand the leftover threads to workflows that can run more parallel sessions
			if(threadsNotUsed>0)
			{
				int totalparallelsessions = 0;
				int threadsUsed = 0;
				// Each workflow with spare parallel sessions gets the smaller of its gap and the
				// leftover. With 2 leftover and a workflow running 3 of 4 sessions, it gets 1 and
				// 1 remains for the next.
				for (int i = 0; i < currentProfileTasks.size() && threadsNotUsed>0; i++) {
					if(currentProfileTasks.get(i).getWorkflow() != null){
						totalparallelsessions = currentProfileTasks.get(i).getWorkflow().getNumberOfParallelSessions();
						if(honourMaximumProfileExecutionPoolSize){
							threadsUsed = currentProfileTasks.get(i).getWorkflow().getNumberofThreadsUsed();
						}
						else{
						threadsUsed =  currentProfileTasks.get(i).getThreadsUsed();
						}
						if(totalparallelsessions > threadsUsed)
						{
							if(threadsNotUsed > totalparallelsessions-threadsUsed)
							{
								tasks = totalparallelsessions-threadsUsed;
								threadsNotUsed = threadsNotUsed-tasks;
							}
							else
							{
								tasks = threadsNotUsed;
								threadsNotUsed =0;
							}
							currentProfileTasks.get(i).getWorkflow().addThreads(tasks);
						}
					}
				}
			}
		}
		log.info(IdpMsg.NO_OF_JOBS_QUEUE.getInfaMessage().getMessageWithCode()+ queuedProfileTasks.size());

		log.info(IdpMsg.NO_OF_JOBS_RUNNING.getInfaMessage().getMessageWithCode()+ currentProfileTasks.size());

	}

	/*
	 * (non-Javadoc) This method will allocate the threads based on the request
	 * for profile and will release the allocated threads
	 */

	private synchronized void allocateAndDeallocateThreads(ProfileRunnable pRunnable, boolean isBefore) {
		int allocatedThreads = 0;
		if (isBefore) {
			// share the DTM threads with the incoming profile job
			allocatedThreads = maxDtmThreads / (currentProfileTasks.size() + 1);
			if(allocatedThreads == 0){
				allocatedThreads = 1 ;
			}
			
			pRunnable.setAllocatedThreads(allocatedThreads);
			// Charged before the job is listed, so if the budget is exceeded the exception leaves
			// both lists and the hand-off state untouched.
			incrementAllocatedThreadCounter(allocatedThreads);
			currentProfileTasks.add(pRunnable.getProfileExecutionJob());
			// For a job run by the pending listener, clears the hand-off slot and the listener, then
			// wakes the submitTask caller blocked on bufferQueue. The slot must be cleared before
			// notify so that a later listener call sees it empty and does not run the job again.
			if (handOffInProgress) {
				Arrays.fill(bufferQueue, null);
				this.threadAvailableListener=null;
				//notify the waiting thread
				synchronized (bufferQueue) {
					bufferQueue.notify();
				}
			}
			
		} 
		else {
			currentProfileTasks.remove(pRunnable.getProfileExecutionJob());
			queuedProfileTasks.remove(pRunnable.getProfileExecutionJob());
			pRunnable = null;
		}
		log.info(IdpMsg.NO_OF_JOBS_RUNNING.getInfaMessage().getMessageWithCode()
				+ currentProfileTasks.size());
	}

	/*
	 * (non-Javadoc) This functionality will check the numberOfThreadsUsed and
	 * will allocate any allocatable threads from the total threads
	 */
	private synchronized void allocateFreeThreads() {
		int numberOfThreadsUsed = 0;
		int numberOfParallelSessions = 0;
		int allocatedResources = 0;
		if (currentProfileTasks.size() > 0) {
			for (int i = 0; i < currentProfileTasks.size(); i++) {
				if (currentProfileTasks.get(i).getWorkflow() != null) {
					numberOfParallelSessions = currentProfileTasks.get(i)
							.getWorkflow().getNumberOfParallelSessions();
					numberOfThreadsUsed = currentProfileTasks.get(i)
							.getWorkflow().getNumberofThreadsUsed();
					if (numberOfParallelSessions > 0) {
						int requiredThreads = numberOfParallelSessions
								- numberOfThreadsUsed;
						// the threads not yet allocated
						int tempAvailableThreads = maxDtmThreads
								- this.getAllocatedThreadCounter();
						// Example: max 10, counter 7, so 3 are free. A workflow running 2 of 4
						// sessions needs 2 < 3 and asks for 2; if addThreads returns 0, the
						// counter becomes 9. When need is at least the free count, only the free
						// count is offered.
						if (tempAvailableThreads > requiredThreads) {
							if ((this.getAllocatedThreadCounter()
									+ requiredThreads <= maxDtmThreads)) {
								allocatedResources = currentProfileTasks.get(i)
										.getWorkflow()
										.addThreads(requiredThreads);
								this.incrementAllocatedThreadCounter(requiredThreads
										- allocatedResources);
								log.info("Allocated "
										+ String.valueOf(requiredThreads
												- allocatedResources)
										+ " Threads to"
										+ currentProfileTasks.get(i)
												.getProfileName());

							}

						} else {
							if ((this.getAllocatedThreadCounter()
									+ tempAvailableThreads <= maxDtmThreads)) {

								allocatedResources = currentProfileTasks.get(i)
										.getWorkflow()
										.addThreads(tempAvailableThreads);
								this.incrementAllocatedThreadCounter(tempAvailableThreads
										- allocatedResources);
								log.info("Allocated "
										+ String.valueOf(tempAvailableThreads
												- allocatedResources)
										+ " Threads to"
										+ currentProfileTasks.get(i)
												.getProfileName());
							}
						}
					}
				}

			}
		}
	}

	/*
	 * (non-Javadoc) This functionality will check for the number of threads and
	 * will try to distribute them equally
	 */
	private synchronized void redistributeThreads(int totalRunningTasks) {

		int numberOfParallelSessions = 0;
		int numberOfThreadsUsed = 0;
		int allocatedResources = 0;
		int requiredThreads = 0;
		int tasks = 0;

		if (currentProfileTasks.size() > 0) {
			// More running tasks than DTM threads gives a share of 0, and nothing is rebalanced.
			// totalRunningTasks may exceed the list size by one when submitTask counts a waiting
			// job.
			int allocatedThreads = maxDtmThreads / (totalRunningTasks);
			if (allocatedThreads == 0) {
				return;
			}
			for (int i = 0; i < currentProfileTasks.size(); i++) {
				if (currentProfileTasks.get(i).getWorkflow() != null) {

					int threads = currentProfileTasks.get(i).getWorkflow()
							.getNumberofThreadsUsed();
					// A workflow above the share is asked to stop its excess tasks; the counter is
					// not reduced here.
					if (threads > allocatedThreads) {
						tasks = threads - allocatedThreads;
						currentProfileTasks.get(i).getWorkflow()
								.stopTasks(tasks);

					} else if (threads < allocatedThreads) {
						tasks = allocatedThreads - threads;
						int tempAvailableThreads = maxDtmThreads
								- this.getAllocatedThreadCounter();
						// A workflow below the share is topped up from the uncharged budget, at
						// most to the share. The counter grows by the threads requested minus
						// those returned.
						if (tempAvailableThreads > tasks) {
							if ((this.getAllocatedThreadCounter() + tasks <= maxDtmThreads)) {
								int returnedThreads = currentProfileTasks.get(i)
										.getWorkflow().addThreads(tasks);
								this.incrementAllocatedThreadCounter(tasks
										- returnedThreads);
								allocatedResources += returnedThreads;
							}
						} else {
							if ((this.getAllocatedThreadCounter()
									+ tempAvailableThreads <= maxDtmThreads)) {

								int returnedThreads = currentProfileTasks.get(i)
										.getWorkflow()
										.addThreads(tempAvailableThreads);
								this.incrementAllocatedThreadCounter(tempAvailableThreads
										- returnedThreads);
								allocatedResources += returnedThreads;
							}
						}
					}
				}

			}

			// The leftover pool is what addThreads handed back in the loop above, plus
			// maxDtmThreads % totalRunningTasks.
			allocatedResources += (maxDtmThreads % totalRunningTasks);

			// Hand the leftover threads to workflows that can run more parallel sessions
			if (allocatedResources > 0) {

				// Leftovers go first to workflows earlier in the list, each capped at its unused
				// parallel sessions, until the pool runs out.
				for (int i = 0; i < currentProfileTasks.size()
						&& allocatedResources > 0; i++) {
					if (currentProfileTasks.get(i).getWorkflow() != null) {

						numberOfParallelSessions = currentProfileTasks.get(i)
								.getWorkflow().getNumberOfParallelSessions();
						numberOfThreadsUsed = currentProfileTasks.get(i)
								.getWorkflow().getNumberofThreadsUsed();

						if (numberOfParallelSessions > numberOfThreadsUsed) {

							if (allocatedResources > numberOfParallelSessions
									- numberOfThreadsUsed) {
								tasks = numberOfParallelSessions
										- numberOfThreadsUsed;
								allocatedResources = allocatedResources - tasks;
							} else {
								tasks = allocatedResources;
								allocatedResources = 0;
							}

							requiredThreads = tasks;
							int tempAvailableThreads = maxDtmThreads
									- this.getAllocatedThreadCounter();
							if (tempAvailableThreads > requiredThreads) {
								if ((this.getAllocatedThreadCounter()
										+ requiredThreads <= maxDtmThreads)) {

									// The threads that addThreads hands back stay in the leftover
									// pool for the following workflows.
									tasks = currentProfileTasks
											.get(i).getWorkflow()
											.addThreads(requiredThreads);
									this.incrementAllocatedThreadCounter(requiredThreads
											- tasks);
									allocatedResources += tasks;
								}

							} else {
								if ((this.getAllocatedThreadCounter()
										+ tempAvailableThreads <= maxDtmThreads)) {

									tasks = currentProfileTasks
											.get(i).getWorkflow()
											.addThreads(tempAvailableThreads);
									this.incrementAllocatedThreadCounter(tempAvailableThreads
											- tasks);
									allocatedResources += tasks;
								}
							}
						}

					}

				}
			}
		}
	}


	/**
	 * Method to notify the listeners on change of profile status
	 * 
	 * @param profileTaskIds
	 * @param isModelCancellation
	 */
	public void notifyProfileStatusChangeListeners(
			final List<String> profileTaskIds, final boolean isModelCancellation) {
		// Iterates over an array snapshot, so a listener registered during notification does not
		// disturb the loop.
		for (ProfileStatusChangeListener pslistener : profileStatusChangelisteners.toArray(new ProfileStatusChangeListener[0])) {
			pslistener.update(profileTaskIds, isModelCancellation);
		}
	}

	/**
	 * Insertion-capped map used as a least-recently-used cache: after each put, the eldest entry
	 * is removed once the size exceeds MAX_ENTRIES.
	 */
	private static class ProfileStatusLinkedHashMap<K, V> extends
			LinkedHashMap<K, V> {
		private static final long serialVersionUID = 1L;
		private static final int MAX_ENTRIES = 500;

		ProfileStatusLinkedHashMap(final int intialCapacity,
				final float loadFactor, final boolean accessOrder) {
			super(intialCapacity, loadFactor, accessOrder);
		}

		@Override
		protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
			return size() > MAX_ENTRIES;
		}
	}

	/**
	 * One per submitted job. It owns the ProfileStatus stored in profileStatusDetails, persists
	 * status and error changes, and sends a fresh ProfileInfo snapshot to every status listener
	 * after each change.
	 */
	private static class ProfileStatusCallbackImpl implements
			ProfileStatusCallback {
		private final ProfileStatus profileStatus;
		private String logFileName;
		private final String profileName;
		private int processedColumns = 0;
		private String errorStatusCode;
		private String errorMessage;
		private final ProfileTaskIdentifier profileTaskID;
		private boolean isHive = false;
		private static ProfilingLogger log = ProfilingLogger
				.getLogger(ProfileStatusCallbackImpl.class);

		ProfileStatusCallbackImpl(final ProfileStatus profileStatus,
				final String profileName,
				final ProfileTaskIdentifier profileTaskID) {
			this.profileStatus = profileStatus;
			assert profileStatus != null;
			this.profileName = profileName;
			this.profileTaskID = profileTaskID;
			// Every new callback announces itself with setStartTime true, which is the only call
			// that passes true.
			notifyProfileStatusChangeListeners(true);
		}

		@Override
		public final synchronized ProfileStatus getProfileStatus() {
			return profileStatus;
		}

		@Override
		public synchronized ProfileStatusCallback updateStatus(
				final Status status) {
			// The in-memory status changes first. DAO failures, including an unset DAO, are logged
			// and swallowed, so listeners are still notified with the new status.
			profileStatus.setStatus(status);
			try {
				persistentQueueDAO.updateStatus(profileTaskID, status);
				if (isHive) {
					metadataManagerDAO.updateStatus(profileTaskID, status);
				}
			} catch (Exception e) {
				log.error(e);
			}
			log.info(IdpMsg.UPDATE_STATUS_PROFILE.getInfaMessage()
					.getMessageWithCode()
					+ profileName + " to " + status.name());
			notifyProfileStatusChangeListeners(false);
			return this;
		}

		@Override
		public synchronized void updateProcessedColumns(
				final int processedColumnsPerMapping) {
			// Zero and negative counts are ignored and trigger no notification; positive counts
			// accumulate across mappings.
			if (processedColumnsPerMapping > 0) {
				processedColumns = processedColumns
						+ processedColumnsPerMapping;
				notifyProfileStatusChangeListeners(false);
			}
		}

		@Override
		public void populateErrorStatusCode(final String errStatusCode,
				final String errMessage) {
			// Listeners receive errorStatusCode from this call, but getProfileInfo takes the error
			// message from profileStatus, which only updateErrorMessage sets.
			this.errorStatusCode = errStatusCode;
			this.errorMessage = errMessage;
			notifyProfileStatusChangeListeners(false);
		}

		@Override
		public synchronized ProfileStatusCallback updateErrorMessage(
				final String errMessage) {
			try {
				// The message is persisted before it is stored in memory, and listeners are not
				// notified of the change.
				persistentQueueDAO.updateErrorMsg(profileTaskID, errMessage);
			} catch (Exception e) {
				log.error(e);
			}
			profileStatus.setErrorMessage(errMessage);
			return this;
		}

		@Override
		public synchronized ProfileStatusCallbackImpl updateIsProfileCancelled(
				final boolean isProfileCancelled) {
			// Changes only the in-memory status; nothing is persisted and no listener is notified.
			profileStatus.setCancellingProfile(isProfileCancelled);
			return this;
		}

		private void notifyProfileStatusChangeListeners(final boolean setStartTime) {
			for (ProfileStatusChangeListener pslistener : profileStatusChangelisteners.toArray(new ProfileStatusChangeListener[0])) {
				pslistener.update(getProfileInfo(profileStatus), setStartTime);
			}
		}

		@Override
		public void notifyProfileMappingStatusChangeListeners(final ProfileInfo profileMappingInfo) {
			for (ProfileMappingStatusChangeListener pslistener : profileMappingStatusChangelisteners.toArray(new ProfileMappingStatusChangeListener[0])) {
				// Each listener receives the argument cast to ProfileMappingInfo, so passing any
				// other ProfileInfo fails with ClassCastException.
				pslistener.update((ProfileMappingInfo) profileMappingInfo);
			}
		}

		private ProfileInfo getProfileInfo(final ProfileStatus profileStatus) {
			ProfileInfo profileInfo = ModelIFactory.I_INSTANCE
					.createProfileInfo();
			// The status's profile name holds the task ID, set in createProfileStatusCallback, so
			// listeners receive the task ID as the profile ID.
			profileInfo.setProfileId(profileStatus.getProfileName());
			profileInfo.setStatus(profileStatus.getStatus());
			profileInfo.setLogFileName(logFileName);
			profileInfo.setNoOfColumns(processedColumns);
			profileInfo.setErrorStatusCode(errorStatusCode);
			profileInfo.setErrorMessage(profileStatus.getErrorMessage());
			return profileInfo;
		}

		@Override
		public void setLogFileName(String logFileName) {
			this.logFileName = logFileName;
		}

		@Override
		public String getLogFileName() {
			return this.logFileName;
		}
		
		public void setHiveFlag(boolean isHive) {
			this.isHive = isHive;
		}
	}
	
	/**
	 * Stores the single pending listener that submitTask waits on; decrementAllocatedThreadCounter
	 * calls it when threads are released below the budget.
	 */
	public void setThreadAvailableListener(ThreadAvailableListener threadAvailableListener) {
		this.threadAvailableListener = threadAvailableListener;
	}
	
	private static interface ThreadAvailableListener{
		void update();
	}
}
