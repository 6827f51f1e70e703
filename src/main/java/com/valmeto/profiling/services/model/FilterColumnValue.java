package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * One column value of a filter row: the column name and the value it must hold. A column value
 * without a value selects the rows where the column is null.
 */
public class FilterColumnValue extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<FilterColumnValue> ICLASS = new IClass<FilterColumnValue>(FilterColumnValue.class);

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** Whether the column must be null, that is, no value is set. */
	public boolean isIsNull() {
		return value == null;
	}
}
