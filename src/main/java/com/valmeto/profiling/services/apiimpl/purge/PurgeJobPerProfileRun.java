/*
 * Contract for a purge job over one profile run, keyed by a request id and a run key, that records
 * which PurgeJobStepTypeEnum step it is on and that step's PurgeStatusEnum.
 */
package com.valmeto.profiling.services.apiimpl.purge;

import com.valmeto.core.exception.ValidationException;
import com.valmeto.profiling.services.api.ProfilingException;

public interface PurgeJobPerProfileRun {

	public String getRequestId();
	
	public void setRequestId(String requestId);
	
	public Long getRunKey();

	public void setRunKey(Long runKey);

	public PurgeJobStepTypeEnum getCurrentStepType();

	public void setCurrentStepType(PurgeJobStepTypeEnum currentStepType);

	public PurgeStatusEnum getCurrentStepStatus();

	public void setCurrentStepStatus(PurgeStatusEnum currentStepStatus);

	public PurgeJobStepTypeEnum getNextExecutableStep();
	
	/**
	 * PurgeSuspendedException is unchecked, so listing it here does not force callers to catch it.
	 */
	public void execute(PurgeRequest request, PurgeResultSchedulerTaskHelper helper) throws ProfilingException, ValidationException, PurgeSuspendedException;

}
