/*
 * Drives the purge steps for one profile run key within a parent request. execute starts at the
 * current step and calls executeStep repeatedly until it returns true. It then moves to
 * getNextStepType, stopping when that is null. After every attempt it calls back into the
 * scheduler task, which persists progress and may throw PurgeSuspendedException to end the loop
 * early. The step status starts QUEUED, is set to RUNNING before each attempt and to COMPLETED
 * after a successful one.
 */
package com.valmeto.profiling.services.apiimpl.purge.impl;

import com.valmeto.core.exception.ValidationException;
import com.valmeto.profiling.services.api.ProfilingException;
import com.valmeto.profiling.services.api.ServiceFactory;
import com.valmeto.profiling.services.apiimpl.ServiceFactoryImpl;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobPerProfileRun;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobStepTypeEnum;
import com.valmeto.profiling.services.apiimpl.purge.PurgeRequest;
import com.valmeto.profiling.services.apiimpl.purge.PurgeResultSchedulerTaskHelper;
import com.valmeto.profiling.services.apiimpl.purge.PurgeStatusEnum;
import com.valmeto.profiling.services.apiimpl.purge.PurgeSuspendedException;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

public class PurgeJobPerProfileRunImpl implements PurgeJobPerProfileRun {
	private final ProfilingLogger log = ProfilingLogger.getLogger(getClass());

	// The step type for the current executing step for this run.
	private PurgeJobStepTypeEnum currentStepType;
	/**
	 * Stays QUEUED until execute first runs a step; the scheduler callback acts only when this
	 * reads COMPLETED.
	 */
	private PurgeStatusEnum currentStepStatus = PurgeStatusEnum.QUEUED;

	// Unique profile run key for this job.
	private Long runKey;

	// Associated parent request.
	private String requestId;

	public PurgeJobPerProfileRunImpl(Long runKey, String requestId, PurgeJobStepTypeEnum currentStepType) {
		this.runKey = runKey;
		this.requestId = requestId;
		this.currentStepType = currentStepType;
	}

	@Override
	public PurgeJobStepTypeEnum getCurrentStepType() {
		return this.currentStepType;
	}

	@Override
	public String getRequestId() {
		return this.requestId;
	}

	@Override
	public Long getRunKey() {
		return this.runKey;
	}

	@Override
	public void setCurrentStepType(PurgeJobStepTypeEnum currentStepType) {
		this.currentStepType = currentStepType;
	}

	@Override
	public void setRunKey(Long runKey) {
		this.runKey = runKey;
	}

	@Override
	public PurgeJobStepTypeEnum getNextExecutableStep() {
		// A null step means nothing has run yet, so the first step reported is METADATA_PURGE.
		if (null == this.currentStepType) {
			return PurgeJobStepTypeEnum.METADATA_PURGE;
		}
		return this.currentStepType.getNextStepType();
	}

	@Override
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	@Override
	public void execute(PurgeRequest request, PurgeResultSchedulerTaskHelper schedulerTask)
			throws ProfilingException, ValidationException, PurgeSuspendedException {
		// Counts attempts of the current step for the progress log. For example, a step returning
		// false, false, true logs attempts 1 and 2, then completion, and the counter goes back to
		// 1.
		int ix = 1;
		ServiceFactory factory = ServiceFactoryImpl.getInstance();
		// With no current step, execute returns at once without running anything.
		if (null != this.getCurrentStepType()) {
			// After each attempt, completed or not, the loop calls stepCompletedCallBack. That
			// cast needs schedulerTask to be a PurgeResultSchedulerTaskImpl, and an exception from
			// the callback ends the loop mid-chain.
			PurgeJobStepTypeEnum jobStep = this.getCurrentStepType();
			// Repeat each step until it reports completion, then move on to the next one.
			while (jobStep != null) {
				this.setCurrentStepStatus(PurgeStatusEnum.RUNNING);
				// Set before executing, so the callback afterwards reads the step just attempted
				// together with its status.
				this.setCurrentStepType(jobStep);
				boolean completed = this.getCurrentStepType().executeStep(factory, request.getProfileId(), this.getRunKey(), request.getProfileType());
				if (completed) {
					this.setCurrentStepStatus(PurgeStatusEnum.COMPLETED);
					log.debug(IdpMsg.RP_PURGE_STEP_COMPLETED.getInfaMessage(new Object[]{jobStep.name(), request.getProfileId(), this.getRunKey()}).getMessageWithCode());
					jobStep = jobStep.getNextStepType();
					ix = 1;
				} else {
					log.debug(IdpMsg.RP_PURGE_STEP_EXECUTING.getInfaMessage(new Object[]{jobStep.name(), request.getProfileId(), this.getRunKey(), Integer.valueOf(ix)}).getMessageWithCode());
					ix++;
				}
				((PurgeResultSchedulerTaskImpl) schedulerTask).stepCompletedCallBack(this);
			}
		}
	}

	@Override
	public PurgeStatusEnum getCurrentStepStatus() {
		return this.currentStepStatus;
	}

	@Override
	public void setCurrentStepStatus(PurgeStatusEnum status) {
		this.currentStepStatus = status;

	}

}
