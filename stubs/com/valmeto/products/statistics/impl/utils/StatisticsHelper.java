// Stand-in for the host's statistics framework: the statistics of one data source operation, keyed and fetched from the registered external provider.
package com.valmeto.products.statistics.impl.utils;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.statistics.sourcestats.SourceDataStatistics;
import com.valmeto.products.statistics.interfaces.ExternalStatisticsProvider;
import com.valmeto.sdk.statistics.StatisticsException;

/**
 * The base key of an operation is its identity. Its statistics key is the base key, followed by
 * "?" and the filter condition when the operation carries one (the annotation that
 * ProfileCommonUtility.updateDSOWithFilterCondition sets), so filtered and unfiltered reads of one
 * source have different statistics.
 */
public class StatisticsHelper {
	private static final String FILTER_NAMESPACE = "com.valmeto.products.profiling";
	private static final String FILTER_KEY = "filterCondition";

	private final DataSourceOperation dso;
	private final ExternalStatisticsProvider provider;

	StatisticsHelper(DataSourceOperation dso, ExternalStatisticsProvider provider) {
		this.dso = dso;
		this.provider = provider;
	}

	public String getBaseStatisticsKey() throws StatisticsException {
		if (dso == null) {
			throw new StatisticsException("No data source operation");
		}
		String identity = ObjectUtils.getIdentity(dso);
		if (identity == null) {
			throw new StatisticsException("The data source operation has no identity");
		}
		return identity;
	}

	public String getStatisticsKey() throws StatisticsException {
		String baseKey = getBaseStatisticsKey();
		String filter = IMFRuntime.getInstance().getIObjectInfo(dso).getAnnotation(FILTER_NAMESPACE, FILTER_KEY);
		if (filter == null || filter.trim().length() == 0) {
			return baseKey;
		}
		return baseKey + "?" + filter.trim();
	}

	/** The unfiltered statistics from the registered provider, or null without one. */
	public SourceDataStatistics getBaseSourceDataStatistics() {
		return provider == null ? null : provider.getBaseSourceDataStatistics(dso);
	}

	/** The statistics of the operation as it reads, from the registered provider, or null without one. */
	public SourceDataStatistics getSourceDataStatistics() {
		return provider == null ? null : provider.getSourceDataStatistics(dso);
	}
}
