package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * One row of a filter: all of its column values hold.
 */
public class FilterRowDetails extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<FilterRowDetails> ICLASS = new IClass<FilterRowDetails>(FilterRowDetails.class);

	private final List<FilterColumnValue> colValues = containment();

	public List<FilterColumnValue> getColValues() {
		return colValues;
	}
}
