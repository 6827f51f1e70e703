// Stand-in for the host's statistics framework: keeps the registered external statistics provider and hands out the statistics helper of a data source operation.
package com.valmeto.products.statistics.impl.utils;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.products.statistics.interfaces.ExternalStatisticsProvider;

public final class StatisticsHelperFactory {
	private static volatile ExternalStatisticsProvider externalProvider;

	private StatisticsHelperFactory() {
	}

	/** Registers the provider that helpers ask for statistics; a later registration replaces it. */
	public static void registerExternalStatisticsProvider(ExternalStatisticsProvider provider) {
		externalProvider = provider;
	}

	public static StatisticsHelper getStatisticsHelper(DataSourceOperation dso) {
		return new StatisticsHelper(dso, externalProvider);
	}
}
