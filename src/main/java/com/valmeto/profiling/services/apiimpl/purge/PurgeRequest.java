/*
 * Contract for one purge request over a profile, holding a request id, a profile id and type, and
 * a map from run key to the PurgeJobPerProfileRun for that run. addRunKey, removeRunKey and
 * getNextKey manage that map, while the current run key field tracks the run being worked on.
 * execute runs the request with a PurgeResultSchedulerTaskHelper.
 */
package com.valmeto.profiling.services.apiimpl.purge;

import com.valmeto.core.exception.ValidationException;
import com.valmeto.profiling.services.api.ProfilingException;

import java.util.Map;

public interface PurgeRequest {
	
	public static final String SCORECARD_PROFILE = "ScorecardProfile";
	public static final String FULL_PURGE = "FullPurge";

	public abstract String getRequestId();
	
	public abstract String getProfileId();
	
	public abstract void setProfileId(String profileId);
	
	public abstract String getProfileType();
	
	public abstract void setProfileType(String profileType);
	
	public abstract void setRequestId(String requestId);
	
	public abstract Long getCurrentProfileJobForRunKey();
	
	public abstract void setCurrentProfileJobForRunKey(Long currentProfileJobForRunKey);
	
	public abstract Map<Long, PurgeJobPerProfileRun> getRunKeyMap();
	
	public abstract void addRunKey(PurgeJobPerProfileRun purgeJobPerProfileRun);
	
	public abstract void removeRunKey(Long runKey);
	
	public abstract Long getNextKey();
	
	/**
	 * May also throw the unchecked PurgeSuspendedException, which callers are not forced to catch.
	 */
	public abstract void execute(PurgeResultSchedulerTaskHelper purgeResultSchedulerTaskHelper) throws ProfilingException, ValidationException, PurgeSuspendedException;

}
