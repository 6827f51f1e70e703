/*
 * Adapts a ProfileExecutionJob to both Runnable and IProfileJob, so one object can be handed to a
 * thread and also managed as a job. The wrapper keeps no state of its own and forwards each call
 * to the wrapped job.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.profiling.services.model.Status;

/**
 * Wrapper class around ProfileExecutionJob to implement the Runnable interface.
 */
class ProfileRunnable implements Runnable, IProfileJob {

	private final ProfileExecutionJob profileJob;
	
	public ProfileRunnable(ProfileExecutionJob profileJob) {
		this.profileJob = profileJob;
	}

	@Override
	public void run() {
		// Goes through execute() so that starting a thread and calling execute directly run the
		// same job code.
		execute();
	}

	public ProfileExecutionJob getProfileExecutionJob(){
		return profileJob;
	}
	
	
	@Override
	public void setAllocatedThreads(int nThreads) {
		this.profileJob.setAllocatedThreads(nThreads);
	}

	@Override
	public Object getJobResult() {
		return profileJob.getJobResult();
	}

	@Override
	public int getThreadsUsed() {
		return profileJob.getThreadsUsed();
	}

	@Override
	public void stop() {
		profileJob.stop();		
	}

	@Override
	public String getJobIdentifier() {
		return profileJob.getJobIdentifier();
	}

	@Override
	public void execute() {
		profileJob.execute();
	}

	@Override
	public Status getStatus() {
		return profileJob.getStatus();
	}
	
	@Override
	public void updateStatus(Status status){
		profileJob.updateStatus(status);
	}
	
}
