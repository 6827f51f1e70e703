/*
 * Pairs a sort key from SortOptionEnum with a direction flag.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * How summary rows are sorted: by value or by frequency, ascending or descending.
 */
public class ResultsSummaryDetailSortOption extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<ResultsSummaryDetailSortOption> ICLASS = new IClass<ResultsSummaryDetailSortOption>(ResultsSummaryDetailSortOption.class);

	/**
	 * Null until set, so a new option has no sort key.
	 */
	private SortOptionEnum sortOption;
	/**
	 * A boolean that defaults to false, so a new option sorts ascending unless setDescending(true)
	 * is called.
	 */
	private boolean descending;

	public SortOptionEnum getSortOption() {
		return sortOption;
	}

	public void setSortOption(SortOptionEnum sortOption) {
		this.sortOption = sortOption;
	}

	public boolean isDescending() {
		return descending;
	}

	public void setDescending(boolean descending) {
		this.descending = descending;
	}
}
