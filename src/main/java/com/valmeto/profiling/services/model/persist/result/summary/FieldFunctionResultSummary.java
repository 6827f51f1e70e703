package com.valmeto.profiling.services.model.persist.result.summary;

/**
 * One result row of a field function.
 */
public interface FieldFunctionResultSummary {
}
