/*
 * Defines five ordered purge steps, each running one deletion through a result manager from the
 * given ServiceFactory. The order numbers 1 to 5 chain the steps: getNextStepType asks get for
 * order + 1, which returns null after SCORE_METRIC_PURGE and so ends the chain. Steps cast the
 * factory's managers to their concrete Impl classes, so any other implementation fails with
 * ClassCastException. Most steps return true once their delete call returns, while
 * DRILL_DOWN_PURGE passes on the boolean from its chunked delete.
 */
package com.valmeto.profiling.services.apiimpl.purge;

import com.valmeto.core.exception.ValidationException;
import com.valmeto.profiling.services.api.ProfilingException;
import com.valmeto.profiling.services.api.ServiceFactory;
import com.valmeto.profiling.services.apiimpl.ProfileResultManagerImpl;
import com.valmeto.profiling.services.apiimpl.ScorecardResultManagerImpl;
import com.valmeto.profiling.services.apiimpl.dao.ProfileResultManagerDAOImpl;
import com.valmeto.profiling.services.apiimpl.dao.ScorecardResultManagerDAO;
import com.valmeto.profiling.services.apiimpl.scheduler.ScheduleTaskHelper;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.util.DPProperties;

public enum PurgeJobStepTypeEnum {
	/**
	 * Uses purgeType and ignores runKey. The manager's DAO must be a ProfileResultManagerDAOImpl
	 * for the cast below to succeed.
	 */
	METADATA_PURGE(1) {
		public boolean executeStep(ServiceFactory serviceFactory, String profileRunId, Long runKey, String purgeType) throws ProfilingException, ValidationException {
	        ProfileTaskIdentifier profileTaskIdentifier = ProfileTaskIdentifier.ICLASS.create();
	        profileTaskIdentifier.setProfileTaskID(profileRunId);
			ProfileResultManagerImpl profileResultManagerImpl = (ProfileResultManagerImpl) serviceFactory
					.getProfileResultManager();
	        ProfileResultManagerDAOImpl profileResultManagerDAOImpl = (ProfileResultManagerDAOImpl) profileResultManagerImpl
					.getProfileResultManagerDAO();
	        profileResultManagerDAOImpl.deleteProfileResultsMetadata(profileTaskIdentifier, purgeType);
	    	return true;
		}
	}, 
	/**
	 * Deletes the historic verbose summary for the run identified by both profileRunId and runKey.
	 */
	V_SUMMARY_PURGE(2) {
		public boolean executeStep(ServiceFactory serviceFactory, String profileRunId, Long runKey, String purgeType) throws ProfilingException, ValidationException {
	        ProfileTaskIdentifier profileTaskIdentifier = ProfileTaskIdentifier.ICLASS.create();
	        profileTaskIdentifier.setProfileTaskID(profileRunId);
			ProfileResultManagerImpl profileResultManagerImpl = (ProfileResultManagerImpl) serviceFactory
					.getProfileResultManager();
	        profileResultManagerImpl.deleteHistoricVerboseSummary(profileTaskIdentifier, runKey);
	    	return true;
		}
	}, 
	DRILL_DOWN_PURGE(3) {
		public boolean executeStep(ServiceFactory serviceFactory, String profileRunId, Long runKey, String purgeType) throws ProfilingException, ValidationException {
	        ProfileTaskIdentifier profileTaskIdentifier = ProfileTaskIdentifier.ICLASS.create();
	        profileTaskIdentifier.setProfileTaskID(profileRunId);
			ProfileResultManagerImpl profileResultManagerImpl = (ProfileResultManagerImpl) serviceFactory
					.getProfileResultManager();
			// Starts from the default so that a missing or unparsable property still leaves a
			// usable value.
			int chunkSize = ScheduleTaskHelper.DEFAULT_DRILL_DOWN_PURGE_CHUNK_SIZE;
			try {
				// The property is read as text with the default as fallback. A parse failure such
				// as "abc" is swallowed and the default stays, but any integer, including 0 or a
				// negative number, is passed on unchanged.
				chunkSize = Integer.parseInt(DPProperties.getInstance().getProperty("PurgeSchedulerChunkSize", String.valueOf(ScheduleTaskHelper.DEFAULT_DRILL_DOWN_PURGE_CHUNK_SIZE)));
			} catch (Exception e) {
			}
	    	// Unlike the other steps, the result here is whatever deleteHistoricVerboseDetails
	    	// reports for this chunked delete, not a fixed true.
	    	return profileResultManagerImpl.deleteHistoricVerboseDetails(profileTaskIdentifier, runKey, chunkSize);
		}
	}, 
	RESULT_GROUP_PURGE(4) {
		public boolean executeStep(ServiceFactory serviceFactory, String profileRunId, Long runKey, String purgeType) throws ProfilingException, ValidationException {
	        ProfileTaskIdentifier profileTaskIdentifier = ProfileTaskIdentifier.ICLASS.create();
	        profileTaskIdentifier.setProfileTaskID(profileRunId);
			ProfileResultManagerImpl profileResultManagerImpl = (ProfileResultManagerImpl) serviceFactory
					.getProfileResultManager();
	        profileResultManagerImpl.deleteSourceResultGroup(profileTaskIdentifier, runKey);
	    	return true;
		}
	}, 
	/**
	 * Works through the scorecard manager with no ProfileTaskIdentifier. runKey is unboxed with
	 * longValue, so a null runKey throws NullPointerException.
	 */
	SCORE_METRIC_PURGE(5) {
		public boolean executeStep(ServiceFactory serviceFactory, String profileRunId, Long runKey, String purgeType) throws ProfilingException, ValidationException {
			ScorecardResultManagerImpl scorecardResultManagerImpl = (ScorecardResultManagerImpl) serviceFactory
					.getScorecardResultManager();
	        ScorecardResultManagerDAO scorecardResultManagerDAO = scorecardResultManagerImpl.getScorecardResultManagerDAO();
	        // delete scorecard metrics history for the given runKey
	        scorecardResultManagerDAO.deleteScoreMetircs(runKey.longValue());
	    	return true;
		}
	};
	
