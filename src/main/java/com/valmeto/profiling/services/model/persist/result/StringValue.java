/*
 * Pairs a string with the short number that stands for it, both nullable.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * A string and the short code that stands for it in the results.
 */
public class StringValue extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(StringValue.class);

	/**
	 * A boxed Short, so it may be null; unboxing it to a short while null throws
	 * NullPointerException.
	 */
	private Short stringIntValue;
	private String stringValue;

	public Short getStringIntValue() {
		return stringIntValue;
	}

	public void setStringIntValue(Short stringIntValue) {
		this.stringIntValue = stringIntValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}
}
