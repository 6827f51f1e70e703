/*
 * One score band with integer bounds. The setters take any int, with no check on order or range,
 * so callers decide whether fromValue stays at or below toValue.
 */
package com.valmeto.profiling.services.model.persist.scorecard;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * A range of scores, in percent.
 */
public class RangeValue extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(RangeValue.class);

	private int fromValue;
	private int toValue;

	public int getFromValue() {
		return fromValue;
	}

	public void setFromValue(int fromValue) {
		this.fromValue = fromValue;
	}

	public int getToValue() {
		return toValue;
	}

	public void setToValue(int toValue) {
		this.toValue = toValue;
	}
}
