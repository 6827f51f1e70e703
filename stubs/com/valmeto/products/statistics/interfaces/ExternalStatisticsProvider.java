// Stand-in for the host's statistics framework: a source of data statistics from outside the framework, which StatisticsHelperFactory asks once it is registered.
package com.valmeto.products.statistics.interfaces;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.statistics.sourcestats.SourceDataStatistics;

public interface ExternalStatisticsProvider {
	/** Statistics of the operation's data without its filter, or null if there are none. */
	SourceDataStatistics getBaseSourceDataStatistics(DataSourceOperation dso);

	/** Statistics of the operation's data as the operation reads it, or null if there are none. */
	SourceDataStatistics getSourceDataStatistics(DataSourceOperation dso);
}
