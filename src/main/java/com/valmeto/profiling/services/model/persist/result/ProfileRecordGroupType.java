package com.valmeto.profiling.services.model.persist.result;

/**
 * The shape of a record group, stored as TYPE 0, 1 and 2.
 */
public enum ProfileRecordGroupType {
	CLUSTER, STANDALONE, SELFREFERENCE;
}
