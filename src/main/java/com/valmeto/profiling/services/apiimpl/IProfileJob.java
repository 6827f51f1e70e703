/*
 * Contract for profiling jobs that the executor runs synchronously with execute and stops by job
 * identifier.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.profiling.services.model.Status;

interface IProfileJob {

	void setAllocatedThreads(int allocatedThreads);

	Object getJobResult();
	int getThreadsUsed();
	void stop();
	public String getJobIdentifier();
	void execute();

	Status getStatus();

	void updateStatus(Status status);
}
