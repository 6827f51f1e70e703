package com.valmeto.profiling.services.api;

import com.valmeto.ds.common.BufferBlock;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.pcsf.servicesframework.PipedStream;
import com.valmeto.profiling.services.apiimpl.MonitoringStatsCreator;
import com.valmeto.profiling.services.apiimpl.ProfileMappingStatusChangeListener;
import com.valmeto.profiling.services.apiimpl.ProfileStatusChangeListener;
import com.valmeto.profiling.services.model.MRSDetail;
import com.valmeto.profiling.services.model.ProfileContext;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileStatus;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.SourceInfo;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;

import java.util.List;

/**
 * Runs profiles and scorecards, reports and changes their status, and cleans up after them.
 */
public interface ExecuteManager {

	/** Starts the threads that pick up and run the tasks of the persistent queue. */
	void startPersistedQueueRelatedThreads(MonitoringStatsCreator monitoringStatsCreator);

	/** Stops the threads started by {@link #startPersistedQueueRelatedThreads}. */
	void stopPersistedQueueRelatedThreads();

	/** Sets the connection to the profiling warehouse. */
	void setTargetConnection(TargetConnectInfo targetConnection);

	TargetConnectInfo getTargetConnection();

	/** Deletes the queued profileable records of a task; returns whether any were deleted. */
	boolean deleteProfilableRecords(ProfileTaskIdentifier profileTaskID, boolean oldRun);

	/** Deletes the queue entries of a profile and of the given tasks. */
	void deleteProfiles(ProfileIdentifier profileIdentifier, List<ProfileTaskIdentifier> profileTaskIDs,
			boolean bEntireModelExec);

	ProfileStatus getProfileTaskStatus(ProfileTaskIdentifier profileTaskIdentifier);

	ProfileStatus getProfileStatus(ProfileIdentifier profileIdentifier);

	void addProfileStatusChangeListener(ProfileStatusChangeListener listener);

	void addProfileMappingStatusChangeListener(ProfileMappingStatusChangeListener listener);

	void runProfile(ProfileIdentifier profileIdentifier, MRSDetail mrsDetail, ProfileContext context)
			throws InvalidOperationException;

	void runProfile(List<ProfileTaskIdentifier> profileTaskIDs, ProfileContext profileContext, MRSDetail mrsDetail)
			throws InvalidOperationException;

	void runProfile(List<VirtualProfileTask> virtualProfileTasks, MRSDetail mrsDetail, ProfileContext profileContext)
			throws InvalidOperationException;

	void runProfile(List<ProfileTask> profileTasks, ProfileContext context) throws InvalidOperationException;

	void runScorecard(ProfileContext context, Scorecard scorecard) throws InvalidOperationException;

	/** Writes the create and drop scripts of the tables that a profile's results describe. */
	void generateDDL(ProfileIdentifier profileId, MRSDetail mrsDetail, String dbType,
			PipedStream<BufferBlock> createScriptPipe, PipedStream<BufferBlock> dropScriptPipe) throws Exception;

	/** Starts a check of the foreign key from the child columns to the parent columns. */
	ProfileTaskIdentifier executeFKValidation(SourceInfo parentTable, List<String> parentColumns,
			SourceInfo childTable, List<String> childColumns) throws InvalidOperationException;
}
