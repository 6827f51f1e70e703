package com.valmeto.profiling.services.model.persist.result.summary;

/**
 * One result row of a record function.
 */
public interface RecordFunctionResultSummary {
	/** Whether the row lists the fields it is about (as a candidate key does). */
	boolean hasResultFields();
}
