/*
 * Runs a scorecard as a profile job driven by the scorecard's first profile task, and on status
 * updates computes and stores its scores through the scorecard result manager before marking the
 * run successful.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.core.exception.CheckedException;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.profiling.services.api.InvalidConnectionException;
import com.valmeto.profiling.services.api.ScorePersistException;
import com.valmeto.profiling.services.api.ScorecardResultManager;
import com.valmeto.profiling.services.api.ServiceFactory;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

public class ScorecardExecutionJob extends ProfileExecutionJob {
	private static final ProfilingLogger log = ProfilingLogger.getLogger(ServiceFactoryImpl.class);
	private Scorecard scorecard;
	private ServiceFactory serviceFactory;
	private ScorecardResultManager scorecardResultManager;

	ScorecardExecutionJob(String runIdentifier, String parentIdentifier,
			Scorecard scorecard,
			ProfileStatusCallback profileStatusCallBack)
			throws CheckedException {
		// The scorecard must hold at least one profile task; only the first is passed on.
		super(runIdentifier, parentIdentifier, 
				(ProfileTask) scorecard.getProfileTasks().get(0), profileStatusCallBack, null);
		this.scorecard = scorecard;
		serviceFactory = ServiceFactory.getInstance();
		// Fetching the manager throws if the factory has no target connection yet, so that
		// connection must be set before the job is built.
		scorecardResultManager = serviceFactory.getScorecardResultManager();
	}

	/* 
	 * Compute and persist the scorecard metrics
	 */
	@Override
	protected void updateStatus() throws CheckedException {
		// Compute and store scores only while running or after the results
		// succeeded
		Status currentStatus = profileStatusCallBack.getProfileStatus().getStatus();
		
		// Any other status leaves scores and status untouched; both failure types are rethrown as
		// ScorePersistException carrying the cause's message, so SUCCESS is set only after the
		// scores persist.
		if (currentStatus == Status.RUNNING || currentStatus == Status.RESULT_SUCCESS) {
			try {
				((ScorecardResultManagerImpl)scorecardResultManager).computeAndPersistScores(scorecard);
			} catch (InvalidConnectionException e) {
				
				throw new ScorePersistException(
						IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS,
						 new Object[]{e.getMessage()});
			} catch (ScorePersistException e) {
				
				throw new ScorePersistException(
						IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS,
						 new Object[]{e.getMessage()});
			}
			profileStatusCallBack.updateStatus(Status.SUCCESS);
		}
	}
}
