/*
 * Holds a checked relation between a parent and a child source as two mirrored groups of figures
 * (total rows, null count and percent, unmatched rows and percent, source name), plus the number
 * of joined rows. Every value is a stored field with no derivation, so a count and its percent
 * agree only when the caller sets both. Unlike the inter-source structure result it carries no
 * key-field list, and hasResultFields is always false.
 */
package com.valmeto.profiling.services.model.persist.result.summary;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * A verified relation between two records (a row of IDP_RIA_RES_SMRY).
 */
public class ReferentialIntegrityAnalysisResultSummary extends IMFObject implements RecordFunctionResultSummary {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ReferentialIntegrityAnalysisResultSummary.class);

	/**
	 * Parent-side figures; the child-side block below mirrors them field for field, so a new
	 * parent figure needs its child twin to keep the two sides symmetric.
	 */
	private long parentNullCount;
	private float parentNullPercent;
	private String parentSourceName;
	private long parentTotalRows;
	private long parentUnmatchedRows;
	private float parentUnmatchedRowsPercent;
	private long childNullCount;
	private float childNullPercent;
	private String childSourceName;
	private long childTotalRows;
	private long childUnmatchedRows;
	private float childUnmatchedRowsPercent;
	/**
	 * Rows joined between the two sides; it belongs to neither side, so it has no parent or child
	 * twin.
	 */
	private long joinedRows;

	public long getParentNullCount() {
		return parentNullCount;
	}

	public void setParentNullCount(long parentNullCount) {
		this.parentNullCount = parentNullCount;
	}

	public float getParentNullPercent() {
		return parentNullPercent;
	}

	public void setParentNullPercent(float parentNullPercent) {
		this.parentNullPercent = parentNullPercent;
	}

	public String getParentSourceName() {
		return parentSourceName;
	}

	public void setParentSourceName(String parentSourceName) {
		this.parentSourceName = parentSourceName;
	}

	public long getParentTotalRows() {
		return parentTotalRows;
	}

	public void setParentTotalRows(long parentTotalRows) {
		this.parentTotalRows = parentTotalRows;
	}

	public long getParentUnmatchedRows() {
		return parentUnmatchedRows;
	}

	public void setParentUnmatchedRows(long parentUnmatchedRows) {
		this.parentUnmatchedRows = parentUnmatchedRows;
	}

	public float getParentUnmatchedRowsPercent() {
		return parentUnmatchedRowsPercent;
	}

	public void setParentUnmatchedRowsPercent(float parentUnmatchedRowsPercent) {
		this.parentUnmatchedRowsPercent = parentUnmatchedRowsPercent;
	}

	public long getChildNullCount() {
		return childNullCount;
	}

	public void setChildNullCount(long childNullCount) {
		this.childNullCount = childNullCount;
	}

	public float getChildNullPercent() {
		return childNullPercent;
	}

	public void setChildNullPercent(float childNullPercent) {
		this.childNullPercent = childNullPercent;
	}

	public String getChildSourceName() {
		return childSourceName;
	}

	public void setChildSourceName(String childSourceName) {
		this.childSourceName = childSourceName;
	}

	public long getChildTotalRows() {
		return childTotalRows;
	}

	public void setChildTotalRows(long childTotalRows) {
		this.childTotalRows = childTotalRows;
	}

	public long getChildUnmatchedRows() {
		return childUnmatchedRows;
	}

	public void setChildUnmatchedRows(long childUnmatchedRows) {
		this.childUnmatchedRows = childUnmatchedRows;
	}

	public float getChildUnmatchedRowsPercent() {
		return childUnmatchedRowsPercent;
	}

	public void setChildUnmatchedRowsPercent(float childUnmatchedRowsPercent) {
		this.childUnmatchedRowsPercent = childUnmatchedRowsPercent;
	}

	public long getJoinedRows() {
		return joinedRows;
	}

	public void setJoinedRows(long joinedRows) {
		this.joinedRows = joinedRows;
	}

	/**
	 * Fixed at false: the row names the two sources only by name and lists no fields.
	 */
	public boolean hasResultFields() {
		return false;
	}
}
