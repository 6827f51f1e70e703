package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.profiling.services.model.persist.result.summary.FieldFunctionResultSummary;

import java.util.List;

/**
 * The result of a field function: its summary rows.
 */
public interface FieldFunctionResult extends FunctionResult {
	List<FieldFunctionResultSummary> getResultRows();
}
