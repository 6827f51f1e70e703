package com.valmeto.profiling.services.model.persist.result.summary;

/**
 * A field of a record function result, such as a field of a candidate key (IDP_CKE_RES_FIELDS).
 */
public interface FunctionResultFields {
	String getFieldName();
}
