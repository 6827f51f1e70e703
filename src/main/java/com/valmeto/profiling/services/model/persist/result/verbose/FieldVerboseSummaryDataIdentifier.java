package com.valmeto.profiling.services.model.persist.result.verbose;

/**
 * Identifies a value frequency row of a field (IDP_FIELD_VERBOSE_SMRY_DATA), by the same keys as a
 * record function's verbose summary row.
 */
public class FieldVerboseSummaryDataIdentifier extends VerboseSummaryDataIdentifier {
	private static final long serialVersionUID = 1L;
}
