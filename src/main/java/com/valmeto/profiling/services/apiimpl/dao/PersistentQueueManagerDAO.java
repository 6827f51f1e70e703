package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.powercenter.sdk.repository.InvalidArgumentException;
import com.valmeto.profiling.services.apiimpl.MonitoringStatsTaskInfo;
import com.valmeto.profiling.services.model.ProfileContext;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskStatus;
import com.valmeto.profiling.services.model.Status;

import java.util.List;
import java.util.Map;

/**
 * Database-backed queue of profile tasks. RunnableProfileTaskFinder calls updateZombieTasks once
 * at startup, then calls pickProfileTasks on each poll with no more than its free pool slots. Each
 * key of the returned map is handed unchanged to the executor, together with its ProfileContext.
 */
public interface PersistentQueueManagerDAO extends ProfileBaseDAO
{
	// Enqueue the profile tasks into the DB
	void enqueueProfileTasks(List<ProfileTask> profileTaskDO, ProfileContext profileContext, String containerDISName);
	
	// Enqueue profileable records into the DB
	void enqueueProfileableRecords(ProfileTaskIdentifier profileTaskIdentifier, List<ProfileableRecord> profileableRecordDOList);
	
	// Delete any profile task with similar profile task id that is already enqueued 
	boolean deleteOldProfileTask(ProfileTaskIdentifier profileTaskIdentifier);

	// Delete the profiled rows from database
	boolean deleteProfilableRecords(ProfileTaskIdentifier profileTaskIdentifier, boolean oldRun);

	// Pick complete profile task objects from the database with all the details required for job execution and lock the associated rows in the database
	Map<Object, ProfileContext> pickProfileTasks(int nMaxTaskCountToPick, String containerDISName) throws InvalidArgumentException;
	
	// Pick the list of primary key records (profileable records) from the database for the particular profile task to be executed and lock the associated rows in the database
	List<ProfileableRecord> pickProfileableRecords(String profileTaskID, List<String> profileableRecordIDs);
	
	// Picks the complete profile record including profile descriptor and schema transformation for the particular profile task to be executed
	List<String> pickSourceIDs(ProfileTaskIdentifier profileTaskIdentifier);
	
	// Unlock the profile rows and mark it as free so that it can be later picked by the Finder thread
	void unpickProfileTask(ProfileTaskIdentifier profileTaskIdentifier);
	
	// Mark profile tasks for cancellation. The Finder thread will search for this marked profile task cancellation rows and delete the associated profile task and its child rows from the database 
	List<String> markProfileTaskForCancellation(ProfileTaskIdentifier profileTaskIdentifier);
	
	// Mark whole profile for cancellation. The Finder thread will search for this marked profile task cancellation rows and delete the associated profile task and its child rows from the database 
	List<String> markProfileForCancellation(ProfileIdentifier profileIdentifier);
	
	
	// Mark few tasks of a profile list for cancellation. 
	List<String> markProfileTasksForCancellation(ProfileIdentifier profileId, List<ProfileTaskIdentifier> profileTaskId);
	
	void deleteProfiles(ProfileIdentifier profileIdentifier, List<ProfileTaskIdentifier> profileTaskId, boolean bEntireModelExec);
	// Pick the profile tasks marked for cancellation by the Adhoc thread. The Finder thread will delete those rows eventually.
	List<ProfileTaskIdentifier> pickCancellableProfileTasks(String containerDISName);
	
	// Update profile task status in the database
	void updateStatus(ProfileTaskIdentifier profileTaskIdentifier, Status status);
	
	// Update error message
	void updateErrorMsg(ProfileTaskIdentifier profileTaskIdentifier, String errorMsg);
	
	// Identify Zombie profileTask (orphan task belonging to a different container)
	void updateZombieTasks(String containerDISName);
	
	// Fetch profile execution status from the database
	Status getStatus(ProfileTaskIdentifier profileTaskIdentifier);
	
	List<ProfileTaskStatus> getProfileStatus(ProfileIdentifier profileIdentifier);
	
	ProfileTaskStatus getProfileTaskStatus(ProfileTaskIdentifier profileTaskIdentifier);
	
	List<ProfileTaskIdentifier> getSuccessfullyExecutedPTIDs(ProfileIdentifier profileIdentifier);
    
	/**
	 * Called once at finder startup, after updateZombieTasks has run for the same container, to
	 * feed the monitoring stats.
	 */
	List<MonitoringStatsTaskInfo> getMonitoringStatsTaskInfo(String containerDISName);
	
}
