package com.valmeto.profiling.services.model.persist.result;

/**
 * The shape of an entity, stored as TYPE 0, 1 and 2.
 */
public enum EntityType {
	RELATED, STANDALONE, SELF_RELATED;
}
