// Stand-in for the host's mapping generator: turns a profile task into the graph of mappings that run it.
package com.valmeto.profiling.mapping;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.profiling.common.ProfilingRunDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * In the graph returned, the first key is the mapping to run first and its list holds the mappings
 * that run after it.
 */
public interface MappingGenerator {
	Map<LightWeightMapping, List<LightWeightMapping>> generateMapping(VirtualProfileTask profileTask,
			ConnectInfo warehouseConnection, String jobIdentifier, String parentIdentifier,
			List<MappingTableHint> mappingHints, ArrayList<VirtualRecordSummary> virtualRecordSummaries);

	/** The second argument (options of the host's generator) is not used. */
	Map<LightWeightMapping, List<LightWeightMapping>> generateMapping(ProfileTask profileTask, Object options,
			ConnectInfo warehouseConnection, String jobIdentifier, String parentIdentifier,
			List<MappingTableHint> mappingHints, ProfilingRunDetail runDetail);
}
