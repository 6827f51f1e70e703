/*
 * Extends ScheduleTaskHelper with registration of PurgeRequest objects. Register and unregister
 * report their outcome as a boolean, and getRegisteredPurgeRequests returns the current requests
 * as a Collection.
 */
package com.valmeto.profiling.services.apiimpl.purge;

import com.valmeto.core.exception.ValidationException;
import com.valmeto.profiling.services.api.ProfilingException;
import com.valmeto.profiling.services.apiimpl.scheduler.ScheduleTaskHelper;

import java.util.Collection;

public interface PurgeResultSchedulerTaskHelper extends ScheduleTaskHelper {
	public boolean registerPurgeJob(PurgeRequest purgeRequest) throws ProfilingException, ValidationException ;
	public boolean unregisterPurgeRequest(PurgeRequest purgeRequest);
	public Collection<PurgeRequest> getRegisteredPurgeRequests();
}
