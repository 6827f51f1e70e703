package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.profiling.services.model.persist.resultview.sourceview.ProfileableRecordViewDefinition;

import java.util.Date;

/**
 * A function run on one record (a row of IDP_RECORD_RUN), with the record's definition and the result.
 */
public interface RecordRunFunctionResult {
	String getStatus();

	Date getTimeCreated();

	ProfileableRecordViewDefinition getRecordViewDefinition();

	RecordFunctionResult getRecordFunctionResult();
}
