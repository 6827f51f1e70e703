package com.valmeto.profiling.services.model.persist.result.summary;

/**
 * The distinct value count of a field (IDP_DVC_RES_SMRY).
 */
public interface DistinctValueCountResultSummary extends FieldFunctionResultSummary {
	long getTotalRows();

	long getDistinctValue();

	float getDistinctPercent();
}
