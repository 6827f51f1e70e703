/*
 * Data access contract for profile metadata: storing a profile task under task and profile ids,
 * reading profile run details, and setting a task's status, on top of the base connection methods.
 */
package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.profiling.common.ProfilingRunDetail;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.Status;

public interface MetadataManagerDAO extends ProfileBaseDAO
{
	boolean insertMetaData(ProfileTask profileTask,
			String profileTaskId, String profileIdentifier);

	ProfilingRunDetail getProfileRunDetails();

	void updateStatus(ProfileTaskIdentifier profileTaskCmnIdentifier, Status status);
}
