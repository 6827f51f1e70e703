/*
 * Runs one purge request on a worker thread. Checked profiling and validation failures are logged
 * and end the thread normally. A suspension is logged and rethrown, so it leaves run() and reaches
 * the thread's uncaught-exception handler.
 */
package com.valmeto.profiling.services.apiimpl.purge.impl;

import com.valmeto.core.exception.ValidationException;
import com.valmeto.profiling.services.api.ProfilingException;
import com.valmeto.profiling.services.apiimpl.purge.PurgeRequest;
import com.valmeto.profiling.services.apiimpl.purge.PurgeResultSchedulerTaskHelper;
import com.valmeto.profiling.services.apiimpl.purge.PurgeSuspendedException;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

class JobExecutionRunnable implements Runnable {
	private final ProfilingLogger log = ProfilingLogger.getLogger(getClass());
	public PurgeRequest request;
	private PurgeResultSchedulerTaskHelper schedulerTaskHelper = null;

	public JobExecutionRunnable(PurgeRequest job, PurgeResultSchedulerTaskHelper schedulerTaskHelper) {
		this.request = job;
		this.schedulerTaskHelper = schedulerTaskHelper;
	}

	@Override
	public void run() {
		try {
			request.execute(schedulerTaskHelper);
		} catch (ProfilingException e) {
			log.error(e);
		} catch (ValidationException e) {
			log.error(e);
		} catch (PurgeSuspendedException pe) {
			log.debug(IdpMsg.RP_PURGE_SUSPENDED.getInfaMessage().getMessageWithCode());
			throw pe;
		}
	}

}
