// Stand-in for the host's transformation engine: statistics of an ended run, with its first error if it failed.
package com.valmeto.sdk.dtm.statistics;

public class EdtmMappingExecutionStats {
	private final String firstErrorCatalogNameAndCode;
	private final String firstErrorMessage;

	public EdtmMappingExecutionStats(String firstErrorCatalogNameAndCode, String firstErrorMessage) {
		this.firstErrorCatalogNameAndCode = firstErrorCatalogNameAndCode;
		this.firstErrorMessage = firstErrorMessage;
	}

	/** Null when the run succeeded. */
	public String getFirstErrorCatalogNameAndCode() {
		return firstErrorCatalogNameAndCode;
	}

	/** Null when the run succeeded. */
	public String getFirstErrorMessage() {
		return firstErrorMessage;
	}
}
