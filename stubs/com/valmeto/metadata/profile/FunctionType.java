// Stand-in for the host's profile model: the kind of profiling function a result or drilldown is about: value frequencies, pattern/domain inference, referential integrity, candidate keys, functional dependencies and data domain inference.
package com.valmeto.metadata.profile;

public enum FunctionType {
	DVC, DOMAIN_INF, REF_INT_ANAL, CAN_KEY, FUNC_DEP, DATA_DOM_INF
}
