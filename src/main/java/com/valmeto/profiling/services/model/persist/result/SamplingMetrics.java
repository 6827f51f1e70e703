package com.valmeto.profiling.services.model.persist.result;

/**
 * How one record was sampled in one run (a row of IDP_SAMPLING_METRICS). The sampling type is a
 * {@link SamplingType} name.
 */
public interface SamplingMetrics {
	String getSamplingType();

	/** The rows of the source. */
	long getTotalRows();

	/** The rows that were profiled. */
	long getTotalProfiledRows();
}
