package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.profiling.services.model.persist.result.summary.RecordFunctionResultSummary;

import java.util.List;

/**
 * The result of a record function: its summary rows.
 */
public interface RecordFunctionResult extends FunctionResult {
	List<RecordFunctionResultSummary> getResultRows();
}
