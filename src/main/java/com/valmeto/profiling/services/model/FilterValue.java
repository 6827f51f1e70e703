/*
 * Root of a filter tree whose FilterRowDetails rows are alternatives to one another.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * The values a filter selects: any of its rows.
 */
public class FilterValue extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<FilterValue> ICLASS = new IClass<FilterValue>(FilterValue.class);

	/**
	 * Final, so callers add rows to the list that getFilterRows returns rather than replacing it.
	 */
	private final List<FilterRowDetails> filterRows = containment();

	public List<FilterRowDetails> getFilterRows() {
		return filterRows;
	}
}