	/**
	 * The 1-based position of the step. The values must stay consecutive from 1 to 5 and match the
	 * cases in get, or getNextStepType would skip or lose steps.
	 */
	public int order;
	
	private PurgeJobStepTypeEnum(int order) {
		this.order = order;
	}
	
	/**
	 * For example, V_SUMMARY_PURGE has order 2, so get(3) gives DRILL_DOWN_PURGE.
	 * SCORE_METRIC_PURGE has order 5, so get(6) gives null.
	 */
	public PurgeJobStepTypeEnum getNextStepType() {
		return get(order + 1);
	}

	/**
	 * Maps an order number back to its step. Any number outside 1 to 5 returns null instead of
	 * throwing.
	 */
	public static PurgeJobStepTypeEnum get(int order) {
		switch (order) {
		case 1:
			return METADATA_PURGE;
		case 2:
			return V_SUMMARY_PURGE;
		case 3:
			return DRILL_DOWN_PURGE;
		case 4:
			return RESULT_GROUP_PURGE;
		case 5:
			return SCORE_METRIC_PURGE;
		default:
			return null;
		}

	}
	
	/**
	 * Exact, case-sensitive match on the constant name. Null or an unknown name returns null,
	 * where valueOf would throw.
	 */
	public static PurgeJobStepTypeEnum getPurgeJobStepTypeByName(String purgeJobStepTypeName) {
		if(METADATA_PURGE.name().equals(purgeJobStepTypeName)) {
			return METADATA_PURGE;
		}
		if(V_SUMMARY_PURGE.name().equals(purgeJobStepTypeName)) {
			return V_SUMMARY_PURGE;
		}
		if(DRILL_DOWN_PURGE.name().equals(purgeJobStepTypeName)) {
			return DRILL_DOWN_PURGE;
		}

		if(SCORE_METRIC_PURGE.name().equals(purgeJobStepTypeName)) {
			return SCORE_METRIC_PURGE;
		}
		if(RESULT_GROUP_PURGE.name().equals(purgeJobStepTypeName)) {
			return RESULT_GROUP_PURGE;
		}
		return null;
	}
	
	public abstract boolean executeStep(ServiceFactory serviceFactory, String profileRunId, Long runKey, String purgeType) throws ProfilingException, ValidationException;
	
}
