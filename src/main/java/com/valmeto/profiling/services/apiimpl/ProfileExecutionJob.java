/*
 * Runs one profile task end to end: it locks the task's sources, sets up sampling, clears old
 * signatures when asked, builds a task graph from the generated mapping graph, runs it as a
 * workflow and reports status through the callback. execute fixes the order of these steps and
 * re-checks the stop flag between them. The workflow field is shared with stop() and
 * getWorkflow(), and every read or write of it happens under this object's monitor. Source locks
 * are released in finally, and when they were never acquired the task is unpicked from the
 * persistent queue instead.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.core.exception.CheckedException;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.InterSourceTuningTrimValue;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.profile.VirtualFunctionDefinition;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.profiling.common.ProfilingRunDetail;
import com.valmeto.profiling.mapping.LightWeightMapping;
import com.valmeto.profiling.mapping.MappingGenerator;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.VirtualRecordSummary;
import com.valmeto.profiling.mapping.impl.MappingGeneratorImpl;
import com.valmeto.profiling.services.api.InvalidOperationException;
import com.valmeto.profiling.services.apiimpl.workflow.StartTaskImpl;
import com.valmeto.profiling.services.apiimpl.workflow.Task;
import com.valmeto.profiling.services.apiimpl.workflow.TaskImpl;
import com.valmeto.profiling.services.apiimpl.workflow.Workflow;
import com.valmeto.profiling.services.apiimpl.workflow.WorkflowImpl;
import com.valmeto.profiling.services.model.ModelIFactory;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileInfo;
import com.valmeto.profiling.services.model.ProfileMappingInfo;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class ProfileExecutionJob extends AbstractProfileJob implements IProfileJob {
	private static ProfilingLogger log = ProfilingLogger
			.getLogger(ProfileExecutionJob.class);

	/**
	 * Combined with the counter in constructWorkflow, this gives names Mapping_1, Mapping_2 and so
	 * on, in the order that tasks are first created.
	 */
	private static final String mappingNamePrefix = "Mapping_";
	private final ProfileTask profileTask;
	protected final ProfileStatusCallback profileStatusCallBack;
	protected final String parentIdentifier;
	protected final ProfilingRunDetail runDetail;
	/**
	 * Stays null until startWorkflow builds it, and stopWorkflow does nothing while it is null, so
	 * a stop that arrives earlier relies on the stop checks in execute and startWorkflow.
	 */
	private Workflow workflow;

	ProfileExecutionJob(String runIdentifier, String parentIdentifier,
			ProfileTask profileTask,
			ProfileStatusCallback profileStatusCallBack,
			ProfilingRunDetail runDetail) throws CheckedException {
		super(runIdentifier);
		this.parentIdentifier = parentIdentifier;
		this.profileTask = profileTask;
		this.profileStatusCallBack = profileStatusCallBack;
		this.runDetail = runDetail;
		this.workflow = null;
	}

	public void execute() {
		// Only a run that took the locks reports an error status or releases locks, and a run that
		// did not take them unpicks its task in finally.
		boolean bSourcesLocked = false;
		try {
			bSourcesLocked = ProfileSourceLock.getInstance()
					.acquireSourceLocks(profileTask);
			// When the locks are not acquired nothing runs and no status is set, and the finally
			// block unpicks the task.
			if (bSourcesLocked) {
				profileStatusCallBack.updateStatus(Status.RUNNING);
				// A virtual task with no sampling policy gets a "No Sampling" policy. Every other
				// task goes to randomSamplingPreProcessing, which dereferences the policy, so a
				// non-virtual task must already carry one.
				if (profileTask instanceof VirtualProfileTask
						&& null == profileTask.getSamplingPolicy()) {
					SamplingPolicy samplingPolicy = (SamplingPolicy) SamplingPolicy.ICLASS
							.create();
					samplingPolicy.setSamplingType("No Sampling");
					profileTask.setSamplingPolicy(samplingPolicy);
				} else {
					randomSamplingPreProcessing();
				}
				if (isStopRequestReceived) {
					profileStatusCallBack.updateStatus(Status.TERMINATED);
					return;
				}
				// Signature cleanup runs before the mappings are built, and a failure there
				// reaches the catch below as a RuntimeException, which sets FAILURE.
				handleISSARegenerateSignatureCase();
				WorkflowInfo wfInfo = constructWorkflow();

				startWorkflow(wfInfo);

				// Status is promoted to success only if no stop arrived while the workflow ran;
				// otherwise stopWorkflow stops it and marks it TERMINATED.
				if (!isStopRequestReceived) {
					updateStatus();
				} else {
					stopWorkflow();
				}
			}
		} catch (Throwable e) {
			log.error(e);
			// If a stop was requested, an exception is reported as termination rather than
			// failure.
			if (bSourcesLocked) {
				if (isStopRequestReceived) {
					profileStatusCallBack.updateStatus(Status.TERMINATED);
				} else {
					profileStatusCallBack.updateStatus(Status.FAILURE)
							.updateErrorMessage(e.getMessage());
				}
			}
		} finally {
			if (bSourcesLocked) {
				ProfileSourceLock.getInstance().releaseSourceLocks(profileTask);
			} else {
				unpickProfileTask();
			}
		}
	}

	/**
	 * Returns true only for a virtual task that has at least one enabled function definition of
	 * type "IFN_PKFKEVAL", and it stops at the first match.
	 */
	private boolean isVirtualFKTaskEnabled() {
		if (profileTask instanceof VirtualProfileTask) {
			VirtualProfileTask vpt = (VirtualProfileTask) profileTask;

			for (VirtualFunctionDefinition vfd : (List<VirtualFunctionDefinition>) vpt
					.getVirtualFunctionDefinitions()) {
				if (vfd.isEnabled()
						&& "IFN_PKFKEVAL".equals(vfd.getFunctionType())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only RUNNING or RESULT_SUCCESS is promoted to SUCCESS, so any other status the callback
	 * already holds is left as it is. An exception from the cluster merge goes up to execute,
	 * which then reports FAILURE.
	 */
	protected void updateStatus() throws CheckedException {
		Status currentStatus = profileStatusCallBack.getProfileStatus()
				.getStatus();

		if ((currentStatus == Status.RUNNING)
				|| (currentStatus == Status.RESULT_SUCCESS)) {
			boolean isEnabled = isVirtualFKTaskEnabled();
			if (isEnabled) {
				new FKClusterMerger(parentIdentifier, getJobIdentifier())
						.mergeClusters();
			}

			profileStatusCallBack.updateStatus(Status.SUCCESS);
		}
	}

	/**
	 * Synchronized so that callers see the workflow assigned inside the synchronized block in
	 * startWorkflow.
	 */
	public synchronized Workflow getWorkflow() {
		return workflow;
	}

	public Status getStatus() {
		return profileStatusCallBack.getProfileStatus().getStatus();
	}

	public void updateStatus(Status status) {
		profileStatusCallBack.updateStatus(status);
	}

	public String getProfileName() {
		return profileTask.getName();
	}

	public void updateStatusError(Status status, String errMsg) {
		profileStatusCallBack.updateStatus(status).updateErrorMessage(errMsg);
	}

	public void stop() {
		super.stop();
		stopWorkflow();
	}

	/**
	 * Holding the monitor keeps this from racing with the assignment in startWorkflow. TERMINATED
	 * is set in finally even when stopping throws, and the exception is then rethrown.
	 */
	private void stopWorkflow() {
		synchronized (this) {
			if (workflow != null) {
				try {
					workflow.stopWorkflow();
				} catch (RuntimeException e) {
					log.error(e);
					throw e;
				} finally {
					profileStatusCallBack.updateStatus(Status.TERMINATED);
				}
			}
		}
	}

	/**
	 * The policy stores percentages as fractions. In manual mode the percentage comes from the
	 * requested row count: a value of 500 over 20000 rows gives 0.025. In random mode a tier table
	 * sets both the percentage and the row count. Other sampling types leave the policy unchanged.
	 */
	private void randomSamplingPreProcessing() throws Exception {
		if (profileTask.getSamplingPolicy().getSamplingType()
				.equals("Random Sampling")
				|| profileTask.getSamplingPolicy().getSamplingType()
						.equals("Manual Sampling")) {

			// Rows are counted for the first profileable record only, so the list must not be
			// empty.
			int rowCount = new RowCountMappingExecutor(
					(ProfileableRecord) profileTask.getProfileableRecords()
							.get(0), nameRefResolver).getRowCount();
			if (profileTask.getSamplingPolicy().getSamplingType()
					.equals("Manual Sampling")) {
				// need to set sampling% is based on sampling value
				profileTask.getSamplingPolicy().setSamplingPercentage(0.0f);
				// With zero rows the percentage stays 0.0 and no division by zero happens.
				if (rowCount > 0) {
					profileTask.getSamplingPolicy().setSamplingPercentage(
							(float) profileTask.getSamplingPolicy()
									.getSamplingValue()
									/ (float) rowCount);
				}
			} else {
				int samplingPercentage = 100;
				if (rowCount < 1000) {
					samplingPercentage = 100;
				} else if (rowCount < 10000) {
					// This drops by 10 points per full thousand rows: 5500 rows gives 100 - 5*10 =
					// 50.
					samplingPercentage = 100 - (rowCount / 1000) * 10;
				} else if (rowCount < 100000) {
					samplingPercentage = 10;
				} else if (rowCount < 1000000) {
					// This drops by one point per full hundred thousand rows: 250000 rows gives 10
					// - 2 = 8.
					samplingPercentage = 10 - rowCount / 100000;
				} else {
					samplingPercentage = 1;
				}
				// For example, 50 percent of 5500 rows is stored as 0.5 with a value of 2750 rows,
				// and 8 percent of 250000 is stored as 0.08 with 20000 rows.
				profileTask.getSamplingPolicy().setSamplingPercentage(
						samplingPercentage / (float) 100);
				profileTask
						.getSamplingPolicy()
						.setSamplingValue((samplingPercentage * rowCount) / 100);
			}
		}
	}

	private void startWorkflow(WorkflowInfo wfInfo) {
		if (isStopRequestReceived) {
			profileStatusCallBack.updateStatus(Status.TERMINATED);
			return;
		}

		int numParallelSessions = wfInfo.getParallelSessionCount();
		int mappingCount = wfInfo.getMappingCount();

		synchronized (this) {
			// Any threads above the number of parallel sessions are handed back to the pool
			// counter, but only when the pool honours its maximum size. For example, with 8
			// allocated and 3 sessions, 5 are returned and 3 are kept.
			assert (allocatedThreads > 0);

			if (allocatedThreads > numParallelSessions) {
				if (ProfileThreadPoolExecutor.getprofileThreadPoolExecutor()
						.honourMaximumExecutionPoolSize()) {
					ProfileThreadPoolExecutor.getprofileThreadPoolExecutor()
							.decrementAllocatedThreadCounter(
									allocatedThreads - numParallelSessions,
									true);
				}
				allocatedThreads = numParallelSessions;
			}

			// The extra count of one covers the start task, which is not among the distinct
			// mappings counted in constructWorkflow.
			workflow = new WorkflowImpl(mappingCount + 1, profileStatusCallBack, allocatedThreads,
					numParallelSessions);

			if (ProfileThreadPoolExecutor.getprofileThreadPoolExecutor()
					.honourMaximumExecutionPoolSize() && workflow != null) {
				// Each thread that stops lowers the pool's allocated-thread counter by one, so the
				// threads kept above are handed back as they finish.
				workflow.setThreadStopListener(new ThreadStopListener() {
					public void update() {
						ProfileThreadPoolExecutor.getprofileThreadPoolExecutor()
								.decrementAllocatedThreadCounter(1, false);
					}
				});
			}
		}

		long t1 = System.currentTimeMillis();
		log.info(IdpMsg.TIME_START.getInfaMessage(
				new Object[] { profileTask.getName() }).getMessageWithCode()
				+ t1);
		// The start and end times logged around this call measure how long it takes.
		workflow.startWorkflow(wfInfo.getStartTask());

		long t2 = System.currentTimeMillis();
		log.info(IdpMsg.TIME_END.getInfaMessage(
				new Object[] { profileTask.getName() }).getMessageWithCode()
				+ t2);

		log.info(IdpMsg.TIME_EXECUTION.getInfaMessage(
				new Object[] { profileTask.getName() }).getMessageWithCode()
				+ ((double) (t2 - t1)) / 1000 + "(s)");
	}

	/**
	 * Resolves the task's persistent identity to a ProfileTaskIdentifier and unpicks it in the
	 * queue. Errors are only logged because this runs from execute's finally block.
	 */
	private void unpickProfileTask() {
		try {
			IMFRuntime imfRuntime = IMFRuntime.getInstance();
			ProfileTaskIdentifier profileTaskID = ProfileUtil
					.getProfileTaskIdentifier(imfRuntime
							.identityToString(imfRuntime.getIObjectInfo(
									profileTask).getIdentity()));
			((ExecuteManagerImpl) ((ServiceFactoryImpl) ServiceFactoryImpl
					.getInstance()).getExecuteManager())
					.getPersistentQueueDAO().unpickProfileTask(profileTaskID);
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Only the first InterSourceStructuralInferenceTuning is used, and its missing trim value is
	 * set to NONE. When it asks for regenerated signatures, all stored signatures for the task's
	 * source IDs are deleted first.
	 */
	private void handleISSARegenerateSignatureCase() {
		InterSourceStructuralInferenceTuning tuning = null;
		for (ProfileTuning profileTuning : profileTask.getProfileTunings()) {
			if (profileTuning instanceof InterSourceStructuralInferenceTuning) {
				tuning = (InterSourceStructuralInferenceTuning) profileTuning;
				if (null == tuning.getTrimValue()) {
					tuning.setTrimValue(InterSourceTuningTrimValue.NONE);
				}
				break;
			}
		}

		if (null != tuning && tuning.isRegenerateSignatures()) {

			try {
				((ProfileResultManagerImpl) ((ServiceFactoryImpl) ServiceFactoryImpl
						.getInstance()).getProfileResultManager())
						.getProfileResultManagerDAO().deleteAllSignatures(
								ProfileSourceLock.getInstance().getSourceIDs(
										profileTask));
			} catch (Exception e) {
				log.error(e);
				// aborting task since regeneration was requested but the
				// old signatures could not be cleaned
				throw new RuntimeException(e);
			}
		}

	}

	private WorkflowInfo constructWorkflow() {
		Task startTask = new StartTaskImpl();

		boolean bVirtualProfileTask = profileTask instanceof VirtualProfileTask;
		// Only virtual tasks get a summary list. fetchMappingHints fills it, the generator reads
		// it, and the reference is then dropped.
		ArrayList<VirtualRecordSummary> virtualRecordSummaries = null;
		if (bVirtualProfileTask) {
			virtualRecordSummaries = new ArrayList<VirtualRecordSummary>();
		}
		long t1 = System.currentTimeMillis();
		List<MappingTableHint> mappingHints = MappingHintsBuilder.getInstance()
				.fetchMappingHints(profileTask, parentIdentifier,
						virtualRecordSummaries);
		long t2 = System.currentTimeMillis();
		log.info(IdpMsg.TIME_BUILD_MAPPING_HINTS.getInfaMessage()
				.getMessageWithCode()
				+ ((double) (t2 - t1)) / 1000
				+ "(s)");

		MappingGenerator mappingGen = new MappingGeneratorImpl();
		Map<LightWeightMapping, List<LightWeightMapping>> mappingGraph = null;

		if (bVirtualProfileTask) {
			mappingGraph = mappingGen.generateMapping(
					(VirtualProfileTask) profileTask,
					((ServiceFactoryImpl) ServiceFactoryImpl.getInstance())
							.getTargetConnection().getConnectInfo(),
					jobIdentifier, parentIdentifier, mappingHints,
					virtualRecordSummaries);
		} else {
			mappingGraph = mappingGen.generateMapping(profileTask, null,
					((ServiceFactoryImpl) ServiceFactoryImpl.getInstance())
							.getTargetConnection().getConnectInfo(),
					jobIdentifier, parentIdentifier, mappingHints, runDetail);
		}

		long t3 = System.currentTimeMillis();
		// The time logged here starts before hint building, so it includes both phases.
		log.info("Time taken to generate pseudo mapping(s) for task "
				+ profileTask.getName() + " = "
				+ ((double) (t3 - t1)) / 1000 + "(s)");

		virtualRecordSummaries = null;

		// The graph maps each mapping to its child mappings. Each distinct mapping gets exactly
		// one TaskImpl, reused wherever it appears again as a key or a child, so a shared child
		// collects several parent tasks.
		Map<LightWeightMapping, Task> mapping2TaskMap = new HashMap<LightWeightMapping, Task>(
				mappingGraph.size());

		Iterator<LightWeightMapping> itr = mappingGraph.keySet().iterator();
		LightWeightMapping mapping = null;
		LightWeightMapping childMapping = null;
		boolean isFirstMapping = true;
		int mappingIndex = 0;
		ProfileIdentifier profileIdentifier = ProfileUtil
				.getProfileIdentifier(jobIdentifier);

		SamplingPolicy samplingPolicy = profileTask.getSamplingPolicy();
		int numParallelSessions = 1;

		while (itr.hasNext()) {
			mapping = itr.next();

			if (mapping2TaskMap.get(mapping) == null) {
				ProfileInfo profileInfo = getProfileMappingInfo(
						profileIdentifier.getProfileID(), mappingNamePrefix
								+ (++mappingIndex));
				Task task = new TaskImpl(mapping,
						ProfileExecutionUtil.getExecutionContext(samplingPolicy),
						profileStatusCallBack, nameRefResolver, profileInfo,
						profileTask.getEnvironments());
				mapping2TaskMap.put(mapping, task);
			}

			// Only the first key the iterator returns is linked under the start task.
			if (isFirstMapping) {
				startTask.getChildrenTasks().add(mapping2TaskMap.get(mapping));
				mapping2TaskMap.get(mapping).getParentTasks().add(startTask);
				if (numParallelSessions < ((mappingGraph.get(mapping) != null) ? mappingGraph
						.get(mapping).size()
						: 0)) {
					numParallelSessions = mappingGraph.get(mapping).size();
				}
				isFirstMapping = false;
			}

			// Each child, created on first sight, is linked both ways with its parent's task.
			for (int i = 0; i < ((mappingGraph.get(mapping) != null) ? mappingGraph
					.get(mapping).size()
					: 0); i++) {
				childMapping = mappingGraph.get(mapping).get(i);
				if (mapping2TaskMap.get(childMapping) == null) {
					ProfileInfo profileInfo = getProfileMappingInfo(
							profileIdentifier.getProfileID(), mappingNamePrefix
									+ (++mappingIndex));
					Task task = new TaskImpl(
							childMapping,
							ProfileExecutionUtil.getExecutionContext(samplingPolicy),
							profileStatusCallBack, nameRefResolver,
							profileInfo, profileTask.getEnvironments());
					mapping2TaskMap.put(childMapping, task);
				}

				mapping2TaskMap.get(mapping).getChildrenTasks()
						.add(mapping2TaskMap.get(childMapping));
				mapping2TaskMap.get(childMapping).getParentTasks()
						.add(mapping2TaskMap.get(mapping));
			}

			// The parallel session count becomes the largest child count of any mapping, with a
			// floor of 1. For example, keys with 2 and 4 children give 4, and a graph with no
			// children gives 1.
			if (numParallelSessions < ((mappingGraph.get(mapping) != null) ? mappingGraph
					.get(mapping).size()
					: 0)) {
				numParallelSessions = mappingGraph.get(mapping).size();
			}
		}

		log.info(IdpMsg.NO_PARALLEL_SESSIONS.getInfaMessage()
				.getMessageWithCode()
				+ numParallelSessions);
		// The mapping count is the number of distinct mappings, so the start task is not included
		// in it.
		return new WorkflowInfo(startTask, mapping2TaskMap.size(),
				numParallelSessions);
	}

	/**
	 * Every mapping of the task gets the same log file name, built from the log directory and the
	 * task name; only the mapping name differs.
	 */
	private ProfileInfo getProfileMappingInfo(String profileId,
			String mappingName) {
		ProfileMappingInfo profileMappingInfo = ModelIFactory.I_INSTANCE
				.createProfileMappingInfo();
		profileMappingInfo.setProfileId(profileId);
		profileMappingInfo.setMappingName(mappingName);
		profileMappingInfo.setLogFileName(ProfilingLogger.getLogDirectory()
				+ File.separator + profileTask.getName());
		return profileMappingInfo;
	}

	public static void checkMapping(String objectType, String name,
			List<Mapping> pdMappings) throws InvalidOperationException {

	}

	/**
	 * Carries the start task, the distinct mapping count and the largest fan-out from
	 * constructWorkflow to startWorkflow.
	 */
	private static class WorkflowInfo {
		private final int parallelSessionCount;
		private final int mappingCount;
		private final Task startTask;

		public WorkflowInfo(Task startTask, int mappingCount,
				int parallelSessionCount) {
			this.startTask = startTask;
			this.mappingCount = mappingCount;
			this.parallelSessionCount = parallelSessionCount;
		}

		int getParallelSessionCount() {
			return parallelSessionCount;
		}

		int getMappingCount() {
			return mappingCount;
		}

		Task getStartTask() {
			return startTask;
		}
	}
}
