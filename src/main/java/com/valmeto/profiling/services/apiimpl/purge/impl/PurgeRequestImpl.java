/*
 * Holds one purge request: profile id and type, request id, current run key, and a synchronized
 * map from run key to per-run job. execute takes a snapshot of that map and runs each run's job in
 * iteration order, passing itself so the run can read the profile. While a run executes, nextKey
 * holds the key that follows it. The scheduler callback reads it through getNextKey to record
 * where a later resume should start.
 */
package com.valmeto.profiling.services.apiimpl.purge.impl;

import com.valmeto.core.exception.ValidationException;
import com.valmeto.profiling.services.api.ProfilingException;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobPerProfileRun;
import com.valmeto.profiling.services.apiimpl.purge.PurgeRequest;
import com.valmeto.profiling.services.apiimpl.purge.PurgeResultSchedulerTaskHelper;
import com.valmeto.profiling.services.apiimpl.purge.PurgeSuspendedException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PurgeRequestImpl implements PurgeRequest {

	private String profileId;
	private String profileType;
	private String requestId;
	private Long currentPurgeJobForRunKey;
	private Long nextKey;

	// Objects which describe stats relating to an individual run.
	// Each run is represented by the unique value assigned for each run of the
	// job.
	private Map<Long, PurgeJobPerProfileRun> runKeyMap = Collections.synchronizedMap(new HashMap<Long, PurgeJobPerProfileRun>());

	public PurgeRequestImpl(String profileId, String profileType, String requestId, Long currentRunKey) {
		this.profileId = profileId;
		this.profileType = profileType;
		this.requestId = requestId;
		this.currentPurgeJobForRunKey = currentRunKey;
	}
	
	public PurgeRequestImpl(String profileId, String profileType, Long currentRunKey) {
		this.profileId = profileId;
		this.profileType = profileType;
		// Requests built without an id keep this fixed placeholder until setRequestId replaces it.
		this.requestId = "UN-INITIALIZED";
		this.currentPurgeJobForRunKey = currentRunKey;
	}

	@Override
	public String getProfileId() {
		return this.profileId;
	}

	@Override
	public String getProfileType() {
		return profileType;
	}

	@Override
	public String getRequestId() {
		return requestId;
	}

	@Override
	public void setProfileId(String profileId) {
		this.profileId = profileId;

	}

	@Override
	public void setProfileType(String profileType) {
		this.profileType = profileType;
	}

	@Override
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	@Override
	public Long getCurrentProfileJobForRunKey() {
		return this.currentPurgeJobForRunKey;
	}

	@Override
	public void setCurrentProfileJobForRunKey(Long currentPurgeJobForRunKey) {
		this.currentPurgeJobForRunKey = currentPurgeJobForRunKey;

	}

	@Override
	public void addRunKey(PurgeJobPerProfileRun runKey) {
		// Keyed by the run's own key, so adding a second run with the same key replaces the first.
		this.runKeyMap.put(runKey.getRunKey(), runKey);
	}

	@Override
	public Map<Long, PurgeJobPerProfileRun> getRunKeyMap() {
		// Returns a copy, so callers iterate without holding the map's lock and their changes
		// leave the request untouched.
		return new HashMap<Long, PurgeJobPerProfileRun>(runKeyMap);
	}

	/**
	 * Executes the purge jobs of all runs of this request, one after another.
	 * The key of the run following the current one is kept in nextKey.
	 * 
	 * @throws PurgeSuspendedException
	 */
	@Override
	public void execute(PurgeResultSchedulerTaskHelper schedulerTask) throws ProfilingException, ValidationException, PurgeSuspendedException {
		// Works on a snapshot because the callback removes finished runs from runKeyMap while this
		// loop is still iterating.
		Map<Long, PurgeJobPerProfileRun> copy = getRunKeyMap();
		Long key = null;
		Iterator<Long> iterator = copy.keySet().iterator();
		boolean hasNext = iterator.hasNext();
		while (hasNext) {
			// Trace with keys 5 and 7. First pass: key 5, nextKey 7, run 5. Second pass: key
			// becomes nextKey 7, nextKey null, hasNext false, run 7, loop ends. An empty map runs
			// nothing.
			if (key == null) {
				key = iterator.next();
			} else {
				key = nextKey;
			}
			nextKey = null;
			hasNext = iterator.hasNext();
			if (hasNext) {
				nextKey = iterator.next();
			}
			PurgeJobPerProfileRun job = copy.get(key);
			// Any exception from a run, including a suspension, propagates and skips the remaining
			// runs.
			job.execute(this, schedulerTask);
		}
	}

	@Override
	public void removeRunKey(Long runKey) {
		this.runKeyMap.remove(runKey);
	}

	@Override
	public Long getNextKey() {
		// Null before execute starts and while the last run executes.
		return this.nextKey;
	}
}
