package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.profiling.services.model.persist.resultview.functionview.FieldFunctionView;

import java.util.Date;

/**
 * A function run on one field (a row of IDP_FIELD_RUN), with the function's view, its result and the
 * sampling of the record.
 */
public interface FieldRunFunctionResult {
	String getStatus();

	Date getTimeCreated();

	FieldFunctionView getFieldFunctionDefinitionView();

	FieldFunctionResult getFieldFunctionResult();

	SamplingMetrics getSamplingMetrics();
}
