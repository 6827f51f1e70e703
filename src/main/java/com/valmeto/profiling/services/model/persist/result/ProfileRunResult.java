package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.profiling.services.model.persist.result.impl.ProfileRunResultImpl;

import java.util.Date;
import java.util.List;

/**
 * A profile run as stored in IDP_PROFILE_RUN, with the results of its record and field functions.
 */
public interface ProfileRunResult {
	IClass ICLASS = new IClass(ProfileRunResultImpl.class);

	String getStatus();

	Date getTimeCreated();

	List<RecordFunctionResult> getRecordFunctionResults();

	List<FieldFunctionResult> getFieldFunctionResults();
}
