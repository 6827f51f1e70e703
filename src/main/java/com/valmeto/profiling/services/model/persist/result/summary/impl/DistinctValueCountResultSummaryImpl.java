/*
 * Holds a field's distinct value count, the total rows it was taken over, and a stored percent, on
 * top of the result-row identity from FunctionResultSummaryImpl.
 */
package com.valmeto.profiling.services.model.persist.result.summary.impl;

import com.valmeto.profiling.services.model.persist.result.summary.DistinctValueCountResultSummary;

/**
 * A distinct value count, mapped on IDP_DVC_RES_SMRY.
 */
public class DistinctValueCountResultSummaryImpl extends FunctionResultSummaryImpl implements DistinctValueCountResultSummary {
	private static final long serialVersionUID = 1L;

	private long totalRows;
	private long distinctValue;
	/**
	 * Stored as given; nothing here divides distinctValue by totalRows, so a zero total raises no
	 * error.
	 */
	private float distinctPercent;

	public long getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(long totalRows) {
		this.totalRows = totalRows;
	}

	public long getDistinctValue() {
		return distinctValue;
	}

	public void setDistinctValue(long distinctValue) {
		this.distinctValue = distinctValue;
	}

	public float getDistinctPercent() {
		return distinctPercent;
	}

	public void setDistinctPercent(float distinctPercent) {
		this.distinctPercent = distinctPercent;
	}
}
