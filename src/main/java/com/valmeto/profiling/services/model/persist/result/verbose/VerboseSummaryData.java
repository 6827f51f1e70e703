/*
 * One row of a function's value-frequency summary: a field name, the value as a string, how often
 * it occurs, and the row's position, each held in a plain get/set pair with no checks.
 */
package com.valmeto.profiling.services.model.persist.result.verbose;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * A value and its frequency in the verbose summary of a function.
 */
public class VerboseSummaryData extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(VerboseSummaryData.class);

	private String fieldName;
	private String fieldValue;
	/**
	 * A null value is recorded in this flag, apart from the fieldValue string; neither setter
	 * changes the other, so set both when storing a row.
	 */
	private boolean fieldValueNull;
	/**
	 * A long, so a count beyond the int range still fits.
	 */
	private long occurenceCount;
	private long rowNumber;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public boolean getFieldValueNull() {
		return fieldValueNull;
	}

	public void setFieldValueNull(boolean fieldValueNull) {
		this.fieldValueNull = fieldValueNull;
	}

	public long getOccurenceCount() {
		return occurenceCount;
	}

	public void setOccurenceCount(long occurenceCount) {
		this.occurenceCount = occurenceCount;
	}

	public long getRowNumber() {
		return rowNumber;
	}

	public void setRowNumber(long rowNumber) {
		this.rowNumber = rowNumber;
	}
}
