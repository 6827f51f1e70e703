// Stand-in for the host's mapping generator: the service that turns record ids of a virtual profile task into records.
package com.valmeto.profiling.mapping.utils;

import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VirtualProfileTask;

import java.util.List;

public interface ProfileableRecordResolver {
	/** The records of the given ids, in the order of the ids. */
	List<ProfileableRecord> resolveProfileableRecords(VirtualProfileTask virtualProfileTask,
			List<String> profileableRecordIDs);
}
