// Stand-in for the host's transformation engine: a submitted operation run, which can be waited for, cancelled and asked for its statistics.
package com.valmeto.sdk.dtm;

import com.valmeto.sdk.dtm.statistics.EdtmMappingExecutionStats;

public interface Future<V> extends java.util.concurrent.Future<V> {
	/** Statistics of the run, or null while it has not ended. */
	EdtmMappingExecutionStats getStatistics();
}
