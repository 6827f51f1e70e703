/*
 * Read-only view of one inferred pattern or data type for a field, with the count and percent of
 * rows satisfying it and its null count.
 */
package com.valmeto.profiling.services.model.persist.result.summary;

import com.valmeto.imf.icore.IClass;
import com.valmeto.profiling.services.model.persist.result.summary.impl.DomainInferenceResultSummaryImpl;

/**
 * One inferred pattern or data type of a field (IDP_DOM_INF_RES_SMRY).
 */
public interface DomainInferenceResultSummary extends FieldFunctionResultSummary {
	IClass ICLASS = new IClass(DomainInferenceResultSummaryImpl.class);

	String getDomainValue();

	String getInferredDataType();

	long getSatisfiedCount();

	float getSatisfiedCountPercent();

	long getNullCount();
}
