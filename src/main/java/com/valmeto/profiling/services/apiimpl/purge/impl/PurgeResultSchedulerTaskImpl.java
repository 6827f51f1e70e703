/*
 * Scheduler task that registers purge requests, persists their progress and executes them. The
 * registry of requests by id is loaded lazily from the database in initRequestRegistry on first
 * use. registerPurgeJob stores a new request, runs its metadata purge at once, registers it and
 * schedules the purge job scheduler. executeRequests runs each registered request on its own
 * thread, one at a time. It stops when the task becomes SUSPENDED or CANCELLED, a condition
 * stepCompletedCallBack also checks after every step attempt.
 */
package com.valmeto.profiling.services.apiimpl.purge.impl;

import com.valmeto.core.exception.ValidationException;
import com.valmeto.profiling.services.api.InvalidConnectionException;
import com.valmeto.profiling.services.api.ProfilingException;
import com.valmeto.profiling.services.api.ServiceFactory;
import com.valmeto.profiling.services.apiimpl.ProfileResultManagerImpl;
import com.valmeto.profiling.services.apiimpl.ScorecardResultManagerImpl;
import com.valmeto.profiling.services.apiimpl.ServiceFactoryImpl;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobPerProfileRun;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobStepTypeEnum;
import com.valmeto.profiling.services.apiimpl.purge.PurgeRequest;
import com.valmeto.profiling.services.apiimpl.purge.PurgeResultSchedulerTaskHelper;
import com.valmeto.profiling.services.apiimpl.purge.PurgeSuspendedException;
import com.valmeto.profiling.services.apiimpl.scheduler.SchedulerFacadeFactoryEnum;
import com.valmeto.profiling.services.apiimpl.scheduler.SchedulerTask;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurgeResultSchedulerTaskImpl extends SchedulerTask implements PurgeResultSchedulerTaskHelper, Thread.UncaughtExceptionHandler {

	// Maps are synchronized for thread safety.
	private volatile Map<String, PurgeRequest> registeredPurgeRequests = null;
	/**
	 * Holds the worker currently running a request inside executeRequests; it is reset to null
	 * when that method exits.
	 */
	private Thread jobExecutionThread = null;
	/**
	 * Doubles as the lock for loading the registry and the flag that a load is still needed; it
	 * becomes false after a successful load.
	 */
	private volatile Boolean lockInit = Boolean.TRUE;

	/**
	 * Creates the registry on first call and loads every stored request, unfiltered. The map is
	 * assigned only after the query succeeds, so a failed query is retried on the next call;
	 * failures are logged.
	 */
	private Map<String, PurgeRequest> initRequestRegistry() {
		// The outer null test skips locking once loaded; the inner flag test stops a thread that
		// waited on the lock from loading again.
		if (null==registeredPurgeRequests) {
			synchronized (lockInit) {
				if (lockInit) {
					Map<String, PurgeRequest> loaded =
							Collections.synchronizedMap(new HashMap<String, PurgeRequest>());
					try {
						// A null profile id means requests for every profile are read.
						List<PurgeRequest> requests = this.getPurgeRequestFromDB(null, new String[]{});
						if (null != requests && requests.size() > 0) {
							for (PurgeRequest purgeRequest : requests) {
								// Keyed by request id; a repeated id keeps the last request read.
								loaded.put(purgeRequest.getRequestId(), purgeRequest);
							}
						}
						registeredPurgeRequests = loaded;
						lockInit= false;
					} catch (ValidationException e) {
						log.error(IdpMsg.RP_UNABLE_QRY_DB.getInfaMessage().getMessageWithCode() + e.getMessage());
					} catch (ProfilingException e) {
						log.error(IdpMsg.RP_UNABLE_QRY_DB.getInfaMessage().getMessageWithCode() + e.getMessage());
					} catch (Exception e1){
						log.error(IdpMsg.RP_UNABLE_QRY_DB.getInfaMessage().getMessageWithCode() + e1.getMessage());
					} 
				}
			}
		}
		return this.registeredPurgeRequests;
	}

	/**
	 * Called from the worker thread after every step attempt; the exception unwinds the run and
	 * request loops on that thread.
	 */
	void stepCompletedCallBack(PurgeJobPerProfileRun runKey) throws PurgeSuspendedException {
		this.updateRequestStatus(runKey);
		// Progress is saved before the state check, so a completed step stays recorded even when
		// the task then stops.
		if (SchedulerTask.ScheduledTaskState.SUSPENDED.equals(getState()) || SchedulerTask.ScheduledTaskState.CANCELLED.equals(getState())) {
			log.debug(IdpMsg.RP_LVNG_PURGE_THD.getInfaMessage().getMessageWithCode());
			throw new PurgeSuspendedException();
		}
	}

	/**
	 * For a completed step, this stores the step that comes next for the run, so a resume starts
	 * there. The chain is V_SUMMARY to DRILL_DOWN to RESULT_GROUP to SCORE_METRIC. After
	 * SCORE_METRIC the run is finished and deleted. Other steps and statuses change nothing.
	 */
	private void updateRequestStatus(PurgeJobPerProfileRun runKey) {
		PurgeRequest request = getPurgeRequestFromRegistry(runKey.getRequestId());
		switch (runKey.getCurrentStepStatus()) {
		case COMPLETED:
			switch (runKey.getCurrentStepType()) {
			case DRILL_DOWN_PURGE:
				try {
					ProfileResultManagerImpl resultManager = ((ProfileResultManagerImpl) ServiceFactoryImpl.getInstance().getProfileResultManager());
					resultManager.updateResultRunKeyPurgeRequests(request.getRequestId(), runKey.getRunKey(), PurgeJobStepTypeEnum.RESULT_GROUP_PURGE);
				} catch (InvalidConnectionException e) {
					log.error(e);
				} catch (ProfilingException e) {
					log.error(e);
				}
				break;
			case RESULT_GROUP_PURGE:
				try {
					ProfileResultManagerImpl resultManager = ((ProfileResultManagerImpl) ServiceFactoryImpl.getInstance().getProfileResultManager());
					resultManager.updateResultRunKeyPurgeRequests(request.getRequestId(), runKey.getRunKey(), PurgeJobStepTypeEnum.SCORE_METRIC_PURGE);
				} catch (InvalidConnectionException e) {
					log.error(e);
				} catch (ProfilingException e) {
					log.error(e);
				}
				break;
			case SCORE_METRIC_PURGE:
				// Removed before the emptiness check below, so that check sees this run as gone.
				request.removeRunKey(runKey.getRunKey());
				try {
					ProfileResultManagerImpl resultManager = ((ProfileResultManagerImpl) ServiceFactoryImpl.getInstance().getProfileResultManager());
					resultManager.deleteResultRunKeyPurgeRequest(runKey.getRunKey());
					// getNextKey is the run that execute will start after this one; storing it
					// records where to resume. It is null when this was the last run.
					if (null != request.getNextKey()) {
						resultManager.updateResultPurgeRequest(request.getRequestId(), request.getNextKey());
					}
					request.removeRunKey(runKey.getRunKey());
					log.debug(IdpMsg.RP_PURGE_FOR_RUN_COMP.getInfaMessage(new Object[]{runKey.getRunKey(), request.getProfileId()}).getMessageWithCode());
					// An empty map means every run of the request has finished. The request row is
					// then deleted and the request dropped from the registry.
					if (request.getRunKeyMap().isEmpty()) {
						resultManager.deleteResultPurgeRequest(runKey.getRequestId());
						log.debug(IdpMsg.RP_PURGE_FOR_PROF_COMP.getInfaMessage(new Object[]{request.getProfileId()}).getMessageWithCode());
						if (null != this.registeredPurgeRequests) {
							this.registeredPurgeRequests.remove(runKey.getRequestId());
						}
					}
				} catch (InvalidConnectionException e) {
					log.error(e);
				} catch (ProfilingException e) {
					log.error(e);
				}
				break;
			case V_SUMMARY_PURGE:
				try {
					ProfileResultManagerImpl resultManager = ((ProfileResultManagerImpl) ServiceFactoryImpl.getInstance().getProfileResultManager());
					resultManager.updateResultRunKeyPurgeRequests(request.getRequestId(), runKey.getRunKey(), PurgeJobStepTypeEnum.DRILL_DOWN_PURGE);
				} catch (InvalidConnectionException e) {
					log.error(e);
				} catch (ProfilingException e) {
					log.error(e);
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void executeRequests() {
		// Snapshot taken before locking; requests registered after this wait for a later call.
		Collection<PurgeRequest> requests = getRegisteredPurgeRequests();
		// Locks on the class object, so executeRequests calls on any instance run one after
		// another.
		synchronized (getClass()) {
			// Work starts only when no worker is active and the task is SCHEDULED or VIRGIN.
			if (null == jobExecutionThread && (SchedulerTask.ScheduledTaskState.SCHEDULED.equals(getState()) || SchedulerTask.ScheduledTaskState.VIRGIN.equals(getState()))) {

				for (PurgeRequest purgeRequest : requests) {
					// Each request gets a new thread that is joined at once, so requests run one
					// at a time in snapshot order. An exception escaping a worker goes to
					// uncaughtException rather than to this method.
					jobExecutionThread = new Thread(new JobExecutionRunnable(purgeRequest, this));
					jobExecutionThread.setUncaughtExceptionHandler(this);
					try {
						jobExecutionThread.start();
						jobExecutionThread.join();
					} catch (InterruptedException e) {
						log.debug(IdpMsg.RP_PURGE_SUSPENDED.getInfaMessage().getMessageWithCode());
						break; 
					} catch (PurgeSuspendedException pe) {
						log.debug(IdpMsg.RP_PURGE_SUSPENDED.getInfaMessage().getMessageWithCode());
						break;
					}
					// Checked after each request, so a suspend or cancel issued during one request
					// stops the loop before the next starts.
					if (SchedulerTask.ScheduledTaskState.SUSPENDED.equals(getState()) || SchedulerTask.ScheduledTaskState.CANCELLED.equals(getState())) {
						log.debug(IdpMsg.RP_PURGE_SUSPENDED.getInfaMessage().getMessageWithCode());
						break;
					}
				}
			}
		}
		jobExecutionThread = null;
	}

	@Override
	public boolean registerPurgeJob(PurgeRequest purgeRequest) throws ProfilingException, ValidationException {
		try {
			ServiceFactory factory = ServiceFactoryImpl.getInstance();
			// Scorecard requests are stored through the scorecard result manager, others through
			// the profile result manager. The returned request replaces the argument, and null
			// means nothing was stored.
			if (purgeRequest instanceof ScorecardPurgeRequestImpl) {
				purgeRequest =((ScorecardResultManagerImpl)factory.getScorecardResultManager()) .insertResultPurgeRequest(purgeRequest);
			} else {
				purgeRequest = ((ProfileResultManagerImpl)factory.getProfileResultManager()) .insertResultPurgeRequest(purgeRequest);
			}
			if (null == purgeRequest) {
				return false;
			}
			// Execute the Metadata purge as soon as the request arrives
			PurgeJobStepTypeEnum.METADATA_PURGE.executeStep(factory, purgeRequest.getProfileId(),null,purgeRequest.getProfileType());
			log.debug(IdpMsg.RP_METADATA_PURGE_COMP.getInfaMessage(new Object[]{purgeRequest.getProfileId()}).getMessageWithCode());
			this.addPurgeRequestToRegistry(purgeRequest);
			try {
				// Only IllegalStateException from scheduling is ignored; the request then stays
				// registered and still returns true.
				SchedulerFacadeFactoryEnum.PURGE_JOB_SCHEDULER.schedule();
			} catch (IllegalStateException e) {
				// Scheduling failures are ignored here.
			}
			return true;
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}

	@Override
	public boolean unregisterPurgeRequest(PurgeRequest purgeRequest) {
		try {
			ServiceFactory factory = ServiceFactoryImpl.getInstance();
			((ProfileResultManagerImpl) factory.getProfileResultManager()).deleteResultPurgeRequest(purgeRequest.getRequestId());
			
		} catch (InvalidConnectionException e) {
			log.error(e);
		} catch (ProfilingException e) {
			log.error(e);
		}
		// A registry that was never loaded gives false and is not loaded here.
		if (this.registeredPurgeRequests == null) {
			return false;
		}
		return null != this.registeredPurgeRequests.remove(purgeRequest.getRequestId());
	}

	@Override
	public Collection<PurgeRequest> getRegisteredPurgeRequests() {
		Map<String, PurgeRequest> map = null;
		// Loads the purge requests from the database on first use.
		map = this.initRequestRegistry();
		if (map == null) {
			map = Collections.synchronizedMap(new HashMap<String, PurgeRequest>());
		}
		HashMap<String, PurgeRequest> copy = new HashMap<String, PurgeRequest>(map);
		return copy.values();
	}

	private void addPurgeRequestToRegistry(PurgeRequest purgeRequest) {
		Map<String, PurgeRequest> map = null;
		map = this.initRequestRegistry();
		if (map == null) {
			map = Collections.synchronizedMap(new HashMap<String, PurgeRequest>());
		}
		map.put(purgeRequest.getRequestId(), purgeRequest);
	}

	/**
	 * Returns null when the request id is not registered or the registry cannot be loaded.
	 */
	private PurgeRequest getPurgeRequestFromRegistry(String requestId) {
		Map<String, PurgeRequest> map = null;
		map = this.initRequestRegistry();
		if (map == null) {
			map = Collections.synchronizedMap(new HashMap<String, PurgeRequest>());
		}
		return map.get(requestId);
	}

	/**
	 * Reads the purge requests from the database, restricted to the given profile if one is passed.
	 * 
	 * @param profileId
	 * @param states
	 * @return
	 * @throws ValidationException
	 * @throws ProfilingException
	 */
	private List<PurgeRequest> getPurgeRequestFromDB(String profileId, String[] states) throws ValidationException, ProfilingException {
		ProfileResultManagerImpl resultManager = ((ProfileResultManagerImpl) ServiceFactoryImpl.getInstance().getProfileResultManager());
		ProfileIdentifier pi=null;

		// A profile id filter is applied only when one is passed.
		if(profileId!=null){
			pi=ProfileIdentifier.ICLASS.create();
			pi.setProfileID(profileId);
		}
		
		List<PurgeRequest> requests = resultManager.getResultPurgeRequests(null, pi);
		return requests;
	}

	/**
	 * A PurgeSuspendedException escaping a worker interrupts that worker thread; any other
	 * uncaught throwable is logged.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Only suspension is acted on; other uncaught worker exceptions are logged.
		if (e instanceof PurgeSuspendedException) {
			t.interrupt();
		} else {
			log.error(e);
		}
	}
	
	@Override
	public boolean hasMoreTasks() {		
		int reqSize=getRegisteredPurgeRequests().size();
		return reqSize>0;
	}
}
