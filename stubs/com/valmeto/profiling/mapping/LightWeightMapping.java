// Stand-in for the host's mapping generator: a mapping that is only built when it is run.
package com.valmeto.profiling.mapping;

import com.valmeto.metadata.common.mapping.Mapping;

public interface LightWeightMapping {
	/** Builds (or returns) the mapping to run. */
	Mapping generateMapping();

	/** Whether the run's caller waits for its rows. */
	boolean isSynchronousMapping();

	String getName();
}
