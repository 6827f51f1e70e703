package com.valmeto.profiling.services.model.persist.result.summary;

import java.util.List;

/**
 * A candidate key of a record and how many rows conform to it (IDP_CKE_RES_SMRY).
 */
public interface CandidateKeyEvaluationResultSummary extends RecordFunctionResultSummary {
	float getValidRowsPercent();

	List<FunctionResultFields> getResultFields();
}
