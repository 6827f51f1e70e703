package com.valmeto.profiling.services.model.persist.result.verbose;

import com.valmeto.imf.icore.IClass;
import com.valmeto.profiling.services.model.persist.result.verbose.impl.FieldVerboseSummaryDataImpl;

/**
 * A value of a field and its frequency (from IDP_FIELD_VERBOSE_SMRY_DATA).
 */
public interface FieldVerboseSummaryData {
	IClass ICLASS = new IClass(FieldVerboseSummaryDataImpl.class);

	String getFieldName();

	void setFieldName(String fieldName);

	/** The value, as a string or an IString. */
	Object getFieldValue();

	void setFieldValue(Object fieldValue);

	/** The value as stored. */
	String getActualFieldValue();

	void setActualFieldValue(String actualFieldValue);

	long getOccurenceCount();

	void setOccurenceCount(long occurenceCount);
}
