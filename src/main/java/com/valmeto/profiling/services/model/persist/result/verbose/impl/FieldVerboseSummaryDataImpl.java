/*
 * A concrete value-frequency row for a field, reached through the FieldVerboseSummaryData
 * interface, whose ICLASS names this class. fieldValue takes any object while actualFieldValue
 * keeps a string, and no setter derives one from the other, so callers set each on its own.
 */
package com.valmeto.profiling.services.model.persist.result.verbose.impl;

import com.valmeto.imf.icore.IMFObject;
import com.valmeto.profiling.services.model.persist.result.verbose.FieldVerboseSummaryData;

/**
 * A value of a field and its frequency.
 */
public class FieldVerboseSummaryDataImpl extends IMFObject implements FieldVerboseSummaryData {
	private static final long serialVersionUID = 1L;

	private String fieldName;
	private Object fieldValue;
	private String actualFieldValue;
	private long occurenceCount;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Object getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(Object fieldValue) {
		this.fieldValue = fieldValue;
	}

	public String getActualFieldValue() {
		return actualFieldValue;
	}

	public void setActualFieldValue(String actualFieldValue) {
		this.actualFieldValue = actualFieldValue;
	}

	public long getOccurenceCount() {
		return occurenceCount;
	}

	public void setOccurenceCount(long occurenceCount) {
		this.occurenceCount = occurenceCount;
	}
}
