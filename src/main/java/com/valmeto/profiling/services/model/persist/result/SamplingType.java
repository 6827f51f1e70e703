package com.valmeto.profiling.services.model.persist.result;

/**
 * How a run sampled its source; IDP_SAMPLING_METRICS.SAMPLING_TYPE holds the name.
 */
public enum SamplingType {
	NO_SAMPLING, FIRST_N, RANDOM;
}
