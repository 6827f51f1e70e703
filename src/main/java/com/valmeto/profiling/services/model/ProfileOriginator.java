package com.valmeto.profiling.services.model;

/** Where a profile run was asked for. */
public enum ProfileOriginator {
	OPT_THICK_CLIENT_PROFILING
}
