package com.valmeto.profiling.services.model.persist.result.model;

/**
 * The sampling of a profile run as the execution names it (toString gives the name).
 */
public enum SamplingType {
	NO_SAMPLING, FIRST_N, RANDOM;
}
