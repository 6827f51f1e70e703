/*
 * Collects, for one field, the total row count, a creation time and a list of
 * FieldVerboseSummaryData entries.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.profiling.services.model.persist.result.verbose.FieldVerboseSummaryData;

import java.util.Date;
import java.util.List;

/**
 * Value frequencies of one field in one profile run.
 */
public class VerboseFieldResult extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<VerboseFieldResult> ICLASS = new IClass<VerboseFieldResult>(VerboseFieldResult.class);

	private String fieldName;
	/**
	 * A long, so counts above Integer.MAX_VALUE fit; it reads 0 until set.
	 */
	private long totalRows;
	/**
	 * Stored and returned by reference, so later changes to the caller's Date show up here.
	 */
	private Date timeCreated;
	/**
	 * Final, built by containment() and without a setter. The list is never replaced, and callers
	 * fill it through getFieldVerboseSummaryDataList().
	 */
	private final List<FieldVerboseSummaryData> fieldVerboseSummaryDataList = containment();

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public long getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(long totalRows) {
		this.totalRows = totalRows;
	}

	public Date getTimeCreated() {
		return timeCreated;
	}

	public void setTimeCreated(Date timeCreated) {
		this.timeCreated = timeCreated;
	}

	public List<FieldVerboseSummaryData> getFieldVerboseSummaryDataList() {
		return fieldVerboseSummaryDataList;
	}
}
